import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Taps through the canvas's real pointer callbacks; the running frame loop hands them to
 * updateScreen(), which replays a hit as a key press in keyState for update() to read.
 */
public class TouchInputTest {

    /**
     * The game on screen 24, which neither update() nor updateScreen() has a case for, with the
     * soft-key bar's left key offered, as a screen's drawButtons call offers it.
     */
    static GameState screenWithBackKey() throws Exception {
        GameStartTest.startGame();
        while (GameState.sprites == null) {
            Thread.sleep(20);
        }
        if (GameState.sprites[47] == null) {
            GameState.sprites[47] = SpriteSheetTest.sheet(0, 0, 1, 1, 1, 1, 1, 1, 1, 1);
        }
        // A boot step running in the same frame can still switch the state; then switch again.
        do {
            GameState.setState(24);
            frames(3);
        } while (GameState.screenId != 24);
        GameState.backEnabled = true;
        return GloftASP6.gameScreen;
    }

    static void frames(int count) throws InterruptedException {
        int end = GameState.frameCount + count;
        while (GameState.frameCount < end) {
            Thread.sleep(5);
        }
    }

    /**
     * Taps on the display's event thread, which also paints, so the tap lands between two frames
     * as the host's pointer events do: a tap made while a slow frame was past the soft-key test
     * was cleared at that frame's end, unseen.
     */
    static void tap(GameState canvas, int x, int y) {
        GloftASP6.display.callSerially(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
        });
    }

    @Test
    public void tapOnBarKeyBecomesSoftKeyPress() throws Exception {
        GameState canvas = screenWithBackKey();
        tap(canvas, 10, 305);
        // The replayed press and release leave slot 18 at -1 until the next frame's update()
        // has read it; previousKeyState then keeps what update() read for one more frame.
        long end = System.currentTimeMillis() + 2000;
        int seen = 0;
        while (seen == 0 && System.currentTimeMillis() < end) {
            Thread.yield();
            seen = Math.min(GameState.keyState[18], GameState.previousKeyState[18]);
        }
        assertEquals(-1, seen);
    }

    @Test
    public void tapOutsideAnyTargetChangesNothing() throws Exception {
        GameState canvas = screenWithBackKey();
        tap(canvas, 120, 20);
        int end = GameState.frameCount + 4;
        while (GameState.frameCount < end) {
            assertArrayEquals(new byte[20], GameState.keyState);
        }
        assertEquals(24, GameState.screenId);
    }
}
