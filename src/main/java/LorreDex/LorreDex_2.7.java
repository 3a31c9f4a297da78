package LorreDex;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LorreDex_2 extends MIDlet {
	static String recordName = "lethalm";
	/**
	 * Menu entries are matched with == against menuLabels elsewhere, so these must be the same
	 * String objects, not equal copies.
	 */
	static final String[] mainMenuItems = {menuLabels[6], menuLabels[0], menuLabels[19], menuLabels[1]};
	static final String[] extraMenuItems = {menuLabels[22], menuLabels[46]};
	String[] currentMenu = mainMenuItems;
	String[] textLines;
	boolean keyHeld;
	static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	static final Font boldFont2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	final int fontHeight = boldFont.getHeight();
	int gameState;
	int selectedIndex;
	int scrollOffset;
	boolean inGame;
	DirectGraphics directGraphics;
	Graphics g;
	boolean hasSave;
	boolean bonusStage;
	boolean hintsOn;
	String messageText;
	int animFrame;
	int shadowColor;
	int stage;
	final int frameDelay;
	int levelType;
	byte difficulty;
	int lastKey;
	int shakeY;
	int currentLevel;
	int cameraX;
	int cameraY;
	int timer;
	byte gameMode;
	int health;
	int[] enemyX;
	int[] enemyY;
	int[] unitX;
	int[] unitY;
	Image[] sprites;
	byte[] levelData;
	int[] xArr;
	int[] yArr;
	static final int DIR_NORTHEAST = 4;
	byte[] saveData;
	class GameCanvas extends FullCanvas implements Runnable {
		
		public void paint(final Graphics graphics) {
			// The first Graphics and its DirectGraphics are cached; every later paint draws
			// through g, not the argument passed in.
			if (directGraphics == null) {
				g = graphics;
				directGraphics = DirectUtils.getDirectGraphics(graphics);
			}
			// States 0, 8 and -1 skip the clear: 0 draws a full scene, and 8 reveals text over
			// what is already on screen.
			if (gameState != 0 && gameState != 8 && gameState != -1) {
				drawBackground(g);
			}
			switch (gameState) {
				case 0:
					drawScene(g);
				break;
				case 11:
					drawBackground(g);
					setRgbColor(0, 0, 0);
					g.setColor(255, 255, 255);
					g.setFont(boldFont2);
					drawShadowText(g, menuLabels[10], 64, 64, Graphics.TOP | Graphics.HCENTER);
					break;
				case 1:
					drawButtonLabel(g, menuLabels[7], Graphics.LEFT);
					
					if (currentMenu == mainMenuItems) {
						drawButtonLabel(g, menuLabels[2], Graphics.RIGHT);
					} else {
						drawButtonLabel(g, menuLabels[20], Graphics.RIGHT);
					}
					g.setFont(boldFont);
					for (int i = 0; i < currentMenu.length; ++i) {
						int y = 0x19 + i * fontHeight;
						if (currentMenu == extraMenuItems) {
							y += 20;
						}
						// A hidden first entry still keeps its row, since y is computed from i.
						if (!(currentMenu == mainMenuItems && !isInGame() && currentMenu[i] == menuLabels[6])) {
							String s = currentMenu[i];
							if (s == menuLabels[16]) {
								s += ":" + (hintsOn ? menuLabels[17] : menuLabels[18]);
							} else if (s == menuLabels[22]) {
								s += ":" + (bonusStage ? menuLabels[17] : menuLabels[18]);
							}
							drawMenuRow(g, y);
							if(i==selectedIndex)g.setColor(0,255,0);
							else g.setColor(200, 200, 200);
							setRgbColor(0, 0, 0);
							drawShadowText(g, s, 0x40, y, Graphics.TOP | Graphics.HCENTER);
						}
					}
				break;
				case 2:
					drawButtonLabel(g, menuLabels[20], Graphics.RIGHT);
					drawDialog();
				break;
				case 4:
					drawButtonLabel(g, inGame ? menuLabels[6] : menuLabels[9], Graphics.LEFT);
					drawButtonLabel(g, menuLabels[5], Graphics.RIGHT);
					// Equivalent to inGame && checkTrigger().
					if (inGame && (!inGame || checkTrigger())) {
						setRgbColor(0, 0, 0);
						g.setColor(0, 255, 0);
						g.setFont(boldFont2);
						drawShadowText(g, menuLabels[29], 64, 64, Graphics.TOP | Graphics.HCENTER);
						drawShadowText(g, menuLabels[30], 64, 79, Graphics.TOP | Graphics.HCENTER);
					} else {
						drawDialog();
					}
				break;
				case 5:
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, 128, 128);
					g.setColor(0);
					g.drawImage(sprites[60], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
				break;
				case 6: {
					if (gameMode == 1 && levelType == 2 && health > 0) {
						// Eases the camera a tenth of the remaining gap per frame; integer
						// division stops it short, e.g. a gap of 9 or less gives 0 and it no
						// longer moves.
						cameraX += (enemyX[currentLevel] - cameraX) / 10;
						cameraY += (enemyY[currentLevel] - cameraY) / 10;
						updateViewTransform();
					}
					updateUnits();
					drawScene(g);
					g.setColor(0x3c, 0x3c, 0x3c);
					// The banner opens a little wider each frame, up to a half height of 15
					animFrame += 2;
					int halfHeight = animFrame < 15 ? animFrame : 15;
					g.setClip(0, 0x40 - halfHeight, 0x80, halfHeight * 2);
					int color = gameMode == 1 ? 0xff0000 : 0xff00;
					// The 0x90 alpha byte draws the banner partly transparent over the scene.
					directGraphics.fillPolygon(xArr, 0, yArr, 0, 4, 0x90000000 | color);
					g.setColor(0xff, 0xff, 0xff);
					setRgbColor(0, 0, 0);
					g.setFont(boldFont);
					drawShadowText(g, gameMode == 1 ? menuLabels[4] : menuLabels[12], 
							64, 0x39, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 0x80, 0x80);
					if (stage != 3) {
						drawButtonLabel(g, gameMode == 1 ? menuLabels[34] : menuLabels[27], Graphics.LEFT);
						drawButtonLabel(g, menuLabels[5], Graphics.RIGHT);
					}
				break;
				}
				case 7:
					g.drawImage(sprites[61], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
				case 10:
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					g.setColor(255, 255, 255);
					g.setFont(boldFont);
					g.drawString(menuLabels[43], 64, 64, Graphics.TOP | Graphics.HCENTER);
					g.drawString(menuLabels[44], 64, 79, Graphics.TOP | Graphics.HCENTER);
					g.drawString(menuLabels[45], 64, 94, Graphics.TOP | Graphics.HCENTER);
					g.drawString(menuLabels[2], 126, 126,Graphics.BOTTOM | Graphics.RIGHT);
				break;
				case 8:
					setRgbColor(0, 0, 0);
					g.setColor(255, 255, 255);
					g.setFont(boldFont2);
					// Clipping to animFrame rows reveals the text top-down; the button appears
					// only once the whole 128-pixel screen is shown.
					g.setClip(0, 0, 128, animFrame);
					for (int i = 0; i < textLines.length; ++i) {
						drawShadowText(g, textLines[i], 64, 15 + i * 10, Graphics.TOP | Graphics.HCENTER);
					}
					if (animFrame >= 128) {
						drawButtonLabel(g, menuLabels[5], Graphics.RIGHT);
					}
				break;
				case 9:
					if (sprites[61] != null) {
						g.drawImage(sprites[61], 0, 0, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(0);
						g.fillRect(0, 0, 128, 128);
					}
					drawButtonLabel(g, menuLabels[25], Graphics.LEFT);
					drawButtonLabel(g, menuLabels[26], Graphics.RIGHT);
					setRgbColor(0, 0, 0);
					g.setColor(255, 255, 255);
					g.setFont(boldFont);
					drawShadowText(g, messageText, 64, 64, Graphics.TOP | Graphics.HCENTER);
				break;
				default:
				break;
			}
		}
		/**
		 * -2 and 56 scroll down, -1 and 50 scroll up, and -7 (right soft key) returns to the menu.
		 */
		void scrollKeyHandler(final int i) {
			switch (i) {
				case -2:
				case 56:
					// Five lines are visible, so scrollOffset never passes textLines.length - 5;
					// drawTextList relies on this to stay in range.
					if (scrollOffset + 5 < textLines.length) {
						++scrollOffset;
					}
				break;
				case -1:
				case 50:
					if (scrollOffset > 0) {
						--scrollOffset;
					}
				break;
				case -7:
					setState(1);
			}
		}
		void backKeyHandler(final int i) {
			switch (i) {
				case -2:
					if (scrollOffset + 5 < textLines.length) {
						++scrollOffset;
					}
					return;
				case -1:
					if (scrollOffset > 0) {
						--scrollOffset;
					}
					return;
				case -5:
				case -6:
				case 53:
					// During a game this leaves it for state 0; otherwise it starts a level.
					if (inGame) {
						inGame = false;
						currentMenu = mainMenuItems;
						setState(0);
						return;
					}
					initLevel();
					return;
				case -7:
					setState(1);
					return;
			}
		}
		boolean isInGame() {
			return inGame;
		}
		void selectItem(int item, final boolean forwards) {
			selectedIndex = item;
			if (selectedIndex >= currentMenu.length) {
				selectedIndex = 0;
			}
			if (selectedIndex < 0) {
				selectedIndex = currentMenu.length - 1;
			}
			// The first main menu entry is only selectable during a game
			if (currentMenu == mainMenuItems && selectedIndex == 0 && !isInGame()) {
				if (forwards) {
					selectedIndex = 1;
				} else {
					selectedIndex = currentMenu.length - 1;
				}
			}
		}
		public void handleCommand(final int i) {
			switch (i) {
				// The right soft key quits from the main menu and backs out of any other menu.
				case -7:
					if (currentMenu == mainMenuItems) {
						LorreDex_2.this.destroyApp(true);
					} else {
						goToMainMenu();
					}
				break;
				case -5:
				case -6:
				case 53:
					if (currentMenu[selectedIndex] == menuLabels[6]) {
						if (inGame) {
							inGame = false;
							setState(0);
						} else {
							setState(4);
						}
					} else if(currentMenu[selectedIndex] == menuLabels[0]) {
						if(hasSave) {
							if(inGame) {
								messageText = menuLabels[24];
								setState(9);
							} else {
								setState(4);
							}
						} else {
							setState(4);
						}
					} else if(currentMenu[selectedIndex] == menuLabels[8]) {
						setState(4);
					} else if(currentMenu[selectedIndex] == menuLabels[1]) {
						setState(2);
					} else if(currentMenu[selectedIndex] == menuLabels[19]) {
						currentMenu = extraMenuItems;
						selectItem(0, true);
					} else if(currentMenu[selectedIndex] == menuLabels[22]) {
						bonusStage = !bonusStage;
						LorreDex_2.this.saveRecords();
					} else if(currentMenu[selectedIndex] == menuLabels[46]) {
						messageText = menuLabels[47];
						setState(9);
					}
					break;
				case -2:
				case 56:
					selectItem(selectedIndex + 1, true);
					break;
				case -1:
				case 50:
					selectItem(selectedIndex - 1, false);
					break;
				default:
					break;
			}
		}
		public void handleKeyEvent(final int i) {
			switch (i) {
				case -7:
					inGame = true;
					goToMainMenu();
					break;
				case -6:
					LorreDex_2.this.tick();
					loadGun();
					break;
				case -5:
				case 53:
					// 53 is the '5' key; -5 is the Nokia middle soft key.
					switch (selectedSlot) {
						case 0:
							if (!busy && slotCounts[0] > 0) {
								processEnemy();
							}
							LorreDex_2.this.tick();
						break;
						case 1:
							if (!busy && slotCounts[1] > 0 && cooldowns[3] == 0) {
								pendingAction = 3;
							}
							LorreDex_2.this.tick();
						break;
						case 2:
							if (!busy && levelType != 3 && slotCounts[2] > 0 && cooldowns[0] == 0) {
								pendingAction = 4;
							}
							LorreDex_2.this.tick();
						break;
						// Unlike the other slots, this one ticks only when not busy.
						case 3:
							if (!busy) {
								pendingAction = 5;
								LorreDex_2.this.tick();
							}
						break;
						default:
						break;
					}
				break;
				case -4:
				// 6 and right turn by +1, 4 and left by -1; up and down below set moveDirection
				// instead.
				case 54:
					pendingAction = 1;
					turnDirection = 1;
					break;
				case -3:
				case 52:
					pendingAction = 1;
					turnDirection = -1;
					break;
				case -2:
				case 56:
					pendingAction = 1;
					moveDirection = -1;
					break;
				case -1:
				case 50:
					pendingAction = 1;
					moveDirection = 1;
					break;
				case 35:
				case 42:
					inGame = true;
					setState(4);
					break;
				default:
					break;
			}
			// Set after every key, including ones no case handles.
			keyPressedFlag = 1;
		}
		void goToMainMenu() {
			currentMenu = mainMenuItems;
			selectItem(0, true);
			setState(1);
		}
		// Draws a small scroll arrow; 16 marks the upper one, 32 the lower one
		void drawArrow(Graphics graphics, int x, int y, int direction) {
			x--;
			// The clip keeps the 5 pixels below the circle's centre, so the downward sector's apex
			// shows as an up-pointing triangle.
			if (direction == 16) {
				graphics.setClip(x - 5, y, 10, 5);
				graphics.fillArc(x - 15, y - 15, 30, 30, 228, 90);
			} else if (direction == 32) {
				graphics.setClip(x - 5, y, 10, 5);
				graphics.fillArc(x - 15, y - 15 + 5 - 1, 30, 30, 41, 92);
			}
			graphics.setClip(0, 0, 128, 128);
		}
		// Draws one corner sprite mirrored into four quadrants, jittered by a few pixels
		void drawTarget(int x, int y) {
			int offsetX = -3 + randomInt(6);
			shakeY = -3 + randomInt(6);
			int left = x + offsetX;
			int top = y + shakeY;
			// The clip is left starting at (left, top) when this returns; shakeY is kept in a
			// field, offsetX is not.
			g.setClip(left, top, 128, 128);
			g.drawImage(sprites[27], left, top, Graphics.TOP | Graphics.LEFT);
			directGraphics.drawImage(sprites[27], left + 6, top, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			directGraphics.drawImage(sprites[27], left + 6, top + 6, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
			directGraphics.drawImage(sprites[27], left, top + 6, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
		}
		void drawMenuRow(Graphics graphics, int y) {
			graphics.setFont(boldFont);
			graphics.setColor(100, 100, 100);
			graphics.fillRoundRect(17, y + 2, 94, fontHeight - 4, 7, 7);
			graphics.setColor(60, 60, 60);
			// The outline is one pixel narrower because drawRoundRect covers width + 1 pixels.
			graphics.drawRoundRect(17, y + 2, 93, fontHeight - 4, 7, 7);
		}
		// Shows up to five lines from scrollOffset, with arrows when more text lies above or below
		void drawTextList(String[] lines, int x, int y, int height) {
			int color = g.getColor();
			g.setFont(plainFont);
			boolean upHeld = keyHeld && (lastKey == 50 || lastKey == -1);
			boolean downHeld = keyHeld && (lastKey == 56 || lastKey == -2);
			if (scrollOffset > 0) {
				// A held key draws only the offset copy, so the arrow looks pressed; otherwise a
				// dark copy at +1 sits under the white one.
				if (upHeld) {
					g.setColor(255, 255, 255);
				} else {
					g.setColor(0);
				}
				drawArrow(g, 66, y + 1, 16);
				if (!upHeld) {
					g.setColor(255, 255, 255);
					drawArrow(g, 64, y, 16);
				}
			}
			if (scrollOffset + 5 < lines.length) {
				if (downHeld) {
					g.setColor(255, 255, 255);
				} else {
					g.setColor(0);
				}
				drawArrow(g, 65, y + height - 5 + 1, 32);
				if (!downHeld) {
					g.setColor(255, 255, 255);
					drawArrow(g, 64, y + height - 5, 32);
				}
			}
			// Restores the colour saved on entry so the text keeps its caller's colour.
			g.setColor(color);
			y += 20;
			// lines[line + scrollOffset] stays in range because the scroll handlers move
			// scrollOffset off 0 only while more than five lines exist.
			for (int line = 0; line < lines.length && line < 5; line++) {
				drawShadowText(g, lines[line + scrollOffset], x, y + line * 12, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		void drawDialog() {
			int top = 25;
			g.setColor(80, 80, 80);
			g.fillRoundRect(3, top - 2, 122, 94, 20, 20);
			g.setColor(140, 140, 140);
			g.fillRoundRect(5, top, 118, 90, 20, 20);
			g.setFont(boldFont);
			setRgbColor(0, 0, 0);
			// Only states 2 and 4 give a title; others draw an empty bar.
			String title = "";
			if (gameState == 2) {
				title = menuLabels[1];
			}
			if (gameState == 4) {
				title = menuLabels[8];
			}
			drawMenuRow(g, 2);
			g.setColor(255, 255, 255);
			drawShadowText(g, title, 64, 2, Graphics.TOP | Graphics.HCENTER);
			drawTextList(textLines, 10, top + 5, 80);
		}
		void drawButtonLabel(Graphics graphics, String s, int anchor) {
			graphics.setColor(200, 200, 200);
			setRgbColor(0, 0, 0);
			graphics.setFont(boldFont2);
			// Any anchor without LEFT is drawn at the bottom right.
			if ((anchor & Graphics.LEFT) != 0) {
				drawShadowText(graphics, s, 2, 127, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				drawShadowText(graphics, s, 126, 127, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		void drawBackground(Graphics graphics) {
			if (gameState == 1 && sprites[61] != null) {
				graphics.drawImage(sprites[61], 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
			}
		}
		void setRgbColor(int red, int green, int blue) {
			// Only the shadow colour is set, e.g. (255, 0, 0) gives 0xFF0000; the Graphics colour
			// is untouched.
			shadowColor = red << 16 | green << 8 | blue;
		}
		// Draws the text over a one-pixel shadow in shadowColor
		void drawShadowText(Graphics graphics, String s, int x, int y, int anchor) {
			int color = graphics.getColor();
			graphics.setColor(shadowColor);
			graphics.drawString(s, x + 1, y + 1, anchor);
			graphics.setColor(color);
			graphics.drawString(s, x, y, anchor);
		}
		/**
		 * Fills quads[index] as triangles 0-1-2 and 2-3-0, offset by (x, y); color is ARGB.
		 */
		void fillQuad(int x, int y, int index, byte[][][] quads, int color) {
			directGraphics.fillTriangle(x + quads[index][0][0], y + quads[index][0][1], x + quads[index][1][0], y + quads[index][1][1],
					x + quads[index][2][0], y + quads[index][2][1], color);
			directGraphics.fillTriangle(x + quads[index][2][0], y + quads[index][2][1], x + quads[index][3][0], y + quads[index][3][1],
					x + quads[index][0][0], y + quads[index][0][1], color);
		}
		void drawQuad(int x, int y, int index, byte[][][] quads, int color) {
			g.setColor(color);
			g.drawLine(x + quads[index][0][0], y + quads[index][0][1], x + quads[index][1][0], y + quads[index][1][1]);
			g.drawLine(x + quads[index][1][0], y + quads[index][1][1], x + quads[index][2][0], y + quads[index][2][1]);
			g.drawLine(x + quads[index][2][0], y + quads[index][2][1], x + quads[index][3][0], y + quads[index][3][1]);
			g.drawLine(x + quads[index][3][0], y + quads[index][3][1], x + quads[index][0][0], y + quads[index][0][1]);
		}
	}
}
