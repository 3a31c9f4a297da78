/*
 * Each test but o_ reloads mission 1 through patch, which empties the cells from (20, 10) to (31,
 * 16) and every unit slot from 7 on. The test then builds its case there with set and unit and
 * plays it with keys and real-time waits while the game loop runs. One game serves the whole
 * class, so fields the reload does not reset carry over to the next test.
 */
package LorreDex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The mission screen: each test starts mission 1 afresh and plays on a cleared patch of its map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
	static LorreDex_2 game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start();
	}

	/**
	 * Angle 0 faces +y, so from cell 11 holding 50 raises playerY; a full turn is the 24 headings
	 * a_ sweeps.
	 */
	static void patch(int x, int y, int angle) throws Exception {
		Game.level(game, 1);
		Game.place(game, 20, 10, 31, 16, x, y, angle);
	}

	/**
	 * The live map and levelMaps are written alike; the tests use tile 1 as wall and 0 as open
	 * ground.
	 */
	static void set(int x, int y, int tile) {
		game.tileMap[x][y] = game.levelMaps[x][y] = (byte) tile;
	}

	/**
	 * Centres the unit in cell (x, y) with 2 hit points, AI mode 0 and timers at 0, then activates
	 * it.
	 */
	static void unit(int slot, int type, int x, int y, int heading) {
		game.unitType[slot] = (byte) type;
		game.unitX[slot] = x * 40 + 20;
		game.unitY[slot] = y * 40 + 20;
		game.unitHeading[slot] = (byte) heading;
		game.hitPoints[slot] = 2;
		game.aiMode[slot] = 0;
		game.unitTicks[slot] = 0;
		game.cooldown[slot] = 0;
		game.unitActive[slot] = 1;
	}

	// A soldier held in place between two walls
	static void pinned(int x, int y) {
		set(x - 1, y, 1);
		set(x + 1, y, 1);
		unit(7, 4, x, y, 0);
	}

	static void fire() throws Exception {
		// 53 is KEY_NUM5, which fires the selected weapon; two frames let the shot leave.
		Game.press(game, 53);
		Game.frames(2);
	}

	@Test
	public void a_sceneShowsTheWallsAroundThePlayerAtEveryHeading() throws Exception {
		patch(25, 13, 0);
		for (int x = 24; x <= 26; ++x) {
			for (int y = 12; y <= 14; ++y) {
				set(x, y, x == 25 && y == 13 ? 0 : 1);
			}
		}
		int[] wall = new int[1];
		game.sprites[10].getRGB(wall, 0, 1, 0, 0, 1, 1);
		// The scene is drawn by hand into a 128 by 128 image with the state off 0, and state 0 is
		// set back afterwards.
		game.gameState = -1;
		Image screen = Image.createImage(128, 128);
		int[] row = new int[41];
		// Walls fill all eight cells around (25, 13), so at each of the 24 headings the 41 pixels
		// from x 44 to 84 of row 45 must be the wall colour.
		for (int a = 0; a < 24; ++a) {
			game.angle = a;
			game.canvas.updateViewTransform();
			game.canvas.drawScene(screen.getGraphics());
			screen.getRGB(row, 0, 41, 44, 45, 41, 1);
			for (int i = 0; i < row.length; ++i) {
				assertEquals("heading " + a + " x " + (44 + i), wall[0], row[i]);
			}
		}
		game.gameState = 0;
	}

	@Test
	public void b_walksTurnsStopsAtWallsAndSlides() throws Exception {
		patch(25, 11, 0);
		Game.hold(game, 50, 300);
		// Starting from y 460, he must pass the cell's lower edge at 480 within 300 ms.
		assertTrue(game.playerY > 11 * 40 + 40);
		int y = game.playerY;
		Game.frames(3);
		assertEquals("stops two frames after the release", y, game.playerY);
		Game.hold(game, -4, 200);
		assertTrue(game.angle != 0);
		patch(25, 12, 0);
		for (int x = 20; x <= 31; ++x) {
			set(x, 14, 1);
		}
		Game.hold(game, -1, 1000);
		assertEquals(13, game.playerCellY);
		// Angle 3 lies between +y (0) and −x (6). The wall at y 14 takes the +y part of the move,
		// and the −x part carries him below cell 25.
		game.angle = 3;
		Game.hold(game, -1, 500);
		assertEquals(13, game.playerCellY);
		assertTrue("slides along the wall", game.playerCellX < 25);
	}

	@Test
	public void c_firesAShotThatCostsABulletAndHitsAUnit() throws Exception {
		patch(25, 11, 0);
		pinned(25, 13);
		game.hitPoints[7] = 9;
		int bullets = game.weaponAmmo[0];
		fire();
		assertEquals(bullets - 1, game.weaponAmmo[0]);
		for (int i = 0; i < 8 && game.hitPoints[7] == 9; ++i) {
			Game.frames(4);
			fire();
		}
		assertTrue("the unit was hit", game.hitPoints[7] < 9);
		game.weaponAmmo[0] = 0;
		// Slot 1 holds the shot. The loop lets the last one end, so slot 1 being active after this
		// fire could only mean a new shot.
		for (int i = 0; i < 20 && game.unitActive[1] != 0; ++i) {
			Game.frames(1);
		}
		fire();
		assertEquals("no bullets, no shot", 0, game.unitActive[1]);
	}

	@Test
	public void d_selectsTheWeaponsHeldInTurn() throws Exception {
		patch(25, 11, 0);
		// -6 steps 0 → 1 → 2 and then, with the snips not held, back to 0.
		Game.press(game, -6);
		assertEquals(1, game.selectedWeapon);
		Game.press(game, -6);
		assertEquals(2, game.selectedWeapon);
		Game.press(game, -6);
		assertEquals("the snips are not held", 0, game.selectedWeapon);
		// Only the mission field changes, not the level, yet two presses from 0 end at 0, passing
		// weapon 2 by.
		game.mission = 3;
		Game.press(game, -6);
		Game.press(game, -6);
		assertEquals("no bomb laying in mission 3", 0, game.selectedWeapon);
	}

	@Test
	public void e_grenadeFliesAndBlowsUpAUnit() throws Exception {
		patch(25, 11, 0);
		pinned(25, 14);
		game.hitPoints[7] = 1;
		Game.press(game, -6);
		fire();
		Game.frames(2);
		assertEquals(2, game.weaponAmmo[1]);
		for (int i = 0; i < 40 && game.aiMode[7] != 4; ++i) {
			Game.frames(1);
		}
		assertEquals("the blast killed it", 4, game.aiMode[7]);
		// The explosion takes slot 4 as type 6; up to 20 frames are allowed for it to clear.
		assertEquals(6, game.unitType[4]);
		for (int i = 0; i < 20 && game.unitActive[4] != 0; ++i) {
			Game.frames(1);
		}
		assertEquals("the explosion ended", 0, game.unitActive[4]);
	}

	@Test
	public void f_timeBombSetsOffTheDepotAndTheWeakWall() throws Exception {
		// After the reload, depot tile 22 goes right ahead at (25, 13), and weak walls, tile 36,
		// go at (24, 12) and (23, 12) on the player's −x side.
		patch(25, 12, 0);
		set(25, 13, 22);
		set(24, 12, 36);
		set(23, 12, 36);
		game.weaponAmmo[2] = 1;
		game.selectedWeapon = 2;
		fire();
		Game.frames(4);
		assertEquals(0, game.weaponAmmo[2]);
		// Moves him to (30, 16), clearing only 29..31 by 15..16, so the built cells stay as they
		// are while he waits out the fuse away from them.
		Game.place(game, 29, 15, 31, 16, 30, 16, 0);
		Thread.sleep(4500);
		// 61 is the tile a blast leaves. (23, 12), two cells from the bomb, changes through the
		// blast of the weak wall at (24, 12).
		assertEquals(61, game.tileMap[25][13]);
		assertEquals(61, game.tileMap[24][12]);
		assertEquals("the weak wall's blast repeats", 61, game.tileMap[23][12]);
	}

	@Test
	public void g_wireSnipsCutTheWireFaced() throws Exception {
		patch(25, 12, 0);
		set(25, 13, 50);
		game.weaponAmmo[3] = 1;
		game.selectedWeapon = 3;
		fire();
		Game.frames(12);
		assertEquals(0, game.tileMap[25][13]);
		set(25, 11, 51);
		// Wire 51 at (25, 11) lies behind him, since he faces +y, and must stay.
		fire();
		Game.frames(12);
		assertEquals("wire behind him stays", 51, game.tileMap[25][11]);
	}

	@Test
	public void h_picksUpWhatHeStandsOn() throws Exception {
		patch(25, 12, 0);
		int bullets = game.weaponAmmo[0];
		set(25, 12, 9);
		Game.frames(2);
		assertEquals(bullets + 5, game.weaponAmmo[0]);
		assertEquals(0, game.tileMap[25][12]);
		set(25, 12, 11);
		Game.frames(2);
		assertEquals(6, game.weaponAmmo[1]);
		set(25, 12, 15);
		Game.frames(2);
		assertEquals("a medikit stays while health is full", 15, game.tileMap[25][12]);
		// drawPowerBar(20) lowers health below full, so the same medikit is now taken, leaving
		// health at 30.
		game.canvas.drawPowerBar(20);
		Game.frames(2);
		assertEquals(30, game.health);
		assertEquals(0, game.tileMap[25][12]);
		bullets = game.weaponAmmo[0];
		// A dead soldier on his cell with unitTicks 1, which m_ shows death sets, must give up its
		// weapon only once.
		unit(7, 4, 25, 12, 0);
		game.aiMode[7] = 4;
		game.unitTicks[7] = 1;
		Game.frames(3);
		assertTrue("a dead soldier's weapon", game.weaponAmmo[0] > bullets);
		bullets = game.weaponAmmo[0];
		Game.frames(3);
		assertEquals("once", bullets, game.weaponAmmo[0]);
	}

	@Test
	public void i_doorLiftsTheRoofAndLeavingPutsItBack() throws Exception {
		patch(24, 11, 0);
		// Builds walls from (22, 12) to (26, 16), with roofed tile −1 inside and door tile 3 at
		// (24, 12), right ahead of the player at (24, 11).
		for (int x = 22; x <= 26; ++x) {
			for (int y = 12; y <= 16; ++y) {
				set(x, y, x == 22 || x == 26 || y == 12 || y == 16 ? 1 : -1);
			}
		}
		set(24, 12, 3);
		// Mode 0 blocks the door for units, yet 700 ms of 50 takes the player through it, lifting
		// the roof inside to 0.
		assertEquals("a door stops units", 0, game.canvas.checkTile(24, 12, 0));
		Game.hold(game, 50, 700);
		assertTrue(game.playerCellY >= 13);
		assertTrue(game.insideBuilding);
		assertEquals(0, game.tileMap[24][14]);
		assertEquals(0, game.tileMap[23][15]);
		// 56 walks him back out, which restores −1 inside and the door tile.
		Game.hold(game, 56, 900);
		assertTrue(game.playerCellY <= 11);
		assertFalse(game.insideBuilding);
		assertEquals(-1, game.tileMap[24][14]);
		assertEquals(3, game.tileMap[24][12]);
	}

	@Test
	public void j_soldierSpotsChasesAndShoots() throws Exception {
		patch(25, 13, 0);
		// A soldier stands three cells to his −x side; up to 100 frames are allowed for health to
		// fall from its full 38.
		unit(7, 4, 22, 13, 0);
		for (int i = 0; i < 100 && game.health == 38; ++i) {
			Game.frames(1);
		}
		assertEquals(2, game.aiMode[7]);
		assertTrue("shots lower the power bar", game.health < 38);
		patch(25, 13, 0);
		unit(8, 1, 27, 13, 0);
		for (int i = 0; i < 60 && game.health == 38; ++i) {
			Game.frames(1);
		}
		assertTrue("the dog bites", game.health < 38);
	}

	@Test
	public void k_deathFailsTheMissionRetryAndMenu() throws Exception {
		patch(25, 13, 0);
		// drawPowerBar(0) empties health and fails the mission into state 6; -6 then retries the
		// same mission at full health.
		game.canvas.drawPowerBar(0);
		Game.waitFor(game, 6);
		assertEquals(1, game.missionFailed);
		Game.press(game, -6);
		Game.waitFor(game, 0);
		assertEquals(38, game.health);
		assertEquals(1, game.mission);
		game.canvas.drawPowerBar(0);
		Game.waitFor(game, 6);
		Game.press(game, -7);
		assertEquals(1, game.gameState);
		assertEquals("no progress for a failure", 1, game.mission);
	}

	@Test
	public void l_checkTileModes() throws Exception {
		patch(25, 13, 0);
		LorreDex_2.GameCanvas c = game.canvas;
		set(26, 13, 1);
		set(27, 13, 50);
		set(28, 13, 40);
		set(29, 13, -2);
		// Mode 0 blocks wall 1 at (26, 13) and passes the open (25, 14). Mode 1 blocks wire 50.
		// Mode 2 passes wire and lamp post 40 but not wall or roofed −2. Mode 7 gives 0 even for
		// the open cell.
		assertEquals(0, c.checkTile(26, 13, 0));
		assertEquals(1, c.checkTile(25, 14, 0));
		assertEquals(0, c.checkTile(27, 13, 1));
		assertEquals("grenades pass wire", 1, c.checkTile(27, 13, 2));
		assertEquals("and lamp posts", 1, c.checkTile(28, 13, 2));
		assertEquals(0, c.checkTile(26, 13, 2));
		assertEquals("a roofed cell blocks", 0, c.checkTile(29, 13, 2));
		assertEquals(0, c.checkTile(25, 14, 7));
	}

	@Test
	public void m_unitStates() throws Exception {
		patch(25, 13, 0);
		unit(7, 4, 30, 10, 0);
		LorreDex_2.GameCanvas c = game.canvas;
		game.wearingUniform = true;
		assertFalse("the uniform keeps a unit calm", c.setUnitState(7, 2));
		game.alarmOn = true;
		assertTrue("until the alarm", c.setUnitState(7, 2));
		assertFalse("a unit already alerted", c.setUnitState(7, 2));
		assertTrue(c.setUnitState(7, 4));
		assertEquals("its weapon lies beside it", 1, game.unitTicks[7]);
		assertFalse("the dead stay dead", c.setUnitState(7, 0));
		// In mission 2 with no alarm and no uniform, type 3 at (30, 12) seeing him sets
		// actionState 1 and spottedBy, and the mission then fails on its own.
		game.mission = 2;
		game.alarmOn = false;
		game.wearingUniform = false;
		unit(8, 3, 30, 12, 0);
		assertTrue(c.setUnitState(8, 2));
		assertEquals("spotted in the stealth mission", 1, game.actionState);
		assertEquals(8, game.spottedBy);
		Game.waitFor(game, 6);
		assertEquals(1, game.missionFailed);
	}

	@Test
	public void n_blastSetsOffBarrelsButAGrenadeNotTheDepot() throws Exception {
		patch(25, 13, 0);
		set(21, 11, 8);
		set(22, 11, 8);
		set(28, 11, 22);
		// Two blasts go straight onto the game's timer with no delay, centred on (20, 11) by the
		// barrels and on (27, 11) by the depot. Only the argument after 1 differs: −1 against 3.
		game.gameTimer.schedule(new LorreDex_2.GameCanvas.DelayedAction(game.canvas, 1, -1, 20 * 40 + 20, 11 * 40 + 20), 0);
		game.gameTimer.schedule(new LorreDex_2.GameCanvas.DelayedAction(game.canvas, 1, 3, 27 * 40 + 20, 11 * 40 + 20), 0);
		Thread.sleep(1500);
		assertEquals(61, game.tileMap[21][11]);
		assertEquals("the chain goes on", 61, game.tileMap[22][11]);
		assertEquals("only a bomb sets off the depot", 22, game.tileMap[28][11]);
	}

	@Test
	public void o_turretKeepsChasingAtJustUnder161Pixels() {
		// 144² + 72² = 25920, whose root is 160.997. isqrt floors it to 160, and isqrt(3) = 1
		// shows it floors rather than rounds.
		assertEquals("dx 144, dy 72 is 160.99 away", 160, game.isqrt(144 * 144 + 72 * 72));
		assertEquals(1, game.isqrt(3));
	}
}
