package LorreDex;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LorreDex_2 extends MIDlet {
   Display display;
   /**
    * Font.getFont(64, 1, 8) is FACE_PROPORTIONAL, STYLE_BOLD, SIZE_SMALL.
    */
   static final Font boldFont = Font.getFont(64, 1, 8);
   int gameState;
   DirectGraphics directGraphics;
   boolean gameOver;
   boolean hasMap;
   boolean keyDownHeld;
   boolean altSprites;
   boolean isReloading;
   String message;
   String currentLabel;
   int messageTimer;
   int blinkTimer2;
   int backgroundColor;
   int animFrame4;
   int animSpeed;
   int cameraX;
   int coins;
   byte directionX;
   int frameCounter;
   int currentLevel;
   int cachedState;
   int cursorX;
   int cursorY;
   int angle;
   byte busy;
   byte alertLevel2;
   byte actionState;
   byte alertLevel3;
   int countdown;
   int deltaX;
   int deltaY;
   byte[] blocked;
   byte[] cooldown;
   int[] itemX;
   int[] itemY;
   byte[] itemType;
   byte[][] tileMap;
   int[][] animTable2;
   Image[] sprites;
   Image[][] animationImages;
   Image[] hudImages;
   byte[][] levelMaps;
   byte[] itemFacing;
   byte[] aiMode;
   int[] pickupXs;
   byte[] animData;
   int animFrame3;
   int drawX;
   int drawY;
   int cellX;
   int cellY;
   byte[] animTable;
   int[] playerOffsets;
   byte[][][] dialogData;
   byte[][][] levelLayouts;
   byte[][][] enemyLayouts;
   byte[] mapFlags;
   byte[] fontData;
   byte[][] msgTable;
   byte[] ammo3;
   int animId;
   int animCounter;
   int hudTimer;
   byte[] extraFlags;
   byte[] bobOffsets;
   byte[] clipWidths;
   byte[] cameraData;
   short[] imageOffsets;
   byte[] creditsData;
   byte[] lookupBytes;
   byte[] flags;
   String[] levelScripts;

   /**
    * A full-screen canvas that draws the state held in mission.
    */
   static class GameCanvas extends FullCanvas implements Runnable {
      private final LorreDex_2 mission;

      /**
       * Draws one frame: it clears the 128 by 128 screen, runs three passes over the current
       * angle's script around the cursor cell, then draws the HUD and messages. It also counts
       * down alertLevel2 and messageTimer and empties animTable2, so a call changes state as well
       * as the picture.
       */
      public void drawScene(Graphics g) {
         int triX1 = 0;
         int triY1 = 0;
         int triX2 = 0;
         int triY2 = 0;
         g.setColor(mission.backgroundColor);
         // The whole 128 by 128 screen is cleared every frame.
         g.fillRect(0, 0, 128, 128);
         // alertLevel2 counts down once per drawn frame. While it is positive and actionState is
         // 0, the shaken mark is drawn over the player.
         if (mission.alertLevel2 > 0) {
            mission.alertLevel2--;
         }

         int idx;
         int dx;
         int dy;
         // angle indexes levelScripts directly, and angle % 6 indexes the per-angle offset tables,
         // so bobOffsets, cameraData, clipWidths, imageOffsets, creditsData, lookupBytes and flags
         // each need at least six entries.
         for(idx = 0; idx < mission.levelScripts[mission.angle].length(); idx += 4) {
            // Each script entry is four chars: the cell offsets dx and dy from the cursor cell
            // (code minus 32), then screen x (code minus 64) and screen y (code minus 32). A char
            // of code 35 gives an offset of 3.
            dx = mission.levelScripts[mission.angle].charAt(idx) - 32;
            dy = mission.levelScripts[mission.angle].charAt(idx + 1) - 32;
            // Cells outside 0..34 by 0..33 are skipped, so tileMap and levelMaps need at least 35
            // by 34 entries.
            if (mission.cursorX + dx > -1 && mission.cursorX + dx < 35 && mission.cursorY + dy > -1 && mission.cursorY + dy < 34) {
               byte b = mission.tileMap[mission.cursorX + dx][mission.cursorY + dy];
               byte tile = mission.levelMaps[mission.cursorX + dx][mission.cursorY + dy];
               int n = mission.angle % 6;
            }
         }

         // Level value 39 gets its own full pass before any tile or item, so these quads always
         // lie under everything drawn in the next pass.
         for(idx = 0; idx < mission.levelScripts[mission.angle].length(); idx += 4) {
            dx = mission.levelScripts[mission.angle].charAt(idx) - 32;
            dy = mission.levelScripts[mission.angle].charAt(idx + 1) - 32;
            if (mission.cursorX + dx > -1 && mission.cursorX + dx < 35 && mission.cursorY + dy > -1 && mission.cursorY + dy < 34) {
               byte tileVal = mission.tileMap[mission.cursorX + dx][mission.cursorY + dy];
               byte levelVal = mission.levelMaps[mission.cursorX + dx][mission.cursorY + dy];
               int angleIndex = mission.angle % 6;
               if (levelVal == 39) {
                  // The clip is reset to full screen, because earlier draws leave a narrow one
                  // behind.
                  g.setClip(0, 0, 128, 128);
                  this.fillQuad(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.bobOffsets[angleIndex], angleIndex, mission.dialogData, -10461088);
               }
            }
         }

         // Entries are drawn in string order, so a later entry overdraws an earlier one. Tiles,
         // items and the player all share this one ordering.
         for(idx = 0; idx < mission.levelScripts[mission.angle].length(); idx += 4) {
            dx = mission.levelScripts[mission.angle].charAt(idx) - 32;
            dy = mission.levelScripts[mission.angle].charAt(idx + 1) - 32;
            if (mission.cursorX + dx > -1 && mission.cursorX + dx < 35 && mission.cursorY + dy > -1 && mission.cursorY + dy < 34) {
               byte tileVal = mission.tileMap[mission.cursorX + dx][mission.cursorY + dy];
               byte levelVal = mission.levelMaps[mission.cursorX + dx][mission.cursorY + dy];
               int angleIndex = mission.angle % 6;
               if (tileVal < 0) {
                  g.setClip(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.cameraData[angleIndex] - mission.deltaY, mission.clipWidths[angleIndex], mission.cameraData[angleIndex]);
                  // Anchor 36 is BOTTOM | LEFT, as in most draws here. The clip limits the sprite
                  // to clipWidths by cameraData pixels for this angle.
                  g.drawImage(mission.sprites[10], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.imageOffsets[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 33 - mission.deltaY, 36);
               } else {
                  switch(tileVal) {
                  case 1:
                  case 2:
                  case 3:
                  case 36:
                     triX2 = mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX;
                     triY2 = mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.cameraData[angleIndex] - mission.deltaY;
                     g.setClip(triX2, triY2, mission.clipWidths[angleIndex], mission.cameraData[angleIndex]);
                     g.drawImage(mission.sprites[10], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.imageOffsets[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 33 - mission.deltaY, 36);
                     // Tile 3 also fills two quads, from levelLayouts and enemyLayouts, at the
                     // clip origin.
                     if (tileVal == 3) {
                        this.fillQuad(triX2, triY2, angleIndex, mission.levelLayouts, -16756736);
                        this.fillQuad(triX2, triY2, angleIndex, mission.enemyLayouts, -16756736);
                     }
                     break;
                  case 4:
                  case 5:
                     // Tile 4 takes its base point from the script a quarter turn on (6 of 24
                     // steps) and tile 5 from the current one. For msgTable the roles swap: tile 4
                     // uses the current angle and tile 5 the angle three quarters on.
                     int triBlend = tileVal == 4 ? (mission.angle + 6) % 24 : mission.angle;
                     int triIdx = tileVal == 4 ? mission.angle % 24 : (mission.angle + 18) % 24;
                     int baseX = mission.levelScripts[triBlend].charAt(idx + 2) - 64 - mission.deltaX + mission.mapFlags[triBlend];
                     int baseY = mission.levelScripts[triBlend].charAt(idx + 3) - 32 - mission.deltaY - mission.fontData[triBlend];
                     g.setClip(0, 0, 128, 128);
                     g.setColor(30, 30, 30);
                     // Three parallel lines 10 px apart run from the base point to the point
                     // displaced by msgTable[triIdx].
                     g.drawLine(baseX, baseY - 5, baseX - mission.msgTable[triIdx][0], baseY - mission.msgTable[triIdx][1] - 5);
                     g.drawLine(baseX, baseY - 15, baseX - mission.msgTable[triIdx][0], baseY - mission.msgTable[triIdx][1] - 15);
                     g.drawLine(baseX, baseY - 25, baseX - mission.msgTable[triIdx][0], baseY - mission.msgTable[triIdx][1] - 25);
                     // The far-end post is drawn only where the neighbouring cell (above for 4, to
                     // the right for 5) is not the same tile, so a run of these tiles shows one
                     // post at its end. The near-end post below is always drawn.
                     if (tileVal == 4 && mission.tileMap[mission.cursorX + dx][mission.cursorY + dy - 1] != 4 || tileVal == 5 && mission.tileMap[mission.cursorX + dx + 1][mission.cursorY + dy] != 5) {
                        g.setClip(baseX - 5 - mission.msgTable[triIdx][0], baseY - 32 - mission.msgTable[triIdx][1], 10, 32);
                        g.drawImage(mission.sprites[40], baseX - mission.msgTable[triIdx][0], baseY + 30 - mission.msgTable[triIdx][1], 33);
                     }

                     g.setClip(baseX - 5, baseY - 32, 10, 32);
                     g.drawImage(mission.sprites[40], baseX, baseY + 30, 33);
                     break;
                  case 6:
                  case 7:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(mission.sprites[34], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.creditsData[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     // 8192 is DirectGraphics.FLIP_HORIZONTAL. A mirrored copy 8 px to the right
                     // (-56 against -64) completes the object.
                     mission.directGraphics.drawImage(mission.sprites[34], mission.levelScripts[mission.angle].charAt(idx + 2) - 56 + mission.creditsData[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36, 8192);
                     if (tileVal == 7) {
                        g.setClip(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - 8 - mission.deltaX + mission.flags[angleIndex], mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.lookupBytes[angleIndex] - mission.deltaY - 41, 23, 41);
                        g.drawImage(mission.sprites[33], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - 8 + mission.flags[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     }
                     break;
                  case 8:
                     g.setClip(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX + mission.flags[angleIndex], mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.lookupBytes[angleIndex] - 21 - mission.deltaY, 13, 21);
                     g.drawImage(mission.sprites[30], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.flags[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 9:
                  case 10:
                  case 14:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(mission.sprites[37], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.flags[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 11:
                  case 12:
                  case 13:
                     g.setClip(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX + mission.flags[angleIndex], mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.lookupBytes[angleIndex] - mission.deltaY - 11, 15, 12);
                     // Tiles 11, 12 and 13 map to hudImages 1, 2 and 3.
                     g.drawImage(mission.hudImages[1 + tileVal - 11], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.flags[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 15:
                     g.setClip(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX + mission.flags[angleIndex], mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.lookupBytes[angleIndex] - mission.deltaY - 20, 25, 20);
                     g.drawImage(mission.sprites[5], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.flags[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 18:
                  case 19:
                     g.setClip(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX + mission.flags[angleIndex], mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.lookupBytes[angleIndex] - mission.deltaY - 16, 19, 16);
                     g.drawImage(mission.sprites[8], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.flags[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 20:
                     g.setClip(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX + mission.flags[angleIndex], mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.lookupBytes[angleIndex] - mission.deltaY - 40, 11, 40);
                     g.drawImage(mission.sprites[6], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.flags[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 34:
                  case 53:
                  case 59:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(mission.sprites[44], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.creditsData[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     // The same mirroring, with the copy 24 px to the right (-40 against -64).
                     mission.directGraphics.drawImage(mission.sprites[44], mission.levelScripts[mission.angle].charAt(idx + 2) - 40 + mission.creditsData[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36, 8192);
                     break;
                  case 40:
                  case 41:
                     triX1 = mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX + mission.flags[angleIndex];
                     triY1 = mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.lookupBytes[angleIndex] - mission.deltaY;
                     g.setClip(triX1, triY1 - 64, 22, 64);
                     g.drawImage(mission.sprites[40], triX1, triY1, 36);
                     // Sprite 32 sits 49 px up and 6 px left of the sprite 40 base.
                     g.setClip(triX1 - 6, triY1 - 49 - 14, 22, 14);
                     g.drawImage(mission.sprites[32], triX1 - 6, triY1 - 49, 36);
                     break;
                  case 49:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(mission.sprites[38], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.creditsData[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     // Mirrored copy 20 px to the right (-44 against -64).
                     mission.directGraphics.drawImage(mission.sprites[38], mission.levelScripts[mission.angle].charAt(idx + 2) - 44 + mission.creditsData[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36, 8192);
                     break;
                  case 50:
                  case 51:
                     triBlend = tileVal == 50 ? (mission.angle + 6) % 24 : mission.angle;
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(mission.sprites[42], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.flags[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 52:
                     g.setClip(mission.levelScripts[mission.angle].charAt(idx + 2) - 64 - mission.deltaX + mission.creditsData[angleIndex], mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.lookupBytes[angleIndex] - mission.deltaY - 37, 41, 37);
                     g.drawImage(mission.sprites[43], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.creditsData[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 58:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(mission.sprites[49], mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.creditsData[angleIndex] - mission.deltaX, mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex], 36);
                     break;
                  case 61:
                     g.setClip(0, 0, 128, 128);
                     triX2 = mission.levelScripts[mission.angle].charAt(idx + 2) - 64 + mission.creditsData[angleIndex] - mission.deltaX;
                     triY2 = mission.levelScripts[mission.angle].charAt(idx + 3) - 32 - mission.deltaY - mission.lookupBytes[angleIndex];
                     g.drawImage(mission.sprites[31], triX2, triY2, 36);
                     // Mirrored copy 12 px to the right of the first.
                     mission.directGraphics.drawImage(mission.sprites[31], triX2 + 12, triY2, 36, 8192);
                  }
               }

               // a cell may hold several items, packed as 7-bit ids; they are shifted out one by one
               if (mission.animTable2[mission.cursorX + dx][mission.cursorY + dy] > 0) {
                  int id = 0;

                  // The loop runs only while the remaining value is positive, so four 7-bit ids
                  // fit and a negative value is skipped entirely.
                  while(mission.animTable2[mission.cursorX + dx][mission.cursorY + dy] > 0) {
                     // Ids are stored one above the item index so that 0 marks an empty slot. A
                     // value of 386 ((3 << 7) | 2) yields item 1 first, then item 2 after the
                     // shift.
                     id = mission.animTable2[mission.cursorX + dx][mission.cursorY + dy] & 127;
                     --id;
                     int offsetX = mission.itemX[id];
                     int offsetY = mission.itemY[id];
                     if (mission.blocked[id] != 0) {
                        // Type 6 goes through drawTriangles only while tileMap at (cellX, cellY)
                        // is non-negative.
                        if (mission.itemType[id] == 6) {
                           mission.drawX = mission.cameraX + offsetX - 3 + 5;
                           mission.drawY = mission.animSpeed - offsetY - 38 - 5;
                           g.setClip(0, 0, 128, 128);
                           if (mission.tileMap[mission.cellX][mission.cellY] >= 0) {
                              drawTriangles(mission.animData, g, 0, null, mission.animFrame3);
                           }
                        } else if (mission.itemType[id] != -8) {
                           // Type 8 draws a line from item id to item id + 1, so an item of this
                           // type needs a following entry in itemX and itemY.
                           if (mission.itemType[id] == 8) {
                              g.setClip(0, 0, 128, 128);
                              g.setColor(255, 255, 0);
                              if (id <= 2) {
                                 g.drawLine(mission.cameraX + offsetX - 33 + 34, mission.animSpeed - offsetY - 30, mission.cameraX + mission.itemX[id + 1] - 32 + 33, mission.animSpeed - mission.itemY[id + 1] - 30);
                              } else {
                                 g.drawLine(mission.cameraX + offsetX - 32 + 30 - 9 + 17, mission.animSpeed - offsetY - 18 - 16 - 13, mission.cameraX + mission.itemX[id + 1] - 32 + 30 - 9 + 17, mission.animSpeed - mission.itemY[id + 1] - 18 - 16 - 13);
                              }

                              // Once pickupXs[id] equals 48879, the line is still drawn this frame
                              // and then the item is passed to clearBlocked.
                              if (mission.pickupXs[id] == 48879) {
                                 mission.clearBlocked(id);
                              }
                           } else if (mission.itemType[id] == 9) {
                              int markX = mission.cameraX + offsetX - 3;
                              int markY = mission.animSpeed - offsetY - 38;
                              g.setClip(0, 0, 128, 128);
                              g.setColor(0);
                              // A small black ellipse goes under the sprite, which is raised above
                              // it by cooldown[id] pixels.
                              g.fillRoundRect(markX, markY - 2, 5, 3, 30, 30);
                              g.drawImage(mission.sprites[41], markX, markY - mission.cooldown[id], 36);
                           } else if (mission.itemType[id] == 11) {
                              int w = mission.hudImages[2].getWidth();
                              int h = mission.hudImages[2].getHeight();
                              // The clip spans the image exactly, centred on the item's x.
                              g.setClip(mission.cameraX + offsetX - w / 2, mission.animSpeed - offsetY - 18 - h, w, h);
                              g.drawImage(mission.hudImages[2], mission.cameraX + offsetX - w / 2, mission.animSpeed - offsetY - 18, 36);
                           } else if (mission.itemType[id] == 10) {
                              // Two frames 17 px high are stacked, the second drawn 17 px above
                              // the first.
                              g.setClip(mission.cameraX + offsetX - 8, mission.animSpeed - offsetY - 18 - 19, 17, 19);
                              g.drawImage(mission.animationImages[0][0], mission.cameraX + offsetX - 8, mission.animSpeed - offsetY - 18, 36);
                              g.setClip(mission.cameraX + offsetX - 8, mission.animSpeed - offsetY - 18 - 17 - 17, 17, 17);
                              g.drawImage(mission.animationImages[0][6], mission.cameraX + offsetX - 8, mission.animSpeed - offsetY - 18 - 17, 36);
                           } else if (mission.alertLevel3 > 0) {
                              // Java's % keeps the sign, so this lies in -23..23. Below it is
                              // folded into a distance of 0..12 and separately wrapped to 0..23.
                              // With angle 2 and facing 10, (2 - 10 - 6) % 24 = -14, absAngle
                              // becomes 24 - 14 = 10 and animAngle becomes 10.
                              int animAngle = (mission.angle - mission.itemFacing[id] - 6) % 24;
                              int absAngle = Math.abs(animAngle);
                              if (absAngle > 12) {
                                 absAngle = 24 - absAngle;
                              }

                              if (animAngle < 0) {
                                 animAngle = 24 + animAngle;
                              }

                              int animIndex = 1;
                              int animRepeats = 0;
                              int animOffset = 0;
                              int animDir = 0;
                              int animFrame2 = 0;
                              if (mission.aiMode[id] == 0) {
                                 switch(mission.itemType[id]) {
                                 case 1:
                                    animFrame2 = 0;
                                    animIndex = 0;
                                    break;
                                 case 2:
                                 default:
                                    break;
                                 case 3:
                                    if (absAngle >= 0 && absAngle <= 3) {
                                       animFrame2 = 2;
                                       // hudTimer % 2 alternates between two adjacent frames,
                                       // animFrame2 plus 0 or 1.
                                       animIndex = mission.hudTimer % 2;
                                    } else if (absAngle >= 4 && absAngle <= 9) {
                                       // A wrapped relative angle of 0..12 uses the mirrored
                                       // frame; 13..23 uses the plain one.
                                       if (animAngle <= 12) {
                                          animFrame2 = 5;
                                          animIndex = mission.hudTimer % 2;
                                          animDir = 1;
                                       } else {
                                          animFrame2 = 5;
                                          animIndex = mission.hudTimer % 2;
                                       }
                                    } else if (absAngle >= 10 && absAngle <= 12) {
                                       animFrame2 = 0;
                                       animIndex = mission.hudTimer % 2;
                                    }
                                    break;
                                 case 4:
                                    if (absAngle >= 0 && absAngle <= 3) {
                                       animFrame2 = 0;
                                       animIndex = mission.hudTimer % 2;
                                    } else if (absAngle >= 4 && absAngle <= 9) {
                                       if (animAngle <= 12) {
                                          animFrame2 = 2;
                                          animIndex = mission.hudTimer % 2;
                                          animDir = 1;
                                       } else {
                                          animFrame2 = 2;
                                          animIndex = mission.hudTimer % 2;
                                       }
                                    } else if (absAngle >= 10 && absAngle <= 12) {
                                       animFrame2 = 4;
                                       animIndex = mission.hudTimer % 2;
                                    }

                                    animRepeats = 0;
                                    animOffset = 0;
                                 }
                              } else if (mission.aiMode[id] == 2) {
                                 switch(mission.itemType[id]) {
                                 case 1:
                                    if (mission.hudTimer % 2 == 1) {
                                       animDir = 1;
                                    }

                                    animIndex = 0;
                                    animFrame2 = 0;
                                    break;
                                 case 2:
                                 default:
                                    break;
                                 case 3:
                                    animIndex = 0;
                                    // Mostly positive x gives frame 8 mirrored, mostly positive y
                                    // gives the front frame, and anything else gives frame 8
                                    // unmirrored.
                                    if (offsetX > 0 && offsetX >= offsetY) {
                                       animFrame2 = 8;
                                       animDir = 1;
                                    } else if (offsetY >= Math.abs(offsetX)) {
                                       animFrame2 = 4;
                                    } else {
                                       animFrame2 = 8;
                                    }
                                    break;
                                 case 4:
                                    animIndex = 0;
                                    if (offsetX > 0 && offsetX >= offsetY) {
                                       animFrame2 = 8;
                                       animDir = 1;
                                    } else if (offsetY >= Math.abs(offsetX)) {
                                       animFrame2 = 6;
                                    } else {
                                       animFrame2 = 8;
                                    }
                                 }

                                 // While coins is 2, the item at index currentLevel keeps the
                                 // first frame chosen here. cachedState has to be made negative
                                 // again before that item's frame can change.
                                 if (mission.coins == 2 && id == mission.currentLevel) {
                                    if (mission.cachedState < 0) {
                                       mission.cachedState = animFrame2;
                                    }

                                    animFrame2 = mission.cachedState;
                                 }
                              } else if (mission.aiMode[id] == 4) {
                                 switch(mission.itemType[id]) {
                                 case 1:
                                    animIndex = 0;
                                    animFrame2 = 1;
                                    break;
                                 case 2:
                                 default:
                                    break;
                                 case 3:
                                    animIndex = 7;
                                    animFrame2 = 0;
                                    break;
                                 case 4:
                                    animIndex = 7;
                                    animFrame2 = 0;
                                 }
                              }

                              // animFrame2 + animIndex must exist in animationImages for this item
                              // type. For types 3 and 4 it reaches index 8.
                              int animFrame = mission.animationImages[mission.itemType[id]][animFrame2 + animIndex].getWidth();
                              int animFrame3 = mission.animationImages[mission.itemType[id]][animFrame2 + animIndex].getHeight();
                              // The clip is the frame's own size, centred on x with >> 1, with its
                              // bottom at animSpeed - 18 - offsetY to match the anchor-36 draw
                              // below.
                              g.setClip(mission.cameraX + offsetX - (animFrame >> 1), mission.animSpeed - 18 - offsetY - animFrame3, animFrame, animFrame3);
                              mission.directGraphics.drawImage(mission.animationImages[mission.itemType[id]][animFrame2 + animIndex], mission.cameraX + offsetX - (animFrame >> 1), mission.animSpeed - 18 - offsetY, 36, animDir != 0 ? 8192 : 0);
                              if (mission.cooldown[id] > 0) {
                                 drawShaken(mission.cameraX + offsetX - 11 + 10, mission.animSpeed - 50 - offsetY);
                              }

                              if (mission.itemType[id] == 4 && mission.aiMode[id] == 4 && mission.pickupXs[id] == 1) {
                                 g.setClip(mission.cameraX + offsetX - 21, mission.animSpeed - 18 - offsetY - 14, 16, 14);
                                 g.drawImage(mission.sprites[37], mission.cameraX + offsetX - 21, mission.animSpeed - 18 - offsetY, 36);
                              }
                           }
                        }
                     }

                     // Shifting the packed value down uses it up, so the cell reads 0 after this
                     // loop. animTable2 must be refilled before the next call, or its items are
                     // not drawn again.
                     mission.animTable2[mission.cursorX + dx][mission.cursorY + dy] = mission.animTable2[mission.cursorX + dx][mission.cursorY + dy] >> 7;
                  }
               }

               // The player is drawn when the cursor cell's own entry comes up. Entries after it
               // in the script overdraw the player, and earlier ones lie beneath.
               if (dx == 0 && dy == 0 && mission.busy == 0 && (mission.directionX == 0 || mission.actionState == 1)) {
                  int animCol = 0;
                  // The player is hidden while gameState is 6, coins is 2, actionState is 1 and
                  // countdown is still positive.
                  if (mission.gameState != 6 || mission.coins != 2 || mission.actionState != 1 || mission.countdown <= 0) {
                     int shiftX = 0;
                     int shiftY = 0;
                     if (mission.animId == 3) {
                        // playerOffsets holds an x, y pair per animCounter step, so step 2 reads
                        // entries 4 and 5.
                        shiftX = mission.playerOffsets[mission.animCounter * 2];
                        shiftY = mission.playerOffsets[mission.animCounter * 2 + 1];
                     }

                     int animCol2 = mission.animTable[mission.animId] + mission.animCounter;
                     Image[] img = mission.animationImages[0];
                     int animFrame = 0;
                     int width;
                     int height;
                     if (mission.altSprites) {
                        img = mission.animationImages[3];
                        if (mission.animId == 0) {
                           animCol2 = 9;
                        } else if (mission.animId == 6) {
                           animCol2 = 7;
                        } else if (mission.animId == 1) {
                           animCol2 = 0 + mission.animCounter;
                        }

                        width = img[animCol2].getWidth();
                        height = img[animCol2].getHeight();
                     } else {
                        // An animCounter of -1 falls back to the first frame of animation 0.
                        if (mission.animCounter == -1) {
                           animCol2 = mission.animTable[0];
                        }

                        // animId 1 at step 1 reuses its animation's first frame, mirrored.
                        if (mission.animId == 1 && mission.animCounter == 1) {
                           animFrame = 8192;
                           animCol2 = mission.animTable[mission.animId];
                        } else if (mission.animId == 3) {
                           animCol2 = mission.animTable[0];
                        } else if (mission.animId == 6) {
                           animCol2 = 0;
                        }

                        width = mission.animationImages[0][animCol2].getWidth();
                        height = mission.animationImages[0][animCol2].getHeight();
                        g.setClip(0, 0, 128, 128);
                        // && binds tighter than ||, so img[6] is drawn for animIds 0 and 1 at any
                        // step, and for animId 5 only at step -1. It is drawn first so the body
                        // frame covers it.
                        if (mission.animId == 1 || mission.animId == 0 || mission.animId == 5 && mission.animCounter == -1) {
                           g.drawImage(img[6], mission.cameraX - shiftX + 1, mission.animSpeed - 18 - height - shiftY, 33);
                        } else if (mission.animId == 3) {
                           g.drawImage(img[mission.animTable[3] + mission.animCounter], mission.cameraX - shiftX - 1, mission.animSpeed - 18 - height + 4 - shiftY, 33);
                        }
                     }

                     // The clip matches the chosen frame and is centred horizontally, because the
                     // draw below uses anchor 33 (BOTTOM | HCENTER).
                     g.setClip(mission.cameraX - width / 2 - shiftX, mission.animSpeed - 18 - height - shiftY, width, height);
                     mission.directGraphics.drawImage(img[animCol2], mission.cameraX - shiftX, mission.animSpeed - 18 - shiftY, 33, animFrame);
                  }

                  if (mission.alertLevel2 > 0 && mission.actionState == 0) {
                     drawShaken(mission.cameraX - 11 + 5, mission.animSpeed - 45);
                  }
               }
            }
         }

         // The HUD sprites use anchor 24 (TOP | RIGHT) at x 128, inside a clip of animFrame4 by
         // animSpeed.
         g.setClip(0, 0, mission.animFrame4, mission.animSpeed);
         g.drawImage(mission.sprites[55], 128, 0, 24);
         g.drawImage(mission.sprites[56], 128, 9, 24);
         if (mission.hasMap && mission.keyDownHeld) {
            // The message is green while blinkTimer2 exceeds 15 and red otherwise.
            if (mission.blinkTimer2 > 15) {
               g.setColor(0, 255, 0);
            } else {
               g.setColor(255, 0, 0);
            }

            this.setRgbColor(0, 0, 0);
            g.setFont(LorreDex_2.boldFont);
            this.drawShadowText(g, mission.message, 2, 2, 20);
         }

         if (mission.messageTimer > 0) {
            this.setRgbColor(0, 0, 0);
            g.setColor(255, 255, 255);
            g.setFont(LorreDex_2.boldFont);
            this.drawShadowText(g, mission.currentLabel, 64, 126, 33);
            // messageTimer drops by one per drawn frame, so the label stays up for that many
            // frames.
            if (mission.messageTimer > 0) {
               --mission.messageTimer;
            } else {
               mission.messageTimer = 0;
            }
         }

         if (mission.gameOver) {
            // The red alternates every frame between 127 and 255, since frameCounter % 2 * 128
            // adds 0 or 128.
            g.setColor(127 + mission.frameCounter % 2 * 128, 0, 0);
            this.setRgbColor(0, 0, 0);
            g.setFont(LorreDex_2.boldFont);
            this.drawShadowText(g, LorreDex_2.menuLabels[35], 2, 2, 20);
         }

         if (mission.coins == 3 && mission.ammo3[2] < 5 && !mission.isReloading) {
            // The count passed is 5 - ammo3[2], so an ammo3[2] of 2 passes 3. Nothing is drawn
            // once it reaches 5.
            this.drawWeaponIcon(g, 2, 5 - mission.ammo3[2], 30, -2);
         }

      }
   }
}
