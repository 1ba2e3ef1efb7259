/*
 * Connects the MIDlet lifecycle to the GameState screen. startApp builds the display and screen
 * once and runs the screen on its own thread, and later calls re-show it and resume it if it is
 * suspended. pauseApp pauses it unless the crash view is showing, and destroyApp sets screenId to
 * -1 before notifyDestroyed.
 */
import com.nokia.mid.ui.VirtualKeyboard;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP6 extends MIDlet {

    static GloftASP6 app;

    static GameState gameScreen = null;
    static Display display = null;

    public GloftASP6() {
        app = this;
    }

    public final void startApp() {
        // The Nokia library is assumed present unless the "has-NokiaLib" property says FALSE
        boolean hasNokiaLib = true;
        try {
            hasNokiaLib = !app.getAppProperty("has-NokiaLib").toUpperCase().trim().equals("FALSE");
        } catch (Exception e) {
            // An absent property makes getAppProperty return null, so the chained call throws and
            // the default of true is kept.
            hasNokiaLib = true;
        }

        if (hasNokiaLib) {
            VirtualKeyboard.hideOpenKeypadCommand(true);
        }

        if (display == null) {
            display = Display.getDisplay(this);
        }

        if (gameScreen == null) {
            gameScreen = new GameState();
            display.setCurrent(gameScreen);

            // This branch runs only while gameScreen is null, so repeated pause and start cycles
            // start the game thread here at most once.
            new Thread(gameScreen).start();
        } else {
            display.setCurrent(gameScreen);
            if (GameState.suspended) {
                GameState.resume();
            }
        }

    }

    public final void pauseApp() {
        if (!GameState.inCrashView) {
            GameState.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            GameState.screenId = -1;
        }
        notifyDestroyed();
    }
}
