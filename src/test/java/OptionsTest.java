import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Options and its reset confirm, run frame by frame through the state machine of the started game. */
public class OptionsTest {

    private int before;

    @Before
    public void bootAndHoldTheLoop() throws Exception {
        GameStartTest.startGame();
        long end = System.currentTimeMillis() + 20000;
        while ((GameState.screenId < 11 || GameState.screenId == 12) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        GameStartTest.pauseGame();
        before = GameState.screenId;
    }

    @After
    public void letTheLoopGoOn() {
        GameState.clearKeys();
        GameState.screenId = before;
        GameState.suspended = false;
    }

    /** One frame of the screen: its first frame when entering, else one with the key in slot at the given state. */
    static void frame(int slot, int state) {
        GameState.clearKeys();
        GameState.keyState[slot] = (byte) state;
        GameLoop2.update();
        GameState.enteringState = false;
    }

    static void enter(int screen) {
        GameState.setState(screen);
        GameState.enteringState = true;
        frame(0, 0);
    }

    @Test
    public void soundToggledInOptionsChangesAndIsKept() {
        boolean sound = GameState.sfxOn;
        enter(18);
        frame(15, -1);
        assertEquals(!sound, GameState.sfxOn);
        // Back saves the options; the saved game read back has the new setting.
        frame(19, 1);
        GameState.sfxOn = sound;
        GameState.loadState();
        assertEquals(!sound, GameState.sfxOn);
    }

    @Test
    public void resetProgressClearsTheSavedProgressOnlyOnYes() {
        // What won races leave: career points, money and the rank points, the rank they give.
        GameState.careerPoints = 500;
        GameState.money = GameState.points = 45000;
        GameLoop2.updateProgress();
        enter(34);
        frame(12, -1);
        frame(12, -1);
        frame(15, -1);
        assertEquals(18, GameState.screenId);
        GameState.loadState();
        assertEquals(500, GameState.careerPoints);
        enter(34);
        frame(12, -1);
        frame(15, -1);
        assertEquals(35, GameState.screenId);
        // A new career: the rank of no points, as on a first launch, read back with no money.
        assertEquals(GameState.rankFor(0), GameState.rank);
        GameState.careerPoints = GameState.money = 9;
        GameState.loadState();
        assertEquals(0, GameState.careerPoints);
        assertEquals(0, GameState.money);
    }

    @Test
    public void nameEnteredWithTheNumberKeysIsWhatTheHighScoresShow() {
        GameState.nameText = "";
        enter(21);
        // Key 9 twice within the cooldown cycles its row to the second letter; key 1 adds a new one.
        frame(10, 1);
        frame(10, 1);
        frame(2, 1);
        assertEquals("ZA", GameState.nameText);
        // The left soft key confirms and saves; the saved game read back holds the name.
        frame(18, 1);
        GameState.nameText = null;
        GameState.loadState();
        assertEquals("ZA", GameState.nameText);
        int[] shown = highScoreNameRow();
        GameState.nameText = "AZ";
        assertFalse(Arrays.equals(shown, highScoreNameRow()));
    }

    /** The pixels of the name row of the high scores (38) as their first frame draws them. */
    static int[] highScoreNameRow() {
        enter(38);
        int[] row = new int[240 * 16];
        GameState.background.getRGB(row, 0, 240, 0, Layout.statsNameY, 240, 16);
        return row;
    }
}
