package LorreDex;

import com.nokia.mid.sound.Sound;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LorreDex_2 extends MIDlet
{
    Display display;
    final int lineSpacing = 12;
    int gameState         = -1;
    static final int FRAME_DELAY = 5;

    Timer gameTimer    = new Timer();
    long  lastTickTime = System.currentTimeMillis();
    Random random      = new Random(lastTickTime);

    // ── Game flags ───────────────────────────────────────────
    boolean autoFire   = false;
    boolean bonusStage = true;
    boolean hintsOn    = true;
    int     difficulty   = 1;

    final int baseX = -335, baseY = -7, baseZ = -6;
    int      coins    = 1;
    byte     directionX = 0, phase = 0;
    int      animFrame2 = 0, frameCounter = 15, blinkPhase = 0;
    int      bulletX2 = 0, bulletLife = 0;

    // ── Per-slot arrays (47 slots) ───────────────────────────
    int[]  enemyX     = new int[47],   enemyY    = new int[47];
    int[]  charCodes  = new int[47],   enemyType = new int[47];
    int[]  bulletX    = new int[47],   bulletY   = new int[47];
    byte[] blocked    = new byte[47],  enemyDir  = new byte[47];
    byte[] cooldown   = new byte[47];
    int[]  itemX  = new int[47], itemY = new int[47];
    byte[] itemType = new byte[47];

    byte[][] tileMap  = new byte[35][34];
    int[][]  animTable2  = new int[35][34];

    byte[] levelData = {};
    byte[] spriteSheetData = {};

    // ── Images ───────────────────────────────────────────────
    Image   blankImage    = Image.createImage(1,1);
    Image[] sprites       = new Image[64];
    Image[][] animationImages = new Image[5][];

    Image[] hudImages     = new Image[4];
    byte[]  enemyData  = new byte[100];
    byte[]  itemData  = new byte[100];
    byte[]  blockedMask   = new byte[100];
    Sound[] sounds     = new Sound[4];

    byte[][] levelMaps = new byte[35][34];

    byte[] tileData = new byte[47];
    byte[]  aiMode = new byte[47];
    int[] fadeSteps       = new int[47];
    int[] frameOffsets         = {};

    int[] pathY              = {};
    int[] frameTimes            = {};
    byte[] frameCounts      = {};

    byte[] frameDelays = {
        0,   0,    0,   0,   0,  0,  0
    };
    byte[] animTable = {};
    int[]  pickupXs = {0,0,0,0,0,0};

    byte[] pickupTypes = {
         1,  1,  1,  1,  1, 0, 0, 0, 0, 0, 0,
         1,  1,  1,  1,  1, 0, 0, 0, 0, 0, 0,
         1,  1,  1
    };

    byte[][][] dialogData = {};
    byte[][][] levelLayouts  = {};
    byte[][][] enemyLayouts  = {};

    byte[] mapFlags   = {};
    byte[] fontData = {};
    byte[] mapHeights = {};
    byte[] mapCollision = {};
    byte[][] msgTable = {};

    byte[][] msgIndex = {};

    byte[] ammo3   = new byte[4];
    byte[]  hitBoxes= new byte[0];

    String[] helpLines = {"", ""};

    byte[] hudData    = {};

    byte[] bobOffsets      = {};

    byte[]  clipWidths       = {};

    byte[]  cameraData       = {};

    short[] imageOffsets = {0, 44, 96, 153, 210, 263};
    short[] soundLengths = {};
    byte[] creditsData = {};
    byte[] lookupBytes = {};
    byte[] flags = {};

    byte[] saveData = {};

    String[] levelScripts = {
        "","","","","","","","","","","","","","","","","","","",
        "","","","","",""
    };

    public LorreDex_2() 
    {
        System.gc();
        System.out.println("" + Runtime.getRuntime().freeMemory());
        // every sprite slot starts out as the blank 1x1 image
        for (int i = 0; i < sprites.length; i++) sprites[i] = blankImage;

        display = Display.getDisplay(this);
        startGame();
    }
}
