/*
 * Every saved field is given a value other than its default, stored, overwritten with defaults and
 * read back. The 14-byte record holds the mission's low byte at 3 and the saved-game flag at 13.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest {
	@Test
	public void progressAndSettingsComeBackFromLethalm() throws Exception {
		LorreDex_2 g = Game.start();
		g.mission = 4;
		g.hasSave = true;
		g.soundOn = g.introOn = false;
		g.gameFinished = g.godMode = true;
		g.difficulty = 2;
		g.saveRecords();
		byte[] r = Store.record();
		assertEquals(14, r.length);
		assertEquals(4, r[3]);
		assertEquals(1, r[13]);
		g.mission = 1;
		g.hasSave = g.gameFinished = g.godMode = false;
		g.soundOn = g.introOn = true;
		g.difficulty = 0;
		g.loadRecords();
		assertEquals(4, g.mission);
		assertTrue(g.hasSave && g.gameFinished && g.godMode);
		assertFalse(g.soundOn || g.introOn);
		assertEquals(2, g.difficulty);
	}
}
