import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A career race chosen from the main menu of a fresh start, won, and its progress saved and read back. */
public class CareerTest {

    @Test
    public void wonCareerRaceAddsPointsOpensUnlocksAndIsSaved() throws Exception {
        startFirstCupRace(0);
        assertEquals(0, GameState.raceChoices[1]);
        assertEquals(0, GameState.raceChoices[2]);
        // The lap count passes the race's last lap, as crossing the finish line first does: the car
        // stands, and two seconds later the results (54) show the win.
        GameState.playerCar.lap = GameState.lapCount + 1;
        GameStartTest.waitForState(54);
        Thread.sleep(500);
        assertTrue("money " + GameState.money, GameState.money > 0);
        assertEquals(GameState.money, GameState.points);
        assertEquals(0, GameState.bestPlaces[0][0]);
        // Fire: the career finish (37) ranks the points; the rank rose, the career score opened
        // the cup's fourth race, and the points the first item.
        fireWhile(54);
        GameStartTest.waitForState(37);
        assertTrue("rank " + GameState.rank, GameState.rank > 1);
        assertEquals(GameState.rankFor(GameState.points), GameState.rank);
        assertEquals(1, GameState.raceStates[0][3]);
        assertTrue(GameState.itemStates[0] != 0);
        // Fire through the unlock pages (39) back to the cup's race list (26).
        fireWhile(37);
        GameStartTest.waitForState(39);
        fireWhile(39);
        GameStartTest.waitForState(26);
        // What was saved comes back after a fresh start's blank progress, as boot reads it.
        GameStartTest.pauseGame();
        byte[][] rows = {GameState.raceStates[0].clone(), GameState.bestPlaces[0].clone()};
        int[] totals = {GameState.money, GameState.points, GameState.scoreSoFar, GameState.careerPoints};
        byte[] items = GameState.itemStates.clone();
        GameState.resetProgress();
        GameState.loadState();
        assertArrayEquals(rows, new byte[][] {GameState.raceStates[0], GameState.bestPlaces[0]});
        assertArrayEquals(totals, new int[] {GameState.money, GameState.points, GameState.scoreSoFar,
                GameState.careerPoints});
        assertArrayEquals(items, GameState.itemStates);
    }

    /**
     * From a fresh start: new career (the second item), no to the tutorial, career in its hub, the
     * first cup, its race number race, the car: the race loads. Fire on the next car, locked at a
     * fresh start, takes no car.
     */
    static void startFirstCupRace(int race) throws Exception {
        GameStartTest.bootToMenuWithoutSound();
        GameStartTest.moveTo(1, -2);
        GameStartTest.press(-5);
        GameStartTest.waitForState(60);
        Thread.sleep(500);
        GameStartTest.press(-4);
        Thread.sleep(300);
        for (int state : new int[] {22, 25, 26}) {
            GameStartTest.press(-5);
            GameStartTest.waitForState(state);
            Thread.sleep(800);
        }
        for (int i = 0; i < race; i++) {
            RaceTest.hold(-4);
        }
        GameStartTest.press(-5);
        GameStartTest.waitForState(63);
        Thread.sleep(800);
        RaceTest.hold(-4);
        RaceTest.hold(-5);
        Thread.sleep(500);
        assertEquals(63, GameState.screenId);
        assertEquals(0, GameState.raceChoices[0]);
        RaceTest.hold(-3);
        GameStartTest.press(-5);
        GameStartTest.waitForState(49);
    }

    /** Fire, pressed again while the state stays (a press shorter than a slow frame is not seen). */
    static void fireWhile(int state) throws Exception {
        for (int i = 0; i < 8 && GameState.screenId == state; i++) {
            RaceTest.hold(-5);
            Thread.sleep(400);
        }
    }
}
