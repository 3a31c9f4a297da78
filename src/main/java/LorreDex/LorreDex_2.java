/*
 * Runs a mission game on a 128 by 128 phone screen: the player walks a 34 by 34 tile map, drawn
 * from a rotating projected view, among guards, dogs, shots, grenades and timed blasts. The MIDlet
 * keeps all game state in fields and saves progress and settings in a record store. Its inner
 * GameCanvas thread shows logo and title, builds lookup tables in loadAssets, then loops: each
 * pass runs updateGame during a mission, then repaintAndPause, whose paint draws the screen. Key
 * callbacks change screens through setState, and initLevel rebuilds a mission. Blasts and
 * countdown ticks run as DelayedAction tasks on a Timer thread that writes the same fields.
 */
package LorreDex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds every value the game uses as instance fields; the inner GameCanvas reads and writes them
 * directly from the game thread, the key callbacks and the Timer tasks alike. The constructor, not
 * startApp, creates the canvas and starts the game thread.
 */
public class LorreDex_2 extends MIDlet
{
	/**
	 * Checked only in run(): while it is false, the first launch writes launchedBefore to the
	 * record store at once.
	 */
	static final boolean debugMode = false;
	Display display;
	GameCanvas canvas;
	Thread gameThread;


	/**
	 * Name of the record store; saveRecords and loadRecords keep every saved setting in its record
	 * 1.
	 */
	static String recordName = "lethalm";
	/**
	 * Opened and closed inside each loadRecords or saveRecords call, so no store stays open
	 * between calls.
	 */
	static RecordStore recordStore = null;

	// help page followed by the mission briefings and the ending text
	String[][] briefingText =
	{
		{
			"GAMEPLAY:",
			"To complete a mission",
			"you must complete the",
			"objective and escape",
			"through the exit.",
			"Pick up ammunition",
			"and grenades to",
			"extend your fire",
			"power. You can also",
			"pick up the weapon",
			"of a killed soldier.",
			"Medikits will heal",
			"your wounds.",
			"Use the wire snips to",
			"cut barbed wire.",
			"",
			"CONTROLS:",
			"key 2,0,4,6 - move",
			"key 5 - shoot",
			"Left soft key -",
			" weapon select",
			"Right soft key -",
			" back to menu",
			"key # or * -",
			" mission briefing",
			"",
			"CREDITS:",
			"(c) 2004 Pocket Forge",
			"All Rights Reserved"
		},
		{
			"Mission 1:",
			"\"SABOTAGE\"",
			"",
			"We've faced heavy",
			"opposition from the",
			"enemy side.Only",
			"cutting off their",
			"ammunition supply",
			"can get us out of",
			"this situation.",
			"Your first task",
			"is to blow up the",
			"ammunition depot."
		},
		{
			"Mission 2:",
			"\"STEALTH\"",
			"",
			"According to our",
			"sources the enemy",
			"is hiding secret",
			"information in a",
			"small facility.",
			"Locate it and",
			"steal the",
			"documents without",
			"getting spotted",
			"by the officers!"
		},
		{
			"Mission 3:",
			"\"TIME BOMB\"",
			"",
			"Apparently the enemy",
			"headquarters has been",
			"relocated.",
			"The enemy has",
			"installed 5",
			"time-bombs to hinder",
			"us from finding any",
			"information about",
			"their military plans.",
			"You have limited time",
			"to defuse the",
			"explosives."
		},
		{
			"Mission 4:",
			"\"WARHEAD\"",
			"",
			"Our latest",
			"observations show",
			"that enemy is",
			"working on a new",
			"type of missile with",
			"radioactive warhead.",
			"Infiltrate the",
			"building and steal it.",
			"The building is",
			"heavily guarded.",
			"You'll have to",
			"find an officer",
			"uniform to get in",
			"unnoticed."
		},
		{
			"Mission 5:",
			"\"P.O.W.\"",
			"",
			"I was captured! They",
			"have been keeping me",
			"here for weeks.",
			"I must find a way",
			"to escape..."
		},
		{
			"You return to",
			"the home base",
			"where you get",
			"awarded with the",
			"Medal of Honor",
			"- THE END -"
		},
	};

	/**
	 * Menu code compares these strings by reference (==), not with equals, so the menu arrays,
	 * questionText and the checks in paint must hold these very objects; an equal literal written
	 * elsewhere would not match.
	 */
	static final String[] menuLabels =
	{
		"New Game",
		"Help",
		"Quit",
		"Game Paused",
		"Mission Failed!",
		"Menu",
		"Resume",
		"Select",
		"Briefing",
		"Start",
		"Loading...",
		"Press any key",
		"Mission Completed!",
		"Lethal Mission",
		"Presents",
		"Play color intro",
		"Intro",
		"on",
		"off",
		"Options",
		"Back",
		"Play retro intro",
		"Sound",
		"Mission",
		"Abort current game?",
		"Yes",
		"No",
		"Next Mission",
		"Skip",
		"Objective completed!",
		"Leave the base!",
		"Complete objective first!",
		"You have been spotted!",
		"You were killed!",
		"Retry",
		"ALARM",
		"First complete the objective!",
		"Play outtro",
		"Game",
		"easy",
		"normal",
		"hard",
		"God mode",
		"Out of memory!",
		"Please restart",
		"your phone!",
		"Reset game",
		"Are you sure?",
		"Abort Game",
		"Proceed"
	};

	/**
	 * Entry 0 (Resume) is skipped by selectMenuItem and left undrawn by paint while no game is
	 * paused.
	 */
	static final String[] mainMenuItems =
	{
		menuLabels[ 6 ], // Resume
		menuLabels[ 0 ], // New Game
		menuLabels[ 19 ], // Options
		menuLabels[ 1 ], // Help
	};

	/**
	 * The options menu; paint draws its rows 20 px lower than the main menu's, and the Sound row
	 * gets an on or off suffix.
	 */
	static final String[] extraMenuItems =
	{
		menuLabels[ 22 ], // Sound
		menuLabels[ 46 ], // Reset game
	};

	/**
	 * Compared by identity against mainMenuItems and extraMenuItems to tell which menu is open.
	 */
	String[] currentMenu = mainMenuItems;
	/**
	 * Lines shown by the help, briefing and ending screens; showText sets it and loadImages clears
	 * it before a level loads.
	 */
	String[] currentText;

	/**
	 * Indexed by mission number 1 to 5, so entry 0 is empty.
	 */
	static final String[] missionNames =
	{
		"",
		"Sabotage", // mission 1
		"Stealth", // mission 2
		"Countdown", // mission 3
		"Warhead", // mission 4
		"Escape" // mission 5
	};

	/**
	 * Set by destroyApp; the run() loop tests it before each pass and ends when it is true.
	 */
	boolean exiting;

	/**
	 * True from keyPressed until keyReleased, so it tells whether a key is still held;
	 * drawTextList lights the scroll arrow of a held direction and playEnding waits for a held
	 * right soft key.
	 */
	boolean isRunning;

	static final Font boldFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );

	static final Font boldFont2 = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );

	static final Font plainFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	/**
	 * Menu rows are spaced by this height from y 25, and drawMenuRow sizes its rounded bar from
	 * it.
	 */
	final int fontHeight = boldFont.getHeight();
	final int fontHeight2 = boldFont2.getHeight();
	/**
	 * Final, and set where it is declared, so no constructor assigns it.
	 */
	final int lineSpacing = 12;

	/**
	 * Values for difficulty, ordered from easiest to hardest.
	 */
	static final int MODE_EASY = 0;
	static final int MODE_NORMAL = 1;
	static final int MODE_HARD = 2;

	/**
	 * Screen mode read by paint, keyPressed and the run() loop: 0 mission, 1 menu, 2 help, 4
	 * briefing, 5 logo, 6 mission end banner, 7 title, 8 ending text, 9 yes or no question, 10 out
	 * of memory, 11 loading. The starting -1 paints nothing.
	 */
	int gameState         = -1;
	int ammo;
	boolean missionHidden;
	/**
	 * Counted up by each successful loadImage; run() sets it to 50 once the startup assets are in.
	 */
	int loadedImages;

	/**
	 * Background fill colours for the scene; initLevel copies one per mission into
	 * backgroundColor, which drawScene paints before any cell.
	 */
	static final int COLOR_GREEN = 5390889;
	static final int COLOR_ORANGE = 8165470;
	static final int COLOR_GRAY = 6118714;

	/**
	 * Runs every DelayedAction. resetTimer cancels it and makes a new one at each initLevel, which
	 * drops blasts and countdown ticks left over from the previous level.
	 */
	Timer gameTimer    = new Timer();
	/**
	 * Assigned only here, at construction. It seeds random, and initLevel reseeds random from it
	 * for mission 3, so the cells cleared there come out the same each time that mission starts
	 * within one run of the program.
	 */
	long  lastTickTime = System.currentTimeMillis();

	Random random      = new Random(lastTickTime);
	/**
	 * Made from the first Graphics passed to paint; it stays null until then, so nothing that
	 * draws through it may run before the first paint.
	 */
	DirectGraphics directGraphics;

	Graphics graphics;
	/**
	 * Draws into sprites[55], the 30 by 9 health image that drawScene copies to the screen each
	 * frame; the bar itself is redrawn only when drawPowerBar runs.
	 */
	Graphics powerBarGraphics;
	/**
	 * Draws into sprites[56], the 19 by 14 weapon box, redrawn by changeAmmo when a count or the
	 * selected weapon changes.
	 */
	Graphics weaponGraphics;

	int frameCounter2;
	int frameCount;
	int bonus;
	int mapHeight;
	int hits;
	boolean alarmOn;
	boolean hasShield;
	boolean timerShown;
	boolean timerTextSet;
	boolean insideBuilding;
	boolean wearingUniform;
	boolean hasSave;
	boolean objectiveDone;
	boolean launchedBefore;
	// ── Game flags ───────────────────────────────────────────
	boolean godMode   = false;
	/**
	 * Read by drawScene: while it is false in mission 3, the count of time bombs still to find is
	 * drawn. initLevel and the end of the game clear it.
	 */
	boolean isReloading;
	boolean gameFinished;
	/**
	 * soundOn, introOn, difficulty and godMode are all written to the record store by saveRecords
	 * and read back by loadRecords.
	 */
	boolean soundOn = true;
	boolean introOn    = true;
	/**
	 * One of MODE_EASY, MODE_NORMAL or MODE_HARD; initLevel picks actor hit points from it, and
	 * mission 3's countdown is 480 s below MODE_HARD and 360 s at it.
	 */
	int     difficulty   = MODE_NORMAL;
	/**
	 * keyPressed tells the abort question from the reset question by comparing this with
	 * menuLabels[24] by reference.
	 */
	String questionText;
	String timerText;
	String currentLabel;
	/**
	 * Frames left to show currentLabel; showMessage sets it to 40 and drawScene counts it down
	 * once per drawn frame.
	 */
	int messageTimer;
	int animFrame;
	int lastPlayerX;
	int lastPlayerY;
	int lastCellX;
	int lastCellY;
	int healthPacks;
	int ammo2;
	int entryCellX;
	int entryCellY;
	int gunCount;
	int lastY;
	int exitMinX;
	int exitMinY;
	int exitMaxX;
	int exitMaxY;
	int timerSeconds;
	int stage;
	int requestedAnimation;
	int backgroundColor;
	/**
	 * Time at which the last repaintAndPause finished sleeping, used to keep mission frames at
	 * least 80 ms apart.
	 */
	long endTime;
	int viewWidth;
	int viewHeight;
	int playerScreenX;
	/**
	 * Mission number 1 to 5, saved with the records. It rises by one when a mission ends in
	 * success, and both the ending and a game reset set it back to 1.
	 */
	int      mission    = 1;
	byte     directionX = 0;
	byte directionY;
	byte facing;
	byte firstRun;
	/**
	 * Counts ticks after a key release; when updateGame brings it down to 1, walking and turning
	 * stop.
	 */
	byte releaseTimer;
	int lastKey;
	int      animFrame2 = 0, frameCounter = 15, blinkPhase = 0;
	int      bulletX2 = 0;
	int bulletY2;
	int bulletDX;
	int bulletDY;
	int deltaX2;
	int deltaY2;
	byte clearedFlag;
	byte turnDirection;
	/**
	 * Only updateMoveTimer lowers this; values of 2 and up also block walking in updateGame, and 6
	 * or more keeps useTile from running.
	 */
	byte alertLevel;
	byte doorState;
	int guardCount;
	int spottedBy;
	int spotterFrame;
	int moveDirection;
	int cosA;
	int sinA;
	/**
	 * Position in world units, 40 per cell; a cell's centre is cell * 40 + 20, so world 0 to 1359
	 * covers cells 0 to 33.
	 */
	int playerX;
	int playerY;
	int playerCellX;
	int playerCellY;
	/**
	 * View rotation in steps of 15 degrees. updateGame keeps it within 0 to 24, and 24 shows the
	 * same view as 0 because viewScripts[24] copies viewScripts[0].
	 */
	int angle;
	int dirX;
	int dirY;
	int cellOffsetX;
	int cellOffsetY;
	/**
	 * Walking and every fire action need busy to be 0; initLevel clears it.
	 */
	byte busy;
	byte hitFlashTimer;
	byte playerState;
	byte pickupMargin;
	byte fogLevel;
	/**
	 * Set to 1 by showDeath and by a unit turning alert in mission 2. It then stops setAnimation,
	 * makes run() enter gameState 6, and setState reads it as a failed mission.
	 */
	byte actionState;
	byte unitsActive;
	int health;
	int deltaX;
	int deltaY;
	/**
	 * Divides projected depth offsets after a scale of 10, so 15 turns a depth of 30 into 20
	 * screen pixels; loadAssets and initLevel set it to 15.
	 */
	int depthScale;


	// ── Per-slot arrays (47 slots) ───────────────────────────
	int[]  unitX     = new int[47],   unitY    = new int[47];
	/**
	 * All per-slot arrays share the same 47 indices. Level actors start at slot 7; of the lower
	 * slots, 0 holds the planted time bomb, 1 and 2 the two ends of the player's shot, 3 the
	 * grenade, 4 the explosion, and 5 is scratch for projectCell.
	 */
	int[]  unitDX  = new int[47],   unitDY = new int[47];
	int[]  relX    = new int[47],   relY   = new int[47];
	byte[] unitActive    = new byte[47],  hitPoints  = new byte[47];
	byte[] cooldown   = new byte[47];
	int[]  viewX  = new int[47], viewY = new int[47];
	byte[] unitType = new byte[47];
	/**
	 * Indexed [x][y]; x runs to 34 and y to 33. A negative entry marks a cell under a roof and
	 * stores its tile value v as -v-1, which getCell undoes and setCell keeps.
	 */
	byte[][] tileMap  = new byte[35][34];
	/**
	 * Each cell packs the slot numbers plus one of the actors standing on it, 7 bits apiece;
	 * updateUnits fills it each tick and drawScene shifts the entries out as it draws them,
	 * leaving the cell at 0.
	 */
	int[][]  unitGrid  = new int[35][34];
	// ── Images ───────────────────────────────────────────────
	Image   blankImage    = Image.createImage(1,1);
	/**
	 * Slots without a picture hold blankImage; loadImages refills 0 to 51 for each level, while 54
	 * to 56 and 60 to 61 are set up by loadAssets and run().
	 */
	Image[] sprites       = new Image[64];
	/**
	 * Frame sets by actor type: 0 the player, 1 type 1 units, 3 type 3 units and the uniform
	 * frames, 4 type 4 units. drawScene picks a unit's frames with its unitType as the index.
	 */
	Image[][] animationImages = new Image[5][];
	/**
	 * Four equal slices of items.png: the HUD icons of the four weapon slots, also used for pickup
	 * tiles 11 to 13 and for the planted bomb in the scene.
	 */
	Image[] weaponIcons     = new Image[4];
	/**
	 * Indexed by tile id 0 to 99 and filled by loadAssets. A 1 in blockingTiles stops movement, a
	 * 2 in pickupTiles makes useTile act, and a 1 in fragileTiles turns the cell into rubble tile
	 * 61 when a blast lands on it.
	 */
	byte[]  blockingTiles  = new byte[100];
	byte[]  pickupTiles  = new byte[100];
	byte[]  fragileTiles   = new byte[100];
	/**
	 * Four tones built in loadAssets; playSound stops all of them before starting one.
	 */
	Sound[] sounds     = new Sound[4];
	/**
	 * The level as loaded, kept apart from tileMap: pickups are cleared from both, moveCell
	 * restores roofs and doors in tileMap from this copy, and drawScene's floor pass reads value
	 * 39 from it.
	 */
	byte[][] levelMaps = new byte[35][34];
	/**
	 * Facing in steps of 15 degrees, 0 to 23; guards patrol along it and look for the player only
	 * at 0, 6, 12 and 18.
	 */
	byte[] unitHeading = new byte[47];
	/**
	 * Per-slot behaviour mode, changed through setUnitState: 0 patrol, 2 alerted, 4 dead.
	 */
	byte[]  aiMode = new byte[47];
	/**
	 * Per-slot counter: patrol and chase ticks for units, flight ticks and a hit marker for shots,
	 * and 1 after death, which for a soldier means its ammunition still lies beside it.
	 */
	int[] unitTicks       = new int[47];
	/**
	 * Start offset of each explosion frame in explosionData; explosionFrame equal to this array's
	 * length means no explosion is playing.
	 */
	int[] explosionFrames         = {0, 18, 44, 70, 96, 122};
	/**
	 * Corners of the whole 128 by 128 screen, filled as one translucent polygon to tint the
	 * screen.
	 */
	int[] screenCornersX              = {0, 128, 128, 0};
	int[] screenCornersY            = {0, 0, 128, 128};
	// The explosion: per frame a type byte, a count, then per triangle two colour bytes and its points
	byte[] explosionData = {
		0, 2, -1, -125, 0, -6, 6, 22, 31, 31, -1, -125, 0, -6, 6, 34, 25, 25,
		0, 3, -6, 3, 0, -11, 11, 17, 33, 33, -6, 3, 0, -11, 11, 39, 23, 23, -1, 67, 0, -5, 5, 23, 30, 30,
		0, 3, -10, 3, 0, -16, 16, 12, 36, 36, -10, 3, 0, -16, 16, 44, 20, 20, -4, 3, 0, -8, 8, 20, 32, 32,
		0, 3, -61, 3, 0, -19, 19, 9, 37, 37, -61, 3, 0, -19, 19, 47, 19, 19, -8, 3, 0, -9, 9, 19, 32, 32,
		0, 3, 102, 99, 0, -15, 15, 13, 35, 35, 102, 99, 0, -15, 15, 43, 21, 21, -93, 3, 0, -7, 7, 21, 31, 31,
		0, 2, 68, 67, 0, -9, 9, 19, 32, 32, 68, 67, 0, -9, 9, 37, 24, 24
	};
	/**
	 * Index into explosionFrames; a blast sets it to 0 and updateUnits advances it by one per tick
	 * up to the array length.
	 */
	int explosionFrame;
	/**
	 * Screen origin for drawTriangles, set by drawScene from the explosion's projected position.
	 */
	int drawX;
	int drawY;
	/**
	 * Cell of the latest blast; drawScene draws the explosion only while that cell is not under a
	 * roof.
	 */
	int blastCellX;
	int blastCellY;
	boolean bossAlive;

	/**
	 * animationLengths, frameDelays and animationFirstFrame are indexed by animId 0 to 6: frames
	 * in the cycle, delay in ms, and first column in the player's frame set. Walking (1) has two
	 * frames starting at column 3.
	 */
	byte[] animationLengths      = {1, 2, 1, 2, 2, 1, 1};
	/**
	 * All entries are zero, so setAnimation and updateGame set nextFrameTime to the current time.
	 */
	byte[] frameDelays = {
	    0,   0,    0,   0,   0,  0,  0
	};
	byte[] animationFirstFrame = {3, 3, 0, 0, 4, 5, 0};
	/**
	 * Empty until loadAssets builds them: floorQuads, doorPanelsA and doorPanelsB then hold six
	 * quads each, one per angle % 6, as four x,y byte pairs.
	 */
	byte[][][] floorQuads = {};
	byte[][][] doorPanelsA  = {};
	byte[][][] doorPanelsB  = {};
	/**
	 * Filled by loadAssets with 25 entries, one per angle plus a copy of angle 0: the offset from
	 * a cell's screen point to its fence corner.
	 */
	byte[] fenceCornerX   = {};
	byte[] fenceCornerY = {};
	/**
	 * One x,y screen step per angle 0 to 23: how far a fence runs on screen across one cell.
	 */
	byte[][] fenceSteps = {};
	/**
	 * Rounds per weapon slot: 0 the gun fired by fireGun, 1 grenades, 2 time bombs, 3 a tool shown
	 * with no count. -1 marks a slot not available in this mission; nextWeapon skips it, and
	 * changeAmmo clamps a changed count to 0 to 99.
	 */
	byte[] weaponAmmo   = new byte[4];
	int animId;
	int animFrame5;
	int animCounter;
	int hudTimer;
	long nextFrameTime;
	/**
	 * Index into weaponAmmo chosen by nextWeapon; the fire keys act on this slot.
	 */
	int selectedWeapon;
	/**
	 * Raw level bytes from readResource; loadImages drops them before the next level loads.
	 */
	byte[]  levelBytes= new byte[0];
	/**
	 * Entry 1 holds the current level as a 34 * 34 character string that initLevel reads cell by
	 * cell.
	 */
	String[] levelText = {"", ""};
	/**
	 * 361 entries, the sine of 0 to 360 degrees scaled by 4096, filled by initSinTable from
	 * loadAssets and read by sinDeg and cosDeg.
	 */
	int[] sinTable;
	/**
	 * Per-view tables indexed by angle % 6, one entry per 15-degree step within a quarter turn:
	 * floor quads are lifted by floorLift, and blocks are blockWidths by blockHeights pixels.
	 */
	byte[] floorLift      = {14, 17, 19, 19, 18, 15};
	byte[]  blockWidths       = {44, 52, 57, 57, 53, 47};
	byte[]  blockHeights       = {56, 62, 66, 66, 64, 58};
	/**
	 * Left edge of each view's picture inside the sprites[10] strip, the running sum of
	 * blockWidths: 0, then 0 + 44 = 44, then 44 + 52 = 96, and so on. Drawing the strip shifted
	 * left by this inside a clip of blockWidths shows one view.
	 */
	short[] imageOffsets = {0, 44, 96, 153, 210, 263};
	/**
	 * Durations for the four tones made in loadAssets, matching sounds by index.
	 */
	short[] soundLengths = {80, 80, 300, 150};
	/**
	 * wideShiftX, objectShiftY and narrowShiftX move an object's sprite from its cell's script
	 * point for each angle % 6: the wide shift for broad objects, the narrow one for small items.
	 */
	byte[] wideShiftX = {6, 10, 12, 12, 10, 7};
	byte[] objectShiftY = {14, 17, 19, 19, 18, 15};
	byte[] narrowShiftX = {16, 20, 22, 22, 20, 17};
	/**
	 * Replaced in loadAssets by 25 scripts, one per angle 0 to 24, each listing four chars per
	 * visible cell in drawing order.
	 */
	String[] viewScripts = {
	    "","","","","","","","","","","","","","","","","","","",
	    "","","","","",""
	};
	/**
	 * Number of slots in use; initLevel starts it at 7 and adds 1 or 3 per actor while the total
	 * stays below 47.
	 */
	byte unitCount;
	int selectedIndex;
	/**
	 * Index of the first text line shown by drawTextList; resetScroll sets it to 0 for each new
	 * text.
	 */
	int scrollOffset;
	/**
	 * True while a mission is paused behind a menu or briefing; it decides whether Resume appears
	 * and whether the briefing's select key resumes or starts a mission.
	 */
	boolean inGame;
	/**
	 * The Graphics from the first paint; paint keeps drawing with it, and run() and playEnding
	 * draw on it outside paint.
	 */
	Graphics g;
	int shadowColor;
	/**
	 * Vertical jitter of the last hit mark, from -3 to 2.
	 */
	int shakeY;
	/**
	 * Set by setState(6): 1 when the mission ended with actionState 1, else 0. It picks the
	 * banner's colour and text and what the left soft key does.
	 */
	byte missionFailed;
	/**
	 * x,y pairs indexed by animCounter * 2 during the throw animation: counter 0 gives (0, 0) and
	 * counter 1 gives (2, 1), subtracted from the player's draw position.
	 */
	int[] playerOffsets = {0, 0, 2, 1};

    /**
     * Builds the game before the platform calls startApp, so the canvas and its thread are already
     * running when startApp returns.
     */
    public LorreDex_2() 
    {
        System.gc();
        System.out.println("" + Runtime.getRuntime().freeMemory());
        // every sprite slot starts out as the blank 1x1 image
        for (int i = 0; i < sprites.length; i++) sprites[i] = blankImage;

        // Display.getDisplay needs this MIDlet, so it is fetched here inside the constructor.
        display = Display.getDisplay(this);
        // startGame shows a new canvas and starts its run() loop, which does all the loading.
        startGame();
    }

    /**
     * Called only from the constructor. When a canvas already exists, the display is cleared
     * first; each canvas gets its own thread.
     */
    void startGame() {
        if (canvas != null) {
            display.setCurrent(null);
        }
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);

        // The canvas is the Runnable, so its run() is the game loop.
        gameThread = new Thread(canvas);
        gameThread.start();
        System.gc();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    /**
     * Saves settings and progress before the MIDlet ends; setting exiting makes the run() loop
     * stop after its current pass. The menu's quit key and the out-of-memory screen call it as
     * well as the platform.
     */
    protected void destroyApp(boolean b) {
        exiting = true;

        saveRecords();

        display.setCurrent(null);

        notifyDestroyed();
    }

    /**
     * Reads record 1 in the order saveRecords writes it: mission, launchedBefore, introOn,
     * soundOn, gameFinished, difficulty, godMode, hasSave. With no store every field keeps its
     * initial value, and a read that fails part way keeps the values read before it.
     */
    public void loadRecords() {
        try {
            // false means a missing store throws RecordStoreNotFoundException instead of being
            // created.
            recordStore = RecordStore.openRecordStore(recordName, false);
            try {
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);

                mission = dis.readInt();
                launchedBefore = dis.readBoolean();
                introOn = dis.readBoolean();
                soundOn = dis.readBoolean();
                gameFinished = dis.readBoolean();
                difficulty = dis.readInt();
                godMode = dis.readBoolean();

                hasSave = dis.readBoolean();
            } catch (IOException e) {
            } catch (RecordStoreException e) {
            }

            // Reached even when reading the record failed, because the inner catches swallow those
            // errors.
            recordStore.closeRecordStore();

        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Writes the same fields in the same order loadRecords reads them; a new field must be added
     * to both methods at the same position.
     */
    public void saveRecords() {
        int numRecords;
        try {
            // true creates the store on the first save.
            recordStore = RecordStore.openRecordStore(recordName, true);

            numRecords = recordStore.getNumRecords();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                dos.writeInt(mission);

                dos.writeBoolean(launchedBefore);
                dos.writeBoolean(introOn);
                dos.writeBoolean(soundOn);
                dos.writeBoolean(gameFinished);
                dos.writeInt(difficulty);
                dos.writeBoolean(godMode);

                dos.writeBoolean(hasSave);

                byte[] data = bos.toByteArray();
                // A new store has no records, and its first addRecord gets id 1, the id that
                // setRecord here and getRecord in loadRecords use afterwards.
                if (numRecords == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (IOException e) {
            } catch (RecordStoreException e) {
            }

            recordStore.closeRecordStore();

        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Integer square root by Newton's method, starting from n and stopping once a step no longer
     * shrinks the guess; the result is the floor of the root. For n 10 the guesses go 10, 5, 3 and
     * 3 again, so it returns 3.
     */
    int isqrt(int n) {
        if (n < 0) {
            return 0;
        }
        if (n == 0) {
            return 0;
        }
        int x = n;
        while (true) {
            int x1 = (x + n / x) >> 1;
            if (x1 >= x) {
                return x;
            }
            x = x1;
        }
    }

    /**
     * Cell value with any roof marking removed: a stored -1 reads as 0 and -13 as 12, while
     * non-negative values come back unchanged.
     */
    int getCell(int x, int y, byte[][] terrainGrid) {
        int v = terrainGrid[x][y];
        return (v >= 0) ? v : -v - 1;
    }

    /**
     * Same unwrapping as getCell, for a value already read from a map.
     */
    int unwrapCell(int v) {
        return (v >= 0) ? v : -v - 1;
    }

    /**
     * Writes v and keeps the cell's roof marking: a roofed cell holding -13 set to 0 stores -1, so
     * it reads 0 and stays hidden.
     */
    void setCell(int x, int y, byte[][] terrainGrid, int v) {
        if (terrainGrid[x][y] >= 0) {
            terrainGrid[x][y] = (byte) v;
        } else {
            terrainGrid[x][y] = (byte) (-v - 1);
        }
    }

    /**
     * Shots use two adjacent slots, type 8 followed by type -8 (slots 1 and 2 for the player, at +
     * 1 and at + 2 for a guard). Switching off either end switches off its partner, so both ends
     * go together.
     */
    void deactivate(int i) {
        unitActive[i] = 0;
        if (unitType[i] == 8) {
            unitActive[i + 1] = 0;
        } else {
            unitActive[i - 1] = 0;
        }
    }

    /**
     * Puts slot i's world position into the view: the offset from the player is rotated by the
     * view angle, and its depth part is scaled by 10 / depthScale. relX, relY, viewX and viewY are
     * left for drawScene and the contact tests in updateUnits.
     */
    void projectPoint(int i) {
        relX[i] = unitX[i] - playerX;
        relY[i] = unitY[i] - playerY;
        // The 4096 scale is removed by the shift of 12. depthScale must be nonzero, as it divides
        // the depth.
        int angle2 = 360 - (this.angle * 15 + 5);
        // cosA and sinA are shared fields, so any earlier values are overwritten here.
        cosA = cosDeg(angle2);
        sinA = sinDeg(angle2);
        int rx = (cosA * relX[i] - sinA * relY[i]) >> 12;
        int ry = (sinA * relX[i] + cosA * relY[i]) >> 12;

        deltaX2 = rx;
        deltaY2 = ry;
        int screenX = deltaX2;
        // With depthScale 15, a rotated depth of 30 becomes 30 * 10 / 15 = 20.
        int screenY = deltaY2 * 10 / depthScale;

        viewX[i] = screenX;
        viewY[i] = screenY;
    }

    /**
     * Sets the per-tick velocity of slot screenType from the view angle: (0, 32) is rotated and
     * halved by the shift of 13, then scaled toward a Manhattan length of 25 by integer factors.
     * At angle 0 the rotation gives (0, 16); 25 / 16 is 1, so the step stays 16. deltaX2 is used
     * as scratch and loses its old value.
     */
    void computeDir(int screenType) {
        cosA = cosDeg(this.angle * 15);
        sinA = sinDeg(this.angle * 15);

        dirX = 0;
        dirY = 32;
        int dx = (cosA * dirX - sinA * dirY) >> 13;
        int dy = (sinA * dirX + cosA * dirY) >> 13;
        unitDX[screenType] = dx;
        unitDY[screenType] = dy;
        // scale the direction so its Manhattan length is about 25
        if (Math.abs(this.unitDX[screenType]) + Math.abs(this.unitDY[screenType]) < 25) {
            deltaX2 = Math.abs(this.unitDX[screenType]) + Math.abs(this.unitDY[screenType]);
            if (deltaX2 == 0) {
                ++deltaX2;
            }
            deltaX2 = 25 / deltaX2;
            this.unitDX[screenType] = this.unitDX[screenType] * deltaX2;
            this.unitDY[screenType] = this.unitDY[screenType] * deltaX2;
        }
        if (Math.abs(this.unitDX[screenType]) + Math.abs(this.unitDY[screenType]) > 25) {
            deltaX2 = Math.abs(this.unitDX[screenType]) + Math.abs(this.unitDY[screenType]);
            deltaX2 = deltaX2 / 25;
            this.unitDX[screenType] = this.unitDX[screenType] / deltaX2;
            this.unitDY[screenType] = this.unitDY[screenType] / deltaX2;
        }
    }

    /**
     * Builds the full 0 to 360 degree table from the quarter-wave values by symmetry.
     */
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

        // 361 entries so that index 360 is valid; the loop fills 0 to 359, and entry 360 keeps its
        // default 0, which equals sin 360.
        sinTable = new int[361];

        // For i 30, the second quadrant gets sinTable[120] = sin01[60] = 3547, the same as sin 60.
        for (int i = 0; i < 90; i++) {
            sinTable[i] = sin01[i];
            sinTable[90 + i] = sin01[90 - i];
            sinTable[180 + i] = -sin01[i];
            sinTable[270 + i] = -sin01[90 - i];
        }
    }

    /**
     * One wrap in each direction, so deg must lie within -360 to 720; anything further out indexes
     * past the table.
     */
    public int sinDeg(int deg) {
        if (deg < 0) {
            deg += 360;
        }
        if (deg > 360) {
            deg -= 360;
        }
        return sinTable[deg];
    }

    /**
     * Uses cos d = sin(90 - d). Angles above 90 are moved down by 360 so that 90 - deg lands in 0
     * to 360: cos 180 reads index 90 - (180 - 360) = 270, which holds -4096.
     */
    public int cosDeg(int deg) {
        if (deg < 0) {
            deg += 360;
        }
        if (deg > 360) {
            deg -= 360;
        }
        if (deg > 90) {
            deg -= 360;
        }
        return sinTable[90 - deg];
    }

    /**
     * Clears both steering inputs; the fire and weapon keys call it so the player stands still
     * while acting.
     */
    void stopWalking() {
        turnDirection = 0;
        moveDirection = 0;
    }

    /**
     * Returns a 1500-byte buffer whose bytes past the resource's end stay zero. If the resource
     * cannot be found, getResourceAsStream gives null, the read throws, the catch swallows it, and
     * the zero-filled buffer is returned.
     */
    byte[] readResource(String levelseed) {
        byte[] r = null;
        try {
            InputStream is = getClass().getResourceAsStream(levelseed);
            // Level data needs 34 * 34 = 1156 bytes of this 1500-byte buffer. One read may return
            // fewer bytes than the stream holds, so reads go on until the stream ends.
            r = new byte[1500];
            for (int n = 0, k; n < r.length && (k = is.read(r, n, r.length - n)) > 0; n += k) {
            }
            is.close();
        } catch (Exception ex) {
        }
        return r;
    }

    /**
     * Level n comes from the resource "/level" + n. The loop stores byte y * 34 + x at char x * 34
     * + y, and initLevel reads char y * 34 + x, so tileMap[x][y] takes resource byte x * 34 + y:
     * tileMap[2][5] comes from byte 73.
     */
    void loadLevel(int levelseed) {
        levelBytes = readResource("/level" + levelseed);
        char[] chars = new char[34 * 34];
        for (int y = 0; y < 34; y++) {
            for (int x = 0; x < 34; x++) {
                chars[x * 34 + y] = (char) (levelBytes[y * 34 + x]);
            }
        }
        // Each byte becomes one char; initLevel treats chars from '@' (64) up as roofed cells.
        levelText[1] = new String(chars);
    }

	/**
	 * Draws every screen and runs the game thread. It reads and writes the outer MIDlet's fields
	 * both through the game reference and directly; game is the MIDlet passed by startGame, so
	 * both name the same object.
	 */
	class GameCanvas extends FullCanvas implements Runnable {
        private final LorreDex_2 game;

        /**
         * Loads saved settings before anything is drawn, then selects a menu row and sets
         * gameState -1 until run() shows the logo.
         */
        GameCanvas(LorreDex_2 mainMIDlet) {
            game = mainMIDlet;
            System.gc();
            System.out.println("all:" + Runtime.getRuntime().totalMemory());

            game.loadRecords();
            selectMenuItem(0, true);

            setState(-1);
        }

        /**
         * Paints a bordered background into one of the HUD images; initLevel calls it before the
         * health bar and weapon box are drawn on top.
         */
        void drawFrame(Graphics g, int width, int height) {
            g.setColor(0x400602);
            g.fillRect(0, 0, width, height);

            g.setColor(0xae8380);
            g.drawRect(0, 0, width, height);

            g.setColor(0x87534f);
            g.drawRect(1, 1, width - 3, height - 3);

            g.setColor(0x653b00);
            g.drawLine(0, height, width, height);
        }

        /**
         * Sets health from power unless godMode is on, repaints the health image, and starts the
         * death sequence when health reaches 0. Damage and healing from every source pass through
         * here.
         */
        void drawPowerBar(int power) {
            // A large hit can pass a negative value, for example health 6 minus a blast's 10; it
            // is clamped to 0, and values above 38 to 38.
            if (power < 0) {
                power = 0;
            }
            if (power > 38) {
                power = 38;
            }

            // With godMode on, the power argument is ignored and the bar shows the current
            // health.
            if (game.godMode == false) {
                game.health = power;
            }
            // The five coloured steps of a full bar are painted first, then the missing part is
            // covered from the left with the background colour.
            game.powerBarGraphics.setColor(0xf78302);
            game.powerBarGraphics.fillRect(2, 2, 5, 5);
            game.powerBarGraphics.setColor(0xef6804);
            game.powerBarGraphics.fillRect(7, 2, 5, 5);
            game.powerBarGraphics.setColor(0xef5405);
            game.powerBarGraphics.fillRect(12, 2, 5, 5);
            game.powerBarGraphics.setColor(0xe24007);
            game.powerBarGraphics.fillRect(17, 2, 5, 5);
            game.powerBarGraphics.setColor(0xda2808);
            game.powerBarGraphics.fillRect(22, 2, 6, 5);

            game.powerBarGraphics.setColor(0x400602);
            // Maps health 0..38 onto the 26-pixel bar: 175*38 >> 8 = 25, and health 20 gives
            // 3500 >> 8 = 13 pixels left lit.
            int p = 175 * game.health >> 8;
            if (game.health < 38) {
                game.powerBarGraphics.fillRect(2, 2, 26 - p, 5);
            }
            // showDeath sets actionState to 1, so the death sequence starts once however often the
            // bar is drawn at zero.
            if (game.health == 0 && game.actionState != 1) {
                showDeath();
            }
        }

        void changeAmmo(int weapon, int change) {
            // godMode blocks only losses; pickups still add rounds.
            if (game.godMode && change < 0) {
                return;
            }

            // Ammo is clamped to 0..99 so drawNumber never needs more than two digits. The icon
            // redrawn is the one for selectedWeapon, not necessarily the weapon that changed.
            game.weaponAmmo[weapon] += change;
            if (game.weaponAmmo[weapon] < 0) {
                game.weaponAmmo[weapon] = 0;
            }
            if (game.weaponAmmo[weapon] > 99) {
                game.weaponAmmo[weapon] = 99;
            }
            game.weaponGraphics.setColor(0x400602);
            game.weaponGraphics.fillRect(2, 2, 15, 10);

            // A selected slot still at -1, not available this mission, leaves the box empty.
            if (game.weaponAmmo[game.selectedWeapon] < 0) {
                return;
            }

            drawWeaponIcon(game.weaponGraphics, game.selectedWeapon, game.weaponAmmo[game.selectedWeapon], 0, 0);
        }

        /**
         * Draws the weapon picture inside a 15 by 10 clip and, unless slot 3 is selected, its ammo
         * count.
         */
        void drawWeaponIcon(Graphics g, int weaponType, int ammo, int x, int y) {
            g.setClip(x + 2, y + 2, 15, 10);
            g.drawImage(game.weaponIcons[weaponType], x + 2, y + 2, 20);

            // The test is on selectedWeapon, not weaponType, and this return comes before the clip
            // is reset to the full screen.
            if (game.selectedWeapon == 3) {
                return;
            }
            // The digits go at y 6 of the target, whatever y was passed.
            drawNumber(ammo, g, x + 10, 6, false);

            g.setClip(0, 0, 128, 128);

        }

        /**
         * Draws a number of up to two digits from the digit strip sprites[54], shifted left by 3
         * px per digit so the wanted digit sits in a 3 by 5 clip. For 47, the tens clip at x shows
         * the strip drawn at x - 12, and the ones clip at x + 4 shows it drawn at x + 4 - 21.
         */
        void drawNumber(int number, Graphics g, int x, int y, boolean forceDraw) {
            int tens = number / 10;
            // The tens digit is skipped for numbers below 10 unless forceDraw is set. Digits sit
            // 3 pixels apart in sprites[54], and a 3 by 5 clip picks out one of them.
            if (forceDraw || tens > 0) {
                g.setClip(x, y, 3, 5);
                g.drawImage(game.sprites[54], x - 3 * tens, y, 20);
            }
            int ones = number % 10;
            g.setClip(x + 4, y, 3, 5);
            g.drawImage(game.sprites[54], x + 4 - 3 * ones, y, 20);

            g.setClip(0, 0, 128, 128);
        }

        /**
         * Plays the death frame: the player's frames are blanked and frame 0 is replaced by
         * dead.png, one frame is painted, and only then is actionState set to 1, because
         * setAnimation refuses to run once it is 1.
         */
        void showDeath() {

            setAnimation(6);
            serviceRepaints();
            for (int i = 0; i < game.animationImages[0].length; i++) {
                game.animationImages[0][i] = game.blankImage;
            }
            // loadImage returns null if the image fails to load, so frame 0 can be null here.
            game.animationImages[0][0] = loadImage("/dead.png");

            repaintAndPause(0);
            // While gameState is 0, run() sees this on its next pass and switches to the end
            // banner.
            game.actionState = 1;
        }

        /**
         * Starts player animation animationType unless the player is dead. Frames 3 and 5 of the
         * player set are not held together: animations 4 and 5 need amerikai4.png in slot 5, the
         * others amerikai2.png in slot 3, and the slot not needed is set to blankImage.
         */
        void setAnimation(int animationType) {
            if (game.actionState == 1) {
                return;
            }
            if (animationType == 4 || animationType == 5) {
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

            game.animId = animationType;

            // Restarts the cycle from its first frame; updateGame advances animCounter every
            // second tick.
            game.animCounter = game.animFrame5 = 0;
            game.nextFrameTime = System.currentTimeMillis() + game.frameDelays[game.animId];
        }

        /**
         * Returns null on any failure instead of throwing; loads that call Image.createImage
         * directly throw instead.
         */
        Image loadImage(String name) {
            try {
                Image img = Image.createImage(name);
                ++game.loadedImages;
                return img;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Called when the canvas leaves the screen: during a mission it opens the main menu, and
         * setState(1) there also marks the mission hidden, so timed blasts wait and countdown
         * ticks are skipped.
         */
        protected void hideNotify() {
            if (game.gameState == 0) {
                game.missionHidden = true;
                goToMainMenu();
                repaintAndPause(0);
            }
        }

		/**
		 * Resets all per-level state, then builds the map and actor slots for level "mission" from a
		 * 34x34 grid held in levelText[1].
		 */
		public void initLevel()
		{
			// All of level setup sits inside this try, so running out of memory while loading
			// shows gameState 10 instead of ending the game thread.
			try {
			// The title image is dropped to free memory for the level; drawBackground and the
			// question screen then fall back to black.
			game.sprites[61] = null;
			this.game.currentMenu = this.game.mainMenuItems;
			selectMenuItem(0, true);
			// Cancels timed blasts and countdown ticks still pending from the previous level.
			resetTimer();
			// Marks a game as under way, so New Game pressed while it is paused asks before
			// abandoning it.
			this.game.hasSave = true;
			this.game.saveRecords();
			// loadImages clears levelText[1] and levelBytes, so loadLevel must come after it.
			loadImages();
			// The HUD frames are painted before drawPowerBar and changeAmmo draw into them at the
			// end.
			drawFrame(this.game.powerBarGraphics, 30, 9);
			drawFrame(this.game.weaponGraphics, 19, 14);
			this.game.loadLevel(this.game.mission);
			this.game.angle = 6;
			// Uses playerX from before this level; updateViewTransform recomputes these once play
			// starts.
			this.game.playerCellX = (this.game.playerX / 40);
			this.game.playerCellY = (this.game.playerY / 40);
			this.game.cellOffsetX = 24;
			this.game.cellOffsetY = 30;
			// With cellOffsetX 24 and cellOffsetY 30 this gives deltaX -6 and deltaY 0.
			this.game.deltaX = (this.game.cellOffsetX - 30);
			this.game.deltaY = (30 - this.game.cellOffsetY);
			// Must stay nonzero, as projectPoint and updateViewTransform divide by it.
			this.game.depthScale = 15;
			this.game.animFrame2 = 0;
			this.game.frameCounter = 0;
			this.game.directionX = 0;
			// Actor slots start at 7, leaving 0 to 6 for the bomb, shot, grenade, explosion and
			// scratch slots.
			this.game.unitCount = 7;
			this.game.unitsActive = 0;
			// 38 is the full health bar.
			this.game.health = 38;
			// A pickup is taken only when the player stands more than 5 units inside every edge of
			// its cell, offsets 6 to 34.
			this.game.pickupMargin = 5;
			this.game.fogLevel = 0;
			this.game.playerState = 0;
			this.game.hitFlashTimer = 0;
			this.game.busy = 0;
			this.game.releaseTimer = 0;
			this.game.actionState = 0;
			this.game.bulletY2 = 0;
			this.game.bulletDX = 0;
			this.game.bulletDY = 0;
			this.game.blinkPhase = 0;
			this.game.bulletX2 = 0;
			this.game.currentLabel = null;
			this.game.timerText = "";
			this.game.messageTimer = 0;
			this.game.objectiveDone = false;
			this.game.turnDirection = 0;
			this.game.moveDirection = 0;

			for (int i = 0; i < 47; ++i)
			{
				this.game.aiMode[i] = 0;
				this.game.unitHeading[i] = 0;
				this.game.unitTicks[i] = 0;
			}
			this.game.alarmOn = (this.game.missionHidden = false);
			this.game.hasShield = (this.game.timerShown = (this.game.timerTextSet = (this.game.insideBuilding = (this.game.bossAlive = (this.game.wearingUniform = false)))));
			this.game.isReloading = false;

			this.game.selectedWeapon = (this.game.hudTimer = (this.game.animCounter = (this.game.animFrame5 = (this.game.animId = (this.game.lastY = (this.game.gunCount = (this.game.entryCellY = (this.game.entryCellX = (this.game.ammo2 = (this.game.healthPacks = (this.game.lastCellY = (this.game.lastCellX = (this.game.lastPlayerY = (this.game.lastPlayerX = (this.game.frameCount = (this.game.hits = (this.game.bonus = this.game.guardCount = 0)))))))))))))))));

			this.game.mapHeight = Integer.MAX_VALUE;
			this.game.nextFrameTime = 0L;
			// Setting explosionFrame to the frame count means no explosion is playing.
			this.game.explosionFrame = this.game.explosionFrames.length;
			// -1 means none: no animation waits to start, and no spotter frame is fixed yet.
			this.game.spotterFrame = (this.game.requestedAnimation = -1);

			// Hit points per actor by difficulty: normal 2, 3 and 1; easy 1, 2 and 1; hard 3, 4
			// and 3. damageEnemy takes one away per hit.
			byte soldierHitPoints = 2;
			byte officerHitPoints = 3;
			byte dogHitPoints = 1;
			switch (this.game.difficulty)
			{
				case MODE_EASY:
					soldierHitPoints = 1;
					officerHitPoints = 2;
					dogHitPoints = 1;
					break;
				case MODE_HARD:
					soldierHitPoints = 3;
					officerHitPoints = 4;
					dogHitPoints = 3;
			}
			// Clears the fixed slots 0 to 6 so nothing from the last level stays active.
			for (int i = 0; i < this.game.unitCount; ++i)
				this.game.unitActive[i] = 0;
			// x runs in the outer loop, so actors take slots column by column, in order of y
			// within each column.
			for (int x = 0; x < 34; ++x)
				for (int y = 0; y < 34; ++y)
				{
					char c2 = this.game.levelText[1].charAt(y * 34 + x);

					// Chars from '@' (64) up mark a roofed cell whose value is c2 - 64, stored as
					// minus that value minus one to match getCell: 'L' (76) gives value 12, stored
					// as -13.
					int restoreValue = -(c2 - '@') - 1;
					int val = c2 >= '@' ? c2 - '@' : c2;

					// cell values 24..30 place an actor on the map
					if ((val < 24) || (val > 30))
					{
						if (c2 >= '@')
							this.game.levelMaps[x][y] = (this.game.tileMap[x][y] = (byte) restoreValue);
						else
							this.game.levelMaps[x][y] = (this.game.tileMap[x][y] = (byte) c2);
					} else
					{
						// The actor's cell becomes plain floor 0, or -1 if it was roofed, so the
						// map no longer holds the actor code.
						if (c2 >= '@')
							this.game.levelMaps[x][y] = (this.game.tileMap[x][y] = -1);
						else
							this.game.levelMaps[x][y] = (this.game.tileMap[x][y] = 0);
						this.game.unitHeading[this.game.unitCount] = 0;
						// The actor starts at the centre of its cell.
						this.game.unitX[this.game.unitCount] = (x * 40 + 20);
						this.game.unitY[this.game.unitCount] = (y * 40 + 20);

						// Codes 24 to 30 become 1 to 7; cases 1 to 5 set a type, and 6 and 7 leave
						// the slot inactive.
						this.game.unitType[this.game.unitCount] = (byte) (val - 23);

						this.game.unitActive[this.game.unitCount] = 1;
						this.game.aiMode[this.game.unitCount] = 0;

						switch (this.game.unitType[this.game.unitCount])
						{
							// Codes 1 and 2 become TYPE_SOLDIER facing 6 or 0, codes 3 and 4
							// become type 3 with officerHitPoints facing 6 or 0, and code 5
							// becomes type 1. Only the first four add to guardCount.
							case 1:
								this.game.unitType[this.game.unitCount] = TYPE_SOLDIER;
								this.game.hitPoints[this.game.unitCount] = soldierHitPoints;
								this.game.unitHeading[this.game.unitCount] = 6;
								++this.game.guardCount;
								break;
							case 2:
								this.game.unitType[this.game.unitCount] = TYPE_SOLDIER;
								this.game.hitPoints[this.game.unitCount] = soldierHitPoints;
								this.game.unitHeading[this.game.unitCount] = 0;
								++this.game.guardCount;
								break;
							case 3:
								this.game.unitType[this.game.unitCount] = 3;
								this.game.hitPoints[this.game.unitCount] = officerHitPoints;
								this.game.unitHeading[this.game.unitCount] = 6;
								++this.game.guardCount;
								break;
							case 4:
								this.game.unitType[this.game.unitCount] = 3;
								this.game.hitPoints[this.game.unitCount] = officerHitPoints;
								this.game.unitHeading[this.game.unitCount] = 0;
								++this.game.guardCount;
								break;
							case 5:
								this.game.unitType[this.game.unitCount] = 1;
								this.game.hitPoints[this.game.unitCount] = dogHitPoints;
								break;

							default:
								this.game.unitActive[this.game.unitCount] = 0;
						}
						// With probability one half the actor turns round: adding 12 of 24 steps
						// reverses the heading, so code 1 starts at 6 or 18.
						this.game.unitHeading[this.game.unitCount] = ((byte) ((this.game.unitHeading[this.game.unitCount] + 12 * this.game.canvas.randomBelow(2)) % 24));

						this.game.cooldown[this.game.unitCount] = 0;
						// Types 3 and 4 (after remapping) use three slots, the next two tagged 8
						// and -8; others use one. When the bound is hit unitCount stays put, so the
						// next actor overwrites the same slot.
						if ((this.game.unitType[this.game.unitCount] != 3) && (this.game.unitType[this.game.unitCount] != TYPE_SOLDIER))
							if (this.game.unitCount + 1 < 47)
								++this.game.unitCount;
							else
								System.out.println("AI overload");

						else
						{
							// Reserves the next two slots as this guard's shot pair, inactive
							// until it fires.
							this.game.unitType[(this.game.unitCount + 1)] = 8;
							this.game.unitType[(this.game.unitCount + 2)] = -8;
							this.game.unitActive[(this.game.unitCount + 1)] = 0;
							this.game.unitActive[(this.game.unitCount + 2)] = 0;
							if (this.game.unitCount + 3 < 47 - 1)
								this.game.unitCount += 3;
							else
								System.out.println("AI overload");
						}
					}
				}
			System.out.println("AINUM " + this.game.unitCount);
			// Level settings exist only for 1..5; other values keep the earlier start, exit and ammo
			// values.
			switch (this.game.mission)
			{
				// Start and exit are given in cells and converted to world units below; ammo -1
				// marks a weapon slot missing from the mission.
				case 1:
					this.game.backgroundColor = COLOR_GREEN;
					this.game.angle = 6;
					this.game.playerX = 28;
					this.game.playerY = 17;
					this.game.exitMinX = 3;
					this.game.exitMinY = 21;
					this.game.exitMaxX = 5;
					this.game.exitMaxY = 22;
					this.game.weaponAmmo[0] = 30;
					this.game.weaponAmmo[1] = 3;
					this.game.weaponAmmo[2] = 0;
					this.game.weaponAmmo[3] = -1;
					break;
				case 2:
					this.game.backgroundColor = COLOR_ORANGE;
					this.game.angle = 18;
					this.game.playerX = 2;
					this.game.playerY = 3;
					this.game.exitMinX = 33;
					this.game.exitMinY = 2;
					this.game.exitMaxX = 33;
					this.game.exitMaxY = 3;
					this.game.weaponAmmo[0] = 10;
					this.game.weaponAmmo[1] = -1;
					this.game.weaponAmmo[2] = -1;
					this.game.weaponAmmo[3] = -1;
					break;
				case 3:
					this.game.backgroundColor = COLOR_GRAY;
					this.game.angle = 24;
					this.game.playerX = 29;
					this.game.playerY = 3;
					this.game.exitMinX = 18;
					this.game.exitMinY = 0;
					this.game.exitMaxX = 19;
					this.game.exitMaxY = 0;
					this.game.weaponAmmo[0] = 15;
					this.game.weaponAmmo[1] = 0;
					this.game.weaponAmmo[2] = 0;
					this.game.weaponAmmo[3] = -1;
					break;
				case 4:
					this.game.backgroundColor = COLOR_GREEN;
					this.game.angle = 18;
					this.game.playerX = 2;
					this.game.playerY = 8;
					this.game.exitMinX = 11;
					this.game.exitMinY = 31;
					this.game.exitMaxX = 12;
					this.game.exitMaxY = 31;
					this.game.weaponAmmo[0] = 15;
					this.game.weaponAmmo[1] = 0;
					this.game.weaponAmmo[2] = -1;
					this.game.weaponAmmo[3] = -1;
					break;
				case 5:
					this.game.backgroundColor = COLOR_GREEN;
					this.game.angle = 8;
					this.game.playerX = 14;
					this.game.playerY = 28;
					this.game.exitMinX = 5;
					this.game.exitMinY = 31;
					this.game.exitMaxX = 6;
					this.game.exitMaxY = 32;
					this.game.weaponAmmo[0] = 0;
					this.game.weaponAmmo[1] = 0;
					this.game.weaponAmmo[2] = -1;
					this.game.weaponAmmo[3] = -1;
			}

			// godMode replaces the level's ammo with 99 in each of the first three entries.
			if (this.game.godMode)
			{
				this.game.weaponAmmo[0] = 99;
				this.game.weaponAmmo[1] = 99;
				this.game.weaponAmmo[2] = 99;
				// Slot 3 gets 1, which is enough for nextWeapon to offer it.
				this.game.weaponAmmo[3] = 1;
			}

			// Cell to world: mission 1's start cell (28, 17) becomes (1140, 700), the cell's
			// centre.
			this.game.playerX = (this.game.playerX * 40 + 20);
			this.game.playerY = (this.game.playerY * 40 + 20);

			// Missions 3 and 5 start indoors. liftRoof sets insideBuilding, and clearing it again
			// keeps moveCell from putting the roof back when the player first changes cell.
			if ((this.game.mission == 5) || (this.game.mission == 3))
			{
				liftRoof(this.game.playerX / 40, this.game.playerY / 40, true);
				this.game.insideBuilding = false;
			}

			if (this.game.mission == 3)
			{
				// Reseeded from lastTickTime, which does not change, so the draws below repeat
				// each time this mission starts.
				this.game.random = new Random(this.game.lastTickTime);
				// Counts the type-12 cells on the map.
				int n = 0;
				for (int x = 0; x < 34; ++x)
					for (int y = 0; y < 34; ++y)
						if (this.game.getCell(x, y, this.game.tileMap) == 12)
							++n;
				// clear randomly chosen cells of type 12 until five are left
				int found;
				do
				{
					// Picks the found-th remaining type-12 cell in scan order; found drops below
					// zero after the match, so each pass clears one cell. With 8 such cells,
					// passes run with n 8, 7 and 6 and clear three, leaving five.
					found = 1 + randomBelow(n);
					for (int x = 0; x < 34; ++x)
						for (int y = 0; y < 34; ++y)
							if ((this.game.getCell(x, y, this.game.tileMap) == 12) && (--found == 0))
								this.game.setCell(x, y, this.game.tileMap, 0);
				} while (--n > 5);
				// Countdown in seconds: 480 below MODE_HARD, 360 on hard.
				startTimer(this.game.difficulty < MODE_HARD ? 480 : 360);
			}
			this.game.doorState = 0;
			// firstRun is not reset between levels, so directionY is 1 only for the first level of
			// the session.
			if (this.game.firstRun == 0)
			{
				this.game.firstRun = 1;
				this.game.directionY = 1;
			} else
			{
				this.game.directionY = 0;
			}
			// The new mission is running, not paused.
			this.game.inGame = false;
			this.game.facing = 0;
			this.game.frameCounter2 = 0;
			// Draws the full bar and the weapon box for the starting weapon.
			drawPowerBar(this.game.health);
			changeAmmo(this.game.selectedWeapon, 0);
			System.gc();
			// setState(0) comes last, so run() starts updating only once the level is complete; it
			// also clears missionHidden, letting timed actions run.
			this.game.canvas.setState(0);
			System.gc();
			System.out.println("mem(game)" + Runtime.getRuntime().freeMemory());
			} catch (OutOfMemoryError e) {
				// Out of memory shows the restart message screen.
				setState(10);
			}
		}

		/**
		 * Does nothing unless soundOn is set; stops every loaded sound before playing n once. A
		 * bad index or playback failure is swallowed.
		 */
		void playSound(int n)
		{
			if (!this.game.soundOn)
				return;

			try
			{
				for (int k = 0; k < this.game.sounds.length; ++k)
				{
					if (this.game.sounds[k] == null)
						continue;
					this.game.sounds[k].stop();
				}

				if (this.game.sounds[n] != null)
					this.game.sounds[n].play(1);

			}
			catch (Exception e)
			{
			}
		}

        // Type definitions
        private static final byte TYPE_DOG           = 1;
        /**
         * Type of soldiers from level codes 1 and 2; codes 3 and 4 give type 3, which updateUnits
         * handles in the same case.
         */
        private static final byte TYPE_SOLDIER  = 4;

        /**
         * Runs one tick for every slot below unitCount: empties unitGrid, then moves shots, dogs
         * and guards, handles hits and pickups, and records each slot still shown in unitGrid and
         * calls projectPoint for it. updateGame calls it each tick, paint calls it while the end
         * banner shows, and useTile calls it for tiles 18 and 19. Slots on a roofed cell or tile 3
         * are not recorded, so drawScene skips them.
         */
        void updateUnits() {
            for (int i = 0; i < 34; i++) {
                for (int j = 0; j < 34; j++) {
                    game.unitGrid[i][j] = 0;
                }
            }

            // unitsActive ends as 1 only if at least one slot with a nonzero unitActive entry was
            // processed this tick.
            game.clearedFlag = 0;
            game.unitsActive = 0;
            for (int at = 0; at < game.unitCount; at++) {
                if (game.unitActive[at] != 0) {
                    game.unitsActive = 1;//Alive, kicking
                    switch (game.unitType[at]) {
                        case -8:
                        case 8:
                            try {
                                // A negative tile means the shot is under a roof; that, or tile 3,
                                // switches it off below.
                                byte tile = game.tileMap[game.unitX[at] / 40][game.unitY[at] / 40];
                                if (tile >= 0 && tile != 3) {
                                    if (game.unitActive[at] == 1) { // A shot in flight
                                        game.projectPoint(at);
                                        // Slots above 2 are enemy shots; one projected within 10
                                        // of the player's screen position on both axes costs 2
                                        // health.
                                        if (at > 2 && Math.abs(game.viewX[at]) < 10 && Math.abs(game.viewY[at]) < 10) {// A shot at the player hurts him
                                            drawPowerBar(game.health - 2);
                                            game.hitFlashTimer = 3;
                                            if (game.unitTicks[at] == 0) {
                                                // The first close pass only marks unitTicks with a
                                                // nonzero value and keeps the slot alive. A second
                                                // close pass, with unitTicks already nonzero, clears
                                                // it.
                                                game.unitTicks[at] = 48879;
                                                break;
                                            }
                                            game.deactivate(at);
                                            break;
                                        }
                                        // A slot with unitTicks still 0 moves by one velocity
                                        // step; after that it moves by two. unitTicks rises on
                                        // every tick the slot stays in bounds, so only the first
                                        // tick uses the single step.
                                        int step = (game.unitTicks[at] == 0) ? 1 : 2;
                                        // The target point is worked out before the probe below
                                        // moves an enemy shot's far end, and the slot is put there
                                        // afterwards.
                                        int eX = game.unitX[at] + game.unitDX[at] * step;
                                        int eY = game.unitY[at] + game.unitDY[at] * step;
                                        if (game.unitType[at] == -8) {
                                            // An enemy's shot probes the space it travels
                                            int dx = game.unitDX[at] >> 2;
                                            // Example: unitDX 13 probes 3 units at a time, 9 units
                                            // over the three probes.
                                            int dy = game.unitDY[at] >> 2;
                                            if (dx == 0)
                                                dx = 1;
                                            if (dy == 0)
                                                dy = 1;
                                            for (int k = 0; k < 3; k++) {
                                                game.unitX[at] += dx;
                                                game.unitY[at] += dy;
                                                if (checkTile(game.unitX[at] / 40, game.unitY[at] / 40, 0) == 0) {
                                                    game.deactivate(at);
                                                    break;
                                                }
                                            }
                                            game.unitX[at] = eX;
                                            game.unitY[at] = eY;
                                        }
                                        else {
                                            // just move the shot
                                            game.unitX[at] = eX;
                                            game.unitY[at] = eY;
                                        }
                                        // The landing cell is tested with mode 0, so the shot
                                        // picks nothing up.
                                        if (checkTile(game.unitX[at] / 40, game.unitY[at] / 40, 0) == 0) {
                                            game.deactivate(at);//Hit a wall
                                            break;
                                        }
                                        // 1360 is 34 cells of 40; a position outside drops the
                                        // shot.
                                        if (game.unitX[at] >= 0 && game.unitY[at] >= 0
                                                && game.unitX[at] <= 1360 && game.unitY[at] <= 1360) {
                                            // Record the unit in the cell's occupancy list (7 bits per entry)
                                            game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] =
                                            game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] << 7;
                                            // The +1 keeps slot 0 distinct from an empty cell.
                                            // Because unitCount is a byte, at + 1 is at most 127 and
                                            // always fits in 7 bits.
                                            game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] += at + 1;
                                            game.projectPoint(at);
                                            if (game.tileMap[game.unitX[at] / 40][game.unitY[at] / 40] == 8) {
                                                game.deactivate(at);
                                                // run() is called directly, so this blast happens
                                                // within the tick instead of on the timer thread.
                                                new DelayedAction(this, 1, -1, game.unitX[at] / 40 * 40 + 20,
                                                        game.unitY[at] / 40 * 40 + 20).run();
                                                playSound(2);
                                            }
                                            game.unitTicks[at]++;
                                            // Player shots start at unitTicks -1 from fireGun, so
                                            // their first tick moves two steps and their second
                                            // one; they are switched off on the seventh tick in
                                            // bounds, when the count goes from 5 to 6.
                                            if (at <= 2 && game.unitTicks[at] > 5) {//At max distance
                                                game.deactivate(at);
                                            }
                                            break;
                                        }
                                        game.deactivate(at);//OutOfBounds
                                    }
                                    break;
                                }
                                game.deactivate(at);
                                break;
                            } catch (Exception e) {
                                game.deactivate(at);
                                break;
                            }
                        case TYPE_DOG:
                            {
                                // A dog on a roofed cell or tile 3 is neither moved nor recorded,
                                // so it is not drawn.
                                byte tile = game.tileMap[game.unitX[at] / 40][game.unitY[at] / 40];
                                if (tile >= 0 && tile != 3 && game.unitActive[at] != 0) {
                                    // In aiMode 4, or while gameState is 6, the dog does not
                                    // move, but it is still registered in the grid below.
                                    if (game.aiMode[at] != 4 && game.gameState != 6) {
                                        // The cell before the move, to detect a change of cell
                                        // below.
                                        int oldX = game.unitX[at] / 40, oldY = game.unitY[at] / 40;
                                        switch (game.aiMode[at]) {
                                            case 0:
                                                // The dog starts chasing when the player is
                                                // within 150 px on both axes, a square test rather
                                                // than a distance.
                                                if (Math.abs(game.unitX[at] - game.playerX) < 150
                                                        && Math.abs(game.unitY[at] - game.playerY) < 150) {
                                                    setUnitState(at, 2);
                                                }
                                                break;
                                            case 2://Chase
                                                {
                                                    // Each axis moves 4 px toward the player and
                                                    // stops within 8 px. The axes are tested separately,
                                                    // so a dog blocked on one axis can still slide
                                                    // along the other.
                                                    int MIN_ADJACENCY = 8, DOG_SPEED = 4;
                                                    if (game.unitX[at] > game.playerX + MIN_ADJACENCY
                                                            && checkTile((game.unitX[at] - DOG_SPEED) / 40,
                                                            game.unitY[at] / 40, 0) == 1) {
                                                        game.unitX[at] -= DOG_SPEED;
                                                    }
                                                    else if (game.unitX[at] < game.playerX - MIN_ADJACENCY
                                                            && checkTile((game.unitX[at] + DOG_SPEED) / 40,
                                                            game.unitY[at] / 40, 0) == 1) {
                                                        game.unitX[at] += DOG_SPEED;
                                                    }
                                                    if (game.unitY[at] > game.playerY + MIN_ADJACENCY
                                                            && checkTile(game.unitX[at] / 40,
                                                            (game.unitY[at] - DOG_SPEED) / 40, 0) == 1) {
                                                        game.unitY[at] -= DOG_SPEED;
                                                    }
                                                    else if (game.unitY[at] < game.playerY - MIN_ADJACENCY
                                                            && checkTile(game.unitX[at] / 40,
                                                            (game.unitY[at] + DOG_SPEED) / 40, 0) == 1) {
                                                        game.unitY[at] += DOG_SPEED;
                                                    }
                                                    game.unitTicks[at]++;
                                                    // unitTicks counts chase ticks; after 280, the dog
                                                    // resets the count and returns to mode 0.
                                                    if (game.unitTicks[at] > 280) {
                                                        // Chasing for too long, give up
                                                        game.unitTicks[at] = 0;
                                                        setUnitState(at, 0);
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        // moveCell runs only when the dog crosses into a new 40
                                        // px cell.
                                        if ((game.unitX[at] / 40 != oldX) || (game.unitY[at] / 40 != oldY)) {
                                            moveCell(game.unitX[at] / 40, game.unitY[at] / 40, oldX, oldY, 0);
                                        }
                                    }
                                    // The dog is recorded even when dead (aiMode 4), so its body
                                    // is still drawn.
                                    game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] =
                                            game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] << 7;
                                    game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] += at + 1;
                                    game.projectPoint(at); // update position on projection table
                                    // cooldown counts the frames of the hit mark that drawScene
                                    // draws; damageEnemy sets it to 3.
                                    if (game.cooldown[at] > 0) game.cooldown[at]--;
                                    if (game.aiMode[at] != 4 && game.gameState != 6) {
                                        // The dog at the player bites, and steps back
                                        if (Math.abs(game.viewX[at]) < 10 && Math.abs(game.viewY[at]) < 10) {
                                            // viewX and viewY are the dog's rotated offset from
                                            // the player, so the bite happens within a box under
                                            // 10 on each screen axis around the player.
                                            drawPowerBar(game.health - 2);
                                            game.hitFlashTimer = 3;
                                            // Subtracting SCOOT * 4 adds 8, so each axis steps 8
                                            // px away from the player, never toward it.
                                            int SCOOT = -2;
                                            if (game.unitX[at] > game.playerX + 8
                                                    && checkTile((game.unitX[at] - SCOOT * 4) / 40,
                                                    game.unitY[at] / 40, 0) == 1) {
                                                game.unitX[at] -= SCOOT * 4;
                                            }
                                            if (game.unitX[at] < game.playerX - 8
                                                    && checkTile((game.unitX[at] + SCOOT * 4) / 40,
                                                    game.unitY[at] / 40, 0) == 1) {
                                                game.unitX[at] += SCOOT * 4;
                                            }
                                            if (game.unitY[at] > game.playerY + 8
                                                    && checkTile(game.unitX[at] / 40,
                                                    (game.unitY[at] - SCOOT * 4) / 40, 0) == 1) {
                                                game.unitY[at] -= SCOOT * 4;
                                            }
                                            if (game.unitY[at] < game.playerY - 8
                                                    && checkTile(game.unitX[at] / 40,
                                                    (game.unitY[at] + SCOOT * 4) / 40, 0) == 1) {
                                                game.unitY[at] += SCOOT * 4;
                                            }
                                            playSound(3);
                                        }
                                        // The player's shot (slots 1 and 2) hits the dog
                                        if (game.aiMode[at] != 4 && game.unitActive[1] > 0 && game.gameState != 6
                                                && (Math.abs(game.unitX[at] - game.unitX[1]) < 22
                                                && Math.abs(game.unitY[at] - game.unitY[1]) < 30
                                                || Math.abs(game.unitX[at] - game.unitX[2]) < 22
                                                && Math.abs(game.unitY[at] - game.unitY[2]) < 30)) {
                                            damageEnemy(at);
                                            // Contact follows the same two-step rule as the shot's
                                            // near-miss: first mark unit 1, then clear it. The
                                            // break leaves the switch.
                                            if (game.unitTicks[1] == 0) {
                                                game.unitTicks[1] = 48879;
                                                break;
                                            }
                                            game.deactivate(1);
                                        }
                                    }
                                }
                                break;
                            }
                        case 3:
                        case TYPE_SOLDIER:
                            {
                                byte tile = game.tileMap[game.unitX[at] / 40][game.unitY[at] / 40];
                                if (tile >= 0 && tile != 3) {
                                    if (game.aiMode[at] != 4 && game.unitActive[at] == 1 && game.gameState != 6) {
                                        switch (game.aiMode[at]) {
                                            case 0://Patrol
                                                {
                                                    // Patrol along the heading
                                                    int dx = 2 * game.cosDeg(game.unitHeading[at] * 15) >> 12;
                                                    // A step of 2 units along the heading: heading 0
                                                    // gives (2, 0), heading 6 gives (0, 2), and heading
                                                    // 3 gives 2 * 2896 >> 12 = 1 on each axis.
                                                    int dy = 2 * game.sinDeg(game.unitHeading[at] * 15) >> 12;
                                                    if (checkTile((game.unitX[at] + dx) / 40,
                                                            (game.unitY[at] + dy) / 40, 0) == 1) {
                                                        game.unitX[at] += dx;
                                                        game.unitY[at] += dy;
                                                    }
                                                    else {//Cannot move that way, reverse angle
                                                        // A blocked guard turns round by 12 of 24 steps.
                                                        game.unitHeading[at] = (byte) ((game.unitHeading[at] + 12) % 24);
                                                    }
                                                    // A soldier reverses its heading every 120
                                                    // ticks even without hitting a wall.
                                                    if (game.unitType[at] == TYPE_SOLDIER && game.unitTicks[at] > 120) {
                                                        // Turn back
                                                        game.unitHeading[at] = (byte) ((game.unitHeading[at] + 12) % 24);
                                                        game.unitTicks[at] = 0;
                                                    }
                                                    game.unitTicks[at]++;
                                                    // Detection runs only at the four axis headings.
                                                    // Heading 0 checks a 120 px strip toward +x, 12
                                                    // toward -x, 6 toward +y and 18 toward -y, each 60
                                                    // px to either side. Unit 1 is checked only when
                                                    // unitActive[1] is 1.
                                                    if (game.unitHeading[at] == 0) {
                                                        if (Math.abs(game.unitY[at] - game.playerY) < 60
                                                                && game.unitX[at] - game.playerX > -120
                                                                && game.unitX[at] - game.playerX < 0) {
                                                            setUnitState(at, 2);
                                                        }
                                                        if (game.unitActive[1] == 1
                                                                && Math.abs(game.unitY[at] - game.unitY[1]) < 60
                                                                && game.unitX[at] - game.unitX[1] > -120
                                                                && game.unitX[at] - game.unitX[1] < 0) {
                                                            setUnitState(at, 2);
                                                        }
                                                    } else if (game.unitHeading[at] == 12) {
                                                        if (Math.abs(game.unitY[at] - game.playerY) < 60
                                                                && game.unitX[at] - game.playerX > 0
                                                                && game.unitX[at] - game.playerX < 120) {
                                                            setUnitState(at, 2);
                                                        }
                                                        if (game.unitActive[1] == 1
                                                                && Math.abs(game.unitY[at] - game.unitY[1]) < 60
                                                                && game.unitX[at] - game.unitX[1] > 0
                                                                && game.unitX[at] - game.unitX[1] < 120) {
                                                            setUnitState(at, 2);
                                                        }
                                                    } else if (game.unitHeading[at] == 6) {
                                                        if (Math.abs(game.unitX[at] - game.playerX) < 60
                                                                && game.unitY[at] - game.playerY > -120
                                                                && game.unitY[at] - game.playerY < 0) {
                                                            setUnitState(at, 2);
                                                        }
                                                        if (game.unitActive[1] == 1
                                                                && Math.abs(game.unitX[at] - game.unitX[1]) < 60
                                                                && game.unitY[at] - game.unitY[1] > -120
                                                                && game.unitY[at] - game.unitY[1] < 0) {
                                                            setUnitState(at, 2);
                                                        }
                                                    } else if (game.unitHeading[at] == 18) {
                                                        if (Math.abs(game.unitX[at] - game.playerX) < 60
                                                                && game.unitY[at] - game.playerY > 0
                                                                && game.unitY[at] - game.playerY < 120) {
                                                            setUnitState(at, 2);
                                                        }
                                                        if (game.unitActive[1] == 1
                                                                && Math.abs(game.unitX[at] - game.unitX[1]) < 60
                                                                && game.unitY[at] - game.unitY[1] > 0
                                                                && game.unitY[at] - game.unitY[1] < 120) {
                                                            setUnitState(at, 2);
                                                        }
                                                    }
                                                    else {
                                                        setUnitState(at, 0);
                                                    }
                                                    break;
                                                }
                                            case 2://Chase
                                                // A guard in slot at owns slots at + 1 and at + 2
                                                // as its shot pair. Those slots must exist in every
                                                // per-unit array. A new pair starts only when slot
                                                // at + 1 is free and randomBelow(15) returns 0.
                                                if (game.unitActive[at + 1] == 0 && randomBelow(15) == 0) {
                                                    game.unitTicks[at + 1] = game.unitTicks[at + 2] = 0;
                                                    game.unitActive[at + 1] = 1;
                                                    game.unitType[at + 1] = 8;
                                                    game.unitX[at + 1] = game.unitX[at];
                                                    game.unitY[at + 1] = game.unitY[at];
                                                    int dx = game.playerX - game.unitX[at];
                                                    int dy = game.playerY - game.unitY[at];
                                                    // Example: dx 120 and dy 160 give r 200; unitDX
                                                    // becomes (120 << 12) / 200 * 13 >> 12 = 7 and
                                                    // unitDY 10, about 12 units per step.
                                                    int r = game.isqrt(dx * dx + dy * dy);
                                                    // This guard stops the division below from dividing
                                                    // by zero when the target sits exactly on the
                                                    // guard.
                                                    if (r == 0) r = 1;
                                                    // After more than 10 shots with the target beyond
                                                    // 160 px, the guard drops back to patrol. It can
                                                    // still fire this tick if the target is within 320.
                                                    if (r > 160 && game.unitTicks[at] > 10) {
                                                        setUnitState(at, 0);
                                                    }
                                                    if (r < 320) {
                                                        // Aim at the target with fixed-point speed 13
                                                        game.unitDX[at + 1] = (dx << 12) / r * 13 >> 12;
                                                        game.unitDY[at + 1] = (dy << 12) / r * 13 >> 12;
                                                        game.unitActive[at + 2] = 1;
                                                        game.unitType[at + 2] = -8;
                                                        // The far end of the shot line starts one velocity
                                                        // step ahead of the near end.
                                                        game.unitX[at + 2] = game.unitX[at + 1] + game.unitDX[at + 1];
                                                        game.unitY[at + 2] = game.unitY[at + 1] + game.unitDY[at + 1];
                                                        game.unitDX[at + 2] = game.unitDX[at + 1];
                                                        game.unitDY[at + 2] = game.unitDY[at + 1];
                                                        playSound(1);
                                                    } else {
                                                        game.deactivate(at + 1);
                                                    }
                                                    // Counts shots fired while chasing, used with the
                                                    // range test above.
                                                    game.unitTicks[at]++;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Counts down the hit mark, as for dogs.
                                    if (game.cooldown[at] > 0) game.cooldown[at]--;
                                    game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] = game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] << 7;
                                    game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] += at + 1;
                                    game.projectPoint(at); // update position on projection table
                                    // The guard's contact box is smaller than the dog's, 12 by 10
                                    // px.
                                    if (game.aiMode[at] != 4 && game.unitActive[1] > 0 && game.gameState != 6
                                            && (Math.abs(game.unitX[at] - game.unitX[1]) < 12
                                            && Math.abs(game.unitY[at] - game.unitY[1]) < 10
                                            || Math.abs(game.unitX[at] - game.unitX[2]) < 12
                                            && Math.abs(game.unitY[at] - game.unitY[2]) < 10)) {
                                        damageEnemy(at);
                                        if (game.unitTicks[1] == 0) {
                                            game.unitTicks[1] = 48879;
                                        }
                                        else {
                                            game.deactivate(1);
                                        }
                                    }
                                    // unitTicks is reset so this pickup fires once per arrival at
                                    // unitTicks == 1.
                                    if (game.unitType[at] == TYPE_SOLDIER && game.aiMode[at] == 4
                                            && game.unitTicks[at] == 1
                                            && Math.abs(game.unitX[at] - game.playerX) < 10
                                            && Math.abs(game.unitY[at] - game.playerY) < 10) {
                                        game.unitTicks[at] = 0;
                                        // A dead soldier's ammunition gives 2 to 4 rounds for
                                        // weapon slot 0.
                                        changeAmmo(0, 2 + randomBelow(3));
                                    }
                                }
                                break;
                            }
                        case 6:
                            {
                                // explosionFrame advances once per tick and stops at
                                // explosionFrames.length. The tick that reaches the last frame clears
                                // unitActive[4].
                                if (game.explosionFrame < game.explosionFrames.length) {
                                    if (game.explosionFrame == game.explosionFrames.length - 1) {
                                        game.unitActive[4] = 0;
                                    }
                                    game.explosionFrame++;
                                }
                                byte tile = game.tileMap[game.unitX[at] / 40][game.unitY[at] / 40];
                                if (tile >= 0 && tile != 3) {
                                    game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] = game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] << 7;
                                    game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] += at + 1;
                                    game.projectPoint(at);
                                }
                                break;
                            }
                        // The grenade in slot 3. cooldown doubles as its height, since drawScene
                        // raises sprites[41] by it. throwGrenade starts it at cooldown 5 and
                        // hitPoints 0; the ticks then give 10, 7, 4, 1 and -2, and that last one
                        // schedules the blast 1 s later with source 3.
                        case 9:
                            if (game.unitActive[at] == 1) {
                                // The grenade moves only while cooldown is positive; checkTile
                                // mode 2 lets it pass tiles 40, 41, 50 and 51 that stop walkers.
                                if (game.cooldown[at] > 0) {
                                    // Move in the selected direction
                                    if (checkTile((game.unitX[at] + game.unitDX[at]) / 40,
                                            (game.unitY[at] + game.unitDY[at]) / 40, 2) == 1) {
                                        game.unitX[at] += game.unitDX[at];
                                        game.unitY[at] += game.unitDY[at];
                                    }
                                    game.hitPoints[at]++;
                                    if (game.hitPoints[at] < 2) {
                                        // Only the tick on which hitPoints becomes 1 adds 5; every
                                        // later tick subtracts 3. From cooldown 1 and hitPoints 0,
                                        // it goes 6, then 3, then 0, which schedules the action.
                                        game.cooldown[at] += 5;
                                    }
                                    else game.cooldown[at] -= 3;
                                    if (game.cooldown[at] <= 0) {
                                        game.gameTimer.schedule(new DelayedAction(this, 1, 3, game.unitX[at], game.unitY[at]), 1000L);
                                        game.cooldown[at] = 0;
                                    }
                                }
                                byte tile = game.tileMap[game.unitX[at] / 40][game.unitY[at] / 40];
                                if (tile >= 0 && tile != 3) {
                                    game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] = game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] << 7;
                                    game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] += at + 1;
                                    game.projectPoint(at); // update position on projection table
                                }
                            }
                            break;
                        // Type 10 is recorded and projected every tick, with no roof test.
                        case 10:
                            game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] = game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] << 7;
                            game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] += at + 1;
                            game.projectPoint(at); // update position on projection table
                            break;
                        // The planted bomb in slot 0.
                        case 11:
                            {
                                byte tile2 = game.tileMap[game.unitX[at] / 40][game.unitY[at] / 40];
                                if (tile2 >= 0 && tile2 != 3) {
                                    if (game.unitActive[at] != 0) {
                                        game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] = game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] << 7;
                                        game.unitGrid[game.unitX[at] / 40][game.unitY[at] / 40] += at + 1;
                                        game.projectPoint(at); // update position on projection table
                                    }
                                    break;
                                }
                                game.deactivate(at);
                                break;
                            }
                        default:
                            // An unknown type is switched off directly rather than through
                            // deactivate.
                            game.unitActive[at] = 0;
                            break;
                    }
                }
            }
        }

		// Alerts the first guard within range that accepts the alert state.
		void alertNearbyEnemies(int originX, int originY) {
			// Scans all 47 slots for types 3 and 4 within a 120 by 120 box around the origin; it
			// does not look at unitActive, and a unit that refuses (dead, already alerted, or the
			// player in uniform with no alarm) lets the scan go on.
			for (int i = 0; i < 47; ++i) {
				if (game.unitType[i] == 3 || game.unitType[i] == 4) {
					if (Math.abs(originX - game.unitX[i]) < 120 && Math.abs(originY - game.unitY[i]) < 120) {
						if (setUnitState(i, 2)) {
							break;
						}
					}
				}
			}
		}
		
		/**
		 * hitPoints counts remaining hits here. Each hit removes one. At zero or below the unit
		 * gets state 4 and alerts others from its own position; otherwise it gets state 2 with a
		 * cooldown of 3.
		 */
		void damageEnemy(int index) {
			game.hitPoints[index]--;
			if (game.hitPoints[index] <= 0) {
				setUnitState(index, 4);
				// The body's position is the origin, so a kill can draw one guard within 120 units
				// of it.
				alertNearbyEnemies(game.unitX[index], game.unitY[index]);
			} else {
				game.cooldown[index] = 3;
				setUnitState(index, 2);
			}
		}
		
		/**
		 * Returns 1 when the cell can be entered and 0 otherwise. A negative tile id always
		 * blocks. Mode 0 checks blockingTiles only. Mode 1 also handles item cells and tile 3. Mode 2
		 * also passes tiles 50, 51, 40 and 41. Any other mode blocks.
		 */
		int checkTile(int cellX, int cellY, int mode) {
			// Mode 0 serves shots and actors, mode 1 the player's own moves, mode 2 the grenade.
			byte tileId = game.tileMap[cellX][cellY];
			switch (mode) {
			case 0:
				return (tileId >= 0 && game.blockingTiles[tileId] == 0) ? 1 : 0;
			case 1:
				// Walking onto a pickup cell runs useTile, puts playerX and playerY back to the
				// position saved at the end of the last tick, and falls through to the blocking
				// test at the end.
				if (tileId >= 0 && game.pickupTiles[tileId] == 2) {
					game.playerX = cellX;
					game.playerY = cellY;
					useTile();
					game.playerX = game.lastPlayerX;
					game.playerY = game.lastPlayerY;
					break;
				} else if (tileId == 3) {
					// Entering a door cell (tile 3) from outside records the last cell as the
					// entry point, lifts the roof of the building and opens the door cell to
					// floor.
					if (!game.insideBuilding) {
						game.entryCellX = game.lastCellX;
						game.entryCellY = game.lastCellY;
						liftRoof(cellX, cellY, true);
						game.tileMap[cellX][cellY] = 0;
					} else {
						game.tileMap[cellX][cellY] = 0;
					}
					return 1;
				}
				return (tileId >= 0 && game.blockingTiles[tileId] == 0) ? 1 : 0;
			case 2:
				break;
			default:
				return 0;
			} 
			
			if (tileId == 50 || tileId == 51 || tileId == 40 || tileId == 41) {
				return 1;
			}
			return (tileId >= 0 && game.blockingTiles[tileId] == 0) ? 1 : 0;
		}

		/**
		 * Counts alertLevel down by one per tick and sets playerState from it. From 7 it drops to
		 * 6, is forced to 1 and clears at once; from 5 it passes 4, 3 and 2 with playerState 1,
		 * and reaching 1 puts playerState back to 0.
		 */
		void updateMoveTimer() {
			if (game.alertLevel > 0) {
				--game.alertLevel;
			}
			if (game.alertLevel == 6) {
				game.alertLevel = 1;
			}
			if (game.alertLevel == 1) {
				game.playerState = 0;
				game.alertLevel = 0;
			}
			if (game.alertLevel > 1 && game.alertLevel < 5) {
				game.playerState = 1;
			}
		}

		/**
		 * This acts only on a tile with pickupTiles 2 when the offset inside the 40-unit cell is more
		 * than pickupMargin from every edge. With pickupMargin 10, offsets 11 to 29 qualify.
		 */
		void useTile() {
			// Reads the player's cell from playerCellX and playerCellY, set by
			// updateViewTransform.
			byte tileId = game.tileMap[game.playerCellX][game.playerCellY];
			// With pickupMargin 5 from initLevel, offsets 6 to 34 on both axes qualify.
			if (tileId >= 0 && game.pickupTiles[tileId] == 2 && game.cellOffsetX > game.pickupMargin && game.cellOffsetX < 40 - game.pickupMargin
					&& game.cellOffsetY > game.pickupMargin && game.cellOffsetY < 40 - game.pickupMargin) {
				// Tile 35 stays in place, so its message can be shown again.
				if (tileId != 35) {
					// Both maps are cleared, so moveCell, which restores roofs from levelMaps,
					// does not bring the item back.
					game.setCell(game.playerCellX, game.playerCellY, game.tileMap, 0);
					game.setCell(game.playerCellX, game.playerCellY, game.levelMaps, 0);
				}
				switch (tileId) {
				// Tile 7 becomes 6 in both maps and puts the player in uniform, which blocks
				// alerts until the alarm.
				case 7: 
					game.setCell(game.playerCellX, game.playerCellY, game.tileMap, 6);
					game.setCell(game.playerCellX, game.playerCellY, game.levelMaps, 6);
					game.wearingUniform = true;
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
				// Tile 12 adds one time bomb; in mission 3, five of them meet the objective.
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
					if (game.health < 38) {
						drawPowerBar(game.health + 10);
						break;
					}
					// At a health of 38 or more, the tile is put back in tileMap only, so it
					// can still be picked up. levelMaps stays cleared.
					game.tileMap[game.playerCellX][game.playerCellY] = 15;
					break;
				case 18: 
				case 19: 
					// wearingUniform is forced false only for this updateUnits call.
					boolean uniform = game.wearingUniform;
					game.wearingUniform = false;
					updateUnits();
					game.wearingUniform = uniform;
					// In mission 4 taking tile 18 or 19 starts a 15 s countdown that ends in the
					// alarm.
					if (game.mission == 4) {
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
		 * Splits the player position into cell and offset, then rotates the offset from the cell
		 * centre by the view angle plus 5 degrees and scales its depth, giving deltaX and deltaY,
		 * the shift drawScene applies to every cell. At offset (30, 20) the centred offset is (10,
		 * 0) before rotation.
		 */
		void updateViewTransform() {
			game.playerCellX = game.playerX / 40;
			game.playerCellY = game.playerY / 40;
			game.cellOffsetX = game.playerX % 40;
			game.cellOffsetY = game.playerY % 40;
			game.deltaX = game.cellOffsetX - 20;
			game.deltaY = 20 - game.cellOffsetY;
			game.cosA = game.cosDeg(game.angle * 15 + 5);
			game.sinA = game.sinDeg(game.angle * 15 + 5);
			game.deltaX2 = (game.cosA * game.deltaX - game.sinA * game.deltaY) >> 12;
			game.deltaY2 = (game.sinA * game.deltaX + game.cosA * game.deltaY) >> 12;
			game.deltaX = game.deltaX2;
			game.deltaY = game.deltaY2;
			// depthScale must be non-zero. A zero throws ArithmeticException, which run catches,
			// skipping the rest of the frame.
			game.deltaY = game.deltaY * 10 / game.depthScale;
		}

		/**
		 * One game tick: turning, walking with wall sliding, the alert timer, the view transform,
		 * actors, pickups, animation counters and a cell change test. run() calls it only in
		 * gameState 0.
		 */
		void updateGame() {
			if (game.turnDirection == 1) {
				--game.angle;
			}
			if (game.turnDirection == -1) {
				++game.angle;
			}
			// Keeps angle in 0 to 24: -1 becomes 23 and 25 becomes 1, while 24 is kept.
			if (game.angle < 0) {
				game.angle += 24;
			}
			if (game.angle > 24) {
				game.angle -= 24;
			}
			game.cosA = game.cosDeg(game.angle * 15);
			game.sinA = game.sinDeg(game.angle * 15);
			// Forward step: (0, 32) rotated and shifted right by 13, which is 16 units at angle 0.
			// If the full step is blocked, the y part alone is tried, then the x part, so the
			// player slides along walls.
			if (game.moveDirection == 1 && game.busy == 0 && game.alertLevel < 2) {
				game.dirX = 0;
				game.dirY = 32;
				game.deltaX2 = (game.cosA * game.dirX - game.sinA * game.dirY) >> 13;
				game.deltaY2 = (game.sinA * game.dirX + game.cosA * game.dirY) >> 13;
				if (checkTile((game.playerX + game.deltaX2) / 40, (game.playerY + game.deltaY2) / 40, 1) == 1) {
					game.playerX += game.deltaX2;
					game.playerY += game.deltaY2;
				} else if (checkTile(game.playerCellX, (game.playerY + game.deltaY2) / 40, 1) == 1) {
					game.playerY += game.deltaY2;
				} else if (checkTile((game.playerX + game.deltaX2) / 40, game.playerCellY, 1) == 1) {
					game.playerX += game.deltaX2;
				} 
			}
			// Backward uses the same step, subtracted.
			if (game.moveDirection == -1 && game.busy == 0 && game.alertLevel < 2) {
				game.dirX = 0;
				game.dirY = 32;
				game.deltaX2 = (game.cosA * game.dirX - game.sinA * game.dirY) >> 13;
				game.deltaY2 = (game.sinA * game.dirX + game.cosA * game.dirY) >> 13;
				if (checkTile((game.playerX - game.deltaX2) / 40, (game.playerY - game.deltaY2) / 40, 1) == 1) {
					game.playerX -= game.deltaX2;
					game.playerY -= game.deltaY2;
				} else if (checkTile(game.playerCellX, (game.playerY - game.deltaY2) / 40, 1) == 1) {
					game.playerY -= game.deltaY2;
				} else if (checkTile((game.playerX - game.deltaX2) / 40, game.playerCellY, 1) == 1) {
					game.playerX -= game.deltaX2;
				} 
			}
			updateMoveTimer();
			updateViewTransform();
			// An exception from the actor tick is dropped so the rest of the tick still runs.
			try {
				updateUnits();
			} catch (Exception e) {
			} 
			// useTile runs after the actors, on the tick the player arrives in a cell.
			if (game.alertLevel < 6) {
				useTile();
			}
			// Walking forward while turning with turnDirection -1 sums to 0 and counts as idle.
			// Movement cycles animFrame2 through 1..4, skipping 0.
			int motion = game.moveDirection + game.turnDirection;
			if (motion != 0 && game.animFrame2 == 0) {
				game.animFrame2 = 1;
			} else if (motion != 0 && game.animFrame2 > 0) {
				game.animFrame2 = ++game.animFrame2 % 5;
				if (game.animFrame2 == 0) {
					game.animFrame2 = 1;
				}
			} else if (game.directionX == 0) {
				game.animFrame2 = 0;
			}
			// These counters drive blinking and frame choices in drawScene: frameCounter and
			// frameCounter2 run 0 to 39, and blinkPhase and bulletDY toggle between 0 and 1.
			game.frameCounter2 = ++game.frameCounter2 % 40;
			++game.hudTimer;
			game.frameCounter = ++game.frameCounter % 40;
			game.blinkPhase = game.blinkPhase + 1 & 1;
			game.bulletDY = game.bulletDY + 1 & 1;
			game.bulletX2 = ++game.bulletX2 % 20;
			// bulletY2 steps only while bulletX2 is 16 to 19, four ticks in every 20.
			if (game.bulletX2 > 15) {
				game.bulletY2 = ++game.bulletY2 % 4;
			}
			// keyReleased sets 3, so the player stops two ticks after a release; a new press sets
			// 1, which drops to 0 here without stopping anything.
			if (game.releaseTimer > 0) {
				--game.releaseTimer;
			}
			if (game.releaseTimer == 1) {
				game.turnDirection = 0;
				game.moveDirection = 0;
			}
			// Animations advance on every second tick. animFrame5 counts advances since
			// setAnimation, and animCounter is the frame within the cycle.
			if (game.frameCounter % 2 == 0) {
				game.nextFrameTime = System.currentTimeMillis() + game.frameDelays[game.animId];
				++game.animFrame5;
				if (game.animCounter < game.animationLengths[game.animId] - 1) {
					// The throw animation (3) releases the grenade on its first advance.
					if (game.animId == 3 && game.animCounter == 0) {
						throwGrenade();
					}
					++game.animCounter;
				} else if (game.animId == 1) {
					if (game.turnDirection == 0 && game.moveDirection == 0) {
						setAnimation(0);
					} else {
						game.animCounter = 0;
					}
				} else if (game.animId == 4) {
					plantTimeBomb();
					setAnimation(0);
				} else if (game.animId == 5) {
					if (game.animFrame5 < game.animationLengths[game.animId] + 3) {
						--game.animCounter;
					} else {
						if (game.tileMap[game.playerCellX - 1][game.playerCellY] == 51 || game.tileMap[game.playerCellX - 1][game.playerCellY] == 50) {
							if (game.angle >= 2 && game.angle <= 10) {
								game.tileMap[game.playerCellX - 1][game.playerCellY] = 0;
							}
						} else if (game.tileMap[game.playerCellX + 1][game.playerCellY] == 51 || game.tileMap[game.playerCellX + 1][game.playerCellY] == 50) {
							if (game.angle >= 14 && game.angle <= 22) {
								game.tileMap[game.playerCellX + 1][game.playerCellY] = 0;
							}
						} else if (game.tileMap[game.playerCellX][game.playerCellY - 1] == 50 || game.tileMap[game.playerCellX][game.playerCellY - 1] == 51) {
							if (game.angle >= 8 && game.angle <= 16) {
								game.tileMap[game.playerCellX][game.playerCellY - 1] = 0;
							}
						} else if (game.tileMap[game.playerCellX][game.playerCellY + 1] == 50 || game.tileMap[game.playerCellX][game.playerCellY + 1] == 51) {
							if ((game.angle >= 0 && game.angle <= 4) || (game.angle >= 20 && game.angle <= 24)) {
								game.tileMap[game.playerCellX][game.playerCellY + 1] = 0;
							}
						}
						setAnimation(0);
					} 
				} else if (game.animId != 6) {
					setAnimation(0);
				} 
			}
			// lastCellX and lastCellY hold the previous cell, so moveCell runs once per cell
			// change.
			if (game.lastCellX != game.playerCellX || game.lastCellY != game.playerCellY) {
				moveCell(game.playerCellX, game.playerCellY, game.lastCellX, game.lastCellY, 1);
				game.lastCellX = game.playerCellX;
				game.lastCellY = game.playerCellY;
			}
		}

		/**
		 * Plays the ending after mission 5: one last banner frame, then gameState 8 with the
		 * screen tinted, the ending text uncovered one row per frame over 128 frames, and a wait
		 * until the right soft key is held.
		 */
		void playEnding() {
			game.animFrame = 15;
			repaintAndPause(0);
			game.animFrame = 0;
			setState(8);
			game.g.setClip(0, 0, 128, 128);
			// A translucent black fill over the whole screen, drawn straight through the stored g.
			game.directGraphics.fillPolygon(game.screenCornersX, 0, game.screenCornersY, 0, 4, 0x50000000);
			game.animFrame = 0;
			while (game.animFrame < 128) {
				repaintAndPause(1);
				++game.animFrame;
			}
			// isRunning means the key is still held, so a press already released before the test
			// does not count.
			while (!game.isRunning || game.lastKey != -7) {
				repaintAndPause(50);
			}
		}

		/**
		 * The game thread: logo, title and asset loading, then one pass per frame until exiting is
		 * set. gameState 0 runs a tick and the mission checks, gameState 6 plays the ending once
		 * mission 5 is won, and every pass ends with repaintAndPause(10).
		 */
		public void run () {
			repaintAndPause(0);
			try {
				// The logo shows for 1.5 s in gameState 5, then its image is dropped.
				game.sprites[60] = Image.createImage("/logo.png");
			} catch (Exception exception) {}
			setState(5);
			repaintAndPause(1500);
			game.sprites[60] = null;
			try {
				game.sprites[61] = Image.createImage("/title.png");
			} catch (Exception exception) {}
			setState(7);
			// Tables, HUD images, tones and tile properties are built while the title shows.
			loadAssets();
			System.gc();
			System.out.println("mem(run)" + Runtime.getRuntime().freeMemory());
			game.loadedImages = 50;
			repaintAndPause(0);
			// launchedBefore is written to records only at the first launch outside debug mode.
			if (!LorreDex_2.debugMode && !game.launchedBefore) {
				game.launchedBefore = true;
				game.saveRecords();
			}
			game.launchedBefore = true;
			game.g.drawImage(game.sprites[61], 0, 0, 20);
			repaintAndPause(1000);
			setState(1);
			while (!game.exiting) {
				switch (game.gameState) {
				case 0: 
					try {
						updateGame();
						// Keys only request an animation; it starts here on the game thread,
						// between ticks.
						if (game.requestedAnimation >= 0) {
							setAnimation(game.requestedAnimation);
							game.requestedAnimation = -1;
						}
						if (game.actionState == 1)
							setState(6); 
						// The message shows once, on the tick the objective is first met; mission
						// 5 shows none.
						if (checkObjective()) {
							if (!game.objectiveDone && game.mission < 5) {
								showMessage(menuLabels[29]);
							}
							game.objectiveDone = true;
						}
						// The exit ends the level only once the objective is done. Before that, the
						// player is pushed back to the last saved position.
						if (game.playerCellX >= game.exitMinX && game.playerCellX <= game.exitMaxX && game.playerCellY >= game.exitMinY && game.playerCellY <= game.exitMaxY) {
							if (game.objectiveDone) {
								setState(6);
							} else {
								game.playerX = game.lastPlayerX;
								game.playerY = game.lastPlayerY;
								showMessage(menuLabels[36]);
							} 
						}
						// The position at the end of a tick, used to push the player back from an
						// exit and after a pickup test.
						game.lastPlayerX = game.playerX;
						game.lastPlayerY = game.playerY;
					} catch (Exception e) {
					} 
					break;
				case 6: 
					// stage 3 is set by setState(6) when mission 5 ends in success.
					if (game.stage == 3) {
						game.gameFinished = true;
						game.hasSave = false;
						game.isReloading = false;
						// The game restarts at mission 1 with no save.
						game.mission = 1;
						game.saveRecords();
						playEnding();
						game.stage = 0;
						setState(1);
					} 
					break;
				default:
					break;
				} 
				repaintAndPause(10);
			} 
		}

		void resetScroll() {
			scrollOffset = 0;
		}

		/**
		 * Index 0 is help, 1 to 5 the mission briefings, 6 the ending.
		 */
		void showText(int index) {
			resetScroll();
			game.currentText = game.briefingText[index];
		}

		/**
		 * Frees everything from the previous level, then loads the images for the current mission.
		 * It first paints the loading screen for one frame under gameState 11 and then restores
		 * the old state.
		 */
		void loadImages() {
			int prevState = game.gameState;
			game.gameState = 11;
			repaintAndPause(0);
			game.gameState = prevState;
			game.levelBytes = null;
			game.levelText[1] = null;
			game.currentText = null;
			int i;
			// Slots 52 and up keep the digits, HUD images and title.
			for (i = 0; i < 52; ++i) {
				game.sprites[i] = game.blankImage;
			}
			for (i = 0; i < game.animationImages.length; ++i) {
				game.animationImages[i] = null;
			}
			for (i = 0; i < game.weaponIcons.length; ++i) {
				game.weaponIcons[i] = null;
			}
			System.gc();
			System.out.println("mem(post):" + Runtime.getRuntime().freeMemory());
			try {
				Image itemFrames, frames;
				// mission 2 and 4 load animationImages[3]; any other value loads animationImages[4].
				switch (game.mission) {
				// drawScene picks unit frames with unitType as index, so type 3 units draw from
				// animationImages[3], loaded for missions 2 and 4, and type 4 units from
				// animationImages[4], loaded otherwise.
				case 2: 
				case 4: 
					frames = loadImage("/tiszt.png");
					game.animationImages[3] = splitFrames(frames, 7, 10);
					frames = null;
					game.animationImages[3][7] = loadImage("/tiszthal.png");
					game.animationImages[3][8] = loadImage("/tisztlo.png");
					game.animationImages[3][9] = game.animationImages[3][0];
					break;
				default: 
					frames = loadImage("/katonajar.png");
					game.animationImages[4] = splitFrames(frames, 7, 9);
					frames = null;
					game.animationImages[4][7] = loadImage("/katonahal.png");
					game.animationImages[4][8] = loadImage("/katona2.png");
					break;
				} 
				frames = loadImage("/amerikai.png");
				// Player frames: two slices of amerikai.png in a set of 7; slot 5 starts blank for
				// setAnimation to swap in.
				game.animationImages[0] = splitFrames(frames, 2, 7);
				frames = null;
				game.animationImages[0][3] = loadImage("/amerikai2.png");
				game.animationImages[0][4] = loadImage("/amerikai3.png");
				game.animationImages[0][5] = game.blankImage;
				game.animationImages[0][6] = loadImage("/amerikai5.png");

				game.sprites[38] = loadImage("/torony.png");
				game.sprites[44] = loadImage("/fenyofa2.png");

				Image dogFrames = loadImage("/kutya.png");
				game.animationImages[1] = splitFrames(dogFrames, 1, 2);
				game.animationImages[1][1] = loadImage("/kutyahal.png");
				dogFrames = null;

				// Image.createImage throws on failure, unlike loadImage, and the catch at the end
				// then skips every load after it.
				itemFrames = Image.createImage("/items.png");
				game.weaponIcons = splitFrames(itemFrames, 4, 4);
				itemFrames = null;

				game.sprites[5] = loadImage("/egeszseg.png");
				game.sprites[6] = loadImage("/kalyha.png");
				game.sprites[10] = loadImage("/wall4.png");
				game.sprites[27] = loadImage("/dam.png");
				game.sprites[30] = loadImage("/barrel.png");
				game.sprites[31] = loadImage("/robbant.png");
				game.sprites[34] = loadImage("/fogas.png");
				game.sprites[40] = loadImage("/oszlop.png");
				game.sprites[41] = loadImage("/granade.png");
				game.sprites[49] = loadImage("/kovek.png");

				// These two also throw on failure and skip the remaining loads.
				game.sprites[32] = Image.createImage("/oszlop2.png");
				game.sprites[37] = Image.createImage("/tolteny.png");
				if (game.mission == 4 || game.mission == 2) {
					game.sprites[8] = loadImage("/doboz.png");
				}
				if (game.mission == 4) {
					game.sprites[33] = Image.createImage("/fogas2.png");
				} else {
					game.sprites[42] = loadImage("/drotakadaly.png");
					game.sprites[43] = loadImage("/akadaly1.png");
				}
			} catch (Exception exception) {}
		}

		/**
		 * Draws the screen for gameState. The first call keeps its Graphics in g and makes
		 * directGraphics from it, and every call draws through g.
		 */
		public void paint(final Graphics graphics) {
			if (directGraphics == null) {
				g = graphics;
				directGraphics = DirectUtils.getDirectGraphics(graphics);
			}
			// The mission, ending and startup screens paint their own background.
			if (gameState != 0 && gameState != 8 && gameState != -1) {
				drawBackground(g);
			}
			switch (gameState) {
				case 0:
					drawScene(g);
				break;
				case 11:
					drawBackground(g);
					setShadowColor(0, 0, 0);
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
					// Rows start at y 25, one fontHeight apart.
					for (int i = 0; i < currentMenu.length; ++i) {
						int y = 0x19 + i * fontHeight;
						if (currentMenu == extraMenuItems) {
							y += 20;
						}
						// Resume stays blank outside a game, leaving a gap at the top of the list.
						if (!(currentMenu == mainMenuItems && !isInGame() && currentMenu[i] == menuLabels[6])) {
							String s = currentMenu[i];
							// Identity checks pick out the rows that show an on or off value.
							if (s == menuLabels[16]) {
								s += ":" + (introOn ? menuLabels[17] : menuLabels[18]);
							} else if (s == menuLabels[22]) {
								s += ":" + (soundOn ? menuLabels[17] : menuLabels[18]);
							}
							drawMenuRow(g, y);
							if(i==selectedIndex)g.setColor(0,255,0);
							else g.setColor(200, 200, 200);
							setShadowColor(0, 0, 0);
							drawShadowText(g, s, 0x40, y, Graphics.TOP | Graphics.HCENTER);
						}
					}
				break;
				case 2:
					drawButtonLabel(g, menuLabels[20], Graphics.RIGHT);
					drawDialog();
				break;
				case 4:
					// The left soft key resumes a paused game or starts the mission.
					drawButtonLabel(g, inGame ? menuLabels[6] : menuLabels[9], Graphics.LEFT);
					drawButtonLabel(g, menuLabels[5], Graphics.RIGHT);
					// During play with the objective done, the briefing text is replaced by the
					// objective message.
					if (inGame && checkObjective()) {
						setShadowColor(0, 0, 0);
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
					// In mission 2, after being spotted, the player is moved a tenth of the way to
					// the spotting unit each frame: from 100 units away, by 10.
					if (missionFailed == 1 && mission == 2 && health > 0) {
						playerX += (unitX[spottedBy] - playerX) / 10;
						playerY += (unitY[spottedBy] - playerY) / 10;
						updateViewTransform();
					}
					// Actors keep being updated and drawn under the banner; dogs and guards test
					// for gameState 6 and stand still, while shots fly on.
					updateUnits();
					drawScene(g);
					g.setColor(0x3c, 0x3c, 0x3c);
					// The banner opens a little wider each frame, up to a half height of 15
					animFrame += 2;
					// The banner's half height grows by 2 per frame and stops at 15 after eight
					// frames.
					int halfHeight = animFrame < 15 ? animFrame : 15;
					g.setClip(0, 0x40 - halfHeight, 0x80, halfHeight * 2);
					int color = missionFailed == 1 ? 0xff0000 : 0xff00;
					directGraphics.fillPolygon(screenCornersX, 0, screenCornersY, 0, 4, 0x90000000 | color);
					g.setColor(0xff, 0xff, 0xff);
					setShadowColor(0, 0, 0);
					g.setFont(boldFont);
					drawShadowText(g, missionFailed == 1 ? menuLabels[4] : menuLabels[12], 
							64, 0x39, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 0x80, 0x80);
					// While the ending runs, no soft keys are shown.
					if (stage != 3) {
						drawButtonLabel(g, missionFailed == 1 ? menuLabels[34] : menuLabels[27], Graphics.LEFT);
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
				// The ending text: animFrame, raised by playEnding, sets how many rows are
				// uncovered.
				case 8:
					setShadowColor(0, 0, 0);
					g.setColor(255, 255, 255);
					g.setFont(boldFont2);
					g.setClip(0, 0, 128, animFrame);
					for (int i = 0; i < currentText.length; ++i) {
						drawShadowText(g, currentText[i], 64, 15 + i * 10, Graphics.TOP | Graphics.HCENTER);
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
					setShadowColor(0, 0, 0);
					g.setColor(255, 255, 255);
					g.setFont(boldFont);
					drawShadowText(g, questionText, 64, 64, Graphics.TOP | Graphics.HCENTER);
				break;
				default:
				break;
			}
		}
		/**
		 * Scrolls the help text; up and down also answer to keys 2 and 8 (codes 50 and 56), and
		 * the right soft key returns to the menu.
		 */
		void helpKeyPressed(final int i) {
			switch (i) {
				case -2:
				case 56:
					// Five lines are visible, so scrollOffset never passes currentText.length - 5;
					// drawTextList relies on this to stay in range.
					if (scrollOffset + 5 < currentText.length) {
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
		/**
		 * Briefing keys: select starts the mission through initLevel, or resumes one that was
		 * paused.
		 */
		void briefingKeyPressed(final int i) {
			switch (i) {
				case -2:
					if (scrollOffset + 5 < currentText.length) {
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
				// Returning to a paused game also sets the main menu back for the next pause.
				case 53:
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
		/**
		 * Wraps item round the list, then moves off the hidden Resume row in the direction of
		 * travel.
		 */
		void selectMenuItem(int item, final boolean forwards) {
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
		/**
		 * Menu keys. The right soft key quits from the main menu and goes back from the options
		 * menu; select acts on the row by comparing it with menuLabels entries by identity.
		 */
		public void menuKeyPressed(final int i) {
			switch (i) {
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
						// New Game goes to the briefing of the saved mission; it asks first only
						// when a game is also paused.
						if(hasSave) {
							if(inGame) {
								questionText = menuLabels[24];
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
						selectMenuItem(0, true);
					} else if(currentMenu[selectedIndex] == menuLabels[22]) {
						// Saved at once, so the choice survives a quit.
						soundOn = !soundOn;
						LorreDex_2.this.saveRecords();
					} else if(currentMenu[selectedIndex] == menuLabels[46]) {
						questionText = menuLabels[47];
						setState(9);
					}
					break;
				case -2:
				case 56:
					selectMenuItem(selectedIndex + 1, true);
					break;
				case -1:
				case 50:
					selectMenuItem(selectedIndex - 1, false);
					break;
				default:
					break;
			}
		}
		/**
		 * Key handling during a mission. Keys only set steering flags or requestedAnimation, which
		 * updateGame and run() then act on.
		 */
		public void gameKeyPressed(final int i) {
			switch (i) {
				case -7:
					// The mission stays paused behind the menu, so Resume appears.
					inGame = true;
					goToMainMenu();
					break;
				case -6:
					LorreDex_2.this.stopWalking();
					nextWeapon();
					break;
				case -5:
				case 53:
					switch (selectedWeapon) {
						case 0:
							if (busy == 0 && weaponAmmo[0] > 0) {
								fireGun();
							}
							LorreDex_2.this.stopWalking();
						break;
						case 1:
							// A grenade can be thrown only once the last one has landed, shown by
							// slot 3's cooldown being 0.
							if (busy == 0 && weaponAmmo[1] > 0 && cooldown[3] == 0) {
								requestedAnimation = 3;
							}
							LorreDex_2.this.stopWalking();
						break;
						case 2:
							// Time bombs cannot be planted in mission 3, where weaponAmmo[2]
							// counts the bombs found for the objective; planting also needs slot
							// 0's cooldown at 0.
							if (busy == 0 && mission != 3 && weaponAmmo[2] > 0 && cooldown[0] == 0) {
								requestedAnimation = 4;
							}
							LorreDex_2.this.stopWalking();
						break;
						case 3:
							if (busy == 0) {
								requestedAnimation = 5;
								LorreDex_2.this.stopWalking();
							}
						break;
						default:
						break;
					}
				break;
				case -4:
				case 54:
					requestedAnimation = 1;
					// turnDirection 1 lowers angle in updateGame.
					turnDirection = 1;
					break;
				case -3:
				case 52:
					requestedAnimation = 1;
					turnDirection = -1;
					break;
				case -2:
				case 56:
					requestedAnimation = 1;
					moveDirection = -1;
					break;
				case -1:
				case 50:
					requestedAnimation = 1;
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
			// A fresh press cancels any stop still pending from a release.
			releaseTimer = 1;
		}
		/**
		 * Opens the main menu at its first selectable row.
		 */
		void goToMainMenu() {
			currentMenu = mainMenuItems;
			selectMenuItem(0, true);
			setState(1);
		}
		// Draws a small scroll arrow; 16 marks the upper one, 32 the lower one
		void drawArrow(Graphics graphics, int x, int y, int direction) {
			// 16 and 32 match Graphics.TOP and Graphics.BOTTOM. Each arrow is a slice of a 30 px
			// circle, clipped to a 10 by 5 box.
			x--;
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
		void drawHitMark(int x, int y) {
			// Offsets run from -3 to 2; the four copies sit 6 px apart with their flips set so
			// they mirror one another.
			int offsetX = -3 + randomBelow(6);
			shakeY = -3 + randomBelow(6);
			int left = x + offsetX;
			int top = y + shakeY;
			g.setClip(left, top, 128, 128);
			g.drawImage(sprites[27], left, top, Graphics.TOP | Graphics.LEFT);
			directGraphics.drawImage(sprites[27], left + 6, top, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			directGraphics.drawImage(sprites[27], left + 6, top + 6, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
			directGraphics.drawImage(sprites[27], left, top + 6, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
		}
		/**
		 * A grey rounded bar behind one menu row.
		 */
		void drawMenuRow(Graphics graphics, int y) {
			graphics.setFont(boldFont);
			graphics.setColor(100, 100, 100);
			graphics.fillRoundRect(17, y + 2, 94, fontHeight - 4, 7, 7);
			graphics.setColor(60, 60, 60);
			graphics.drawRoundRect(17, y + 2, 93, fontHeight - 4, 7, 7);
		}
		// Shows up to five lines from scrollOffset, with arrows when more text lies above or below
		void drawTextList(String[] lines, int x, int y, int height) {
			// Lines are drawn at y + 20 plus 12 per line, anchored at their bottom, in the colour
			// that was set on entry.
			int color = g.getColor();
			g.setFont(plainFont);
			boolean upHeld = isRunning && (lastKey == 50 || lastKey == -1);
			boolean downHeld = isRunning && (lastKey == 56 || lastKey == -2);
			if (scrollOffset > 0) {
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
			g.setColor(color);
			y += 20;
			for (int line = 0; line < lines.length && line < 5; line++) {
				drawShadowText(g, lines[line + scrollOffset], x, y + line * lineSpacing, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		/**
		 * A panel from y 23 to 117, with its title in a menu bar at the top of the screen and the
		 * current text inside.
		 */
		void drawDialog() {
			int top = 25;
			g.setColor(80, 80, 80);
			g.fillRoundRect(3, top - 2, 122, 94, 20, 20);
			g.setColor(140, 140, 140);
			g.fillRoundRect(5, top, 118, 90, 20, 20);
			g.setFont(boldFont);
			setShadowColor(0, 0, 0);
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
			drawTextList(currentText, 10, top + 5, 80);
		}
		/**
		 * Soft key labels go in the bottom corners: left when anchor has Graphics.LEFT set, else
		 * right.
		 */
		void drawButtonLabel(Graphics graphics, String s, int anchor) {
			graphics.setColor(200, 200, 200);
			setShadowColor(0, 0, 0);
			graphics.setFont(boldFont2);
			if ((anchor & Graphics.LEFT) != 0) {
				drawShadowText(graphics, s, 2, 127, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				drawShadowText(graphics, s, 126, 127, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		/**
		 * The title image shows only behind the menu and only while it is still loaded.
		 */
		void drawBackground(Graphics graphics) {
			if (gameState == 1 && sprites[61] != null) {
				graphics.drawImage(sprites[61], 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
			}
		}
		/**
		 * Packs the three components into 0xRRGGBB.
		 */
		void setShadowColor(int red, int green, int blue) {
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
		 * Fills a four-point quad as the triangles (0, 1, 2) and (2, 3, 0), offset by (x, y).
		 */
		void fillQuad(int x, int y, int index, byte[][][] quads, int color) {
			directGraphics.fillTriangle(x + quads[index][0][0], y + quads[index][0][1], x + quads[index][1][0], y + quads[index][1][1],
					x + quads[index][2][0], y + quads[index][2][1], color);
			directGraphics.fillTriangle(x + quads[index][2][0], y + quads[index][2][1], x + quads[index][3][0], y + quads[index][3][1],
					x + quads[index][0][0], y + quads[index][0][1], color);
		}
		/**
		 * Outlines the same kind of quad with four lines.
		 */
		void drawQuad(int x, int y, int index, byte[][][] quads, int color) {
			g.setColor(color);
			g.drawLine(x + quads[index][0][0], y + quads[index][0][1], x + quads[index][1][0], y + quads[index][1][1]);
			g.drawLine(x + quads[index][1][0], y + quads[index][1][1], x + quads[index][2][0], y + quads[index][2][1]);
			g.drawLine(x + quads[index][2][0], y + quads[index][2][1], x + quads[index][3][0], y + quads[index][3][1]);
			g.drawLine(x + quads[index][3][0], y + quads[index][3][1], x + quads[index][0][0], y + quads[index][0][1]);
		}

      /**
       * Draws one frame: it clears the 128 by 128 screen, runs three passes over the current
       * angle's script around the player's cell, then draws the HUD and messages. It also counts
       * down hitFlashTimer and messageTimer and empties unitGrid, so a call changes state as well
       * as the picture.
       */
      public void drawScene(Graphics g) {
         int triX1 = 0;
         int triY1 = 0;
         int triX2 = 0;
         int triY2 = 0;
         g.setColor(game.backgroundColor);
         g.fillRect(0, 0, 128, 128);
         // hitFlashTimer counts down once per drawn frame. While it is positive and actionState is
         // 0, the shaken mark is drawn over the player.
         if (game.hitFlashTimer > 0) {
            game.hitFlashTimer--;
         }

         int idx;
         int dx;
         int dy;
         // angle indexes viewScripts directly, and angle % 6 indexes the per-angle offset tables,
         // so floorLift, blockHeights, blockWidths, imageOffsets, wideShiftX, objectShiftY and narrowShiftX
         // each need at least six entries.
         // Level value 39 gets its own full pass before any tile or item, so these quads always
         // lie under everything drawn in the next pass.
         for(idx = 0; idx < game.viewScripts[game.angle].length(); idx += 4) {
            // Each script entry is four chars: the cell offsets dx and dy from the player's cell
            // (code minus 32), then screen x (code minus 64) and screen y (code minus 32). A char
            // of code 35 gives an offset of 3.
            dx = game.viewScripts[game.angle].charAt(idx) - 32;
            dy = game.viewScripts[game.angle].charAt(idx + 1) - 32;
            // x may reach 34 because tileMap is 35 wide; y stays below 34.
            if (game.playerCellX + dx > -1 && game.playerCellX + dx < 35 && game.playerCellY + dy > -1 && game.playerCellY + dy < 34) {
               byte levelVal = game.levelMaps[game.playerCellX + dx][game.playerCellY + dy];
               // The per-view tables repeat every quarter turn, six steps of 15 degrees.
               int angleIndex = game.angle % 6;
               if (levelVal == 39) {
                  g.setClip(0, 0, 128, 128);
                  this.fillQuad(game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.floorLift[angleIndex], angleIndex, game.floorQuads, -10461088);
               }
            }
         }

         for(idx = 0; idx < game.viewScripts[game.angle].length(); idx += 4) {
            dx = game.viewScripts[game.angle].charAt(idx) - 32;
            dy = game.viewScripts[game.angle].charAt(idx + 1) - 32;
            if (game.playerCellX + dx > -1 && game.playerCellX + dx < 35 && game.playerCellY + dy > -1 && game.playerCellY + dy < 34) {
               byte tileVal = game.tileMap[game.playerCellX + dx][game.playerCellY + dy];
               int angleIndex = game.angle % 6;
               // A roofed cell is drawn as a full block whatever it holds, so its contents stay
               // hidden until liftRoof removes the marking.
               if (tileVal < 0) {
                  g.setClip(game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.blockHeights[angleIndex] - game.deltaY, game.blockWidths[angleIndex], game.blockHeights[angleIndex]);
                  // Anchor 36 is BOTTOM | LEFT, as in most draws here. The clip limits the sprite
                  // to blockWidths by blockHeights pixels for this angle.
                  g.drawImage(game.sprites[10], game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.imageOffsets[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 33 - game.deltaY, 36);
               } else {
                  switch(tileVal) {
                  case 1:
                  case 2:
                  case 3:
                  case 36:
                     triX2 = game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX;
                     triY2 = game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.blockHeights[angleIndex] - game.deltaY;
                     // The clip shows one view of the sprites[10] strip; see imageOffsets.
                     g.setClip(triX2, triY2, game.blockWidths[angleIndex], game.blockHeights[angleIndex]);
                     g.drawImage(game.sprites[10], game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.imageOffsets[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 33 - game.deltaY, 36);
                     // Tile 3 also fills two quads, from doorPanelsA and doorPanelsB, at the
                     // clip origin.
                     if (tileVal == 3) {
                        this.fillQuad(triX2, triY2, angleIndex, game.doorPanelsA, -16756736);
                        this.fillQuad(triX2, triY2, angleIndex, game.doorPanelsB, -16756736);
                     }
                     break;
                  case 4:
                  case 5:
                     // Tile 4 takes its base point from the script a quarter turn on (6 of 24
                     // steps) and tile 5 from the current one. For fenceSteps the roles swap: tile 4
                     // uses the current angle and tile 5 the angle three quarters on.
                     int triBlend = tileVal == 4 ? (game.angle + 6) % 24 : game.angle;
                     int triIdx = tileVal == 4 ? game.angle % 24 : (game.angle + 18) % 24;
                     int baseX = game.viewScripts[triBlend].charAt(idx + 2) - 64 - game.deltaX + game.fenceCornerX[triBlend];
                     int baseY = game.viewScripts[triBlend].charAt(idx + 3) - 32 - game.deltaY - game.fenceCornerY[triBlend];
                     g.setClip(0, 0, 128, 128);
                     g.setColor(30, 30, 30);
                     // Three parallel lines 10 px apart run from the base point to the point
                     // displaced by fenceSteps[triIdx].
                     g.drawLine(baseX, baseY - 5, baseX - game.fenceSteps[triIdx][0], baseY - game.fenceSteps[triIdx][1] - 5);
                     g.drawLine(baseX, baseY - 15, baseX - game.fenceSteps[triIdx][0], baseY - game.fenceSteps[triIdx][1] - 15);
                     g.drawLine(baseX, baseY - 25, baseX - game.fenceSteps[triIdx][0], baseY - game.fenceSteps[triIdx][1] - 25);
                     // End posts are added where a fence run stops: tile 4 checks the cell at y -
                     // 1, tile 5 the cell at x + 1.
                     if (tileVal == 4 && game.tileMap[game.playerCellX + dx][game.playerCellY + dy - 1] != 4 || tileVal == 5 && game.tileMap[game.playerCellX + dx + 1][game.playerCellY + dy] != 5) {
                        g.setClip(baseX - 5 - game.fenceSteps[triIdx][0], baseY - 32 - game.fenceSteps[triIdx][1], 10, 32);
                        g.drawImage(game.sprites[40], baseX - game.fenceSteps[triIdx][0], baseY + 30 - game.fenceSteps[triIdx][1], 33);
                     }

                     // The post at the base point is drawn for every fence cell.
                     g.setClip(baseX - 5, baseY - 32, 10, 32);
                     g.drawImage(game.sprites[40], baseX, baseY + 30, 33);
                     break;
                  case 6:
                  case 7:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(game.sprites[34], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.wideShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     // A mirrored copy 8 px to the right (-56 against -64) completes the object.
                     game.directGraphics.drawImage(game.sprites[34], game.viewScripts[game.angle].charAt(idx + 2) - 56 + game.wideShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36, DirectGraphics.FLIP_HORIZONTAL);
                     if (tileVal == 7) {
                        g.setClip(game.viewScripts[game.angle].charAt(idx + 2) - 64 - 8 - game.deltaX + game.narrowShiftX[angleIndex], game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.objectShiftY[angleIndex] - game.deltaY - 41, 23, 41);
                        g.drawImage(game.sprites[33], game.viewScripts[game.angle].charAt(idx + 2) - 64 - 8 + game.narrowShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     }
                     break;
                  case 8:
                     g.setClip(game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX + game.narrowShiftX[angleIndex], game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.objectShiftY[angleIndex] - 21 - game.deltaY, 13, 21);
                     g.drawImage(game.sprites[30], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.narrowShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 9:
                  case 10:
                  case 14:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(game.sprites[37], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.narrowShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 11:
                  case 12:
                  case 13:
                     g.setClip(game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX + game.narrowShiftX[angleIndex], game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.objectShiftY[angleIndex] - game.deltaY - 11, 15, 12);
                     // Tiles 11, 12 and 13 map to weaponIcons 1, 2 and 3.
                     g.drawImage(game.weaponIcons[1 + tileVal - 11], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.narrowShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 15:
                     g.setClip(game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX + game.narrowShiftX[angleIndex], game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.objectShiftY[angleIndex] - game.deltaY - 20, 25, 20);
                     g.drawImage(game.sprites[5], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.narrowShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 18:
                  case 19:
                     g.setClip(game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX + game.narrowShiftX[angleIndex], game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.objectShiftY[angleIndex] - game.deltaY - 16, 19, 16);
                     g.drawImage(game.sprites[8], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.narrowShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 20:
                     g.setClip(game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX + game.narrowShiftX[angleIndex], game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.objectShiftY[angleIndex] - game.deltaY - 40, 11, 40);
                     g.drawImage(game.sprites[6], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.narrowShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 34:
                  case 53:
                  case 59:
                     g.setClip(0, 0, 128, 128);
                     // The mirrored half sits 24 px right of the first, -40 against -64.
                     g.drawImage(game.sprites[44], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.wideShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     game.directGraphics.drawImage(game.sprites[44], game.viewScripts[game.angle].charAt(idx + 2) - 40 + game.wideShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36, DirectGraphics.FLIP_HORIZONTAL);
                     break;
                  case 40:
                  case 41:
                     triX1 = game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX + game.narrowShiftX[angleIndex];
                     triY1 = game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.objectShiftY[angleIndex] - game.deltaY;
                     g.setClip(triX1, triY1 - 64, 22, 64);
                     // sprites[32] is then drawn over its upper part.
                     g.drawImage(game.sprites[40], triX1, triY1, 36);
                     g.setClip(triX1 - 6, triY1 - 49 - 14, 22, 14);
                     g.drawImage(game.sprites[32], triX1 - 6, triY1 - 49, 36);
                     break;
                  case 49:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(game.sprites[38], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.wideShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     // The mirrored half sits 20 px right of the first, -44 against -64.
                     game.directGraphics.drawImage(game.sprites[38], game.viewScripts[game.angle].charAt(idx + 2) - 44 + game.wideShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36, DirectGraphics.FLIP_HORIZONTAL);
                     break;
                  case 50:
                  case 51:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(game.sprites[42], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.narrowShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 52:
                     g.setClip(game.viewScripts[game.angle].charAt(idx + 2) - 64 - game.deltaX + game.wideShiftX[angleIndex], game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.objectShiftY[angleIndex] - game.deltaY - 37, 41, 37);
                     g.drawImage(game.sprites[43], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.wideShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 58:
                     g.setClip(0, 0, 128, 128);
                     g.drawImage(game.sprites[49], game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.wideShiftX[angleIndex] - game.deltaX, game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex], 36);
                     break;
                  case 61:
                     g.setClip(0, 0, 128, 128);
                     triX2 = game.viewScripts[game.angle].charAt(idx + 2) - 64 + game.wideShiftX[angleIndex] - game.deltaX;
                     triY2 = game.viewScripts[game.angle].charAt(idx + 3) - 32 - game.deltaY - game.objectShiftY[angleIndex];
                     g.drawImage(game.sprites[31], triX2, triY2, 36);
                     // Rubble left by a blast, mirrored 12 px to the right.
                     game.directGraphics.drawImage(game.sprites[31], triX2 + 12, triY2, 36, DirectGraphics.FLIP_HORIZONTAL);
                  }
               }

               // a cell may hold several items, packed as 7-bit ids; they are shifted out one by one
               if (game.unitGrid[game.playerCellX + dx][game.playerCellY + dy] > 0) {
                  int id = 0;

                  while(game.unitGrid[game.playerCellX + dx][game.playerCellY + dy] > 0) {
                     // The last slot recorded sits in the low bits and is drawn first, so slots
                     // recorded earlier in updateUnits are drawn over later ones.
                     id = game.unitGrid[game.playerCellX + dx][game.playerCellY + dy] & 127;
                     --id;
                     int offsetX = game.viewX[id];
                     int offsetY = game.viewY[id];
                     if (game.unitActive[id] != 0) {
                        // Type 6 goes through drawTriangles only while tileMap at (blastCellX, blastCellY)
                        // is non-negative.
                        if (game.unitType[id] == 6) {
                           // drawX and drawY move drawTriangles' origin to the explosion.
                           game.drawX = game.playerScreenX + offsetX - 3 + 5;
                           game.drawY = game.viewHeight - offsetY - 38 - 5;
                           g.setClip(0, 0, 128, 128);
                           if (game.tileMap[game.blastCellX][game.blastCellY] >= 0) {
                              drawTriangles(game.explosionData, g, 0, null, game.explosionFrame);
                           }
                        } else if (game.unitType[id] != -8) {
                           // Type 8 draws a line from item id to item id + 1, so an item of this
                           // type needs a following entry in viewX and viewY.
                           if (game.unitType[id] == 8) {
                              g.setClip(0, 0, 128, 128);
                              g.setColor(255, 255, 0);
                              // Slots 1 and 2 are the player's shot; other shot pairs are drawn
                              // with a different offset.
                              if (id <= 2) {
                                 g.drawLine(game.playerScreenX + offsetX - 33 + 34, game.viewHeight - offsetY - 30, game.playerScreenX + game.viewX[id + 1] - 32 + 33, game.viewHeight - game.viewY[id + 1] - 30);
                              } else {
                                 g.drawLine(game.playerScreenX + offsetX - 32 + 30 - 9 + 17, game.viewHeight - offsetY - 18 - 16 - 13, game.playerScreenX + game.viewX[id + 1] - 32 + 30 - 9 + 17, game.viewHeight - game.viewY[id + 1] - 18 - 16 - 13);
                              }

                              // Once unitTicks[id] equals 48879, the line is still drawn this frame
                              // and then the item is passed to deactivate.
                              if (game.unitTicks[id] == 48879) {
                                 game.deactivate(id);
                              }
                           } else if (game.unitType[id] == 9) {
                              // The grenade's shadow stays at ground level while the sprite is
                              // raised by cooldown, its height.
                              int markX = game.playerScreenX + offsetX - 3;
                              int markY = game.viewHeight - offsetY - 38;
                              g.setClip(0, 0, 128, 128);
                              g.setColor(0);
                              g.fillRoundRect(markX, markY - 2, 5, 3, 30, 30);
                              g.drawImage(game.sprites[41], markX, markY - game.cooldown[id], 36);
                           } else if (game.unitType[id] == 11) {
                              // The planted bomb uses the time bomb's weapon icon.
                              int w = game.weaponIcons[2].getWidth();
                              int h = game.weaponIcons[2].getHeight();
                              g.setClip(game.playerScreenX + offsetX - w / 2, game.viewHeight - offsetY - 18 - h, w, h);
                              g.drawImage(game.weaponIcons[2], game.playerScreenX + offsetX - w / 2, game.viewHeight - offsetY - 18, 36);
                           } else if (game.unitType[id] == 10) {
                              g.setClip(game.playerScreenX + offsetX - 8, game.viewHeight - offsetY - 18 - 19, 17, 19);
                              g.drawImage(game.animationImages[0][0], game.playerScreenX + offsetX - 8, game.viewHeight - offsetY - 18, 36);
                              g.setClip(game.playerScreenX + offsetX - 8, game.viewHeight - offsetY - 18 - 17 - 17, 17, 17);
                              g.drawImage(game.animationImages[0][6], game.playerScreenX + offsetX - 8, game.viewHeight - offsetY - 18 - 17, 36);
                           } else if (game.unitsActive > 0) {
                              // The unit's heading against the view angle, in 0 to 23; absAngle
                              // folds it to 0 to 12. View angle 0 against heading 12 gives -18,
                              // folded to 6, and animAngle becomes 24 - 18 = 6.
                              int animAngle = (game.angle - game.unitHeading[id] - 6) % 24;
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
                              // A patrolling guard picks one of three frame pairs by absAngle and
                              // alternates within the pair on hudTimer; the middle range is
                              // mirrored when animAngle is 12 or less.
                              if (game.aiMode[id] == 0) {
                                 switch(game.unitType[id]) {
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
                                       animIndex = game.hudTimer % 2;
                                    } else if (absAngle >= 4 && absAngle <= 9) {
                                       if (animAngle <= 12) {
                                          animFrame2 = 5;
                                          animIndex = game.hudTimer % 2;
                                          animDir = 1;
                                       } else {
                                          animFrame2 = 5;
                                          animIndex = game.hudTimer % 2;
                                       }
                                    } else if (absAngle >= 10 && absAngle <= 12) {
                                       animFrame2 = 0;
                                       animIndex = game.hudTimer % 2;
                                    }
                                    break;
                                 case 4:
                                    if (absAngle >= 0 && absAngle <= 3) {
                                       animFrame2 = 0;
                                       animIndex = game.hudTimer % 2;
                                    } else if (absAngle >= 4 && absAngle <= 9) {
                                       if (animAngle <= 12) {
                                          animFrame2 = 2;
                                          animIndex = game.hudTimer % 2;
                                          animDir = 1;
                                       } else {
                                          animFrame2 = 2;
                                          animIndex = game.hudTimer % 2;
                                       }
                                    } else if (absAngle >= 10 && absAngle <= 12) {
                                       animFrame2 = 4;
                                       animIndex = game.hudTimer % 2;
                                    }

                                    animRepeats = 0;
                                    animOffset = 0;
                                 }
                              } else if (game.aiMode[id] == 2) {
                                 switch(game.unitType[id]) {
                                 case 1:
                                    if (game.hudTimer % 2 == 1) {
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

                                 // While mission is 2, the item at index spottedBy keeps the
                                 // first frame chosen here. spotterFrame has to be made negative
                                 // again before that item's frame can change.
                                 if (game.mission == 2 && id == game.spottedBy) {
                                    if (game.spotterFrame < 0) {
                                       game.spotterFrame = animFrame2;
                                    }

                                    animFrame2 = game.spotterFrame;
                                 }
                              } else if (game.aiMode[id] == 4) {
                                 switch(game.unitType[id]) {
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

                              // The frame is column animFrame2 + animIndex of the unit type's set.
                              int frameWidth = game.animationImages[game.unitType[id]][animFrame2 + animIndex].getWidth();
                              int frameHeight = game.animationImages[game.unitType[id]][animFrame2 + animIndex].getHeight();
                              // The clip is the frame's own size, centred on x with >> 1, with its
                              // bottom at viewHeight - 18 - offsetY to match the anchor-36 draw
                              // below.
                              g.setClip(game.playerScreenX + offsetX - (frameWidth >> 1), game.viewHeight - 18 - offsetY - frameHeight, frameWidth, frameHeight);
                              game.directGraphics.drawImage(game.animationImages[game.unitType[id]][animFrame2 + animIndex], game.playerScreenX + offsetX - (frameWidth >> 1), game.viewHeight - 18 - offsetY, 36, animDir != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0);
                              if (game.cooldown[id] > 0) {
                                 drawHitMark(game.playerScreenX + offsetX - 11 + 10, game.viewHeight - 50 - offsetY);
                              }

                              // A dead soldier's unpicked ammunition is drawn beside it while
                              // unitTicks is 1.
                              if (game.unitType[id] == 4 && game.aiMode[id] == 4 && game.unitTicks[id] == 1) {
                                 g.setClip(game.playerScreenX + offsetX - 21, game.viewHeight - 18 - offsetY - 14, 16, 14);
                                 g.drawImage(game.sprites[37], game.playerScreenX + offsetX - 21, game.viewHeight - 18 - offsetY, 36);
                              }
                           }
                        }
                     }

                     // Shifting the packed value down uses it up, so the cell reads 0 after this
                     // loop. unitGrid must be refilled before the next call, or its items are
                     // not drawn again.
                     game.unitGrid[game.playerCellX + dx][game.playerCellY + dy] = game.unitGrid[game.playerCellX + dx][game.playerCellY + dy] >> 7;
                  }
               }

               // The player is drawn when the player's cell's own entry comes up. Entries after it
               // in the script overdraw the player, and earlier ones lie beneath.
               if (dx == 0 && dy == 0 && game.busy == 0 && (game.directionX == 0 || game.actionState == 1)) {
                  int animCol = 0;
                  // The player is hidden while gameState is 6, mission is 2, actionState is 1 and
                  // health is still positive.
                  if (game.gameState != 6 || game.mission != 2 || game.actionState != 1 || game.health <= 0) {
                     int shiftX = 0;
                     int shiftY = 0;
                     // During the throw the player shifts by playerOffsets, chosen by animCounter.
                     if (game.animId == 3) {
                        shiftX = game.playerOffsets[game.animCounter * 2];
                        shiftY = game.playerOffsets[game.animCounter * 2 + 1];
                     }

                     int animCol2 = game.animationFirstFrame[game.animId] + game.animCounter;
                     Image[] img = game.animationImages[0];
                     int manipulation = 0;
                     int width;
                     int height;
                     // In uniform the player uses the uniform frame set: column 9 to stand, 7 when
                     // dead, columns 0 and 1 to walk.
                     if (game.wearingUniform) {
                        img = game.animationImages[3];
                        if (game.animId == 0) {
                           animCol2 = 9;
                        } else if (game.animId == 6) {
                           animCol2 = 7;
                        } else if (game.animId == 1) {
                           animCol2 = game.animCounter;
                        }

                        width = img[animCol2].getWidth();
                        height = img[animCol2].getHeight();
                     } else {
                        if (game.animCounter == -1) {
                           animCol2 = game.animationFirstFrame[0];
                        }

                        // Walking alternates column 3 and column 3 flipped: animationFirstFrame[1]
                        // is 3 and animationLengths[1] is 2.
                        if (game.animId == 1 && game.animCounter == 1) {
                           manipulation = DirectGraphics.FLIP_HORIZONTAL;
                           animCol2 = game.animationFirstFrame[game.animId];
                        } else if (game.animId == 3) {
                           animCol2 = game.animationFirstFrame[0];
                        } else if (game.animId == 6) {
                           animCol2 = 0;
                        }

                        width = game.animationImages[0][animCol2].getWidth();
                        height = game.animationImages[0][animCol2].getHeight();
                        g.setClip(0, 0, 128, 128);
                        // Anchor 33 is BOTTOM | HCENTER. Without the uniform, frame 6 is drawn
                        // first, behind the body, while idle, walking or in the cutting
                        // animation's -1 phase; during the throw the throw frame takes that place.
                        if (game.animId == 1 || game.animId == 0 || game.animId == 5 && game.animCounter == -1) {
                           g.drawImage(img[6], game.playerScreenX - shiftX + 1, game.viewHeight - 18 - height - shiftY, 33);
                        } else if (game.animId == 3) {
                           g.drawImage(img[game.animationFirstFrame[3] + game.animCounter], game.playerScreenX - shiftX - 1, game.viewHeight - 18 - height + 4 - shiftY, 33);
                        }
                     }

                     g.setClip(game.playerScreenX - width / 2 - shiftX, game.viewHeight - 18 - height - shiftY, width, height);
                     game.directGraphics.drawImage(img[animCol2], game.playerScreenX - shiftX, game.viewHeight - 18 - shiftY, 33, manipulation);
                  }

                  if (game.hitFlashTimer > 0 && game.actionState == 0) {
                     drawHitMark(game.playerScreenX - 11 + 5, game.viewHeight - 45);
                  }
               }
            }
         }

         // The HUD sprites use anchor 24 (TOP | RIGHT) at x 128, inside a clip of viewWidth by
         // viewHeight.
         g.setClip(0, 0, game.viewWidth, game.viewHeight);
         g.drawImage(game.sprites[55], 128, 0, 24);
         g.drawImage(game.sprites[56], 128, 9, 24);
         if (game.timerShown && game.timerTextSet) {
            // The message is green while timerSeconds exceeds 15 and red otherwise.
            if (game.timerSeconds > 15) {
               g.setColor(0, 255, 0);
            } else {
               g.setColor(255, 0, 0);
            }

            this.setShadowColor(0, 0, 0);
            g.setFont(LorreDex_2.boldFont);
            this.drawShadowText(g, game.timerText, 2, 2, 20);
         }

         if (game.messageTimer > 0) {
            this.setShadowColor(0, 0, 0);
            g.setColor(255, 255, 255);
            g.setFont(LorreDex_2.boldFont);
            this.drawShadowText(g, game.currentLabel, 64, 126, 33);
            if (game.messageTimer > 0) {
               --game.messageTimer;
            } else {
               game.messageTimer = 0;
            }
         }

         // The alarm text blinks between red 127 and 255 with the parity of frameCounter.
         if (game.alarmOn) {
            g.setColor(127 + game.frameCounter % 2 * 128, 0, 0);
            this.setShadowColor(0, 0, 0);
            g.setFont(LorreDex_2.boldFont);
            this.drawShadowText(g, LorreDex_2.menuLabels[35], 2, 2, 20);
         }

         if (game.mission == 3 && game.weaponAmmo[2] < 5 && !game.isReloading) {
            // The count passed is 5 - weaponAmmo[2], so a weaponAmmo[2] of 2 passes 3. Nothing is drawn
            // once it reaches 5.
            this.drawWeaponIcon(g, 2, 5 - game.weaponAmmo[2], 30, -2);
         }

      }

        /**
         * Fires the player's shot: slot 1 at the player and slot 2 one direction step ahead, both
         * moving with the view angle's velocity. While slot 1 is still in flight the call returns
         * at once.
         */
        void fireGun() {
            if (game.unitActive[1] == 1) {
                return;
            }
            if (game.weaponAmmo[0] > 0) {
                changeAmmo(0, -1);
            }
            game.unitActive[1] = 1;
            game.unitType[1] = 8;
            game.unitX[1] = game.playerX;
            game.unitY[1] = game.playerY;
            game.computeDir(1);

            game.unitActive[2] = 1;
            game.unitType[2] = -8;
            // Slot 2 starts offset from slot 1 by unitDX[1] and unitDY[1], which are read
            // after computeDir(1) has run.
            game.unitX[2] = game.unitX[1] + game.unitDX[1];
            game.unitY[2] = game.unitY[1] + game.unitDY[1];
            game.computeDir(2);
            // -1 makes the first tick move two steps; see updateUnits.
            game.unitTicks[1] = game.unitTicks[2] = -1;
            playSound(0);
        }

        void plantTimeBomb() {
            if (game.weaponAmmo[2] > 0) {
                changeAmmo(2, -1);
            }
            if (game.weaponAmmo[2] == 0) {
                nextWeapon();
            }
            game.unitType[0] = 11;
            game.unitX[0] = game.playerX;
            game.unitY[0] = game.playerY;
            game.unitActive[0] = 1;
            // The blast position is taken now, so the blast lands where slot 0 was placed even if
            // the player moves during the 3 s delay.
            game.gameTimer.schedule(new GameCanvas.DelayedAction(this, 1, 0, game.unitX[0], game.unitY[0]), 3000L);
        }

        void drawTriangles(byte[] data, Graphics g, int param, Image image, int frameIndex) {
            int pos = game.explosionFrames[frameIndex];
            int count = data[pos + 1];
            pos += 2;
            g.translate(game.drawX, game.drawY);
            for (int t = 0; t < count; t++) {
                // Two bytes of packed colour nibbles and point count, then the x and y coordinates
                int n = data[pos + 1] & 0xf;
                int red = (data[pos] >>> 4 & 0xf) << 4;
                int green = (data[pos] & 0xf) << 4;
                int blue = (data[pos + 1] >>> 4 & 0xf) << 4;
                game.directGraphics.fillTriangle(data[pos + 2], data[pos + 2 + n], data[pos + 2 + 1], data[pos + 2 + n + 1], data[pos + 2 + 2], data[pos + 2 + n + 2], 0xff000000 | (red << 16) | (green << 8) | blue);
                pos += 2 + n * 2;
            }

            g.translate(-game.drawX, -game.drawY);
        }

        void nextWeapon() {
            int start = game.selectedWeapon;
            // Steps to the next slot whose weaponAmmo entry is not -1, wrapping to 0. If every other
            // slot is -1, it comes back to the start slot.
            do {
                game.selectedWeapon++;
                if (game.selectedWeapon >= game.weaponAmmo.length) {
                    game.selectedWeapon = 0;
                }
            } while (game.weaponAmmo[game.selectedWeapon] == -1 && game.selectedWeapon != start);
            // Slot 2 is skipped while mission is 3, unless it is the only slot left.
            if (game.selectedWeapon == 2 && game.mission == 3 && start != 2) {
                nextWeapon();
            }
            changeAmmo(game.selectedWeapon, 0);
        }

        void throwGrenade() {
            if (game.weaponAmmo[1] > 0) {
                changeAmmo(1, -1);
            }
            if (game.weaponAmmo[1] == 0) {
                nextWeapon();
            }
            game.hitPoints[3] = 0;
            game.cooldown[3] = 5;
            game.unitActive[3] = 1;
            game.unitType[3] = 9;
            game.unitX[3] = game.playerX;
            game.unitY[3] = game.playerY;
            game.computeDir(3);
        }

        public int randomBelow(int limit) {
            return Math.abs(game.random.nextInt()) % limit;
        }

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
                if (canvas.game.missionHidden) {
                    // Retry later; countdown ticks are dropped meanwhile
                    if (action != 3) {
                        canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, sourceIndex, tx, ty), 1000L);
                    }
                    return;
                }
                switch (action) {
                    case 1: // '\001'
                        canvas.game.unitX[4] = tx;
                        canvas.game.unitY[4] = ty;
                        canvas.game.unitType[4] = 6;
                        canvas.game.unitActive[4] = 1;

                        // Cells are 40 px wide. tx/ty are overwritten with cell indices, and
                        // blastCell later relies on that through tileMap[tx][ty].
                        int stx = tx /= 40;
                        int sty = ty /= 40;

                        canvas.game.blastCellX = stx;
                        canvas.game.blastCellY = sty;

                        if (canvas.game.fragileTiles[canvas.game.getCell(tx, ty, canvas.game.tileMap)] == 1) {
                            canvas.game.setCell(tx, ty, canvas.game.tileMap, 61);
                        }

                        canvas.game.explosionFrame = 0;
                        int n = 0;
                        for (int x = stx - 1; x <= stx + 1; x++) {
                            for (int y = sty - 1; y <= sty + 1; y++) {
                                if (canvas.game.getCell(x, y, canvas.game.tileMap) == 8) {
                                    canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, x * 40 + 20, y * 40 + 20), 300L);
                                    n = 1;
                                }
                                blastCell(sourceIndex, x, y);
                            }
                        }
                        if (sourceIndex == 0 || sourceIndex == 3) {
                            canvas.game.unitActive[sourceIndex] = 0;
                            canvas.alertNearbyEnemies(canvas.game.unitX[sourceIndex], canvas.game.unitY[sourceIndex]);
                        }
                        if (sourceIndex >= 0) {
                            canvas.playSound(2);
                        }
                        break;
                    case 3: // '\003'
                        canvas.game.timerSeconds--;
                        if (canvas.game.timerSeconds <= 0) {
                            canvas.game.timerSeconds = 0;
                            if (canvas.game.mission == 4) {
                                canvas.game.timerShown = false;
                                canvas.game.alarmOn = true;
                                for (int i = 0; i < 47; i++) {
                                    if (canvas.game.unitActive[i] != 0 && (canvas.game.unitType[i] == 3 || canvas.game.unitType[i] == 4) && canvas.game.levelMaps[canvas.game.unitX[i] / 40][canvas.game.unitY[i] / 40] >= 0) {
                                        canvas.setUnitState(i, 2);
                                    }
                                }
                            } else if (canvas.game.mission == 3) {
                                if (canvas.game.godMode) {
                                    canvas.showDeath();
                                }
                                // The blasts cover an 8x8 block from the player's cell -4 to +3, clipped
                                // to the cells inside the border (a blast reaches the cells around
                                // it), each delayed 500 ms plus randomBelow(500).
                                for (int y = canvas.game.playerCellY - 4; y < canvas.game.playerCellY + 4; y++) {
                                    for (int x = canvas.game.playerCellX - 4; x < canvas.game.playerCellX + 4; x++) {
                                        if (x > 0 && x < 33 && y > 0 && y < 33) {
                                            canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, 1, -1, x * 40 + 20, y * 40 + 20), 500 + canvas.randomBelow(500));
                                        }
                                    }
                                }
                                canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, 4), 3000L);
                            }
                        }
                        int m = canvas.game.timerSeconds / 60;
                        int s = canvas.game.timerSeconds % 60;
                        canvas.game.timerText = (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
                        canvas.game.timerTextSet = true;
                        break;
                    case 4: // '\004'
                        if (canvas.game.actionState != 1) {
                            canvas.showDeath();
                        }
                        break;
                }
            }

            boolean blastCell(int source, int x, int y) {
                int cell = canvas.game.getCell(x, y, canvas.game.tileMap);
                if (cell == 22 && source == 0) {
                    canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, x * 40 + 20, y * 40 + 20), 100L);
                    canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, (x + 1) * 40 + 20, y * 40 + 20), 200L);
                    canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, (x - 1) * 40 + 20, y * 40 + 20), 300L);
                    canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, x * 40 + 20, (y + 1) * 40 + 20), 400L);
                    canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, -1, x * 40 + 20, (y - 1) * 40 + 20), 500L);

                } else if (cell == 36 && source == 0) {
                    // Cell 36 blasts the same cell again with source 0, so it can trigger further
                    // reactions.
                    canvas.game.gameTimer.schedule(new GameCanvas.DelayedAction(canvas, action, source, x * 40 + 20, y * 40 + 20), 100L);
                } else if (cell == 34 && source == 0) {
                    canvas.game.tileMap[tx][ty] = 0;
                    canvas.game.tileMap[x][y] = 35;
                }
                for (int k = 0; k < 47; k++) {
                    if (canvas.game.unitActive[k] != 0 && (canvas.game.unitType[k] == 1 || canvas.game.unitType[k] == 3 || canvas.game.unitType[k] == 4) && x == canvas.game.unitX[k] / 40 && y == canvas.game.unitY[k] / 40) {
                        canvas.setUnitState(k, 4);
                    }
                }
                if (x == canvas.game.playerCellX && y == canvas.game.playerCellY) {
                    canvas.drawPowerBar(canvas.game.health - 10);
                }
                return false;
            }
        }

		void setState(int s) {
			// Countdown ticks and blasts wait while no mission is on screen.
			missionHidden = s != 0;
			switch (s) {
				case 2:
					showText(0);
				break;
				case 4:
					showText(mission);
				break;
				case 8:
					showText(6);
				break;
				case 6:
					// The banner opens from nothing; a dead or spotted player failed the mission.
					animFrame = 0;
					missionFailed = (byte) (actionState == 1 ? 1 : 0);
					// Completing the last mission makes run() play the ending.
					if (missionFailed == 0 && mission == 5) {
						stage = 3;
					}
				break;
				default:
				break;
			}
			// Set last, so the paint and the key handlers never see the new state before what it shows.
			gameState = s;
		}
		void repaintAndPause(int ms) {
			repaint();
			serviceRepaints();
			// The game's speeds count frames, and the phone took about 80 ms to draw a mission
			// frame; the host draws far faster, so a mission frame lasts at least that long.
			if (gameState == 0 || gameState == 6) {
				ms = (int) Math.max(ms, endTime + 80 - System.currentTimeMillis());
			}
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
			endTime = System.currentTimeMillis();
		}
		protected void keyPressed(int key) {
			lastKey = key;
			isRunning = true;
			switch (gameState) {
				case 0:
					gameKeyPressed(key);
				break;
				case 1:
					menuKeyPressed(key);
				break;
				case 2:
					helpKeyPressed(key);
				break;
				case 4:
					briefingKeyPressed(key);
				break;
				case 6:
					// While the ending plays, run() waits in playEnding() instead.
					if (stage == 3 || (key != -6 && key != -7)) {
						break;
					}
					// A completed mission moves the saved progress on, so New Game continues there.
					if (missionFailed == 0) {
						++mission;
						saveRecords();
					}
					if (key == -7) {
						goToMainMenu();
					} else if (missionFailed == 1) {
						initLevel();
					} else {
						setState(4);
					}
				break;
				case 9:
					if (key == -6 && questionText == menuLabels[24]) {
						inGame = false;
						setState(4);
						break;
					}
					if (key == -6) {
						// Resetting the progress ends a game in progress too.
						inGame = false;
						mission = 1;
						hasSave = false;
						saveRecords();
					}
					if (key == -6 || key == -7) {
						setState(1);
					}
				break;
				case 10:
					if (key == -7) {
						destroyApp(true);
					}
				break;
				default:
				break;
			}
		}
		protected void keyReleased(int key) {
			isRunning = false;
			// Walking and turning stop two frames later, unless another press comes first.
			if (gameState == 0) {
				releaseTimer = 3;
			}
		}
		/**
		 * Unit modes: 0 patrol, 2 alerted, 4 dead. A dead unit takes no new mode, and while the
		 * player wears the uniform no unit is alerted until the alarm sounds.
		 */
		boolean setUnitState(int unit, int state) {
			if (aiMode[unit] == 4 || aiMode[unit] == state || (state == 2 && wearingUniform && !alarmOn)) {
				return false;
			}
			aiMode[unit] = (byte) state;
			// A dead soldier's weapon lies beside it (unitTicks 1) until it is picked up.
			unitTicks[unit] = state == 4 ? 1 : 0;
			if (state == 2 && mission == 2) {
				// Being spotted fails the stealth mission; the banner pans to this unit.
				spottedBy = unit;
				showMessage(menuLabels[32]);
				actionState = 1;
			}
			return true;
		}
		// The first frames are equal slices of img, left to right; the rest stay blank
		Image[] splitFrames(Image img, int frames, int size) {
			Image[] parts = new Image[size];
			int w = img.getWidth() / frames;
			for (int i = 0; i < size; ++i) {
				parts[i] = i < frames ? Image.createImage(img, i * w, 0, w, img.getHeight(), 0) : blankImage;
			}
			return parts;
		}
		void showMessage(String s) {
			currentLabel = s;
			messageTimer = 40;
		}
		void startTimer(int seconds) {
			timerSeconds = seconds;
			timerShown = true;
			gameTimer.schedule(new DelayedAction(this, 3), 1000L, 1000L);
		}
		void resetTimer() {
			gameTimer.cancel();
			gameTimer = new Timer();
			timerShown = false;
		}
		// Lifts the roof of the building around (x, y): every indoor cell joined to it
		void liftRoof(int x, int y, boolean show) {
			if (tileMap[x][y] < 0) {
				tileMap[x][y] = (byte) getCell(x, y, tileMap);
			}
			for (int d = 0; d < 4; ++d) {
				int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (nx >= 0 && nx < 34 && ny >= 0 && ny < 34 && tileMap[nx][ny] < 0) {
					liftRoof(nx, ny, show);
				}
			}
			insideBuilding = show;
		}
		// who is 1 for the player, 0 for a unit. Leaving a building puts the roofs back and shuts the doors.
		void moveCell(int x, int y, int px, int py, int who) {
			if (who == 1 && insideBuilding && levelMaps[x][y] >= 0 && levelMaps[x][y] != 3) {
				for (int i = 0; i < 34; ++i) {
					for (int j = 0; j < 34; ++j) {
						if (levelMaps[i][j] < 0 && tileMap[i][j] >= 0) {
							tileMap[i][j] = (byte) (-tileMap[i][j] - 1);
						} else if (levelMaps[i][j] == 3) {
							tileMap[i][j] = 3;
						}
					}
				}
				insideBuilding = false;
			}
		}
		/**
		 * The objective: 1 no ammunition depot left, 2 and 4 the box taken, 3 five time bombs
		 * picked up, 5 none but the escape.
		 */
		boolean checkObjective() {
			if (mission == 3) {
				return weaponAmmo[2] >= 5;
			}
			for (int x = 0; x < 34; ++x) {
				for (int y = 0; y < 34; ++y) {
					int c = getCell(x, y, tileMap);
					if (mission == 1 ? c == 22 : mission != 5 && (c == 18 || c == 19)) {
						return false;
					}
				}
			}
			return true;
		}
		void loadAssets() {
			initSinTable();
			sprites[55] = Image.createImage(30, 9);
			powerBarGraphics = sprites[55].getGraphics();
			sprites[56] = Image.createImage(19, 14);
			weaponGraphics = sprites[56].getGraphics();
			sprites[54] = loadImage("/numbers.png");
			for (int i = 0; i < sounds.length; ++i) {
				sounds[i] = new Sound(880 - 200 * i, soundLengths[i]);
			}
			playerScreenX = 64;
			viewHeight = 128;
			viewWidth = 128;
			// Tile properties by tile id: what blocks walking, what is picked up, what a blast turns to rubble.
			byte[] blocking = {1, 2, 3, 4, 5, 8, 20, 22, 34, 36, 40, 41, 49, 50, 51, 52, 53, 58, 59};
			byte[] pickups = {7, 9, 10, 11, 12, 13, 14, 15, 18, 19, 35};
			byte[] fragile = {8, 22, 36, 50, 51};
			for (int i = 0; i < blocking.length; ++i) {
				blockingTiles[blocking[i]] = 1;
			}
			for (int i = 0; i < pickups.length; ++i) {
				pickupTiles[pickups[i]] = 2;
			}
			for (int i = 0; i < fragile.length; ++i) {
				fragileTiles[fragile[i]] = 1;
			}
			// The scene tables come from projectPoint(), with the player at the origin.
			playerX = playerY = 0;
			depthScale = 15;
			fenceSteps = new byte[24][];
			fenceCornerX = new byte[25];
			fenceCornerY = new byte[25];
			for (int a = 0; a < 24; ++a) {
				angle = a;
				// The screen step of a fence, and the move from a cell's screen point to its fence's corner
				projectCell(0, 40);
				fenceSteps[a] = new byte[] {(byte) viewX[5], (byte) -viewY[5]};
				projectCell(-20, 0);
				fenceCornerX[a] = (byte) (blockWidths[a % 6] / 2 + viewX[5]);
				fenceCornerY[a] = (byte) (objectShiftY[a % 6] + viewY[5]);
			}
			fenceCornerX[24] = fenceCornerX[0];
			fenceCornerY[24] = fenceCornerY[0];
			floorQuads = new byte[6][4][];
			doorPanelsA = new byte[6][][];
			doorPanelsB = new byte[6][][];
			viewScripts = new String[25];
			for (int k = 0; k < 6; ++k) {
				angle = k;
				// The floor quad's corners, from the screen point lifted by floorLift, a pixel wide so neighbours meet
				int near = 0;
				for (int c = 0; c < 4; ++c) {
					projectCell(c == 0 || c == 3 ? -21 : 21, c < 2 ? -21 : 21);
					floorQuads[k][c] = new byte[] {(byte) (blockWidths[k] / 2 + viewX[5]), (byte) -viewY[5]};
					if (floorQuads[k][c][1] > floorQuads[k][near][1]) {
						near = c;
					}
				}
				// A door's two panels stand on the faces beside the nearest corner.
				doorPanelsA[k] = doorPanel(k, near, (near + 1) % 4);
				doorPanelsB[k] = doorPanel(k, near, (near + 3) % 4);
				// Every cell whose block can show, far to near by screen y, then x
				int[] keys = new int[17 * 17];
				int count = 0;
				for (int dx = -8; dx <= 8; ++dx) {
					for (int dy = -8; dy <= 8; ++dy) {
						projectCell(dx * 40, dy * 40);
						int x = 64 + viewX[5] - blockWidths[k] / 2;
						int y = 110 + objectShiftY[k] - viewY[5];
						if (x >= -64 && x < 148 && y > -20 && y - blockHeights[k] < 148) {
							int key = (y + 32) << 20 | (x + 64) << 10 | (dx + 8) * 17 + dy + 8;
							int i = count++;
							for (; i > 0 && keys[i - 1] > key; --i) {
								keys[i] = keys[i - 1];
							}
							keys[i] = key;
						}
					}
				}
				// A quarter turn maps the grid onto itself: the same points, each for the cell turned with it.
				for (int q = 0; q < 4; ++q) {
					StringBuffer script = new StringBuffer();
					for (int i = 0; i < count; ++i) {
						int dx = (keys[i] & 1023) / 17 - 8;
						int dy = (keys[i] & 1023) % 17 - 8;
						for (int t = 0; t < q; ++t) {
							int turned = -dy;
							dy = dx;
							dx = turned;
						}
						script.append((char) (dx + 32)).append((char) (dy + 32));
						script.append((char) (keys[i] >> 10 & 1023)).append((char) (keys[i] >> 20));
					}
					viewScripts[k + 6 * q] = script.toString();
				}
			}
			viewScripts[24] = viewScripts[0];
		}
		void projectCell(int x, int y) {
			unitX[5] = x;
			unitY[5] = y;
			projectPoint(5);
		}
		// A door panel on the face from the nearest corner to another, relative to the block's top left
		byte[][] doorPanel(int k, int from, int to) {
			byte[][] quad = new byte[4][2];
			for (int c = 0; c < 4; ++c) {
				int t = c == 0 || c == 3 ? 1 : 3;
				quad[c][0] = (byte) (floorQuads[k][from][0] + (floorQuads[k][to][0] - floorQuads[k][from][0]) * t / 4);
				quad[c][1] = (byte) (blockHeights[k] - objectShiftY[k] + floorQuads[k][from][1]
						+ (floorQuads[k][to][1] - floorQuads[k][from][1]) * t / 4 - (c < 2 ? 0 : 21));
			}
			return quad;
		}
	}
}
