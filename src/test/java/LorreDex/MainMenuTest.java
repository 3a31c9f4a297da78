/*
 * From the start at index 1, -2 and 56 each move down one and 50 moves up, wrapping between 3 and
 * 1 over Resume at 0. -5, 53 and -6 open items, and -7 leaves Help and Options.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void keysMoveWrapPastHiddenResumeAndOpenItems() throws Exception {
		LorreDex_2 g = Game.start();
		Game.press(g, -2);
		Game.press(g, 56);
		assertEquals(3, g.selectedIndex);
		Game.press(g, -2); // wraps to New Game: Resume is not selectable out of a game
		assertEquals(1, g.selectedIndex);
		Game.press(g, 50);
		assertEquals(3, g.selectedIndex);
		Game.press(g, -5); // Help
		assertEquals(2, g.gameState);
		Game.press(g, -7);
		Game.press(g, -1);
		Game.press(g, 53); // Options
		assertSame(LorreDex_2.extraMenuItems, g.currentMenu);
		Game.press(g, -7);
		Game.press(g, -6); // New Game
		assertEquals(4, g.gameState);
	}
}
