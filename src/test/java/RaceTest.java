import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick races played through the real MIDlet: driving, the pause menu, and a race run to its
 * results; an arcade race won and left, and one lost behind its field. The tests share one game and
 * run in name order; each but the last ends at the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /** An arcade race of type 0 finished behind its field, the traffic, is lost (47) in its place. */
    @Test
    public void arcadeRaceFinishedBehindTheTrafficIsLost() throws Exception {
        arcade(61, 62, 63, 49);
        assertEquals(0, GameState.currentRaceType);
        for (Format car : GameState.trafficCars) {
            car.lap = GameState.lapCount + 2;
        }
        GameState.playerCar.lap = GameState.lapCount + 1;
        GameStartTest.waitForState(47);
        assertEquals(GameState.trafficCars.length, GameState.placeOrTier);
        hold(-2);
        hold(-5);
        GameStartTest.waitForState(16);
        Thread.sleep(1000);
    }

    /** An arcade bet (picker entry 5, the bet screen 33) taken starts the bet race, its stake paid. */
    @Test
    public void arcadeBetTakenStartsTheBetRace() throws Exception {
        arcade(61, 62);
        for (int i = 0; i < 5; i++) {
            hold(-4);
        }
        GameState.money = 100000;
        fireThrough(33, 63, 49);
        assertEquals(5, GameState.currentRaceType);
        assertEquals(100000 - GameState.prices[GameState.raceChoices[3]], GameState.money);
        quit();
    }

    /**
     * A won arcade race left by a fire tap (pressed and released within one frame): the race
     * unloads, and fire on its reward (36) opens the arcade selection.
     */
    @Test
    public void arcadeWinLeftByAFireTapGoesOnToTheArcadeSelection() throws Exception {
        arcade(61, 62, 63, 49);
        GameState.playerCar.lap = GameState.lapCount + 1;
        GameStartTest.waitForState(54);
        Thread.sleep(500);
        javax.microedition.lcdui.Display.getDisplay(GloftASP6.app).callSerially(() -> {
            GloftASP6.gameScreen.keyPressed(-5);
            GloftASP6.gameScreen.keyReleased(-5);
        });
        GameStartTest.waitForState(36);
        CareerTest.fireWhile(36);
        GameStartTest.waitForState(61);
        Thread.sleep(1000);
        assertEquals(61, GameState.screenId);
        hold(-7);
        GameStartTest.waitForState(16);
    }

    @Test
    public void pausingAndResumingReturnsToTheRace() throws Exception {
        startRace(false);
        int start = GameState.playerCar.lap * GameState.trackSegmentCount + GameState.playerCar.segment;
        hold(-5, 3000);
        int now = GameState.playerCar.lap * GameState.trackSegmentCount + GameState.playerCar.segment;
        assertTrue("segment " + start + " -> " + now, now > start + 1);
        assertEquals(49, GameState.screenId);
        // The left soft key pauses the race; back (the right soft key) resumes it.
        pause();
        hold(-7);
        GameStartTest.waitForState(49);
        quit();
    }

    @Test
    public void quittingFromThePauseReturnsToTheMenu() throws Exception {
        startRace(false);
        quit();
        assertEquals(16, GameState.screenId);
    }

    @Test
    public void raceRunToItsFinishShowsTheResultsAndAddsItsMoney() throws Exception {
        // A lap race (not one of the timed types 1, 2 and 6, nor an elimination race, 4, which its
        // third crash ends) driven flat out to its finish.
        startRace(true);
        int money = GameState.money;
        // (a crash, 50, respawns through 53 to the race)
        for (int i = 0; i < 90 && GameState.screenId >= 49 && GameState.screenId <= 53; i++) {
            hold(-5, 2000);
        }
        GameStartTest.waitForState(54);
        Thread.sleep(500);
        assertTrue("money " + money + " -> " + GameState.money, GameState.money > money);
    }

    /** From a fresh start (sound off) or the main menu, the main menu's quick race to its race state. */
    static void startRace(boolean lapRace) throws Exception {
        GameStartTest.startGame();
        if (GameState.screenId <= 11) {
            GameStartTest.waitForState(11);
            hold(-5);
            GameStartTest.waitForState(14);
            // No sound: resuming waits for the race music to start, which a host without an
            // audio device never does.
            hold(-2);
            hold(-5);
            GameStartTest.waitForState(15);
            hold(-5);
        }
        GameStartTest.waitForState(16);
        // The menu's first item opens the race setup (40); a race of objective type 5 first
        // offers the priced option (33), which back leaves.
        for (int i = 0; i < 10 && GameState.screenId != 52 && GameState.screenId != 49; i++) {
            hold(GameState.screenId == 33 ? -7 : -5);
            Thread.sleep(1500);
        }
        GameStartTest.waitForState(49);
        if (lapRace && (GameState.currentRaceType == 1 || GameState.currentRaceType == 2 || GameState.currentRaceType == 4 || GameState.currentRaceType == 6)) {
            quit();
            startRace(true);
        }
    }

    /** From a fresh start or the main menu, its arcade item, then fire through the given states. */
    static void arcade(int... states) throws Exception {
        if (GameState.screenId <= 11) {
            GameStartTest.bootToMenuWithoutSound();
        }
        GameStartTest.moveTo(2, -2);
        fireThrough(states);
    }

    static void fireThrough(int... states) throws Exception {
        for (int state : states) {
            CareerTest.fireWhile(GameState.screenId);
            GameStartTest.waitForState(state);
        }
    }

    static void pause() throws Exception {
        hold(-6);
        GameStartTest.waitForState(45);
    }


    /** Pause, the quit item (the fourth), yes in its confirm: the race unloads to the main menu. */
    static void quit() throws Exception {
        pause();
        // The pause opens on RESUME, whatever main menu row started the race (ARCADE for the arcade's).
        assertEquals(0, GameState.selectedRows[0]);
        for (int i = 0; i < 5 && GameState.selectedRows[0] != 3; i++) {
            hold(-2);
        }
        assertEquals(3, GameState.selectedRows[0]);
        hold(-5);
        GameStartTest.waitForState(46);
        hold(-1);
        hold(-5);
        GameStartTest.waitForState(16);
    }

    /**
     * Holds a key over several frames, as the headless host paints slowly. The key events go
     * through the display's event queue, between two frames, as a phone delivers them.
     */
    static void hold(int keyCode, int ms) throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GloftASP6.app);
        display.callSerially(() -> GloftASP6.gameScreen.keyPressed(keyCode));
        Thread.sleep(ms);
        display.callSerially(() -> GloftASP6.gameScreen.keyReleased(keyCode));
        Thread.sleep(300);
    }

    static void hold(int keyCode) throws Exception {
        hold(keyCode, 300);
    }
}
