package LorreDex;

import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game headless in MicroEmulator, as the phone starts it, and plays it through its canvas. */
class Game {
	static LorreDex_2 start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "LorreDex.LorreDex_2"});
		LorreDex_2 game = null;
		for (long end = System.currentTimeMillis() + 20000; game == null || game.gameState != 1; Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the main menu never showed");
			}
			game = (LorreDex_2) MIDletBridge.getCurrentMIDlet();
		}
		return game;
	}

	// Keys reach the canvas on the phone's event thread, as the device hands them on.
	static void press(final LorreDex_2 game, final int key) throws Exception {
		Display.getDisplay(game).callSerially(new Runnable() {
			public void run() {
				game.canvas.keyPressed(key);
				game.canvas.keyReleased(key);
			}
		});
		Thread.sleep(150);
	}

	static void waitFor(LorreDex_2 game, int state) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; game.gameState != state; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state + " never came, still " + game.gameState);
			}
		}
	}
}
