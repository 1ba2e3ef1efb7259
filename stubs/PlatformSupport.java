/*
 * Stand-in for the publisher's promotion and support library (a more-games list and a support
 * page served by the publisher), which no registry serves. It offers the main menu's more-games
 * and support entries when the MIDlet's more_games_status property is ON (the game's own switch
 * for its more-games link), but has no games to list and no support page: launching either shows
 * nothing, and its screen hands control back at the first frame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class PlatformSupport {

    private static boolean offered;

    static void init(MIDlet midlet, Display display, int width, int height) {
        String status = midlet.getAppProperty("more_games_status");
        offered = status != null && status.toUpperCase().indexOf("ON") != -1;
    }

    static boolean hasGameList() {
        return offered;
    }

    /** Read only with hasGameList: together they choose the main menu with the support entry. */
    static boolean hasNewGames() {
        return offered;
    }

    static boolean hasPromo() {
        return false;
    }

    static void launchMoreGames(String title, int language) {
    }

    static void launchSupport() {
    }

    static void paint(Graphics g) {
    }

    /** Draws the library's badge image (the new-games mark of the main menu). */
    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /** Returns true once the library's screen is done; with nothing to show, at once. */
    static boolean handleKey(byte action) {
        return true;
    }

    static void pointerPressed(int x, int y) {
    }

    static void pointerReleased(int x, int y) {
    }

    static void pointerDragged(int x, int y) {
    }
}
