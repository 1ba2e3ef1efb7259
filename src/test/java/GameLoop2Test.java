import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** GameLoop2's career rules: the rank follows the point tiers, and buying a car, saved and loaded. */
public class GameLoop2Test {

    @Test
    public void rankFollowsPointTiersAndBarFillsWithinRank() {
        // A new rank also opens the parts it reaches (GameLoop.loadParts reads their ranks).
        Resources.openPack("/0");
        GameLoop.loadGameData();
        // As the menu loader's phase 3 allocates it before phase 31 reads the parts.
        GameState.upgradeLevels = new int[6];
        GameLoop.loadParts();
        GameState.rank = 0;
        // pointTiers[3] = 40000 <= 45000 < pointTiers[4] = 60000: rank 4, a quarter of its bar.
        GameState.points = 45000;
        GameLoop2.updateProgress();
        assertEquals(4, GameState.rank);
        assertTrue(GameState.rankChanged);
        assertEquals(36, GameState.progressBar);
        // Reaching a tier exactly starts the next rank with an empty bar.
        GameState.points = 60000;
        GameLoop2.updateProgress();
        assertEquals(5, GameState.rank);
        assertEquals(0, GameState.progressBar);
    }

    @Test
    public void buyingACarTakesItsPriceOnlyWithEnoughMoneyAndSurvivesSaveAndLoad() throws Exception {
        GameStartTest.startPaused();
        try {
            // The car screen (27) on car 1, buyable (carStates 1) at carTable[1][7] = 60000,
            // with the buy question open and its "yes" pressed.
            GameState.graphics = Image.createImage(240, 320).getGraphics();
            GameState.offscreenGraphics = (GameState.background = Image.createImage(240, 320)).getGraphics();
            Resources.loadStrings("/2_EN");
            Resources.openPack("/0");
            GameLoop.loadGameData();
            GameState.initGraphics();
            Resources.openPack("/4");
            GameLoop.createFont(0, 0);
            GameLoop.createFont(1, 1);
            for (int sprite : new int[] {8, 32, 44}) {
                GameState.loadSprite(sprite, false);
            }
            Resources.closePack();
            // No loader fills slot 47 (the soft-key sheet) yet; any sheet draws the keys.
            GameState.sprites[47] = GameState.sprites[44];
            GameState.enteringState = false;
            GameState.redrawAfterPurchase = false;
            GameState.activeIndex = 1;
            GameState.selectedRows = new int[4];
            GameState.selectedRows[1] = 1;
            GameState.dirtyFlags = new boolean[4];
            GameState.carParts = new byte[GameState.carModelCount][9];
            GameState.raceChoices = new byte[9];
            GameState.carStates[1] = 1;
            GameState.buyDialogShown = true;
            GameState.money = 59999;
            pressYes();
            GameLoop2.runPurchaseScreen();
            assertEquals(59999, GameState.money);
            assertEquals(1, GameState.carStates[1]);

            // The not-enough-money message closed on fire; the question is asked again.
            GameState.buyDialogShown = true;
            GameState.money = 70000;
            pressYes();
            GameLoop2.runPurchaseScreen();
            assertEquals(10000, GameState.money);
            assertEquals(2, GameState.carStates[1]);
            assertEquals(1, GameState.raceChoices[0]);

            // The purchase was saved: a load brings back the money, the car owned and in use.
            GameState.money = 0;
            GameState.carStates[1] = 1;
            GameState.raceChoices[0] = 0;
            GameState.loadState();
            assertEquals(10000, GameState.money);
            assertEquals(2, GameState.carStates[1]);
            assertEquals(1, GameState.raceChoices[0]);
        } finally {
            GameState.keyState[15] = 0;
            GameState.buyDialogShown = false;
            GameState.suspended = false;
        }
    }

    private static void pressYes() {
        GameState.keyState[15] = -1;
        GameState.pointerUp = true;
    }
}
