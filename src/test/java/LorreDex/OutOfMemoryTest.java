/*
 * Fills the heap, halving the block after each OutOfMemoryError until one byte fails and size
 * reaches 0, then starts a level on the test thread. The game must reach state 10 and quit on -7.
 */
package LorreDex;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class OutOfMemoryTest {
	@Test
	public void aMissionThatRunsOutOfMemoryShowsItAndQuits() throws Exception {
		LorreDex_2 game = Game.start();
		ArrayList<byte[]> hog = new ArrayList<byte[]>();
		try {
			for (int size = 1 << 20; size > 0; ) {
				try {
					hog.add(new byte[size]);
				} catch (OutOfMemoryError e) {
					size /= 2;
				}
			}
			game.canvas.initLevel();
		} finally {
			hog = null;
		}
		assertEquals(10, game.gameState);
		game.canvas.keyPressed(-7);
		assertTrue("quit", game.exiting);
	}
}
