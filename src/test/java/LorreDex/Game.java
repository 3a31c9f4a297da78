/*
 * Every helper drives the running game from the test thread. Canvas calls go to the display's
 * event thread through onEventThread, which blocks until they have run. The game's own loop then
 * gets wall-clock time to react, since nothing here steps it. start and waitFor poll gameState for
 * up to 20 s and fail with an AssertionError.
 */
package LorreDex;

import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game headless in MicroEmulator, as the phone starts it, and plays it through its canvas. */
class Game {
	static LorreDex_2 start() throws Exception {
		// With the system class loader, the MIDlet's LorreDex_2 is the very class the tests see,
		// so the cast below holds.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LorreDex.LorreDex_2"});
		LorreDex_2 game = null;
		// getCurrentMIDlet gives null until the emulator has created the MIDlet, so both null and
		// any state but 1 keep polling every 50 ms.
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
		onEventThread(game, new Runnable() {
			public void run() {
				game.canvas.keyPressed(key);
				game.canvas.keyReleased(key);
			}
		});
		Thread.sleep(150);
	}

	// Runs r on the event thread, where the phone runs key handlers, and waits for it.
	static void onEventThread(LorreDex_2 game, final Runnable r) throws Exception {
		final Object done = new Object();
		final boolean[] ran = {false};
		// The lock is held while posting, so the runnable cannot notify before this thread waits;
		// ran also covers wakeups that come before it has run.
		synchronized (done) {
			Display.getDisplay(game).callSerially(new Runnable() {
				public void run() {
					try {
						r.run();
					} finally {
						synchronized (done) {
							ran[0] = true;
							done.notify();
						}
					}
				}
			});
			while (!ran[0]) {
				done.wait(20000);
			}
		}
	}

	static void hold(final LorreDex_2 game, final int key, int ms) throws Exception {
		onEventThread(game, new Runnable() {
			public void run() {
				game.canvas.keyPressed(key);
			}
		});
		Thread.sleep(ms);
		onEventThread(game, new Runnable() {
			public void run() {
				game.canvas.keyReleased(key);
			}
		});
		frames(3);
	}

	static void frames(int n) throws Exception {
		Thread.sleep(n * 100);
	}

	// Starts a mission as the briefing's Start does.
	static void level(final LorreDex_2 game, int mission) throws Exception {
		game.mission = mission;
		onEventThread(game, new Runnable() {
			public void run() {
				game.canvas.initLevel();
			}
		});
		waitFor(game, 0);
	}

	// Clears the units and the ground of rectangle x0..x1, y0..y1, then stands the player at the
	// centre of cell (x, y) facing angle.
	static void place(LorreDex_2 game, int x0, int y0, int x1, int y1, int x, int y, int angle) throws Exception {
		// Only unit slots 7 to 46 are cleared, and x0 > x1 clears no ground.
		for (int i = 7; i < 47; ++i) {
			game.unitActive[i] = 0;
		}
		for (int i = x0; i <= x1; ++i) {
			for (int j = y0; j <= y1; ++j) {
				game.tileMap[i][j] = game.levelMaps[i][j] = 0;
			}
		}
		game.angle = angle;
		// Cells are 40 px, so cell (25, 13) puts the player at (1020, 540).
		game.lastPlayerX = game.playerX = x * 40 + 20;
		game.lastPlayerY = game.playerY = y * 40 + 20;
		frames(2);
	}

	static void waitFor(LorreDex_2 game, int state) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; game.gameState != state; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state + " never came, still " + game.gameState);
			}
		}
	}
}
