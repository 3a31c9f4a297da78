package LorreDex;

import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LorreDex_2
  extends MIDlet
{

	static class GameCanvas extends FullCanvas implements Runnable {
		private final LorreDex_2 mission;

		// Alerts the first guard within range that accepts the alert state.
		void alertNearbyEnemies(int originX, int originY) {
			for (int i = 0; i < 47; ++i) {
				if (mission.itemType[i] == 3 || mission.itemType[i] == 4) {
					// The range is a square, not a circle: both axis distances must be under 120.
					if (Math.abs(originX - mission.enemyX[i]) < 120 && Math.abs(originY - mission.enemyY[i]) < 120) {
						if (setUnitState(i, 2)) {
							break;
						}
					}
				}
			}
		}
		
		/**
		 * enemyDir counts remaining hits here. Each hit removes one. At zero or below the unit
		 * gets state 4 and alerts others from its own position; otherwise it gets state 2 with a
		 * cooldown of 3.
		 */
		void damageEnemy(int index) {
			mission.enemyDir[index]--;
			if (mission.enemyDir[index] <= 0) {
				setUnitState(index, 4);
				alertNearbyEnemies(mission.enemyX[index], mission.enemyY[index]);
			} else {
				mission.cooldown[index] = 3;
				setUnitState(index, 2);
			}
		}
		
		/**
		 * Returns 1 when the cell can be entered and 0 otherwise. A negative tile id always
		 * blocks. Mode 0 checks enemyData only. Mode 1 also handles item cells and tile 3. Mode 2
		 * also passes tiles 50, 51, 40 and 41. Any other mode blocks.
		 */
		int checkTile(int cellX, int cellY, int mode) {
			byte _tileId = mission.tileMap[cellX][cellY];
			switch (mode) {
			case 0:
				return (_tileId >= 0 && mission.enemyData[_tileId] == 0) ? 1 : 0;
			case 1:
				if (_tileId >= 0 && mission.itemData[_tileId] == 2) {
					// The position is overwritten only for the useTile call and reset below.
					mission.cameraX2 = cellX;
					mission.cameraY = cellY;
					useTile();
					// This resets the position to the one run saved at the end of the last frame.
					// The caller may still add its step afterwards.
					mission.cameraX2 = mission.enemyCount;
					mission.cameraY = mission.bulletCount;
					// Breaking here, rather than returning, lets item cells also pass the 50, 51,
					// 40, 41 check after the switch.
					break;
				} else if (_tileId == 3) {
					if (!mission.hasKey) {
						mission.keyCount = mission.pickupCount;
						mission.doorCount = mission.coinCount;
						selectCell(cellX, cellY, true);
						mission.tileMap[cellX][cellY] = 0;
					} else {
						mission.tileMap[cellX][cellY] = 0;
					}
					return 1;
				}
				return (_tileId >= 0 && mission.enemyData[_tileId] == 0) ? 1 : 0;
			case 2:
				break;
			default:
				return 0;
			} 
			
			if (_tileId == 50 || _tileId == 51 || _tileId == 40 || _tileId == 41) {
				return 1;
			}
			return (_tileId >= 0 && mission.enemyData[_tileId] == 0) ? 1 : 0;
		}

		/**
		 * alertLevel drops by one per call. The check for 6 must come before the check for 1, so a
		 * count from 7 ends at 0 in a single call: 7 becomes 6, then 1, then 0 with playerState 0.
		 * A count started at 5 passes through 4, 3 and 2 with playerState 1.
		 */
		void updateMoveTimer() {
			if (mission.alertLevel > 0) {
				--mission.alertLevel;
			}
			if (mission.alertLevel == 6) {
				mission.alertLevel = 1;
			}
			if (mission.alertLevel == 1) {
				mission.playerState = 0;
				mission.alertLevel = 0;
			}
			if (mission.alertLevel > 1 && mission.alertLevel < 5) {
				mission.playerState = 1;
			}
			if (mission.alertLevel > 6 && mission.alertLevel < 12 && mission.busy == 0) {
			}
		}

		/**
		 * This acts only on a tile with itemData 2 when the offset inside the 40-unit cell is more
		 * than lightLevel from every edge. With lightLevel 10, offsets 11 to 29 qualify.
		 */
		void useTile() {
			byte _tileId = mission.tileMap[mission.cursorX][mission.cursorY];
			if (_tileId >= 0 && mission.itemData[_tileId] == 2 && mission.cameraLeft > mission.lightLevel && mission.cameraLeft < 40 - mission.lightLevel
					&& mission.cameraTop > mission.lightLevel && mission.cameraTop < 40 - mission.lightLevel) {
				// Tile 35 stays on the map, so its message repeats while the player stands in
				// range.
				if (_tileId != 35) {
					mission.setCell(mission.cursorX, mission.cursorY, mission.tileMap, 0);
					mission.setCell(mission.cursorX, mission.cursorY, mission.levelMaps, 0);
				}
				switch (_tileId) {
				case 7: 
					mission.setCell(mission.cursorX, mission.cursorY, mission.tileMap, 6);
					mission.setCell(mission.cursorX, mission.cursorY, mission.levelMaps, 6);
					mission.altSprites = true;
					break;
				case 9: 
					changeAmmo(0, 5);
					break;
				case 10: 
					changeAmmo(0, 10);
					break;
				case 11: 
					changeAmmo(1, 3);
					break;
				case 12: 
					changeAmmo(2, 1);
					break;
				case 13: 
					changeAmmo(3, 1);
					break;
				case 14: 
					changeAmmo(0, 10);
					break;
				case 15: 
					if (mission.countdown < 38) {
						drawPowerBar(mission.countdown + 10);
						break;
					}
					// At a countdown of 38 or more, the tile is put back in tileMap only, so it
					// can still be picked up. levelMaps stays cleared.
					mission.tileMap[mission.cursorX][mission.cursorY] = 15;
					break;
				case 18: 
				case 19: 
					// altSprites is forced false only for this updateUnits call.
					boolean _isAlt = mission.altSprites;
					mission.altSprites = false;
					updateUnits();
					mission.altSprites = _isAlt;
					if (mission.coins == 4) {
						startTimer(15);
					}
					break;
				case 35: 
					String _msg = new String(new byte[] { 'c', 'o', 'd', 'e', ':', ' ', 'k', 'e', 's', 't', 'r', 'e', 'l', ' ', '(', '2', '0', '0', '4', '.', '0', '3', '.', '1', '2', ')' });
					showMessage(_msg);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Splits the position into a cell and an offset of 0..39. For example, 125 gives cell 3,
		 * offset 5 and deltaX -15 from the cell centre. Y is flipped so that up is positive. The
		 * >>12 drops the fixed-point scale of cosDeg and sinDeg.
		 */
		void updateViewTransform() {
			mission.cursorX = mission.cameraX2 / 40;
			mission.cursorY = mission.cameraY / 40;
			mission.cameraLeft = mission.cameraX2 % 40;
			mission.cameraTop = mission.cameraY % 40;
			mission.deltaX = mission.cameraLeft - 20;
			mission.deltaY = 20 - mission.cameraTop;
			mission.cosA = mission.cosDeg(mission.angle * 15 + 5);
			mission.gridWidth = mission.sinDeg(mission.angle * 15 + 5);
			mission.deltaX2 = (mission.cosA * mission.deltaX - mission.gridWidth * mission.deltaY) >> 12;
			mission.deltaY2 = (mission.gridWidth * mission.deltaX + mission.cosA * mission.deltaY) >> 12;
			mission.deltaX = mission.deltaX2;
			mission.deltaY = mission.deltaY2;
			// blinkTimer must be non-zero. A zero throws ArithmeticException, which run catches,
			// skipping the rest of the frame.
			mission.deltaY = mission.deltaY * 10 / mission.blinkTimer;
		}

		void updateGame() {
			if (mission.doorState == 0) {
			}
			if (mission.guardState == 1) {
				--mission.angle;
			}
			if (mission.guardState == -1) {
				++mission.angle;
			}
			// angle stays in 0..24 in 15-degree steps. Because 24 is kept, both 0 and 24 mean 0
			// degrees.
			if (mission.angle < 0) {
				mission.angle += 24;
			}
			if (mission.angle > 24) {
				mission.angle -= 24;
			}
			mission.cosA = mission.cosDeg(mission.angle * 15);
			mission.gridWidth = mission.sinDeg(mission.angle * 15);
			if (mission.downHeld == 1 && mission.busy == 0 && mission.alertLevel < 2) {
				mission.dirX = 0;
				mission.dirY = 32;
				// The >>13 halves the step of 32, so at a cosine value of 4096 the move is 16
				// units.
				mission.deltaX2 = (mission.cosA * mission.dirX - mission.gridWidth * mission.dirY) >> 13;
				mission.deltaY2 = (mission.gridWidth * mission.dirX + mission.cosA * mission.dirY) >> 13;
				// This tries the full step, then only the Y part, then only the X part, so the
				// player slides along a wall instead of stopping.
				if (checkTile((mission.cameraX2 + mission.deltaX2) / 40, (mission.cameraY + mission.deltaY2) / 40, 1) == 1) {
					mission.cameraX2 += mission.deltaX2;
					mission.cameraY += mission.deltaY2;
				} else if (checkTile(mission.cursorX, (mission.cameraY + mission.deltaY2) / 40, 1) == 1) {
					mission.cameraY += mission.deltaY2;
				} else if (checkTile((mission.cameraX2 + mission.deltaX2) / 40, mission.cursorY, 1) == 1) {
					mission.cameraX2 += mission.deltaX2;
				} 
			}
			if (mission.downHeld == -1 && mission.busy == 0 && mission.alertLevel < 2) {
				mission.dirX = 0;
				mission.dirY = 32;
				mission.deltaX2 = (mission.cosA * mission.dirX - mission.gridWidth * mission.dirY) >> 13;
				mission.deltaY2 = (mission.gridWidth * mission.dirX + mission.cosA * mission.dirY) >> 13;
				if (checkTile((mission.cameraX2 - mission.deltaX2) / 40, (mission.cameraY - mission.deltaY2) / 40, 1) == 1) {
					mission.cameraX2 -= mission.deltaX2;
					mission.cameraY -= mission.deltaY2;
				} else if (checkTile(mission.cursorX, (mission.cameraY - mission.deltaY2) / 40, 1) == 1) {
					mission.cameraY -= mission.deltaY2;
				} else if (checkTile((mission.cameraX2 - mission.deltaX2) / 40, mission.cursorY, 1) == 1) {
					mission.cameraX2 -= mission.deltaX2;
				} 
			}
			updateMoveTimer();
			updateViewTransform();
			// A failure in updateUnits is ignored, so tile use, animation and timers still advance
			// this frame.
			try {
				updateUnits();
			} catch (Exception e) {
			} 
			if (mission.alertLevel < 6) {
				useTile();
			}
			// Walking forward while turning with guardState -1 sums to 0 and counts as idle.
			// Movement cycles animFrame2 through 1..4, skipping 0.
			int _animFlow = mission.downHeld + mission.guardState;
			if (_animFlow != 0 && mission.animFrame2 == 0) {
				mission.animFrame2 = 1;
			} else if (_animFlow != 0 && mission.animFrame2 > 0) {
				mission.animFrame2 = ++mission.animFrame2 % 5;
				if (mission.animFrame2 == 0) {
					mission.animFrame2 = 1;
				}
			} else if (mission.directionX == 0) {
				mission.animFrame2 = 0;
			}
			mission.frameCounter2 = ++mission.frameCounter2 % 40;
			++mission.hudTimer;
			mission.frameCounter = ++mission.frameCounter % 40;
			// + binds before &, so this toggles between 0 and 1.
			mission.blinkPhase = mission.blinkPhase + 1 & 1;
			mission.bulletDY = mission.bulletDY + 1 & 1;
			mission.bulletX2 = ++mission.bulletX2 % 20;
			// bulletY2 advances only on the last four of every 20 frames.
			if (mission.bulletX2 > 15) {
				mission.bulletY2 = ++mission.bulletY2 % 4;
			}
			if (mission.actionTimer > 0) {
				--mission.actionTimer;
			}
			// Input is released when the timer reaches 1, so a timer of 3 releases after two
			// frames.
			if (mission.actionTimer == 1) {
				mission.guardState = 0;
				mission.downHeld = 0;
			}
			// Animations advance only on every other frame.
			if (mission.frameCounter % 2 == 0) {
				mission.nextFrameTime = System.currentTimeMillis() + mission.frameDelays[mission.animId];
				++mission.animFrame5;
				if (mission.animCounter < mission.frameCounts[mission.animId] - 1) {
					if (mission.animId == 3 && mission.animCounter == 0) {
						launchSlotThree();
					}
					++mission.animCounter;
				} else if (mission.animId == 1) {
					if (mission.guardState == 0 && mission.downHeld == 0) {
						setAnimation(0);
					} else {
						mission.animCounter = 0;
					}
				} else if (mission.animId == 4) {
					queueSpawn();
					setAnimation(0);
				} else if (mission.animId == 5) {
					// The last frame is held until animFrame5 reaches three past the frame count.
					// Then only the first neighbour holding 50 or 51 is checked, in the order
					// left, right, up, down. It is cleared only if angle faces it. All four
					// neighbours must lie inside tileMap.
					if (mission.animFrame5 < mission.frameCounts[mission.animId] + 3) {
						--mission.animCounter;
					} else {
						if (mission.tileMap[mission.cursorX - 1][mission.cursorY] == 51 || mission.tileMap[mission.cursorX - 1][mission.cursorY] == 50) {
							if (mission.angle >= 2 && mission.angle <= 10) {
								mission.tileMap[mission.cursorX - 1][mission.cursorY] = 0;
							}
						} else if (mission.tileMap[mission.cursorX + 1][mission.cursorY] == 51 || mission.tileMap[mission.cursorX + 1][mission.cursorY] == 50) {
							if (mission.angle >= 14 && mission.angle <= 22) {
								mission.tileMap[mission.cursorX + 1][mission.cursorY] = 0;
							}
						} else if (mission.tileMap[mission.cursorX][mission.cursorY - 1] == 50 || mission.tileMap[mission.cursorX][mission.cursorY - 1] == 51) {
							if (mission.angle >= 8 && mission.angle <= 16) {
								mission.tileMap[mission.cursorX][mission.cursorY - 1] = 0;
							}
						} else if (mission.tileMap[mission.cursorX][mission.cursorY + 1] == 50 || mission.tileMap[mission.cursorX][mission.cursorY + 1] == 51) {
							if ((mission.angle >= 0 && mission.angle <= 4) || (mission.angle >= 20 && mission.angle <= 24)) {
								mission.tileMap[mission.cursorX][mission.cursorY + 1] = 0;
							}
						}
						setAnimation(0);
					} 
				} else if (mission.animId != 6) {
					setAnimation(0);
				} 
			}
			// pickupCount and coinCount hold the previous cell, so moveCell runs once per cell
			// change.
			if (mission.pickupCount != mission.cursorX || mission.coinCount != mission.cursorY) {
				moveCell(mission.cursorX, mission.cursorY, mission.pickupCount, mission.coinCount, 1);
				mission.pickupCount = mission.cursorX;
				mission.coinCount = mission.cursorY;
			}
		}

		void playIntro() {
			mission.wipeLine = 15;
			repaintAndPause(0);
			mission.wipeLine = 0;
			setState(8);
			mission.graphics.setClip(0, 0, 128, 128);
			// The 0x50 alpha draws the polygon as translucent black.
			mission.directGraphics.fillPolygon(mission.pathY, 0, mission.frameTimes, 0, 4, 0x50000000);
			mission.wipeLine = 0;
			// Wipes one line per pause across the 128-pixel screen, then waits for key code -7
			// while running.
			while (mission.wipeLine < 128) {
				repaintAndPause(1);
				++mission.wipeLine;
			}
			while (!mission.isRunning || mission.lastKey != -7) {
				repaintAndPause(50);
			}
		}

		public void run () {
			int _prevState = mission.gameState;
			repaintAndPause(0);
			try {
				mission.sprites[60] = Image.createImage("/logo.png");
			} catch (Exception exception) {}
			setState(5);
			repaintAndPause(1500);
			// The logo is dropped before the title loads, to limit peak memory.
			mission.sprites[60] = null;
			try {
				mission.sprites[61] = Image.createImage("/title.png");
			} catch (Exception exception) {}
			setState(7);
			loadAssets();
			System.gc();
			System.out.println("mem(run)" + Runtime.getRuntime().freeMemory());
			mission.elapsedTime = 50;
			repaintAndPause(0);
			// hardMode is written to records only the first time outside debug mode.
			if (!LorreDex_2.debugMode && !mission.hardMode) {
				mission.hardMode = true;
				mission.saveRecords();
			}
			mission.hardMode = true;
			mission.graphics.drawImage(mission.sprites[61], 0, 0, 20);
			repaintAndPause(1000);
			setState(1);
			while (!mission.exiting) {
				switch (mission.gameState) {
				case 0: 
					try {
						updateGame();
						// A value of 0 or more is a one-shot animation request, consumed here.
						if (mission.ammoCapacity >= 0) {
							setAnimation(mission.ammoCapacity);
							mission.ammoCapacity = -1;
						}
						if (mission.actionState == 1)
							setState(6); 
						if (checkTrigger()) {
							if (!mission.alarmTriggered && mission.coins < 5) {
								showMessage(menuLabels[29]);
							}
							mission.alarmTriggered = true;
						}
						// The exit ends the level only after the alarm. Before that, the player is
						// pushed back to the last saved position.
						if (mission.cursorX >= mission.minRow && mission.cursorX <= mission.exitRow && mission.cursorY >= mission.minCol && mission.cursorY <= mission.exitCol) {
							if (mission.alarmTriggered) {
								setState(6);
							} else {
								mission.cameraX2 = mission.enemyCount;
								mission.cameraY = mission.bulletCount;
								showMessage(menuLabels[36]);
							} 
						}
						// Saving after the exit check keeps the pushback target one frame behind.
						// An exception earlier in the frame skips this save.
						mission.enemyCount = mission.cameraX2;
						mission.bulletCount = mission.cameraY;
					} catch (Exception e) {
					} 
					break;
				case 6: 
					if (mission.stage == 3) {
						mission.isMoving = true;
						mission.hasSave = false;
						mission.isReloading = false;
						mission.coins = 1;
						mission.saveRecords();
						playIntro();
						mission.stage = 0;
						setState(1);
					} 
					break;
				default:
					break;
				} 
				repaintAndPause(10);
			} 
		}

		void resetState() {
		}

		void loadMessages(int index) {
			resetState();
			mission.currentText = mission.briefingText[index];
		}

		/**
		 * Frees the previous images and runs gc before loading, so both sets never sit in memory
		 * together. All loads share one try, so one failure leaves the later images unset.
		 */
		void loadImages() {
			int _prevState = mission.gameState;
			mission.gameState = 11;
			repaintAndPause(0);
			mission.gameState = _prevState;
			mission.hitBoxes = null;
			mission.helpLines[1] = null;
			mission.currentText = null;
			int _i;
			for (_i = 0; _i < 52; ++_i) {
				mission.sprites[_i] = mission.blankImage;
			}
			for (_i = 0; _i < mission.animationImages.length; ++_i) {
				mission.animationImages[_i] = null;
			}
			for (_i = 0; _i < mission.hudImages.length; ++_i) {
				mission.hudImages[_i] = null;
			}
			System.gc();
			System.out.println("mem(post):" + Runtime.getRuntime().freeMemory());
			try {
				Image _hudImg, _enemyImg;
				// coins 2 and 4 load animationImages[3]; any other value loads animationImages[4].
				switch (mission.coins) {
				case 2: 
				case 4: 
					_enemyImg = loadImage("/tiszt.png");
					mission.animationImages[3] = splitFrames(_enemyImg, 7, 10);
					_enemyImg = null;
					mission.animationImages[3][7] = loadImage("/tiszthal.png");
					mission.animationImages[3][8] = loadImage("/tisztlo.png");
					// Slot 9 reuses frame 0.
					mission.animationImages[3][9] = mission.animationImages[3][0];
					break;
				default: 
					_enemyImg = loadImage("/katonajar.png");
					mission.animationImages[4] = splitFrames(_enemyImg, 7, 9);
					_enemyImg = null;
					mission.animationImages[4][7] = loadImage("/katonahal.png");
					mission.animationImages[4][8] = loadImage("/katona2.png");
					break;
				} 
				_enemyImg = loadImage("/amerikai.png");
				mission.animationImages[0] = splitFrames(_enemyImg, 2, 7);
				_enemyImg = null;
				mission.animationImages[0][3] = loadImage("/amerikai2.png");
				mission.animationImages[0][4] = loadImage("/amerikai3.png");
				mission.animationImages[0][5] = mission.blankImage;
				mission.animationImages[0][6] = loadImage("/amerikai5.png");

				mission.sprites[38] = loadImage("/torony.png");
				mission.sprites[44] = loadImage("/fenyofa2.png");

				Image _egyebImg = loadImage("/kutya.png");
				mission.animationImages[1] = splitFrames(_egyebImg, 1, 2);
				mission.animationImages[1][1] = loadImage("/kutyahal.png");
				_egyebImg = null;

				_hudImg = Image.createImage("/items.png");
				mission.hudImages = splitFrames(_hudImg, 4, 4);
				_hudImg = null;

				mission.sprites[5] = loadImage("/egeszseg.png");
				mission.sprites[6] = loadImage("/kalyha.png");
				mission.sprites[10] = loadImage("/wall4.png");
				mission.sprites[27] = loadImage("/dam.png");
				mission.sprites[30] = loadImage("/barrel.png");
				mission.sprites[31] = loadImage("/robbant.png");
				mission.sprites[34] = loadImage("/fogas.png");
				mission.sprites[40] = loadImage("/oszlop.png");
				mission.sprites[41] = loadImage("/granade.png");
				mission.sprites[49] = loadImage("/kovek.png");

				mission.sprites[32] = Image.createImage("/oszlop2.png");
				mission.sprites[37] = Image.createImage("/tolteny.png");
				if (mission.coins == 4 || mission.coins == 2) {
					mission.sprites[8] = loadImage("/doboz.png");
				}
				if (mission.coins == 4) {
					mission.sprites[33] = Image.createImage("/fogas2.png");
				} else {
					mission.sprites[42] = loadImage("/drotakadaly.png");
					mission.sprites[43] = loadImage("/akadaly1.png");
				}
			} catch (Exception exception) {}
		}
	}
	
	static final boolean debugMode = false;
	static final int SCREEN_WIDTH = 128;
	static final int SCREEN_HEIGHT = 128;
	String[] currentText;
	boolean exiting;
	final int fontHeight2 = LorreDex_2.boldFont2.getHeight();
	int gameState;
	int elapsedTime;
	static final int FRAME_DELAY = 5;
	Timer timer;
	Graphics graphics;
	int frameCounter2;
	boolean hasKey;
	boolean altSprites;
	boolean hasSave;
	boolean alarmTriggered;
	boolean hardMode;
	boolean isReloading;
	boolean isMoving;
	int enemyCount;
	int bulletCount;
	int pickupCount;
	int coinCount;
	int keyCount;
	int doorCount;
	int minRow;
	int minCol;
	int exitRow;
	int exitCol;
	int stage;
	int ammoCapacity;
	final int baseY;
	int coins;
	byte directionX;
	byte actionTimer;
	int animFrame2;
	int frameCounter;
	int blinkPhase;
	int bulletX2;
	int bulletY2;
	int bulletDY;
	int deltaX2;
	int deltaY2;
	byte guardState;
	byte alertLevel;
	byte doorState;
	int downHeld;
	int cosA;
	int gridWidth;
	int cameraX2;
	int cameraY;
	int cursorX;
	int cursorY;
	int angle;
	int dirX;
	int dirY;
	int cameraLeft;
	int cameraTop;
	byte busy;
	byte lightLevel;
	byte actionState;
	int countdown;
	byte[][] tileMap;
	Image blankImage;
	Image[] sprites;
	Image[][] animationImages;
	Image[] hudImages;
	byte[] enemyData;
	byte[] itemData;
	byte[][] levelMaps;
	byte[] tileData;
	byte[] frameCounts;
	byte[] frameDelays;
	byte[] ammo3;
	int animId;
	int animFrame5;
	int animCounter;
	int hudTimer;
	long nextFrameTime;
	byte[] hitBoxes;
	String[] helpLines;
	byte[] flags;
	byte[] saveData;
}
