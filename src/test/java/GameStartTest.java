import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts the real MIDlet in MicroEmulator's headless host and watches its frame loop run. */
public class GameStartTest {

    static void startGame() throws Exception {
        if (GloftASP6.gameScreen != null) {
            return;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--appclassloader", "system",
                "--rms", "memory", "--resizableDevice", "240", "320", "GloftASP6"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && GloftASP6.gameScreen == null; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Stops the frame loop and lets the frame in progress end, so a test owns the game's state;
     * called once boot waits at the language list, so the host's showNotify has come and gone.
     */
    /** Starts the game and holds its frame loop once the boot has reached the language menu (11). */
    static void startPaused() throws Exception {
        startGame();
        waitForState(11);
        pauseGame();
    }

    static void pauseGame() throws Exception {
        int frames;
        do {
            // The host's showNotify may resume the game after it starts: pause until no frame runs.
            GameState.suspended = true;
            frames = GameState.frameCount;
            Thread.sleep(300);
        } while (frames != GameState.frameCount);
    }

    @Test
    public void midletCreatesCanvasAndRunsFrames() throws Exception {
        startGame();
        assertNotNull(GloftASP6.gameScreen);
        int first = GameState.frameCount;
        long end = System.currentTimeMillis() + 5000;
        while (GameState.frameCount <= first + 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("frames: " + first + " -> " + GameState.frameCount, GameState.frameCount > first + 5);
    }

    /** A fresh start answered to the main menu, without sound (a host with no audio device slows every frame that starts music). */
    static void bootToMenuWithoutSound() throws Exception {
        startGame();
        waitForState(11);
        press(-5);
        waitForState(14);
        RaceTest.hold(-2);
        press(-5);
        waitForState(15);
        press(-5);
        waitForState(16);
        Thread.sleep(1000);
    }

    static void waitForState(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameState.screenId != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, GameState.screenId);
    }

    static void press(int keyCode) throws Exception {
        GloftASP6.gameScreen.keyPressed(keyCode);
        Thread.sleep(150);
        GloftASP6.gameScreen.keyReleased(keyCode);
    }

    /** A first launch: splash and loading, the language list, the sound question, the title, the menu. */
    @Test
    public void keysTakeAFreshStartToTheMainMenu() throws Exception {
        bootToMenuWithoutSound();
        // The language choice is saved, so a later launch skips the language list.
        assertTrue(GameState.countSavedRecords() > 0);
        // Statistics (the fourth entry) opens, and the right soft key comes back.
        moveTo(3, -2);
        press(-5);
        waitForState(23);
        Thread.sleep(1000);
        press(-7);
        waitForState(16);
        Thread.sleep(1000);
        // Exit (the last entry, up from the top) asks; the second answer, no, returns.
        moveTo(7, -1);
        press(-5);
        waitForState(17);
        Thread.sleep(1000);
        for (int i = 0; i < 6 && GameState.selectedRows[1] != 1; i++) {
            press(-2);
            Thread.sleep(300);
        }
        press(-5);
        waitForState(16);
    }

    static void moveTo(int entry, int keyCode) throws Exception {
        for (int i = 0; i < 12 && GameState.selectedRows[0] != entry; i++) {
            int before = GameState.selectedRows[0];
            press(keyCode);
            // A slow frame may take the key late: wait until the highlight has moved.
            for (int wait = 0; wait < 50 && GameState.selectedRows[0] == before; wait++) {
                Thread.sleep(20);
            }
            Thread.sleep(100);
        }
        assertEquals(entry, GameState.selectedRows[0]);
    }
}
