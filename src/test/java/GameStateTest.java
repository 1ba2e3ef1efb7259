import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The canvas's road renderer and key mapping, run in the real MIDlet's emulator host. */
public class GameStateTest {

    static final int ROAD = 0x606060;
    static final int GROUND = 0x208020;
    static final int SKY = 0x4080FF;

    /** A straight level track of 20 segments seen from 300 units above the road. */
    @Test
    public void roadRendererDrawsTheRoadFromTrackStateAndTheSkyAboveIt() throws Exception {
        // Paused, the frame loop leaves graphics alone.
        GameStartTest.startPaused();
        try {
            drawTrack();
        } finally {
            GameState.suspended = false;
        }
    }

    static void drawTrack() throws Exception {
        Image screen = Image.createImage(240, 320);
        GameState.graphics = screen.getGraphics();
        GameState.trackSegmentCount = 20;
        GameState.curvature = new int[20];
        GameState.roadSlopes = new int[20];
        java.util.Arrays.fill(GameState.roadSlopes, 512);
        GameState.segmentFlags = new byte[20];
        GameState.segmentStyles = new byte[20];
        GameState.segmentObjects = new short[20];
        GameState.segmentIds = new int[8];
        GameState.slotDirX = new int[8];
        GameState.slotDirY = new int[8];
        GameState.slotDirZ = new int[8];
        GameState.clipBottoms = new int[8];
        GameState.slotLateral = new int[9];
        GameState.slotDepth = new int[9];
        GameState.slotAltitude = new int[9];
        GameState.projectionScales = new int[9];
        GameState.clipLefts = new int[9];
        GameState.clipWidths = new int[9];
        GameState.screenX = new int[9];
        GameState.screenY = new int[9];
        GameState.screenWidths = new int[9];
        GameState.slotActorCounts = new short[8];
        GameState.slotCarCounts = new short[8];
        GameState.slotActors = new Format[8][10];
        GameState.slotCars = new Format[8][10];
        // Road strips 22, 24, ... 1000 pixels wide, one row each.
        GameState.roadStripImages = new Image[490];
        for (int frame = 0; frame < 490; frame++) {
            GameState.roadStripImages[frame] = Image.createImage(22 + 2 * frame, 1);
            Graphics g = GameState.roadStripImages[frame].getGraphics();
            g.setColor(ROAD);
            g.fillRect(0, 0, 22 + 2 * frame, 1);
        }
        GameState.lanePixelWidths = new short[490];
        GameState.laneCount = 4;
        GameState.roadHalfWidth = 400;
        GameState.headingAngle = 512;
        GameState.segmentIndex = 0;
        GameState.cameraHeight = 300;
        GameState.lookAtY = 200;
        GameState.horizonY = 120;
        GameState.fogStart = 4096;
        GameState.roadColorA = GROUND;
        GameState.roadColorB = GROUND;
        GameState.skyColor = SKY;
        GameState.backgroundImage = Image.createImage(240, 1);
        GameState.backgroundY = 119;
        GameState.scenery = SpriteSheetTest.sheet(0, 0, 240, 1);
        GameState.sceneryY = 119;
        GameState.playerCar = new Format(0);
        GameState.trafficCars = new Format[0];
        GameState.inCrashView = true;
        GameState.currentRaceType = 2;

        GameState.renderRoad();

        // Row 185 lies 923 units ahead, where the 800-unit road is 173 pixels wide about the
        // centre: road strip in the middle, ground colour beside it, sky above the horizon.
        assertEquals(ROAD, pixel(screen, 120, 185));
        assertEquals(GROUND, pixel(screen, 5, 185));
        assertEquals(SKY, pixel(screen, 120, 80));
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    /** MicroEmulator's codes for arrows, fire, soft keys and number keys reach update()'s slots. */
    @Test
    public void microEmulatorKeyCodesMapToTheSlotsUpdateReads() throws Exception {
        GameStartTest.startGame();
        int[][] codeToSlot = {{-1, 11}, {-2, 12}, {-3, 13}, {-4, 14}, {-5, 15}, {-6, 18}, {-7, 19},
                {48, 1}, {50, 3}, {53, 6}, {57, 10}, {42, 16}, {35, 17}, {-8, 0}};
        for (int[] pair : codeToSlot) {
            assertEquals("key code " + pair[0], pair[1], GameState.mapDeviceKey(pair[0]));
        }
    }
}
