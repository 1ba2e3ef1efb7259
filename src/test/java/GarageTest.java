import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The garage played through the real MIDlet: a part upgrade bought from the parts list, an item chosen. */
public class GarageTest {

    @Test
    public void upgradeBoughtTakesItsPriceAndRaisesTheStatTheBarShows() throws Exception {
        GameStartTest.bootToMenuWithoutSound();
        // New career (the second item), no tutorial: the career menu (22). Its cups (25), the first
        // cup's race list (26) left on its fifth race, and back: the parts list below opens on the
        // fitted part, not on that list's cursor.
        step(-2);
        step(-5);
        GameStartTest.waitForState(60);
        step(-5);
        GameStartTest.waitForState(22);
        step(-5);
        step(-5);
        GameStartTest.waitForState(26);
        for (int i = 0; i < 4; i++) {
            step(-4);
        }
        step(-7);
        step(-7);
        GameStartTest.waitForState(22);
        // The third item is the slot choice (29); two steps right is the engine (category 2), whose
        // parts list (30) has Stage 1 second, unlocked from rank 1 at 5000.
        step(-2);
        step(-2);
        step(-5);
        GameStartTest.waitForState(29);
        step(-4);
        step(-4);
        step(-5);
        GameStartTest.waitForState(30);
        byte car = GameState.raceChoices[0];
        int before = GameLoop2.statValue(GameState.carStats[car][0], 1, GameState.currentStats);
        GameState.money = 50000;
        step(-2);
        step(-5);
        step(-5);
        assertEquals(45000, GameState.money);
        assertEquals(1, GameState.carParts[car][2]);
        int after = GameLoop2.statValue(GameState.carStats[car][0], 1, GameState.currentStats);
        assertTrue(before + " -> " + after, after > before);
        // The part stays fitted and owned through a save and load.
        GameState.carParts[car][2] = 0;
        GameState.partStates[2][1][car] = 1;
        GameState.loadState();
        assertEquals(1, GameState.carParts[car][2]);
        assertEquals(2, GameState.partStates[2][1][car]);

        // Back twice to the career menu, whose fourth item is the item picker (31): an unlocked
        // item chosen is taken and owned, and saved.
        step(-7);
        step(-7);
        GameStartTest.waitForState(22);
        GameState.itemStates[1] = 1;
        step(-2);
        step(-5);
        GameStartTest.waitForState(31);
        step(-4);
        step(-5);
        GameStartTest.waitForState(22);
        GameState.raceChoices[4] = -1;
        GameState.loadState();
        assertEquals(1, GameState.raceChoices[4]);
        assertEquals(2, GameState.itemStates[1]);
    }

    private static void step(int keyCode) throws Exception {
        GameStartTest.press(keyCode);
        Thread.sleep(700);
    }
}
