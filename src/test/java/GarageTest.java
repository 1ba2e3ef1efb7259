import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The garage played through the real MIDlet: a part upgrade bought from the parts list. */
public class GarageTest {

    @Test
    public void upgradeBoughtTakesItsPriceAndRaisesTheStatTheBarShows() throws Exception {
        GameStartTest.startGame();
        GameStartTest.waitForState(11);
        for (int state : new int[] {14, 15, 16}) {
            GameStartTest.press(-5);
            GameStartTest.waitForState(state);
        }
        // New career (the second item), no tutorial: the career menu (22), whose third item is
        // the slot choice (29); two steps right is the engine (category 2), whose parts list (30)
        // has Stage 1 second, unlocked from rank 1 at 5000.
        Thread.sleep(1000);
        step(-2);
        step(-5);
        GameStartTest.waitForState(60);
        step(-5);
        GameStartTest.waitForState(22);
        step(-2);
        step(-2);
        step(-5);
        GameStartTest.waitForState(29);
        step(-4);
        step(-4);
        step(-5);
        GameStartTest.waitForState(30);
        byte car = GameState.currentSide[0];
        int before = GameLoop2.statValue(GameState.carStats[car][0], 1, GameState.currentStats);
        GameState.money = 50000;
        step(-2);
        step(-5);
        step(-5);
        assertEquals(45000, GameState.money);
        assertEquals(1, GameState.boardCells[car][2]);
        int after = GameLoop2.statValue(GameState.carStats[car][0], 1, GameState.currentStats);
        assertTrue(before + " -> " + after, after > before);
        // The part stays fitted and owned through a save and load.
        GameState.boardCells[car][2] = 0;
        GameState.moveTable[2][1][car] = 1;
        GameState.loadState();
        assertEquals(1, GameState.boardCells[car][2]);
        assertEquals(2, GameState.moveTable[2][1][car]);
    }

    private static void step(int keyCode) throws Exception {
        GameStartTest.press(keyCode);
        Thread.sleep(700);
    }
}
