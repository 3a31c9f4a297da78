package LorreDex;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class LorreDex_2 extends MIDlet {

    Display display;
    GameCanvas canvas;
    Thread gameThread;
    static final int screenSize = 128;
    static String recordName = "lethalm";
    static RecordStore recordStore = null;
    boolean exiting;

    static final int FRAME_DELAY = 5;

    static class GameCanvas extends FullCanvas implements Runnable {

        private final LorreDex_2 game;

        GameCanvas(LorreDex_2 mainMIDlet) {
            game = mainMIDlet;
            System.gc();
            System.out.println("all:" + Runtime.getRuntime().totalMemory());

            // Saved settings are loaded before the first item and state are set.
            game.loadRecords();
            selectItem(0, true);

            setState(-1);
        }

        void drawFrame(Graphics g, int width, int height) {
            g.setColor(0x400602);
            g.fillRect(0, 0, width, height);

            g.setColor(0xae8380);
            // drawRect covers width + 1 by height + 1 pixels, so the outer edge and the bottom
            // line fall on row height, one past the filled area.
            g.drawRect(0, 0, width, height);

            g.setColor(0x87534f);
            g.drawRect(1, 1, width - 3, height - 3);

            g.setColor(0x653b00);
            g.drawLine(0, height, width, height);
        }

        void drawPowerBar(int power) {
            if (power < 0) {
                power = 0;
            }
            if (power > 38) {
                power = 38;
            }

            // With autoFire on, the power argument is ignored and the bar shows the current
            // countdown.
            if (game.autoFire == false) {
                game.countdown = power;
            }
            game.screenGraphics.setColor(0xf78302);
            game.screenGraphics.fillRect(2, 2, 5, 5);
            game.screenGraphics.setColor(0xef6804);
            game.screenGraphics.fillRect(7, 2, 5, 5);
            game.screenGraphics.setColor(0xef5405);
            game.screenGraphics.fillRect(12, 2, 5, 5);
            game.screenGraphics.setColor(0xe24007);
            game.screenGraphics.fillRect(17, 2, 5, 5);
            game.screenGraphics.setColor(0xda2808);
            game.screenGraphics.fillRect(22, 2, 6, 5);

            game.screenGraphics.setColor(0x400602);
            // Maps countdown 0..38 onto the 26-pixel bar: 175*38 >> 8 = 25, and countdown 20 gives
            // 3500 >> 8 = 13 pixels left lit.
            int p = 175 * game.countdown >> 8;
            if (game.countdown < 38) {
                game.screenGraphics.fillRect(2, 2, 26 - (int) p, 5);
            }
            if (game.countdown == 0 && game.actionState != 1) {
                showDeath();
            }
        }

        void changeAmmo(int weapon, int change) {
            if (game.autoFire && change < 0) {
                return;
            }

            // Ammo is clamped to 0..99 so drawNumber never needs more than two digits. The icon
            // redrawn is the one for levelSeed, not necessarily the weapon that changed.
            game.ammo3[weapon] += change;
            if (game.ammo3[weapon] < 0) {
                game.ammo3[weapon] = 0;
            }
            if (game.ammo3[weapon] > 99) {
                game.ammo3[weapon] = 99;
            }
            game.hudGraphics2.setColor(0x400602);
            game.hudGraphics2.fillRect(2, 2, 15, 10);

            if (game.ammo3[game.levelSeed] < 0) {
                return;
            }

            drawWeaponIcon(game.hudGraphics2, game.levelSeed, game.ammo3[game.levelSeed], 0, 0);
        }

        void drawWeaponIcon(Graphics g, int weaponType, int ammo, int x, int y) {
            g.setClip(x + 2, y + 2, 15, 10);
            // Anchor 20 is TOP | LEFT.
            g.drawImage(game.hudImages[weaponType], x + 2, y + 2, 20);

            // Weapon 3 shows no count, and the clip is left at the icon rectangle in that case.
            if (game.levelSeed == 3) {
                return;
            }
            drawNumber(ammo, g, x + 10, 6, false);

            g.setClip(0, 0, 128, 128);

        }

        void drawNumber(int number, Graphics g, int x, int y, boolean force_draw) {
            int tens = number / 10;
            // The tens digit is skipped for numbers below 10 unless force_draw is set. Digits sit
            // 3 pixels apart in sprites[54], and a 3 by 5 clip picks out one of them.
            if (force_draw || (!force_draw && tens > 0)) {
                g.setClip(x, y, 3, 5);
                g.drawImage(game.sprites[54], (int) (x - 3 * tens), y, 20);
            }
            int ones = number % 10;
            g.setClip(x + 4, y, 3, 5);
            g.drawImage(game.sprites[54], (int) (x + 4 - 3 * ones), y, 20);

            g.setClip(0, 0, 128, 128);
        }

        void showDeath() {

            // The animation must be set before actionState becomes 1, because setAnimation returns
            // early once it is 1.
            setAnimation(6);
            serviceRepaints();
            for (int i = 0; i < game.animationImages[0].length; i++) {
                game.animationImages[0][i] = game.blankImage;
            }
            game.animationImages[0][0] = loadImage("/dead.png");

            repaintAndPause(0);
            game.actionState = 1;
        }

        /**
         * Types 4 and 5 hold one body image in slot 5 and every other type holds a different one
         * in slot 3, so only one of the two is loaded at a time. serviceRepaints runs first so a
         * pending paint finishes with the old images.
         */
        void setAnimation(int animation_type) {
            if (game.actionState == 1) {
                return;
            }
            if (animation_type == 4 || animation_type == 5) {
                serviceRepaints();
                game.animationImages[0][3] = game.blankImage;
                game.animationImages[0][5] = loadImage("/amerikai4.png");
            } else {
                serviceRepaints();
                if (game.animationImages[0][3] == game.blankImage) {
                    game.animationImages[0][5] = game.blankImage;
                    game.animationImages[0][3] = loadImage("/amerikai2.png");
                }
            }

            game.animId = animation_type;

            game.animCounter = game.animFrame5 = 0;
            game.nextFrameTime = System.currentTimeMillis() + game.frameDelays[game.animId];
        }

        Image loadImage(String name) {
            try {
                Image img = Image.createImage(name);
                // Counts only images that loaded. A failed load returns null.
                ++game.elapsedTime;
                return img;
            } catch (Exception e) {
                return null;
            }
        }

        protected void hideNotify() {
            // Leaving the screen during gameState 0 ends the game and returns to the main menu.
            if (game.gameState == 0) {
                game.gameOver2 = true;
                goToMainMenu();
                repaintAndPause(0);
            }
        }
    }

    Graphics screenGraphics;
    Graphics hudGraphics2;
    boolean hasSave;
    boolean hardMode;
    boolean autoFire;
    boolean isMoving;
    boolean bonusStage;
    boolean hintsOn;
    int difficulty;

    final int baseY;
    int coins;

    int deltaX2;
    int deltaY2;
    byte guardState;
    int downHeld;
    int cosA;
    int gridWidth;
    int cameraX2;
    int cameraY;
    int angle;
    int dirX;
    int dirY;
    byte actionState;
    int countdown;
    int blinkTimer;
    int[] enemyX;
    int[] enemyY;
    int[] charCodes;
    int[] enemyType;
    int[] bulletX;
    int[] bulletY;
    byte[] blocked;
    int[] itemX;
    int[] itemY;
    byte[] itemType;
    Image blankImage;
    Image[] sprites;
    Image[][] animationImages;
    Image[] hudImages; //icons
    byte[] itemData;
    byte[] tileData;
    static final int DIR_NORTHEAST = 4;
    byte[] frameDelays;
    byte[] ammo3;
    int animId;
    int animFrame5;
    int animCounter;
    long nextFrameTime;
    int levelSeed;
    byte[] hitBoxes;
    String[] helpLines;
    int[] frameIndexes;
    byte[] lookupBytes;
    byte[] flags;
    byte[] saveData;

    void startGame() {
        if (canvas != null) {
            display.setCurrent(null);
        }
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);

        gameThread = new Thread(canvas);
        gameThread.start();
        System.gc();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean b) {
        exiting = true;

        saveRecords();

        display.setCurrent(null);

        notifyDestroyed();
    }

    public void loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            try {
                // Fields must be read in the same order saveRecords writes them. A short record
                // keeps the fields read so far, and a missing store keeps every default.
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);

                coins = dis.readInt();
                hardMode = dis.readBoolean();
                hintsOn = dis.readBoolean();
                bonusStage = dis.readBoolean();
                isMoving = dis.readBoolean();
                difficulty = dis.readInt();
                autoFire = dis.readBoolean();

                hasSave = dis.readBoolean();
            } catch (IOException e) {
            }

            recordStore.closeRecordStore();

        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    public void saveRecords() {
        int numRecords;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);

            numRecords = recordStore.getNumRecords();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                dos.writeInt(coins);

                dos.writeBoolean(hardMode);
                dos.writeBoolean(hintsOn);
                dos.writeBoolean(bonusStage);
                dos.writeBoolean(isMoving);
                dos.writeInt(difficulty);
                dos.writeBoolean(autoFire);

                dos.writeBoolean(hasSave);

                byte[] data = bos.toByteArray();
                // The record is 14 bytes: two ints and six booleans. The first save adds it, and
                // later saves overwrite record 1.
                if (numRecords == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (IOException e) {
            }

            recordStore.closeRecordStore();

        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    int isqrt(int n) {
        if (n < 0) {
            return 0;
        }
        // Zero returns early because the step divides by x. For n = 10 the guesses run 10, 5, 3, 3
        // and the result is 3.
        if (n == 0) {
            return 0;
        }
        int x = n;
        while (true) {
            int x1 = (x + n / x) >> 1;
            if (x1 >= x) {
                return x1;
            }
            x = x1;
        }
    }

    int getCell(int x, int y, byte[][] terrainGrid) {
        // A negative cell stores value v as -v - 1, so the sign is a mark that survives value
        // changes: -1 reads as 0 and -6 as 5. Stored values must stay within 0..127.
        int v = terrainGrid[x][y];
        return (v >= 0) ? (int) v : -v - 1;
    }

    int unwrapCell(int v) {
        return (v >= 0) ? v : -v - 1;
    }

    void setCell(int x, int y, byte[][] terrainGrid, int v) {
        // Keeps the cell's existing sign and writes only the value.
        if (terrainGrid[x][y] >= 0) {
            terrainGrid[x][y] = (byte) v;
        } else {
            terrainGrid[x][y] = (byte) (-v - 1);
        }
    }

    /**
     * Items of type 8 pair with the next slot and all others with the previous one, so i must have
     * a neighbour on that side.
     */
    void clearBlocked(int i) {
        blocked[i] = 0;
        if (itemType[i] == 8) {
            blocked[i + 1] = 0;
        } else {
            blocked[i - 1] = 0;
        }
    }

    void projectPoint(int i) {
        bulletX[i] = enemyX[i] - cameraX2;
        bulletY[i] = enemyY[i] - cameraY;
        // The 4096 scale is removed by the shift of 12. blinkTimer must be nonzero, as it divides
        // the depth.
        int angle2 = 360 - (this.angle * 15 + 5);
        cosA = cosDeg(angle2);
        gridWidth = sinDeg(angle2);
        int rx = (cosA * bulletX[i] - gridWidth * bulletY[i]) >> 12;
        int ry = (gridWidth * bulletX[i] + cosA * bulletY[i]) >> 12;

        deltaX2 = rx;
        deltaY2 = ry;
        int screenX = deltaX2;
        int screenY = deltaY2 * 10 / blinkTimer;

        itemX[i] = screenX;
        itemY[i] = screenY;
    }

    void computeDir(int screenType) {
        cosA = cosDeg(this.angle * 15);
        gridWidth = sinDeg(this.angle * 15);

        dirX = 0;
        dirY = 32;
        // Shifting by 13 rather than 12 also halves the vector. At angle 0 this gives (0, 16), and
        // 25 / 16 = 1 leaves it unchanged.
        int dx = (cosA * dirX - gridWidth * dirY) >> 13;
        int dy = (gridWidth * dirX + cosA * dirY) >> 13;
        charCodes[screenType] = dx;
        enemyType[screenType] = dy;
        // scale the direction so its Manhattan length is about 25
        if (Math.abs(this.charCodes[screenType]) + Math.abs(this.enemyType[screenType]) < 25) {
            deltaX2 = Math.abs(this.charCodes[screenType]) + Math.abs(this.enemyType[screenType]);
            if (deltaX2 == 0) {
                ++deltaX2;
            }
            deltaX2 = 25 / deltaX2;
            this.charCodes[screenType] = this.charCodes[screenType] * deltaX2;
            this.enemyType[screenType] = this.enemyType[screenType] * deltaX2;
        }
        if (Math.abs(this.charCodes[screenType]) + Math.abs(this.enemyType[screenType]) > 25) {
            deltaX2 = Math.abs(this.charCodes[screenType]) + Math.abs(this.enemyType[screenType]);
            deltaX2 = deltaX2 / 25;
            this.charCodes[screenType] = this.charCodes[screenType] / deltaX2;
            this.enemyType[screenType] = this.enemyType[screenType] / deltaX2;
        }
    }

    public void initSinTable() {
        // sine of 0..90 degrees, scaled by 4096
        int sin01[] = new int[]{
            0, 71, 142, 214, 285, 356, 428, 499, 570,
            640, 711, 781, 851, 921, 990, 1060, 1129, 1197,
            1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859,
            1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521,
            2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043,
            3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510,
            3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770,
            3797, 3823, 3848, 3872, 3895, 3917,
            3937, 3956, 3974, 3991, 4006, 4020, 4033,
            4045, 4056, 4065, 4073, 4080, 4086,
            4090, 4093, 4095, 4096
        };

        frameIndexes = new int[361];

        // Each quadrant mirrors sin01, which runs 0..90 (91 entries), e.g. index 90 gets sin01[90]
        // = 4096 and index 270 gets -4096.
        for (int i = 0; i < 90; i++) {
            frameIndexes[i] = sin01[i];
            frameIndexes[90 + i] = sin01[90 - i];
            frameIndexes[180 + i] = -sin01[i];
            frameIndexes[270 + i] = -sin01[90 - i];
        }
    }

    /**
     * Table lookups allow only one wrap of 360, so deg must stay within -360..720; index 360 is
     * never filled and stays 0, which matches sin 360.
     */
    public int sinDeg(int deg) {
        if (deg < 0) {
            deg += 360;
        }
        if (deg > 360) {
            deg -= 360;
        }
        return frameIndexes[deg];
    }

    public int cosDeg(int deg) {
        if (deg < 0) {
            deg += 360;
        }
        if (deg > 360) {
            deg -= 360;
        }
        // Angles past 90 are shifted down a turn so that 90 - deg stays in 0..360, e.g. deg 180
        // becomes -180 and reads index 270, which holds -4096, the cosine of 180.
        if (deg > 90) {
            deg -= 360;
        }
        return frameIndexes[90 - deg];
    }

    void resetWeapon() {
        guardState = 0;
        downHeld = 0;
    }

    byte[] readResource(String levelseed) {
        byte[] r = null;
        try {
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(levelseed);
            // Level data needs 34 * 34 = 1156 bytes, within this single 1500-byte read.
            r = new byte[1500];
            is.read(r);
            is.close();
        } catch (Exception ex) {
        }
        return r;
    }

    void loadLevel(int levelseed) {
        hitBoxes = readResource("/level" + levelseed);
        char[] chars = new char[34 * 34];
        for (int y = 0; y < 34; y++) {
            for (int x = 0; x < 34; x++) {
                // Transposes the grid so the string is column-major: char x*34 + y holds byte y*34
                // + x. Negative bytes are sign-extended into high char values.
                chars[(x + 0) * 34 + (y + 0)] = (char) (hitBoxes[y * 34 + x]);
            }
        }
        helpLines[1] = new String(chars);
    }

}
