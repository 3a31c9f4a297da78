package LorreDex;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LorreDex_2 extends MIDlet {

    static class GameCanvas extends FullCanvas implements Runnable {
        private final LorreDex_2 mission;

        void fireDoubleShot() {
            // Slot 1 still in flight blocks a new pair.
            if (mission.blocked[1] == 1) {
                return;
            }
            // A count of zero or below is left as is, and the shot still fires.
            if (mission.ammo3[0] > 0) {
                changeAmmo(0, -1);
            }
            mission.blocked[1] = 1;
            mission.itemType[1] = 8;
            mission.enemyX[1] = mission.cameraX2;
            mission.enemyY[1] = mission.cameraY;
            mission.computeDir(1);

            mission.blocked[2] = 1;
            mission.itemType[2] = -8;
            // Slot 2 starts offset from slot 1 by charCodes[1] and enemyType[1], which are read
            // after computeDir(1) has run.
            mission.enemyX[2] = mission.enemyX[1] + mission.charCodes[1];
            mission.enemyY[2] = mission.enemyY[1] + mission.enemyType[1];
            mission.computeDir(2);
            mission.fadeSteps[1] = mission.fadeSteps[2] = -1;
            playSound(0);
        }

        void queueSpawn() {
            if (mission.ammo3[2] > 0) {
                changeAmmo(2, -1);
            }
            if (mission.ammo3[2] == 0) {
                advanceSlot();
            }
            mission.itemType[0] = 11;
            mission.enemyX[0] = mission.cameraX2;
            mission.enemyY[0] = mission.cameraY;
            mission.blocked[0] = 1;
            // The blast position is taken now, so the blast lands where slot 0 was placed even if
            // the camera moves during the 3 s delay.
            mission.gameTimer.schedule(new GameCanvas.DelayedAction(this, 1, 0, mission.enemyX[0], mission.enemyY[0]), 3000L);
        }

        void drawTriangles(byte[] data, Graphics g, int param, Image image, int frameIndex) {
            // The data block is a type byte, a triangle count, then one packed record per
            // triangle.
            int pos = mission.frameOffsets[frameIndex];
            DirectGraphics dg = mission.directGraphics;
            mission.directGraphics = dg;
            switch (data[pos]) {
                case 111: // 'o'
                    mission.directGraphics = dg;
                    break;
                default:
                    break;
            }
            int count = data[pos + 1];
            pos += 2;
            // Points are relative to drawX/drawY; the matching translate at the end restores the
            // caller's origin.
            g.translate(mission.drawX, mission.drawY);
            for (int t = 0; t < count; t++) {
                // Two bytes of packed colour nibbles and point count, then the x and y coordinates
                int n = data[pos + 1] & 0xf;
                // Each colour nibble becomes the high nibble of its channel, e.g. 0xf gives 240
                // and 0x8 gives 128.
                int red = (data[pos] >>> 4 & 0xf) << 4;
                int green = (data[pos] & 0xf) << 4;
                int blue = (data[pos + 1] >>> 4 & 0xf) << 4;
                // Only the first three points are drawn, and coordinates are signed bytes
                // (-128..127). The top byte 0xff keeps the fill opaque.
                mission.directGraphics.fillTriangle(data[pos + 2 + 0], data[pos + 2 + n + 0], data[pos + 2 + 1], data[pos + 2 + n + 1], data[pos + 2 + 2], data[pos + 2 + n + 2], 0xff000000 | (red << 16) | (green << 8) | blue);
                // A record is 2 + 2n bytes long, e.g. 8 bytes when n is 3.
                pos += 2 + n * 2;
            }

            g.translate(-mission.drawX, -mission.drawY);
        }

        void advanceSlot() {
            int start = mission.levelSeed;
            // Steps to the next slot whose ammo3 entry is not -1, wrapping to 0. If every other
            // slot is -1, it comes back to the start slot.
            do {
                mission.levelSeed++;
                if (mission.levelSeed >= mission.ammo3.length) {
                    mission.levelSeed = 0;
                }
            } while (mission.ammo3[mission.levelSeed] == -1 && mission.levelSeed != start);
            // Slot 2 is skipped while coins is 3.
            if (mission.levelSeed == 2 && mission.coins == 3) {
                advanceSlot();
            }
            changeAmmo(mission.levelSeed, 0);
        }

        void launchSlotThree() {
            if (mission.ammo3[1] > 0) {
                changeAmmo(1, -1);
            }
            if (mission.ammo3[1] == 0) {
                advanceSlot();
            }
            mission.enemyDir[3] = 0;
            mission.cooldown[3] = 5;
            mission.blocked[3] = 1;
            mission.itemType[3] = 9;
            mission.enemyX[3] = mission.cameraX2;
            mission.enemyY[3] = mission.cameraY;
            mission.computeDir(3);
        }

        /**
         * limit must be non-zero, or the modulo throws ArithmeticException.
         */
        public int randomBelow(int limit) {
            return Math.abs(mission.random.nextInt()) % limit;
        }

        /**
         * action 1 is a blast at pixel tx/ty, 3 is one countdown tick, and 4 is the end check.
         */
        static class DelayedAction extends TimerTask {
            int action, sourceIndex, tx, ty;
            private final GameCanvas canvas;

            DelayedAction(GameCanvas canvas, int action) {
                this.canvas = canvas;
                this.action = action;
            }

            DelayedAction(GameCanvas canvas, int action, int sourceIndex, int tx, int ty) {
                this.canvas = canvas;
                this.tx = tx;
                this.ty = ty;
                this.action = action;
                this.sourceIndex = sourceIndex;
            }

            public void run() {
                if (canvas.mission.gameOver2) {
                    // Retry later; countdown ticks are dropped meanwhile
                    if (action != 3) {
                        canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, sourceIndex, tx, ty), 1000L);
                    }
                    return;
                }
                switch (action) {
                    case 1: // '\001'
                        canvas.mission.enemyX[4] = tx;
                        canvas.mission.enemyY[4] = ty;
                        canvas.mission.itemType[4] = 6;
                        canvas.mission.blocked[4] = 1;

                        // Cells are 40 px wide. tx/ty are overwritten with cell indices, and
                        // checkCell later relies on that through tileMap[tx][ty].
                        int stx = tx /= 40;
                        int sty = ty /= 40;

                        canvas.mission.cellX = stx;
                        canvas.mission.cellY = sty;

                        byte tile = canvas.mission.tileMap[tx][ty];
                        if (canvas.mission.blockedMask[canvas.mission.getCell(tx, ty, canvas.mission.tileMap)] == 1) {
                            canvas.mission.setCell(tx, ty, canvas.mission.tileMap, 61);
                        }

                        canvas.mission.animFrame3 = 0;
                        int n = 0;
                        for (int x = stx - 1; x <= stx + 1; x++) {
                            for (int y = sty - 1; y <= sty + 1; y++) {
                                if (canvas.mission.getCell(x, y, canvas.mission.tileMap) == 8) {
                                    // Adding 20 aims at the cell centre, e.g. cell 3 gives 140 px.
                                    // A sourceIndex of -1 marks a chained blast, which frees no
                                    // slot and plays no sound.
                                    canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, x * 40 + 20, y * 40 + 20), 300L);
                                    n = 1;
                                }
                                checkCell(sourceIndex, x, y);
                            }
                        }
                        // Only slots 0 and 3 are freed here.
                        if (sourceIndex == 0 || sourceIndex == 3) {
                            canvas.mission.blocked[sourceIndex] = 0;
                            canvas.alertNearbyEnemies(canvas.mission.enemyX[sourceIndex], canvas.mission.enemyY[sourceIndex]);
                        }
                        if (sourceIndex >= 0) {
                            canvas.playSound(2);
                        }
                        break;
                    case 3: // '\003'
                        canvas.mission.blinkTimer2--;
                        if (canvas.mission.blinkTimer2 <= 0) {
                            canvas.mission.blinkTimer2 = 0;
                            if (canvas.mission.coins == 4) {
                                canvas.mission.hasMap = false;
                                canvas.mission.gameOver = true;
                                for (int i = 0; i < 47; i++) {
                                    if (canvas.mission.blocked[i] != 0 && (canvas.mission.itemType[i] == 3 || canvas.mission.itemType[i] == 4) && canvas.mission.levelMaps[canvas.mission.enemyX[i] / 40][canvas.mission.enemyY[i] / 40] >= 0) {
                                        canvas.setUnitState(i, 2);
                                    }
                                }
                            } else if (canvas.mission.coins == 3) {
                                if (canvas.mission.autoFire) {
                                    canvas.showDeath();
                                }
                                // The blasts cover an 8x8 block from cursor-4 to cursor+3, clipped
                                // to the 34x34 grid, each delayed 500 ms plus randomBelow(500).
                                for (int y = canvas.mission.cursorY - 4; y < canvas.mission.cursorY + 4; y++) {
                                    for (int x = canvas.mission.cursorX - 4; x < canvas.mission.cursorX + 4; x++) {
                                        if (x >= 0 && x < 34 && y >= 0 && y < 34) {
                                            canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, 1, -1, x * 40 + 20, y * 40 + 20), 500 + canvas.randomBelow(500));
                                        }
                                    }
                                }
                                canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, 4), 3000L);
                            }
                        }
                        // The message is mm:ss, e.g. 125 gives "02:05".
                        int m = canvas.mission.blinkTimer2 / 60;
                        int s = canvas.mission.blinkTimer2 % 60;
                        canvas.mission.message = (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
                        canvas.mission.keyDownHeld = true;
                        break;
                    case 4: // '\004'
                        // The death screen is skipped only when actionState is 1.
                        if (canvas.mission.actionState != 1) {
                            canvas.showDeath();
                        }
                        break;
                }
            }

            boolean checkCell(int param, int x, int y) {
                boolean result = false;
                int cell = canvas.mission.getCell(x, y, canvas.mission.tileMap);
                // Chain reactions happen only for blasts from slot 0. Cell 22 sets off five blasts
                // in turn: centre, east, west, south and north, 100 ms apart.
                if (cell == 22 && param == 0) {
                    canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, x * 40 + 20, y * 40 + 20), 100L);
                    canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, (x + 1) * 40 + 20, y * 40 + 20), 200L);
                    canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, (x - 1) * 40 + 20, y * 40 + 20), 300L);
                    canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, x * 40 + 20, (y + 1) * 40 + 20), 400L);
                    canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, x * 40 + 20, (y - 1) * 40 + 20), 500L);

                } else if (cell == 36 && param == 0) {
                    // Cell 36 blasts the same cell again with param 0, so it can trigger further
                    // reactions.
                    canvas.mission.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, param, x * 40 + 20, y * 40 + 20), 100L);
                } else if (cell == 34 && param == 0) {
                    // tx/ty hold the centre cell here, not pixels.
                    canvas.mission.tileMap[tx][ty] = 0;
                    canvas.mission.tileMap[x][y] = 35;
                }
                for (int k = 0; k < 47; k++) {
                    // Units of type 1, 3 or 4 standing in this cell get state 4.
                    if (canvas.mission.blocked[k] != 0 && (canvas.mission.itemType[k] == 1 || canvas.mission.itemType[k] == 3 || canvas.mission.itemType[k] == 4) && x == canvas.mission.enemyX[k] / 40 && y == canvas.mission.enemyY[k] / 40) {
                        canvas.setUnitState(k, 4);
                    }
                }
                if (x == canvas.mission.cursorX && y == canvas.mission.cursorY) {
                    canvas.drawPowerBar(canvas.mission.countdown - 10);
                }
                // The result is always false.
                return result;
            }
        }
    }

    final int fontHeight = LorreDex_2.font.getHeight();
    int counter;
    boolean gameOver2;
    Timer gameTimer;
    DirectGraphics directGraphics;
    boolean gameOver;
    boolean hasMap;
    boolean keyDownHeld;
    boolean autoFire;
    String message;
    int blinkTimer2;
    int coins;
    int cameraY;
    int cursorX;
    int cursorY;
    byte actionState;
    int countdown;
    static final int MAX_BULLETS = 50;
    int[] enemyX;
    int[] enemyY;
    byte[] blocked;
    byte[] itemType;
    byte[][] tileMap;
    byte[] xOffsets;
    byte[] blockedMask;
    byte[][] levelMaps;
    byte[] tileData;
    int[] frameOffsets;
    int animFrame3;
    int drawX;
    int drawY;
    int cellX;
    int cellY;
    static final int DIR_NORTHEAST = 4;
    byte[][][] dialogData;
    byte[] ammo3;
    byte[] flags;
    byte[] saveData;
}
