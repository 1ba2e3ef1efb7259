/*
 * Declares one final canvas that is also a Runnable, and holds nearly all of the program's shared
 * state in static fields, so any class in the package can read or write it without passing
 * references. The constant lookup tables are initialized inline: key-code groups, uneven item rows
 * and ascending point tiers. The other static finals are blank, and Java requires each of them to
 * be assigned exactly once in a static initializer before use. Every mutable field except
 * lastPressTime and exitArmed is static, so all instances share one copy of the state.
 */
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
   static final int[][] gridOffsets;
   static final int levelCount;
   static final int[][] itemTable;
   static final int[][] boardLayout;
   static final int[][] bonusTable;
   /**
    * Private, unlike most neighbouring fields, so only GameState itself can change it.
    */
   private static int bonusCount2;
   static final int[][] levelTable;
   static final int kindCount;
   static final int[][][] levelData;
   static final int[][] menuTable;
   static final int mapCount;
   static final int[][] rankTable;
   static final int[] tierLimits;
   /**
    * Each entry is a signed byte. A stored value above 127 reads back negative: 200 cast to byte
    * reads as -56 unless masked with 0xFF.
    */
   static final byte[] charWidths;
   static boolean paused;
   static int loopCounter;
   static Graphics graphics;
   private static long lastFrameTime;
   static byte[] saveBuffer;
   static byte[] keyState;
   static byte[] inputBuffer;
   static boolean paused2;
   static long frameClock;
   private static boolean running;
   static int frameCount;
   static int frameDelta;
   private static long lastTickTime;
   static long tickCounter;
   private static boolean started;
   static int musicId;
   private static String promoPrefix;
   private static String promoTitle;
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
   private static boolean resumeFlag;
   static boolean busy;
   static boolean inactive;
   static boolean dirtyFlag;
   static int tickDelta;
   static Graphics offscreenGraphics;
   static Image background;
   static Graphics backBuffer;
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
   static int[] scores;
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
   static boolean confirmSound;
   static boolean hasSound;
   static boolean helpShown;
   static int lastCellX;
   static int lastCellY;
   static int spawnCount;
   static int difficulty;
   static int[] routeIndices;
   static byte[][] solvedMap;
   static byte[][][] bonusFlags;
   static byte[] dataBuffer;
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
   static String[] infoLines;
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
   public static String userType;
   static boolean bonusEnabled;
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
   static int[] levelStars;
   static int labelHeight;
   static int labelWidth;
   static int slotWidth;
   static int nextSpawnTimer;
   static boolean isPaused;
   static int maxDepth;
   static int bonus;
   static int levelCapacity;
   static int[][] highScores;
   static int sunSpacing;
   static int[] upgradeLevels;
   static boolean isFirst;
   static int frameCounter;
   static boolean isLocked;
   static boolean tutorialDone;
   static boolean musicOn;
   static int buyMode;
   static int gridY;
   static boolean adsEnabled;
   static boolean sfxOn;
   static int[] buyCounts;
   /**
    * Private to this class, as are cacheIndex, menuCoords, directionMap, cacheRowX and cacheRowY,
    * so no other class can replace or resize them.
    */
   private static int[] triangleBuffer;
   private static int cacheIndex;
   /**
    * The reference is fixed, but its bytes stay mutable and are shared by every user of the class.
    */
   static final byte[] stateBuffer;
   static int gridStep;
   static int gridCols;
   static boolean notified;
   /**
    * A record store obtained from openRecordStore stays open until closeRecordStore has been
    * called once for each open. This field keeps only the handle.
    */
   static RecordStore recordStore;
   static final int[] spawnRates;
   static int lineCount;
   static int bufferSize;
   static int pageCount;
   static boolean legacyDevice2;
   static boolean smallScreen;
   static boolean slowDevice;
   private static String deviceModel;
   static final int[] angleSteps;
   static boolean[] unlockedFlags;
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
   public static boolean hasFullVersion;
   static boolean hasPrevSegment;
   private static int[] menuCoords;
   private static int[][] directionMap;
   /**
    * clipSaved and the four public ints after it are plain static fields with no guard, so a write
    * from any class replaces the values for every reader.
    */
   public static boolean clipSaved;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   private static int cacheRowX;
   private static int cacheRowY;
   static boolean bonusCollected;
   static boolean levelWon;
   static boolean levelLost;
   static boolean shopOpen;
   static boolean creditsShown;
   static boolean inputLocked;
   static boolean animating;
   static boolean flashing;
   static boolean pausedByCall;
   static boolean confirmPending;
   static boolean cheatUsed;
   static int lastKey;
   static int cursorX2;
   static int lockTimer;
   static int cursorY;
   public static boolean hasRightButton;
   public static boolean backEnabled;
   static int[] mapIndices;
   static int turnNumber;
   public static boolean debugMode;
   static boolean confirmPending2;
   static boolean exitRequested;
   static boolean buyPending;
   static byte pointerState;
   static int pageStart;
   static boolean retryPending;
   static boolean needsReload;
   static boolean timerActive;
   static boolean gameOver;
   static boolean[] itemUsed;
   public static int currentPage;
   public static boolean frameActive;
   static int marginOffset;
   static String[][] textTable;
   static int selectedCol;
   static int selectedRow;
   static boolean itemChosen;
   public static String nameText;
   public static String helpText;
   public static String statusText;
   public static boolean networkBusy;
   public static int hudScore;
   public static String errorText;
   public static String infoText;
   public static boolean compactLayout;
   public static boolean firstRun;
   public static boolean replayFlag;
   public static boolean redrawAll;
   public static int scoreBonus;
   public static int lives;
   static boolean frozen;
   static byte tickStep;
   static final int[] delayTable;
   static final int[] starThresholds;
   static final int[][] pressureTable;
   static final int[][] costTable;
   static final int[][] costTable2;
   static final int[] spriteOrder;
   static byte[][] rowCodes;
   static byte[] tileBuffer;
   static byte[] tileFlags;
   static byte[][][] moveTable;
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
   private static int tileRow;
   private static int tileCol;
   private static int tileX;
   private static int tileY;
   private static int tileWidth;
   private static int tileHeight;
   static boolean pointerDown;
   static boolean pointerUp;
   private static boolean dragging;
   private static int fontSize;
   private static int layoutRow;
   private static int layoutCol;
   /**
    * This is an instance field, unlike the static state around it, so each GameState object keeps
    * its own value, starting at 0.
    */
   private long lastPressTime;
   private static int holdMax;
   static boolean isHighlighted;
   static boolean isSelected;
   private static int lastState;
   private static int holdBase;
   private static int holdTimer;
   public static boolean isFocused;
   /**
    * An instance field, set to false for each new object during construction, which is also Java's
    * default.
    */
   private boolean exitArmed = false;
   private static boolean rewardPending;
   private static int itemCount;
   private static boolean fireHeld;
   private static boolean altHeld;
   private static int iconY;
   public static boolean rateDialog;
   /**
    * rateDialog and exitDialog are public statics that default to false, so any class can raise or
    * clear them.
    */
   public static boolean exitDialog;

}
