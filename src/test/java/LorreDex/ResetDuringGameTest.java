/*
 * Keys: -6 twice for New Game and Start, -7 to pause at Resume, two downs to Options, down to
 * Reset game, -6 for it and -6 for Yes, then -7 back to the main menu.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResetDuringGameTest {
	// Reset game while a mission is paused ends that game: no Resume, and New Game starts mission 1.
	@Test
	public void resetInAPausedGameEndsIt() throws Exception {
		LorreDex_2 g = Game.start();
		Game.press(g, -6);
		Game.press(g, -6);
		Game.waitFor(g, 0);
		Game.press(g, -7);
		Game.press(g, -2);
		Game.press(g, -2);
		Game.press(g, -6); // Options
		Game.press(g, -2);
		Game.press(g, -6); // Reset game
		Game.press(g, -6); // Yes
		Game.press(g, -7);
		assertFalse(g.inGame);
		assertEquals("Resume is gone", 1, g.selectedIndex);
		Game.press(g, -6); // New Game
		assertEquals(4, g.gameState);
		assertSame(g.briefingText[1], g.currentText);
	}
}
