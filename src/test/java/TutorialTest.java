import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tutorial started from the help menu of the real MIDlet: its first message, and fire moves it on. */
public class TutorialTest {

    @Test
    public void tutorialShowsItsFirstMessageAndFireMovesToTheNext() throws Exception {
        GameStartTest.startGame();
        GameStartTest.waitForState(11);
        GameStartTest.press(-5);
        GameStartTest.waitForState(14);
        GameStartTest.press(-5);
        GameStartTest.waitForState(15);
        GameStartTest.press(-5);
        GameStartTest.waitForState(16);
        Thread.sleep(1000);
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
        assertEquals(0, GameState.frameCount2);
        assertEquals(121, GameState.tutorialMessage);
        GameStartTest.press(-5);
        Thread.sleep(500);
        assertEquals(1, GameState.frameCount2);
        assertEquals(122, GameState.tutorialMessage);
    }

    /** Moves the highlight of a sub-menu (cursor slot 1) down to the row. */
    static void moveRow(int row) throws Exception {
        for (int i = 0; i < 8 && GameState.pageOrder[1] != row; i++) {
            GameStartTest.press(-2);
            Thread.sleep(300);
        }
        assertEquals(row, GameState.pageOrder[1]);
    }
}
