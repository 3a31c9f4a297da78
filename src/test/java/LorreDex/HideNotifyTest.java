/*
 * Starts a mission with -6 then -5, then calls hideNotify on the event thread, as the phone does
 * when the canvas leaves the screen. The game must fall back to the main menu with New Game
 * selected.
 */
package LorreDex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class HideNotifyTest {
	@Test
	public void leavingTheScreenEndsTheMission() throws Exception {
		final LorreDex_2 g = Game.start();
		Game.press(g, -6);
		Game.press(g, -5);
		Game.waitFor(g, 0);
		Display.getDisplay(g).callSerially(() -> g.canvas.hideNotify());
		Game.waitFor(g, 1);
		assertSame(LorreDex_2.mainMenuItems, g.currentMenu);
		assertTrue(g.missionHidden);
		assertFalse(g.inGame);
		assertEquals(1, g.selectedIndex);
	}
}
