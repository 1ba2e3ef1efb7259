import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A race whose goal is a race stat, played through the real MIDlet to its win. */
public class RaceGoalTest {

    @Test
    public void moneyRaceDrivenThroughItsBonusesEndsWon() throws Exception {
        // The first cup's third race: type 6, its goal the money its events pay (raceStats[2]).
        CareerTest.startFirstCupRace(2);
        assertEquals(6, GameState.currentRaceType);
        // Steers onto each bonus ahead until the race ends (the top goal reached, or its time up).
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GloftASP6.app);
        long end = System.currentTimeMillis() + 180000;
        int held = 0;
        while (GameState.screenId >= 49 && GameState.screenId <= 53 && System.currentTimeMillis() < end) {
            Format bonus = GameState.bonusPickup;
            int off = bonus.active ? bonus.lateral - GameState.playerCar.lateral : 0;
            int key = off < -40 ? -3 : off > 40 ? -4 : 0;
            if (key != held) {
                final int up = held;
                final int down = key;
                display.callSerially(() -> {
                    if (up != 0) {
                        GloftASP6.gameScreen.keyReleased(up);
                    }
                    if (down != 0) {
                        GloftASP6.gameScreen.keyPressed(down);
                    }
                });
                held = key;
            }
            Thread.sleep(50);
        }
        GameStartTest.waitForState(54);
        assertTrue("money " + GameState.raceStats[2], GameState.raceStats[2] >= GameState.raceTargets[0]);
        assertTrue(GameState.raceWon);
    }
}
