import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial started from the help menu of the real MIDlet: its messages, a retry, its end, and a second run. */
public class TutorialTest {

    @Test
    public void tutorialShowsItsMessagesStepsBackOnAMissedGoalEndsInTheHelpMenuAndDrivesAgain() throws Exception {
        GameStartTest.bootToMenuWithoutSound();
        // Options (the fifth entry), its fifth row the help menu, whose second row the tutorial.
        GameStartTest.moveTo(4, -2);
        GameStartTest.press(-5);
        GameStartTest.waitForState(18);
        Thread.sleep(1000);
        moveRow(4);
        GameStartTest.press(-5);
        GameStartTest.waitForState(58);
        Thread.sleep(1000);
        moveRow(1);
        GameStartTest.press(-5);
        GameStartTest.waitForState(59);
        Thread.sleep(500);
        assertEquals(0, GameState.tutorialStage);
        assertEquals(121, GameState.tutorialMessage);
        // A tap on the pause button before the first driving step replays its key once, not on
        // every later frame.
        TouchInputTest.tap(GloftASP6.gameScreen, Layout.pauseButtonX + 10, Layout.pauseButtonY + 10);
        TouchInputTest.frames(4);
        assertEquals(0, GameState.keyState[19]);
        GameStartTest.press(-5);
        Thread.sleep(500);
        assertEquals(1, GameState.tutorialStage);
        assertEquals(122, GameState.tutorialMessage);
        // The stop step missed (its five seconds gone): the retry message, and fire steps back.
        // (as the confirm of step 9 leaves it: the next message to be drawn in full)
        GameState.tutorialRedraw = true;
        GameState.tutorialTimer = System.currentTimeMillis() - 6000;
        GameState.tutorialStage = 10;
        Thread.sleep(500);
        assertEquals(11, GameState.tutorialStage);
        assertEquals(130, GameState.tutorialMessage);
        // The car still rolls, as when the stop was missed, so the retried step does not pass at once.
        GameState.playerCar.speed = 200000;
        GameStartTest.press(-5);
        Thread.sleep(500);
        assertEquals(10, GameState.tutorialStage);
        // Fire on the last message unloads the race (43) back to the help menu.
        GameState.tutorialStage = 36;
        Thread.sleep(500);
        CareerTest.fireWhile(59);
        GameStartTest.waitForState(58);
        assertEquals(false, GameState.tutorialMode);
        // Its end marked the race finished; the tutorial started again is a fresh race, whose car
        // drives off at the first driving step (8). It loads whatever race the last list left
        // chosen: the arcade's bet race is entry 5, past the end of a cup's races.
        GameState.raceChoices[2] = 5;
        moveRow(1);
        GameStartTest.press(-5);
        GameStartTest.waitForState(59);
        Thread.sleep(500);
        GameState.tutorialTimer = System.currentTimeMillis();
        GameState.tutorialStage = 8;
        Thread.sleep(2000);
        assertTrue("speed " + GameState.playerCar.speed, GameState.playerCar.speed > 0);
    }

    /** Moves the highlight of a sub-menu (cursor slot 1) down to the row. */
    static void moveRow(int row) throws Exception {
        for (int i = 0; i < 8 && GameState.selectedRows[1] != row; i++) {
            GameStartTest.press(-2);
            Thread.sleep(300);
        }
        assertEquals(row, GameState.selectedRows[1]);
    }
}
