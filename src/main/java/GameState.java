/*
 * Declares one final canvas that is also a Runnable, and holds nearly all of the program's shared
 * state in static fields, so any class in the package can read or write it without passing
 * references. The constant lookup tables are initialized inline: key-code groups, uneven item rows
 * and ascending point tiers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable {
   /**
    * careerHubRows shares 277, 279 and 280 with softKeyCodes and adds 304.
    */
   static final int[] careerHubRows = {277, 279, 280, 304};
   static final int[] softKeyCodes = {277, 279, 286, 289, 280};
   /**
    * confirmKeyCodes and cancelKeyCodes hold the same five values in the same order: all of
    * careerHubRows plus 286.
    */
   static final int[] confirmKeyCodes = {277, 279, 280, 286, 304};
   static final int[] cancelKeyCodes = {277, 279, 280, 286, 304};
   /**
    * navKeyCodes and optionsMenuItems share 19, 5 and 30, and optionsMenuItems shares 304 with
    * careerHubRows and 364 with helpMenuItems.
    */
   static final int[] navKeyCodes = {19, 21, 30, 5, 282};
   static final int[] optionsMenuItems = {19, 17, 5, 30, 304, 364};
   /**
    * Holds five consecutive values, 6 through 10. The value 6 also appears in raceOptionsItems.
    *
    * updateScreen uses only the length of this table: it bounds the rows hit-tested on screen 11, so
    * five rows are checked.
    */
   static final int[] languageMenuRows = {6, 7, 8, 9, 10};
   static final int[] defaultPauseItems = {4, 9, 7, 10, 11};
   /**
    * Shares 17 with optionsMenuItems and 6 with languageMenuRows.
    */
   static final int[] raceOptionsItems = {13, 17, 18, 6};
   static int[] pauseItems;
   /**
    * Its length of four bounds the rows hit-tested on screen 58.
    */
   static final int[] helpMenuItems = {281, 3, 283, 364};
   /**
    * Holds fourteen entries. 403 through 411 are ascending, but the tail runs 414, 415, 413, 412,
    * 416, so any lookup by position depends on this exact order.
    */
   static final int[] helpPages = {403, 404, 405, 406, 407, 408, 409, 410, 411, 414, 415, 413, 412, 416};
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
    * One row per side. Index 1 is the text id of the tab-0 title, indexes 2..6 are trackTable ids
    * for the five entries, and indexes 7..11 are raceTypeTable ids for the same entries.
    */
   static final int[][] cupTable = {{0, 335, 4, 3, 5, 3, 4, 0, 3, 6, 1, 5}, {1, 336, 5, 1, 4, 3, 5, 0, 4, 3, 6, 5}, {2, 337, 3, 0, 1, 5, 0, 0, 3, 2, 1, 5}, {3, 338, 1, 4, 0, 4, 4, 0, 2, 4, 1, 6}, {4, 339, 3, 5, 0, 3, 2, 0, 2, 6, 4, 5}, {5, 340, 1, 2, 1, 2, 0, 0, 6, 3, 2, 5}, {0, 341, 2, 2, 1, 5, 3, 0, 1, 6, 3, 2}, {1, 342, 0, 1, 5, 2, 1, 0, 5, 4, 3, 1}};
   /**
    * The number of rows in cupTable, eight at present. raceStates is sized from this, so adding
    * a row to cupTable also grows raceStates.
    */
   static final int cupCount = cupTable.length;
   /**
    * Rows read by drawUnitList use index 1 as the number drawn in the tab-0 title and index 3 as the
    * portrait frame.
    */
   static final int[][] trackTable = {new int[]{0, 328, 1, 6, 0, 1, 2, 3, 4, 5, 6, 11, 1343231, 12, 2}, new int[]{1, 329, 5, 11, 0, 1, 2, 3, 4, 5, 6, 3, 12276576, 4, 4}, new int[]{2, 331, 3, 7, 0, 1, 2, 3, 4, 5, 6, 7, 5419502, 8, 3}, new int[]{3, 330, 4, 8, 0, 1, 2, 3, 4, 5, 6, 9, 10344191, 10, 0}, new int[]{4, 332, 0, 10, 0, 1, 2, 3, 4, 5, 6, 3, 5747199, 4, 1}, new int[]{5, 333, 2, 9, 0, 1, 2, 3, 4, 5, 6, 5, 7547074, 6, 5}};
   /**
    * One row per side for tab 1. Index 1 is the number drawn in the title, index 3 is the
    * portrait frame, and raceTypeTable ids start at index 5, one per list entry.
    */
   static final int[][] arcadeTrackTable = {new int[]{3, 330, 4, 8, 13, 0, 1, 2, 3, 4, 5, 6, 0, 3, 9, 10344191, 10}, new int[]{4, 332, 0, 10, 12, 0, 1, 2, 3, 4, 5, 6, 0, 4, 3, 5747199, 4}, new int[]{0, 328, 1, 6, 14, 0, 1, 2, 3, 4, 5, 6, 0, 0, 11, 1343231, 12}, new int[]{2, 331, 3, 7, 15, 0, 1, 2, 3, 4, 5, 6, 0, 2, 7, 5419502, 8}, new int[]{1, 329, 5, 11, 16, 0, 1, 2, 3, 4, 5, 6, 0, 1, 3, 12276576, 4}, new int[]{5, 333, 2, 9, 17, 0, 1, 2, 3, 4, 5, 6, 0, 5, 5, 7547074, 6}};
   /**
    * Index 0 is the cost number, index 1 the icon frame when selected, index 5 the icon frame
    * otherwise, and indexes 3 and 4 the two colors passed to drawPanel.
    */
   static final int[][] raceTypeTable = {{351, 9, 410, 17612, 4471, 8, 169}, {352, 6, 411, 15614976, 5574912, 5, 172}, {355, 1, 412, 14492160, 158361, 0, 174}, {353, 4, 413, 7798988, 3342455, 3, 170}, {354, 23, 414, 48059, 21845, 22, 176}, {356, 11, 415, 13386752, 10031360, 10, 171}, {357, 27, 416, 4504320, 1127168, 26, 175}};
   /**
    * The row count of raceTypeTable, seven at present.
    *
    * Length of the tab-1 entry list; it bounds the scrolling window computed in drawUnitList.
    */
   private static int raceTypeCount = raceTypeTable.length;
   static final int[][] goalTexts = {new int[]{0, 454, 153}, new int[]{1, 451, 150}, new int[]{2, 452, 151}, new int[]{3, 453, 152}, new int[]{4, 455, 154}, new int[]{5, 460, 159}, new int[]{6, 461, 160}, new int[]{7, 457, 156}, new int[]{8, 459, 158}};
   /**
    * Matches the nine rows of goalTexts. levelStars holds one entry per row.
    */
   static final int kindCount = goalTexts.length;
   /**
    * Level goals: [0]/[1] goal types, [2]/[3] goal values.
    *
    * raceGoals[col][row] holds two goalTexts ids, one per info line. An id of 5 gets an extra
    * suffix string appended.
    */
   static final int[][][] raceGoals = {{new int[]{6, 0, 3, 3}, new int[]{3, 7, 12, 2}, new int[]{8, 0, 12, 3}, new int[]{2, 5, 12, 325}, new int[]{1, 7, 15, 3}}, {new int[]{6, 0, 2, 4}, new int[]{8, 2, 12, 12}, new int[]{7, 8, 2, 14}, new int[]{7, 0, 3, 4}, new int[]{3, 5, 10, 325}}, {new int[]{1, 4, 15, 1}, new int[]{8, 7, 14, 2}, new int[]{6, 2, 2, 12}, new int[]{8, 7, 16, 3}, new int[]{7, 8, 3, 18}}, {new int[]{7, 4, 3, 1}, new int[]{6, 7, 1, 3}, new int[]{3, 8, 10, 26}, new int[]{5, 1, 375, 18}, new int[]{0, 4, 6, 2}}, {new int[]{0, 7, 6, 4}, new int[]{6, 1, 1, 21}, new int[]{7, 0, 3, 6}, new int[]{4, 8, 6, 18}, new int[]{2, 7, 32, 4}}, {new int[]{0, 8, 7, 18}, new int[]{0, 7, 8, 4}, new int[]{5, 3, 410, 15}, new int[]{7, 1, 4, 21}, new int[]{6, 7, 0, 4}}, {new int[]{3, 0, 12, 8}, new int[]{7, 1, 3, 24}, new int[]{6, 3, 0, 12}, new int[]{5, 8, 460, 18}, new int[]{6, 7, 0, 4}}, {new int[]{6, 1, 0, 27}, new int[]{0, 7, 5, 4}, new int[]{4, 8, 2, 19}, new int[]{1, 5, 27, 510}, new int[]{8, 0, 32, 10}}};
   /**
    * Index 2 selects the character sprite in sprites; a positive index 5 is an accessory frame
    * drawn on top of it.
    */
   static final int[][] carTable = {new int[]{1, 0, 33, 319, 8, 50, 2, 0}, new int[]{0, 4, 32, 316, 3, 49, 0, 60000}, new int[]{6, 7, 38, 318, 9, 51, 0, 135000}, new int[]{2, 10, 34, 324, 3, 45, 0, 175000}, new int[]{4, 13, 36, 320, 4, 52, 0, 225000}, new int[]{9, 16, 41, 317, 7, 53, 0, 280000}, new int[]{3, 19, 35, 321, 10, 54, 0, 340000}, new int[]{10, 21, 42, 326, 2, 47, 0, 290000}, new int[]{7, 25, 39, 322, 15, 48, 0, 345000}, new int[]{5, 27, 37, 323, 12, 44, 0, 360000}, new int[]{8, 29, 40, 325, 6, 46, 0, 390000}};
   /**
    * Eleven, the row count of carTable. Both carStates and the last dimension of partStates
    * follow this value.
    */
   static final int carModelCount = carTable.length;
   static final int[][] rankTable = {new int[]{439, -1, 0}, new int[]{440, 2, 1}, new int[]{441, 4, 3}, new int[]{442, 6, 5}, new int[]{443, 8, 7}, new int[]{444, 10, 9}, new int[]{445, 12, 11}, new int[]{446, 15, 14}, new int[]{447, -1, 13}};
   static final int[] tierLimits = {3, 2, 7, 9};
   /**
    * Read by playSoundByRank as a per-sound rank indexed by sound slot; a playing sound is stopped
    * when its entry is at least the new sound's entry.
    */
   static final byte[] soundPriorities = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 2, 3, 4, 4, 3, 4, 2, 3, 3, 2, 5, 2, 3, 2, 4, 3, 3, 5, 2};
   /**
    * While set, updateScreen skips drawing the back key and the arrow buttons, and screens 27 and
    * 63 redraw the menu background when cursorY is 0.
    */
   static boolean buyDialogShown;
   static int loopCounter;
   /**
    * Target of every drawFrame and drawPanel call in updateScreen; pressed and idle button frames are drawn
    * straight into it during hit testing.
    */
   static Graphics graphics = null;
   private static long lastFrameTime;
   /**
    * A copy of keyState taken at the start of each frame's aging pass. Comparing the two arrays
    * shows whether a key changed during the last frame.
    */
   static byte[] previousKeyState;
   /**
    * Holds one slot per mapped key, 20 in all, created in the constructor. A value of 0 means up,
    * and a positive value counts the frames the key has been held, stopping at 126. A negative
    * value is a release that paint() sets back to 0 on the next frame.
    *
    * Per-key bytes; drawSummary treats a negative value at indexes 15, 19 or 6 as the signal to
    * leave the screen.
    */
   static byte[] keyState;
   static byte[] platformKeyCodes;
   /**
    * While this is true, run() keeps looping without repainting and paint() does nothing.
    * resume() clears it.
    */
   static boolean suspended = false;
   static long frameClock;
   /**
    * Set by run() just before its loop starts. paint() ignores every call until then.
    */
   private static boolean running = false;
   /**
    * Frame counter used by the arrow oscillation (period 6) and the badge blink (period 10).
    */
   static int frameCount;
   /**
    * Milliseconds since the previous painted frame, capped at 819 in paint().
    *
    * Added to raceClock each frame while the race runs; unlike tickDelta it is never
    * reduced during a shake.
    */
   static int frameDelta;
   private static long lastTickTime;
   /**
    * The running sum of the capped frame deltas, so one long stall adds at most 819 ms.
    *
    * Read by drawProgressBar, whose full-bar blink uses the low nine bits of this counter.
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
    *
    * Screen 33 swaps buffers instead of blitting, and screens 26 and 30 hide the soft-key
    * sprites.
    *
    * Selects the switch case in updateScreen and is compared with lastState to detect a screen
    * change.
    */
   static int screenId;
   /**
    * Two values change updateScreen's behaviour: 45 moves screen 18 to its alternative row layout, and 25
    * makes screen 30 replay a -555 press on every frame.
    */
   static int previousState;
   static int transitionTarget;
   static int pausedState;
   static byte stateStep;
   static boolean dirty;
   /**
    * Set by resume() and copied into justResumed by the next painted frame, which then clears it. As a
    * result, justResumed is true for exactly one frame after each resume.
    */
   private static boolean resumeFlag;
   /**
    * On screens 45 and 46 it forces the row highlight to -1 every frame; on screen 45 it also
    * blocks the action of row 0.
    */
   static boolean justResumed;
   /**
    * Hides the soft keys, freezes screen 16 input, and on screen 27 snaps the item cursor back to
    * raceChoices[0].
    */
   static boolean enteringState;
   /**
    * Each frame copies this into enteringState and then clears it, so enteringState tells whether stateChangePending
    * was set during the previous frame.
    *
    * When set, screen 16 ignores the pointer and screen 30 skips its commit buttons.
    */
   static boolean stateChangePending;
   /**
    * Time step for timers and easing in updateFrame; it is divided by 3 while a shake runs, so
    * every later use in that frame sees the smaller step.
    */
   static int tickDelta;
   static Graphics offscreenGraphics;
   static Image background;
   static Graphics savedGraphics = null;
   /**
    * Written from the tapped row on screen 11 before loadLanguageFile runs; when no row is under
    * the pointer, selectedRows[1] falls back to it, so the highlight returns to the current choice.
    */
   static int languageIndex;
   static int menuDepth;
   static boolean pendingRedraw;
   static SpriteSheet mainSheet;
   static SpriteSheet hudSheet;
   static SpriteSheet iconSheet;
   static SpriteSheet cursorSprite;
   static SpriteSheet fontSheet;
   static SpriteSheet effectSheet;
   static SpriteSheet tileSheet;
   static SpriteSheet portraitSprite;
   /**
    * Reloaded from record 2 after every language change on screen 11.
    */
   static byte[] savedData;
   static boolean soundReady;
   static int maxScore;
   static int mode;
   /**
    * Highlighted row per list level; -1 means no highlight. Screens 27, 30 and 63 use the pair at
    * activeIndex, which indexes carStates, carColors and carParts, and at activeIndex + 1,
    * which holds the swatch index.
    */
   static int[] selectedRows;
   static boolean needRepaint;
   static boolean loadDone;
   static int currentLevel;
   /**
    * Per-index flags; a true flag forces a full rebuild of that index's panel on the next draw.
    *
    * Parallel to selectedRows and set whenever a level's highlight changes so it is redrawn;
    * screens 27 and 63 also read the entry at activeIndex + 1 before writing a swatch into
    * carParts.
    */
   static boolean[] dirtyFlags;
   static int[] colorTable;
   /**
    * Which selectedRows level the list screens act on; screens 27, 30 and 63 also touch the level
    * after it, so activeIndex + 1 must stay inside selectedRows and dirtyFlags.
    */
   static int activeIndex;
   static int spriteCount;
   /**
    * Index 0 picks the character (sprite, palette, unlock slot); index 4 picks the row of
    * Themes.spriteTable, with a negative value treated as 0.
    *
    * Index 0 selects the carTable and carParts row, 1 is the side or column and 2 the row.
    * drawUnitList writes the chosen item id into 6 and the bonus id into 7.
    *
    * Index 1 holds the current chapter; index 2 holds the level that currentLevel returns when
    * previousState is 63.
    *
    * updateScreen uses only element 0: the committed item, which also selects the carParts row that
    * turn choices are written to on screen 30.
    */
   static byte[] raceChoices;
   static byte fillValue;
   /**
    * applyEvent leaves the pending fields alone while this is 2 or 3.
    *
    * Selects the result text and value in drawAccessCodeInfo (3 shows distance, 1 shows item
    * count); only the value 5 allows the bonus state after a race.
    */
   static int currentRaceType;
   static int[] scores = new int[3];
   static boolean raceWon;
   /**
    * Reassigned every frame by updateFrame to whether playerCar.lap has passed lapCount, and
    * cleared by MenuScreens.resetLevelState as each race (the tutorial's too) is set up.
    *
    * Until set, updateRaceTouchControls shows the pause button instead of the action and move buttons.
    */
   static boolean raceFinished;
   static int[] rowCounts;
   static String titleText;
   static String subtitleText;
   static int rowIndex;
   static int colIndex;
   static int pageIndex;
   /**
    * When true, quickRaceCup and quickRaceIndex replace raceChoices[1] and raceChoices[2] as column and
    * row: set by the quick race's setup (40) for that race only, cleared by the main menu (16)
    * and the race unload (43).
    */
   static boolean isQuickRace;
   static int quickRaceCup;
   static int quickRaceIndex;
   static boolean hasStarted;
   static boolean needsInit;
   static boolean isTouch;
   /**
    * HUD reveal step read by drawTutorialScene and drawBanner; updateFrame sets it to 37 when a race
    * ends with the bonus.
    *
    * Screen 59 arms swallowNextRelease while this is at least 8 and frameActive is set.
    *
    * The tutorial's step (MenuScreens.resetLevelState's tutorialStep): reset to 0 when a tutorial
    * race is set up.
    */
   static int tutorialStage;
   static long startTime;
   /**
    * Makes screen 20 show the right soft key.
    */
   static boolean autoAdvance;
   static int[] columnTotals;
   /**
    * Its length marks the turn after the last one; screen 30 offers no commit buttons once
    * partCategory equals it.
    *
    * The icon frame (sprite 31) of each part category on the slot choice (29), whose extra last
    * slot, at categoryIconFrames.length, leaves; filled by GameLoop.loadParts.
    */
   static int[] categoryIconFrames;
   static byte[] cacheData;
   static int[][] pixelGrid;
   static byte[][] tileSets;
   static byte[][][] tileLayers;
   static byte[] tileCodes;
   static int[] slotCounts;
   static int[] slotOffsets;
   /**
    * Per carTable row: index 0 is the character's palette and index 1 the accessory's palette.
    *
    * Indexed [row][turn]. Screen 30 writes the chosen cursor row into the raceChoices[0] row for
    * the current turn, and screens 27 and 63 store the swatch index in column 0 of the item's
    * row.
    */
   static byte[][] carParts = new byte[carModelCount][9];
   static byte[] rowFlags;
   static int[][] cellIndices;
   /**
    * One row per item; the row length is the number of swatches hit-tested on screens 27 and 63.
    */
   static int[][] carColors;
   static byte[] edgeData;
   static short[][] spriteTable;
   static int[] timeouts;
   /**
    * Number of rows tested on screen 18 in either layout.
    */
   static byte optionCount;
   /**
    * Subtracted from each row when laying out screen 16 and added back to the stored cursor, so
    * the cursor always holds the absolute row.
    */
   static int menuScrollTop;
   static int menuVisibleRows;
   static byte[][][] waveData;
   static int[][][] raceRecords;
   static SpriteSheet backdropSheet;
   static boolean isMuted;
   static int[] pathLengths;
   static boolean useMetric;
   /**
    * Gates the swatch sound on screen 27.
    */
   static boolean confirmSound = false;
   /**
    * Gates the click sounds played on commits and taps; each play is also skipped while channel 0
    * is busy.
    */
   static boolean hasSound = false;
   static boolean helpShown = false;
   static int lastCellX;
   static int lastCellY;
   static int spawnCount;
   /** The race's traffic speed factor, 128 for normal (raceRecords column 2). */
   static int difficulty;
   static int[] routeIndices;
   /**
    * Rank per level entry; a negative rank means unranked and earns no points in cellStars.
    *
    * Per side and entry: 0 shows three filled stars, 1 shows two, 2 shows one, and any other
    * value shows none.
    *
    * A value of -1 marks a level that has not been played; the chapter and level searches test
    * for it.
    */
   static byte[][] bestPlaces;
   /**
    * Two flags per level entry; each flag equal to 1 adds one point.
    */
   static byte[][][] bonusFlags;
   /**
    * Only entries 0 and 1 are read; a value of 1 adds one more filled star to the summary's lower
    * row.
    */
   static byte[] objectivesMet = new byte[2];
   static int[][] bestResults;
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
   /**
    * Kept at or below 4096 by applyEvent; drawProgressBar treats exactly 4096 as a full bar.
    *
    * Zero makes the action button in updateRaceTouchControls release on the same frame it is pressed.
    */
   static int nitroLevel;
   /**
    * applyEvent clamps this to at most 100 after every event.
    */
   static int colCount;
   /**
    * Set to 16384 by applyEvent when a new pending target is accepted; a value of zero or less
    * lets any event replace the target.
    */
   static int pendingLimit;
   static int pendingTarget;
   /**
    * Written only by event 15, as a time span scaled by 1024/100.
    */
   private static int cacheTicks;
   static long startMillis;
   static int roadOffset;
   static int nitroMeterValue;
   static int sliderMax;
   static int sliderTarget;
   static int sliderShownMax;
   static int sliderShownValue;
   static int xOffsetBase;
   static int needleAngle;
   static int lastNeedleAngle;
   static boolean isDrawn;
   /**
    * Frame sheets: index 47 holds the soft keys, arrows and dialog buttons drawn in updateScreen,
    * index 25 the in-play pause, action and move buttons.
    */
   static SpriteSheet[] sprites;
   static int[] spriteIds;
   static Image pauseImage;
   /**
    * Holds one x,y byte pair per frame for each animation, read by drawScaledObject at index frame*2 and
    * frame*2+1.
    */
   static byte[][] frameOffsets;
   static Image[][] frameImages;
   /** The black fade before a respawn (819 is 0.2 s), counted down by tickDelta. */
   static int fadeStep;
   static int okButtonX;
   static int tiltStep;
   static int buttonRowY;
   static int[] unitCounts;
   static int[] unitHealth;
   static boolean[] spritesNeeded;
   static int rowSpacing;
   static int panelTop;
   static int panelBottom;
   /**
    * fontSheets[1].paletteIndex is reset to 0 before each label drawn on screen 66.
    */
   static SpriteSheet[] fontSheets;
   static SpriteSheet bigSprite;
   /** Bonus pick-ups the player collected this race (the goal of race type 1). */
   static int collected;
   /**
    * Remaining shake time, counted down by tickDelta; while it stays positive and the race is on,
    * time runs at a third.
    */
   static int slowMotionTimer;
   /**
    * Together with inCrashView, blocks the action and move buttons in updateRaceTouchControls.
    */
   static boolean slowMotion;
   static short[] glyphMap;
   static short[][] fontMetricRows;
   static byte[] wordBuffer;
   static byte[] textBuffer;
   static byte[] pixelBuffer;
   static byte[] maskBuffer;
   static String[] infoLines = new String[2];
   static SpriteSheet logoSheet;
   static int dropTimer;
   static int rowY;
   /**
    * Focal length of the projection: a point at depth d gets scale (lookAtY << 12) / d in 4.12
    * fixed point, e.g. lookAtY 200 at depth 800 gives 1024, a quarter size.
    */
   static int lookAtY;
   static int cameraHeight;
   static int horizonOffset;
   static int headingAngle;
   static int viewPitch;
   /**
    * Segment under the camera; the projection walk starts here and wraps to 0 at trackSegmentCount.
    */
   static int segmentIndex;
   static int cameraSegmentOffset;
   static int cameraLateralPos;
   static int cameraZoom;
   static int cameraAltitude;
   static int cellSize;
   /**
    * Counts down by tickDelta while the view values blend toward the zone targets; the blend
    * divides by 6144.
    */
   static int fadeTimer;
   /**
    * Vertical projection origin: a height z at scale s lands on row horizonY - (z * s >> 12), so
    * larger heights go up the screen.
    */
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
   static int nearFogColor;
   static int farColor;
   static int fogColor;
   /**
    * Depth at which fog starts; fog rises linearly from 0 here to 256 at depth 8192 and is used
    * as the blend weight toward the fog colours.
    */
   static int fogStart;
   static Image[] roadStripImages;
   static int roadColorA;
   static int roadColorB;
   /**
    * Half the road width in world units; the road spans posX - roadHalfWidth to posX + roadHalfWidth, and box
    * objects sit roadHalfWidth + sideOffset from the centre line.
    */
   static int roadHalfWidth;
   static int lineColor;
   static int sunColor;
   static int moonColor;
   static int bottomColor;
   static int topColor;
   /**
    * Number of lanes the road width is split into when segmentFlags cut lanes away; a sum of cut
    * lanes at or above this hides the whole surface.
    */
   static byte laneCount;
   /**
    * Per road sprite frame, the pixel width of one lane, used to skip cut lanes when copying a
    * scanline.
    */
   static short[] lanePixelWidths;
   static int rowShift;
   static int listTop;
   static int rowHeight;
   static int listBottom;
   /**
    * Number of segments in the track; every segment index wraps to 0 when it reaches this value.
    */
   static int trackSegmentCount;
   /**
    * Heading change added when the walk enters a segment, so the heading accumulates along the
    * eight slots.
    */
   static int[] curvature;
   /**
    * Per-segment pitch angle; viewPitch is subtracted before use, and angles are masked to 11
    * bits, a full turn of 2048 steps.
    */
   static int[] roadSlopes;
   /**
    * Bits 2-3 give the lanes cut from the left, bits 4-5 the lanes cut from the right.
    */
   static byte[] segmentFlags;
   static int bandTop;
   /** The rivals the tutorial's HUD shows, plus one, after the place (drawTutorialScene). */
   static int hudRivalCount;
   static boolean isLoaded;
   static int bandIndex;
   static int bandStep;
   static int shapeObjectCount;
   static byte[] shapePartCounts;
   static short[][][] objectShapes;
   static short[][] shapePoints;
   static int bandCount;
   static int[] bandWidths;
   static int[][] bandColors;
   static byte[] bandFlags;
   static short[][] objectTypeSprites;
   static short[][] objectTypeExtras;
   static int[] heightTable;
   static int[] farOffsets;
   static int placementCount;
   static byte[] placementTypes;
   static short[] placementOffsetX;
   static short[] segmentObjects;
   /**
    * Top two bits choose the roadside style: 0x80 a side strip with sides in bits 0 and 1, 0x40 a
    * band whose index is the low nibble, 0xC0 an enclosed wall section with a gate when bit 0x10
    * is set. Bit 0x20 ends the current strip or band run.
    */
   static byte[] segmentStyles;
   /**
    * The tables from here to slotDirZ are indexed by slot 0 to 8, not by segment: slotLateral holds
    * the lateral coordinate, slotDepth the depth, and slotAltitude the height of each slot's
    * start point.
    */
   static int[] segmentIds;
   static int[] slotLateral;
   static int[] slotDepth;
   static int[] slotAltitude;
   static int[] slotDirX;
   static int[] slotDirY;
   static int[] slotDirZ;
   /**
    * Zero marks a slot whose boundary was not projected; every later pass tests it before
    * dividing or drawing.
    */
   static int[] projectionScales;
   /**
    * The clip tables hold the free view area as it was before each slot was painted front to
    * back; the back-to-front pass clips that slot's objects to it so they cannot cover nearer
    * road.
    */
   static int[] clipBottoms;
   static int[] clipLefts;
   static int[] clipWidths;
   /**
    * slotActorCounts counts the entries of slotActors and slotCarCounts counts those of slotCars;
    * both are zeroed for each slot during the projection walk.
    */
   static short[] slotActorCounts;
   static Format[][] slotActors;
   static short[] slotCarCounts;
   static Format[][] slotCars;
   /**
    * Top row of the area already painted by road scanlines; rows from here down are covered.
    * Reset to 320 each call and lowered as the road is drawn.
    */
   static int roadTopRow;
   /**
    * Projected left edge, row and width of each slot boundary; a width of 0 means the boundary is
    * not visible.
    */
   static int[] screenX;
   static int[] screenY;
   static int[] screenWidths;
   static int sideOffset;
   /**
    * boxFrontShade and boxSideShade darken the front and shaded side of box objects toward black, boxSideLight
    * lightens the lit side toward white.
    */
   static int boxFrontShade;
   static int boxSideShade;
   static int boxSideLight;
   static int boxTypeCount;
   static int[] objectPalette;
   static short[] objectWidths;
   static short[] objectHeights;
   static int wallColorEven;
   static int ceilingColorEven;
   static int wallColorOdd;
   static int ceilingColorOdd;
   static int gateColor;
   /**
    * Gate posts are (right - left) * gatePostWidthScale / 1024 wide and rise by gateHeight /
    * wallHeight of the wall height; wallHeight is also the wall height above the road.
    */
   static int gatePostWidthScale;
   static int gateHeight;
   static int wallHeight;
   static int shoulderColorA;
   static int shoulderColorB;
   /**
    * Per-zone targets indexed by playerCar.raceState in the view blend of updateFrame.
    */
   static int[] targetLookAtY;
   static int[] targetCameraHeight;
   static int[] targetStarOffsetY;
   static int boardOffset;
   static Format playerCar;
   static Format rivalCar;
   static boolean canContinue;
   static int menuOffset;
   public static String defaultPlayerName = "USER";
   static boolean bonusEnabled = false;
   static Format bonusPickup;
   static int cellOffset;
   static Format crashMarker;
   static Format chaserCar;
   static Format extraObject;
   static Format[] trafficCars;
   /**
    * In the summary it picks frame 4 + placeOrTier, the number 435 + placeOrTier, and three, two
    * or one filled stars for 0, 1 or 2.
    *
    * The player's place or medal tier (0 best): the race starts it at startPlace, the start
    * place of the race type, and GameLoop.updateOpponents keeps it during the race.
    */
   static int placeOrTier;
   static int hintOffset;
   static int iconX;
   static int raceClock;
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
   static int messageTimer;
   static boolean inCrashView;
   /**
    * Lap total: the race is over once playerCar.lap exceeds it, and the lap HUD clamps the shown lap
    * to it.
    */
   static int lapCount;
   static int bonus;
   static int levelCapacity;
   /**
    * Row k holds an angle and a length term for the k-th overlay line; five rows are read.
    */
   static int[][] boostRays = new int[5][2];
   /**
    * A tenth of the lateral drift between slot 0 and slot 3, which shifts the outer end of each
    * overlay line.
    */
   static int boostRayShiftX;
   static int[] upgradeLevels = new int[3];
   static boolean isFirst;
   static int frameCounter;
   static boolean isLocked;
   static boolean tutorialDone = false;
   static boolean musicOn = true;
   /**
    * 0 enables the comparison row; 1 hides the "n/25" counter. Its readers read gameMode, the
    * same value.
    */
   static int buyMode = 0;
   static int gridY;
   static boolean adsEnabled = false;
   static boolean sfxOn = true;
   static int[] buyCounts;
   /**
    * Queue of clipped triangles, six ints (x1,y1,x2,y2,x3,y3) per entry, filled by
    * queueTriangle.
    */
   private static int[] triangleBuffer = new int[54];
   /**
    * Number of triangles queued in triangleBuffer; fillTriangleClipped resets it to zero before
    * each triangle.
    */
   private static int triangleCount;
   static final byte[] stateBuffer = new byte[30];
   static int gridStep;
   static int gridCols;
   static boolean notified = false;
   static RecordStore recordStore;
   static final int[] spawnRates = {0, 10, 25, 50, 350, 250, 400, 1000, 1500, 3000, 5000, 10000, 15000, 20000, 30000, 50000, 1, 2, 100};
   static int lineCount;
   static int bufferSize;
   static int pageCount;
   static boolean legacyDevice = false;
   static boolean smallScreen = false;
   static boolean slowDevice = false;
   private static String deviceModel = null;
   static final int[] fontCharCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
   static boolean[] unlockedFlags = null;
   static int shadowOffset;
   static int shadowDepth;
   static int shadowWidth;
   static int fadeSteps;
   static int rotateSteps;
   static int jumpHeight;
   /**
    * Screen shift applied to every full-width fill, so the view can be offset horizontally and
    * vertically.
    */
   static int cameraShiftX;
   static int cameraShiftY;
   /**
    * Public and defaults to false, so it stays false until some code sets it.
    */
   public static boolean hasFullVersion = false;
   /**
    * True when a wall slot has been drawn and the next nearer wall slot should join it with
    * ceiling and side walls.
    */
   static boolean hasPrevSegment = false;
   /**
    * Triples of x, y and distance from the screen bottom, indexed via boostLineFrames, which lists
    * for each of 8 animation frames the triples to draw.
    */
   private static int[] boostLinePoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
   private static int[][] boostLineFrames = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}, {4, 5, 7, 8}, {0, 1, 2, 3}, {2, 3, 5, 6}, {7, 8, 4, 5}, {3, 2, 6}, {7, 8, 0, 1}};
   /**
    * Clip rectangle captured the first time the sprite lists are drawn; once clipSaved is set it
    * is not captured again here.
    */
   public static boolean clipSaved = false;
   /**
    * Clip rectangle used by fillClipRect; it is separate from the clip set on graphics.
    */
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   /**
    * Added to the tapped tab index on screen 62 to form the absolute cursor row.
    */
   private static int slotWindowStart = 5;
   private static int slotWindowEnd;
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
   /**
    * Nonzero blocks the commit paths on screens 27 and 63.
    */
   static int lockTimer;
   /**
    * When buyDialogShown and zero, screens 27 and 63 redraw the menu background first.
    */
   static int cursorY = -1;
   /**
    * Both flags are set by drawButtons from whether each label is non-null, even on screens where
    * the sprite is not drawn.
    *
    * Whether the right soft key is drawn and hit-tested; cleared on every screen change and set
    * again by screen-specific code.
    */
   public static boolean hasRightButton = false;
   /**
    * The same switch for the left soft key.
    */
   public static boolean backEnabled = false;
   static int[] mapIndices;
   /**
    * Current step on screen 30: turns 0 and 1 write columns 0 and 1 of carParts and use arrows
    * above and below the selector, later turns use arrows beside it, and turn 9 shows both soft
    * keys. It is the part category the slot choice (29) last opened (0 when it was left).
    */
   static int partCategory;
   public static boolean debugMode = false;
   static boolean confirmPending2;
   static boolean exitRequested = false;
   static boolean buyPending = false;
   /**
    * Row last committed on turn 0 or 1; the commit key is not offered while the cursor rests on
    * it.
    */
   static byte lastCommittedRow;
   static int pageStart;
   static boolean retryPending = false;
   static boolean needsReload = false;
   static boolean timerActive = false;
   static boolean gameOver = false;
   /**
    * One flag per arcadeTrackTable row, six in all.
    */
   static boolean[] arcadeEntryLocked = new boolean[arcadeTrackTable.length];
   public static int currentPage = -1;
   /**
    * On screen 59 it routes input through updateRaceTouchControls instead of the pause button.
    */
   public static boolean frameActive = false;
   static int marginOffset = 30;
   /**
    * Rows of cells; null cells are empty and widen the tap area of the next filled cell to their
    * left on screen 21. Row i holds the letters that number key i + 1 cycles through there, so
    * there is one row per key 1 to 9.
    */
   static String[][] keyLetters = new String[][]{{"A", "B", "C"}, {"D", "E", "F"}, {"G", "H", "I"}, {"J", "K", "L"}, {"M", "N", "O"}, {"P", "Q", "R"}, {"S", "T", "U"}, {"V", "W", "X"}, {"Y", "Z", " "}};
   /**
    * Receives the row index of the tapped cell on screen 21, while letterColumn receives the
    * column index.
    */
   static int letterRow;
   static int letterColumn;
   static boolean itemChosen = false;
   /**
    * Entered name; trailing spaces are trimmed before it is saved from screen 21, and an empty
    * name leaves the screen unchanged.
    */
   public static String nameText = "";
   public static String supportUrl = "";
   public static String statusText;
   public static boolean networkBusy = false;
   /**
    * The money the race earned, shown on the HUD (combos, minus crash penalties); the results add
    * the reward for the rank (resultValues[0][1]) to it, and then it all to money and, in a career,
    * to the rank points.
    */
   public static int hudScore;
   /**
    * On screen 17 a substring "ON" selects two stacked full-width rows instead of side-by-side
    * buttons; on screen 46 it enables the back key.
    */
   public static String moreGamesStatus = "";
   public static String moreGamesLink = "";
   /**
    * Selects stacked full-width rows instead of the side-by-side pair on screen 46.
    */
   public static boolean moreGamesPrompt = false;
   public static boolean firstRun = true;
   /**
    * When set, a language change on screen 11 replays the -555 press as well as its release.
    */
   public static boolean replayFlag = false;
   public static boolean redrawAll = false;
   public static int scoreBonus;
   public static int lives = 3;
   static boolean frozen = false;
   static byte tickStep;
   static final int[] careerScoreLevels = {0, 20, 40, 60, 80, 110, 140, 170, 210, 240, 290, 340, 390, 440, 490, 560, 630, 700, 770, 840, 900, 1000, 1100, 1200, 1300, 1450, 1700, 1950, 2200, 2500};
   static final int[] starThresholds = {5, 10, 16, 22, 30};
   static final int[][] placeScoreSteps = {{50, 30, 15}, {40, 20, 10}, {40, 20, 10}, {40, 20, 10}, {40, 20, 10}, {50, 0, 0}, {40, 20, 10}};
   static final int[][] placeRewards = {{30000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}, {40000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}};
   static final int[][] raceUnlockScores = {{0, 0, 0, 60, 80}, {110, 110, 110, 170, 210}, {240, 240, 240, 440, 490}, {560, 560, 560, 770, 770}, {840, 840, 840, 1000, 1100}, {1200, 1200, 1200, 1300, 1300}, {1450, 1450, 1450, 1700, 1950}, {2200, 2200, 2200, 2200, 2500}};
   static final int[] spriteOrder = {3, 6, 4, 7, 5, 8};
   /**
    * The item catalog, one row per item a race can take (raceConfig[4]): [0] name text id, [1]
    * sprite index (the items' sprites are loaded into 27, 28 and 29), [2] description text id, [3]
    * the career points that unlock it (itemStates holds each item's state).
    */
   static final int[][] items = {{468, 27, 471, 5000}, {469, 28, 472, 10000}, {470, 29, 473, 25000}};
   /**
    * One row for each cupTable row, with five bytes per row.
    *
    * Task state grid; only the value 2 counts as completed.
    *
    * Per side and entry. 0 draws frame 25 over the slot and shows requirement text instead of
    * stats; 1 makes the slot's badge blink.
    *
    * Values of 1 or more count as unlocked; a 0 in column 0 marks the whole chapter as locked.
    */
   static byte[][] raceStates = new byte[cupCount][5];
   /**
    * Per-item value on screens 27 and 63: 1 shows the button at (180, 190) with frames 32/33,
    * other nonzero values show it with frame 35 and allow committing a different item, and 0
    * shows neither.
    */
   static byte[] carStates = new byte[carModelCount];
   /**
    * Indexed [row][col][character]; a positive value marks that entry as unlocked for the
    * character.
    *
    * Indexed [turn][row][side]; screen 30 treats entries 0 and 1 differently from all others when
    * deciding whether a row can be committed.
    */
   static byte[] itemStates = new byte[items.length];
   static byte[][][] partStates = new byte[9][4][carModelCount];
   /**
    * When null, leaving screen 66 asks playSoundByRank for sound 16.
    */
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
   /**
    * Holds -256 after every release, once keyReleased has been sent for the previous value.
    */
   private static int pressedKeyCode = -256;
   private static int tileCol = KeyMapper.lineHeight - 7;
   private static int touchX = -1;
   /**
    * Copied into creditsDragY and creditsDragStartY while dragging on screen 20.
    */
   private static int touchY = -1;
   /**
    * Where the current touch began, -1 when idle; updateRaceTouchControls maps it onto the left and
    * right drag zones.
    */
   private static int steerTouchX;
   private static int steerTouchY;
   static boolean pointerDown = false;
   static boolean pointerUp = false;
   private static boolean dragging = false;
   private static int fontSize = 92;
   private static int layoutRow = 55;
   private static int layoutCol = 55;
   private long lastPressTime;
   /**
    * Screen 18 forces a release once optionPressFrames counts past this.
    */
   private static int holdMax = 3;
   /**
    * Set while the left icon on screen 48 is under the pointer and cleared on release; screen 30
    * then draws the pressed frame of its left arrow.
    */
   static boolean leftArrowTouched = false;
   /**
    * The same for the right icon and the right arrow.
    */
   static boolean rightArrowTouched = false;
   /**
    * Screen seen on the previous call; a mismatch clears both soft-key flags.
    */
   private static int lastState = -1;
   /**
    * Screen 20 repeats a -222 press while creditsDragStartY exceeds creditsDragY during a drag.
    */
   private static int creditsDragY;
   private static int creditsDragStartY;
   public static boolean isFocused = false;
   /**
    * Per instance: while armed on screen 59, the next release is swallowed instead of being
    * replayed.
    */
   private boolean swallowNextRelease = false;
   private static boolean rewardPending = false;
   /**
    * Frames counted since the last press on screen 18.
    */
   private static int optionPressFrames;
   /**
    * Set while the move button is held, which suppresses the left drag zone.
    */
   private static boolean brakeHeld = false;
   /**
    * Set while the action button is held, which suppresses the right drag zone.
    */
   private static boolean nitroHeld = false;
   /**
    * Hold counter for the action button, grown by 2 for each frame it is held.
    */
   private static int nitroHoldCount;
   public static boolean rateDialog = false;
   public static boolean exitDialog = false;

   // Fields of the actor class (Format).
   /**
    * The road's lanes, set by the level loader: bit n of laneMask opens lane n of laneCount; lane
    * n's centre lies at laneStart + n * laneSpacing across the road.
    */
   static byte laneMask;
   static int laneSpacing;
   static int laneStart;

   // Fields of the state machine (GameLoop2.update).
   /**
    * The menu row of itemDefinitions shown now, and the parent rows below it on the menu stack
    * (activeIndex deep).
    */
   static int currentMenu;
   static int[] menuStack;
   /** The x offset of each option row's value after its label (options and in-race options). */
   static int[] itemOffsets;
   /**
    * The pause items' text ids when the support entry is on (URL-SUPPORT set): defaultPauseItems with
    * the more-games row (12) after RESUME.
    */
   static final int[] supportMenuItems = {4, 12, 9, 7, 10, 11};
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
   /** The last score change noted for the HUD (noteScoreChange). */
   static int scoreNotice;
   static int eliminationRound;
   /** Time since the car stopped after the finish (4096 a second). */
   static long finishTimer;
   static long lapRecordTime;
   static int boostTimer;
   static int comboTimer;
   static int comboValue;
   static int comboCount;
   /** The money tiers a combo is topped up to when its window closes (update()), ascending. */
   static int[] comboThresholds = {100, 200, 500, 1000, 2000, 5000, 10000};
   static int achievementFlags;
   static boolean nitroFullPlayed;
   /** The revs through the start countdown, 1024 to 1792 (launchTimer is the launch gauge). */
   static int launchRpm;
   /** The time within a step of the start countdown (countdownStep). */
   static int countdownTimer;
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
   // Fields of GameLoop: loaders, race step, HUD.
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
   /**
    * Menu data GameLoop.releaseMenuData releases before a stage loads. menuLabels holds the label
    * text id of each part category (GameLoop.loadParts; its icon frames are categoryIconFrames).
    */
   static Object menuEntries;
   static Object menuEntryItems;
   static int[] menuLabels;
   static Object menuState;
   static Object menuImages;
   static String creditsText;
   static String versionText;
   static SpriteSheet frameSprite;
   static SpriteSheet buttonSprite;
   static SpriteSheet titleSprite;
   /** 0 career, 1 arcade. The tutorial loads track 4, race 5. */
   static int gameMode;
   static boolean tutorialMode;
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
   static boolean steadyCurveAhead;
   /** Screen shake: time left of duration, offsets, strength, and the sign that flips each frame. */
   static int shakeTime;
   static int shakeDuration;
   static int shakeX;
   static int shakeY;
   static int shakeStrength;
   static int shakeSign;
   static int carSpriteIndex;
   static int[][] objectSlots;
   static int[] racePointerX;
   static int[] racePointerY;
   static boolean[] racePointerDown;
   /** Dirty bits of the race HUD parts that GameLoop.render redraws. */
   static int hudDirty;
   static int[] raceTargets = new int[3];
   /**
    * The player's race by stat id, read by the goals of types 2 and 6, the HUD, the records and the
    * career objectives: [0] traffic cars passed, [1] seconds at top speed, [2] the money its events
    * paid, [3] seconds on nitro, [4] bonuses picked up, [5] its highest speed (km/h, or mph
    * without metric units, as the HUD shows it), [6] times off the road, [7] nitro used, [8] its
    * longest run at top speed in ms (Format.countRace and its callers).
    */
   static int[] raceStats = new int[9];
   static int targetsHit;
   static int nitro;
   static int lastNitro;
   static int musicReplayTimer;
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
   static int lastPlaceOrTier;
   static int moneyRacePlace;
   static int lastMoneyRacePlace;
   static boolean confirming;
   static int messageId;
   static byte[] defaultRecords = new byte[2];
   // Fields of the menu-frame class (MenuScreens).
   static boolean needsRefresh;
   static boolean keepSelection;
   static boolean hideBack;
   /**
    * Text ids of the main-menu items for the three device kinds processKeyState tells apart, one
    * per child of the menu row each uses (itemDefinitions rows 26, 0 and 25): quick race, career
    * (293, or 294 once there is progress), arcade, more games (301), support (305), statistics (296),
    * progress (295), options, credits, help and exit.
    */
   static int[] fullList = {279, 293, 301, 305, 308, 298, 300};
   static int[] partialList = {279, 293, 308, 301, 296, 295, 298, 300};
   static int[] basicList = {279, 293, 308, 296, 297, 299, 298, 300};
   static boolean skipConfirmSound;
   static String moreGamesUrl;
   static int money;
   static int rank;
   static int points;
   static int barValue;
   static boolean barBlink;
   static Image cachedImage;
   /**
    * Wrapped mode title and tip text of the loading screens; waveSegments is the step count of
    * the loading wave bar (31 or 43).
    */
   static String raceTypeDescription;
   static String loadingTipText;
   static int viewMode;
   static int waveSegments;
   /**
    * Race state set by MenuScreens.resetLevelState.
    */
   static boolean raceFailed;
   static boolean raceOver;
   static boolean crashed;
   static boolean resultShown;
   static long startTick;
   static long timeoutTick;
   static long elapsedTime;
   static int timeLimit;
   /** The time limit of the timed race types 1, 2 and 6 in seconds (raceRecords column 3). */
   static int timeLimitSeconds;
   static int accelerationRatio;
   static int acceleration;
   static int baseSpeed;
   static int targetSpeed;
   static int displaySpeed;
   static int lastSpeed;
   static int speedBonus;
   static int boost;
   static int nitroTimer;
   static int health;
   static int maxHealth;
   static int armor;
   static int maxArmor;
   static int startLives;
   static int fuel;
   static int grip;
   static int zoom;
   static int travelled;
   static int overtaken;
   static int turnAmount;
   static int pitch;
   static int roll;
   static int steering;
   static int shake;
   static int skid;
   static int driftTimer;
   static int cameraShake;
   static int hitTimer;
   static int hitCount;
   static int combo;
   static int bonusTimer;
   static int streak;
   static int targetsMissed;
   static int lastTarget;
   static int lastSource;
   static int lastCheckpoint;
   static int checkpointCount;
   static int opponentCount;
   static int[] opponentProgress;
   static int startPlace;
   static int trafficCount;
   static int trafficTotal;
   static int[] pickups = new int[1];
   static Image[] trackImages;

   // Fields of GameLoop2's screens.
   /**
    * Price of each priced race option (raceConfig[3]); race type 5 pays twice the price back.
    */
   static final int[] prices = {8000, 4000, 2000};
   /**
    * The ranks at which the cars unlock, in order: column 1 of carTable.
    */
   static final int[] unlockRanks = {0, 4, 7, 10, 13, 16, 19, 21, 25, 27, 29};
   // The total spent on cars and parts (money is capped at 999999), and the price of the last
   // priced option (refunded when state 63 is entered).
   static int moneySpent;
   static int optionPricePaid;
   // Rank changes (rank follows points through pointTiers), the rank bar (0..144) and the points
   // shown within the rank while it animates.
   static boolean rankChanged;
   static boolean rankUp;
   static int progressBar;
   static int progressValue;
   static int unlockTier;
   // Career score toward careerScoreLevels's last value and this race's steps of it.
   static int scoreSoFar;
   static int scoreStep;
   static int bonusStep;
   static int levelsCleared;
   static int newUnlocks;
   // Queued unlock pages 0..4 (-1 marks a free slot), the page shown and its scroll.
   static int[][] unlockPages;
   static int unlockPage;
   static int unlockScroll;
   static boolean playUnlockSound;
   // Per part category: part name text ids (icon frames and labels are categoryIconFrames and
   // menuLabels); per part: [0] price in thousands, [1..4] its bonus to stats 1 to 4; the rank
   // each part needs; the step of each stat's upgrades (upgradeLevels: their level count). All
   // read by GameLoop.loadParts.
   static int[][] partNameIds;
   static int[][][] partData;
   static int[][] unlockRequirements;
   static int[] upgradeSteps;
   /**
    * Swatch colour of each accessory palette (part category 1).
    */
   static int[] paletteColors;
   // Stat bonuses of the installed parts (also those of the player's car that loadPlayer fits for
   // a race) and of the previewed parts, and the previewed part per category.
   static int[] currentStats = new int[6];
   static int[] previewStats = new int[6];
   static byte[] previewParts = new byte[9];
   static int listScroll;
   // Set after a part purchase: the next frame redraws the list's header (money, stats).
   static boolean refreshList;
   static boolean menuLocked;
   static boolean noMoney;
   static boolean previewing;
   static int[] statCounts = new int[5];
   static int nameCooldown;
   // The menu row restored after a race: the career menu's (3, below the main menu, the tutorial
   // question and the career hub, rows 0, 14 and 15).
   static int careerMenuRow = 3;
   static byte lastCollection;
   static int indicatorFrame;
   static int[][] sparkles = new int[5][2];
   // The placeholder that counts as no pending dialog, and the platform badge of the main menu.
   static Object noneItem;
   static Image moreGamesBadge;
   static boolean showImage;
   static boolean showOverlay;
   static boolean showHint;
   static int moreGamesBadgeX;
   static int moreGamesBadgeY;
   static int selectY;
   // Slide offsets of the car sprite and of the slot list, easing back to 0.
   static int scrollOffset;
   static int scrollSpeed;
   static boolean redrawAfterPurchase;
   static int[] slotValues = new int[9];
   // One count per item of the catalog.
   static int[] itemCounts = new int[items.length];
   // Fields of the tutorial.
   /**
    * Text id of the tutorial message drawBanner drew last; drawTutorialScene draws it again over the
    * backdrop it repaints each frame on screen 59.
    */
   static int tutorialMessage;

   /*
   * Runs the game's canvas. A thread started in run() repaints about every 66 ms for as long as
   * screenId stays non-negative. Each paint() measures the elapsed time, hands the frame to
   * GameLoop2.update(), ages the key states and then calls updateScreen(). The key callbacks
   * write into keyState through mapDeviceKey, and only paint() advances those states, so input
   * is seen in whole frames. hideNotify() pauses through pause(), while showNotify() goes
   * through resume(), which resets the clocks so time spent away is not counted and starts any track
   * left pending in musicId.
   */
   static {
      // Tables built here but never read (its two 3-entry tables now stand as prices and column 3
      // of items).
      int[][] upgradeCosts = {{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
      // A new game starts with no race played, unless boot reads a saved game back.
      resetProgress();
   }

   GameState() {
      // Both key arrays get the 20 slots that the loops in paint() and keyPressed() walk. After
      // that the constructor enters state 1 through setState, sets the three selection
      // indices to -1 and marks the screen dirty so the first frame draws everything.
      previousKeyState = new byte[20];
      keyState = new byte[20];
      setState(1);
      previousState = -1;
      transitionTarget = -1;
      pausedState = -1;
      stateStep = 0;
      dirty = true;
      setFullScreenMode(true);
      // The platform property can be null, so the model checks run only when a value is present.
      // Each matching prefix sets flags read by other code: legacyDevice and smallScreen are
      // always set together, while slowDevice is set on its own.
      if ((deviceModel = System.getProperty("microedition.platform")) != null) {
         if (deviceModel.startsWith("SAMSUNG M2710")) {
            legacyDevice = true;
            smallScreen = true;
         }
         if (deviceModel.startsWith("SAMSUNG GT-S3100")) {
            legacyDevice = true;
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
      suspended = false;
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
      resetPointer();
   }

   public final void run() {
      // Each frame is driven synchronously: repaint() is followed by serviceRepaints(), so
      // paint() has finished before the 66 ms wait is measured from lastFrameTime.
      try {
         setCommandListener(null);
         running = true;
         while (screenId >= 0) {
            // While paused, the loop keeps spinning without drawing, so it picks up again as
            // soon as resume() clears suspended.
            if (!suspended) {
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
         graphics.drawString(String.valueOf(ex.getMessage()), 0, 80, 0);
      }
      // This line is reached both after a normal exit, when screenId goes negative, and after an
      // error, so ending the loop always ends the application.
      GloftASP6.app.destroyApp(true);
   }

   public final void paint(Graphics surface) {
      GameState self = this;
      if (running) {
         if (!suspended) {
            justResumed = resumeFlag;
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
               GameLoop2.update();
            } catch (Exception ex) {
               graphics.setColor(16711680);
               String head = ex.toString().substring(0, 15);
               String tail = ex.toString().substring(16, ex.toString().length() - 1);
               graphics.drawString(head, 0, 40, 0);
               graphics.drawString(tail, 0, 60, 0);
               graphics.drawString(String.valueOf(ex.getMessage()), 0, 80, 0);
            }
            Runtime.getRuntime().freeMemory();
            // Key state: positive counts frames held, negative marks a release seen next frame.
            for (int i = 0; i < 20; i++) {
               previousKeyState[i] = keyState[i];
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
            enteringState = stateChangePending;
            stateChangePending = false;
            // updateScreen runs only after the key states have been aged for this frame.
            self.updateScreen();
            try {
               Thread.sleep(0L);
            } catch (Exception ex) {
            }
         }
      }
   }

   protected final void keyPressed(int code) {
      // Keeps the raw key code of the latest press.
      pressedKeyCode = code;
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
   protected final void keyRepeated(int repeatedKeyCode) {
   }

   protected final void keyReleased(int releasedKeyCode) {
      byte keyIndex = mapDeviceKey(releasedKeyCode);
      // Only a held key is negated. A key that is already released or cleared is left as it is,
      // so a duplicate release event changes nothing.
      if (keyState[keyIndex] > 0) {
         byte[] keys = keyState;
         keys[keyIndex] = (byte) -keys[keyIndex];
      }
   }

   static void changeState(int state, int item) {
      // The state is switched through setState before transitionTarget is stored, so callers pass
      // the item that belongs to the new state.
      setState(state);
      transitionTarget = item;
   }

   /**
    * Switches the state machine to state: the state left becomes previousState, and stateChangePending is
    * raised so that the next frame sees enteringState set, the first frame of the new state; dirty asks
    * the new screen to draw itself whole (the race dialogs 46, 47 and 48 draw only then).
    */
   static void setState(int state) {
      previousState = screenId;
      screenId = state;
      stateChangePending = true;
      dirty = true;
   }

   /**
    * Stops the frame loop's drawing until resume(). Music playing on channel 0 is stopped and its
    * track kept in musicId, so resume() starts it again.
    */
   static void pause() {
      suspended = true;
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
         previousKeyState[i] = 0;
      }
   }

   /**
    * Maps raw key codes to small key ids. The codes of replayed taps map alike on every model.
    * Both tables are the same, the standard MIDP codes that MicroEmulator also sends, so the
    * second one serves every model other than the first prefix. Any other key gives 0, and
    * deviceModel must be set before this is called.
    */
   static byte mapDeviceKey(int keyCode) {
      // The codes updateScreen replays for taps map alike on every model: -111 to -555 to up,
      // down, left, right and fire, and like -6 and -7 the left key of the soft-key bar (-666)
      // to 18 and its right key (-777) to 19.
      switch (keyCode) {
         case -111:
            return 11;

         case -222:
            return 12;

         case -333:
            return 13;

         case -444:
            return 14;

         case -555:
            return 15;

         case -666:
            return 18;

         case -777:
            return 19;
      }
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
      } else {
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
   }

   /*
    * Draws the menu screens of a MIDP canvas game. These are a selection list (a side's five fixed
    * entries, or a scrolling five-entry window over bonus entries), a result summary with star rows,
    * the soft-key buttons and animated arrows. Shared static state ties the methods together:
    * raceChoices holds the chosen side, row and ids, selectedRows[activeIndex] gives the cursor row,
    * and enteringState plus dirtyFlags decide whether the full panel is rebuilt this frame. A rebuild runs
    * between MenuScreens.swapBuffers and restoreBuffer, and is then shown with drawBufferImage.
    * Per-frame parts such as blinking badges, moving arrows and star rows are drawn on top
    * afterwards, so they animate without a rebuild.
    */

   // Draws a sub-region of an image onto the graphics context, clamping to image bounds.
   static final void drawImageRegion(Graphics g, Image img, int relX, int relY, int w, int h, int destX, int destY, int transform, int anchor) {
      // Trims the width. With a negative relX the width shrinks by that amount and the copy
      // starts at column 0; e.g. relX -5 and w 20 give w 15. With relX 90, w 20 and an image 100
      // wide, w becomes 20 + (100 - 110) = 10.
      int srcX = 0;
      if (relX < 0) {
         w += relX;
      } else {
         if (relX + w >= img.getWidth()) {
            w += img.getWidth() - (relX + w);
         }
         srcX = relX;
      }
      // The source row always starts at 0; only the height is trimmed to the image.
      int srcY = 0;
      if (srcY + h >= img.getHeight()) {
         h += img.getHeight() - (srcY + h);
      }
      // A fully trimmed region returns here, so drawRegion is never called with a zero or
      // negative size.
      if (h <= 0 || w <= 0) {
         return;
      }
      g.drawRegion(img, srcX, srcY, w, h, transform, destX, destY, anchor);
   }

   static void drawBox(int w, int h, int x, int y, int borderColor, int fillColor) {
      // The fill goes first so the outline lands on top. The outline is skipped for a
      // non-positive width or height, and the color is left as borderColor either way.
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(borderColor);
      if (w <= 0 || h <= 0) {
         return;
      }
      graphics.drawRect(x, y, w, h);
   }

   static void drawButton(int unusedWidth, int unusedHeight, int x, int y, int borderColor, int normalFill, int pressedFill) {
      // Buttons are a fixed 64x26. The pressed fill is used while isPointInArea reports the
      // point inside that box at x, y.
      if (GameState.isPointInArea(x, y, 64, 26)) {
         GameState.drawBox(64, 26, x, y, borderColor, pressedFill);
      } else {
         GameState.drawBox(64, 26, x, y, borderColor, normalFill);
      }
   }


   static void updateInfoLines() {
      infoLines[0] = null;
      infoLines[1] = null;
      // The cup and race come from the cursor when isQuickRace is set, else from the current
      // selection.
      int cup = isQuickRace ? quickRaceCup : raceChoices[1];
      int race = isQuickRace ? quickRaceIndex : raceChoices[2];
      // Each line is raceGoals's id mapped through goalTexts column 1 to a text id.
      infoLines[0] = Resources.getString(goalTexts[raceGoals[cup][race][0]][1]);
      infoLines[1] = Resources.getString(goalTexts[raceGoals[cup][race][1]][1]);
      // An id of 5 gets string 24 or 25 appended, chosen by useMetric.
      if (raceGoals[cup][race][0] == 5) {
         infoLines[0] = infoLines[0] + " " + Resources.getString(useMetric ? 24 : 25);
      }
      if (raceGoals[cup][race][1] == 5) {
         infoLines[1] = infoLines[1] + " " + Resources.getString(useMetric ? 24 : 25);
      }
   }

   static void showButtons(String leftLabel, String rightLabel) {
      GameState.drawButtons(leftLabel, rightLabel);
   }

   // Renders the back/ok soft-key buttons at the bottom of the screen.
   static void drawButtons(String leftLabel, String rightLabel) {
      // Only whether each label is null matters; the text itself is never drawn. Both flags are
      // reset first so a null label clears a flag set by an earlier frame.
      backEnabled = false;
      hasRightButton = false;
      if (leftLabel != null) {
         backEnabled = true;
      }
      if (rightLabel != null) {
         hasRightButton = true;
      }
      if (leftLabel != null && screenId != 26 && screenId != 30) {
         // The left key uses frame 2 and the right key frame 0 of sprites[47], at the Layout2
         // soft-key positions.
         GameState.sprites[47].drawFrame(graphics, 2, Layout2.softKeyLeftX, Layout2.softKeyY, 0);
      }
      if (rightLabel != null && screenId != 26 && screenId != 30) {
         GameState.sprites[47].drawFrame(graphics, 0, Layout2.softKeyRightX, Layout2.softKeyY, 0);
      }
   }

   static void drawArrow(boolean isRight, int x, int y) {
      // leftArrowTouched is checked last, so it overrides rightArrowTouched when both are set.
      int frame = isRight ? 17 : 15;
      if (rightArrowTouched) {
         frame = isRight ? 18 : 15;
      }
      if (leftArrowTouched) {
         frame = isRight ? 17 : 16;
      }
      // Gives a bounce of 3,2,1,0,1,2 over six frames. E.g. frameCount 7: 7 % 6 = 1, minus 3 is
      // -2, so the offset is 2.
      int oscillation = frameCount % 6;
      int offset = (oscillation -= 3) > 0 ? oscillation : -oscillation;
      if (isRight) {
         // The right arrow moves right and stops while selected; the left arrow moves left and
         // stops while highlighted.
         if (rightArrowTouched) {
            offset = 0;
         }
         GameState.sprites[47].drawFrame(graphics, frame, x + offset, y, 0);
         return;
      }
      if (leftArrowTouched) {
         offset = 0;
      }
      GameState.sprites[47].drawFrame(graphics, frame, x - offset, y, 0);
   }
   /*
    * Runs a game canvas whose state lives in static fields. The pointer callbacks record touch
    * coordinates and flags, which isPointInArea and handleSoftKeys test later; taps on the two soft
    * buttons become the key codes -333 and -444. Progress is kept in raceStates, bestPlaces and
    * raceChoices, and currentChapter and currentLevel use them to choose where play resumes,
    * preferring unplayed levels and then levels below 5 stars. checkAchievements compares totalStars with
    * achievementGoals, and rankFor maps a score to a rank through pointTiers. drawCurve projects
    * a closed ring of 32 packed points through the shared graphics context.
    */

   /**
    * Coordinates of -1 fall outside any box whose origin is 0 or more.
    */
   private static void resetPointer() {
      touchX = -1;
      touchY = -1;
   }

   /**
    * Edges are inclusive, so a box covers width + 1 by height + 1 pixels. Screen 45 ignores
    * justResumed; on other screens justResumed makes every test fail.
    */
   public static boolean isPointInArea(int x, int y, int width, int height) {
      if (screenId == 45) {
         if (x <= touchX && touchX <= x + width && y <= touchY && touchY <= y + height) {
            return true;
         }
         return false;
      }
      if (!justResumed) {
         if (x <= touchX && touchX <= x + width && y <= touchY && touchY <= y + height) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Returns the first index from 1 to 29 whose threshold is above score, or 30 if score reaches
    * all of them; pointTiers[0] is never checked. Example: a score below pointTiers[1]
    * gives rank 1.
    */
   static int rankFor(int score) {
      int rank = 30;
      for (int index = 1; index < 30; index++) {
         if (score < pointTiers[index]) {
            rank = index;
            break;
         }
      }
      return rank;
   }


   protected final void pointerPressed(int x, int y) {
      if (screenId == 49 || screenId == 59) {
         steerTouchX = x;
         steerTouchY = y;
      }
      if (screenId == 6) {
         PlatformSupport.pointerPressed(x, y);
      }
      // pointerReleased also sets lastPressTime, so the 500 ms gap is measured from the previous
      // release; an ignored tap still refreshes the timestamp.
      long previousTime = this.lastPressTime;
      this.lastPressTime = System.currentTimeMillis();
      // On screens 36 to 39 a second tap within 500 ms is ignored.
      if (screenId != 36 && screenId != 37 && screenId != 38 && screenId != 39 || this.lastPressTime - previousTime >= 500L) {
         touchX = x;
         touchY = y;
         pointerDown = true;
         dragging = false;
         pointerUp = false;
         return;
      }
   }

   protected final void pointerReleased(int x, int y) {
      lastPressTime = System.currentTimeMillis();
      if (screenId == 6) {
         PlatformSupport.pointerReleased(x, y);
      }
      if (screenId == 49 || screenId == 59) {
         steerTouchX = -1;
         steerTouchY = -1;
      }
      // Releases any key that a touch was holding, then stores -256 so a repeated release sends
      // no stale key.
      keyReleased(pressedKeyCode);
      pressedKeyCode = -256;
      pointerDown = false;
      dragging = false;
      // touchX and touchY are left as they were, so handleSoftKeys can still hit-test where
      // the finger lifted while pointerUp is set.
      pointerUp = true;
      nitroHeld = false;
      brakeHeld = false;
   }

   protected final void pointerDragged(int x, int y) {
      if (screenId == 6) {
         PlatformSupport.pointerDragged(x, y);
      }
      dragging = true;
      // Only screen 49 tracks the drag; screen 59 keeps its press position until release.
      if (screenId == 49) {
         steerTouchX = x;
         steerTouchY = y;
      }
      touchX = x;
      touchY = y;
   }

   /**
    * Language -1 and 0 both load English; values outside -1 to 8 load nothing, and load failures
    * are ignored.
    */
   public static void loadLanguageFile() {
      try {
         if (languageIndex == 0 || languageIndex == -1) {
            Resources.loadStrings("/2_EN");
         }
         if (languageIndex == 1) {
            Resources.loadStrings("/2_FR");
         }
         if (languageIndex == 3) {
            Resources.loadStrings("/2_IT");
         }
         if (languageIndex == 2) {
            Resources.loadStrings("/2_DE");
         }
         if (languageIndex == 4) {
            Resources.loadStrings("/2_SP");
         }
         if (languageIndex == 5) {
            Resources.loadStrings("/2_PT");
         }
         if (languageIndex == 6) {
            Resources.loadStrings("/2_RU");
         }
         if (languageIndex == 7) {
            Resources.loadStrings("/2_TR");
         }
         if (languageIndex == 8) {
            Resources.loadStrings("/2_BR");
         }
         return;
      } catch (Exception e) {
         return;
      }
   }

   // Checks the two on-screen buttons centred at firstX and secondX and sends key -333 or -444 when tapped.
   private void handleSoftKeys(int firstX, int secondX, int y) {
      // The 35 by 40 box starts 17 pixels left of and 20 above the given centre. Holding the
      // finger there only sets the hit flag; the key is sent when pointerUp is set.
      if (isPointInArea(firstX - 17, y - 20, 35, 40)) {
         leftArrowTouched = true;
         if (pointerUp) {
            if (!buyDialogShown) {
               try {
                  // Sound is skipped if channel 0 is still playing, and a sound failure is
                  // swallowed so the key is still sent.
                  if (hasSound && !Resources.isPlaying(0)) {
                     Resources.playSound(14, 0, 1);
                  }
               } catch (Exception e) {}
            }
            keyPressed(-333);
            keyReleased(-333);
         }
      } else {
         leftArrowTouched = false;
      }
      if (isPointInArea(secondX - 17, y - 20, 35, 40)) {
         rightArrowTouched = true;
         if (pointerUp) {
            if (!buyDialogShown) {
               try {
                  if (hasSound && !Resources.isPlaying(0)) {
                     Resources.playSound(14, 0, 1);
                  }
               } catch (Exception e) {}
            }
            keyPressed(-444);
            keyReleased(-444);
            return;
         }
      } else {
         rightArrowTouched = false;
      }
   }

   // Draws the projected curve twice: a dark shadow offset by 3 pixels, then the bright line on top.
   static void drawCurve(int x, int y, int unusedA, int unusedB, int unusedC) {
      int prevX = 0;
      int prevY = 0;
      byte[] points = waveData[0][0];
      // Step runs to 32 inclusive and index wraps to 0 on the last step, so the final segment
      // closes the ring; 64 angle units per step give 2048 per turn, matching the 0x7ff mask.
      for (int step = 0; step <= 32; step++) {
         int angle = step << 6;
         int index = step & 0x1f;
         // The low 5 bits become 12-bit fixed point divided by 12, so a stored 12 gives 4096,
         // which is 1.0.
         int radius = ((points[index] & 0x1f) << 12) / 12;
         // Shifting the signed byte right by 5 gives -4 to 3; after subtracting 1, the value is
         // scaled to eighths in 12-bit fixed point.
         int height = (points[index] >> 5) - 1 << 12 >> 3;
         int sin = radius * Resources.sinTable[angle & 0x7ff] >> 12;
         // Looking the table up 512 units (a quarter turn) ahead gives the cosine.
         int cos = radius * Resources.sinTable[512 - angle & 0x7ff] >> 12;
         int depth = height + (cos >> 2);
         // Perspective divisor: cos = 0 gives 2^26 / 32768 = 2048, which is 0.5 in 12-bit fixed
         // point; points with larger cos shrink toward x, y.
         int scale = 67108864 / (cos + 32768);
         // Multiplies by 15, then removes both 12-bit fractions to get pixels.
         int pointX = x + (scale * sin * 15 >> 12 >> 12) + 2;
         int pointY = y - (scale * depth * 15 >> 12 >> 12);
         // The first point only seeds prevX and prevY, so 32 segments are drawn.
         if (step > 0) {
            graphics.setColor(6553736);
            // Three one-pixel offset lines give the stroke its thickness.
            graphics.drawLine(prevX + 3, prevY + 3, pointX + 3, pointY + 3);
            graphics.drawLine(prevX + 3, prevY + 1 + 3, pointX + 3, pointY + 1 + 3);
            graphics.drawLine(prevX + 1 + 3, prevY + 3, pointX + 1 + 3, pointY + 3);
         }
         prevX = pointX;
         prevY = pointY;
      }
      int lastX = 0;
      int lastY = 0;
      // Repeats the projection without the 3-pixel offset, so the bright line lands over the
      // shadow drawn above.
      for (int step = 0; step <= 32; step++) {
         int angle = step << 6;
         int index = step & 0x1f;
         int radius = ((points[index] & 0x1f) << 12) / 12;
         int height = (points[index] >> 5) - 1 << 12 >> 3;
         int sin = radius * Resources.sinTable[angle & 0x7ff] >> 12;
         int cos = radius * Resources.sinTable[512 - angle & 0x7ff] >> 12;
         int depth = height + (cos >> 2);
         int scale = 67108864 / (cos + 32768);
         int pointX = x + (scale * sin * 15 >> 12 >> 12) + 2;
         int pointY = y - (scale * depth * 15 >> 12 >> 12);
         if (step > 0) {
            graphics.setColor(15204488);
            graphics.drawLine(lastX, lastY, pointX, pointY);
            graphics.drawLine(lastX, lastY + 1, pointX, pointY + 1);
            graphics.drawLine(lastX + 1, lastY, pointX + 1, pointY);
         }
         lastX = pointX;
         lastY = pointY;
      }
   }
   /*
    * Turns touch input into game actions once per frame. updateScreen first hit-tests the soft-key
    * bar, then switches on screenId. For each rectangle under the pointer it either moves the
    * highlight in selectedRows (marking dirtyFlags) or replays the tap as a synthetic
    * keyPressed/keyReleased pair, so touch shares the key-handling path. The pointer flags
    * pointerDown, dragging and pointerUp must be set before it runs, and it clears pointerUp at the
    * end so a release acts once. Many hit tests also draw button frames into the shared graphics.
    * updateRaceTouchControls drives the in-play controls, and playSoundByRank ranks sounds on channel 0.
    */

   /**
    * In-play controls for screens 49, 50, 52 and 59. Until raceFinished is set, only the pause
    * button responds. Otherwise held keys are released at the start of each frame and pressed
    * again only while the pointer stays on a button, so lifting the finger ends the hold. Drags
    * that began in the left or right zone of the play area then replay -333 or -444.
    */
   private void updateRaceTouchControls() {
      GameState game = this;
      // Pause button: hovering draws frame 28, and a release replays -777 and draws frame 27.
      if (!GameState.raceFinished && GameState.isPointInArea(Layout.pauseButtonX, Layout.pauseButtonY, 36, 35)) {
         GameState.sprites[25].drawFrame(GameState.graphics, 28, Layout.pauseButtonX, Layout.pauseButtonY, 0);
         if (pointerUp) {
            game.keyPressed(-777);
            game.keyReleased(-777);
            GameState.sprites[25].drawFrame(GameState.graphics, 27, Layout.pauseButtonX, Layout.pauseButtonY, 0);
         }
      } else if (!GameState.slowMotion && !GameState.inCrashView && (pointerDown || pointerUp)) {
         // Releasing -222 and -555 first means a key stays down only on frames where the
         // pointer is still over its button. Without a touch the keys are left as held.
         nitroHeld = false;
         brakeHeld = false;
         game.keyReleased(-222);
         game.keyReleased(-555);
         // A release restarts the action button's hold counter.
         if (pointerUp) {
            GameState.nitroHoldCount = 0;
         }
         // Action button, a 50 by 50 area around its icon: each frame over it adds 2 to nitroHoldCount
         // and presses -555. Once nitroHoldCount passes 14 (the eighth frame: 2, 4, ..., 16) or
         // nitroLevel is 0, the press is released again.
         if (GameState.isPointInArea(Layout.actionButtonX - 10, Layout.actionButtonY - 10, 50, 50)) {
            GameState.nitroHoldCount += 2;
            GameState.sprites[25].drawFrame(GameState.graphics, 26, Layout.actionButtonX, Layout.actionButtonY, 0);
            game.keyPressed(-555);
            nitroHeld = true;
            if (GameState.nitroHoldCount > 14 || GameState.nitroLevel == 0) {
               game.keyReleased(-555);
               nitroHeld = false;
               GameState.sprites[25].drawFrame(GameState.graphics, 25, Layout.actionButtonX, Layout.actionButtonY, 0);
            }
         }
         // Move button, 65 by 31: presses -222 twice per frame and marks brakeHeld; a release
         // lets go and draws frame 23.
         if (GameState.isPointInArea(Layout.moveButtonX, Layout.moveButtonY, 65, 31)) {
            GameState.sprites[25].drawFrame(GameState.graphics, 24, Layout.moveButtonX, Layout.moveButtonY, 0);
            game.keyPressed(-222);
            brakeHeld = true;
            game.keyPressed(-222);
            if (pointerUp) {
               brakeHeld = false;
               game.keyReleased(-222);
               GameState.sprites[25].drawFrame(GameState.graphics, 23, Layout.moveButtonX, Layout.moveButtonY, 0);
            }
         }
      }
      // Left drag zone: a touch that began with x from 1 to 89 and y from 142 up to the soft bar
      // replays -333, unless the move button is held.
      if (!brakeHeld && steerTouchX > 0 && steerTouchY > 141 && steerTouchX < 90 && steerTouchY < 320 - TextMetrics.softBarHeight) {
         keyPressed(-333);
      }
      // Right drag zone: x from 151 to 239 in the same y band replays -444, unless the action
      // button is held.
      if (!nitroHeld && steerTouchX > 150 && steerTouchY > 141 && steerTouchX < 240 && steerTouchY < 320 - TextMetrics.softBarHeight) {
         keyPressed(-444);
      }
      GameState.clearDragStart();
   }

   /**
    * Marks the drag start as unset once no touch is active; at -1 neither drag zone can match,
    * since they need x above 0 or above 150.
    */
   private static void clearDragStart() {
      if (!dragging && !pointerDown) {
         steerTouchX = -1;
         steerTouchY = -1;
      }
   }

   /**
    * Starts the given slot on channel 0 when it can. A playing sound whose soundPriorities rank is at
    * least the new slot's is stopped first, unless it is the same slot. Returns true only when
    * play ran without an exception. Example: a rank-3 sound playing and a rank-2 request stops it
    * and plays; rank 1 against rank 2 keeps the old sound and returns false.
    */
   public static boolean playSoundByRank(int soundId, int unusedChannel, int loopCount) {
      try {
         // a sound of equal or lower rank on channel 0 gives way to the new one
         if (Resources.isPlaying(0) && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[soundId] && Resources.currentSounds[0] != soundId) {
            Resources.stopSound(0);
         }
         // Still busy here means the current sound ranks lower than the new one or is the same
         // sound.
         if (Resources.isPlaying(0)) {
            return false;
         }
         Resources.playSound(soundId, 0, loopCount);
         return true;
      }
      catch (Exception e) {
         // Any failure from the sound layer yields false instead of propagating.
         return false;
      }
   }

   /**
    * Restarts the current state's sub-steps (stateStep) from 0; state 12 calls it before it
    * enters its target, the pause and resume paths right after their switch.
    */
   static void resetStateStep() {
      stateStep = 0;
   }

   /** Enters the state a transition (changeState) was started for. */
   static void enterTargetState() {
      setState(transitionTarget);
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
         if (fontSheets[font].measureString(text, start, i + 1) > width) {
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
      fontSheets = new SpriteSheet[3];
   }

   /**
    * Makes the menu state: the highlighted row and redraw flag of each menu level, the menu stack,
    * the option rows' value offsets and the race choices (raceChoices: car 0, cup 0, race 0, no
    * item taken, [4] = -1).
    */
   static void initMenus() {
      selectedRows = new int[10];
      dirtyFlags = new boolean[10];
      menuStack = new int[10];
      itemOffsets = new int[optionsMenuItems.length];
      raceChoices = new byte[9];
      raceChoices[4] = -1;
      MenuScreens.resetMenuTo(0);
   }

   /** Leaves the hint pages for the in-race options they were opened from. */
   static void closeHints() {
      setState(18);
   }

   /** Runs the lap clock (milliseconds) while the race is on and the car races. */
   static void updateRaceClock() {
      if (!raceFinished && playerCar.raceState != -1) {
         lapRecordTime += frameDelta;
      }
   }

   /**
    * Notes a score change for the HUD: a combo step, an objective reached (1111, 2222) or a
    * penalty (negative), doubled while the bonus car is on.
    */
   static void noteScoreChange(int value, boolean doubled) {
      scoreNotice = doubled ? value << 1 : value;
   }

   /**
    * Clears the career progress: every race unplayed (-1 = no rank, no objective, no best
    * result), no career points, rank points, money or items, and only the races that need no career
    * score (raceUnlockScores 0) open, as new.
    */
   static void resetProgress() {
      bestPlaces = new byte[cupCount][5];
      bonusFlags = new byte[cupCount][5][2];
      bestResults = new int[cupCount][5];
      for (int cup = 0; cup < cupCount; cup++) {
         for (int race = 0; race < 5; race++) {
            raceStates[cup][race] = (byte) (raceUnlockScores[cup][race] == 0 ? 1 : 0);
            bestPlaces[cup][race] = -1;
            bonusFlags[cup][race][0] = -1;
            bonusFlags[cup][race][1] = -1;
            bestResults[cup][race] = -1;
         }
      }
      careerPoints = 0;
      points = 0;
      money = 0;
      scoreSoFar = 0;
      itemStates = new byte[items.length];
      // Each car starts as carTable column 6 gives it: 2 owned (the first car), 0 locked, with the
      // standard part of each category fitted and owned, and its colours and palettes (categories
      // 0 and 1) owned; checkPartUnlocks opens the other parts by rank.
      for (int car = 0; car < carModelCount; car++) {
         carStates[car] = (byte) carTable[car][6];
         for (int category = 0; category < 9; category++) {
            for (int part = 0; part < 4; part++) {
               partStates[category][part][car] = (byte) (category < 2 || part == 0 ? 2 : 0);
            }
            if (category > 1) {
               carParts[car][category] = 0;
            }
         }
      }
   }

   /**
    * Saves the game as the record of store 2 (the one the language menu reads back into
    * savedData): per cup and race its status, rank, two objective flags and best result, then the
    * career points, the options (sound, music, units), money, cars (colour, fitted parts and part
    * states), the car in use, the items' states and the item chosen, the rank points and the
    * career score, then the player's name.
    */
   static void saveState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (int cup = 0; cup < cupCount; cup++) {
            for (int race = 0; race < 5; race++) {
               out.writeByte(raceStates[cup][race]);
               out.writeByte(bestPlaces[cup][race]);
               out.writeByte(bonusFlags[cup][race][0]);
               out.writeByte(bonusFlags[cup][race][1]);
               out.writeInt(bestResults[cup][race]);
            }
         }
         out.writeInt(careerPoints);
         out.writeBoolean(sfxOn);
         out.writeBoolean(musicOn);
         out.writeBoolean(useMetric);
         // Then the money, each car's ownership, colour, parts and part states, and the car in use.
         out.writeInt(money);
         out.write(carStates);
         for (int car = 0; car < carModelCount; car++) {
            out.write(carParts[car]);
            for (int category = 0; category < 9; category++) {
               for (int part = 0; part < 4; part++) {
                  out.writeByte(partStates[category][part][car]);
               }
            }
         }
         out.writeByte(raceChoices[0]);
         out.write(itemStates);
         out.writeByte(raceChoices[4]);
         out.writeInt(points);
         out.writeInt(scoreSoFar);
         out.writeUTF(nameText == null ? "" : nameText);
         Resources.writeRecord(2, bytes.toByteArray());
         recordStore.closeRecordStore();
      } catch (Exception e) {
      }
      recordStore = null;
   }

   /** Reads back what saveState wrote, in the same order; without a saved game nothing changes. */
   static void loadState() {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.readRecord(2)));
         for (int cup = 0; cup < cupCount; cup++) {
            for (int race = 0; race < 5; race++) {
               raceStates[cup][race] = in.readByte();
               bestPlaces[cup][race] = in.readByte();
               bonusFlags[cup][race][0] = in.readByte();
               bonusFlags[cup][race][1] = in.readByte();
               bestResults[cup][race] = in.readInt();
            }
         }
         careerPoints = in.readInt();
         sfxOn = in.readBoolean();
         musicOn = in.readBoolean();
         useMetric = in.readBoolean();
         money = in.readInt();
         in.readFully(carStates);
         for (int car = 0; car < carModelCount; car++) {
            in.readFully(carParts[car]);
            for (int category = 0; category < 9; category++) {
               for (int part = 0; part < 4; part++) {
                  partStates[category][part][car] = in.readByte();
               }
            }
         }
         raceChoices[0] = in.readByte();
         in.readFully(itemStates);
         raceChoices[4] = in.readByte();
         points = in.readInt();
         scoreSoFar = in.readInt();
         nameText = in.readUTF();
      } catch (Exception e) {
      }
      closeRecords();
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
         for (int i = 0; i < languageMenuRows.length; i++) {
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
      fontSheets[1].setPalette(selected ? 0 : 1);
      fontSheets[1].drawString(graphics, languageCodes[index], 120, y, 3);
   }

   /** Draws a block of text lines (broken by newlines) in font; the font lays the lines out by anchor. */
   static void drawTextBlock(String text, int font, int x, int y, int anchor) {
      fontSheets[font].drawString(graphics, text, x, y, anchor);
   }

   /** Draws the title bar: the game's title (titleText) centred in a band at x, y. */
   static void drawTitleBar(int x, int y) {
      graphics.setColor(294843);
      graphics.fillRect(x, y, 240, TextMetrics.headerHeight);
      fontSheets[1].setPalette(1);
      fontSheets[1].drawString(graphics, titleText, x + 120, y + (TextMetrics.headerHeight >> 1), 3);
   }

   /**
    * Draws text id centred on x 120 with its bottom at y in font 0: a shadow one pixel right and
    * down in palette shadow, then the text in palette front. Callers blink it.
    */
   static void drawBlinkingText(int id, int y, int front, int shadow) {
      fontSheets[0].setPalette(shadow);
      fontSheets[0].drawString(graphics, Resources.getString(id), 121, y + 1, 33);
      fontSheets[0].setPalette(front);
      fontSheets[0].drawString(graphics, Resources.getString(id), 120, y, 33);
   }

   /**
    * Shows the notice of a race event on the HUD for 16384 (four seconds): its text is id event +
    * 85, e.g. 100 for the time bonus (event 15) of a respawn before lap 2.
    */
   static void showTimeBonus(int event) {
      messageId = event + 85;
      messageTimer = 16384;
   }

   /** A random cup for a quick race. */
   static int pickRandomCup() {
      return Resources.randomInt(0, cupCount);
   }

   /** A random race of the cup picked (quickRaceCup) for a quick race. */
   static int pickRandomRace() {
      return Resources.randomInt(0, raceGoals[quickRaceCup].length);
   }

   /**
    * Career part of the race setup: the race's objectives start unmet. (The race pickers mark a
    * new race played; the tutorial's setup comes here with raceChoices[2] as the last list left
    * it, which may be an arcade index past a cup's races.)
    */
   static void setupCareerRace() {
      objectivesMet[0] = -1;
      objectivesMet[1] = -1;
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
      Image[] images = sprite.moduleImages[sprite.paletteIndex];
      if ((images == null || images[module] == null) && sprite.frameData != null) {
         sprite.buildPalette(sprite.paletteIndex, module, module, -1);
         images = sprite.moduleImages[sprite.paletteIndex];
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
      graphics.fillRect(x - cameraShiftX, y - cameraShiftY, width, height);
   }

   /*
    * Shared static helpers for the game canvas: animation frames, rectangle and triangle fills
    * clipped to the screen, text labels drawn through font sheets, record store closing, event-driven
    * flow changes and key mapping by device model. Every draw helper paints through the
    * static graphics field, so that field must be set before any of them is called. Triangle filling
    * runs clipTriangleToRange once along x and once along y with the coordinates swapped, using
    * triangleBuffer and triangleCount as a shared queue of clipped pieces. applyEvent and
    * drawProgressBar share the slider and pending fields: events clamp and set them, and the bar
    * repaints only when its shown values lag behind.
    */

   // Draws the animation frame for progress p (0..4096) and returns the frame index.
   static int drawScaledObject(int objectSlot, int scale, int x, int y, int anchor,
                              int clipX, int clipY, int clipW, int clipH) {
      Image[] images;

      int totalFrames = (images = frameImages[objectSlot]).length;

      scale = (scale > 4096) ? 4096 : scale;
      // Progress is fixed point with 4096 as the end, so the frame is p*frames/4096 rounded down
      // after subtracting one: with 8 frames, p=4096 gives 32767>>12 = 7 and p=2048 gives
      // 16383>>12 = 3.
      int currentFrame = (scale * totalFrames - 1) >> 12;

      byte[] coords = frameOffsets[objectSlot];
      // Each frame carries its own offset so that frames of different sizes line up around the
      // same anchor point.
      x += coords[currentFrame << 1];
      y += coords[(currentFrame << 1) + 1];

      Image image;
      int width = (image = images[currentFrame]).getWidth();
      int height = image.getHeight();

      // Skips the draw when the frame lies wholly left of or above the clip area, but still
      // reports the frame so callers can track the animation.
      if ((x < clipX && x + (width) < clipX) || (y + (height) < clipY && y < clipY)) {
         return currentFrame;
      }

      // Likewise skips frames that start past the right or bottom edge of the clip area.
      if (x > clipX + clipW || y > clipY + clipH) {
         return currentFrame;
      }

      drawImageRegion(graphics, image, 0, 0, width, height, x, y, SpriteSheet.transforms[0], 0);
      return currentFrame;
   }

   /**
    * Fills the part of the rectangle that falls inside the clipX/clipY/clipWidth/clipHeight area.
    * For example, with clip 0..240 in x, x=-10 and w=50 becomes x=0 and w=40.
    */
   static void fillClipRect(int x, int y, int w, int h) {
      int x2 = clipX + clipWidth;
      int y2 = clipY + clipHeight;
      // Returns without drawing when the rectangle misses the clip area entirely, so the
      // trimming below never sees a rectangle that lies wholly outside.
      if (x >= clipX + clipWidth || x + w < clipX || y >= clipY + clipHeight || y + h < clipY) {
         return;
      } else {
         if (x < clipX) {
            w -= clipX - x;
            x = clipX;
         }

         // Trims the right edge to end at x2; a width of 300 at x=0 with x2=240 becomes 240.
         if (x + w >= x2) {
            w -= (x + w) - x2;
         }

         if (y < clipY) {
            h -= clipY - y;
            y = clipY;
         }

         if (y + h >= y2) {
            h -= (y + h) - y2;
         }
         graphics.fillRect(x, y, w, h);
         return;
      }
   }

   /**
    * Appends one triangle to the queue; when swap is true the caller passed y values as x, so
    * each pair is swapped back and the queue always holds real x,y order.
    */
   private static void queueTriangle(int x1, int y1, int x2, int y2, int x3, int y3, boolean swap) {
      int offset = triangleCount * 6;
      if (!swap) {
         triangleBuffer[offset] = x1;
         triangleBuffer[offset + 1] = y1;
         triangleBuffer[offset + 2] = x2;
         triangleBuffer[offset + 3] = y2;
         triangleBuffer[offset + 4] = x3;
         triangleBuffer[offset + 5] = y3;
      } else {
         triangleBuffer[offset] = y1;
         triangleBuffer[offset + 1] = x1;
         triangleBuffer[offset + 2] = y2;
         triangleBuffer[offset + 3] = x2;
         triangleBuffer[offset + 4] = y3;
         triangleBuffer[offset + 5] = x3;
      }

      triangleCount++;
   }

   // Returns true when all x values lie in [0, max); otherwise queues the clipped pieces and returns false.
   private static boolean clipTriangleToRange(int x1, int y1, int x2, int y2, int x3, int y3, int min, int max, boolean swap) {
      // In range on this axis: the caller may go on to test the other axis or draw as is.
      boolean outOfRange = !(x1 >= 0 && x2 >= 0 && x3 >= 0 && x1 < max && x2 < max && x3 < max);
      if (!outOfRange) {
         return true;
      }
      int tmp;
      // These three compare-and-swap steps sort the vertices by x in falling order, so x1 >= x2
      // >= x3 afterwards, with each y moving with its x.
      if (x3 > x2) {
         tmp = x3;
         x3 = x2;
         x2 = tmp;
         tmp = y3;
         y3 = y2;
         y2 = tmp;
      }
      if (x2 > x1) {
         tmp = x2;
         x2 = x1;
         x1 = tmp;
         tmp = y2;
         y2 = y1;
         y1 = tmp;
      }
      if (x3 > x2) {
         tmp = x3;
         x3 = x2;
         x2 = tmp;
         tmp = y3;
         y3 = y2;
         y2 = tmp;
      }
      // A zero-width triangle, or one wholly below 0 or wholly at or past max, queues nothing
      // and returns false, so nothing is drawn for it.
      if (x1 == x3 || x1 < 0 || x3 >= max) {
         return false;
      }
      int leftY12 = -1;
      int leftY13 = -1;
      int leftY23 = -1;
      // Finds where the edges cross x=0 by linear interpolation; edge 1-3 always crosses, and
      // either 1-2 or 2-3 crosses depending on which side x2 lies.
      if (x3 < 0) {
         leftY13 = y1 + ((y3 - y1) * (0 - x1)) / (x3 - x1);
         if (x2 < 0) {
            leftY12 = y1 + ((y2 - y1) * (0 - x1)) / (x2 - x1);
         } else {
            leftY23 = y2 + ((y3 - y2) * (0 - x2)) / (x3 - x2);
         }
      }
      int rightY12 = -1;
      int rightY13 = -1;
      int rightY23 = -1;
      // Crossings with the right boundary max-1 in the same way, used when the largest x runs
      // past the range.
      if (x1 >= max) {
         rightY13 = y1 + ((y3 - y1) * (max - x1 - 1)) / (x3 - x1);
         if (x2 >= max) {
            rightY23 = y2 + ((y3 - y2) * (max - 1 - x2)) / (x3 - x2);
         } else {
            rightY12 = y1 + ((y2 - y1) * (max - 1 - x1)) / (x2 - x1);
         }
      }
      // Splits the visible part into one to three triangles, depending on which bounds are
      // crossed and on which side the middle vertex falls.
      if (x3 < 0) {
         if (x1 >= max) {
            if (x2 < 0) {
                  queueTriangle(0, leftY12, 0, leftY13, max, rightY12, swap);
                  queueTriangle(max, rightY13, 0, leftY13, max, rightY12, swap);
            } else if (x2 >= max) {
                  queueTriangle(0, leftY23, 0, leftY13, max, rightY23, swap);
                  queueTriangle(0, leftY13, max, rightY13, max, rightY23, swap);
            } else {
                  queueTriangle(x2, y2, 0, leftY23, max, rightY12, swap);
                  queueTriangle(0, leftY23, 0, leftY13, max, rightY12, swap);
                  queueTriangle(0, leftY13, max, rightY13, max, rightY12, swap);
            }
         } else if (x2 < 0) {
               queueTriangle(0, leftY12, 0, leftY13, x1, y1, swap);
         } else {
               queueTriangle(0, leftY23, 0, leftY13, x1, y1, swap);
               queueTriangle(0, leftY23, x2, y2, x1, y1, swap);
         }
      } else if (x1 >= max) {
         if (x2 >= max) {
               queueTriangle(max, rightY23, max, rightY13, x3, y3, swap);
         } else {
               queueTriangle(max, rightY13, max, rightY12, x3, y3, swap);
               queueTriangle(max, rightY12, x2, y2, x3, y3, swap);
         }
      }
      return false;
   }

   /**
    * Fills a triangle limited to 0..239 in x and 0..319 in y. The x pass runs first; each piece
    * it produces then goes through the y pass, and pieces that need y clipping are appended to
    * the same queue behind the first count entries.
    */
   static void fillTriangleClipped(int x1, int y1, int x2, int y2, int x3, int y3) {
      int count = 0;
      int offset = 0;
      triangleCount = 0;
      // Both passes succeed only when no vertex is out of range, so the triangle is drawn
      // directly and count stays zero.
      if (clipTriangleToRange(x1, y1, x2, y2, x3, y3, 0, 239, false)) {
         // The arguments are swapped so the same routine clips along y; swap=true stores the
         // resulting pieces in normal x,y order.
         if (clipTriangleToRange(y1, x1, y2, x2, y3, x3, 0, 320, true)) {
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
         }
      } else {
         // Only the pieces from the x pass are looped over here; pieces added by the y pass
         // inside the loop sit after count and are drawn by the loop below.
         count = triangleCount;
         for (int i = 0; i < count; i++) {
            int tx1 = triangleBuffer[offset];
            int ty1 = triangleBuffer[offset + 1];
            int tx2 = triangleBuffer[offset + 2];
            int ty2 = triangleBuffer[offset + 3];
            int tx3 = triangleBuffer[offset + 4];
            int ty3 = triangleBuffer[offset + 5];
            offset += 6;
            // A piece already inside the y range is drawn at once; otherwise its y-clipped
            // parts are queued.
            if (clipTriangleToRange(ty1, tx1, ty2, tx2, ty3, tx3, 0, 320, true)) {
               graphics.fillTriangle(tx1, ty1, tx2, ty2, tx3, ty3);
            }
         }
      }
      // Draw the pieces queued by the last clipping pass
      int i = count * 6;
      for (int n = count; n < triangleCount; n++) {
         int pieceX1 = triangleBuffer[i];
         int pieceY1 = triangleBuffer[i + 1];
         int pieceX2 = triangleBuffer[i + 2];
         int pieceY2 = triangleBuffer[i + 3];
         int pieceX3 = triangleBuffer[i + 4];
         int pieceY3 = triangleBuffer[i + 5];
         i += 6;
         graphics.fillTriangle(pieceX1, pieceY1, pieceX2, pieceY2, pieceX3, pieceY3);
      }
   }

   /**
    * Inserts line breaks where findBreak says a line must end, starting each search
    * just after the previous break.
    */
   static final String wrapText(String str, int fontIndex, int breakWidth) {
      int textLength = str.length();
      // Each break replaces one character with a newline, so result keeps the length of str and
      // positions found in str stay valid in result.
      String result = new String(str);
      int breakAt = 0;

      for (int lineStart = 0; lineStart < textLength;) {
         // A break position equal to the start means no usable break, unless it is an existing
         // newline; then j is set to the end, which stops the loop without changing the text.
         if ((breakAt = findBreak(str, fontIndex, lineStart, breakWidth)) == lineStart && str.charAt(breakAt) != '\n') {
            breakAt = textLength;
         }
         int next = breakAt + 1;
         if (breakAt < textLength) {
            result = new StringBuffer().append(result.substring(0, breakAt)).append('\n').append(result.substring(next)).toString();
         }
         lineStart = next;
      }
      return result;
   }

   /**
    * Draws localized text looked up by id through Resources.getString with the font sheet at imgIdx.
    */
   static final void drawTextById(int id, int fontSlot, int x, int y, int anchor, boolean wrap) {
      fontSheets[fontSlot].drawString(graphics, Resources.getString(id), x, y, anchor);
   }

   static final void drawLabel(String txt, int fontSlot, int x, int y, int anchor) {
      fontSheets[fontSlot].drawString(graphics, txt, x, y, anchor);
   }

   static final void drawLabelFlagged(String txt, int fontSlot, int x, int y, int anchor, boolean wrap) {
      fontSheets[fontSlot].drawString(graphics, txt, x, y, anchor);
   }

   /**
    * An unsupported encoding or a drawing failure is swallowed, so nothing is drawn in that case.
    */
   static final void drawUtf8Label(byte[] bytes, int fontSlot, int x, int y, int anchor) {
      try {
         fontSheets[fontSlot].drawString(graphics, new String(bytes, "UTF-8"), x, y, anchor);
      } catch (Exception e) {
      }
   }

   static final int drawLabelMeasured(String str, int fontId, int x, int y, int anchor) {
      return fontSheets[fontId].drawString(graphics, str, x, y, anchor);
   }

   static void closeRecords() {
      if (recordStore == null) {
         return;
      }
      try {
         recordStore.closeRecordStore();
      } catch (Exception e) {
      }
      // Cleared even when closing throws, so later calls return early instead of retrying.
      recordStore = null;
   }

   /**
    * Replaces any sheet already in that slot with the one returned by GameLoop.loadSprite.
    */
   static void loadSprite(int spriteId, boolean prebuildPalettes) {
      sprites[spriteId] = GameLoop.loadSprite(spriteId, prebuildPalettes, 0, -1);
   }

   /**
    * Draws the bar from sprite sheet 25 at 61,15. It repaints only when the shown value or max
    * differ from sliderTarget or sliderMax, so calling it every frame costs little.
    */
   static void drawProgressBar() {
      if (nitroLevel == 4096) {
         // Full bar blinks between two frames
         if ((tickCounter & 0x1ffL) <= 255L) {
            sprites[25].drawFrame(graphics, 20, Positions.hudFrameX, Positions.hudFrameY, 0);
            return;
         }
         sprites[25].drawFrame(graphics, 21, Positions.hudFrameX, Positions.hudFrameY, 0);
         return;
      }
      if (sliderShownValue != sliderTarget || sliderShownMax != sliderMax) {
         // Bar positions are fixed point with 4096 as the whole scale: nitroMeterValue 2048 with
         // barScale 100 gives 50 pixels, so x = 111 + barOffset.
         int valueX = (nitroMeterValue * Layout.barScale >> 12) + Positions.hudFrameX + Layout.barOffset;
         int targetX = (sliderTarget * Layout.barScale >> 12) + Positions.hudFrameX + Layout.barOffset;
         // Once the offset has reached the max but not the target, the split is drawn at the
         // target instead of the current value.
         if (nitroMeterValue == sliderMax && nitroMeterValue != sliderTarget) {
            graphics.setClip(Positions.hudFrameX, Positions.hudFrameY, targetX - Positions.hudFrameX, 21);
            sprites[25].drawFrame(graphics, 20, Positions.hudFrameX, Positions.hudFrameY, 0);
            graphics.setClip(targetX, Positions.hudFrameY, 118, 21);
            sprites[25].drawFrame(graphics, 22, Positions.hudFrameX, Positions.hudFrameY, 0);
         } else {
            // The filled frame 20 is clipped to the left of the split and the empty frame 22
            // to its right, so two full frames make one partly filled bar.
            graphics.setClip(Positions.hudFrameX, Positions.hudFrameY, valueX - Positions.hudFrameX, 21);
            sprites[25].drawFrame(graphics, 20, Positions.hudFrameX, Positions.hudFrameY, 0);
            graphics.setClip(valueX, Positions.hudFrameY, 118, 21);
            sprites[25].drawFrame(graphics, 22, Positions.hudFrameX, Positions.hudFrameY, 0);
         }
         // Records what was painted, so the next call skips the repaint until the target or max
         // changes.
         sliderShownValue = sliderTarget;
         sliderShownMax = sliderMax;
      }
   }

   /*
    * Draws one frame of a pseudo-3D road scene on a 240 by 320 view. renderRoad first walks eight
    * road segments ahead of the camera and fills per-slot tables with camera-relative positions and
    * projected screen trapezoids. It then paints the road surface, side strips and bands front to
    * back, shrinking a free view rectangle and recording it per slot. Next it fills the sky,
    * background and scenery into what remains and passes the HUD objects and player to
    * MenuScreens.insertSorted. Last it draws walls, shape objects, boxes, sprites and overlay lines
    * back to front, clipped by the recorded rectangles, so the passes must run in this order.
    */

   /**
    * The per-slot tables are rewritten on every call.
    *
    * The slot tables need at least 9 entries, since the walk leaves slot 8 as the closing
    * boundary and the drawing passes read slot + 1.
    */
   static void renderRoad() {
      int nextX = 0;
      int nextY = 0;
      int nextZ = 0;
      int segment = segmentIndex;
      int heading = headingAngle;
      // Angles use 2048 steps per turn; sinTable[512 - a & 0x7ff] is the cosine of a because 512
      // is a quarter turn, and table values carry 12 fraction bits.
      int pitch = roadSlopes[segment] - viewPitch;
      // Camera offsets are negated so every position below is relative to the camera.
      int posX = -cameraLateralPos;
      int posY = -cameraSegmentOffset;
      int camHeight = -cameraHeight;
      // Bobbing of the player on the slope of its own segment
      int bob = playerCar.segmentOffset * Resources.sinTable[512 - (roadSlopes[playerCar.segment] - viewPitch) & 0x7ff] >> 12;
      // When the camera segment differs from the player's, its slope term is added as well,
      // scaled as if segmentOffset were 1024.
      if (playerCar.segment != segmentIndex) {
         bob += Resources.sinTable[512 - (roadSlopes[segmentIndex] - viewPitch) & 0x7ff] << 10 >> 12;
      }
      int posZ = camHeight - (bob + cameraAltitude);
      int roadWidth = roadHalfWidth << 1;
      int dirY = 0;
      int projSlot;
      // Walk the next 8 segments and project their boundaries to the screen
      for (projSlot = 0; projSlot < 8; projSlot++) {
         slotActorCounts[projSlot] = 0;
         slotCarCounts[projSlot] = 0;
         // Direction of travel for this segment: dirX from the heading, dirY mixes heading and
         // pitch into forward depth, dirZ is the vertical part.
         int dirX = -Resources.sinTable[512 - heading & 0x7ff];
         dirY = Resources.sinTable[heading & 0x7ff] * Resources.sinTable[pitch & 0x7ff] >> 12;
         short dirZ = Resources.sinTable[512 - pitch & 0x7ff];
         // Store segment parameter table for scanline rendering pass
         segmentIds[projSlot] = segment;
         slotLateral[projSlot] = posX;
         slotDepth[projSlot] = posY;
         slotAltitude[projSlot] = posZ;
         slotDirX[projSlot] = dirX;
         slotDirY[projSlot] = dirY;
         slotDirZ[projSlot] = dirZ;
         // Start point of this segment's left road edge, before advancing.
         int prevX = posX - roadHalfWidth;
         int prevY = posY;
         int prevZ = posZ;
         // Each segment advances a quarter of the direction vector, so the end point is the
         // next slot's start.
         posX += dirX >> 2;
         posY += dirY >> 2;
         posZ += dirZ >> 2;
         nextX = posX - roadHalfWidth;
         nextY = posY;
         nextZ = posZ;
         // Cleared first so a slot whose end lies behind the near plane stays marked as
         // invisible.
         screenWidths[projSlot] = 0;
         projectionScales[projSlot] = 0;
         if (nextY >= FixedMath.nearZ) {
            // Clip the segment start against the near plane
            if (prevY < FixedMath.nearZ) {
               // Linear interpolation to the near plane, e.g. prevY = nearZ - 10 and nextY =
               // nearZ + 30 moves the start a quarter of the way toward the end.
               prevX = (nextX - prevX) * (FixedMath.nearZ - prevY) / (nextY - prevY) + prevX;
               prevZ = (nextZ - prevZ) * (FixedMath.nearZ - prevY) / (nextY - prevY) + prevZ;
               prevY = FixedMath.nearZ;
            }
            // Example: lookAtY 200, prevY 800 gives scale 1024 (0.25), so a lateral offset of
            // 400 lands 100 pixels right of the centre column 120.
            int scale = (lookAtY << 12) / prevY;
            int top = horizonY - (prevZ * scale >> 12);
            int left = 120 + (prevX * scale >> 12);
            int width;
            // The 22-pixel floor keeps the sprite frame index (width - 22) >> 1 in the
            // scanline loop from going negative; the strip stays centred, e.g. width 10 shifts
            // left by -6 and becomes 22.
            if ((width = roadWidth * scale >> 12) < 22) {
               left += width - 22 >> 1;
               width = 22;
            } else if (width > 1000) {
               int excess = width - 1000;
               left += (excess >> 1) + excess * cameraLateralPos / (roadHalfWidth << 1);
               width = 1000;
            }
            screenX[projSlot] = left;
            screenY[projSlot] = top;
            screenWidths[projSlot] = width;
            projectionScales[projSlot] = scale;
         }
         segment++;
         if (segment >= trackSegmentCount) {
            segment = 0;
         }
         // Heading accumulates curvature while pitch is taken fresh from the next segment's
         // height entry.
         heading += curvature[segment];
         pitch = roadSlopes[segment] - viewPitch;
      }

      // Slot 8 closes the last trapezoid; it is projected only when its end is past the near
      // plane and the road still leads away, with no clipping or upper width cap.
      screenWidths[projSlot] = 0;
      projectionScales[projSlot] = 0;
      if (nextY >= FixedMath.nearZ && dirY > 0) {
         int scale = (lookAtY << 12) / nextY;
         int top = horizonY - (nextZ * scale >> 12);
         int left = 120 + (nextX * scale >> 12);
         int width = roadWidth * scale >> 12;
         slotLateral[projSlot] = posX;
         slotDepth[projSlot] = posY;
         slotAltitude[projSlot] = posZ;
         if (width < 22) {
            left += width - 22 >> 1;
            width = 22;
         }
         screenX[projSlot] = left;
         screenY[projSlot] = top;
         screenWidths[projSlot] = width;
         projectionScales[projSlot] = scale;
      }

      GameLoop.resetClip();
      int prevLeftLanes = 0;
      int prevRightLanes = 0;
      int leftEdge = 0;
      int rightEdge = 0;
      int stripActive = 0;
      int leftSide = 0;
      int rightSide = 0;
      // roadSegment advances with roadSlot so segment styles and flags match each slot.
      int roadSegment = segmentIndex;

      // Everything starts free: full width shifted by cameraShiftX and down to row 320.
      roadTopRow = 320;
      int viewBottom = 320;
      int viewLeft = 0 - cameraShiftX;
      int viewWidth = 240;
      int viewRight = viewLeft + 240;
      graphics.setColor(0xff0000);
      GameLoop.resetClip();

      // Draw the road front to back, narrowing the free view area as it goes
      for (int roadSlot = 0; roadSlot < 8; roadSlot++) {
         int leftDone = 0;
         int rightDone = 0;
         // A trapezoid needs both its near and far boundary projected; otherwise the slot is
         // skipped but the segment index still advances.
         if (screenWidths[roadSlot] != 0 && screenWidths[roadSlot + 1] != 0) {
            // Records the free area before this slot narrows it; the back-to-front pass clips
            // this slot's objects to it.
            clipBottoms[roadSlot] = viewBottom;
            clipLefts[roadSlot] = viewLeft;
            clipWidths[roadSlot] = viewWidth;

            int nearX = screenX[roadSlot];
            int nearY = screenY[roadSlot];
            int nearW = screenWidths[roadSlot];
            int farX = screenX[roadSlot + 1];
            int farY = screenY[roadSlot + 1];
            int farW = screenWidths[roadSlot + 1];
            int leftLanes = segmentFlags[roadSegment] >> 2 & 3;
            int rightLanes = segmentFlags[roadSegment] >> 4 & 3;
            int nearLeft;
            int farLeft;
            int nearWidth;
            int farWidth;
            // Cut lanes narrow the trapezoid; if every lane is cut it collapses to zero width
            // at the road's middle.
            if (leftLanes <= 0 && rightLanes <= 0) {
               nearLeft = nearX;
               farLeft = farX;
               nearWidth = nearW;
               farWidth = farW;
            } else if (leftLanes + rightLanes >= laneCount) {
               // All lanes cut away
               nearLeft = nearX + (nearW >> 1);
               farLeft = farX + (farW >> 1);
               nearWidth = 0;
               farWidth = 0;
            } else {
               // Example: nearW 120, laneCount 4, one left lane cut: lane 30, nearLeft =
               // nearX + 30, nearWidth 90.
               int nearLane = nearW / laneCount;
               int farLane = farW / laneCount;
               int nearCut = nearLane * leftLanes;
               int farCut = farLane * leftLanes;
               nearLeft = nearX + nearCut;
               nearWidth = nearW - (nearCut + nearLane * rightLanes);
               farLeft = farX + farCut;
               farWidth = farW - (farCut + farLane * rightLanes);
            }
            // A change in lane layout restarts the strip or band run so its sides and edges
            // are recomputed.
            if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
               stripActive = 0;
            }
            prevLeftLanes = leftLanes;
            prevRightLanes = rightLanes;
            byte style = segmentStyles[roadSegment];

            // Only trapezoids that reach onto the 320-row screen are painted.
            if (nearY >= 0 && farY <= 320) {
               int depth;
               int fog;
               // Example: fogStart 4096 and depth 6144 give (2048 << 8) / 4096 = 128, a half
               // blend toward the fog colour.
               if ((depth = slotDepth[roadSlot]) > fogStart) {
                  fog = (depth - fogStart << 8) / (8192 - fogStart);
               } else {
                  fog = 0;
               }
               // Render road side strip
               if ((style & 0xc0) == 128) {
                  // Strip sides are read from the style only at the start of a run and kept
                  // for the rest of it.
                  if (stripActive == 0) {
                     leftSide = (style & 1) != 0 ? 1 : 0;
                     rightSide = (style & 2) != 0 ? 1 : 0;
                  }
                  int shoulder = (roadSegment & 1) == 0 ? shoulderColorA : shoulderColorB;
                  int color = GameLoop.blendColor(fogColor, shoulder, fog);
                  graphics.setColor(color);
                  // The strip is filled from row 0 down to the rows already painted.
                  int fillHeight = roadTopRow;
                  if (leftSide != 0) {
                     int from;
                     int to;
                     // The left strip runs from the view's left edge to the road's left
                     // edge; when the edge moves left going away, the slot's recorded clip
                     // is narrowed to start at the nearer edge.
                     if (nearLeft < farLeft) {
                        from = nearLeft;
                        to = farLeft;
                     } else {
                        from = farLeft;
                        to = nearLeft;
                        if (nearLeft > viewLeft) {
                           clipWidths[roadSlot] += clipLefts[roadSlot] - to;
                           clipLefts[roadSlot] = to;
                        }
                     }
                     if (to > viewRight) {
                        to = viewRight;
                     }
                     if (to > viewLeft) {
                        // At a run start or in the nearest slot the strip begins at the
                        // screen's left edge, then is clamped to the free area.
                        if (stripActive == 0 || roadSlot == 0) {
                           from = 0 - cameraShiftX;
                        }
                        if (from < viewLeft) {
                           from = viewLeft;
                        }
                        graphics.fillRect(from, 0, to - from, fillHeight);
                        // The free area now starts right of the strip, so farther slots
                        // cannot draw over it.
                        viewWidth += viewLeft - to;
                        viewLeft = to;
                     }
                     leftDone = 1;
                  }
                  // Mirror of the left strip: from the road's right edge to the view's right
                  // edge, narrowing the recorded clip and the free area from the right.
                  if (rightSide != 0) {
                     int to = nearLeft + nearWidth;
                     int from;
                     if ((from = farLeft + farWidth) > to) {
                        int swap = to;
                        to = from;
                        from = swap;
                        if (swap < viewRight) {
                           clipWidths[roadSlot] = from - clipLefts[roadSlot];
                        }
                     }
                     if (from < viewLeft) {
                        from = viewLeft;
                     }
                     if (from < viewRight) {
                        if (stripActive == 0 || roadSlot == 0) {
                           to = 240 - cameraShiftX;
                        }
                        if (to > viewRight) {
                           to = viewRight;
                        }
                        graphics.fillRect(from, 0, to - from, fillHeight);
                        viewWidth = from - viewLeft;
                     }
                     rightDone = 1;
                  }
                  stripActive = 1;
               }
               // viewRight is rebuilt after both sides may have moved viewLeft or viewWidth.
               viewRight = viewLeft + viewWidth;

               // When the far boundary projects below the near one the segment faces away, as
               // past a crest; nothing is painted and the bottom of the free area rises to
               // the near row.
               if (nearY < farY) {
                  if (nearY < viewBottom) {
                     viewBottom = nearY + 1;
                  }
                  clipBottoms[roadSlot] = viewBottom;
               } else if (nearY >= farY) {
                  // Scanlines start at the near row but never below the painted area or the
                  // last screen row.
                  int row = nearY;
                  if (nearY >= roadTopRow) {
                     row = roadTopRow - 1;
                  } else if (row >= 320) {
                     row = 319;
                  }
                  if (farY < 0) {
                     farY = 0;
                  }
                  // The surface needs at least one row and some recorded clip width.
                  if (row >= farY && clipWidths[roadSlot] > 0) {
                     int road = (roadSegment & 1) == 0 ? roadColorA : roadColorB;
                     int roadColor = GameLoop.blendColor(farColor, road, fog);
                     // Coloured band beside the road
                     if ((style & 0xc0) == 64) {
                        // The band index selects width, colour pair and sides; the colour
                        // alternates with segment parity.
                        int band = style & 0xf;
                        int bandBase = bandColors[band][roadSegment & 1];
                        int bandColor = GameLoop.blendColor(fogColor, bandBase, fog);
                        int bandWidth = bandWidths[band];
                        int farScale = projectionScales[roadSlot + 1];
                        // Band edges are seeded from the near boundary at the start of a
                        // run; after that each slot's far edge becomes the next slot's
                        // near edge through oldEdge.
                        if (stripActive == 0) {
                           leftSide = 0;
                           rightSide = 0;
                           byte sides = bandFlags[band];
                           int nearBand = bandWidth * projectionScales[roadSlot] >> 12;
                           if ((sides & 1) != 0) {
                              leftEdge = nearLeft - nearBand;
                              leftSide = 1;
                           }
                           if ((sides & 2) != 0) {
                              rightEdge = nearLeft + nearWidth + nearBand;
                              rightSide = 1;
                           }
                           stripActive = 1;
                        }
                        int farBand = bandWidth * farScale >> 12;
                        int leftLimit = 0;
                        if (leftSide != 0) {
                           // The left band is a trapezoid from oldEdge at the bottom to
                           // newEdge at the top; a slanted edge that crosses viewLeft is
                           // cut there, e.g. top 100, bottom 140, topEdge 50, bottomEdge
                           // 10, limit 20 gives cutY 131.
                           int oldEdge = leftEdge;
                           int newEdge;
                           leftEdge = newEdge = farLeft - farBand;
                           int bandFill = bandColor;
                           int roadFill = roadColor;
                           int limit = viewLeft;
                           int top = farY;
                           int bottom = nearY;
                           int farInner = farLeft + 1;
                           int nearInner = nearLeft + 1;
                           int topEdge = newEdge;
                           int bottomEdge = oldEdge;
                           int cutY = bottom;
                           int cornerX;
                           int cornerY;
                           int outerX;
                           if (topEdge > bottomEdge) {
                              if (bottomEdge < limit) {
                                 cutY = top + (bottom - top) * (limit - topEdge) / (bottomEdge - topEdge) + 1;
                                 bottomEdge = limit;
                              }
                              cornerX = bottomEdge;
                              cornerY = top;
                              outerX = topEdge;
                           } else {
                              if (topEdge < limit) {
                                 topEdge = limit;
                              }
                              cornerX = topEdge;
                              cornerY = bottom;
                              outerX = bottomEdge;
                           }
                           int max;
                           // Inside the free area: road colour from the corner to the
                           // road edge, the band's slanted triangle, then solid band from
                           // the view edge to the corner.
                           if ((max = Math.max(nearInner, farInner)) > limit) {
                              if (max > outerX) {
                                 graphics.setColor(roadFill);
                                 graphics.fillRect(cornerX, top, max - cornerX, bottom - top);
                              }
                              graphics.setColor(bandFill);
                              if (outerX > limit) {
                                 graphics.fillTriangle(bottomEdge, cutY, topEdge, top, cornerX, cornerY);
                              }
                              if (cornerX > limit) {
                                 graphics.fillRect(limit, top, cornerX - limit, bottom - top);
                              }
                           }
                           leftDone = 1;
                           // Keeps the right side's road fill from starting left of the
                           // left band's inner edge.
                           leftLimit = Math.max(nearLeft, farLeft);
                        }
                        // Mirror of the left band against viewRight, with edges measured
                        // from the road's right side.
                        if (rightSide != 0) {
                           int oldEdge = rightEdge;
                           int newEdge;
                           rightEdge = newEdge = farLeft + farWidth + farBand;
                           int bandFill = bandColor;
                           int roadFill = roadColor;
                           int limit = viewRight;
                           int minLeft = leftLimit;
                           int top = farY;
                           int bottom = nearY;
                           int farInner = farLeft + farWidth - 1;
                           int nearInner = nearLeft + nearWidth - 1;
                           int topEdge = newEdge;
                           int bottomEdge = oldEdge;
                           int cutY = bottom;
                           int cornerX;
                           int outerX;
                           int cornerY;
                           if (topEdge < bottomEdge) {
                              if (bottomEdge > limit) {
                                 cutY = top + (bottom - top) * (limit - topEdge) / (bottomEdge - topEdge) + 1;
                                 bottomEdge = limit;
                              }
                              cornerX = bottomEdge;
                              outerX = topEdge;
                              cornerY = top;
                           } else {
                              if (topEdge > limit) {
                                 topEdge = limit;
                              }
                              cornerX = topEdge;
                              outerX = bottomEdge;
                              cornerY = bottom;
                           }
                           int min;
                           if ((min = Math.min(nearInner, farInner)) < limit) {
                              if (min < outerX) {
                                 graphics.setColor(roadFill);
                                 if (min < minLeft) {
                                    min = minLeft;
                                 }
                                 graphics.fillRect(min, top, cornerX - min, bottom - top);
                              }
                              graphics.setColor(bandFill);
                              if (outerX < limit) {
                                 graphics.fillTriangle(bottomEdge, cutY, topEdge, top, cornerX, cornerY);
                              }
                              if (cornerX < limit) {
                                 graphics.fillRect(cornerX, top, limit - cornerX, bottom - top);
                              }
                           }
                           rightDone = 1;
                        }
                     }
                     // With no band on this side, the fogged road colour fills from the
                     // view edge to the road's edge under the scanlines drawn next.
                     if (leftDone == 0) {
                        int min = Math.min(Math.max(nearLeft, farLeft) + 1, viewRight);
                        if (viewLeft < min) {
                           graphics.setColor(roadColor);
                           graphics.fillRect(viewLeft, farY, min - viewLeft, nearY - farY);
                        }
                     }
                     if (rightDone == 0) {
                        int max = Math.max(Math.min(nearLeft + nearWidth, farLeft + farWidth) - 1, viewLeft);
                        if (viewRight > max) {
                           graphics.setColor(roadColor);
                           graphics.fillRect(max, farY, viewRight - max, nearY - farY);
                        }
                     }
                     // Fixed point (16.16) steps per scanline, over the far row as projected
                     // (screenY), not as clamped to row 0
                     int stepX = (farX - nearX << 16) / (screenY[roadSlot + 1] - nearY - 1);
                     int stepW = (farW - nearW << 16) / (screenY[roadSlot + 1] - nearY - 1);
                     // Starts the interpolation at the clamped row, which may lie above
                     // nearY.
                     int lineX = (nearX << 16) + (row - nearY) * stepX;
                     int lineW = (nearW << 16) + (row - nearY) * stepW;
                     // With all lanes cut no scanlines are drawn and the painted area ends
                     // at the far row.
                     if (leftLanes + rightLanes < laneCount) {
                        int plainMode = 0;
                        Image[] stripImages;
                        if (playerCar.raceState == 5) {
                           stripImages = roadStripImages;
                           plainMode = 1;
                        } else {
                           stripImages = roadStripImages;
                        }
                        // Draw the road surface one scanline at a time, bottom to top
                        while (row >= farY) {
                           int lineWidth;
                           // Each sprite frame covers two widths: a 60-pixel line uses
                           // frame 19; the sprite is centred on the line even when wider
                           // than it.
                           int fullLineWidth = lineWidth = lineW >> 16;
                           lineWidth -= 22;
                           int frame = lineWidth >> 1;
                           int width;
                           int x = (lineX >> 16) - ((width = stripImages[frame].getWidth()) - fullLineWidth >> 1);
                           // Cut lanes are skipped by moving the source start right and
                           // shortening the copy by the lane pixels on both sides.
                           int srcX = lanePixelWidths[frame] * leftLanes;
                           int destX = x + srcX;
                           int drawWidth = width - (srcX + lanePixelWidths[frame] * rightLanes);
                           int overLeft;
                           // Scanlines are clipped to this slot's recorded free area,
                           // shifting the source start by the part cut off on the left.
                           if ((overLeft = destX - clipLefts[roadSlot]) < 0) {
                              drawWidth += overLeft;
                              srcX -= overLeft;
                              destX = clipLefts[roadSlot];
                           }
                           int overRight;
                           if ((overRight = clipLefts[roadSlot] + clipWidths[roadSlot] - (destX + drawWidth)) < 0) {
                              drawWidth += overRight;
                           }
                           if (drawWidth > 0) {
                              if (plainMode == 0) {
                                 // Anchor 20 is TOP | LEFT in MIDP; the source slice is
                                 // one pixel tall.
                                 drawImageRegion(graphics, stripImages[frame], srcX, 0, drawWidth, 1, destX, row, 0, 20);
                              } else {
                                 // Stage 5 draws flat rows instead, with light stripes
                                 // 1/18 of the frame width at both edges and the
                                 // centre, e.g. a 180-pixel frame gives 10-pixel
                                 // stripes and a centre stripe from 85.
                                 int spriteWidth;
                                 int stripe;
                                 int halfStripe = (stripe = (spriteWidth = stripImages[frame].getWidth()) / 18) / 2;
                                 int center = spriteWidth / 2;
                                 graphics.setColor(8654271);
                                 graphics.fillRect(destX, row, drawWidth, 1);
                                 graphics.setColor(15789042);
                                 // Edge stripes are shortened by whatever part was cut
                                 // off by lane cuts or clipping.
                                 if (srcX == 0) {
                                    graphics.fillRect(destX, row, stripe, 1);
                                 } else if (srcX <= stripe) {
                                    graphics.fillRect(destX, row, stripe - srcX, 1);
                                 }
                                 int rightRest;
                                 if ((rightRest = spriteWidth - srcX - drawWidth) <= stripe) {
                                    int visible = stripe - rightRest;
                                    graphics.fillRect(destX + (drawWidth - visible), row, visible, 1);
                                 }
                                 graphics.fillRect(destX - srcX + center - halfStripe, row, stripe, 1);
                              }
                           }
                           row--;
                           lineX -= stepX;
                           lineW -= stepW;
                        }
                        // Records the highest row drawn so farther slots and the
                        // background stop above it.
                        roadTopRow = row + 1;
                     } else {
                        roadTopRow = farY;
                     }
                  }
               }
            }
            roadSegment++;
            if (roadSegment >= trackSegmentCount) {
               roadSegment = 0;
            }
            // End of segment
            if ((style & 0x20) != 0) {
               stripActive = 0;
            }
         } else {
            roadSegment++;
            if (roadSegment >= trackSegmentCount) {
               roadSegment = 0;
            }
         }
      }

      // Remaining view area for background and scenery
      clipLefts[8] = viewLeft;
      clipWidths[8] = viewWidth;
      GameLoop.resetClip();
      // Scenery is cut off where the painted road begins.
      int sceneryHeight = scenery.getFrameHeight(0);
      int sceneryBottom;
      if ((sceneryBottom = sceneryY + sceneryHeight) > roadTopRow) {
         sceneryHeight = roadTopRow - sceneryY;
         sceneryBottom = roadTopRow;
      }
      if (clipWidths[8] > 0) {
         GameLoop.resetClip();
         // A vertical shift exposes a band above or below the view, filled with sky or bottom
         // colour.
         if (cameraShiftY > 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0 - cameraShiftX, 0 - cameraShiftY, 240, cameraShiftY);
         } else if (cameraShiftY < 0) {
            graphics.setColor(bottomColor);
            graphics.fillRect(0 - cameraShiftX, 320, 240, -cameraShiftY);
         }
         // Sky, background and scenery are clipped to the free area left after the road pass.
         graphics.clipRect(clipLefts[8], 0, clipWidths[8], 320);
         int height = backgroundImage.getHeight();
         int backgroundBottom;
         if ((backgroundBottom = backgroundY + height) > roadTopRow) {
            height = roadTopRow - backgroundY;
            backgroundBottom = roadTopRow;
         }
         // Sky above the background image, never past the painted road.
         if (backgroundY > 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0 - cameraShiftX, 0, 240, Math.min(backgroundY, roadTopRow));
         }
         // Ground colour fills between the background and the scenery bottom; otherwise the
         // background is cut to end at the scenery bottom.
         if (backgroundBottom < sceneryBottom) {
            graphics.setColor(groundColor);
            fillClipRect(0 - cameraShiftX, backgroundBottom, 240, sceneryBottom - backgroundBottom);
         } else {
            height = sceneryBottom - backgroundY;
         }
         // Background image scrolls and wraps around horizontally
         if (height > 0) {
            // Two copies wrap a 240-wide image: offset 40 draws source columns 0-199 at x 40
            // and columns 200-239 at x 0.
            drawImageRegion(graphics, backgroundImage, 0, 0, 240 - backgroundOffsetX, height,
                  backgroundOffsetX - cameraShiftX, backgroundY, 0, 0);
            drawImageRegion(graphics, backgroundImage, 240 - backgroundOffsetX, 0, backgroundOffsetX, height,
                  -cameraShiftX, backgroundY, 0, 0);
         }
         // Scenery is drawn at sceneryOffsetX and again 240 pixels left of it, each under its
         // own clip limited to the free area and the screen.
         if (sceneryHeight > 0) {
            int left;
            int width;
            if (240 - cameraShiftX < clipLefts[8]) {
               left = clipLefts[8];
               width = 0;
            } else {
               left = Math.max(clipLefts[8], sceneryOffsetX - cameraShiftX);
               width = Math.min(clipLefts[8] + clipWidths[8], 240 - cameraShiftX) - left;
            }
            // A scenery top above row 0 is clipped to row 0 and the height reduced by the
            // hidden part.
            graphics.setClip(left, sceneryY < 0 ? 0 : sceneryY, width,
                  sceneryY < 0 ? sceneryHeight - (0 - sceneryY) : sceneryHeight);
            if (width > 0) {
               scenery.drawFrame(graphics, 0, sceneryOffsetX - cameraShiftX, sceneryY, 0);
            }
            int wrapLeft;
            int wrapWidth;
            if (sceneryOffsetX - cameraShiftX < clipLefts[8]) {
               wrapLeft = clipLefts[8];
               wrapWidth = 0;
            } else {
               wrapLeft = Math.max(clipLefts[8], -cameraShiftX);
               wrapWidth = Math.min(clipLefts[8] + clipWidths[8], sceneryOffsetX - cameraShiftX) - wrapLeft;
            }
            // Any exception from the wrapped copy is printed and drawing continues.
            try {
               graphics.setClip(wrapLeft, sceneryY < 0 ? 0 : sceneryY, wrapWidth,
                     sceneryY < 0 ? sceneryHeight - (0 - sceneryY) : sceneryHeight);
               if (wrapWidth > 0) {
                  scenery.drawFrame(graphics, 0, -240 + sceneryOffsetX - cameraShiftX, sceneryY, 0);
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            // Reset the clip to the remaining view area
            graphics.setClip(clipLefts[8], 0, clipWidths[8], 320);
         }
         // Sky fills any rows between the scenery bottom and the painted road.
         if (sceneryBottom < roadTopRow) {
            graphics.setColor(skyColor);
            graphics.fillRect(0 - cameraShiftX, sceneryBottom, 240, roadTopRow - sceneryBottom);
         }
      }
      // HUD objects are passed to MenuScreens.insertSorted only when not paused; the four panels
      // are skipped in phases 2 and 3, while the player is passed on every call.
      if (!inCrashView) {
         for (int k = 0; k < trafficCars.length; k++) {
            MenuScreens.insertSorted(trafficCars[k]);
         }
      }
      if ((currentRaceType != 2) && (currentRaceType != 3)) {
         MenuScreens.insertSorted(extraObject);
      }
      if ((currentRaceType != 2) && (currentRaceType != 3)) {
         MenuScreens.insertSorted(rivalCar);
      }
      if ((currentRaceType != 2) && (currentRaceType != 3)) {
         MenuScreens.insertSorted(chaserCar);
      }
      if ((currentRaceType != 2) && (currentRaceType != 3)) {
         MenuScreens.insertSorted(bonusPickup);
      }
      MenuScreens.insertSorted(playerCar);

      // prevLeft, prevRight and prevTop describe the opening of the last wall slot drawn,
      // farther away, so the next nearer one can join it.
      int prevLeft = 0;
      int prevRight = 0;
      int prevTop = 0;
      hasPrevSegment = false;
      boostRayShiftX = (slotLateral[3] - slotLateral[0]) / 10;
      // Draw walls, objects and sprites back to front
      for (int slot = 7; slot >= 0; slot--) {
         // Each slot is clipped to the free area recorded for it, so its objects stay behind
         // nearer road and strips.
         GameLoop.resetClip();
         graphics.clipRect(clipLefts[slot], 0, clipWidths[slot], clipBottoms[slot]);
         int segId = segmentIds[slot];
         int baseX = slotLateral[slot];
         int depth = slotDepth[slot];
         int baseZ = slotAltitude[slot];
         int scale = projectionScales[slot];
         int fog;
         if (depth > fogStart) {
            fog = (depth - fogStart << 8) / (8192 - fogStart);
         } else {
            fog = 0;
         }
         byte style;
         // Style 0xC0 encloses the road: slot 0 opens to the full screen, other slots open at
         // the road edges up to wallHeight above the road.
         if ((style = segmentStyles[segId]) != 0 && (style & 0xc0) == 192) {
            int left;
            int right;
            int top;
            if (slot == 0) {
               left = 0 - cameraShiftX;
               right = 240 - cameraShiftX;
               top = 0;
            } else {
               right = (left = screenX[slot]) + screenWidths[slot];
               top = horizonY - ((baseZ + wallHeight) * scale >> 12);
            }
            // Joins this slot to the farther one: ceiling between the two tops and walls from
            // the farther opening's sides down to the next slot's road row, colours
            // alternating with segment parity.
            if (hasPrevSegment) {
               int wallColor;
               int ceilingColor;
               if ((segId & 1) == 0) {
                  wallColor = wallColorEven;
                  ceilingColor = ceilingColorEven;
               } else {
                  wallColor = wallColorOdd;
                  ceilingColor = ceilingColorOdd;
               }
               if (fog > 0) {
                  wallColor = GameLoop.blendColor(fogColor, wallColor, fog);
                  ceilingColor = GameLoop.blendColor(fogColor, ceilingColor, fog);
               }
               int nextTop = screenY[slot + 1];
               graphics.setColor(ceilingColor);
               fillClipRect(left, top, right - left + 2, prevTop - top);
               graphics.setColor(wallColor);
               fillClipRect(left, prevTop, prevLeft - left, nextTop - prevTop);
               fillClipRect(prevRight, prevTop, right - prevRight, nextTop - prevTop);
            }
            prevLeft = left;
            prevRight = right;
            prevTop = top;
            hasPrevSegment = true;
            // A gate draws two posts and a lintel above the opening, e.g. bottom 200, top 150
            // and ratio 1/2 put gateTop at 125; the join flag is cleared so no wall connects
            // across the gate.
            if ((style & 0x10) != 0) {
               int sideWidth = (right - left) * gatePostWidthScale >> 10;
               int bottom = screenY[slot];
               int gateTop = top - (bottom - top) * gateHeight / wallHeight;
               int color = gateColor;
               if (fog > 0) {
                  color = GameLoop.blendColor(fogColor, color, fog);
               }
               graphics.setColor(color);
               fillClipRect(left - sideWidth, gateTop, sideWidth, bottom - gateTop);
               fillClipRect(right, gateTop, sideWidth, bottom - gateTop);
               fillClipRect(left, gateTop, right - left, top - gateTop);
               hasPrevSegment = false;
            }
         }
         short object;
         // The top nibble of the object word picks its kind, bit 0x800 mirrors it to the other
         // side and the low 11 bits index its data; nothing is drawn at or before the near
         // plane.
         if ((object = segmentObjects[segId]) != 0 && depth > FixedMath.nearZ) {
            // Objects built from shape commands
            if ((object & 0xf000) == 12288 && slot != 0 && slot < 15) {
               int mirrored = (object & 0x800) != 0 ? 1 : 0;
               int shape = object & 0x7ff;
               int color = 0;
               for (int part = 0; part < shapePartCounts[shape]; part++) {
                  short[] command;
                  // Command 0 sets the colour from three bytes, e.g. 1, 2, 3 gives 0x010203,
                  // fogged like the road.
                  if ((command = objectShapes[shape][part])[0] == 0) {
                     color = command[3] + (command[2] << 8) + (command[1] << 16);
                     if (fog != 0) {
                        color = GameLoop.blendColor(fogColor, color, fog);
                     }
                  } else if (command[0] == 1) {
                     // Command 1 is an upright rectangle in this slot's frame; mirroring
                     // negates the lateral offset and extends the width to the left.
                     int x1;
                     int x0;
                     if (mirrored != 0) {
                        x0 = (x1 = -command[1] + baseX) - command[3];
                     } else {
                        x1 = (x0 = command[1] + baseX) + command[3];
                     }
                     int z0;
                     int z1 = (z0 = command[2] + baseZ) + command[4];
                     int screenX0 = 120 + (x0 * scale >> 12);
                     int screenX1 = 120 + (x1 * scale >> 12);
                     int screenY0 = horizonY - (z1 * scale >> 12);
                     int screenY1 = horizonY - (z0 * scale >> 12);
                     graphics.setColor(color);
                     if (Math.abs(screenX1 - screenX0 * screenY1 - screenY0) > -1) {
                        fillClipRect(screenX0, screenY0, screenX1 - screenX0, screenY1 - screenY0);
                     }
                  } else if (command[0] == 2) {
                     // Command 2 is a triangle whose corners may sit on other slots: each z
                     // word shifted right by 14 adds a slot offset, its low 13 bits are the
                     // height, and all three slots must be projected.
                     int slotA = slot + (command[2] >> 14);
                     int slotB = slot + (command[4] >> 14);
                     int slotC = slot + (command[6] >> 14);
                     if (slotA < 8 && slotB < 8 && slotC < 8) {
                        int scaleA = projectionScales[slotA];
                        int scaleB = projectionScales[slotB];
                        int scaleC = projectionScales[slotC];
                        if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                           int zA = (command[2] & 0x1fff) + slotAltitude[slotA];
                           int zB = (command[4] & 0x1fff) + slotAltitude[slotB];
                           int zC = (command[6] & 0x1fff) + slotAltitude[slotC];
                           int xA;
                           int xB;
                           int xC;
                           if (mirrored != 0) {
                              xA = -command[1] + slotLateral[slotA];
                              xB = -command[3] + slotLateral[slotB];
                              xC = -command[5] + slotLateral[slotC];
                           } else {
                              xA = command[1] + slotLateral[slotA];
                              xB = command[3] + slotLateral[slotB];
                              xC = command[5] + slotLateral[slotC];
                           }
                           int screenXA = 120 + (xA * scaleA >> 12);
                           int screenXB = 120 + (xB * scaleB >> 12);
                           int screenXC = 120 + (xC * scaleC >> 12);
                           int screenYA = horizonY - (zA * scaleA >> 12);
                           int screenYB = horizonY - (zB * scaleB >> 12);
                           int screenYC = horizonY - (zC * scaleC >> 12);
                           graphics.setColor(color);
                           if (Math.abs(screenXB - screenXA * screenYB - screenYA) > -1) {
                              fillTriangleClipped(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                           }
                        }
                     }
                  } else if (command[0] == 3) {
                     // Command 3 draws a line the same way with two points and may reach
                     // slot 8, the closing boundary.
                     int slotA = slot + (command[2] >> 14);
                     int slotB = slot + (command[4] >> 14);
                     if (slotA <= 8 && slotB <= 8) {
                        int scaleA = projectionScales[slotA];
                        int scaleB = projectionScales[slotB];
                        if (scaleA != 0 && scaleB != 0) {
                           int zA = (command[2] & 0x1fff) + slotAltitude[slotA];
                           int zB = (command[4] & 0x1fff) + slotAltitude[slotB];
                           int xA;
                           int xB;
                           if (mirrored != 0) {
                              xA = -command[1] + slotLateral[slotA];
                              xB = -command[3] + slotLateral[slotB];
                           } else {
                              xA = command[1] + slotLateral[slotA];
                              xB = command[3] + slotLateral[slotB];
                           }
                           int screenXA = 120 + (xA * scaleA >> 12);
                           int screenXB = 120 + (xB * scaleB >> 12);
                           int screenYA = horizonY - (zA * scaleA >> 12);
                           int screenYB = horizonY - (zB * scaleB >> 12);
                           graphics.setColor(color);
                           graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                        }
                     }
                  }
               }
            }
            // Box objects
            // Slot 7 is skipped because the box's back face is read from slot + 1; the slot's
            // sprites below are still drawn.
            if ((object & 0xf000) == 8192 && slot < 7) {
               int mirrored = (object & 0x800) != 0 ? 1 : 0;
               int shape = object & 0x7ff;
               // Boxes stand roadHalfWidth + sideOffset from the centre line; mirroring puts the
               // near side that far to the left instead.
               int nearOffset = roadHalfWidth + sideOffset;
               short boxWidth = objectWidths[shape];
               if (mirrored != 0) {
                  nearOffset = -nearOffset - boxWidth;
               }
               int farOffset = nearOffset + boxWidth;
               int x0 = 120 + ((baseX + nearOffset) * scale >> 12);
               int x1 = 120 + ((baseX + farOffset) * scale >> 12);
               int y0 = horizonY - ((baseZ + objectHeights[shape]) * scale >> 12);
               int y1 = horizonY - (baseZ * scale >> 12);
               int nextScale = projectionScales[slot + 1];
               int nextBaseZ = slotAltitude[slot + 1];
               int nextY0 = horizonY - ((nextBaseZ + objectHeights[shape]) * nextScale >> 12);
               int nextY1 = horizonY - (nextBaseZ * nextScale >> 12);
               // The front face is darkened by boxFrontShade; whichever side face shows is chosen
               // by whether the far right edge projects right of the near one, lit by boxSideLight
               // toward white or shaded by boxSideShade toward black.
               int front = GameLoop.blendColor(objectPalette[shape], 0, boxFrontShade);
               if (fog != 0) {
                  front = GameLoop.blendColor(fogColor, front, fog);
               }
               graphics.setColor(front);
               fillClipRect(x0, y0, x1 - x0, y1 - y0);
               int nextX1 = 120 + ((slotLateral[slot + 1] + farOffset) * nextScale >> 12);
               int nextX0 = 120 + ((slotLateral[slot + 1] + nearOffset) * nextScale >> 12);
               if (nextX1 > x1) {
                  int side = GameLoop.blendColor(objectPalette[shape], 16777215, boxSideLight);
                  if (fog != 0) {
                     side = GameLoop.blendColor(fogColor, side, fog);
                  }
                  graphics.setColor(side);
                  fillTriangleClipped(x1, y0, nextX1, nextY0, x1, y1);
                  fillTriangleClipped(nextX1, nextY0, x1, y1, nextX1, nextY1);
               } else {
                  int side = GameLoop.blendColor(objectPalette[shape], 0, boxSideShade);
                  if (fog != 0) {
                     side = GameLoop.blendColor(fogColor, side, fog);
                  }
                  graphics.setColor(side);
                  fillTriangleClipped(nextX0, nextY0, x0, y0, nextX0, nextY1);
                  fillTriangleClipped(x0, y0, nextX0, nextY1, x0, y1);
               }
            }
            // Billboarded sprites
            if ((object & 0xf000) == 4096) {
               int mirrored = (object & 0x800) != 0 ? 1 : 0;
               int placement = object & 0x7ff;
               short offsetX = placementOffsetX[placement];
               // The sprite id is read unsigned and drawn as id + 10, scaled by (viewDistance
               // + horizonOffset) over depth and capped at 4096, which is 1.0 in 4.12.
               int spriteId = placementTypes[placement] & 0xff;
               int x = offsetX + baseX;
               int z = heightTable[spriteId] + baseZ;
               drawScaledObject(spriteId + 10, Math.min(4096, (FixedMath.viewDistance + horizonOffset << 12) / depth),
                     120 + (x * scale >> 12), horizonY - (z * scale >> 12), mirrored != 0 ? 1 : 0,
                     clipX, clipY, clipWidth, clipHeight);
            }
         }
         if (slot <= 12) {
            // slotCars entries are drawn with draw() up to slotCarCounts, slotActors entries
            // with drawCarEffects() up to slotActorCounts; both counts were zeroed during the
            // projection walk.
            Format[] cars = slotCars[slot];
            short count = slotCarCounts[slot];
            // The clip in effect at the first call is stored once and kept afterwards.
            if (!clipSaved) {
               clipX = graphics.getClipX();
               clipY = graphics.getClipY();
               clipWidth = graphics.getClipWidth();
               clipHeight = graphics.getClipHeight();
               clipSaved = true;
            }
            for (int k = 0; k < count; k++) {
               boolean started = hasStarted;
               cars[k].draw();
            }
            Format[] actors = slotActors[slot];
            short actorCount = slotActorCounts[slot];
            for (int k = 0; k < actorCount; k++) {
               actors[k].drawCarEffects();
            }
         }
      }
      GameLoop.resetClip();

      // Overlay lines are drawn only when not paused and the player's stage is above 1, inside a
      // one-pixel inset of the shifted view.
      if (!inCrashView && playerCar.raceState > 1) {
         GameLoop.resetClip();
         int areaHeight = 318;
         int areaWidth = 238;
         int areaX = 1;
         int areaY = 1;
         graphics.clipRect(areaX - cameraShiftX, areaY - cameraShiftY, areaWidth, areaHeight);
         for (int k = 0; k < 5; k++) {
            // Each line points along the angle in boostRays[k][0], starting 20 units out and
            // ending at (60 - starOffsetY + boostRays[k][1]) / 10 units, shifted by
            // boostRayShiftX; angles from 624 to 1416 use sunColor.
            int dx = Resources.sinTable[512 - boostRays[k][0] & 0x7ff] << 4;
            int dy = Resources.sinTable[boostRays[k][0] & 0x7ff] << 4;
            int length = (60 - starOffsetY + boostRays[k][1]) / 10;
            if (boostRays[k][0] >= 624 && boostRays[k][0] <= 1416) {
               graphics.setColor(sunColor);
            } else {
               graphics.setColor(moonColor);
            }
            graphics.drawLine(120 + (dx * 20 >> 12), FixedMath.horizonBase + starOffsetY + (dy * 20 >> 12),
                  120 + boostRayShiftX + (dx * length >> 12), FixedMath.horizonBase + starOffsetY + (dy * length >> 12));
         }
         if (playerCar.raceState > 2) {
            // The frame changes every second tick and cycles through 8 entries of
            // boostLineFrames.
            int frame = frameCounter >> 1 & 7;
            int[] lines = boostLineFrames[frame];
            int vanishY = Layout.vanishY;
            for (int k = 0; k < lines.length; k++) {
               int base = lines[k] * 3;
               // Each line starts at a boostLinePoints point moved with the player and its lean,
               // and ends at a fixed row found by aiming at the vanishing point (120,
               // vanishY).
               int x0 = boostLinePoints[base] + playerCar.posX - playerCar.lean * 15;
               int y0 = boostLinePoints[base + 1] + playerCar.posY;
               int y1 = 320 - boostLinePoints[base + 2];
               int x1;
               if (y0 == vanishY) {
                  x1 = x0;
               } else {
                  // Example: x0 60, y0 200, vanishY 100, y1 300 gives x1 = 120 - 119 = 1,
                  // continuing the line from the vanishing point through the start; the
                  // equal-row guard avoids a division by zero.
                  x1 = 120 - ((120 - x0 << 12) / (vanishY - y0) * (vanishY - y1) >> 12);
               }
               if (playerCar.raceState == 5) {
                  graphics.setColor(12527295);
               } else {
                  graphics.setColor(16777215);
               }
               graphics.drawLine(x0, y0, x1, y1);
            }
         }
      }
   }

   /*
    * Runs the race's per-frame logic and draws its HUD, offer panel, goal rows and result panel. It
    * also totals the stars, unlocks and completed tasks for menus. All of it works through shared
    * static state, not instances. updateFrame advances timers from tickDelta and slows time during a
    * shake. It then derives the camera angle from the player's speed within the current gear band,
    * eases the scroll values, renders the road, and blends view values toward the current zone's
    * targets. drawTutorialScene reveals HUD pieces by state: the piece whose step equals state blinks, and
    * earlier pieces stay steady. Every draw method writes through the shared graphics object and font
    * colour indices, so graphics must be set first and each call overwrites the colours left by the
    * previous one.
    *
    * Game canvas: per-frame race update, HUD reveal, result screens and
    * menu panels.
    */

   /* Filled panel with a border; the rounded frame is drawn only when its size is positive. */
   static void drawPanel(int x, int y, int w, int h, int roundRectX, int roundRectY, int roundRectW, int roundRectH, int outCol, int inCol, int roundRectColor)
   {
      graphics.setColor(outCol);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(inCol);
      // The inner fill is inset 2 pixels on every side, leaving a 2-pixel outCol border: for
      // 10,15,220,290 the inner box is 12,17,216,286.
      graphics.fillRect(x+2, y+2, w-4, h-4);
      // roundRectColor stays the current colour after return, even when no frame is drawn.
      graphics.setColor(roundRectColor);
      if (roundRectW > 0 && roundRectH > 0) {
         graphics.drawRoundRect(roundRectX, roundRectY, roundRectW, roundRectH, 5, 5);
      }
   }

   /**
    * Draws the selected car's sprite at screen position (carX, carY).
    *
    * @param carX screen X position of the sprite
    * @param carY screen Y position of the sprite
    */
   static void drawSelectedCar(int carX, int carY) {
      byte carIndex = raceChoices[0];           // car index
      int carSpriteId = carTable[carIndex][2];           // car sprite sheet
      sprites[carSpriteId].setPalette(carParts[carIndex][0]);  // car palette
      sprites[carSpriteId].drawFrame(graphics, 0, carX, carY, 0);  // draw at (carX, carY), anchor=0
   }

   /**
    * Draws a hint for states 11 and 25, then the header box with a wrapped title and fixed
    * description text 149.
    */
   static void drawBanner(int titleId, boolean suppressArrow) {
      tutorialMessage = titleId;
      // Only states 11 and 25 draw the hint; they differ in one placement argument.
      if (tutorialStage == 11) drawTextById(rowCount, 1, 54, Hud.hintY, 24, false);
      else if (tutorialStage == 25) drawTextById(rowCount, 1, 66, Hud.hintY, 24, false);
      //  Begin drawing the header.
      graphics.setColor(294843);//Header fill colour.
      graphics.fillRoundRect(Layout.headerX, Layout.headerY, Layout.headerWidth, Layout.headerHeight, 6, 6);
      graphics.setColor(8974079);//Header border colour.
      graphics.drawRoundRect(Layout.headerX, Layout.headerY, Layout.headerWidth, Layout.headerHeight, 6, 6);

      fontSheets[0].paletteIndex = 1;//Text colour
      // Title
      String titleString = Resources.getString(titleId);
      // Wrapping uses the header's text width, so long titles break into lines inside the box.
      titleString = wrapText(titleString, 0, Layout.headerTextWidth);
      drawLabel(titleString, 0, Layout.headerTextX, Layout.headerTitleY, 3);
      // Description.
      fontSheets[0].paletteIndex = 3;
      String descString = Resources.getString(149);
      descString = wrapText(descString, 0, Layout.headerTextWidth);
      drawLabel(descString, 0, Layout.headerTextX, Layout.headerDescY, 3);
      //  Finish drawing the header.
   }

   /**
    * Redraws the sky and ground strips and reveals the HUD elements step by step
    * according to {@code tutorialStage}; the newest element blinks.
    */
   static final void drawTutorialScene(){
      GameLoop.shiftCamera(0, 0);
      GameLoop.setClipRect(0, 0, 240, 320);
      graphics.setColor(skyColor);
      fillRect(0, 0, 240, 0);
      graphics.setColor(bottomColor);
      fillRect(0, 320, 240, 0);
      GameLoop.setClipRect(0, 0, 240, 320);
      if(screenId != 45 && screenId != 18 && screenId !=48) renderRoad();
      if (tutorialStage == 2) {
         // (tickCounter & 0x1FF) <= 255 holds for the first 256 ticks of every 512, which makes
         // the blink: 700 gives 188 and shows, 800 gives 288 and hides.
         if((tickCounter&0x1FF)<=255)GameLoop.drawHud();
      } else if (tutorialStage == 11) {
         if((tickCounter&0x1FF)<=255)sprites[47].drawFrame(graphics, 5, Layout.nextHintX, Layout.nextHintY, 0);
      }
      else if (tutorialStage == 25) {
         if((tickCounter&0x1FF)<=255)sprites[47].drawFrame(graphics, 8, Layout.altHintX, Layout.altHintY, 0);
      }
      else if (tutorialStage > 2) {
         GameLoop.drawHud();
      }
      if (tutorialStage == 3) {
         if((tickCounter&0x1FF)<=255) {
            fontSheets[1].paletteIndex = 1;
            drawLabel("/", 1, Hud.separatorX, Hud.separatorY, 17);
            fontSheets[2].drawFrame(graphics, 2, Hud.positionIconX, Hud.positionIconY, 0);
            // hudRivalCount is shown plus one, so a stored 0 displays as 1.
            drawLabel(new StringBuffer().append("").append(hudRivalCount+1).toString(), 1, Hud.racerTotalX, Hud.racerTotalY, 20);
         }
      } else if (tutorialStage > 3) {
         fontSheets[1].paletteIndex = 1;
         drawLabel("/", 1, Hud.separatorX, Hud.separatorY, 17);
         fontSheets[2].drawFrame(graphics, 2, Hud.positionIconX, Hud.positionIconY, 0);
         drawLabel(new StringBuffer().append("").append(hudRivalCount + 1).toString(), 1, Hud.racerTotalX, Hud.racerTotalY, 20);
      }
      //Lap counter:
      if (tutorialStage == 4) {
         if ((tickCounter & 0x1FF) <= 255) {
            bigSprite.drawFrame(graphics, 18, Hud.lapIconX, Hud.lapIconY, 0);
            fontSheets[1].paletteIndex = 1;
            drawLabel(new StringBuffer().append("/").append(lapCount).toString(), 1, Hud.lapX, Hud.lapY - 5, 20);
            // The shown lap is clamped to 1..lapCount: lap 0 shows 1, and a lap past
            // lapCount after the finish shows lapCount.
            drawLabel(new StringBuffer().append("").append(Math.min(Math.max(playerCar.lap, 1), lapCount)).toString(), 1, Hud.lapX, Hud.lapY - 5, 24);
         }
      } else if (tutorialStage > 4) {
         bigSprite.drawFrame(graphics, 18, Hud.lapIconX, Hud.lapIconY, 0);
         fontSheets[1].paletteIndex = 1;
         drawLabel(new StringBuffer().append("/").append(lapCount).toString(), 1, Hud.lapX, Hud.lapY - 5, 20);
         drawLabel(new StringBuffer().append("").append(Math.min(Math.max(playerCar.lap, 1), lapCount)).toString(), 1, Hud.lapX, Hud.lapY - 5, 24);
         // The progress bar and the second HUD pass appear only after the lap step, always
         // steady.
         drawProgressBar();
         GameLoop.drawHud();
      }
      if (tutorialStage == 5) {
         if((tickCounter&0x1FF)<=255) {
            fontSheets[1].paletteIndex = 1;
            drawTextById(rowCount, 1, 30, Hud.hintY, 24, false);
         }
      } else if (tutorialStage > 5 && tutorialStage<11) {
         fontSheets[1].paletteIndex = 1;
         drawTextById(rowCount, 1, 30, Hud.hintY, 24, false);
      }
      if (tutorialStage == 6) {
         if((tickCounter&0x1FF)<=255)sprites[47].drawFrame(graphics, 23, Positions.hudFrameX, Positions.hudFrameY, 0);
      } else if (tutorialStage > 6 && tutorialStage<8) {
         sprites[47].drawFrame(graphics, 23, Positions.hudFrameX, Positions.hudFrameY, 0);
      }
      // The message of the step stays over the backdrop repainted above.
      if (screenId == 59) drawBanner(tutorialMessage, true);
   }

   /** Draws the two goal lines of a level, each with its done/not-done icon. */
   static void drawRaceGoals(int cupIndex,int raceIndex , int y, int goalLabelY,String firstGoalFormat, String secondGoalFormat,  byte firstGoalMet,  byte secondGoalMet,  boolean compact,int secondGoalOffset){
      // Compact mode first paints a band for each goal: a wide block right of rowX+rowInset, a
      // block behind the icon, and four half-width stripes stepping left. The second band sits
      // rowSpacing lower.
      if (compact) {
         graphics.setColor(8982912);
         graphics.fillRect(Layout.rowX + marginOffset, y, Layout.rowWidth - marginOffset, sprites[46].getFrameHeight(3) + 4);
         graphics.setColor(8134024);
         graphics.fillRect(Layout.rowX - Layout.stripeWidth, y, Layout.stripeWidth + 50, sprites[46].getFrameHeight(3) + 4);
         graphics.setColor(6239893);
         graphics.fillRect(Layout.rowX - (Layout.stripeWidth + (Layout.stripeWidth >> 1)), y, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
         graphics.setColor(5194909);
         graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 2 * (Layout.stripeWidth >> 1)), y, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
         graphics.setColor(2713264);
         graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 3 * (Layout.stripeWidth >> 1)), y, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
         graphics.setColor(427457);
         graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 4 * (Layout.stripeWidth >> 1)), y, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
         graphics.setColor(8982912);
         graphics.fillRect(Layout.rowX + marginOffset, y + Layout.rowSpacing, Layout.rowWidth - marginOffset, sprites[46].getFrameHeight(3) + 4);
         graphics.setColor(8134024);
         graphics.fillRect(Layout.rowX - Layout.stripeWidth, y + Layout.rowSpacing, Layout.stripeWidth + 30, sprites[46].getFrameHeight(3) + 4);
         graphics.setColor(6239893);
         graphics.fillRect(Layout.rowX - (Layout.stripeWidth + (Layout.stripeWidth >> 1)), y + Layout.rowSpacing, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
         graphics.setColor(5194909);
         graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 2 * (Layout.stripeWidth >> 1)), y + Layout.rowSpacing, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
         graphics.setColor(427457);
         graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 4 * (Layout.stripeWidth >> 1)), y + Layout.rowSpacing, (Layout.stripeWidth >> 1) + 2, sprites[46].getFrameHeight(2) + 4);
         graphics.setColor(2713264);
         graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 3 * (Layout.stripeWidth >> 1)), y + Layout.rowSpacing, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
      }
      if (compact) {
         String firstGoalText,secondGoalText;
         // Goal type 5 is shown as a distance with a unit label; any other type prints the raw
         // value from index 2.
         if(raceGoals[cupIndex][raceIndex][0]==5){
            //distance format
            int unitTextId;
            // The unit label depends on screen and units: the race screens 18, 45 and 54 use the
            // race table's 36/37, others the menu table's 24/25. Screens 42 and 13 get no unit
            // suffix at all.
            if(screenId==18 || screenId==45 || screenId==54)unitTextId=useMetric?36:37;
            else unitTextId=useMetric?24:25;
            int firstGoalValue = raceGoals[cupIndex][raceIndex][2];
            if (!useMetric){
               // When not metric, the value is multiplied by 1000 before dividing by 1609, so
               // integer precision is kept: 3218 becomes 2000, and values below 2 become 0.
               firstGoalValue = raceGoals[cupIndex][raceIndex][2]*1000/1609;
            }
            firstGoalText=Resources.format(firstGoalFormat,String.valueOf(firstGoalValue));
            if(screenId!=42 && screenId!=13) {
               firstGoalText = new StringBuffer().append(firstGoalText).append(" ").append(Resources.getString(unitTextId)).toString();
            }
         }else{
            firstGoalText=Resources.format(firstGoalFormat,String.valueOf(raceGoals[cupIndex][raceIndex][2]));
         }
         fontSheets[0].paletteIndex=1;

         // Frame 3 marks a met goal (firstGoalMet == 1); any other value draws frame 2.
         if (firstGoalMet == 1)
         {
            sprites[46].drawFrame(graphics, 3, Layout.iconX + marginOffset - 7, y + 2, 0);
         }
         else
         {
            sprites[46].drawFrame(graphics, 2, Layout.iconX + marginOffset - 7, y + 2, 0);
         }

         drawLabelMeasured(firstGoalText, 0, Layout.textX+marginOffset-20, goalLabelY, 24);

         if(raceGoals[cupIndex][raceIndex][1]==5){
            //distance format
            int unitTextId;
            if(screenId==18 || screenId==45 || screenId==42 || screenId==54)unitTextId=useMetric?36:37;
            else unitTextId=useMetric?24:25;
            int secondGoalValue = raceGoals[cupIndex][raceIndex][3];
            if (!useMetric){
               secondGoalValue = raceGoals[cupIndex][raceIndex][3]*1000/1609;
            }
            secondGoalText=Resources.format(secondGoalFormat,String.valueOf(secondGoalValue));
            if(screenId!=42 && screenId !=13) {
               secondGoalText = new StringBuffer().append(secondGoalText).append(" ").append(Resources.getString(unitTextId)).toString();
            }
         }else{
            secondGoalText=Resources.format(secondGoalFormat,String.valueOf(raceGoals[cupIndex][raceIndex][3]));
         }
         fontSheets[0].paletteIndex=1;

         if (secondGoalMet == 1)
         {
            // The second goal reuses the same icon column, moved down by secondGoalOffset pixels, as does
            // its label.
            sprites[46].drawFrame(graphics, 3, Layout.iconX + marginOffset - 7, y + secondGoalOffset + 2, 0);
         }
         else
         {
            sprites[46].drawFrame(graphics, 2, Layout.iconX + marginOffset - 7, y + secondGoalOffset + 2, 0);
         }

         drawLabelMeasured(secondGoalText, 0, Layout.textX+marginOffset-20, goalLabelY+secondGoalOffset, 24);
         // Compact rows end here; the code below is the non-compact layout with shadowed text.
         return;
      }
      String firstGoalText,secondGoalText;
      if(raceGoals[cupIndex][raceIndex][0]==5){
         //distance format
         int unitTextId;
         if(screenId==18 || screenId==45 || screenId==54)unitTextId=useMetric?36:37;
         else unitTextId=useMetric?24:25;
         int firstGoalValue = raceGoals[cupIndex][raceIndex][2];
         if (!useMetric){
            firstGoalValue = raceGoals[cupIndex][raceIndex][2]*1000/1609;
         }
         firstGoalText=Resources.format(firstGoalFormat,String.valueOf(firstGoalValue));
         if(screenId!=42 && screenId!=13) {
            firstGoalText = new StringBuffer().append(firstGoalText).append(" ").append(Resources.getString(unitTextId)).toString();
         }
      }else{
         firstGoalText=Resources.format(firstGoalFormat,String.valueOf(raceGoals[cupIndex][raceIndex][2]));
      }
      fontSheets[0].paletteIndex=4;

      if (firstGoalMet == 1)
      {
         // Non-compact icons sit at textX + iconOffset plus twice Layout.scale, truncated to
         // int.
         sprites[46].drawFrame(graphics, 3, Layout.textX + Layout.iconOffset + (int) (Layout.scale * 2.0F), y + 2, 0);
      }
      else
      {
         sprites[46].drawFrame(graphics, 2, Layout.textX + Layout.iconOffset + (int) (Layout.scale * 2.0F), y + 2, 0);
      }

      // Shadow first, then the text one pixel up and right
      drawLabelMeasured(firstGoalText, 0, Layout.textX, goalLabelY, 10);
      fontSheets[0].paletteIndex=1;
      drawLabelMeasured(firstGoalText, 0, Layout.textX + 1, goalLabelY - 1, 10);

      if(raceGoals[cupIndex][raceIndex][1]==5){
         //distance format
         int unitTextId;
         if(screenId==18 || screenId==45 || screenId==42 || screenId==54)unitTextId=useMetric?36:37;
         else unitTextId=useMetric?24:25;
         int secondGoalValue = raceGoals[cupIndex][raceIndex][3];
         if (!useMetric){
            secondGoalValue = raceGoals[cupIndex][raceIndex][3]*1000/1609;
         }
         secondGoalText=Resources.format(secondGoalFormat,String.valueOf(secondGoalValue));
         if(screenId!=42 && screenId !=13) {
            secondGoalText = new StringBuffer().append(secondGoalText).append(" ").append(Resources.getString(unitTextId)).toString();
         }
      }else{
         secondGoalText=Resources.format(secondGoalFormat,String.valueOf(raceGoals[cupIndex][raceIndex][3]));
      }
      fontSheets[0].paletteIndex=4;

      if (secondGoalMet == 1)
      {
         sprites[46].drawFrame(graphics, 3, Layout.textX + Layout.iconOffset + (int) (Layout.scale * 2.0F), y + secondGoalOffset + 2, 0);
      }
      else
      {
         sprites[46].drawFrame(graphics, 2, Layout.textX + Layout.iconOffset + (int) (Layout.scale * 2.0F), y + secondGoalOffset + 2, 0);
      }

      // The second goal repeats the shadow-then-text pattern, moved down by secondGoalOffset.
      drawLabelMeasured(secondGoalText, 0, Layout.textX, goalLabelY + secondGoalOffset, 10);
      fontSheets[0].paletteIndex=1;
      drawLabelMeasured(secondGoalText, 0, Layout.textX + 1, goalLabelY - 1 + secondGoalOffset, 10);
   }

   /** Result screen: background image, outcome text and the choice icons for the given choice. */
   static void drawAccessCodeInfo(int choice) {
      // Without a summary, only the strip from y 282 to 302 goes to GameLoop.setClipRect, even
      // though the whole screen is filled below.
      if (!justResumed && !enteringState)
         GameLoop.setClipRect(0, 282, 240, 20);
      else GameLoop.setClipRect(0, 0, 240, 320);

      graphics.setColor(296898);
      fillRect(0, 0, 240, 320);

      byte itemIndex = raceChoices[4] < 0 ? (byte) 0 : raceChoices[4];
      int imageIndex = items[itemIndex][1];
      sprites[imageIndex].setPalette(0);
      sprites[imageIndex].drawFrame(graphics, 1, Layout.imageX, Layout.imageY, 0);

      if (justResumed || enteringState) {
         fontSheets[1].paletteIndex = 0;
         // Phase 3 uses title text 58 and shows the formatted distance; other phases use 73.
         if (currentRaceType == 3) {
            drawTextById(58, 1, Layout.titleX, Layout.titleY, 17, false);
         } else {
            drawTextById(73, 1, Layout.titleX, Layout.titleY, 17, false);
         }
         fontSheets[1].paletteIndex = 1;
         if (currentRaceType == 3) {
            drawLabel(GameLoop2.formatTime((long) raceClock, 11), 1, 120, Hud.resultY, 17);
         }
         if (currentRaceType == 1) {
            // The count is shifted left by the icon frame's width, so it sits beside the icon
            // drawn at x 120.
            drawLabel(new StringBuffer().append("").append(collected).toString(), 1, 120 - sprites[31].getFrameWidth(5), Hud.resultY, 17);
            sprites[31].setPalette(0);
            sprites[31].drawFrame(graphics, 5, 120, Hud.resultY, 0);
         }
         drawTextById(75, 1, Layout.promptX, Layout.promptY, 17, false);
         // choice maps to frames in reverse: choice 0 draws bigSprite frame 14 and choice 2
         // draws frame 12. The mark uses frame choice + 4.
         bigSprite.drawFrame(graphics, 12 + (2 - choice), Layout.choiceIconX, Layout.choiceIconY, 0);
         sprites[46].drawFrame(graphics, choice + 4, Layout.choiceMarkX, Layout.choiceMarkY, 0);
      }
   }

   /** Sum of the points of all levels. */
   static int totalStars() {
      int total = 0;
      // Iterates the rows of levelRanks, so levelBonuses needs the same levels with matching
      // entry counts.
      for (int level = 0; level < bestPlaces.length; level++) {
         total += levelStars(level);
      }
      return total;
   }

   /** Sum of the points of all entries of one level. */
   static int levelStars(int level) {
      int total = 0;
      for (int cell = 0; cell < bestPlaces[level].length; cell++) {
         total += cellStars(level, cell);
      }
      return total;
   }

   /** Points for one entry: 3 minus its rank if ranked, plus one per bonus earned. */
   private static int cellStars(int level, int cell) {
      int points = 0;
      // Rank 0 earns 3, rank 1 earns 2 and rank 2 earns 1; a negative rank earns none. Rank 0
      // with both bonus flags at 1 totals 5.
      if (bestPlaces[level][cell] >= 0) {
         points = 0 + (3 - bestPlaces[level][cell]);
      }
      if (bonusFlags[level][cell][0] == 1) {
         points++;
      }
      if (bonusFlags[level][cell][1] == 1) {
         points++;
      }
      return points;
   }

   /** Counts the unlocked entries for the current character, skipping the first two rows and first column. */
   static int countUnlocked() {
      int count = 0;
      for (int row = 0; row < partStates.length; row++) {
         for (int col = 0; col < partStates[row].length; col++) {
            // The array is read before the row and column checks, so raceChoices[0] must be a
            // valid third index for every entry, including the skipped ones.
            if (partStates[row][col][raceChoices[0]] > 0 && row != 0 && row != 1 && col != 0) {
               count++;
            }
         }
      }
      return count;
   }

   /** Counts the tasks in state 2. */
   static int countPlayedRaces() {
      int count = 0;
      for (int row = 0; row < raceStates.length; row++) {
         for (int col = 0; col < raceStates[row].length; col++) {
            // Only the exact value 2 counts; every other state is ignored.
            if (raceStates[row][col] == 2) {
               count++;
            }
         }
      }
      return count;
   }

   /**
    * Writes the name of the part under the cursor of the parts list into its description box,
    * centred on x at y. The slot choice (29), whose cursor is on a category, leaves it blank.
    */
   static void drawDescription(int x, int y) {
      if (screenId == 30) {
         fontSheets[0].setPalette(1);
         fontSheets[0].drawString(graphics, Resources.getString(partNameIds[partCategory][selectedRows[activeIndex]]), x, y, 17);
      }
   }

   /**
    * A number as it follows a label ("requires" and the like): 2500 gives " 2500".
    */
   static String formatNumber(int n) {
      return " " + n;
   }

   /**
    * Passes the rectangle and flag on to MenuScreens.processKeyState, always with true and false
    * as the last two arguments.
    */
   static boolean handleListKeys(int menuSlot, int listLength, int prevKeySlot, int nextKeySlot, boolean wrapAround) {
      return MenuScreens.processKeyState(menuSlot, listLength, prevKeySlot, nextKeySlot, wrapAround, true, false);
   }

   private static void drawLeftSoftKey(boolean flag) {
      // The cursor frame is drawn between swapBuffers and restoreBuffer, then blitted with
      // drawBufferImage. Each blit is bracketed by a setClipRect on the 60x28 strip at (0, 292)
      // and then one on the full 240x320 screen.
      MenuScreens.swapBuffers();
      GameLoop.setClipRect(Layout.leftSoftKeyX, Layout.softKeyY, 60, 28);
      cursorSprite.drawFrame(GameState.graphics, 1, 0, Layout2.menuCursorY, 0);
      MenuScreens.restoreBuffer();
      GameLoop.setClipRect(Layout.leftSoftKeyX, Layout.softKeyY, 60, 28);
      MenuScreens.drawBufferImage();
      GameLoop.setClipRect(0, 0, 240, 320);
   }

   static void drawFooter(boolean hasBack, boolean hasOk) {
      // Always blits the right-hand strip at (180, 290). The left strip at (0, 292) is blitted
      // as well only when hasBack is set, and each blit ends with a full-screen setClipRect.
      GameLoop.setClipRect(180, 290, 60, 30);
      MenuScreens.drawBufferImage();
      GameLoop.setClipRect(0, 0, 240, 320);
      if (hasBack) {
         GameLoop.setClipRect(Layout.leftSoftKeyX, Layout.softKeyY, 60, 28);
         MenuScreens.drawBufferImage();
         GameLoop.setClipRect(0, 0, 240, 320);
      }
   }

   // Draws the unit/element selection list with icons, names, and costs.
   static void drawUnitList(int selectedEntry, int tabMode) {
      // side indexes every per-side table below. slotX starts at the list's x and moves right
      // by slotWidth per slot drawn.
      int side = raceChoices[1];
      int raceTypeId = 0;
      int slotX = Layout2.listStartX;
      int headerOffsetY = 0;
      // The costly rebuild into the back buffer runs only when the screen is enteringState or this
      // index is dirty; otherwise the last image is reused.
      if (enteringState || dirtyFlags[activeIndex]) {
         MenuScreens.swapBuffers();
         if (tabMode == 0) {
            if (enteringState) {
               MenuScreens.drawScreenFrame(graphics, Resources.getString(cupTable[side][1]), 13, true, true);
            }
            // headerOffsetY shifts the panel, portrait and icon down by the header height in both
            // tabs.
            headerOffsetY = Layout2.headerOffset;
         } else if (tabMode == 1) {
            if (enteringState) {
               MenuScreens.drawScreenFrame(graphics, Resources.getString(308), 13, true, true);
            }
            headerOffsetY = Layout2.headerOffset;
            // Keep the visible five-entry window around the cursor row
            if (selectedRows[activeIndex] >= 5 && selectedRows[activeIndex] <= raceTypeCount) {
               // E.g. raceTypeCount 8: cursor row 6 gives window 3..8. Row 4 with window
               // already at 3 keeps 3..8. Row 2 falls back to 0..5.
               slotWindowStart = raceTypeCount - 5;
               slotWindowEnd = 5 + slotWindowStart;
            } else if (selectedRows[activeIndex] >= raceTypeCount - 5 && slotWindowStart == raceTypeCount - 5) {
               slotWindowStart = raceTypeCount - 5;
               slotWindowEnd = 5 + slotWindowStart;
            } else {
               slotWindowStart = 0;
               slotWindowEnd = 5;
            }
         }
         if (tabMode == 0) {
            // Tab 0's panel is 11 px shorter than tab 1's.
            drawPanel(Layout2.panelX, Layout2.panelY + headerOffsetY, Layout2.panelWidth, Layout2.panelHeight - 11, 0, 0, 0, 0, 8974079, 294843, 0);
         } else {
            drawPanel(Layout2.panelX, Layout2.panelY + headerOffsetY, Layout2.panelWidth, Layout2.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
         }
         if (tabMode == 0) {
            // raceTypeId follows the cursor row for the framed icon box, while the icon frame
            // itself and the portrait follow selectedEntry.
            raceTypeId = GameState.cupTable[side][selectedRows[activeIndex] + 7];
            GameLoop.setClipRect(Layout2.panelX, Layout2.panelY + headerOffsetY, Layout2.panelWidth, Layout2.panelHeight - 7);
            GameState.portraitSprite.drawFrame(GameState.graphics, GameState.trackTable[GameState.cupTable[side][selectedEntry + 2]][3], Layout2.portraitX, Layout2.portraitY + headerOffsetY, 0);
            GameLoop.setClipRect(0, 0, 240, 320);
            drawPanel(Layout2.iconX - Layout2.iconFrameOffsetX, Layout2.iconY - Layout2.iconFrameOffsetY + headerOffsetY, Layout2.slotWidth, Layout2.slotHeight, 0, 0, 0, 0, GameState.raceTypeTable[raceTypeId][4], GameState.raceTypeTable[raceTypeId][3], 0);
            GameState.sprites[31].setPalette(0);
            GameState.sprites[31].drawFrame(GameState.graphics, GameState.raceTypeTable[GameState.cupTable[side][selectedEntry + 7]][1], Layout2.iconX, Layout2.iconY + headerOffsetY, 0);
         } else if (tabMode == 1) {
            raceTypeId = GameState.arcadeTrackTable[side][selectedRows[activeIndex] + 5];
            GameState.portraitSprite.drawFrame(GameState.graphics, GameState.arcadeTrackTable[side][3], Layout2.portraitX, Layout2.portraitY + headerOffsetY, 0);
            drawPanel(Layout2.iconX - Layout2.iconFrameOffsetX, Layout2.iconY - Layout2.iconFrameOffsetY + headerOffsetY, Layout2.slotWidth, Layout2.slotHeight, 0, 0, 0, 0, GameState.raceTypeTable[raceTypeId][4], GameState.raceTypeTable[raceTypeId][3], 0);
            GameState.sprites[31].setPalette(0);
            GameState.sprites[31].drawFrame(GameState.graphics, GameState.raceTypeTable[GameState.arcadeTrackTable[side][selectedEntry + 5]][1], Layout2.iconX, Layout2.iconY + headerOffsetY - 4, 0);
         }
         GameState.graphics.setColor(0);
         // Fills black from the top of the slot row down to the panel's top edge, covering
         // whatever lay between them.
         GameState.graphics.fillRect(0, Layout2.slotY - Layout2.slotOffsetY, 240, Layout2.panelY + headerOffsetY - (Layout2.slotY - Layout2.slotOffsetY));
         // Frame 25 is drawn on the portrait area when the selected tab-0 entry has raceStates
         // 0.
         if (tabMode == 0 && GameState.raceStates[side][selectedEntry] == 0) {
            GameState.sprites[31].setPalette(0);
            GameState.sprites[31].drawFrame(GameState.graphics, 25, Layout2.lockIconX + (int) (Layout2.scaleX * 20.0f), Layout2.lockIconY + (int) (Layout2.scaleY * 30.0f), 0);
         }
         if (tabMode == 0) {
            // Tab 0 always draws all five slots. The selected slot gets a white four-bar frame
            // and icon column 1; others use palette 1 and column 5, raised 3 px.
            for (int i = 0; i < 5; i++) {
               raceTypeId = GameState.cupTable[side][i + 7];
               int iconFrame = GameState.raceTypeTable[raceTypeId][1];
               drawPanel(slotX - Layout2.slotOffsetX, Layout2.slotY - Layout2.slotOffsetY, Layout2.slotWidth - Layout2.slotOffsetY, Layout2.slotHeight, 0, 0, 0, 0, GameState.raceTypeTable[raceTypeId][4], GameState.raceTypeTable[raceTypeId][3], 0);
               if (selectedEntry == i) {
                  GameState.graphics.setColor(16777215);
                  GameState.graphics.fillRect(slotX - Layout2.highlightSideOffsetX, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightThickness, Layout2.highlightHeight);
                  GameState.graphics.fillRect(slotX - Layout2.highlightTopOffsetX, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightWidth, Layout2.highlightThickness);
                  GameState.graphics.fillRect(slotX - Layout2.highlightSideOffsetX + Layout2.highlightRightShift, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightThickness, Layout2.highlightHeight);
                  GameState.graphics.fillRect(slotX - Layout2.highlightTopOffsetX, Layout2.slotY - Layout2.highlightOffsetY + Layout2.highlightBottomShift, Layout2.highlightWidth, Layout2.highlightThickness);
                  GameState.sprites[31].setPalette(0);
                  GameState.sprites[31].drawFrame(GameState.graphics, iconFrame, slotX, Layout2.slotY, 0);
               } else {
                  GameState.sprites[31].setPalette(1);
                  GameState.sprites[31].drawFrame(GameState.graphics, GameState.raceTypeTable[raceTypeId][5], slotX, Layout2.slotY - 3, 0);
               }
               // Frame 25 marks each raceStates-0 slot on the marker row.
               if (GameState.raceStates[side][i] == 0) {
                  GameState.sprites[31].setPalette(0);
                  GameState.sprites[31].drawFrame(GameState.graphics, 25, slotX, Layout2.markerRowY, 0);
               }
               slotX += Layout2.slotWidth;
            }
         } else if (tabMode == 1) {
            // Tab 1 draws only the window slotWindowStart..slotWindowEnd. i stays the absolute entry
            // index, so selectedEntry must be absolute too, while slotX restarts at the
            // first visible slot.
            for (int i = slotWindowStart; i < slotWindowEnd; i++) {
               raceTypeId = GameState.arcadeTrackTable[side][i + 5];
               int iconFrame = GameState.raceTypeTable[raceTypeId][5];
               drawPanel(slotX - Layout2.slotOffsetX, Layout2.slotY - Layout2.slotOffsetY, Layout2.slotWidth - Layout2.slotOffsetY, Layout2.slotHeight, 0, 0, 0, 0, GameState.raceTypeTable[raceTypeId][4], GameState.raceTypeTable[raceTypeId][3], 0);
               if (selectedEntry == i) {
                  GameState.graphics.setColor(16777215);
                  GameState.graphics.fillRect(slotX - Layout2.highlightSideOffsetX, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightThickness, Layout2.highlightHeight);
                  GameState.graphics.fillRect(slotX - Layout2.highlightTopOffsetX, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightWidth, Layout2.highlightThickness);
                  GameState.graphics.fillRect(slotX - Layout2.highlightSideOffsetX + Layout2.highlightRightShift, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightThickness, Layout2.highlightHeight);
                  GameState.graphics.fillRect(slotX - Layout2.highlightTopOffsetX, Layout2.slotY - Layout2.highlightOffsetY + Layout2.highlightBottomShift, Layout2.highlightWidth, Layout2.highlightThickness);
                  GameState.sprites[31].setPalette(0);
                  iconFrame = GameState.raceTypeTable[raceTypeId][1];
               } else {
                  GameState.sprites[31].setPalette(1);
               }
               GameState.sprites[31].drawFrame(GameState.graphics, iconFrame, slotX, Layout2.slotY - 2, 0);
               slotX += Layout2.slotWidth;
            }
         }
         // A tab-0 entry with raceStates 0 shows the constant 362 in place of its raceTypeTable
         // cost.
         int costTextId = 0;
         if (tabMode == 0) {
            raceTypeId = GameState.cupTable[side][selectedEntry + 7];
            costTextId = GameState.raceStates[side][selectedEntry] == 0 ? 362 : GameState.raceTypeTable[raceTypeId][0];
         } else if (tabMode == 1) {
            raceTypeId = GameState.arcadeTrackTable[side][selectedEntry + 5];
            costTextId = GameState.raceTypeTable[raceTypeId][0];
         }
         GameState.fontSheets[1].setPalette(0);
         GameState.drawTextById(costTextId, 1, Layout2.portraitX + 132, Layout2.costY + headerOffsetY, 17, false);
         if (tabMode == 0) {
            // Star slots use frame 3 for filled and frame 2 for empty, spaced by the frame
            // width plus 2.
            for (int i = 0; i < 3; i++) {
               if (GameState.bestPlaces[side][selectedEntry] == 0) {
                  GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout2.starsX + i * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.starsY, 0);
                  continue;
               }
               if (GameState.bestPlaces[side][selectedEntry] == 1 && i < 2) {
                  GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout2.starsX + i * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.starsY, 0);
                  continue;
               }
               if (GameState.bestPlaces[side][selectedEntry] == 2 && i < 1) {
                  GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout2.starsX + i * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.starsY, 0);
                  continue;
               }
               GameState.sprites[46].drawFrame(GameState.graphics, 2, Layout2.starsX + i * (GameState.sprites[46].getFrameWidth(2) + 2), Layout2.starsY, 0);
            }
            // Clears the info rows to black before drawing new text so the previous entry's
            // text does not show through.
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, Layout2.infoRowY - 2, 240, 4 + Layout2.lineHeight + GameState.sprites[46].getFrameHeight(2) + 4 + 5);
            // An entry with non-zero raceStates shows the comparison row (career only) and
            // clears confirmPending. Otherwise it shows string 393 plus the unlock
            // requirement, wrapped to 240 px.
            if (GameState.raceStates[side][selectedEntry] != 0) {
               if (gameMode == 0) {
                  drawRaceGoals(side, selectedEntry, Layout2.infoRowY, Layout2.infoTextY, Resources.getString(goalTexts[raceGoals[side][selectedEntry][0]][1]), Resources.getString(goalTexts[raceGoals[side][selectedEntry][1]][1]), GameState.bonusFlags[side][selectedEntry][0], GameState.bonusFlags[side][selectedEntry][1], true, Layout2.lineHeight);
               }
               GameState.confirmPending = false;
            } else {
               String str = Resources.getString(393) + formatNumber(raceUnlockScores[side][selectedEntry]);
               GameState.fontSheets[0].setPalette(0);
               GameState.fontSheets[0].setPalette(1);
               drawTextBlock(wrapText(str, 0, 240), 0, Layout2.infoTextX, Layout2.infoTextY - 5, 24);
            }
         }
         // Because selectedEntry >= 0 holds for any valid entry, this part runs on every
         // rebuild with a valid selection, whatever the flags.
         if (enteringState || dirtyFlags[0] || selectedEntry >= 0) {
            int carIndex = raceChoices[0];
            int carSpriteId = GameState.carTable[carIndex][2];
            GameState.sprites[carSpriteId].setPalette(GameState.carParts[carIndex][0]);
            // Tab 1 centers the character at x 120; tab 0 uses the Layout2 character position.
            if (tabMode == 1) {
               GameState.sprites[carSpriteId].drawFrame(GameState.graphics, 0, 120, Layout2.characterY, 0);
            } else {
               GameState.sprites[carSpriteId].drawFrame(GameState.graphics, 0, Layout2.characterX, Layout2.characterY, 0);
            }
            if (GameState.carTable[carIndex][5] > 0) {
               // The accessory is placed from the character frame's own offsets so it stays
               // aligned with that frame.
               int yOff = GameState.sprites[carSpriteId].offsetY(0, 0);
               int xOff = GameState.sprites[carSpriteId].offsetX(0, 0);
               GameState.sprites[8].setPalette(GameState.carParts[carIndex][1]);
               if (tabMode == 1) {
                  GameState.sprites[8].drawFrame(GameState.graphics, GameState.carTable[carIndex][5], xOff + 120 + Layout2.accessoryOffsetX + 8, Layout2.characterY + yOff, 0);
               } else {
                  GameState.sprites[8].drawFrame(GameState.graphics, GameState.carTable[carIndex][5], Layout2.characterX + xOff + Layout2.accessoryOffsetX + 8, Layout2.characterY + yOff, 0);
               }
            }
            if (gameMode != 1) {
               GameState.sprites[46].drawFrame(GameState.graphics, 8, Layout2.counterIconX, Layout2.counterIconY - (GameState.sprites[46].getFrameHeight(8) >> 2) - 15, 0);
               GameState.fontSheets[1].setPalette(1);
               // The counter shows levelStars(side) out of a fixed 25.
               drawLabel(levelStars(side) + "/25", 1, Layout2.counterIconX + Layout2.counterTextGap + GameState.sprites[46].getFrameWidth(8), Layout2.counterIconY - 15, 20);
            }
         }
         GameState.fontSheets[0].setPalette(1);
         if (tabMode == 0) {
            GameState.drawTextById(GameState.trackTable[GameState.cupTable[side][selectedEntry + 2]][1], 0, 132, Layout2.titleY, 17, false);
         } else if (tabMode == 1) {
            GameState.drawTextById(GameState.arcadeTrackTable[side][1], 0, Layout2.titleX - 15, Layout2.titleY + headerOffsetY - 10, 20, false);
         }
         // Writes the selection back for other screens. Index 6 always comes from cupTable,
         // even in tab 1, and index 7 holds the selected entry's bonus id set just above.
         GameState.raceChoices[6] = (byte) GameState.cupTable[side][selectedEntry + 2];
         GameState.raceChoices[2] = (byte) selectedEntry;
         GameState.raceChoices[7] = (byte) raceTypeId;
         // Screen 33 leaves the flag clear. Other screens mark it dirty so the blit step below
         // draws the fresh image once.
         if (screenId == 33) {
            dirtyFlags[activeIndex] = false;
         } else {
            dirtyFlags[activeIndex] = true;
         }
         MenuScreens.restoreBuffer();
      }
      // Screen 33 swaps buffers instead of blitting. Elsewhere the image is blitted when dirty
      // (the flag is then cleared) or on every frame while justResumed.
      if (screenId == 33) {
         MenuScreens.swapBuffers();
      } else if (dirtyFlags[activeIndex] || justResumed) {
         dirtyFlags[activeIndex] = false;
         MenuScreens.drawBufferImage();
      }
      // While confirmPending holds (other than on screen 62), only the back key is offered.
      if (GameState.confirmPending && (screenId != 62 || screenId == 33)) {
         GameState.drawButtons("back", null);
      } else {
         GameState.drawButtons("back", "ok");
      }
      int startX = Layout2.listStartX;
      if (tabMode == 0) {
         // The marker row is re-blitted each frame before the badges, so a badge vanishes in
         // the off half of its blink.
         GameLoop.setClipRect(Layout2.listStartX - 10, Layout2.markerRowY, 240 - Layout2.listStartX, 9);
         MenuScreens.drawBufferImage();
         GameLoop.setClipRect(0, 0, 240, 320);
         for (int i = 0; i < 5; i++) {
            // A raceStates-1 badge shows for 5 frames out of every 10.
            if (GameState.raceStates[side][i] == 1 && frameCount % 10 < 5) {
               GameState.sprites[30].drawFrame(GameState.graphics, 22, startX + Layout2.badgeOffsetX, Layout2.markerRowY, 0);
            }
            startX += Layout2.slotWidth;
         }
      }
   }

   static void drawSummary() {
      // Uses the same column and row choice as updateInfoLines.
      int col = isQuickRace ? quickRaceCup : raceChoices[1];
      int row = isQuickRace ? quickRaceIndex : raceChoices[2];
      if (enteringState || dirtyFlags[activeIndex]) {
         MenuScreens.swapBuffers();
         MenuScreens.drawScreenFrame(graphics, Resources.getString(303), 13, true, false);
         drawPanel(Layout2.summaryPanelX, Layout2.summaryPanelY, Layout2.summaryPanelWidth, Layout2.summaryPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
         // String 401 is the default result label; with raceWon it becomes 400 and moves down
         // to the lower text row.
         int resultTextId = 401;
         int resultY = Layout.resultTextY;
         if (GameState.raceWon) {
            resultTextId = 400;
            // Outside currentRaceType 5 the box shows 435 + placeOrTier; in currentRaceType 5 it shows the
            // constant 356.
            if (GameState.currentRaceType != 5) {
               int place = GameState.placeOrTier;
               GameState.fontSheets[2].getFrameWidth(place + 2);
               GameState.graphics.setColor(16777215);
               GameState.graphics.fillRect(120 - (Layout2.resultBoxWidth >> 1), Layout.resultBoxY + 2, Layout2.resultBoxWidth, Layout2.resultBoxHeight);
               GameState.fontSheets[1].setPalette(0);
               GameState.drawTextById(place + 435, 1, 120, Layout.resultBoxY + 2 + (Layout2.resultBoxHeight >> 1), 3, false);
               resultY = Layout.resultTextLowY;
            } else {
               GameState.graphics.setColor(16777215);
               GameState.graphics.fillRect(120 - (Layout2.resultBoxWidth >> 1), Layout.resultBoxY + 2, Layout2.resultBoxWidth, Layout2.resultBoxHeight);
               GameState.fontSheets[1].setPalette(0);
               GameState.drawTextById(356, 1, 120, Layout.resultBoxY + 2 + (Layout2.resultBoxHeight >> 1), 3, false);
               resultY = Layout.resultTextLowY;
            }
         }
         GameState.fontSheets[1].setPalette(1);
         drawLabel(Resources.getString(resultTextId), 1, 120, resultY, 17);
         // The flag is cleared after the rebuild; afterwards the stored image is blitted every
         // frame unless on screen 33.
         dirtyFlags[activeIndex] = false;
         MenuScreens.restoreBuffer();
      }
      if (screenId == 33) {
         MenuScreens.swapBuffers();
      } else {
         MenuScreens.drawBufferImage();
      }
      // Frame 4 + placeOrTier is drawn centered under the panel.
      GameState.sprites[46].drawFrame(GameState.graphics, 4 + GameState.placeOrTier, 120, Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 13.0f), 1);
      if (GameState.gameMode == 0) {
         // Unlike the list view, the comparison row here always gets zero bonus flags.
         drawRaceGoals(col, row, Layout2.infoRowY, Layout2.infoTextY, Resources.getString(goalTexts[raceGoals[col][row][0]][1]), Resources.getString(goalTexts[raceGoals[col][row][1]][1]), (byte) 0, (byte) 0, true, Layout2.lineHeight);
      }
      int carIdx = raceChoices[0];
      int carSpriteIdx = GameState.carTable[carIdx][2];
      GameState.sprites[carSpriteIdx].setPalette(GameState.carParts[carIdx][0]);
      GameState.sprites[carSpriteIdx].drawFrame(GameState.graphics, 0, Layout2.characterX, Layout2.characterY, 0);
      if (GameState.carTable[carIdx][5] > 0) {
         int yOff = GameState.sprites[carSpriteIdx].offsetY(0, 0);
         int xOff = GameState.sprites[carSpriteIdx].offsetX(0, 0);
         GameState.sprites[8].setPalette(GameState.carParts[carIdx][1]);
         GameState.sprites[8].drawFrame(GameState.graphics, GameState.carTable[carIdx][5], Layout2.characterX + xOff + Layout2.accessoryOffsetX + 8, Layout2.characterY + yOff, 0);
      }
      // Holds the width of star frame 3. E.g. width 10 and offset 0 give leftX 100 for the
      // five-star lower row and rightX 110 for the three-star upper row.
      int starWidth = GameState.sprites[46].getFrameWidth(3);
      int leftX = 120 - (starWidth << 1) + Layout2.summaryStarsOffsetX;
      int rightX = 120 - starWidth + Layout2.summaryStarsOffsetX;
      // The three empty stars are drawn first; the filled ones below overwrite them at the same
      // positions.
      for (int i = 0; i < 3; i++) {
         GameState.sprites[46].drawFrame(GameState.graphics, 2, rightX + i * (GameState.sprites[46].getFrameWidth(2) + 2), Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 2.0f), 1);
      }
      // placeOrTier 0, 1 or 2 fills 3, 2 or 1 stars in both rows and any other value fills none.
      // The loop breaks with starIdx equal to the number filled.
      int starIdx = 0;
      while (starIdx < 3) {
         if (GameState.placeOrTier == 0) {
            GameState.sprites[46].drawFrame(GameState.graphics, 3, rightX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 2.0f), 1);
            GameState.sprites[46].drawFrame(GameState.graphics, 3, leftX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
         } else if (GameState.placeOrTier == 1 && starIdx < 2) {
            GameState.sprites[46].drawFrame(GameState.graphics, 3, rightX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 2.0f), 1);
            GameState.sprites[46].drawFrame(GameState.graphics, 3, leftX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
         } else {
            if (GameState.placeOrTier != 2 || starIdx >= 1) break;
            GameState.sprites[46].drawFrame(GameState.graphics, 3, rightX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 2.0f), 1);
            GameState.sprites[46].drawFrame(GameState.graphics, 3, leftX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
         }
         ++starIdx;
      }
      int objectiveIdx = 0;
      // Each marker set to 1 adds one filled star to the lower row and a star beside its info
      // line. E.g. placeOrTier 1 with markers {1,0} ends at starIdx 3.
      while (starIdx < 5 && objectiveIdx < 2) {
         if (GameState.objectivesMet[objectiveIdx] == 1) {
            GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout2.bonusStarX + GameState.marginOffset - 6, Layout2.infoRowY + objectiveIdx * Layout2.lineHeight + 1, 0);
            GameState.sprites[46].drawFrame(GameState.graphics, 3, leftX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
            ++starIdx;
         }
         ++objectiveIdx;
      }
      // Remaining lower-row positions up to five are drawn empty.
      while (starIdx < 5) {
         GameState.sprites[46].drawFrame(GameState.graphics, 2, leftX + starIdx * (GameState.sprites[46].getFrameWidth(2) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
         ++starIdx;
      }
      // A fire tap (seen only as its release) or the right soft key leaves the results the way
      // a held fire does: the sound stops and the race unloads (43).
      if (keyState[15] < 0 || keyState[19] < 0 || keyState[6] < 0) {
         if (Resources.isPlaying(0)) {
            Resources.stopSound(0);
         }
         GameState.setState(43);
      }
   }

   // Returns the first unlocked level of the chapter that has fewer than 5 stars, or -1.
   private static int findUnfinishedLevel(int chapter) {
      int found = -1;
      for (int level = 0; level < raceStates[chapter].length; level++) {
         if (raceStates[chapter][level] >= 1 && cellStars(chapter, level) < 5) {
            found = level;
            break;
         }
      }
      return found;
   }

   /**
    * Picks the level to resume in the saved chapter: the first unlocked unplayed level, otherwise
    * the first unlocked level below 5 stars, otherwise 0. With previousState 63 it returns
    * raceChoices[2] directly.
    */
   static int currentLevel() {
      int chapter = raceChoices[1];
      int level;
      if (previousState != 63) {
         int row = chapter;
         int unplayed = -1;
         for (int column = 0; column < raceStates[row].length; column++) {
            if (raceStates[row][column] >= 1 && bestPlaces[row][column] == -1) {
               unplayed = column;
               break;
            }
         }
         level = unplayed;
         if (unplayed == -1) {
            if ((level = findUnfinishedLevel(chapter)) == -1) {
               level = 0;
            }
            // Only when the chapter has no unplayed level does command 39 move on to the next
            // chapter. Past the last chapter it stays on the last one and picks its unfinished
            // level.
            if (lastKey == 39) {
               chapter++;
               if (chapter >= cupCount) {
                  if ((level = findUnfinishedLevel(chapter = cupCount - 1)) == -1) {
                     level = 0;
                  }
               } else {
                  // If the next chapter's first level is locked, the chapter steps back, and
                  // level 0 is still returned.
                  if (raceStates[chapter][0] == 0) {
                     chapter--;
                  }
                  level = 0;
               }
               // Clearing the command makes the advance happen once; the chosen chapter is
               // then saved back into raceChoices[1].
               lastKey = -1;
               raceChoices[1] = (byte) chapter;
            }
            return level;
         }
         // The command is also discarded when an unplayed level exists, so a pending 39 never
         // carries over to a later call.
         lastKey = -1;
         return level;
      }
      level = raceChoices[2];
      return level;
   }

   /**
    * Returns raceChoices[1] unless a search finds a better chapter. Whether any chapter is locked
    * decides which search runs, and it does not write the result back.
    */
   static int currentChapter() {
      int chapter = raceChoices[1];
      int lockedCount = 0;
      for (int row = 0; row < cupCount; row++) {
         if (raceStates[row][0] == 0) {
            lockedCount++;
         }
      }
      if (lockedCount > 0) {
         // Prefer the first chapter with an unlocked level that has not been played yet.
         int foundChapter = -1;
         int found = 0;
         int row = 0;
         // When the inner loop reaches the end of a row, row is incremented and the search
         // continues. A match breaks out with row still pointing at that chapter. If nothing
         // matches, found stays 0 and the saved chapter is kept.
         rows: while (row < raceStates.length) {
            int column = 0;
            while (true) {
               if (column >= raceStates[row].length) {
                  row++;
                  continue rows;
               }
               if (raceStates[row][column] >= 1 && bestPlaces[row][column] == -1) {
                  found = 1;
                  break;
               }
               column++;
            }
            break;
         }
         if (found != 0) {
            foundChapter = row;
         }
         int result = foundChapter;
         if (foundChapter != -1) {
            chapter = result;
         }
         return chapter;
      }
      // All chapters are open: pick the first one with an unlocked level below 5 stars.
      int foundChapter = -1;
      int found = 0;
      int row = 0;
      // Same scan as above, but the test is the star count instead of bestPlaces.
      allRows: while (row < raceStates.length) {
         int column = 0;
         while (true) {
            if (column >= raceStates[row].length) {
               row++;
               continue allRows;
            }
            if (raceStates[row][column] >= 1 && cellStars(row, column) < 5) {
               found = 1;
               break;
            }
            column++;
         }
         break;
      }
      if (found != 0) {
         foundChapter = row;
      }
      int result = foundChapter;
      if (foundChapter != -1) {
         chapter = result;
      }
      return chapter;
   }

   /**
    * Runs once per frame after the pointer flags are updated. The labelled block handles the
    * soft-key bar and can end early with break menuBlock, which also skips the lastState reset.
    * The switch then handles the current screen, turning taps into synthetic key events with
    * negative codes so the key handlers decide what a tap does. At the end pointerUp is cleared,
    * and resetPointer runs when no touch is in progress.
    */
   private void updateScreen() {
      // Screen 16 bypasses the whole soft-key bar.
      menuBlock: {
         if (screenId != 16) {
            // Instance alias used to reach the static soft-key flags.
            GameState game = this;
            // Screen 29 never shows soft keys; screens 22 and 45 show only the back key.
            if (screenId == 29) {
               game.hasRightButton = false;
               GameState.backEnabled = false;
            }
            if (screenId == 22) {
               game.hasRightButton = false;
               GameState.backEnabled = true;
            }
            if (screenId == 45) {
               game.hasRightButton = false;
               GameState.backEnabled = true;
            }
            // On screen 30 the right key may be hidden until partCategory has passed the last
            // step.
            if (screenId == 30 && partCategory != GameState.categoryIconFrames.length) {
               byte carIdx = raceChoices[0];
               // For turns after 1 the condition collapses: the two partStates tests together
               // mean the entry is not 1, and a cursor on row 0 always hides the key. So the
               // key survives only when the entry is 1, the cursor is not row 0 and the row
               // differs from the one stored for this turn. Example: entry 1, cursor 3,
               // stored 2 keeps it; stored 3 hides it. Turns 0 and 1 always hide it here.
               if (GameState.partCategory > 1 ? GameState.carParts[carIdx][GameState.partCategory] == selectedRows[GameState.activeIndex] || GameState.partStates[GameState.partCategory][GameState.selectedRows[GameState.activeIndex]][raceChoices[0]] != 0 && GameState.partStates[GameState.partCategory][GameState.selectedRows[GameState.activeIndex]][raceChoices[0]] != 1 || GameState.partStates[GameState.partCategory][GameState.selectedRows[GameState.activeIndex]][raceChoices[0]] == 0 || GameState.selectedRows[GameState.activeIndex] == 0 && GameState.carParts[carIdx][GameState.partCategory] != GameState.selectedRows[GameState.activeIndex] : GameState.partCategory == 0 || GameState.partCategory == 1) {
                  game.hasRightButton = false;
               }
            }
            // The final turn shows both keys.
            if (screenId == 30 && GameState.partCategory == 9) {
               game.hasRightButton = true;
               GameState.backEnabled = true;
            }
            // Screens 49, 52 and 59 draw their own controls, so the bar is skipped there.
            if (screenId != 49 && screenId != 52 && screenId != 59) {
               if (GameState.backEnabled && !GameState.buyDialogShown && !GameState.enteringState) {
                  // The left key covers the bottom-left 60 by 28 corner; a hit draws frame 3
                  // and a release replays -666.
                  if (GameState.isPointInArea(0, 292, 60, 28)) {
                     GameState.sprites[47].drawFrame(GameState.graphics, 3, Layout.leftSoftKeyX, Layout.softKeyY, 0);
                     if (GameState.pointerUp) {
                        game.keyPressed(-666);
                        game.keyReleased(-666);
                     }
                     // Leaving the block here skips the right key and the screen-change
                     // reset for this frame.
                     break menuBlock;
                  }
                  // Idle frame 2 is drawn, except on screen 27.
                  if (!GameState.buyDialogShown && GameState.screenId != 27) {
                     GameState.sprites[47].drawFrame(GameState.graphics, 2, Layout.leftSoftKeyX, Layout.softKeyY, 0);
                  }
               }
               if (game.hasRightButton && !GameState.enteringState) {
                  // The right key covers the bottom-right 60 by 30 corner.
                  if (GameState.isPointInArea(180, 290, 60, 30)) {
                     GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                     // On screen 21 the right key acts as soon as the pointer is over it,
                     // without waiting for pointerUp.
                     if (GameState.screenId == 21) {
                        int length;
                        // An empty name leaves the key inert; the break still ends the bar
                        // for this frame.
                        if ((length = nameText.length()) > 0) {
                           // strip trailing spaces from the entered name
                           while (nameText.length() > 0 && nameText.substring(nameText.length() - 1).equals(" ")) {
                              nameText = nameText.substring(0, nameText.length() - 1);
                           }
                           // bonusEnabled is set before saveState runs; any exception
                           // from saving is ignored and the screen still changes to 60.
                           try {
                              GameState.bonusEnabled = true;
                              saveState();
                           }
                           catch (Exception exception) {
                           }
                           GameState.setState(60);
                        }
                        break menuBlock;
                     }
                     // On other screens a release replays -777 and redraws the idle frame.
                     if (GameState.pointerUp) {
                        game.keyPressed(-777);
                        game.keyReleased(-777);
                        GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                     }
                     break menuBlock;
                  }
                  // Pointer elsewhere: idle frame 0.
                  GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
               }
            }
            // On the first frame of a new screen this runs after the flags above were set, so
            // they are cleared once and only the switch can restore them in that frame; from
            // the next frame the checks above apply again.
            if (GameState.lastState != GameState.screenId) {
               backEnabled = false;
               hasRightButton = false;
               GameState.lastState = GameState.screenId;
            }
         }
      }
      // Per-screen hit tests. Unless noted, a pointer over a row highlights it at once and a
      // release over it replays -555.
      switch (screenId) {
         // Language list: any pointer activity first clears the highlight, then each row is
         // tested at a fixed offset above languageListY.
         case 11: {
            if ((pointerDown || dragging || pointerUp) && selectedRows[0] != -1) {
               GameState.selectedRows[1] = -1;
               dirtyFlags[1] = true;
            }
            int index = 0;
            while (index < languageMenuRows.length) {
               // Row y is languageListY + index * languageRowHeight - 129; with languageListY
               // 200 and row height 30, row 2 spans y 131 to 157.
               if (!GameState.isPointInArea(39, Layout.languageListY + index * Layout.languageRowHeight - 14 - 40 - 55 - 20, 162, 26)) {
                  // A miss restores the highlight to the current language before the next (while the
                  // pointer is in use; keys move it otherwise) row is tried.
                  if (pointerDown || dragging || pointerUp) {
                     selectedRows[1] = languageIndex;
                  }
                  ++index;
                  continue;
               }
               GameState.selectedRows[1] = index;
               dirtyFlags[1] = true;
               // On release the language is applied, then record 2 is opened, closed and
               // reread into savedData; a read failure is only printed.
               if (pointerUp) {
                  languageIndex = selectedRows[1];
                  loadLanguageFile();
                  try {
                     Resources.openRecord(2);
                     closeRecords();
                     savedData = Resources.readRecord(2);
                     closeRecords();
                  }
                  catch (Exception e) {
                     e.printStackTrace();
                  }
                  // The replayed press depends on replayFlag, while the release is always
                  // sent.
                  if (replayFlag) {
                     keyPressed(-555);
                  }
                  keyReleased(-555);
               }
               break;
            }
            // Screen 11 is marked for redraw on every frame.
            GameState.dirty = true;
            break;
         }
         // Two side-by-side buttons under the question panel.
         case 14: {
            if ((pointerDown || dragging || pointerUp) && selectedRows[0] != -1) {
               GameState.selectedRows[0] = -1;
               dirtyFlags[0] = true;
            }
            // Button arithmetic: the left x is 120 - 60 - buttonGap/2 and the right x is 120 +
            // buttonGap/2. With buttonGap 20 the left spans 50 to 110 and the right 130 to
            // 190, leaving a 20-pixel gap centred on x 120.
            if (GameState.isPointInArea(120 + -1 * (60 + (Layout.buttonGap >> 1)) + 0 * (Layout.buttonGap >> 1), Layout.questionY + Layout.questionHeight - 25, 60, 26)) {
               selectedRows[0] = 0;
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
            }
            if (GameState.isPointInArea(120 + 0 * (60 + (Layout.buttonGap >> 1)) + 1 * (Layout.buttonGap >> 1), Layout.questionY + Layout.questionHeight - 25, 60, 26)) {
               selectedRows[0] = 1;
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
            }
            // Row 0 is flagged every frame, hit or not.
            dirtyFlags[0] = true;
            break;
         }
         // Any release anywhere on the 240 by 320 screen moves on to screen 16.
         case 15: {
            if (!GameState.isPointInArea(0, 0, 240, 320) || !pointerUp) break;
            GameState.setState(16);
            break;
         }
         // Main menu with two corner buttons and a scrollable list; nothing responds while
         // stateChangePending or enteringState is set.
         case 16: {
            if (stateChangePending || GameState.enteringState) break;
            if ((pointerDown || dragging || pointerUp) && selectedRows[0] != -1 && !GameState.enteringState) {
               GameState.selectedRows[0] = -1;
               dirtyFlags[0] = true;
            }
            // Bottom-right 40 by 40 button: hovering draws frame 29 and sets the cursor to 6.
            // A release plays sound 16 and then replays -555; the break skips the rest of the
            // menu for this frame.
            if (GameState.isPointInArea(208, 280, 40, 40)) {
               GameState.sprites[47].drawFrame(GameState.graphics, 29, 208, 280, 0);
               if (enteringState) break;
               selectedRows[0] = 6;
               dirtyFlags[0] = true;
               if (pointerUp) {
                  try {
                     // The click is skipped rather than queued while channel 0 is busy, and
                     // any sound exception is ignored so the tap still goes through.
                     if (hasSound && !Resources.isPlaying(0)) {
                        Resources.playSound(16, 0, 1);
                     }
                  }
                  catch (Exception exception) {
                  }
                  keyPressed(-555);
                  keyReleased(-555);
               }
               break;
            }
            // Idle frame 28; the second button at nextArrowX works the same way with frames
            // 31/30 and cursor 7.
            GameState.sprites[47].drawFrame(GameState.graphics, 28, 208, 280, 0);
            if (GameState.isPointInArea(Layout.nextArrowX, 280, 40, 40)) {
               GameState.sprites[47].drawFrame(GameState.graphics, 31, Layout.nextArrowX, 280, 0);
               if (enteringState) break;
               selectedRows[0] = 7;
               dirtyFlags[0] = true;
               if (pointerUp) {
                  try {
                     if (hasSound && !Resources.isPlaying(0)) {
                        Resources.playSound(16, 0, 1);
                     }
                  }
                  catch (Exception exception) {
                  }
                  keyPressed(-555);
                  keyReleased(-555);
               }
               break;
            }
            GameState.sprites[47].drawFrame(GameState.graphics, 30, Layout.nextArrowX, 280, 0);
            int menuX = Layout.menuX;
            int rowY = Layout.menuY;
            // Five entries, or four when PlatformSupport.hasGameList() returns false.
            int count = 5;
            if (!PlatformSupport.hasGameList()) {
               --count;
            }
            for (int row = 0; row < count; ++row) {
               // Rows are twice menuRowHeight apart: ((row - menuScrollTop) * menuRowHeight)
               // << 1. With menuY 100, height 15, row 3 and menuScrollTop 1 the test starts at
               // 100 + 60 - 14 = 146, and the stored cursor is 3, the absolute row.
               if (!GameState.isPointInArea(menuX - 15, rowY + ((row - GameState.menuScrollTop) * Layout.menuRowHeight << 1) - 14, Layout.menuItemWidth, 26)) continue;
               selectedRows[0] = row + GameState.menuScrollTop;
               dirtyFlags[0] = true;
               if (!pointerUp) break;
               keyPressed(-555);
               keyReleased(-555);
               break;
            }
            break;
         }
         // Confirmation dialog in two layouts.
         case 17: {
            if ((pointerDown || dragging || pointerUp) && selectedRows[1] != -1) {
               GameState.selectedRows[1] = -1;
               dirtyFlags[1] = true;
            }
            // With "ON" in moreGamesStatus the choices are two stacked 180-wide rows starting 31
            // above confirmY and twice menuRowHeight apart; otherwise the side-by-side pair
            // from screen 14 sits 19 above confirmY.
            if (screenId == 17 && moreGamesStatus.indexOf("ON") != -1) {
               int topY = Layout.confirmY - 25 - 6;
               int step = Layout.menuRowHeight << 1;
               if (GameState.isPointInArea(30, topY + 0, 180, 26)) {
                  if (pointerUp) {
                     keyPressed(-555);
                     keyReleased(-555);
                  }
                  selectedRows[1] = 0;
               } else if (GameState.isPointInArea(30, Layout.confirmY - 25 - 6 + (Layout.menuRowHeight << 1), 180, 26)) {
                  if (pointerUp) {
                     keyPressed(-555);
                     keyReleased(-555);
                  }
                  selectedRows[1] = 1;
               }
            } else if (GameState.isPointInArea(120 + -1 * (60 + (Layout.buttonGap >> 1)) + 0 * (Layout.buttonGap >> 1), Layout.confirmY - 25 + 6, 60, 26)) {
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
               selectedRows[1] = 0;
            } else if (GameState.isPointInArea(120 + 0 * (60 + (Layout.buttonGap >> 1)) + 1 * (Layout.buttonGap >> 1), Layout.confirmY - 25 + 6, 60, 26)) {
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
               selectedRows[1] = 1;
            }
            dirtyFlags[1] = true;
            break;
         }
         // Option list with a hold timeout and two row layouts.
         case 18: {
            backEnabled = true;
            int top = Layout.optionListY;
            GameState game = this;
            // A press restarts optionPressFrames. Once it counts past holdMax, both highlights are cleared
            // and pointerPressed/pointerReleased are called with (-1, -1), ending a long
            // press.
            if (!pointerDown) {
               optionPressFrames = 0;
            }
            if (optionPressFrames > holdMax) {
               GameState.selectedRows[0] = -1;
               GameState.selectedRows[1] = -1;
               dirtyFlags[0] = true;
               dirtyFlags[1] = true;
               game.pointerPressed(-1, -1);
               game.pointerReleased(-1, -1);
            }
            ++optionPressFrames;
            if ((pointerDown || dragging || pointerUp) && selectedRows[1] != -1) {
               GameState.selectedRows[1] = -1;
               dirtyFlags[1] = true;
            }
            // Normal layout: rows are optionRowHeight apart, each tested from 14 above its row
            // y.
            if (GameState.previousState != 45) {
               int index = 0;
               while (index < optionCount) {
                  if (!GameState.isPointInArea(39, top + index * Layout.optionRowHeight - 14, 162, 26)) {
                     ++index;
                     continue;
                  }
                  selectedRows[1] = index;
                  if (pointerUp) {
                     keyPressed(-555);
                     keyReleased(-555);
                  }
                  dirtyFlags[1] = true;
                  break;
               }
               break;
            }
            // Layout for previousState 45: rows start 39 below optionListY and are one text
            // line apart, each tested from 23 above its baseline.
            int startY = Layout.optionListY + 7 + 13 + 19;
            int index = 0;
            while (index < optionCount) {
               if (!GameState.isPointInArea(39, startY + TextMetrics.lineHeight * index - 13 - 10, 162, 26)) {
                  ++index;
                  continue;
               }
               selectedRows[1] = index;
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
               dirtyFlags[1] = true;
               break;
            }
            break;
         }
         case 19: {
            handleSoftKeys(Layout.helpLeftX, Layout.helpRightX, Layout.helpArrowY);
            break;
         }
         // Drag repeat: while dragging, creditsDragY follows touchY, and creditsDragStartY is seeded
         // from touchY whenever it is zero or less. While creditsDragStartY exceeds creditsDragY during
         // a drag, -222 is replayed each frame, and a release resets both to 0. Example: seeded
         // at 5, then touchY drops to 3, so 5 > 3 fires.
         case 20: {
            if (dragging) {
               creditsDragY = touchY;
            }
            if (autoAdvance) {
               hasRightButton = true;
            }
            if (creditsDragStartY <= 0) {
               creditsDragStartY = touchY;
            }
            if (creditsDragStartY > creditsDragY && dragging) {
               keyPressed(-222);
            }
            if (!pointerUp) break;
            creditsDragStartY = 0;
            creditsDragY = 0;
            break;
         }
         // Item grid laid out right to left: 32-wide cells on a 37-pixel pitch, rows 32 apart
         // starting at y 55.
         case 21: {
            int rows = keyLetters.length;
            int cols = keyLetters[0].length;
            int gridWidth = cols * 37 - 5;
            int startX;
            // startX is the left edge of the rightmost cell. With 5 columns gridWidth is 180
            // and (240 - 180) >> 1 = 30, so startX = 30 + 180 - 32 = 178 and the cells sit at
            // 178, 141, 104, 67 and 30.
            int x = startX = (240 - gridWidth >> 1) + gridWidth - 32;
            int y = 55;
            int w = 32;
            for (int row = 0; row < rows; ++row) {
               for (int col = cols - 1; col >= 0; --col) {
                  // w grows by 37 for each empty cell passed, so a filled cell's hit area
                  // also covers the empty cells to its right. Example: [A, null] gives A a
                  // 69-wide rectangle starting at startX - 37.
                  if (keyLetters[row][col] != null) {
                     if (GameState.isPointInArea(x, y, w, 27)) {
                        // letterRow receives the row and letterColumn the column;
                        // itemChosen stays set after the pointer leaves.
                        letterRow = row;
                        letterColumn = col;
                        itemChosen = true;
                        if (pointerUp) {
                           keyPressed(-555);
                           keyReleased(-555);
                        }
                     }
                     // After a filled cell, w restarts at 32 through the addition below.
                     w = 0;
                  } else {
                     w += 5;
                  }
                  x -= 37;
                  w += 32;
               }
               x = startX;
               w = 32;
               y += 32;
            }
            break;
         }
         // List from careerHubRows with 24-pixel-high hit rows on the activeIndex level,
         // following the common highlight and release pattern.
         case 22: {
            if ((pointerDown || dragging || pointerUp) && selectedRows[activeIndex] != -1) {
               GameState.selectedRows[activeIndex] = -1;
               dirtyFlags[activeIndex] = true;
            }
            int index = 0;
            while (index < careerHubRows.length) {
               if (!GameState.isPointInArea(Layout.itemListX - 20, Layout.itemListY + index * Layout.itemRowHeight - 14, Layout.menuItemWidth + 15, 24)) {
                  ++index;
                  continue;
               }
               selectedRows[activeIndex] = index;
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
               dirtyFlags[activeIndex] = true;
               break;
            }
            break;
         }
         case 25: {
            handleSoftKeys(Layout.panelLeft + 40, Layout.panelRight - 20, Layout.panelTextY + Layout.panelTextHeight + 10);
            break;
         }
         // Five tabs, each tabWidth apart and centred on tabStartX; hovering selects a tab
         // without waiting for a release.
         case 26: {
            for (int index = 0; index < 5; ++index) {
               if (!GameState.isPointInArea(Layout.tabStartX - (Layout.tabWidth >> 1) + index * Layout.tabWidth + 5, Layout.tabY, Layout.tabWidth - 2, 30)) continue;
               selectedRows[activeIndex] = index;
               dirtyFlags[activeIndex] = true;
               break;
            }
            handleSoftKeys(Layout.tabMargin + 8, 240 - Layout.tabMargin - 14, 130);
            break;
         }
         // Item detail: the button at (180, 190) depends on the item's carStates value, the
         // right soft key commits item and swatch, and the swatch column picks an option.
         case 27: {
            if (buyDialogShown && cursorY == 0) {
               drawLeftSoftKey(false);
            }
            // carStates 1: hovering draws frame 33 and a release replays -555, except while
            // buyDialogShown.
            if (carStates[selectedRows[activeIndex]] == 1) {
               if (GameState.isPointInArea(180, 190, 50, 50) && !buyDialogShown) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 33, 180, 190, 0);
                  if (pointerUp) {
                     keyPressed(-555);
                     keyReleased(-555);
                     GameState.sprites[47].drawFrame(GameState.graphics, 32, 180, 190, 0);
                  }
               }
            } else if (carStates[selectedRows[activeIndex]] != 0 && GameState.isPointInArea(180, 190, 50, 50)) {
               // Other nonzero values: hovering highlights row 0 and draws frame 35; a
               // release replays -555, then plays sound 16.
               selectedRows[0] = 0;
               GameState.sprites[47].drawFrame(GameState.graphics, 35, 180, 190, 0);
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
                  try {
                     if (hasSound && !Resources.isPlaying(0)) {
                        Resources.playSound(16, 0, 1);
                     }
                  }
                  catch (Exception exception) {
                  }
               }
               dirtyFlags[0] = true;
            }
            // While enteringState, the item cursor is held on the committed item.
            if (enteringState) {
               GameState.selectedRows[activeIndex] = raceChoices[0];
            }
            // Commit is offered for a different item whose carStates value is neither 0 nor
            // 1, or for the committed item when its stored swatch differs from the cursor, and
            // only while lockTimer is 0.
            if (raceChoices[0] != (byte)selectedRows[activeIndex] && carStates[selectedRows[activeIndex]] != 0 && carStates[selectedRows[activeIndex]] != 1 && lockTimer == 0) {
               if (GameState.isPointInArea(180, 290, 60, 30)) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX + 2, Layout.softKeyY, 0);
                  if (pointerUp) {
                     try {
                        if (hasSound && !Resources.isPlaying(0)) {
                           Resources.playSound(16, 0, 1);
                        }
                     }
                     catch (Exception exception) {
                     }
                     // On release the item becomes raceChoices[0] and its carParts column
                     // 0 takes the swatch cursor. The state is then saved, with failures
                     // ignored, the right key is enabled, and MenuScreens.openMenuItem(0)
                     // runs.
                     raceChoices[0] = (byte)selectedRows[activeIndex];
                     carParts[selectedRows[activeIndex]][0] = (byte)selectedRows[activeIndex + 1];
                     try {
                        saveState();
                     }
                     catch (Exception exception) {
                     }
                     hasRightButton = true;
                     MenuScreens.openMenuItem(0);
                  }
               } else if (!enteringState) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX + 2, Layout.softKeyY, 0);
               }
            } else if (raceChoices[0] == (byte)selectedRows[activeIndex] && carParts[raceChoices[0]][0] != (byte)selectedRows[activeIndex + 1] && lockTimer == 0) {
               if (GameState.isPointInArea(180, 290, 60, 30)) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX + 2, Layout.softKeyY, 0);
                  if (pointerUp) {
                     try {
                        if (hasSound && !Resources.isPlaying(0)) {
                           Resources.playSound(16, 0, 1);
                        }
                     }
                     catch (Exception exception) {
                     }
                     raceChoices[0] = (byte)selectedRows[activeIndex];
                     carParts[selectedRows[activeIndex]][0] = (byte)selectedRows[activeIndex + 1];
                     try {
                        saveState();
                     }
                     catch (Exception exception) {
                     }
                     hasRightButton = true;
                     MenuScreens.openMenuItem(0);
                  }
               } else if (!enteringState) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX + 2, Layout.softKeyY, 0);
               }
            }
            handleSoftKeys(Layout.detailLeft + 20 + 20, Layout.detailRight + 20 - 40, Layout.detailTextY + Layout.detailTextHeight + 15);
            int optionY = Layout.swatchY;
            // Swatches are stacked from swatchY, swatchSpacing + 1 apart. Each hit area is
            // twice swatchSize wide and 6 taller, starting half a swatch to the left. The loop
            // never breaks, so where areas overlap the lower swatch wins.
            for (int index = 0; index < carColors[selectedRows[activeIndex]].length; ++index) {
               if (GameState.isPointInArea(Layout.swatchX - (Layout.swatchSize >> 1), optionY - 3, Layout.swatchSize << 1, Layout.swatchSize + 6)) {
                  selectedRows[activeIndex + 1] = index;
                  // A release previews the item and plays sound 14; the swatch is written to
                  // carParts only when the next level's dirty flag is already set.
                  if (pointerUp) {
                     dirtyFlags[activeIndex] = true;
                     MenuScreens.releaseCarPalettes(selectedRows[activeIndex]);
                     try {
                        if (confirmSound && !Resources.isPlaying(0)) {
                           Resources.playSound(14, 0, 1);
                        }
                     }
                     catch (Exception exception) {
                     }
                     if (dirtyFlags[activeIndex + 1]) {
                        carParts[selectedRows[activeIndex]][0] = (byte)selectedRows[activeIndex + 1];
                        dirtyFlags[activeIndex] = true;
                     }
                  }
               }
               optionY += Layout.swatchSpacing + 1;
            }
            break;
         }
         // Screen 29 keeps both soft keys hidden.
         case 29: {
            hasRightButton = false;
            backEnabled = false;
            break;
         }
         // Turn-by-turn choice: commit keys, per-turn arrows, and saving the chosen row into
         // carParts.
         case 30: {
            if (partCategory != categoryIconFrames.length && !stateChangePending) {
               // For turns after 1 the commit key appears when the partStates entry for this
               // turn, row and side is neither 0 nor 1 and the row is not already stored.
               // This key acts on pointerDown rather than release, storing the row and
               // saving.
               if (partStates[partCategory][selectedRows[activeIndex]][raceChoices[0]] != 0 && partStates[partCategory][selectedRows[activeIndex]][raceChoices[0]] != 1 && carParts[raceChoices[0]][partCategory] != selectedRows[activeIndex] && partCategory > 1) {
                  if (GameState.isPointInArea(180, 290, 60, 30)) {
                     GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                     if (pointerDown) {
                        carParts[raceChoices[0]][partCategory] = (byte)selectedRows[activeIndex];
                        dirtyFlags[activeIndex] = true;
                        try {
                           saveState();
                        }
                        catch (Exception exception) {
                        }
                        try {
                           if (hasSound && !Resources.isPlaying(0)) {
                              Resources.playSound(16, 0, 1);
                           }
                        }
                        catch (Exception exception) {
                        }
                     }
                  } else if (partCategory > 1) {
                     GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                  }
               }
               // Turns 0 and 1 offer the commit key whenever the cursor is off lastCommittedRow. A
               // press stores the row in column 0 or 1, remembers it in lastCommittedRow, saves and
               // previews it; a saveState exception also skips the preview.
               if (GameState.partCategory == 0) {
                  if ((byte)selectedRows[activeIndex] != lastCommittedRow && !enteringState) {
                     if (GameState.isPointInArea(180, 290, 60, 30)) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                        if (pointerDown) {
                           int index = selectedRows[activeIndex];
                           carParts[raceChoices[0]][0] = (byte)index;
                           lastCommittedRow = (byte)index;
                           try {
                              saveState();
                              MenuScreens.releaseCarPalettes(selectedRows[activeIndex]);
                           }
                           catch (Exception exception) {
                           }
                           dirtyFlags[activeIndex] = true;
                           try {
                              if (hasSound && !Resources.isPlaying(0)) {
                                 Resources.playSound(16, 0, 1);
                              }
                           }
                           catch (Exception exception) {
                           }
                        }
                     } else {
                        GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                     }
                  }
               }
               if (GameState.partCategory == 1) {
                  if ((byte)selectedRows[activeIndex] != lastCommittedRow && !enteringState) {
                     if (GameState.isPointInArea(180, 290, 60, 30)) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                        if (pointerDown) {
                           int index = selectedRows[activeIndex];
                           carParts[raceChoices[0]][1] = (byte)index;
                           lastCommittedRow = (byte)index;
                           try {
                              saveState();
                              MenuScreens.releaseCarPalettes(selectedRows[activeIndex]);
                           }
                           catch (Exception exception) {
                           }
                           dirtyFlags[activeIndex] = true;
                           try {
                              if (hasSound && !Resources.isPlaying(0)) {
                                 Resources.playSound(16, 0, 1);
                              }
                           }
                           catch (Exception exception) {
                           }
                        }
                     } else {
                        GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                     }
                  }
               }
            }
            // Arrow icons at x 10 and 213 show pressed frames while leftArrowTouched or
            // rightArrowTouched is set; screen 48 sets those flags.
            if (!buyDialogShown && !enteringState) {
               if (GameState.leftArrowTouched) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 10, 10, Layout.arrowRowY, 0);
               } else {
                  GameState.sprites[47].drawFrame(GameState.graphics, 9, 10, Layout.arrowRowY, 0);
               }
               if (GameState.rightArrowTouched) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 12, 213, Layout.arrowRowY, 0);
               } else {
                  GameState.sprites[47].drawFrame(GameState.graphics, 11, 213, Layout.arrowRowY, 0);
               }
            }
            // previousState 25 replays -555 on every frame this screen runs.
            if (previousState == 25) {
               keyPressed(-555);
               keyReleased(-555);
            }
            if (!buyDialogShown) {
               handleSoftKeys(20, 223, Layout.arrowRowY + 13);
            }
            // Turns 0 and 1 use arrows above and below the selector, replaying -111 and -222
            // on release; both are hidden on turn 0 when raceChoices[0] is 3.
            if (partCategory == 0 || partCategory == 1) {
               if ((raceChoices[0] != 3 || GameState.partCategory != 0) && !enteringState) {
                  if (!buyDialogShown && GameState.isPointInArea(95, Layout.selectorY - 8, 50, 15)) {
                     GameState.sprites[47].drawFrame(GameState.graphics, 20, Layout.selectorCenterX, Layout.selectorY + 2, 2);
                     if (pointerUp) {
                        keyPressed(-111);
                        keyReleased(-111);
                     }
                  } else {
                     GameState.sprites[47].drawFrame(GameState.graphics, 19, Layout.selectorCenterX, Layout.selectorY + 2, 2);
                  }
                  if (!buyDialogShown && GameState.isPointInArea(95, Layout.selectorY + 15 + Layout.selectorHeight, 50, 15)) {
                     GameState.sprites[47].drawFrame(GameState.graphics, 20, Layout.selectorCenterX, Layout.selectorY + 15 + Layout.selectorHeight, 0);
                     if (pointerUp) {
                        keyPressed(-222);
                        keyReleased(-222);
                     }
                  } else {
                     GameState.sprites[47].drawFrame(GameState.graphics, 19, Layout.selectorCenterX, Layout.selectorY + 15 + Layout.selectorHeight, 0);
                  }
               }
            } else if (partCategory != 9 && !buyDialogShown) {
               // Later turns other than 9 use 25 by 50 arrow areas to the left and right of
               // the selector.
               if (GameState.isPointInArea(Layout.selectorX - 25, Layout.selectorY, 25, 50)) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 16, Layout.selectorX - 20, Layout.selectorY + (Layout.selectorHeight >> 1) - 6, 0);
                  if (pointerUp) {
                     keyPressed(-111);
                     keyReleased(-111);
                  }
               } else if (!buyDialogShown) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.selectorX - 20, Layout.selectorY + (Layout.selectorHeight >> 1) - 6, 0);
               }
               if (GameState.isPointInArea(Layout.selectorX + Layout.selectorWidth, Layout.selectorY, 25, 50)) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 16, Layout.selectorX + 20 + Layout.selectorWidth, Layout.selectorY + (Layout.selectorHeight >> 1) - 6, 1);
                  if (pointerUp) {
                     keyPressed(-222);
                     keyReleased(-222);
                  }
               } else if (!buyDialogShown) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.selectorX + 20 + Layout.selectorWidth, Layout.selectorY + (Layout.selectorHeight >> 1) - 6, 1);
               }
            }
            // When either level changed, turns 0 and 1 also write the cursor row into
            // carParts and save, so moving the cursor stores the choice without a commit.
            if (!dirtyFlags[activeIndex] && !dirtyFlags[activeIndex + 1]) break;
            int index = selectedRows[activeIndex];
            if (GameState.partCategory == 0) {
               carParts[raceChoices[0]][0] = (byte)index;
               try {
                  saveState();
               }
               catch (Exception exception) {
               }
               break;
            }
            if (GameState.partCategory != 1) break;
            carParts[raceChoices[0]][1] = (byte)index;
            try {
               saveState();
               break;
            }
            catch (Exception exception) {
            }
            break;
         }
         case 31: {
            handleSoftKeys(Layout.creditsLeft + 30, Layout.creditsRight - 35, Layout.creditsTextY + Layout.panelTextHeight);
            break;
         }
         // Cards cardSpacing apart, each a 48 by 74 area centred on its x; hovering alone
         // selects.
         case 33: {
            int index = 0;
            while (index < prices.length) {
               if (!GameState.isPointInArea(Layout.cardX + Layout.cardSpacing * index - 24, Layout.cardY - 24, 48, 74)) {
                  ++index;
                  continue;
               }
               selectedRows[activeIndex] = index;
               dirtyFlags[activeIndex] = true;
               break;
            }
            break;
         }
         // Side-by-side pair on level 2 using the screen 14 arithmetic. A miss on button 0
         // clears the highlight before button 1 is tested, so hovering button 1 still ends with
         // it highlighted.
         case 34: {
            int index = 0;
            while (index < 2) {
               if (GameState.isPointInArea(120 + (index - 1) * (60 + (Layout.buttonGap >> 1)) + index * (Layout.buttonGap >> 1), Layout.confirmY - 25, 60, 26)) {
                  if (pointerUp) {
                     keyPressed(-555);
                     keyReleased(-555);
                  }
                  selectedRows[2] = index;
                  dirtyFlags[2] = true;
                  break;
               }
               if (dragging || pointerDown || pointerUp) {
                  selectedRows[2] = -1;
                  dirtyFlags[2] = true;
               }
               ++index;
            }
            break;
         }
         // A release over the right soft key area plays sound 16 when channel 0 is idle, then
         // replays -555.
         case 36: {
            if (!GameState.isPointInArea(180, 290, 60, 30) || !pointerUp) break;
            try {
               if (hasSound && !Resources.isPlaying(0)) {
                  Resources.playSound(16, 0, 1);
               }
            }
            catch (Exception exception) {
            }
            keyPressed(-555);
            keyReleased(-555);
            break;
         }
         // Page arrows: a release over the 40 by 40 area at x 10 replays -111, and over the one
         // at x 190 replays -222.
         case 39: {
            if (GameState.isPointInArea(10, Layout.pageArrowY - 10, 40, 40) && pointerUp) {
               keyPressed(-111);
               keyReleased(-111);
            }
            if (!GameState.isPointInArea(190, Layout.pageArrowY - 10, 40, 40) || !pointerUp) break;
            keyPressed(-222);
            keyReleased(-222);
            break;
         }
         // Two columns of three rows below the header: the left column yields rows 0 to 2 and
         // the right rows 3 to 5.
         case 45: {
            if ((pointerDown || dragging || pointerUp) && selectedRows[0] != -1 || justResumed) {
               GameState.selectedRows[0] = -1;
               dirtyFlags[0] = true;
            }
            int top;
            // top is 27 + headerHeight + 15, and the first row adds lineHeight + lineGap; each
            // hit area starts 12 below the row y. Example: headerHeight 20, lineHeight 16 and
            // lineGap 4 give rowY 82 and 98, tested from 94 and 110.
            int rowY = (top = 27 + (TextMetrics.headerHeight + 15)) + (TextMetrics.lineHeight + TextMetrics.lineGap);
            for (int index = 0; index < 3; ++index) {
               if (GameState.isPointInArea(15, rowY + 12, 97, 26)) {
                  selectedRows[0] = index;
                  if (pointerUp) {
                     // Row 0 acts only while justResumed is clear, and also clears the drag start
                     // and plays sound 15; other rows replay -555 regardless of justResumed.
                     if (selectedRows[0] == 0) {
                        if (!justResumed) {
                           keyPressed(-555);
                           keyReleased(-555);
                           clearDragStart();
                           try {
                              if (hasSound && !Resources.isPlaying(0)) {
                                 Resources.playSound(15, 0, 1);
                              }
                           }
                           catch (Exception exception) {}
                        }
                     } else {
                        keyPressed(-555);
                        keyReleased(-555);
                     }
                  }
                  dirtyFlags[0] = true;
               }
               if (GameState.isPointInArea(128, rowY + 12, 97, 26)) {
                  selectedRows[0] = index + 3;
                  if (pointerUp) {
                     keyPressed(-555);
                     keyReleased(-555);
                  }
                  dirtyFlags[0] = true;
               }
               rowY += TextMetrics.lineHeight;
            }
            break;
         }
         // Two choices: stacked 180-wide rows when moreGamesPrompt is set, otherwise the
         // side-by-side pair at the popup's bottom; both loops keep testing after a hit.
         case 46: {
            if (screenId == 46 && moreGamesStatus.indexOf("ON") != -1) {
               backEnabled = true;
            }
            if ((pointerDown || dragging || pointerUp) && selectedRows[1] != -1 || justResumed) {
               GameState.selectedRows[1] = -1;
               dirtyFlags[1] = true;
            }
            for (int index = 0; index < 2; ++index) {
               if (moreGamesPrompt) {
                  if (!GameState.isPointInArea(30, Layout.popupY + Layout.popupHeight - 40 + (Layout.menuRowHeight << 1) * index, 180, 26)) continue;
                  selectedRows[1] = index;
                  if (pointerUp) {
                     keyPressed(-555);
                     keyReleased(-555);
                  }
                  dirtyFlags[1] = true;
                  continue;
               }
               if (!GameState.isPointInArea(120 + (index - 1) * (60 + (Layout.buttonGap >> 1)) + index * (Layout.buttonGap >> 1), Layout.popupY + Layout.popupHeight - 25, 60, 26)) continue;
               selectedRows[1] = index;
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
               dirtyFlags[1] = true;
            }
            break;
         }
         // Side-by-side pair at the popup's bottom only.
         case 47: {
            if ((pointerDown || dragging || pointerUp) && selectedRows[1] != -1) {
               GameState.selectedRows[1] = -1;
               dirtyFlags[1] = true;
            }
            for (int index = 0; index < 2; ++index) {
               if (!GameState.isPointInArea(120 + (index - 1) * (60 + (Layout.buttonGap >> 1)) + index * (Layout.buttonGap >> 1), Layout.popupY + Layout.popupHeight - 25, 60, 26)) continue;
               selectedRows[1] = index;
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
               dirtyFlags[1] = true;
            }
            break;
         }
         // Two icons sized from frame 15 of the button sheet, each hit area twice the frame
         // size. Hovering sets rightArrowTouched or leftArrowTouched, and a release clears it and replays
         // -444 or -333.
         case 48: {
            int spriteH = GameState.sprites[47].getFrameHeight(15);
            int spriteW = GameState.sprites[47].getFrameWidth(15);
            if (GameState.isPointInArea(Layout.rightIconX - (spriteW << 1) + 5, Layout.iconRowY - (spriteH >> 1), spriteW << 1, spriteH << 1)) {
               GameState.rightArrowTouched = true;
               if (pointerUp) {
                  GameState.rightArrowTouched = false;
                  keyPressed(-444);
                  keyReleased(-444);
               }
            }
            if (!GameState.isPointInArea(Layout.leftIconX - (spriteW >> 1), Layout.iconRowY - (spriteH >> 1), spriteW << 1, spriteH << 1)) break;
            GameState.leftArrowTouched = true;
            if (!pointerUp) break;
            GameState.leftArrowTouched = false;
            keyPressed(-333);
            keyReleased(-333);
            break;
         }
         // Screens 49, 50 and 52 are driven entirely by updateRaceTouchControls.
         case 49: {
            updateRaceTouchControls();
            break;
         }
         case 50: {
            updateRaceTouchControls();
            break;
         }
         case 52: {
            updateRaceTouchControls();
            break;
         }
         // A release anywhere replays -555.
         case 55: {
            if (!GameState.isPointInArea(0, 0, 240, 320) || !pointerUp) break;
            keyPressed(-555);
            keyReleased(-555);
            break;
         }
         case 56: {
            if (!GameState.isPointInArea(0, 0, 240, 320) || !pointerUp) break;
            keyPressed(-555);
            keyReleased(-555);
            break;
         }
         // Four rows, each tested from 71 above languageListY + index * languageRowHeight.
         case 58: {
            backEnabled = true;
            if ((pointerDown || dragging || pointerUp) && selectedRows[0] != -1) {
               GameState.selectedRows[1] = -1;
               dirtyFlags[1] = true;
            }
            int index = 0;
            while (index < helpMenuItems.length) {
               if (!GameState.isPointInArea(39, Layout.languageListY + index * Layout.languageRowHeight - 14 - 57, 162, 26)) {
                  ++index;
                  continue;
               }
               selectedRows[1] = index;
               dirtyFlags[1] = true;
               if (!pointerUp) break;
               keyPressed(-555);
               keyReleased(-555);
               break;
            }
            break;
         }
         // With frameActive, updateRaceTouchControls handles input. Otherwise a pause button is
         // shown, and a hit ends the case at once, so the tap is not also replayed as -555.
         case 59: {
            if (frameActive) {
               updateRaceTouchControls();
            } else if (GameState.isPointInArea(Layout.pauseButtonX, Layout.pauseButtonY, 36, 35)) {
               GameState.sprites[25].drawFrame(GameState.graphics, 28, Layout.pauseButtonX, Layout.pauseButtonY, 0);
               if (pointerUp) {
                  keyPressed(-777);
                  keyReleased(-777);
                  GameState.sprites[25].drawFrame(GameState.graphics, 27, Layout.pauseButtonX, Layout.pauseButtonY, 0);
               }
               break;
            }
            // While frameActive holds and tutorialStage is at least 8, swallowNextRelease is set and taps
            // are ignored. Afterwards the first release only clears swallowNextRelease, and later
            // releases anywhere replay -555.
            if (tutorialStage >= 8 && frameActive) {
               swallowNextRelease = true;
               break;
            }
            if (!GameState.isPointInArea(0, 0, 240, 320)) break;
            if (!swallowNextRelease) {
               if (!pointerUp) break;
               keyPressed(-555);
               keyReleased(-555);
               break;
            }
            if (pointerUp) {
               if (!swallowNextRelease) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
               swallowNextRelease = false;
            }
            break;
         }
         // Side-by-side pair 17 above confirmY.
         case 60: {
            if ((pointerDown || dragging || pointerUp) && selectedRows[1] != -1) {
               GameState.selectedRows[1] = -1;
               dirtyFlags[1] = true;
            }
            if (GameState.isPointInArea(120 + -1 * (60 + (Layout.buttonGap >> 1)) + 0 * (Layout.buttonGap >> 1), Layout.confirmY - 25 + 8, 60, 26)) {
               if (pointerUp) {
                  keyPressed(-555);
                  keyReleased(-555);
               }
               selectedRows[1] = 0;
            }
            if (!GameState.isPointInArea(120 + 0 * (60 + (Layout.buttonGap >> 1)) + 1 * (Layout.buttonGap >> 1), Layout.confirmY - 25 + 8, 60, 26)) break;
            if (pointerUp) {
               keyPressed(-555);
               keyReleased(-555);
            }
            selectedRows[1] = 1;
            break;
         }
         // The y passed on scales with Layout.scale: at scale 1.5 the added offset is (int)
         // 37.5 = 37.
         case 61: {
            int offset = (int)(Layout.scale * 25.0f);
            handleSoftKeys(Layout.panelLeft + 65, Layout.panelRight - 45, Layout.panelTextY + Layout.panelTextHeight + offset);
            break;
         }
         // Same tab rectangles as screen 26, but a tab is chosen only on release, and the
         // stored row adds slotWindowStart.
         case 62: {
            for (int index = 0; index < 5; ++index) {
               if (!GameState.isPointInArea(4 + Layout.tabStartX - (Layout.tabWidth >> 1) + index * Layout.tabWidth + 1, Layout.tabY, Layout.tabWidth - 2, 30) || !pointerUp) continue;
               selectedRows[activeIndex] = index + slotWindowStart;
               dirtyFlags[activeIndex] = true;
               break;
            }
            handleSoftKeys(Layout.tabMargin + 8, 240 - Layout.tabMargin - 10, 130);
            break;
         }
         // Like screen 27 without the commit soft key: the button also needs lockTimer at 0,
         // and swatches act on hover in exact swatchSize squares, swatchSpacing apart.
         case 63: {
            if (buyDialogShown && cursorY == 0) {
               drawLeftSoftKey(false);
            }
            if (carStates[selectedRows[activeIndex]] == 1 && lockTimer == 0) {
               if (GameState.isPointInArea(180, 190, 50, 50) && !buyDialogShown) {
                  GameState.sprites[47].drawFrame(GameState.graphics, 33, 180, 190, 0);
                  if (pointerUp) {
                     keyPressed(-555);
                     keyReleased(-555);
                     GameState.sprites[47].drawFrame(GameState.graphics, 32, 180, 190, 0);
                  }
               }
            }
            handleSoftKeys(Layout.detailLeft + 45, Layout.detailRight - 20, Layout.detailTextY + Layout.detailTextHeight + 5);
            int optionY = Layout.swatchY;
            // No break here either, so the last swatch under the pointer wins.
            for (int index = 0; index < carColors[selectedRows[activeIndex]].length; ++index) {
               if (GameState.isPointInArea(Layout.swatchX, optionY, Layout.swatchSize, Layout.swatchSize)) {
                  selectedRows[activeIndex + 1] = index;
                  dirtyFlags[activeIndex] = true;
                  MenuScreens.releaseCarPalettes(selectedRows[activeIndex]);
                  // As on screen 27, the swatch reaches carParts only if the next level is
                  // already flagged.
                  if (dirtyFlags[activeIndex + 1]) {
                     carParts[selectedRows[activeIndex]][0] = (byte)selectedRows[activeIndex + 1];
                     dirtyFlags[activeIndex] = true;
                  }
               }
               optionY += Layout.swatchSpacing;
            }
            break;
         }
         // Two buttons. A release on the upper area goes to screen 65. The lower one draws a
         // highlighted panel with the LATER label while hovered; on release it goes to screen
         // 39, resets infoY and listTop2, and redraws the panel in its second colour set.
         case 66: {
            if (GameState.isPointInArea(35, 135, 170, 30) && pointerUp) {
               GameState.setState(65);
            }
            if (GameState.isPointInArea(60, 175, 120, 30)) {
               drawPanel(60, 175, 120, 30, 63, 178, 114, 24, 4785152, 11937057, 8974079);
               GameState.fontSheets[1].paletteIndex = 0;
               drawLabel("LATER", 0, 100, 185, 0);
               if (pointerUp) {
                  GameState.setState(39);
                  infoY = 0;
                  listTop2 = 0;
                  // The request goes through playSoundByRank, which can stop a sound of equal or
                  // higher rank instead of skipping while the channel is busy.
                  if (hasSound && rankTable2 == null) {
                     GameState.playSoundByRank(16, 0, 1);
                  }
                  drawPanel(60, 175, 120, 30, 63, 178, 114, 24, 0, 294843, 8974079);
                  GameState.fontSheets[1].paletteIndex = 0;
                  drawLabel("LATER", 0, 100, 185, 0);
               }
            }
            break;
         }
         default:
            break;
      }
      // Consumed here so a release is seen by one frame only.
      pointerUp = false;
      // Pointer bookkeeping resets only once no touch is in progress.
      if (!dragging && !pointerDown) {
         GameState.resetPointer();
      }
   }
}
