package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest {
	@Test
	public void progressAndSettingsComeBackFromLethalm() throws Exception {
		LorreDex_2 g = Game.start();
		g.coins = 4;
		g.hasSave = true;
		g.bonusStage = g.hintsOn = false;
		g.isMoving = g.autoFire = true;
		g.difficulty = 2;
		g.saveRecords();
		byte[] r = Store.record();
		assertEquals(14, r.length);
		assertEquals(4, r[3]);
		assertEquals(1, r[13]);
		g.coins = 1;
		g.hasSave = g.isMoving = g.autoFire = false;
		g.bonusStage = g.hintsOn = true;
		g.difficulty = 0;
		g.loadRecords();
		assertEquals(4, g.coins);
		assertTrue(g.hasSave && g.isMoving && g.autoFire);
		assertFalse(g.bonusStage || g.hintsOn);
		assertEquals(2, g.difficulty);
	}
}
