package LorreDex;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LorreDex_2 extends MIDlet
{
	Display display;
	GameCanvas canvas;

	static final String[] mainMenuItems =
	{
		menuLabels[6],
		menuLabels[0],
		menuLabels[19],
		menuLabels[1], };
	String[] currentMenu = mainMenuItems;

	boolean isInMenu;
	boolean gameOver2;
	long lastTickTime;
	Random random;
	Graphics screenGraphics;
	Graphics hudGraphics2;
	int frameCounter2;
	int frameCount;
	int bonus;
	int mapHeight;
	int hits;
	int playerY;
	boolean gameOver;
	boolean hasShield;
	boolean hasMap;
	boolean keyDownHeld;
	boolean hasKey;
	boolean altSprites;
	boolean hasSave;
	boolean alarmTriggered;
	boolean autoFire;
	boolean isReloading;
	int difficulty;
	String message;
	String currentLabel;
	int messageTimer;
	int enemyCount;
	int bulletCount;
	int pickupCount;
	int coinCount;
	int healthPacks;
	int ammo2;
	int keyCount;
	int doorCount;
	int gunCount;
	int lastY;
	int minRow;
	int minCol;
	int exitRow;
	int exitCol;
	int ammoCapacity;
	int backgroundColor;
	int coins;
	byte directionX;
	byte directionY;
	byte facing;
	byte firstRun;
	byte actionTimer;
	int animFrame2;
	int frameCounter;
	int blinkPhase;
	int bulletX2;
	int bulletY2;
	int bulletDX;
	int bulletDY;
	byte aiCount;
	byte guardState;
	byte doorState;
	int aiSpawned;
	int cachedState;
	int downHeld;
	int cameraX2;
	int cameraY;
	int cursorX;
	int cursorY;
	int angle;
	int cameraLeft;
	int cameraTop;
	byte busy;
	byte alertLevel2;
	byte playerState;
	byte lightLevel;
	byte fogLevel;
	byte actionState;
	byte alertLevel3;
	int countdown;
	int deltaX;
	int deltaY;
	int blinkTimer;
	int[] enemyX;
	int[] enemyY;
	byte[] blocked;
	byte[] enemyDir;
	byte[] cooldown;
	byte[] itemType;
	byte[][] tileMap;
	Image[] sprites;
	byte[][] levelMaps;
	byte[] tileData;
	byte[] itemFlags;
	int[] fadeSteps;
	int[] frameOffsets;
	int animFrame3;
	boolean bossAlive;
	static final int DIR_NORTHEAST = 4;
	byte[] ammo3;
	int animId;
	int animFrame5;
	int animCounter;
	int hudTimer;
	long nextFrameTime;
	int levelSeed;
	String[] helpLines;
	byte[] saveData;

	static class GameCanvas extends FullCanvas implements Runnable
	{
		private final LorreDex_2 outer;

		/**
		 * Resets all per-level state, then builds the map and actor slots for level "coins" from a
		 * 34x34 grid held in helpLines[1].
		 */
		public void initLevel()
		{
			// Drops this sprite reference before loadImages runs.
			outer.sprites[61] = null;
			this.outer.currentMenu = this.outer.mainMenuItems;
			selectItem(0, true);
			resetTimer();
			this.outer.hasSave = true;
			this.outer.saveRecords();
			loadImages();
			drawFrame(this.outer.screenGraphics, 30, 9);
			drawFrame(this.outer.hudGraphics2, 19, 14);
			this.outer.loadLevel(this.outer.coins);
			this.outer.angle = 6;
			this.outer.cursorX = (this.outer.cameraX2 / 40);
			this.outer.cursorY = (this.outer.cameraY / 40);
			this.outer.cameraLeft = 24;
			this.outer.cameraTop = 30;
			// With cameraLeft 24 and cameraTop 30 this gives deltaX -6 and deltaY 0.
			this.outer.deltaX = (this.outer.cameraLeft - 30);
			this.outer.deltaY = (30 - this.outer.cameraTop);
			this.outer.blinkTimer = 15;
			this.outer.animFrame2 = 0;
			this.outer.frameCounter = 0;
			this.outer.directionX = 0;
			// Slots 0..6 are kept out of map loading; actors from the grid start at slot 7.
			this.outer.aiCount = 7;
			this.outer.alertLevel3 = 0;
			this.outer.countdown = 38;
			this.outer.lightLevel = 5;
			this.outer.fogLevel = 0;
			this.outer.playerState = 0;
			this.outer.alertLevel2 = 0;
			this.outer.busy = 0;
			this.outer.actionTimer = 0;
			this.outer.actionState = 0;
			this.outer.bulletY2 = 0;
			this.outer.bulletDX = 0;
			this.outer.bulletDY = 0;
			this.outer.blinkPhase = 0;
			this.outer.bulletX2 = 0;
			this.outer.currentLabel = null;
			this.outer.message = "";
			this.outer.messageTimer = 0;
			this.outer.alarmTriggered = false;
			this.outer.guardState = 0;
			this.outer.downHeld = 0;

			// Every per-slot array cleared here must hold at least 47 entries.
			for (int i = 0; i < 47; ++i)
			{
				this.outer.itemFlags[i] = 0;
				this.outer.tileData[i] = 0;
				this.outer.fadeSteps[i] = 0;
			}
			this.outer.gameOver = (this.outer.gameOver2 = false);
			this.outer.hasShield = (this.outer.hasMap = (this.outer.keyDownHeld = (this.outer.hasKey = (this.outer.bossAlive = (this.outer.altSprites = false)))));
			this.outer.isReloading = false;

			this.outer.levelSeed = (this.outer.hudTimer = (this.outer.animCounter = (this.outer.animFrame5 = (this.outer.animId = (this.outer.lastY = (this.outer.gunCount = (this.outer.doorCount = (this.outer.keyCount = (this.outer.ammo2 = (this.outer.healthPacks = (this.outer.coinCount = (this.outer.pickupCount = (this.outer.bulletCount = (this.outer.enemyCount = (this.outer.frameCount = (this.outer.playerY = (this.outer.hits = (this.outer.bonus = this.outer.aiSpawned = 0))))))))))))))))));

			this.outer.mapHeight = Integer.MAX_VALUE;
			this.outer.nextFrameTime = 0L;
			this.outer.animFrame3 = this.outer.frameOffsets.length;
			this.outer.cachedState = (this.outer.ammoCapacity = -1);

			byte enemyID2 = 2;
			byte enemyID3 = 3;
			byte enemyID4 = 1;
			// Difficulty 0 lowers and 2 raises the values given to actors; any other value keeps
			// 2, 3 and 1.
			switch (this.outer.difficulty)
			{
				case 0:
					enemyID2 = 1;
					enemyID3 = 2;
					enemyID4 = 1;
					break;
				case 2:
					enemyID2 = 3;
					enemyID3 = 4;
					enemyID4 = 3;
			}
			for (int i = 0; i < this.outer.aiCount; ++i)
				this.outer.blocked[i] = 0;
			for (int x = 0; x < 34; ++x)
				for (int y = 0; y < 34; ++y)
				{
					// Grid is read with index y*34+x, so the string needs at least 1156 chars.
					char c2 = this.outer.helpLines[1].charAt(y * 34 + x);

					// Chars from '@' up carry a value offset by 64 and are stored negated minus
					// one, e.g. 'C' gives val 3 and stores -4; lower chars are stored as their own
					// code.
					int restoreValue = -(c2 - '@') - 1;
					int val = c2 >= '@' ? c2 - '@' : c2;

					// cell values 24..30 place an actor on the map
					if ((val < 24) || (val > 30))
					{
						if (c2 >= '@')
							this.outer.levelMaps[x][y] = (this.outer.tileMap[x][y] = (byte) restoreValue);
						else
							this.outer.levelMaps[x][y] = (this.outer.tileMap[x][y] = (byte) c2);
					} else
					{
						// An actor's cell becomes empty: -1 if its char was from '@' up, else 0.
						if (c2 >= '@')
							this.outer.levelMaps[x][y] = (this.outer.tileMap[x][y] = -1);
						else
							this.outer.levelMaps[x][y] = (this.outer.tileMap[x][y] = 0);
						this.outer.tileData[this.outer.aiCount] = 0;
						// Tile centre in pixels at 40 per tile, e.g. column 3 gives 140.
						this.outer.enemyX[this.outer.aiCount] = (x * 40 + 20);
						this.outer.enemyY[this.outer.aiCount] = (y * 40 + 20);

						// Values 24..30 become types 1..7; types 6 and 7 fall to default and stay
						// unblocked.
						this.outer.itemType[this.outer.aiCount] = (byte) (val - 23);

						this.outer.blocked[this.outer.aiCount] = 1;
						this.outer.itemFlags[this.outer.aiCount] = 0;

						switch (this.outer.itemType[this.outer.aiCount])
						{
							case 1:
								this.outer.itemType[this.outer.aiCount] = DIR_NORTHEAST;
								this.outer.enemyDir[this.outer.aiCount] = enemyID2;
								this.outer.tileData[this.outer.aiCount] = 6;
								++this.outer.aiSpawned;
								break;
							case 2:
								this.outer.itemType[this.outer.aiCount] = DIR_NORTHEAST;
								this.outer.enemyDir[this.outer.aiCount] = enemyID2;
								this.outer.tileData[this.outer.aiCount] = 0;
								++this.outer.aiSpawned;
								break;
							case 3:
								this.outer.itemType[this.outer.aiCount] = 3;
								this.outer.enemyDir[this.outer.aiCount] = enemyID3;
								this.outer.tileData[this.outer.aiCount] = 6;
								++this.outer.aiSpawned;
								break;
							case 4:
								this.outer.itemType[this.outer.aiCount] = 3;
								this.outer.enemyDir[this.outer.aiCount] = enemyID3;
								this.outer.tileData[this.outer.aiCount] = 0;
								++this.outer.aiSpawned;
								break;
							case 5:
								this.outer.itemType[this.outer.aiCount] = 1;
								this.outer.enemyDir[this.outer.aiCount] = enemyID4;
								break;

							default:
								this.outer.blocked[this.outer.aiCount] = 0;
						}
						// Adds 0 or 12 and wraps at 24, e.g. 6 becomes 6 or 18.
						this.outer.tileData[this.outer.aiCount] = ((byte) ((this.outer.tileData[this.outer.aiCount] + 12 * this.outer.canvas.randomBelow(2)) % 24));

						this.outer.cooldown[this.outer.aiCount] = 0;
						// Types 3 and 4 (after remapping) use three slots, the next two tagged 8
						// and -8; others use one. When the bound is hit aiCount stays put, so the
						// next actor overwrites the same slot.
						if ((this.outer.itemType[this.outer.aiCount] != 3) && (this.outer.itemType[this.outer.aiCount] != DIR_NORTHEAST))
							if (this.outer.aiCount + 1 < 47)
								++this.outer.aiCount;
							else
								System.out.println("AI overload");

						else
						{
							this.outer.itemType[(this.outer.aiCount + 1)] = 8;
							this.outer.itemType[(this.outer.aiCount + 2)] = -8;
							this.outer.blocked[(this.outer.aiCount + 1)] = 0;
							this.outer.blocked[(this.outer.aiCount + 2)] = 0;
							if (this.outer.aiCount + 3 < 47 - 1)
								this.outer.aiCount += 3;
							else
								System.out.println("AI overload");
						}
					}
				}
			System.out.println("AINUM " + this.outer.aiCount);
			// Level settings exist only for 1..5; other values keep earlier camera, exit and ammo
			// values.
			switch (this.outer.coins)
			{
				case 1:
					this.outer.backgroundColor = 5390889;
					this.outer.angle = 6;
					this.outer.cameraX2 = 28;
					this.outer.cameraY = 17;
					this.outer.minRow = 3;
					this.outer.minCol = 21;
					this.outer.exitRow = 5;
					this.outer.exitCol = 22;
					this.outer.ammo3[0] = 30;
					this.outer.ammo3[1] = 3;
					this.outer.ammo3[2] = 0;
					this.outer.ammo3[3] = -1;
					break;
				case 2:
					this.outer.backgroundColor = 8165470;
					this.outer.angle = 18;
					this.outer.cameraX2 = 2;
					this.outer.cameraY = 3;
					this.outer.minRow = 33;
					this.outer.minCol = 2;
					this.outer.exitRow = 33;
					this.outer.exitCol = 3;
					this.outer.ammo3[0] = 10;
					this.outer.ammo3[1] = -1;
					this.outer.ammo3[2] = -1;
					this.outer.ammo3[3] = -1;
					break;
				case 3:
					this.outer.backgroundColor = 6118714;
					this.outer.angle = 24;
					this.outer.cameraX2 = 29;
					this.outer.cameraY = 3;
					this.outer.minRow = 18;
					this.outer.minCol = 0;
					this.outer.exitRow = 19;
					this.outer.exitCol = 0;
					this.outer.ammo3[0] = 15;
					this.outer.ammo3[1] = 0;
					this.outer.ammo3[2] = 0;
					this.outer.ammo3[3] = -1;
					break;
				case 4:
					this.outer.backgroundColor = 5390889;
					this.outer.angle = 18;
					this.outer.cameraX2 = 2;
					this.outer.cameraY = 8;
					this.outer.minRow = 11;
					this.outer.minCol = 31;
					this.outer.exitRow = 12;
					this.outer.exitCol = 31;
					this.outer.ammo3[0] = 15;
					this.outer.ammo3[1] = 0;
					this.outer.ammo3[2] = -1;
					this.outer.ammo3[3] = -1;
					break;
				case 5:
					this.outer.backgroundColor = 5390889;
					this.outer.angle = 8;
					this.outer.cameraX2 = 14;
					this.outer.cameraY = 28;
					this.outer.minRow = 5;
					this.outer.minCol = 31;
					this.outer.exitRow = 6;
					this.outer.exitCol = 32;
					this.outer.ammo3[0] = 0;
					this.outer.ammo3[1] = 0;
					this.outer.ammo3[2] = -1;
					this.outer.ammo3[3] = -1;
			}

			// autoFire replaces the level's ammo with 99 in each of the first three entries.
			if (this.outer.autoFire)
			{
				this.outer.ammo3[0] = 99;
				this.outer.ammo3[1] = 99;
				this.outer.ammo3[2] = 99;
				this.outer.ammo3[3] = 1;
			}

			this.outer.minRow += 0;
			this.outer.minCol += 0;
			this.outer.exitRow += 0;
			this.outer.exitCol += 0;

			// Start tile converted to pixel centre, e.g. tile 28 gives 1140.
			this.outer.cameraX2 = ((this.outer.cameraX2 + 0) * 40 + 20);
			this.outer.cameraY = ((this.outer.cameraY + 0) * 40 + 20);

			if ((this.outer.coins == 5) || (this.outer.coins == 3))
			{
				selectCell(this.outer.cameraX2 / 40, this.outer.cameraY / 40, true);
				this.outer.hasKey = false;
			}

			if (this.outer.coins == 3)
			{
				this.outer.random = new Random(this.outer.lastTickTime);
				int n = 0;
				for (int x = 0; x < 34; ++x)
					for (int y = 0; y < 34; ++y)
						if (this.outer.getCell(x, y, this.outer.tileMap) == 12)
							++n;
				// clear randomly chosen cells of type 12 until five are left
				int found;
				do
				{
					// found counts down across type-12 cells in scan order, so only the found-th
					// one is cleared.
					found = 1 + randomBelow(n);
					for (int x = 0; x < 34; ++x)
						for (int y = 0; y < 34; ++y)
							if ((this.outer.getCell(x, y, this.outer.tileMap) == 12) && (--found == 0))
								this.outer.setCell(x, y, this.outer.tileMap, 0);
				} while (--n > 5);
				// 480 for difficulty 0 or 1, 360 for 2.
				startTimer(this.outer.difficulty < 2 ? 480 : 360);
			}
			this.outer.doorState = 0;
			// directionY is 1 only the first time a level is set up; later calls set it to 0.
			if (this.outer.firstRun == 0)
			{
				this.outer.firstRun = 1;
				this.outer.directionY = 1;
			} else
			{
				this.outer.directionY = 0;
			}
			this.outer.isInMenu = false;
			this.outer.facing = 0;
			this.outer.frameCounter2 = 0;
			drawPowerBar(this.outer.countdown);
			changeAmmo(this.outer.levelSeed, 0);
			// Collecting before and after the state change makes the printed free memory reflect
			// the loaded level.
			System.gc();
			this.outer.canvas.setState(0);
			System.gc();
			System.out.println("mem(game)" + Runtime.getRuntime().freeMemory());
		}

		/**
		 * Does nothing unless bonusStage is set; stops every loaded sound before playing n once. A
		 * bad index or playback failure is swallowed.
		 */
		void playSound(int n)
		{
			if (!this.outer.bonusStage)
				return;

			try
			{
				for (int k = 0; k < this.outer.sounds.length; ++k)
				{
					if (this.outer.sounds[k] == null)
						continue;
					this.outer.sounds[k].stop();
				}

				if (this.outer.sounds[n] != null)
					this.outer.sounds[n].play(1);

			}
			catch (Exception e)
			{
			}
		}
	}
}
