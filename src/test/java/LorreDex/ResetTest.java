/*
 * Mission 3 with a saved game is stored just before Reset game is chosen. -7 on its question keeps
 * both. Choosing it again and pressing -6 for yes sets mission 1, drops hasSave and writes both to
 * the record.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResetTest {
	@Test
	public void noKeepsProgressYesResetsAndSaves() throws Exception {
		LorreDex_2 g = Game.start();
		Game.press(g, -2);
		Game.press(g, -6); // Options
		Game.press(g, -2); // Reset game
		g.mission = 3;
		g.hasSave = true;
		g.saveRecords();
		Game.press(g, -6);
		assertEquals(9, g.gameState);
		assertSame(LorreDex_2.menuLabels[47], g.questionText);
		Game.press(g, -7);
		assertEquals(1, g.gameState);
		assertEquals(3, g.mission);
		assertTrue(g.hasSave);
		Game.press(g, -6);
		Game.press(g, -6);
		assertEquals(1, g.gameState);
		assertEquals(1, g.mission);
		assertFalse(g.hasSave);
		byte[] r = Store.record();
		assertEquals(1, r[3]);
		assertEquals(0, r[13]);
	}
}
