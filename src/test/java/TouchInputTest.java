import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Taps through the canvas's real pointer callbacks; the running frame loop hands them to
 * updateScreen(), which replays hits as key presses in keyState for update() to read.
 */
public class TouchInputTest {

    /** Starts the game on screen 58 (help menu), whose touch case offers the bar's back key. */
    static GameState helpMenu() throws Exception {
        GameStartTest.startGame();
        // Boot loads the menus and opens the language list (11) on a first launch.
        long end = System.currentTimeMillis() + 20000;
        while (GameState.screenId != 11 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        GameState.pageOrder[0] = -1;
        GameState.pageOrder[1] = -1;
        GameState.screenId = 58;
        frames(3);
        return GloftASP6.gameScreen;
    }

    static void frames(int count) throws InterruptedException {
        int end = GameState.frameCount + count;
        while (GameState.frameCount < end) {
            Thread.sleep(5);
        }
    }

    static void tap(GameState canvas, int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    @Test
    public void tapOnBarKeyBecomesSoftKeyPress() throws Exception {
        GameState canvas = helpMenu();
        tap(canvas, 10, 305);
        // The replayed press and release leave slot 18 at -1 for one frame: the finished press
        // that update() reads.
        long end = System.currentTimeMillis() + 2000;
        while (GameState.keyState[18] >= 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals(-1, GameState.keyState[18]);
    }

    @Test
    public void tapOutsideAnyTargetChangesNothing() throws Exception {
        GameState canvas = helpMenu();
        tap(canvas, 120, 20);
        int end = GameState.frameCount + 4;
        while (GameState.frameCount < end) {
            assertArrayEquals(new byte[20], GameState.keyState);
        }
        assertEquals(-1, GameState.pageOrder[0]);
        assertEquals(-1, GameState.pageOrder[1]);
        assertEquals(58, GameState.screenId);
    }
}
