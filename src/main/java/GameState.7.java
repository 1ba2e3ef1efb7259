/*
 * What is left of the touch and progress piece; its other members stand in GameState.java.
 * Nothing calls checkAchievements, whose goals and flags (achievementGoals, achievements,
 * totalStars, unlockedAchievements) have no counterpart in GameState.java, or drawBlinkingHint,
 * whose Renderer.drawFrame has no five-argument counterpart.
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
