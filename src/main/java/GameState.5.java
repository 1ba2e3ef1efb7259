/*
 * What is left of the menu-drawing piece; its other members stand in GameState.java. startBatch
 * and endBatch, which nothing calls, forward to GameScreen.drawSelectScreen and drawStage, which
 * no class holds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas with menu drawing and rendering helpers.
 */
public final class GameState extends Canvas implements Runnable {

    static void startBatch() {
        // Both batch helpers only forward to GameScreen with argument 0.
        GameScreen.drawSelectScreen(0);
    }

    static void endBatch() {
        GameScreen.drawStage(0);
    }

}
