package LorreDex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class LorreDex_2 extends MIDlet
{
	static final boolean debugMode = false;
	Display display;
	Display altDisplay;
	GameCanvas canvas;
	Thread gameThread;

	/**
	 * A 128 pixel screen spans three full 40 pixel tiles plus 8 pixels, so a view can show part of
	 * a fourth tile.
	 */
	static final int tileSize = 40;
	static final int screenSize = 128;
	static final int bufferHeight = 128;

	/**
	 * Negative codes are the device codes for soft and navigation keys, kept apart from the
	 * positive codes of number keys.
	 */
	static final int KEY_LEFT_SOFT = -7;
	static final int KEY_RIGHT_SOFT = -6;
	static final int KEY_UP = -1;
	static final int KEY_LEFT = -2;
	static final int KEY_DOWN = -3;
	static final int KEY_RIGHT = -4;
	static final int KEY_FIRE = -5;
	static final int KEY_SELECT = 10;
	/**
	 * Zero stands for no key pressed, so a stored key can be cleared by setting it to this.
	 */
	static final int NO_KEY = 0;

	/**
	 * Name of the record store holding saved data; the store stays null until opened and is shared
	 * by every instance.
	 */
	static String recordName = "lethalm";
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
	 * Other menu arrays pick entries by position in this list, so entries may only be appended;
	 * inserting or reordering changes what those menus show.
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
	 * Must stay below menuLabels: static fields initialize in textual order, and if this came
	 * first menuLabels would still be null, failing class initialization.
	 */
	static final String[] mainMenuItems =
	{
		menuLabels[ 6 ], // Resume
		menuLabels[ 0 ], // New Game
		menuLabels[ 19 ], // Options
		menuLabels[ 1 ], // Help
	};

	/**
	 * Built by index into menuLabels like mainMenuItems, with the same ordering rule.
	 */
	static final String[] extraMenuItems =
	{
		menuLabels[ 22 ], // Sound
		menuLabels[ 46 ], // Reset game
	};

	/**
	 * Points at one of the shared static arrays; switching menus means reassigning this field,
	 * since editing the array in place would change it for every instance.
	 */
	String[] currentMenu = mainMenuItems;
	String[] currentText;

	/**
	 * Index 0 is empty so mission numbers 1 to 5 index this array directly, the same numbering
	 * briefingText uses, where 0 is the help page and 6 the ending.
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

	boolean exiting;

	boolean isRunning;

	static final Font boldFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );

	static final Font boldFont2 = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );

	static final Font plainFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	/**
	 * Taken from the medium bold font; fontHeight2 follows the small bold one. Both read the
	 * static fonts, which already exist when instance fields initialize.
	 */
	final int fontHeight = boldFont.getHeight();
	final int fontHeight2 = boldFont2.getHeight();
	/**
	 * Blank final: every constructor must assign it exactly once, or the class will not compile.
	 */
	final int lineSpacing;

	/**
	 * Values for gameState; they start at 1, so 0 matches none of them.
	 */
	static final int STATE_MENU = 1;
	static final int STATE_GAME = 2;
	static final int STATE_BRIEFING = 3;
	static final int STATE_OPTIONS = 4;
	static final int STATE_GAME_OVER = 5;

	/**
	 * Values for difficulty, ordered from easiest to hardest, with God mode after hard.
	 */
	static final int MODE_EASY = 0;
	static final int MODE_NORMAL = 1;
	static final int MODE_HARD = 2;
	static final int MODE_GOD = 3;

	int gameState;
	int health;
	int ammo;
	boolean gameOver2;
	int elapsedTime;

	static final int SPRITE_WIDTH = 34;
	static final int SPRITE_HEIGHT = 34;
	/**
	 * Colors are packed as 0xRRGGBB, the form Graphics.setColor(int) accepts.
	 */
	static final int COLOR_GREEN = 5390889;
	static final int COLOR_ORANGE = 8165470;
	static final int COLOR_GRAY = 6118714;

	static final int FRAME_DELAY = 5;

	Timer gameTimer;
	long lastTickTime;

	Random random;
	DirectGraphics directGraphics;

	Graphics graphics;
	Graphics screenGraphics;
	Graphics hudGraphics2;

	Graphics hudGraphics;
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
	boolean hardMode;
	boolean isAlarm;
	boolean autoFire;
	boolean isReloading;
	boolean isMoving;
	boolean bonusStage;
	boolean hintsOn;
	int difficulty;
	String messageText;
	String message;
	String currentLabel;
	int messageTimer;
	int animFrame;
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
	int blinkTimer2;
	int alarmTimer;
	int stage;
	int ammoCapacity;
	int fireCooldown;
	int missionIndex;
	int backgroundColor;
	long startTime;
	long pauseTime;
	long endTime;
	/**
	 * Blank finals like lineSpacing, so every constructor must set baseX, baseY and baseZ exactly
	 * once.
	 */
	final int baseX;
	final int baseY;
	final int baseZ;
	int animFrame4;
	int animSpeed;
	int cameraX;
	int coins;
	byte directionX;
	byte directionY;
	byte facing;
	byte stance;
	byte phase;
	byte firstRun;
	byte actionTimer;
	int lastKey;
	int animFrame2;
	int frameCounter;
	int blinkPhase;
	int bulletX2;
	int bulletY2;
	int bulletDX;
	int bulletDY;
	int bulletLife;
	int deltaX2;
	int deltaY2;
	byte enemyType;
	byte clearedFlag;
	byte guardState;
	byte alertLevel;
	byte doorState;
	byte objectState;
	int aiSpawned;
	int currentLevel;
	int cachedState;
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

	static final int MAX_ENEMIES = 47;
	static final int MAX_PLAYER_SHOTS = 5;
	static final int MAX_TILES = 38;
	static final int MAX_BULLETS = 50;
	static final int MAX_GRENADES = 5;

	int[] enemyX;
	int[] enemyY;
	int[] charCodes;
	int[] enemyTypeTable;
	int[] bulletX;
	int[] bulletY;
	byte[] blocked;
	byte[] enemyDir;
	byte[] cooldown;
	int[] itemX;
	int[] itemY;
	byte[] itemType;
	byte[][] tileMap;
	int[][] animTable2;
	byte[] levelData;
	byte[] spriteSheetData;
	Image blankImage;
	Image logoImage;
	Graphics offscreenGraphics;
	Image[] sprites;
	Image[][] animationImages;
	Image[] hudImages;
	byte[] enemyData;
	byte[] itemData;
	byte[] blockedMask;
	Sound[] sounds;
	byte[][] levelMaps;
	byte[] tileData;
	byte[] aiMode;
	int[] fadeSteps;
	int[] frameOffsets;
	int[] pathY;
	int[] frameTimes;
	byte[] animData;
	int animFrame3;
	int drawX;
	int drawY;
	int cellX;
	int cellY;
	int scoreTotal;
	int scoreBonus;
	boolean bossAlive;

	/**
	 * The four main directions take 0 to 3 clockwise from north; the diagonals follow from 4.
	 */
	static final int DIR_NORTH = 0;
	static final int DIR_EAST = 1;
	static final int DIR_SOUTH = 2;
	static final int DIR_WEST = 3;
	static final int DIR_NORTHEAST = 4;
	static final int DIR_SOUTHEAST = 5;
	static final int DIR_SOUTHWEST = 6;

	byte[] frameCounts;
	byte[] frameDelays;
	byte[] animTable;
	int[] pickupXs;
	byte[] pickupTypes;
	byte[][][] dialogData;
	byte[][][] levelLayouts;
	byte[][][] enemyLayouts;
	byte[] mapFlags;
	byte[] fontData;
	byte[] mapHeights;
	byte[] mapCollision;
	byte[][] msgTable;
	byte[][] msgIndex;
	byte[] ammo3;
	int animId;
	int animFrame5;
	int animCounter;
	int hudTimer;
	long nextFrameTime;
	int levelSeed;
	int[] sceneLayers;
	byte[] hitBoxes;
	String[] helpLines;
	int[] frameIndexes;
	byte[] hudData;
	byte[] bobOffsets;
	byte[] clipWidths;
	byte[] cameraData;
	short[] imageOffsets;
	short[] soundLengths;
	byte[] creditsData;
	byte[] lookupBytes;
	byte[] flags;
	byte[] saveData;
	String[] levelScripts;
}
