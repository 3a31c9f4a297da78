/*
 * Plays each mission on its own map by moving the player straight onto the cells that count, found
 * by tile number with find, rather than walking routes. Moves use place with the empty rectangle
 * (1, 1) to (0, 0), so nothing on the map is cleared. One game serves all tests, which run in name
 * order.
 */
package LorreDex;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The five missions on their own maps: objectives, the exit, failure and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionsTest {
	static LorreDex_2 game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start();
	}

	// The first cell holding tile t, its roof lifted
	static int[] find(int t) {
		// Scans column by column, so the lowest x wins, then the lowest y. getCell may report t
		// where tileMap is negative; such a roofed cell is opened with liftRoof first. No match
		// gives null.
		for (int x = 0; x < 34; ++x) {
			for (int y = 0; y < 34; ++y) {
				if (game.getCell(x, y, game.tileMap) == t) {
					if (game.tileMap[x][y] < 0) {
						game.canvas.liftRoof(x, y, true);
					}
					return new int[] {x, y};
				}
			}
		}
		return null;
	}

	static void standOn(int[] cell) throws Exception {
		Game.place(game, 1, 1, 0, 0, cell[0], cell[1], 0);
		Game.frames(2);
	}

	// Walks into the exit from a free cell beside it.
	static void walkToExit() throws Exception {
		// Each step is a neighbour offset plus the heading back into the exit. From the cell above
		// (y − 1), angle 0 walks +y; from the right, 6 walks −x; from below, 12 walks −y; from the
		// left, 18 walks +x.
		int[][] steps = {{0, -1, 0}, {1, 0, 6}, {0, 1, 12}, {-1, 0, 18}};
		for (int x = game.exitMinX; x <= game.exitMaxX; ++x) {
			for (int y = game.exitMinY; y <= game.exitMaxY; ++y) {
				for (int[] s : steps) {
					int nx = x + s[0], ny = y + s[1];
					// The neighbour must lie outside the exit rectangle and pass checkTile mode 0;
					// the first one found is used.
					if ((nx < game.exitMinX || nx > game.exitMaxX || ny < game.exitMinY || ny > game.exitMaxY) && game.canvas.checkTile(nx, ny, 0) == 1) {
						Game.place(game, 1, 1, 0, 0, nx, ny, s[2]);
						Game.hold(game, 50, 700);
						return;
					}
				}
			}
		}
		fail("no way into the exit");
	}

	@Test
	public void a_mapsLoadWithStartExitUnitsAndObjective() throws Exception {
		for (int m = 1; m <= 5; ++m) {
			Game.level(game, m);
			assertTrue("start " + m, game.tileMap[game.playerCellX][game.playerCellY] >= 0);
			assertTrue("exit " + m, game.canvas.checkTile(game.exitMinX, game.exitMinY, 0) == 1);
			assertTrue("units " + m, game.unitCount > 10);
			assertEquals("objective " + m, m == 5, game.canvas.checkObjective());
		}
		Game.level(game, 3);
		// Mission 3's map must hold exactly five time bombs, tile 12, for e_ to collect.
		int bombs = 0;
		for (int x = 0; x < 34; ++x) {
			for (int y = 0; y < 34; ++y) {
				bombs += game.getCell(x, y, game.tileMap) == 12 ? 1 : 0;
			}
		}
		assertEquals("five time bombs are left", 5, bombs);
	}

	@Test
	public void b_sabotageBlowsUpTheDepotWithATimeBomb() throws Exception {
		Game.level(game, 1);
		int[] depot = find(22);
		// Picks the side of the depot, above or below, that has two open cells, and keeps d so he
		// can step one cell further away after laying the bomb.
		int[] beside = null;
		for (int d = -1; d <= 1 && beside == null; d += 2) {
			if (game.tileMap[depot[0]][depot[1] + d] == 0 && game.tileMap[depot[0]][depot[1] + 2 * d] == 0) {
				beside = new int[] {depot[0], depot[1] + d, d};
			}
		}
		standOn(beside);
		game.weaponAmmo[2] = 1;
		game.selectedWeapon = 2;
		Game.press(game, 53);
		Game.frames(4);
		standOn(new int[] {beside[0], beside[1] + beside[2]});
		Thread.sleep(4500);
		assertNull("no depot left", find(22));
		assertTrue(game.objectiveDone);
		assertSame(LorreDex_2.menuLabels[29], game.currentLabel);
	}

	@Test
	public void c_exitPushesBackThenCompletesAndMovesOn() throws Exception {
		Game.level(game, 1);
		walkToExit();
		// With the depot still standing, he is pushed back from the exit, stays in state 0 and is
		// shown label 36.
		assertEquals(0, game.gameState);
		assertSame(LorreDex_2.menuLabels[36], game.currentLabel);
		// Every depot cell is set to 61, the tile a blast leaves, so the objective is met for the
		// second try.
		for (int[] depot = find(22); depot != null; depot = find(22)) {
			game.setCell(depot[0], depot[1], game.tileMap, 61);
		}
		walkToExit();
		Game.waitFor(game, 6);
		assertEquals("completed", 0, game.missionFailed);
		Game.press(game, -6);
		assertEquals(2, game.mission);
		assertEquals(4, game.gameState);
		assertSame(game.briefingText[2], game.currentText);
		// Setting mission back to 1 and reloading shows that completion wrote mission 2 to the
		// record.
		game.mission = 1;
		game.loadRecords();
		assertEquals("saved", 2, game.mission);
	}

	@Test
	public void d_stealthTakesTheDocuments() throws Exception {
		Game.level(game, 2);
		standOn(find(18));
		assertTrue(game.canvas.checkObjective());
		Game.frames(2);
		assertSame(LorreDex_2.menuLabels[29], game.currentLabel);
	}

	@Test
	public void e_timeBombPicksUpFiveBombsBeforeTheCountdown() throws Exception {
		Game.level(game, 3);
		assertTrue(game.timerShown);
		int left = game.timerSeconds;
		assertTrue(left <= 480);
		Thread.sleep(2200);
		assertTrue("it counts down", game.timerSeconds < left);
		assertTrue("mm:ss", game.timerText.matches("\\d\\d:\\d\\d"));
		// find returns the next bomb still lying each time, so the objective must stay unmet until
		// the fifth is picked up.
		for (int i = 0; i < 5; ++i) {
			assertFalse(game.canvas.checkObjective());
			standOn(find(12));
		}
		assertEquals(5, game.weaponAmmo[2]);
		assertTrue(game.canvas.checkObjective());
	}

	@Test
	public void f_countdownAtZeroKillsHim() throws Exception {
		Game.level(game, 3);
		game.timerSeconds = 1;
		Game.waitFor(game, 6);
		assertEquals("failed", 1, game.missionFailed);
		assertTrue(game.health < 38);
	}

	@Test
	public void g_warheadWithTheUniformThenTheAlarm() throws Exception {
		Game.level(game, 4);
		int units = game.unitCount;
		standOn(find(7));
		assertTrue("the uniform is on", game.wearingUniform);
		Game.level(game, 4);
		game.wearingUniform = true;
		int[] warhead = find(19);
		Game.place(game, 1, 1, 0, 0, warhead[0], warhead[1], 0);
		// Units of type 8 or −8 are switched off and the rest on, using the count from the first
		// load.
		for (int i = 7; i < units; ++i) {
			game.unitActive[i] = (byte) (game.unitType[i] == 8 || game.unitType[i] == -8 ? 0 : 1);
		}
		Game.frames(2);
		assertTrue(game.canvas.checkObjective());
		assertEquals("15 s to the alarm", 15, game.timerSeconds, 2);
		game.timerSeconds = 1;
		Thread.sleep(2000);
		assertTrue("ALARM", game.alarmOn);
		int chasing = 0;
		// Counts units chasing (aiMode 2) on cells whose stored tile is not negative, that is, not
		// roofed.
		for (int i = 7; i < units; ++i) {
			chasing += game.aiMode[i] == 2 && game.levelMaps[game.unitX[i] / 40][game.unitY[i] / 40] >= 0 ? 1 : 0;
		}
		assertTrue("the guards outside give chase", chasing > 0);
	}

	@Test
	public void h_escapeEndsTheGame() throws Exception {
		Game.level(game, 5);
		assertEquals(0, game.weaponAmmo[0]);
		Game.frames(2);
		walkToExit();
		Game.waitFor(game, 8);
		Game.press(game, -7);
		Thread.sleep(3000);
		// Only the press goes through the event thread and is waited on; the release follows once
		// state 1 is back.
		Game.onEventThread(game, new Runnable() {
			public void run() {
				game.canvas.keyPressed(-7);
			}
		});
		Game.waitFor(game, 1);
		game.canvas.keyReleased(-7);
		assertEquals("back at mission 1", 1, game.mission);
		assertTrue("the game is completed", game.gameFinished);
		assertFalse(game.hasSave);
	}
}
