/*
 * The flipped sound flag must be in byte 6 of the record once -7 quits.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {
	@Test
	public void rightSoftKeySavesSettingsAndEnds() throws Exception {
		LorreDex_2 g = Game.start();
		g.soundOn = !g.soundOn;
		Game.press(g, -7);
		assertTrue(g.exiting);
		assertEquals(g.soundOn, Store.record()[6] == 1);
	}
}
