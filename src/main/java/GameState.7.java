/*
 * What is left of the touch and progress piece; its other members stand in GameState.java.
 * findUnfinishedLevel, currentLevel and currentChapter call GameState.6's cellStars. Nothing calls
 * checkAchievements, whose goals and flags (achievementGoals, achievements, totalStars,
 * unlockedAchievements) have no counterpart in GameState.java, or drawBlinkingHint, whose
 * Renderer.drawFrame has no five-argument counterpart.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    static final int[][] achievementGoals;
    static int totalStars;
    static int unlockedAchievements;
    static byte[] achievements;

    // Draws a blinking hint during the first half of every 512-frame cycle.
    public static void drawBlinkingHint(int x, int unusedY, int unusedZ) {
        // Example: frame 300 gives 300, which is above 255, so nothing is drawn that frame.
        if ((tickCounter & 0x1ffL) <= 255L) {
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
        for (int level = 0; level < rowCodes[chapter].length; level++) {
            if (rowCodes[chapter][level] >= 1 && cellStars(chapter, level) < 5) {
                found = level;
                break;
            }
        }
        return found;
    }

    /**
     * Picks the level to resume in the saved chapter: the first unlocked unplayed level, otherwise
     * the first unlocked level below 5 stars, otherwise 0. With selectedIndex 63 it returns
     * currentSide[2] directly.
     */
    static int currentLevel() {
        int chapter = currentSide[1];
        int level;
        if (selectedIndex != 63) {
            int row = chapter;
            int unplayed = -1;
            for (int column = 0; column < rowCodes[row].length; column++) {
                if (rowCodes[row][column] >= 1 && solvedMap[row][column] == -1) {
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
                    if (chapter >= levelCount) {
                        if ((level = findUnfinishedLevel(chapter = levelCount - 1)) == -1) {
                            level = 0;
                        }
                    } else {
                        // If the next chapter's first level is locked, the chapter steps back, and
                        // level 0 is still returned.
                        if (rowCodes[chapter][0] == 0) {
                            chapter--;
                        }
                        level = 0;
                    }
                    // Clearing the command makes the advance happen once; the chosen chapter is
                    // then saved back into currentSide[1].
                    lastKey = -1;
                    currentSide[1] = (byte) chapter;
                }
                return level;
            }
            // The command is also discarded when an unplayed level exists, so a pending 39 never
            // carries over to a later call.
            lastKey = -1;
            return level;
        }
        level = currentSide[2];
        return level;
    }

    /**
     * Returns currentSide[1] unless a search finds a better chapter. Whether any chapter is locked
     * decides which search runs, and it does not write the result back.
     */
    static int currentChapter() {
        int chapter = currentSide[1];
        int lockedCount = 0;
        for (int row = 0; row < levelCount; row++) {
            if (rowCodes[row][0] == 0) {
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
            rows: while (row < rowCodes.length) {
                int column = 0;
                while (true) {
                    if (column >= rowCodes[row].length) {
                        row++;
                        continue rows;
                    }
                    if (rowCodes[row][column] >= 1 && solvedMap[row][column] == -1) {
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
        // Same scan as above, but the test is the star count instead of solvedMap.
        allRows: while (row < rowCodes.length) {
            int column = 0;
            while (true) {
                if (column >= rowCodes[row].length) {
                    row++;
                    continue allRows;
                }
                if (rowCodes[row][column] >= 1 && cellStars(row, column) < 5) {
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

}
