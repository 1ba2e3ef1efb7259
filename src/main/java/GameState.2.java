/*
 * What is left of the canvas lifecycle piece; its other members stand in GameState.java.
 */
public final class GameState extends Canvas implements Runnable {
    private static int hudOffset = KeyMapper.lineHeight - 7;
}
