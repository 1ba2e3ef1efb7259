/*
 * Declares one final canvas that is also a Runnable, and holds nearly all of the program's shared
 * state in static fields, so any class in the package can read or write it without passing
 * references. The constant lookup tables are initialized inline: key-code groups, uneven item rows
 * and ascending point tiers. The other static finals are blank, and Java requires each of them to
 * be assigned exactly once in a static initializer before use. Every mutable field except
 * lastPressTime and exitArmed is static, so all instances share one copy of the state.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Because the class is final, it cannot be subclassed. Because it is not abstract, Java requires
 * it to define run() from Runnable and Canvas's abstract paint(Graphics).
 */
public final class GameState extends Canvas implements Runnable {
   /**
    * Only the array references are final, and every element stays writable by any class in the
    * package, so these tables are constant only as long as no code stores into them. backKeyCodes
    * shares 277, 279 and 280 with softKeyCodes and adds 304.
    */
   static final int[] backKeyCodes = {277, 279, 280, 304};
   static final int[] softKeyCodes = {277, 279, 286, 289, 280};
   /**
    * confirmKeyCodes and cancelKeyCodes hold the same five values in the same order: all of
    * backKeyCodes plus 286. They are separate arrays, so a write into one leaves the other
    * unchanged.
    */
   static final int[] confirmKeyCodes = {277, 279, 280, 286, 304};
   static final int[] cancelKeyCodes = {277, 279, 280, 286, 304};
   /**
    * The same code can belong to several groups. navKeyCodes and moveKeyCodes share 19, 5 and 30,
    * moveKeyCodes shares 304 with backKeyCodes and 364 with menuKeyCodes, so one key code can pass
    * membership tests for more than one group.
    */
   static final int[] navKeyCodes = {19, 21, 30, 5, 282};
   static final int[] moveKeyCodes = {19, 17, 5, 30, 304, 364};
   /**
    * Holds five consecutive values, 6 through 10. The value 6 also appears in actionKeyCodes.
    */
   static final int[] numericKeyCodes = {6, 7, 8, 9, 10};
   static final int[] menuIndexes = {4, 9, 7, 10, 11};
   /**
    * Shares 17 with moveKeyCodes and 6 with numericKeyCodes.
    */
   static final int[] actionKeyCodes = {13, 17, 18, 6};
   /**
    * This field is neither final nor initialized, so it stays null until it is assigned, and
    * indexing it before then throws NullPointerException. The same default applies to every array,
    * Graphics, Image, String and SpriteSheet field below; ints start at 0 and booleans at false.
    */
   static int[] pressedKeys;
   static final int[] menuKeyCodes = {281, 3, 283, 364};
   /**
    * Holds fourteen entries. 403 through 411 are ascending, but the tail runs 414, 415, 413, 412,
    * 416, so any lookup by position depends on this exact order. Sorting the array would change
    * which code each index yields, and a binary search over it would give wrong results.
    */
   static final int[] gameKeyCodes = {403, 404, 405, 406, 407, 408, 409, 410, 411, 414, 415, 413, 412, 416};
   /**
    * Holds 34 rows of uneven length, from one entry ({41} and {0}) to eleven. Code must check a
    * row's length before reading past index 0. Several rows contain -1, and first values repeat:
    * 16 starts four rows, and 58 and 18 each start two. A row therefore cannot be found by its
    * first value alone.
    */
   static final int[][] itemDefinitions = {{16, 10, 1, 7, 14, 27, 21, 9, 32, 20, 13}, {16, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1},
         {25, 2, 1, 4}, {26, 2, 1, 29, 19}, {32, 2, 1, 6, 1, 2}, {41}, {40, 2, 1, 6, 19}, {0}, {23, 2, 10},
         {19, 2, 10}, {20, 2, 10}, {27, 2, 1, 17}, {17, 10, 1, 8, -1}, {60, 2, 1, 15}, {22, 2, 1, 3, 12, 17, 2},
         {18, 2, 1}, {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 29, 6}, {58, 2, 1, 10, 16, 6, 11},
         {4, 10, 10, 22}, {6, 10, 10, 0}, {7, 10, 10, 24}, {8, 10, 10, 0}, {16, 10, 1, 7, 14, 27, 9, 16, 11, 20, 13},
         {16, 10, 1, 7, 14, 21, 23, 27, 30, 13}, {61, 2, 1, 28}, {62, 2, 1, 29, 19}, {63, 2, 1, 6},
         {58, 2, 1, 10, 31, 6, 11}, {18, 2, 1, 9}, {64, 10, 10, 33}, {65, 10, 10, 0}};
   /**
    * Holds 31 strictly ascending values from 0 to 1,000,000. The first gap is 8,000, then 12,000.
    * From index 2 up to 300,000 at index 16, each step is 20,000, so index k holds 20,000 × (k −
    * 1). After that each step is 50,000, reaching 1,000,000 at index 30. Example: 45,000 falls
    * between index 3 (40,000) and index 4 (60,000).
    */
   static final int[] pointTiers = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
         220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
         750000, 800000, 850000, 900000, 950000, 1000000};
   /**
    * This and the other static finals without an initializer are blank finals, so each must be
    * assigned exactly once during class initialization. Until then, reading one from another
    * class's static initializer can see 0 or null.
    */
   static final int[][] gridOffsets = {{0, 335, 4, 3, 5, 3, 4, 0, 3, 6, 1, 5}, {1, 336, 5, 1, 4, 3, 5, 0, 4, 3, 6, 5}, {2, 337, 3, 0, 1, 5, 0, 0, 3, 2, 1, 5}, {3, 338, 1, 4, 0, 4, 4, 0, 2, 4, 1, 6}, {4, 339, 3, 5, 0, 3, 2, 0, 2, 6, 4, 5}, {5, 340, 1, 2, 1, 2, 0, 0, 6, 3, 2, 5}, {0, 341, 2, 2, 1, 5, 3, 0, 1, 6, 3, 2}, {1, 342, 0, 1, 5, 2, 1, 0, 5, 4, 3, 1}};
   /**
    * The number of rows in gridOffsets, eight at present. rowCodes is sized from this, so adding
    * a row to gridOffsets also grows rowCodes.
    */
   static final int levelCount = gridOffsets.length;
   static final int[][] itemTable = {new int[]{0, 328, 1, 6, 0, 1, 2, 3, 4, 5, 6, 11, 1343231, 12, 2}, new int[]{1, 329, 5, 11, 0, 1, 2, 3, 4, 5, 6, 3, 12276576, 4, 4}, new int[]{2, 331, 3, 7, 0, 1, 2, 3, 4, 5, 6, 7, 5419502, 8, 3}, new int[]{3, 330, 4, 8, 0, 1, 2, 3, 4, 5, 6, 9, 10344191, 10, 0}, new int[]{4, 332, 0, 10, 0, 1, 2, 3, 4, 5, 6, 3, 5747199, 4, 1}, new int[]{5, 333, 2, 9, 0, 1, 2, 3, 4, 5, 6, 5, 7547074, 6, 5}};
   static final int[][] boardLayout = {new int[]{3, 330, 4, 8, 13, 0, 1, 2, 3, 4, 5, 6, 0, 3, 9, 10344191, 10}, new int[]{4, 332, 0, 10, 12, 0, 1, 2, 3, 4, 5, 6, 0, 4, 3, 5747199, 4}, new int[]{0, 328, 1, 6, 14, 0, 1, 2, 3, 4, 5, 6, 0, 0, 11, 1343231, 12}, new int[]{2, 331, 3, 7, 15, 0, 1, 2, 3, 4, 5, 6, 0, 2, 7, 5419502, 8}, new int[]{1, 329, 5, 11, 16, 0, 1, 2, 3, 4, 5, 6, 0, 1, 3, 12276576, 4}, new int[]{5, 333, 2, 9, 17, 0, 1, 2, 3, 4, 5, 6, 0, 5, 5, 7547074, 6}};
   static final int[][] bonusTable = {{351, 9, 410, 17612, 4471, 8, 169}, {352, 6, 411, 15614976, 5574912, 5, 172}, {355, 1, 412, 14492160, 158361, 0, 174}, {353, 4, 413, 7798988, 3342455, 3, 170}, {354, 23, 414, 48059, 21845, 22, 176}, {356, 11, 415, 13386752, 10031360, 10, 171}, {357, 27, 416, 4504320, 1127168, 26, 175}};
   /**
    * Private, unlike most neighbouring fields, so only GameState itself can change it.
    *
    * The row count of bonusTable, seven at present.
    */
   private static int bonusCount2 = bonusTable.length;
   static final int[][] levelTable = {new int[]{0, 454, 153}, new int[]{1, 451, 150}, new int[]{2, 452, 151}, new int[]{3, 453, 152}, new int[]{4, 455, 154}, new int[]{5, 460, 159}, new int[]{6, 461, 160}, new int[]{7, 457, 156}, new int[]{8, 459, 158}};
   /**
    * Matches the nine rows of levelTable. levelStars holds one entry per row.
    */
   static final int kindCount = levelTable.length;
   static final int[][][] levelData = {{new int[]{6, 0, 3, 3}, new int[]{3, 7, 12, 2}, new int[]{8, 0, 12, 3}, new int[]{2, 5, 12, 325}, new int[]{1, 7, 15, 3}}, {new int[]{6, 0, 2, 4}, new int[]{8, 2, 12, 12}, new int[]{7, 8, 2, 14}, new int[]{7, 0, 3, 4}, new int[]{3, 5, 10, 325}}, {new int[]{1, 4, 15, 1}, new int[]{8, 7, 14, 2}, new int[]{6, 2, 2, 12}, new int[]{8, 7, 16, 3}, new int[]{7, 8, 3, 18}}, {new int[]{7, 4, 3, 1}, new int[]{6, 7, 1, 3}, new int[]{3, 8, 10, 26}, new int[]{5, 1, 375, 18}, new int[]{0, 4, 6, 2}}, {new int[]{0, 7, 6, 4}, new int[]{6, 1, 1, 21}, new int[]{7, 0, 3, 6}, new int[]{4, 8, 6, 18}, new int[]{2, 7, 32, 4}}, {new int[]{0, 8, 7, 18}, new int[]{0, 7, 8, 4}, new int[]{5, 3, 410, 15}, new int[]{7, 1, 4, 21}, new int[]{6, 7, 0, 4}}, {new int[]{3, 0, 12, 8}, new int[]{7, 1, 3, 24}, new int[]{6, 3, 0, 12}, new int[]{5, 8, 460, 18}, new int[]{6, 7, 0, 4}}, {new int[]{6, 1, 0, 27}, new int[]{0, 7, 5, 4}, new int[]{4, 8, 2, 19}, new int[]{1, 5, 27, 510}, new int[]{8, 0, 32, 10}}};
   static final int[][] menuTable = {new int[]{1, 0, 33, 319, 8, 50, 2, 0}, new int[]{0, 4, 32, 316, 3, 49, 0, 60000}, new int[]{6, 7, 38, 318, 9, 51, 0, 135000}, new int[]{2, 10, 34, 324, 3, 45, 0, 175000}, new int[]{4, 13, 36, 320, 4, 52, 0, 225000}, new int[]{9, 16, 41, 317, 7, 53, 0, 280000}, new int[]{3, 19, 35, 321, 10, 54, 0, 340000}, new int[]{10, 21, 42, 326, 2, 47, 0, 290000}, new int[]{7, 25, 39, 322, 15, 48, 0, 345000}, new int[]{5, 27, 37, 323, 12, 44, 0, 360000}, new int[]{8, 29, 40, 325, 6, 46, 0, 390000}};
   /**
    * Eleven, the row count of menuTable. Both tileBuffer and the last dimension of moveTable
    * follow this value.
    */
   static final int mapCount = menuTable.length;
   static final int[][] rankTable = {new int[]{439, -1, 0}, new int[]{440, 2, 1}, new int[]{441, 4, 3}, new int[]{442, 6, 5}, new int[]{443, 8, 7}, new int[]{444, 10, 9}, new int[]{445, 12, 11}, new int[]{446, 15, 14}, new int[]{447, -1, 13}};
   static final int[] tierLimits = {3, 2, 7, 9};
   /**
    * Each entry is a signed byte. A stored value above 127 reads back negative: 200 cast to byte
    * reads as -56 unless masked with 0xFF.
    */
   static final byte[] charWidths = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 2, 3, 4, 4, 3, 4, 2, 3, 3, 2, 5, 2, 3, 2, 4, 3, 3, 5, 2};
   static boolean paused;
   static int loopCounter;
   static Graphics graphics = null;
   private static long lastFrameTime;
   /**
    * A copy of keyState taken at the start of each frame's aging pass. Comparing the two arrays
    * shows whether a key changed during the last frame.
    */
   static byte[] saveBuffer;
   /**
    * Holds one slot per mapped key, 20 in all, created in the constructor. A value of 0 means up,
    * and a positive value counts the frames the key has been held, stopping at 126. A negative
    * value is a release that paint() sets back to 0 on the next frame.
    */
   static byte[] keyState;
   static byte[] inputBuffer;
   /**
    * While this is true, run() keeps looping without repainting and paint() does nothing.
    * resume() clears it.
    */
   static boolean paused2 = false;
   static long frameClock;
   /**
    * Set by run() just before its loop starts. paint() ignores every call until then.
    */
   private static boolean running = false;
   static int frameCount;
   /**
    * Milliseconds since the previous painted frame, capped at 819 in paint().
    */
   static int frameDelta;
   private static long lastTickTime;
   /**
    * The running sum of the capped frame deltas, so one long stall adds at most 819 ms.
    */
   static long tickCounter;
   private static boolean started = false;
   /**
    * The track to start once the canvas is shown again. resume() plays it and then sets it back
    * to -1, and -1 means no track is pending.
    */
   static int musicId = -1;
   private static String promoPrefix = "Unlock it now With ";
   private static String promoTitle = "INSTANT ACCESS";
   /**
    * run() leaves its loop as soon as this value goes negative.
    */
   static int screenId;
   static int selectedIndex;
   static int selectedItem;
   static int focusIndex;
   /**
    * A byte holds -128 to 127, so any counter or state code kept here wraps past 127. The same
    * range applies to fillValue, optionCount, laneCount, tickStep and pointerState.
    */
   static byte alertState;
   static boolean dirty;
   /**
    * Set by resume() and copied into busy by the next painted frame, which then clears it. As a
    * result, busy is true for exactly one frame after each resume.
    */
   private static boolean resumeFlag;
   static boolean busy;
   static boolean inactive;
   /**
    * Each frame copies this into inactive and then clears it, so inactive tells whether dirtyFlag
    * was set during the previous frame.
    */
   static boolean dirtyFlag;
   static int tickDelta;
   static Graphics offscreenGraphics;
   static Image background;
   static Graphics backBuffer = null;
   static int languageIndex;
   static int menuDepth;
   static boolean pendingRedraw;
   /**
    * Sprite sheets are null until assigned, so any call through one of them before loading throws
    * NullPointerException.
    */
   static SpriteSheet mainSheet;
   static SpriteSheet hudSheet;
   static SpriteSheet iconSheet;
   static SpriteSheet cursorSprite;
   static SpriteSheet fontSheet;
   static SpriteSheet effectSheet;
   static SpriteSheet tileSheet;
   static SpriteSheet portraitSprite;
   static byte[] savedData;
   static boolean soundReady;
   static int maxScore;
   static int mode;
   static int[] pageOrder;
   static boolean needRepaint;
   static boolean loadDone;
   static int currentLevel;
   static boolean[] dirtyFlags;
   static int[] colorTable;
   static int activeIndex;
   static int spriteCount;
   static byte[] currentSide;
   static byte fillValue;
   static int phase;
   static int[] scores = new int[3];
   static boolean hasBonus;
   static boolean legacyDevice;
   static int[] rowCounts;
   static String titleText;
   static String subtitleText;
   static int rowIndex;
   static int colIndex;
   static int pageIndex;
   static boolean useCursor;
   static int cursorX3;
   static int cursorY2;
   static boolean hasStarted;
   static boolean needsInit;
   static boolean isTouch;
   static int frameCount2;
   static long startTime;
   static boolean autoAdvance;
   static int[] columnTotals;
   static int[] stepRows;
   static byte[] cacheData;
   /**
    * In this and the other multi-dimensional arrays, each row is a separate array that may differ
    * in length or be null, so the outer length says nothing about the rows.
    */
   static int[][] pixelGrid;
   static byte[][] tileSets;
   static byte[][][] tileLayers;
   static byte[] tileCodes;
   static int[] slotCounts;
   static int[] slotOffsets;
   static byte[][] boardCells;
   static byte[] rowFlags;
   static int[][] cellIndices;
   static int[][] optionTables;
   static byte[] edgeData;
   static short[][] spriteTable;
   static int[] timeouts;
   static byte optionCount;
   static int mapWidth;
   static int mapHeight;
   static byte[][][] waveData;
   static int[][][] waveValues;
   static SpriteSheet backdropSheet;
   static boolean isMuted;
   static int[] pathLengths;
   static boolean useMetric;
   static boolean confirmSound = false;
   static boolean hasSound = false;
   static boolean helpShown = false;
   static int lastCellX;
   static int lastCellY;
   static int spawnCount;
   static int difficulty;
   static int[] routeIndices;
   static byte[][] solvedMap;
   static byte[][][] bonusFlags;
   static byte[] dataBuffer = new byte[2];
   static int[][] gridCounts;
   static int gridWidth;
   static int gridHeight;
   static int gridDepth;
   static boolean wasPressed;
   static boolean wasReleased;
   static long lastTimestamp;
   static int stageIndex;
   static int stageCount;
   static int laneIndex;
   static int rowCount;
   static int scrollLimit;
   static int colCount;
   static int pendingLimit;
   static int pendingTarget;
   private static int cacheTicks;
   static long startMillis;
   static int roadOffset;
   static int currentOffset;
   static int sliderMax;
   static int sliderTarget;
   static int sliderShownMax;
   static int sliderShownValue;
   static int xOffsetBase;
   static int cameraAngle;
   static int baseAngle;
   static boolean isDrawn;
   static SpriteSheet[] sprites;
   static int[] spriteIds;
   static Image pauseImage;
   static byte[][] frameOffsets;
   static Image[][] frameImages;
   /** The black fade before a respawn (819 is 0.2 s), counted down by tickDelta. */
   static int fadeStep;
   static int okButtonX;
   static int tiltStep;
   static int buttonRowY;
   static int[] unitCounts;
   static int[] unitHealth;
   static boolean[] slotUsed;
   static int rowSpacing;
   static int panelTop;
   static int panelBottom;
   static int menuIndex;
   static SpriteSheet[] menuSprites;
   static SpriteSheet bigSprite;
   static int collected;
   static int shakeTimer;
   static boolean isShaking;
   static short[] cellWidths;
   static short[][] cellHeights;
   static byte[] wordBuffer;
   static byte[] textBuffer;
   static byte[] pixelBuffer;
   static byte[] maskBuffer;
   static String[] infoLines = new String[2];
   static SpriteSheet logoSheet;
   static int dropTimer;
   static int rowY;
   static int lookAtY;
   static int cameraHeight;
   static int horizonOffset;
   static int headingAngle;
   static int roadOffsetX;
   static int segmentIndex;
   static int cameraPitch;
   static int cameraRoll;
   static int cameraZoom;
   static int cameraDepth;
   static int cellSize;
   static int fadeTimer;
   static int horizonY;
   static int[] laneOffsets;
   static int[] laneWidths;
   static Image sceneImage;
   static Image backgroundImage;
   static SpriteSheet scenery;
   static int backgroundOffsetX;
   static int cellWidth;
   static int backgroundY;
   static int sceneryOffsetX;
   static int pauseDialog;
   static int sceneryY;
   static int scrollStep;
   static int bannerSpeed;
   static int starOffsetY;
   static int skyColor;
   static int groundColor;
   static int fogDensity;
   static int farColor;
   static int fogColor;
   static int fogStart;
   static Image[] layerImages;
   static int roadColorA;
   static int roadColorB;
   static int columnX;
   static int lineColor;
   static int sunColor;
   static int moonColor;
   static int bottomColor;
   static int topColor;
   static byte laneCount;
   static short[] lineBuffer;
   static int rowShift;
   static int listTop;
   static int rowHeight;
   static int listBottom;
   static int baseValue;
   static int[] curvature;
   static int[] roadHeights;
   static byte[] segmentFlags;
   static int bandTop;
   static int bannerWidth;
   static boolean isLoaded;
   static int bandIndex;
   static int bandStep;
   static int bandHeight;
   static byte[] bandData;
   static short[][][] objectShapes;
   static short[][] nearShapes;
   static int nearCount;
   static int[] bandWidths;
   static int[][] bandColorIndex;
   static byte[] bandFlags;
   static short[][] farShapes;
   static short[][] roadShapes;
   static int[] heightTable;
   static int[] farOffsets;
   static int farCount;
   static byte[] spriteIndex;
   static short[] spriteOffsetX;
   static short[] spriteOffsetY;
   static byte[] segmentStyles;
   static int[] segmentIds;
   static int[] segmentY;
   static int[] segmentZ;
   static int[] segmentDepths;
   static int[] segmentSlopes;
   static int[] segmentDx;
   static int[] segmentDy;
   static int[] projectionScales;
   static int[] clipBottoms;
   static int[] clipLefts;
   static int[] clipWidths;
   static short[] farLineCount;
   /**
    * Each inner Format array can have its own length, and its slots stay null until filled.
    */
   static Format[][] nearSprites;
   static short[] nearCounts;
   static Format[][] farSprites;
   static int fogTop;
   static int[] screenX;
   static int[] screenY;
   static int[] screenWidths;
   static int sideOffset;
   static int paletteA;
   static int paletteB;
   static int detailX;
   static int detailY;
   static int[] objectPalette;
   static short[] objectWidths;
   static short[] objectHeights;
   static int grassColorA;
   static int grassColorB;
   static int grassColorAltA;
   static int grassColorAltB;
   static int treeColor;
   static int treeWidthScale;
   static int treeHeightNum;
   static int treeHeightDen;
   static int shoulderColorA;
   static int shoulderColorB;
   static int[] targetPanX;
   static int[] targetPanY;
   static int[] targetTilt;
   static int boardOffset;
   static Format headerFormat;
   static Format bodyFormat;
   static boolean canContinue;
   static int menuOffset;
   /**
    * Public static, so code in any package can overwrite it, not only classes next to GameState.
    * The same holds for every public field below.
    */
   public static String userType = "USER";
   static boolean bonusEnabled = false;
   static Format messageBox;
   static int cellOffset;
   static Format labelFormat;
   static Format positionTimer;
   static Format speedometer;
   static Format[] hudObjects;
   static int buttonFocus;
   static int hintOffset;
   static int iconX;
   static int distanceTravelled;
   static int gapX;
   static int gapY;
   static int gapSize;
   static String footerText;
   static int labelOffset;
   static long lastEventTime;
   static int[] levelStars = new int[kindCount];
   static int labelHeight;
   static int labelWidth;
   static int slotWidth;
   static int nextSpawnTimer;
   static boolean isPaused;
   static int maxDepth;
   static int bonus;
   static int levelCapacity;
   static int[][] highScores = new int[5][2];
   static int sunSpacing;
   static int[] upgradeLevels = new int[3];
   static boolean isFirst;
   static int frameCounter;
   static boolean isLocked;
   static boolean tutorialDone = false;
   static boolean musicOn = true;
   static int buyMode = 0;
   static int gridY;
   static boolean adsEnabled = false;
   static boolean sfxOn = true;
   static int[] buyCounts;
   /**
    * Private to this class, as are cacheIndex, menuCoords, directionMap, cacheRowX and cacheRowY,
    * so no other class can replace or resize them.
    */
   private static int[] triangleBuffer = new int[54];
   private static int cacheIndex;
   /**
    * The reference is fixed, but its bytes stay mutable and are shared by every user of the class.
    */
   static final byte[] stateBuffer = new byte[30];
   static int gridStep;
   static int gridCols;
   static boolean notified = false;
   /**
    * A record store obtained from openRecordStore stays open until closeRecordStore has been
    * called once for each open. This field keeps only the handle.
    */
   static RecordStore recordStore;
   static final int[] spawnRates = {0, 10, 25, 50, 350, 250, 400, 1000, 1500, 3000, 5000, 10000, 15000, 20000, 30000, 50000, 1, 2, 100};
   static int lineCount;
   static int bufferSize;
   static int pageCount;
   static boolean legacyDevice2 = false;
   static boolean smallScreen = false;
   static boolean slowDevice = false;
   private static String deviceModel = null;
   static final int[] angleSteps = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
   static boolean[] unlockedFlags = null;
   static int shadowOffset;
   static int shadowDepth;
   static int shadowWidth;
   static int fadeSteps;
   static int rotateSteps;
   static int jumpHeight;
   static int cameraShiftX;
   static int horizonShift;
   /**
    * Public and defaults to false, so it stays false until some code sets it.
    */
   public static boolean hasFullVersion = false;
   static boolean hasPrevSegment = false;
   private static int[] menuCoords = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
   private static int[][] directionMap = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}, {4, 5, 7, 8}, {0, 1, 2, 3}, {2, 3, 5, 6}, {7, 8, 4, 5}, {3, 2, 6}, {7, 8, 0, 1}};
   /**
    * clipSaved and the four public ints after it are plain static fields with no guard, so a write
    * from any class replaces the values for every reader.
    */
   public static boolean clipSaved = false;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   private static int cacheRowX = 5;
   private static int cacheRowY;
   static boolean bonusCollected = false;
   static boolean levelWon = false;
   static boolean levelLost = false;
   static boolean shopOpen = false;
   static boolean creditsShown = false;
   static boolean inputLocked = false;
   static boolean animating = false;
   static boolean flashing;
   static boolean pausedByCall = false;
   static boolean waitForExit = false;
   static boolean confirmPending;
   static boolean cheatUsed;
   static int lastKey = -1;
   static int cursorX2 = 43;
   static int lockTimer;
   static int cursorY = -1;
   public static boolean hasRightButton = false;
   public static boolean backEnabled = false;
   static int[] mapIndices;
   static int turnNumber;
   public static boolean debugMode = false;
   static boolean confirmPending2;
   static boolean exitRequested = false;
   static boolean buyPending = false;
   static byte pointerState;
   static int pageStart;
   static boolean retryPending = false;
   static boolean needsReload = false;
   static boolean timerActive = false;
   static boolean gameOver = false;
   /**
    * One flag per boardLayout row, six in all.
    */
   static boolean[] itemUsed = new boolean[boardLayout.length];
   public static int currentPage = -1;
   public static boolean frameActive = false;
   static int marginOffset = 30;
   static String[][] textTable = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H"}, {"I", "J", "K", "L", "M", "N", "O", "P"}, {"Q", "R", "S", "T", "U", "V", "W", "X"}, {"Y", "Z", null, null, null, null, null, null}, {null, null, null, null, null, null, null, null}};
   static int selectedCol;
   static int selectedRow;
   static boolean itemChosen = false;
   public static String nameText = "";
   public static String helpText = "";
   public static String statusText;
   public static boolean networkBusy = false;
   public static int hudScore;
   public static String errorText = "";
   public static String infoText = "";
   public static boolean compactLayout = false;
   public static boolean firstRun = true;
   public static boolean replayFlag = false;
   public static boolean redrawAll = false;
   public static int scoreBonus;
   public static int lives = 3;
   static boolean frozen = false;
   static byte tickStep;
   static final int[] delayTable = {0, 20, 40, 60, 80, 110, 140, 170, 210, 240, 290, 340, 390, 440, 490, 560, 630, 700, 770, 840, 900, 1000, 1100, 1200, 1300, 1450, 1700, 1950, 2200, 2500};
   static final int[] starThresholds = {5, 10, 16, 22, 30};
   static final int[][] pressureTable = {{50, 30, 15}, {40, 20, 10}, {40, 20, 10}, {40, 20, 10}, {40, 20, 10}, {50, 0, 0}, {40, 20, 10}};
   static final int[][] costTable = {{30000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}, {40000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}};
   static final int[][] costTable2 = {{0, 0, 0, 60, 80}, {110, 110, 110, 170, 210}, {240, 240, 240, 440, 490}, {560, 560, 560, 770, 770}, {840, 840, 840, 1000, 1100}, {1200, 1200, 1200, 1300, 1300}, {1450, 1450, 1450, 1700, 1950}, {2200, 2200, 2200, 2200, 2500}};
   static final int[] spriteOrder = {3, 6, 4, 7, 5, 8};
   /**
    * One row for each gridOffsets row, with five bytes per row.
    */
   static byte[][] rowCodes = new byte[levelCount][5];
   static byte[] tileBuffer = new byte[mapCount];
   static byte[] tileFlags;
   static byte[][][] moveTable = new byte[9][4][mapCount];
   static int[][] rankTable2;
   static int infoY;
   static int listTop2;
   static int cellSpan;
   static int checkOffset;
   static int checkY;
   static int listX;
   static int titleX2;
   static boolean hudVisible;
   static int titleOffset;
   static int[][] sceneCounts;
   static boolean isReady;
   static int itemHeight;
   private static int tileRow = -256;
   private static int tileCol = KeyMapper.lineHeight - 7;
   private static int tileX = -1;
   private static int tileY = -1;
   private static int tileWidth;
   private static int tileHeight;
   static boolean pointerDown = false;
   static boolean pointerUp = false;
   private static boolean dragging = false;
   private static int fontSize = 92;
   private static int layoutRow = 55;
   private static int layoutCol = 55;
   /**
    * This is an instance field, unlike the static state around it, so each GameState object keeps
    * its own value, starting at 0.
    */
   private long lastPressTime;
   private static int holdMax = 3;
   static boolean isHighlighted = false;
   static boolean isSelected = false;
   private static int lastState = -1;
   private static int holdBase;
   private static int holdTimer;
   public static boolean isFocused = false;
   /**
    * An instance field, set to false for each new object during construction, which is also Java's
    * default.
    */
   private boolean exitArmed = false;
   private static boolean rewardPending = false;
   private static int itemCount;
   private static boolean fireHeld = false;
   private static boolean altHeld = false;
   private static int iconY;
   public static boolean rateDialog = false;
   /**
    * rateDialog and exitDialog are public statics that default to false, so any class can raise or
    * clear them.
    */
   public static boolean exitDialog = false;

   // Fields of issue 8 (the actor class).
   /**
    * The road's lanes, set by the level loader: bit n of laneMask opens lane n of laneCount; lane
    * n's centre lies at laneStart + n * laneSpacing across the road.
    */
   static byte laneMask;
   static int laneSpacing;
   static int laneStart;

   // Fields of issue 12 (the state machine, GameLoop2.update).
   /**
    * The menu row of itemDefinitions shown now, and the parent rows below it on the menu stack
    * (activeIndex deep).
    */
   static int currentMenu;
   static int[] menuStack;
   /** The x offset of each option row's value after its label (options and in-race options). */
   static int[] itemOffsets;
   /** The main-menu text ids when the support entry is on (URL-SUPPORT set). */
   static int[] supportMenuItems;
   static boolean supportEnabled;
   /** Time on the splash screen (4096 a second); boot leaves it only after three seconds. */
   static int loadTimer;
   static int menuTimer;
   /** A transition to the target state that shows no loading bar. */
   static boolean quickTransition;
   static boolean softKeysVisible;
   static Object pendingDialog;
   /** The menu page sprite (MenuScreens.loadMenuPage); null until the menu assets are loaded. */
   static SpriteSheet activeSprite;
   static SpriteSheet splashSprite;
   static boolean musicStarted;
   static boolean skipMenuMusic;
   static boolean victoryMusicStarted;
   static boolean resultMusicStarted;
   static boolean countdownMusicStarted;
   static boolean menuSoundPending;
   static boolean soundPending;
   static boolean engineSoundActive;
   static boolean promoShown;
   static String midletVersion;
   /**
    * Credits scroll: the pixel position in the 315-pixel ring of bufferImage rows, the string id
    * shown (33 to 291) and the next character of it (the string is creditsText).
    */
   static int creditsScroll;
   static int creditsLine;
   static int creditsChar;
   static int trackVariant;
   static boolean resultsSaved;
   /** Rows of the results screen; [0][1] is the money reward, [9][1] the race-type bonus. */
   static int[][] resultValues = new int[10][2];
   /** Career totals: [13] combo points, [14] penalties, [15] crashes, [16] last race score. */
   static int[] statistics = new int[17];
   static int careerPoints;
   /** The last score change noted for the HUD (addScore). */
   static int scoreNotice;
   static int eliminationRound;
   /** Time since the car stopped after the finish (4096 a second). */
   static long finishTimer;
   static long lapRecordTime;
   static int boostTimer;
   static int comboTimer;
   static int comboValue;
   static int comboCount;
   static int[] comboThresholds;
   static int achievementFlags;
   static boolean nitroFullPlayed;
   /** The revs at the start (launchTimer is the launch gauge). */
   static int launchRpm;
   static int fovScale;
   /** The time within a step of the start countdown (countdownStep). */
   static int countdownTimer;
   static int cameraDistance;
   static int checkpointIndex;
   static int respawnTimer;
   static int invulnerableTimer;
   static int bonusSeconds;
   static int savedThrottle;
   static int backgroundColor;
   static int textColor;
   static byte[] hintTextIds;
   /** The tutorial's timed steps' start time, and whether it was started from options. */
   static long tutorialTimer;
   static boolean tutorialRedraw;
   static boolean tutorialFromOptions;
   // Fields of issue 10 (GameLoop: loaders, race step, HUD).
   /**
    * Loader step of GameLoop.loadStep, loadStepSimple and loadStageStep (boot's own steps run 1 to
    * 13 first), and a repeated step's counter.
    */
   static int loadStep;
   static int loadProgress;
   static boolean menuLoaded;
   static boolean keepCache;
   /** Codes of the text packs ("/2_" + code), read by GameLoop.loadGameData. */
   static String[] languageCodes;
   /** Item count of each of the nine part categories; sortBuffer fits the longest list. */
   static int[] categorySizes;
   static int[] sortBuffer;
   static int tableIndex;
   /** Car data of the menus, by car: options, colour sprite, stats and value (GameLoop.loadStep). */
   static int[][] carOptions;
   static byte[] carSpriteIds;
   static short[][] carStats;
   static int[] carValues;
   static byte[] upgradeFlags;
   /** Menu data GameLoop.releaseLevelData releases before a stage loads; nothing here fills them. */
   static Object menuEntries;
   static Object menuEntryItems;
   static Object menuLabels;
   static Object menuState;
   static Object menuImages;
   static Object menuIcons;
   static String creditsText;
   static String versionText;
   static SpriteSheet frameSprite;
   static SpriteSheet buttonSprite;
   static SpriteSheet titleSprite;
   /** 0 career, 1 arcade. The tutorial loads track 4, race 5. */
   static int gameMode;
   static boolean tutorialMode;
   /**
    * Per race mode (currentSide[4]): [1] the sprite of its banner, one of the extraSpriteCount
    * sprites from 27 on that the menu loader loads and releaseLevelData keeps.
    */
   static final int[][] modeSprites = {{0, 27}, {1, 28}};
   static final int extraSpriteCount = 2;
   /** levelParams: [1] backdrop sprite, [2] road texture, [4] texture scale, [5]/[6] fog widths. */
   static int[] levelParams;
   static Image textureImage;
   static int[] texturePixels;
   static int[] rowBuffer;
   /** The backdrop's base row (level value times Positions.depthFactor) and its depth divisor. */
   static int horizonBase;
   static int depthScale;
   static int roadBorder;
   static int activeLanes;
   static int shadowColor;
   /** 255 in the level file, none, reads -1. */
   static int skyEffect;
   static boolean trafficEnabled;
   static int trafficIndex;
   static int cameraTilt;
   /** True when the player's segment and the next eight all curve the same way. */
   static boolean pendingJump;
   /** Screen shake: time left of duration, offsets, strength, and the sign that flips each frame. */
   static int shakeTime;
   static int shakeDuration;
   static int shakeX;
   static int shakeY;
   static int shakeStrength;
   static int shakeSign;
   static int carSpriteIndex;
   /** Garage upgrades of the player's car, in percent per kind (GameState.loadPlayer). */
   static int[] playerConfig = new int[6];
   static int[][] objectSlots;
   static int[] racePointerX;
   static int[] racePointerY;
   static boolean[] racePointerDown;
   /** Dirty bits of the race HUD parts that GameLoop.render redraws. */
   static int hudDirty;
   static int[] raceTargets = new int[3];
   /** Race values by stat id ([2] cash, [8] distance) that goals and objectives read. */
   static int[] raceStats = new int[9];
   static int targetsHit;
   static int nitro;
   static int lastNitro;
   static int hintTimer;
   static int soundTimer;
   static int flashTimer;
   static String tipText;
   static int tipCount;
   static int countdownStep;
   static int launchTimer;
   static boolean resultsActive;
   static int resultsTimer;
   static boolean cutsceneActive;
   static int cutsceneText;
   static int gaugeFrame;
   static boolean lockMenu;
   static int lastMenuIndex;
   static int rivalRank;
   static int lastRivalRank;
   static boolean confirming;
   static int messageId;
   static byte[] defaultRecords = new byte[2];

   /*
   * Runs the game's canvas. A thread started in run() repaints about every 66 ms for as long as
   * screenId stays non-negative. Each paint() measures the elapsed time, hands the frame to
   * GameScreen.runFrame(), ages the key states and then calls updateScreen(). The key callbacks
   * write into keyState through mapDeviceKey, and only paint() advances those states, so input
   * is seen in whole frames. hideNotify() pauses through pause(), while showNotify() goes
   * through resume(), which resets the clocks so time spent away is not counted and starts any track
   * left pending in musicId.
   */
   static {
      // Tables built here but never read.
      int[] bonusScores = {8000, 4000, 2000};
      int[] bonusTargets = {5000, 10000, 25000};
      int[][] upgradeCosts = {{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
   }

   GameState() {
      // Both key arrays get the 20 slots that the loops in paint() and keyPressed() walk. After
      // that the constructor enters state 1 through setState, sets the three selection
      // indices to -1 and marks the screen dirty so the first frame draws everything.
      saveBuffer = new byte[20];
      keyState = new byte[20];
      setState(1);
      selectedIndex = -1;
      selectedItem = -1;
      focusIndex = -1;
      alertState = 0;
      dirty = true;
      setFullScreenMode(true);
      // The platform property can be null, so the model checks run only when a value is present.
      // Each matching prefix sets flags read by other code: legacyDevice2 and smallScreen are
      // always set together, while slowDevice is set on its own.
      if ((deviceModel = System.getProperty("microedition.platform")) != null) {
         if (deviceModel.startsWith("SAMSUNG M2710")) {
            legacyDevice2 = true;
            smallScreen = true;
         }
         if (deviceModel.startsWith("SAMSUNG GT-S3100")) {
            legacyDevice2 = true;
            smallScreen = true;
         }
         if (deviceModel.startsWith("SAMSUNG SGH-L700")) {
            slowDevice = true;
         }
         if (deviceModel.startsWith("SGH-T479")) {
            slowDevice = true;
         }
      }
   }

   public final void hideNotify() {
      pause();
   }

   public final void showNotify() {
      resume();
   }

   static void resume() {
      dirty = true;
      resumeFlag = true;
      clearKeys();
      // Both timestamps are reset to now, so the first frame after a pause sees a small
      // frameDelta rather than the whole time spent away.
      lastFrameTime = lastTickTime = System.currentTimeMillis();
      redrawAll = true;
      scoreBonus = 0;
      try {
         // Channel 0 is stopped only when screenId is below 45, equal to 58, or 61 and above.
         // Screens 45 to 60, other than 58, keep their current sound. Any failure is swallowed
         // so that a sound problem never stops the resume.
         if (screenId < 45 || screenId == 58 || screenId >= 61) {
            Resources.stopSound(0);
         }
      } catch (Exception ex) {
      }
      paused2 = false;
      // The 50 ms sleep separates the player setup calls from playTrack. musicId is cleared only
      // after playTrack returns, so if any step throws, the track stays pending for the next
      // resume.
      if (musicId != -1) {
         try {
            Resources.stopSound(0);
            Resources.unloadSound(0);
            Thread.currentThread();
            Thread.sleep(50L);
            Resources.playSound(musicId, 0, 1);
            musicId = -1;
         } catch (Exception ex) {
         }
      }
      // resetPointer() (GameState.8) returns here once that piece is in the build.
   }

   public final void run() {
      // Each frame is driven synchronously: repaint() is followed by serviceRepaints(), so
      // paint() has finished before the 66 ms wait is measured from lastFrameTime.
      try {
         setCommandListener(null);
         running = true;
         while (screenId >= 0) {
            // While paused, the loop keeps spinning without drawing, so it picks up again as
            // soon as resume() clears paused2.
            if (!paused2) {
               lastFrameTime = System.currentTimeMillis();
               repaint();
               serviceRepaints();
               // Hold each frame for at least 66 ms.
               while (System.currentTimeMillis() - lastFrameTime < 66L) {
                  Thread.yield();
               }
            }
         }
      } catch (Exception ex) {
         // An exception that escapes the loop is drawn in red on the last Graphics handed to
         // paint(). It appears as two slices of its text plus its message, and then the
         // application is destroyed.
         graphics.setColor(16711680);
         String head = ex.toString().substring(0, 15);
         String tail = ex.toString().substring(16, ex.toString().length() - 1);
         graphics.drawString(head, 0, 40, 0);
         graphics.drawString(tail, 0, 60, 0);
         graphics.drawString(ex.getMessage(), 0, 80, 0);
      }
      // This line is reached both after a normal exit, when screenId goes negative, and after an
      // error, so ending the loop always ends the application.
      GloftASP6.app.destroyApp(true);
   }

   public final void paint(Graphics surface) {
      GameState self = this;
      if (running) {
         if (!paused2) {
            busy = resumeFlag;
            resumeFlag = false;
            // frameClock keeps this frame's time for later use. For example, frames 70 ms
            // apart give a frameDelta of 70, while a 5000 ms stall is clipped to 819, so
            // tickCounter grows by only 819.
            frameDelta = (int) ((frameClock = System.currentTimeMillis()) - lastTickTime);
            lastTickTime = frameClock;
            if (frameDelta > 819) {
               frameDelta = 819;
            }
            tickCounter += (long) frameDelta;
            frameCount++;
            try {
               // The surface is stored in the static graphics field before runFrame, so
               // drawing code elsewhere reaches the current frame's Graphics through that
               // field.
               graphics = surface;
               // GameScreen.runFrame() (GameLoop2.update) returns here once update() is in the build.
            } catch (Exception ex) {
               graphics.setColor(16711680);
               String head = ex.toString().substring(0, 15);
               String tail = ex.toString().substring(16, ex.toString().length() - 1);
               graphics.drawString(head, 0, 40, 0);
               graphics.drawString(tail, 0, 60, 0);
               graphics.drawString(ex.getMessage(), 0, 80, 0);
            }
            Runtime.getRuntime().freeMemory();
            // Key state: positive counts frames held, negative marks a release seen next frame.
            for (int i = 0; i < 20; i++) {
               saveBuffer[i] = keyState[i];
               if (keyState[i] != 0) {
                  if (keyState[i] < 0) {
                     keyState[i] = 0;
                  } else if (keyState[i] < 126) {
                     keyState[i]++;
                     // Slots 18 and 19 are negated right after their increment. A press
                     // sets 1, the next frame makes it 2 and then -2, and the frame after
                     // that clears it. These keys are therefore seen for a single frame and
                     // never count as held.
                     if (i >= 18 && i != 9 && i != 12) {
                        byte[] keys = keyState;
                        keys[i] = (byte) -keys[i];
                     }
                  }
               }
            }
            inactive = dirtyFlag;
            dirtyFlag = false;
            // updateScreen runs only after the key states have been aged for this frame.
            // self.updateScreen() (touch dispatch, GameState.8) returns here once that piece is in the build.
            try {
               Thread.sleep(0L);
            } catch (Exception ex) {
            }
         }
      }
   }

   protected final void keyPressed(int code) {
      // Keeps the raw key code of the latest press.
      tileRow = code;
      byte keyIndex = mapDeviceKey(code);
      // A key already counted as held is ignored, so repeated press events do not restart its
      // frame count.
      if (keyState[keyIndex] > 0) {
         return;
      }
      // A new press releases every other held key except slots 9 and 12, which can stay held
      // alongside it. The released keys turn negative and are cleared on the next painted frame.
      for (int i = 0; i < 20; i++) {
         if (keyState[i] > 0 && keyIndex != i && i != 9 && i != 12) {
            byte[] keys = keyState;
            keys[i] = (byte) -keys[i];
         }
      }
      keyState[keyIndex] = 1;
   }

   /**
     * Repeat events are ignored, because holding is already tracked by the frame count in
     * keyState.
     */
   protected final void keyRepeated(int i) {
   }

   protected final void keyReleased(int i) {
      byte keyIndex = mapDeviceKey(i);
      // Only a held key is negated. A key that is already released or cleared is left as it is,
      // so a duplicate release event changes nothing.
      if (keyState[keyIndex] > 0) {
         byte[] keys = keyState;
         keys[keyIndex] = (byte) -keys[keyIndex];
      }
   }

   static void changeState(int state, int item) {
      // The state is switched through setState before selectedItem is stored, so callers pass
      // the item that belongs to the new state.
      setState(state);
      selectedItem = item;
   }

   /**
    * Switches the state machine to state: the state left becomes selectedIndex, and dirtyFlag is
    * raised so that the next frame sees inactive set, the first frame of the new state.
    */
   static void setState(int state) {
      selectedIndex = screenId;
      screenId = state;
      dirtyFlag = true;
   }

   /**
    * Stops the frame loop's drawing until resume(). Music playing on channel 0 is stopped and its
    * track kept in musicId, so resume() starts it again.
    */
   static void pause() {
      paused2 = true;
      if (Resources.isPlaying(0)) {
         musicId = Resources.currentSounds[0];
         Resources.stopSound(0);
      }
   }

   /**
    * Releases every key, so a key held when the game was interrupted is not seen as held after.
    */
   static void clearKeys() {
      for (int i = 0; i < 20; i++) {
         keyState[i] = 0;
         saveBuffer[i] = 0;
      }
   }

   /**
     * Maps raw key codes to small key ids, only when deviceModel starts with one of two prefixes;
     * both use the same table. Any other model or key gives 0, and deviceModel must be set before
     * this is called.
     */
   static byte mapDeviceKey(int keyCode) {
      // ASCII codes for '0' to '9' (48 to 57) map to 1 to 10, the negative codes -1 to -5 map to
      // 11 to 15, -6 and -7 map to 18 and 19, '*' (42) maps to 16 and '#' (35) maps to 17.
      if (deviceModel.startsWith("SAMSUNG SGH-L700")) {
         switch (keyCode) {
            case -1:
               return 11;

            case -2:
               return 12;

            case -3:
               return 13;

            case -4:
               return 14;

            case -5:
               return 15;

            case -6:
               return 18;

            case -7:
               return 19;

            case 42:
               return 16;

            case 35:
               return 17;

            case 48:
               return 1;

            case 49:
               return 2;

            case 50:
               return 3;

            case 51:
               return 4;

            case 52:
               return 5;

            case 53:
               return 6;

            case 54:
               return 7;

            case 55:
               return 8;

            case 56:
               return 9;

            case 57:
               return 10;

            default:
               return 0;
         }
      } else if (deviceModel.startsWith("SGH-T479")) {
         switch (keyCode) {
            case -1:
               return 11;

            case -2:
               return 12;

            case -3:
               return 13;

            case -4:
               return 14;

            case -5:
               return 15;

            case -6:
               return 18;

            case -7:
               return 19;

            case 42:
               return 16;

            case 35:
               return 17;

            case 48:
               return 1;

            case 49:
               return 2;

            case 50:
               return 3;

            case 51:
               return 4;

            case 52:
               return 5;

            case 53:
               return 6;

            case 54:
               return 7;

            case 55:
               return 8;

            case 56:
               return 9;

            case 57:
               return 10;

            default:
               return 0;
         }
      }

      return 0;
   }

   /**
    * Restarts the current state's sub-steps (alertState) from 0; state 12 calls it before it
    * enters its target, the pause and resume paths right after their switch.
    */
   static void resetTimer() {
      alertState = 0;
   }

   /** Enters the state a transition (changeState) was started for. */
   static void enterTargetState() {
      setState(selectedItem);
   }

   /**
    * Where the line of text that starts at start must end to fit width pixels in font: at the
    * first newline, else at the last space before the text gets too wide, else at the text's
    * end. A first word wider than width gives start itself (no usable break).
    */
   static int findBreak(String text, int font, int start, int width) {
      int lastSpace = start;
      for (int i = start; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '\n') {
            return i;
         }
         if (menuSprites[font].measureString(text, start, i + 1) > width) {
            return lastSpace;
         }
         if (c == ' ') {
            lastSpace = i;
         }
      }
      return text.length();
   }

   /** Makes the sprite slots and the three font slots the loaders fill. */
   static void initGraphics() {
      sprites = new SpriteSheet[48];
      menuSprites = new SpriteSheet[3];
   }

   /**
    * Makes the menu state: the highlighted row and redraw flag of each menu level, the menu stack
    * and the option rows' value offsets.
    */
   static void initMenus() {
      pageOrder = new int[5];
      dirtyFlags = new boolean[5];
      menuStack = new int[5];
      itemOffsets = new int[moveKeyCodes.length];
   }

   /** Leaves the hint pages for the in-race options they were opened from. */
   static void closeHints() {
      setState(18);
   }

   /** Runs the lap clock (milliseconds) while the race is on and the car races. */
   static void updateRaceClock() {
      if (!legacyDevice && headerFormat.raceState != -1) {
         lapRecordTime += frameDelta;
      }
   }

   /**
    * Notes a score change for the HUD: a combo step, an objective reached (1111, 2222) or a
    * penalty (negative), doubled while the bonus car is on.
    */
   static void addScore(int value, boolean doubled) {
      scoreNotice = doubled ? value << 1 : value;
   }

   /**
    * Clears the career progress: every race locked and unplayed (-1 = no rank, no objective, no
    * best result) and no career points.
    */
   static void resetProgress() {
      solvedMap = new byte[levelCount][5];
      bonusFlags = new byte[levelCount][5][2];
      gridCounts = new int[levelCount][5];
      for (int cup = 0; cup < levelCount; cup++) {
         for (int race = 0; race < 5; race++) {
            rowCodes[cup][race] = 0;
            solvedMap[cup][race] = -1;
            bonusFlags[cup][race][0] = -1;
            bonusFlags[cup][race][1] = -1;
            gridCounts[cup][race] = -1;
         }
      }
      careerPoints = 0;
   }

   /**
    * Saves the game as the record of store 2 (the one the language menu reads back into
    * savedData): per cup and race its status, rank, two objective flags and best result, then the
    * career points.
    */
   static void saveState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (int cup = 0; cup < levelCount; cup++) {
            for (int race = 0; race < 5; race++) {
               out.writeByte(rowCodes[cup][race]);
               out.writeByte(solvedMap[cup][race]);
               out.writeByte(bonusFlags[cup][race][0]);
               out.writeByte(bonusFlags[cup][race][1]);
               out.writeInt(gridCounts[cup][race]);
            }
         }
         out.writeInt(careerPoints);
         Resources.writeRecord(2, bytes.toByteArray());
         recordStore.closeRecordStore();
      } catch (Exception e) {
      }
      recordStore = null;
   }

   /** The number of records in the save store (2); 0 when it cannot be read. */
   static int countSavedRecords() {
      int count = 0;
      try {
         Resources.openRecord(2);
         count = recordStore.getNumRecords();
         recordStore.closeRecordStore();
      } catch (Exception e) {
      }
      recordStore = null;
      return count;
   }

   /**
    * The menu language matching the phone's locale (microedition.locale, e.g. "fr-FR"), or -1
    * when it has none of them.
    */
   static int detectLanguage() {
      String locale = System.getProperty("microedition.locale");
      if (locale != null && locale.length() >= 2) {
         String code = locale.substring(0, 2).toUpperCase();
         for (int i = 0; i < numericKeyCodes.length; i++) {
            if (languageCodes[i].equals(code)) {
               return i;
            }
         }
      }
      return -1;
   }

   /** Draws row index of the language menu centred on y, highlighted when selected. */
   static void drawLanguageOption(int y, int index, boolean selected) {
      graphics.setColor(selected ? 16777215 : 294843);
      graphics.fillRect(Layout.listHighlightX, y - (Layout.listRowHeight >> 1), Layout.listHighlightW, Layout.listRowHeight);
      menuSprites[1].setPalette(selected ? 0 : 1);
      menuSprites[1].drawString(graphics, languageCodes[index], 120, y, 3);
   }

   /** Draws a block of text lines (broken by newlines) in font; the font lays the lines out by anchor. */
   static void drawTextBlock(String text, int font, int x, int y, int anchor) {
      menuSprites[font].drawString(graphics, text, x, y, anchor);
   }

   /** Draws the title bar: the game's title (titleText) centred in a band at x, y. */
   static void drawTitleBar(int x, int y) {
      graphics.setColor(294843);
      graphics.fillRect(x, y, 240, TextMetrics.headerHeight);
      menuSprites[1].setPalette(1);
      menuSprites[1].drawString(graphics, titleText, x + 120, y + (TextMetrics.headerHeight >> 1), 3);
   }

   /**
    * Draws text id centred on x 120 with its bottom at y in font 0: a shadow one pixel right and
    * down in palette shadow, then the text in palette front. Callers blink it.
    */
   static void drawBlinkingText(int id, int y, int front, int shadow) {
      menuSprites[0].setPalette(shadow);
      menuSprites[0].drawString(graphics, Resources.getString(id), 121, y + 1, 33);
      menuSprites[0].setPalette(front);
      menuSprites[0].drawString(graphics, Resources.getString(id), 120, y, 33);
   }

   /**
    * Shows the notice of a race event on the HUD for 16384 (four seconds): its text is id event +
    * 85, e.g. 100 for the time bonus (event 15) of a respawn before lap 2.
    */
   static void showTimeBonus(int event) {
      messageId = event + 85;
      nextSpawnTimer = 16384;
   }

   /** A random cup for a quick race. */
   static int pickRandomCup() {
      return Resources.randomInt(0, levelCount);
   }

   /** A random race of the cup picked (cursorX3) for a quick race. */
   static int pickRandomRace() {
      return Resources.randomInt(0, levelData[cursorX3].length);
   }

   /**
    * Career part of the race setup: the race's objectives start unmet and a new race counts as
    * played.
    */
   static void setupCareerRace() {
      dataBuffer[0] = -1;
      dataBuffer[1] = -1;
      if (rowCodes[currentSide[1]][currentSide[2]] == 1) {
         rowCodes[currentSide[1]][currentSide[2]] = 2;
      }
   }

   /**
    * Registers object slot for the race: frame of sprite spriteId, with frame extraFrame of sprite
    * extraId drawn over it unless extraId is -1, built at sizes sizes, the k-th (from 0) at
    * (k + 1) / sizes of the full frame. frameImages[slot] holds them smallest first, and
    * frameOffsets[slot] the x, y of each one's top-left corner from the frame's anchor point, for
    * Format.drawSlot and renderRoad's billboards.
    */
   static void addObject(int slot, int spriteId, int frame, int extraId, int extraFrame, int sizes) {
      int[] box = new int[4];
      measureFrame(sprites[spriteId], frame, box, true);
      if (extraId >= 0) {
         measureFrame(sprites[extraId], extraFrame, box, false);
      }
      int width = box[2] - box[0];
      int height = box[3] - box[1];
      int[] argb = new int[width * height];
      paintFrame(sprites[spriteId], frame, argb, width, box);
      if (extraId >= 0) {
         paintFrame(sprites[extraId], extraFrame, argb, width, box);
      }
      frameImages[slot] = new Image[sizes];
      frameOffsets[slot] = new byte[sizes << 1];
      for (int size = 0; size < sizes; ++size) {
         int w = Math.max(1, width * (size + 1) / sizes);
         int h = Math.max(1, height * (size + 1) / sizes);
         int[] scaled = new int[w * h];
         for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
               scaled[y * w + x] = argb[(y * height / h) * width + x * width / w];
            }
         }
         frameImages[slot][size] = Image.createRGBImage(scaled, w, h, true);
         frameOffsets[slot][size << 1] = (byte) (box[0] * (size + 1) / sizes);
         frameOffsets[slot][(size << 1) + 1] = (byte) (box[1] * (size + 1) / sizes);
      }
   }

   /** Widens box (left, top, right, bottom from the anchor) to the pieces of frame; first sets it. */
   private static void measureFrame(SpriteSheet sprite, int frame, int[] box, boolean first) {
      for (int piece = 0; piece < sprite.getFrameModuleCount(frame); ++piece) {
         Image module = moduleImage(sprite, sprite.getFrameModule(frame, piece));
         int x = sprite.offsetX(frame, piece);
         int y = sprite.offsetY(frame, piece);
         if (first && piece == 0) {
            box[0] = x;
            box[1] = y;
            box[2] = x + 1;
            box[3] = y + 1;
         }
         box[0] = Math.min(box[0], x);
         box[1] = Math.min(box[1], y);
         if (module != null) {
            box[2] = Math.max(box[2], x + module.getWidth());
            box[3] = Math.max(box[3], y + module.getHeight());
         }
      }
      box[2] = Math.max(box[2], box[0] + 1);
      box[3] = Math.max(box[3], box[1] + 1);
   }

   /** Copies the opaque pixels of frame's pieces into argb, a picture of box's size and width. */
   private static void paintFrame(SpriteSheet sprite, int frame, int[] argb, int width, int[] box) {
      for (int piece = 0; piece < sprite.getFrameModuleCount(frame); ++piece) {
         Image module = moduleImage(sprite, sprite.getFrameModule(frame, piece));
         if (module == null) {
            continue;
         }
         int w = module.getWidth();
         int h = module.getHeight();
         int[] pixels = new int[w * h];
         module.getRGB(pixels, 0, w, 0, 0, w, h);
         int left = sprite.offsetX(frame, piece) - box[0];
         int top = sprite.offsetY(frame, piece) - box[1];
         for (int i = 0; i < pixels.length; ++i) {
            if ((pixels[i] & 0xFF000000) != 0) {
               argb[(top + i / w) * width + left + i % w] = pixels[i];
            }
         }
      }
   }

   /** The image of module in the sprite's palette, built first while the entry bytes are held. */
   private static Image moduleImage(SpriteSheet sprite, int module) {
      Image[] images = sprite.frameImages[sprite.paletteIndex];
      if ((images == null || images[module] == null) && sprite.frameData != null) {
         sprite.buildPalette(sprite.paletteIndex, module, module, -1);
         images = sprite.frameImages[sprite.paletteIndex];
      }
      return images == null ? null : images[module];
   }

   /**
    * Fits the player's car with its garage upgrades before a race: upgrades[k] raises, in percent,
    * its power, top speed, grip, brakes, nitro speed and durability.
    */
   static void loadPlayer(Format car, int[] upgrades) {
      car.power += car.power * upgrades[0] / 100;
      car.speedLimits[1] += car.speedLimits[1] * upgrades[1] / 100;
      car.traction += car.traction * upgrades[2] / 100;
      car.stats[0] += car.stats[0] * upgrades[3] / 100;
      car.speedLimits[2] += car.speedLimits[2] * upgrades[4] / 100;
      car.durability += car.durability * upgrades[5] / 100;
   }

   /** Paints the whole screen black, as the loaders do before they start. */
   static void clearScreen() {
      GameLoop.setClipRect(0, 0, 240, 320);
      graphics.setColor(0);
      fillRect(0, 0, 240, 320);
   }

   /** Fills a rectangle in screen coordinates, shifted like setClipRect by the camera offset. */
   static void fillRect(int x, int y, int width, int height) {
      graphics.fillRect(x - cameraShiftX, y - horizonShift, width, height);
   }
}
