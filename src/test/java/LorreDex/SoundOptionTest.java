/*
 * Each -6 on Sound, the first Options item, flips soundOn and saves byte 6 at once. playSound(0)
 * runs with System.out captured, since the Sound stub prints a line instead of sounding, so the
 * line must appear only while sound is on. Two rounds cover both settings.
 */
package LorreDex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class SoundOptionTest {
	@Test
	public void selectingSoundFlipsSavesAndSilences() throws Exception {
		LorreDex_2 g = Game.start();
		Game.press(g, -2);
		Game.press(g, -6); // Options
		assertSame(LorreDex_2.extraMenuItems, g.currentMenu);
		assertEquals(0, g.selectedIndex);
		boolean on = g.soundOn;
		for (int i = 0; i < 2; i++) {
			Game.press(g, -6);
			on = !on;
			assertEquals(on, g.soundOn);
			assertEquals(on, Store.record()[6] == 1);
			PrintStream out = System.out;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			System.setOut(new PrintStream(b, true));
			try {
				g.canvas.playSound(0);
			} finally {
				System.setOut(out);
			}
			assertEquals(on, b.toString().contains("Sound: play"));
		}
		Game.press(g, -7);
		assertEquals(1, g.gameState);
		assertSame(LorreDex_2.mainMenuItems, g.currentMenu);
	}
}
