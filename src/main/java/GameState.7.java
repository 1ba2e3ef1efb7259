/*
 * Runs a game canvas whose state lives in static fields. The pointer callbacks record touch
 * coordinates and flags, which isTouched and checkSoftButtons test later; taps on the two soft
 * buttons become the key codes -333 and -444. Progress is kept in levelUnlocked, levelResults and
 * saveData, and currentChapter and currentLevel use them to choose where play resumes, preferring
 * unplayed levels and then levels below 5 stars. checkAchievements compares totalStars with
 * achievementGoals, and rankFor maps a score to a rank through rankThresholds. drawCurve projects
 * a closed ring of 32 packed points through the shared graphics context.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    static final int[] mainMenuTextIds = {277, 279, 286, 289, 280};
    static final int[] infoTextIds = {403, 404, 405, 406, 407, 408, 409, 410, 411, 414, 415, 413, 412, 416};
    static final int chapterCount;
    static final int[][] chapterLayouts;
    static final int[][] chapterGoals;
    static final int levelsPerChapter;
    static final int[][] achievementGoals;
    static boolean muted;
    static Graphics graphics;
    /**
     * drawBlinkingHint tests the low 9 bits of this counter.
     */
    static long frameCounter;
    static int screenState;
    static int gameMode;
    static byte transitionStep;
    static boolean touchLocked;
    static Image bufferImage;
    static int language;
    /**
     * Index 1 holds the current chapter; index 2 holds the level that currentLevel returns when
     * gameMode is 63.
     */
    static byte[] saveData;
    static byte[][][] curveData;
    static boolean soundEnabled;
    static int totalStars;
    static int unlockedAchievements;
    /**
     * A value of -1 marks a level that has not been played; the chapter and level searches test
     * for it.
     */
    static byte[][] levelResults;
    static SpriteSheet[] sprites;
    static int lastCommand;
    static final int[] rankThresholds;
    /**
     * Values of 1 or more count as unlocked; a 0 in column 0 marks the whole chapter as locked.
     */
    static byte[][] levelUnlocked;
    static byte[] achievements;
    /**
     * Holds -256 after every release, once keyReleased has been sent for the previous value.
     */
    private static int heldKey;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    static boolean touchDown;
    static boolean touchReleased;
    private static boolean touchDragged;
    private long lastTouchTime;
    static boolean firstButtonHit;
    static boolean secondButtonHit;
    private static boolean scrollLeftActive;
    private static boolean scrollRightActive;

    // Draws the projected curve twice: a dark shadow offset by 3 pixels, then the bright line on top.
    static void drawCurve(int x, int y, int unusedA, int unusedB, int unusedC) {
        int prevX = 0;
        int prevY = 0;
        byte[] points = curveData[0][0];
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

    // Draws a blinking hint during the first half of every 512-frame cycle.
    public static void drawBlinkingHint(int x, int unusedY, int unusedZ) {
        // Example: frame 300 gives 300, which is above 255, so nothing is drawn that frame.
        if ((frameCounter & 0x1ffL) <= 255L) {
            sprites[0].paletteIndex = 4;
            sprites[0].paletteIndex = 1;
            // Frame 121 is drawn one pixel right, before frame 120 at x.
            Renderer.drawFrame(433, 0, 121, x + 1, 33);
            sprites[0].paletteIndex = 4;
            Renderer.drawFrame(433, 0, 120, x, 33);
        }
    }

    // Returns the first unlocked level of the chapter that has fewer than 5 stars, or -1.
    private static int findUnfinishedLevel(int chapter) {
        int found = -1;
        for (int level = 0; level < levelUnlocked[chapter].length; level++) {
            if (levelUnlocked[chapter][level] >= 1 && getLevelStars(chapter, level) < 5) {
                found = level;
                break;
            }
        }
        return found;
    }

    /**
     * Picks the level to resume in the saved chapter: the first unlocked unplayed level, otherwise
     * the first unlocked level below 5 stars, otherwise 0. In gameMode 63 it returns saveData[2]
     * directly.
     */
    static int currentLevel() {
        int chapter = saveData[1];
        int level;
        if (gameMode != 63) {
            int row = chapter;
            int unplayed = -1;
            for (int column = 0; column < levelUnlocked[row].length; column++) {
                if (levelUnlocked[row][column] >= 1 && levelResults[row][column] == -1) {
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
                if (lastCommand == 39) {
                    chapter++;
                    if (chapter >= chapterCount) {
                        if ((level = findUnfinishedLevel(chapter = chapterCount - 1)) == -1) {
                            level = 0;
                        }
                    } else {
                        // If the next chapter's first level is locked, the chapter steps back, and
                        // level 0 is still returned.
                        if (levelUnlocked[chapter][0] == 0) {
                            chapter--;
                        }
                        level = 0;
                    }
                    // Clearing the command makes the advance happen once; the chosen chapter is
                    // then saved back into saveData[1].
                    lastCommand = -1;
                    saveData[1] = (byte) chapter;
                }
                return level;
            }
            // The command is also discarded when an unplayed level exists, so a pending 39 never
            // carries over to a later call.
            lastCommand = -1;
            return level;
        }
        level = saveData[2];
        return level;
    }

    /**
     * Returns saveData[1] unless a search finds a better chapter. Whether any chapter is locked
     * decides which search runs, and it does not write the result back.
     */
    static int currentChapter() {
        int chapter = saveData[1];
        int lockedCount = 0;
        for (int row = 0; row < chapterCount; row++) {
            if (levelUnlocked[row][0] == 0) {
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
            rows: while (row < levelUnlocked.length) {
                int column = 0;
                while (true) {
                    if (column >= levelUnlocked[row].length) {
                        row++;
                        continue rows;
                    }
                    if (levelUnlocked[row][column] >= 1 && levelResults[row][column] == -1) {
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
        // Same scan as above, but the test is the star count instead of levelResults.
        allRows: while (row < levelUnlocked.length) {
            int column = 0;
            while (true) {
                if (column >= levelUnlocked[row].length) {
                    row++;
                    continue allRows;
                }
                if (levelUnlocked[row][column] >= 1 && getLevelStars(row, column) < 5) {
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
     * Language -1 and 0 both load English; values outside -1 to 8 load nothing, and load failures
     * are ignored.
     */
    public static void loadLanguage() {
        try {
            if (language == 0 || language == -1) {
                Resources.loadStrings("/2_EN");
            }
            if (language == 1) {
                Resources.loadStrings("/2_FR");
            }
            if (language == 3) {
                Resources.loadStrings("/2_IT");
            }
            if (language == 2) {
                Resources.loadStrings("/2_DE");
            }
            if (language == 4) {
                Resources.loadStrings("/2_SP");
            }
            if (language == 5) {
                Resources.loadStrings("/2_PT");
            }
            if (language == 6) {
                Resources.loadStrings("/2_RU");
            }
            if (language == 7) {
                Resources.loadStrings("/2_TR");
            }
            if (language == 8) {
                Resources.loadStrings("/2_BR");
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Unlocks every achievement whose star goal has been reached and announces it.
    static void checkAchievements() {
        // Each achievement can fire only once because its flag is set to 1 before the popup is
        // shown.
        for (int index = 0; index < achievements.length; index++) {
            if (achievements[index] == 0 && totalStars >= achievementGoals[index][1]) {
                achievements[index] = 1;
                Popup.show(2, index);
                // Achievement 0 still unlocks and shows its popup, but it is not counted in
                // unlockedAchievements.
                if (index != 0) {
                    unlockedAchievements++;
                }
            }
        }
    }

    /**
     * Returns the first index from 1 to 29 whose threshold is above score, or 30 if score reaches
     * all of them; rankThresholds[0] is never checked. Example: a score below rankThresholds[1]
     * gives rank 1.
     */
    static int rankFor(int score) {
        int rank = 30;
        for (int index = 1; index < 30; index++) {
            if (score < rankThresholds[index]) {
                rank = index;
                break;
            }
        }
        return rank;
    }

    protected final void pointerPressed(int x, int y) {
        if (screenState == 49 || screenState == 59) {
            dragX = x;
            dragY = y;
        }
        if (screenState == 6) {
            MapView.pointerPressed(x, y);
        }
        // pointerReleased also sets lastTouchTime, so the 500 ms gap is measured from the previous
        // release; an ignored tap still refreshes the timestamp.
        long previousTime = this.lastTouchTime;
        this.lastTouchTime = System.currentTimeMillis();
        // On screens 36 to 39 a second tap within 500 ms is ignored.
        if (screenState != 36 && screenState != 37 && screenState != 38 && screenState != 39 || this.lastTouchTime - previousTime >= 500L) {
            touchX = x;
            touchY = y;
            touchDown = true;
            touchDragged = false;
            touchReleased = false;
            return;
        }
    }

    protected final void pointerReleased(int x, int y) {
        lastTouchTime = System.currentTimeMillis();
        if (screenState == 6) {
            MapView.pointerReleased(x, y);
        }
        if (screenState == 49 || screenState == 59) {
            dragX = -1;
            dragY = -1;
        }
        // Releases any key that a touch was holding, then stores -256 so a repeated release sends
        // no stale key.
        keyReleased(heldKey);
        heldKey = -256;
        touchDown = false;
        touchDragged = false;
        // touchX and touchY are left as they were, so checkSoftButtons can still hit-test where
        // the finger lifted while touchReleased is set.
        touchReleased = true;
        scrollRightActive = false;
        scrollLeftActive = false;
    }

    protected final void pointerDragged(int x, int y) {
        if (screenState == 6) {
            MapView.pointerDragged(x, y);
        }
        touchDragged = true;
        // Only screen 49 tracks the drag; screen 59 keeps its press position until release.
        if (screenState == 49) {
            dragX = x;
            dragY = y;
        }
        touchX = x;
        touchY = y;
    }

    // Checks the two on-screen buttons centred at firstX and secondX and sends key -333 or -444 when tapped.
    private void checkSoftButtons(int firstX, int secondX, int y) {
        // The 35 by 40 box starts 17 pixels left of and 20 above the given centre. Holding the
        // finger there only sets the hit flag; the key is sent when touchReleased is set.
        if (isTouched(firstX - 17, y - 20, 35, 40)) {
            firstButtonHit = true;
            if (touchReleased) {
                if (!muted) {
                    try {
                        // Sound is skipped if channel 0 is still playing, and a sound failure is
                        // swallowed so the key is still sent.
                        if (soundEnabled && !Resources.isPlaying(0)) {
                            Resources.playSound(14, 0, 1);
                        }
                    } catch (Exception e) {}
                }
                keyPressed(-333);
                keyReleased(-333);
            }
        } else {
            firstButtonHit = false;
        }
        if (isTouched(secondX - 17, y - 20, 35, 40)) {
            secondButtonHit = true;
            if (touchReleased) {
                if (!muted) {
                    try {
                        if (soundEnabled && !Resources.isPlaying(0)) {
                            Resources.playSound(14, 0, 1);
                        }
                    } catch (Exception e) {}
                }
                keyPressed(-444);
                keyReleased(-444);
                return;
            }
        } else {
            secondButtonHit = false;
        }
    }

    /**
     * Coordinates of -1 fall outside any box whose origin is 0 or more.
     */
    private static void resetTouch() {
        touchX = -1;
        touchY = -1;
    }

    /**
     * Edges are inclusive, so a box covers width + 1 by height + 1 pixels. Screen 45 ignores
     * touchLocked; on other screens a lock makes every test fail.
     */
    public static boolean isTouched(int x, int y, int width, int height) {
        if (screenState == 45) {
            if (x <= touchX && touchX <= x + width && y <= touchY && touchY <= y + height) {
                return true;
            }
            return false;
        }
        if (!touchLocked) {
            if (x <= touchX && touchX <= x + width && y <= touchY && touchY <= y + height) {
                return true;
            }
            return false;
        }
        return false;
    }
}
