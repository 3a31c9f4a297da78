/*
 * At launch no game runs, so Resume is skipped: New Game at 1 is selected and -1 wraps to 3.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void reachesTheMainMenuWithoutResume() throws Exception {
		LorreDex_2 game = Game.start();
		assertSame(LorreDex_2.mainMenuItems, game.currentMenu);
		assertFalse(game.canvas.isInGame());
		assertEquals(1, game.selectedIndex);
		Game.press(game, -1);
		assertEquals(3, game.selectedIndex);
	}
}
