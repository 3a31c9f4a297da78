package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {
	@Test
	public void rightSoftKeySavesSettingsAndEnds() throws Exception {
		LorreDex_2 g = Game.start();
		g.bonusStage = !g.bonusStage;
		Game.press(g, -7);
		assertTrue(g.exiting);
		assertEquals(g.bonusStage, Store.record()[6] == 1);
	}
}
