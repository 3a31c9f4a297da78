/*
 * Up from New Game lands on Help. The loop presses down, alternating -2 and 56, once more than
 * needed, and the offset still stops at length − 5; after that, -1 and 50 each scroll back one.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void showsHelpScrollsToTheEndAndBack() throws Exception {
		LorreDex_2 g = Game.start();
		Game.press(g, -1);
		Game.press(g, -6);
		assertEquals(2, g.gameState);
		assertSame(g.briefingText[0], g.currentText);
		int end = g.currentText.length - 5;
		for (int i = 0; i <= end; i++) {
			Game.press(g, i % 2 == 0 ? -2 : 56);
		}
		assertEquals(end, g.scrollOffset);
		Game.press(g, -1);
		Game.press(g, 50);
		assertEquals(end - 2, g.scrollOffset);
		Game.press(g, -7);
		assertEquals(1, g.gameState);
		assertSame(LorreDex_2.mainMenuItems, g.currentMenu);
	}
}
