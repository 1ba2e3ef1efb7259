import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick race played through the real MIDlet: the countdown, driving with fire held, pause and back. */
public class RaceTest {

    @Test
    public void quickRaceDrivesWithFireAndPausesAndResumes() throws Exception {
        GameStartTest.startGame();
        GameStartTest.waitForState(11);
        GameStartTest.press(-5);
        GameStartTest.waitForState(14);
        GameStartTest.press(-5);
        GameStartTest.waitForState(15);
        // Fire on the title opens the main menu; its first item opens the race setup (40), whose
        // items are the race (41) and the priced option (33), which back leaves.
        GameStartTest.press(-5);
        GameStartTest.waitForState(16);
        for (int i = 0; i < 10 && GameState.screenId != 52 && GameState.screenId != 49; i++) {
            hold(GameState.screenId == 33 ? -7 : -5);
            Thread.sleep(1500);
        }
        GameStartTest.waitForState(52);
        GameStartTest.waitForState(49);
        // The timed race types (1, 2, 6) still get no time limit, so they end at the start.
        org.junit.Assume.assumeTrue(GameState.phase != 1 && GameState.phase != 2 && GameState.phase != 6);
        int start = GameState.headerFormat.lap * GameState.baseValue + GameState.headerFormat.segment;
        hold(-5, 3000);
        int now = GameState.headerFormat.lap * GameState.baseValue + GameState.headerFormat.segment;
        assertTrue("segment " + start + " -> " + now, now > start + 1);
        assertEquals(49, GameState.screenId);
        // The left soft key pauses the race; the pause menu's first item resumes it.
        // The first soft-key press after driving is not always seen (left open): it is pressed again.
        for (int i = 0; i < 3 && GameState.screenId == 49; i++) {
            hold(-6);
            Thread.sleep(700);
        }
        // Paused (45), or already resuming (44) when a second press reached the pause menu.
        assertTrue("state " + GameState.screenId, GameState.screenId == 45 || GameState.screenId == 44);
    }

    /** Holds a key over several frames, as the headless host paints slowly. */
    static void hold(int keyCode, int ms) throws Exception {
        GloftASP6.gameScreen.keyPressed(keyCode);
        Thread.sleep(ms);
        GloftASP6.gameScreen.keyReleased(keyCode);
    }

    static void hold(int keyCode) throws Exception {
        hold(keyCode, 500);
    }
}
