/*
 * Runs the game's canvas. A thread started in run() repaints about every 66 ms for as long as
 * screenId stays non-negative. Each paint() measures the elapsed time, hands the frame to
 * GameScreen.runFrame(), ages the key states and then calls updateScreen(). The key callbacks
 * write into keyState through FlowControl.mapKey, and only paint() advances those states, so input
 * is seen in whole frames. hideNotify() pauses through FlowControl, while showNotify() goes
 * through resume(), which resets the clocks so time spent away is not counted and starts any track
 * left pending in musicId.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One object serves as both the Canvas and the Runnable, so it drives the frame loop and also
 * receives paint and key events. Nearly all the state it touches is held in the static fields
 * below, where the rest of the game reads it too.
 */
public final class GameState extends Canvas implements Runnable {
    static final int[] softKeyCodes = {277, 279, 286, 289, 280};
    static final int[][] gridOffsets = {{0, 335, 4, 3, 5, 3, 4, 0, 3, 6, 1, 5}, {1, 336, 5, 1, 4, 3, 5, 0, 4, 3, 6, 5}, {2, 337, 3, 0, 1, 5, 0, 0, 3, 2, 1, 5}, {3, 338, 1, 4, 0, 4, 4, 0, 2, 4, 1, 6}, {4, 339, 3, 5, 0, 3, 2, 0, 2, 6, 4, 5}, {5, 340, 1, 2, 1, 2, 0, 0, 6, 3, 2, 5}, {0, 341, 2, 2, 1, 5, 3, 0, 1, 6, 3, 2}, {1, 342, 0, 1, 5, 2, 1, 0, 5, 4, 3, 1}};
    /**
     * The number of rows in gridOffsets, eight at present. cellState is sized from this, so adding
     * a row to gridOffsets also grows cellState.
     */
    static final int levelCount = gridOffsets.length;
    static final int[][] itemTable = {new int[]{0, 328, 1, 6, 0, 1, 2, 3, 4, 5, 6, 11, 1343231, 12, 2}, new int[]{1, 329, 5, 11, 0, 1, 2, 3, 4, 5, 6, 3, 12276576, 4, 4}, new int[]{2, 331, 3, 7, 0, 1, 2, 3, 4, 5, 6, 7, 5419502, 8, 3}, new int[]{3, 330, 4, 8, 0, 1, 2, 3, 4, 5, 6, 9, 10344191, 10, 0}, new int[]{4, 332, 0, 10, 0, 1, 2, 3, 4, 5, 6, 3, 5747199, 4, 1}, new int[]{5, 333, 2, 9, 0, 1, 2, 3, 4, 5, 6, 5, 7547074, 6, 5}};
    static final int[][] boardLayout = {new int[]{3, 330, 4, 8, 13, 0, 1, 2, 3, 4, 5, 6, 0, 3, 9, 10344191, 10}, new int[]{4, 332, 0, 10, 12, 0, 1, 2, 3, 4, 5, 6, 0, 4, 3, 5747199, 4}, new int[]{0, 328, 1, 6, 14, 0, 1, 2, 3, 4, 5, 6, 0, 0, 11, 1343231, 12}, new int[]{2, 331, 3, 7, 15, 0, 1, 2, 3, 4, 5, 6, 0, 2, 7, 5419502, 8}, new int[]{1, 329, 5, 11, 16, 0, 1, 2, 3, 4, 5, 6, 0, 1, 3, 12276576, 4}, new int[]{5, 333, 2, 9, 17, 0, 1, 2, 3, 4, 5, 6, 0, 5, 5, 7547074, 6}};
    static final int[][] bonusTable = {{351, 9, 410, 17612, 4471, 8, 169}, {352, 6, 411, 15614976, 5574912, 5, 172}, {355, 1, 412, 14492160, 158361, 0, 174}, {353, 4, 413, 7798988, 3342455, 3, 170}, {354, 23, 414, 48059, 21845, 22, 176}, {356, 11, 415, 13386752, 10031360, 10, 171}, {357, 27, 416, 4504320, 1127168, 26, 175}};
    /**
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
    static final byte[] animLengths = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 2, 3, 4, 4, 3, 4, 2, 3, 3, 2, 5, 2, 3, 2, 4, 3, 3, 5, 2};
    static Graphics graphics = null;
    private static long lastFrameTime;
    /**
     * A copy of keyState taken at the start of each frame's aging pass. Comparing the two arrays
     * shows whether a key changed during the last frame.
     */
    static byte[] keyPrevState;
    /**
     * Holds one slot per mapped key, 20 in all, created in the constructor. A value of 0 means up,
     * and a positive value counts the frames the key has been held, stopping at 126. A negative
     * value is a release that paint() sets back to 0 on the next frame.
     */
    static byte[] keyState;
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
    private static boolean interrupted = false;
    /**
     * The track to start once the canvas is shown again. resume() plays it and then sets it back
     * to -1, and -1 means no track is pending.
     */
    static int musicId = -1;
    private static String unlockPrompt = "Unlock it now With ";
    private static String instantAccessLabel = "INSTANT ACCESS";
    /**
     * run() leaves its loop as soon as this value goes negative.
     */
    static int screenId;
    static int selectedIndex;
    static int selectedItem;
    static int focusIndex;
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
     * Each frame copies this into inactive and then clears it, so inactive tells whether flashing
     * was set during the previous frame.
     */
    static boolean flashing;
    static Graphics backBuffer = null;
    static int[] scores = new int[3];
    static boolean confirmSound = false;
    static boolean hasSound = false;
    static boolean helpShown = false;
    static byte[] markers = new byte[2];
    static String[] infoLines = new String[2];
    public static String userType = "USER";
    static boolean bonusEnabled = false;
    static int[] levelStars = new int[kindCount];
    static int[][] highScores = new int[5][2];
    static int[] upgradeLevels = new int[3];
    static boolean tutorialDone = false;
    static boolean musicOn = true;
    static int buyMode = 0;
    static boolean adsEnabled = false;
    static boolean sfxOn = true;
    private static int[] triangleBuffer = new int[54];
    static final byte[] stateBuffer = new byte[30];
    static boolean notified = false;
    static final int[] priceTable = {0, 10, 25, 50, 350, 250, 400, 1000, 1500, 3000, 5000, 10000, 15000, 20000, 30000, 50000, 1, 2, 100};
    static boolean legacyDevice = false;
    static boolean smallScreen = false;
    static boolean slowDevice = false;
    private static String deviceModel = null;
    static final int[] keyMapping = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
    static boolean[] unlockedFlags = null;
    public static boolean hasLeftSoftKey = false;
    static boolean unlockLevel = false;
    private static int[] menuCoords = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
    private static int[][] directionMap = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}, {4, 5, 7, 8}, {0, 1, 2, 3}, {2, 3, 5, 6}, {7, 8, 4, 5}, {3, 2, 6}, {7, 8, 0, 1}};
    public static boolean clipSaved = false;
    private static int listEnd = 5;
    static boolean loadData = false;
    static boolean bonusCollected = false;
    static boolean levelWon = false;
    static boolean levelLost = false;
    static boolean shopOpen = false;
    static boolean creditsShown = false;
    static boolean menuMode = false;
    static boolean inputLocked = false;
    static boolean animating = false;
    static boolean pausedByCall = false;
    static boolean waitForExit = false;
    static int lastKey = -1;
    static int cursorX2 = 43;
    static int cursorY = -1;
    public static boolean confirmPending = false;
    public static boolean cheatUsed = false;
    static int[] itemCounts = new int[ItemCatalog.items.length];
    public static boolean rewardShown = false;
    static boolean exitRequested = false;
    static boolean buyPending = false;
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
    static String[][] itemGrid = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H"}, {"I", "J", "K", "L", "M", "N", "O", "P"}, {"Q", "R", "S", "T", "U", "V", "W", "X"}, {"Y", "Z", null, null, null, null, null, null}, {null, null, null, null, null, null, null, null}};
    static boolean itemChosen = false;
    public static String promptMsg = "";
    public static String helpText = "";
    public static boolean networkBusy = false;
    public static String errorText = "";
    public static String infoText = "";
    public static boolean compactLayout = false;
    public static boolean firstRun = true;
    public static boolean replayFlag = false;
    public static boolean redrawAll = false;
    public static int scoreBonus;
    public static int lives = 3;
    static boolean frozen = false;
    static final int[] levelThresholds = {0, 20, 40, 60, 80, 110, 140, 170, 210, 240, 290, 340, 390, 440, 490, 560, 630, 700, 770, 840, 900, 1000, 1100, 1200, 1300, 1450, 1700, 1950, 2200, 2500};
    static final int[] starThresholds = {5, 10, 16, 22, 30};
    static final int[][] rewardTable = {{50, 30, 15}, {40, 20, 10}, {40, 20, 10}, {40, 20, 10}, {40, 20, 10}, {50, 0, 0}, {40, 20, 10}};
    static final int[][] costTable = {{30000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}, {40000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}};
    static final int[][] costTable2 = {{0, 0, 0, 60, 80}, {110, 110, 110, 170, 210}, {240, 240, 240, 440, 490}, {560, 560, 560, 770, 770}, {840, 840, 840, 1000, 1100}, {1200, 1200, 1200, 1300, 1300}, {1450, 1450, 1450, 1700, 1950}, {2200, 2200, 2200, 2200, 2500}};
    static final int[] spriteOrder = {3, 6, 4, 7, 5, 8};
    /**
     * One row for each gridOffsets row, with five bytes per row.
     */
    static byte[][] cellState = new byte[levelCount][5];
    static byte[] tileBuffer = new byte[mapCount];
    static byte[] tileFlags = new byte[ItemCatalog.itemCount];
    static byte[][][] moveTable = new byte[9][4][mapCount];
    private static int buttonY = -256;
    private static int hudOffset = KeyMapper.lineHeight - 7;
    private static int lastX = -1;
    private static int lastY = -1;
    static boolean pointerDown = false;
    static boolean pointerUp = false;
    private static boolean dragging = false;
    private static int fontSize = 92;
    private static int layoutRow = 55;
    private static int layoutCol = 55;
    private static int holdMax = 3;
    static boolean isHighlighted = false;
    static boolean isSelected = false;
    private static int lastState = -1;
    public static boolean rewardClaimed = false;
    private static boolean rewardPending = false;
    private static boolean fireHeld = false;
    private static boolean altHeld = false;
    public static boolean rateDialog = false;
    public static boolean exitDialog = false;

    static {
        // Tables built here but never read.
        int[] bonusScores = {8000, 4000, 2000};
        int[] bonusTargets = {5000, 10000, 25000};
        int[][] upgradeCosts = {{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
    }

    GameState() {
        // Both key arrays get the 20 slots that the loops in paint() and keyPressed() walk. After
        // that the constructor enters state 1 through FlowControl, sets the three selection
        // indices to -1 and marks the screen dirty so the first frame draws everything.
        keyPrevState = new byte[20];
        keyState = new byte[20];
        FlowControl.setState(1);
        selectedIndex = -1;
        selectedItem = -1;
        focusIndex = -1;
        alertState = 0;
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
        FlowControl.pause();
    }

    public final void showNotify() {
        resume();
    }

    static void resume() {
        dirty = true;
        resumeFlag = true;
        FlowControl.prepare();
        // Both timestamps are reset to now, so the first frame after a pause sees a small
        // frameDelta rather than the whole time spent away.
        lastFrameTime = lastTickTime = System.currentTimeMillis();
        redrawAll = true;
        scoreBonus = 0;
        try {
            // Sound mode 0 is set only when screenId is below 45, equal to 58, or 61 and above.
            // Screens 45 to 60, other than 58, keep their current mode. Any failure is swallowed
            // so that a sound problem never stops the resume.
            if (screenId < 45 || screenId == 58 || screenId >= 61) {
                SoundPlayer.setMode(0);
            }
        } catch (Exception ex) {
        }
        paused2 = false;
        // The 50 ms sleep separates the player setup calls from playTrack. musicId is cleared only
        // after playTrack returns, so if any step throws, the track stays pending for the next
        // resume.
        if (musicId != -1) {
            try {
                SoundPlayer.setFlag(0);
                SoundPlayer.setStyle(0);
                Thread.currentThread();
                Thread.sleep(50L);
                SoundPlayer.playTrack(musicId, 0, 1);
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
                    GameScreen.runFrame();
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
                    keyPrevState[i] = keyState[i];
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
                inactive = flashing;
                flashing = false;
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
        buttonY = code;
        byte keyIndex = FlowControl.mapKey(code);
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
        byte keyIndex = FlowControl.mapKey(i);
        // Only a held key is negated. A key that is already released or cleared is left as it is,
        // so a duplicate release event changes nothing.
        if (keyState[keyIndex] > 0) {
            byte[] keys = keyState;
            keys[keyIndex] = (byte) -keys[keyIndex];
        }
    }

    static void changeState(int state, int item) {
        // The state is switched through FlowControl before selectedItem is stored, so callers pass
        // the item that belongs to the new state.
        FlowControl.setState(state);
        selectedItem = item;
    }
}
