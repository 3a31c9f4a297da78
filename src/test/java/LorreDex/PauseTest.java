/*
 * After Start (53), the mission is paused with -7 and Resume at 0 is selected; 56 then -1 returns
 * to it without the wrap seen outside a game. Resuming keeps the same level text object and player
 * position. 35 (KEY_POUND) reopens the briefing and -6 leaves it. New Game in a paused game first
 * asks menuLabels[24], and -6 answers it into a new briefing.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseResumeBriefingAndAbort() throws Exception {
		LorreDex_2 g = Game.start();
		Game.press(g, -6);
		Game.press(g, 53);
		Game.waitFor(g, 0);
		Game.press(g, -7);
		assertEquals(1, g.gameState);
		assertTrue(g.inGame);
		assertEquals(0, g.selectedIndex);
		assertTrue(g.missionHidden);
		int x = g.playerX, y = g.playerY;
		String map = g.levelText[1];
		Game.press(g, 56);
		Game.press(g, -1); // Resume is selectable in a game
		assertEquals(0, g.selectedIndex);
		Game.press(g, -6);
		assertEquals(0, g.gameState);
		assertFalse(g.missionHidden);
		assertSame(map, g.levelText[1]);
		assertEquals(x, g.playerX);
		assertEquals(y, g.playerY);
		Game.press(g, 35);
		assertEquals(4, g.gameState);
		assertSame(g.briefingText[g.mission], g.currentText);
		Game.press(g, -6);
		assertEquals(0, g.gameState);
		Game.press(g, -7);
		Game.press(g, -2); // New Game
		Game.press(g, -6);
		assertEquals(9, g.gameState);
		assertSame(LorreDex_2.menuLabels[24], g.questionText);
		Game.press(g, -6);
		assertEquals(4, g.gameState);
		assertFalse(g.inGame);
	}
}
