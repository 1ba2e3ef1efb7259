import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A race whose goal is a race stat, played through the real MIDlet to its win. */
public class RaceGoalTest {

    @Test
    public void moneyRaceDrivenThroughItsBonusesEndsWon() throws Exception {
        GameStartTest.bootToMenuWithoutSound();
        // New career, no to the tutorial, career in its hub, the first cup, its third race (type
        // 6: its goal the money its events pay, raceStats[2]), the car: the race loads.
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
        for (int i = 0; i < 2; i++) {
            RaceTest.hold(-4);
        }
        GameStartTest.press(-5);
        GameStartTest.waitForState(63);
        Thread.sleep(800);
        GameStartTest.press(-5);
        GameStartTest.waitForState(49);
        assertEquals(6, GameState.phase);
        // Steers onto each bonus ahead until the race ends (the top goal reached, or its time up).
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GloftASP6.app);
        long end = System.currentTimeMillis() + 180000;
        int held = 0;
        while (GameState.screenId >= 49 && GameState.screenId <= 53 && System.currentTimeMillis() < end) {
            Format bonus = GameState.messageBox;
            int off = bonus.active ? bonus.lateral - GameState.headerFormat.lateral : 0;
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
        assertTrue(GameState.hasBonus);
    }
}
