/*
 * What is left of the canvas lifecycle piece; its other members stand in GameState.java.
 */
public final class GameState extends Canvas implements Runnable {
    static int[] itemCounts = new int[ItemCatalog.items.length];
    static byte[] tileFlags = new byte[ItemCatalog.itemCount];
}
