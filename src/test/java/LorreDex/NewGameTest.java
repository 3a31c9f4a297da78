/*
 * With mission 2 set before New Game, the briefing opened is mission 2's. Scrolling stops at
 * length − 5 and -1 goes back one. Leaving with -7 and reopening with -6 starts the text at 0
 * again, before -6 starts the mission.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void briefingOfMissionReachedScrollsBacksOutAndStarts() throws Exception {
		LorreDex_2 g = Game.start();
		g.mission = 2;
		Game.press(g, -6);
		assertEquals(4, g.gameState);
		assertSame(g.briefingText[2], g.currentText);
		int end = g.currentText.length - 5;
		for (int i = 0; i <= end; i++) {
			Game.press(g, -2);
		}
		assertEquals(end, g.scrollOffset);
		Game.press(g, -1);
		assertEquals(end - 1, g.scrollOffset);
		Game.press(g, -7);
		assertEquals(1, g.gameState);
		Game.press(g, -6);
		assertEquals(0, g.scrollOffset);
		Game.press(g, -6); // Start
		Game.waitFor(g, 0);
		Game.press(g, -7);
	}
}
