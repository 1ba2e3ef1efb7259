import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A track of the shipped packs loads in stages, and race frames move the player's car along it. */
public class GameLoopTest {

    @Test
    public void trackLoadsInStagesAndRaceFramesMoveThePlayerAlongIt() throws Exception {
        GameStartTest.startPaused();
        try {
            Image screen = Image.createImage(240, 320);
            int calls = loadRace(0, screen);
            assertEquals(28, GameState.loadStep);
            assertTrue("calls: " + calls, calls > 28);
            assertEquals(198, GameState.trackSegmentCount);
            assertEquals(400, GameState.roadHalfWidth);
            assertEquals(490, GameState.roadStripImages.length);

            // The countdown's camera (focal length and the loader's height preset), then racing
            // with the throttle key held.
            GameState.lookAtY = StatLabels.baseCameraDistance;
            GameState.cameraHeight = GameState.targetCameraHeight[0];
            Format car = GameState.playerCar;
            car.setDriveMode(1);
            GameState.keyState[11] = 1;
            int start = car.lap * GameState.trackSegmentCount + car.segment;
            for (int frame = 0; frame < 120; ++frame) {
                GameLoop.updateGame(273);
                GameState.renderRoad();
            }
            int travelled = car.lap * GameState.trackSegmentCount + car.segment - start;
            assertTrue("segments travelled: " + travelled, travelled > 2);
            // The road lies below the horizon, the sky above it.
            int[] pixel = new int[1];
            screen.getRGB(pixel, 0, 1, 120, 200, 1, 1);
            int road = pixel[0] & 0xFFFFFF;
            assertTrue(Integer.toHexString(road), road != 0 && road != (GameState.skyColor & 0xFFFFFF));
            screen.getRGB(pixel, 0, 1, 120, 60, 1, 1);
            assertEquals(GameState.skyColor & 0xFFFFFF, pixel[0] & 0xFFFFFF);
            // The camera follows the car: in its segment or the one behind.
            assertTrue((car.segment - GameState.segmentIndex + GameState.trackSegmentCount) % GameState.trackSegmentCount <= 1);
        } finally {
            GameState.keyState[11] = 0;
            GameState.suspended = false;
        }
    }

    @Test
    public void anEngineFittedToThePlayersCarRaisesTheTopSpeedTheRaceLoads() throws Exception {
        GameStartTest.startPaused();
        try {
            loadRace(0, Image.createImage(240, 320));
            int plain = GameState.playerCar.speedLimits[1];
            loadRace(2, Image.createImage(240, 320));
            int fitted = GameState.playerCar.speedLimits[1];
            assertTrue(plain + " -> " + fitted, fitted > plain);
        } finally {
            GameState.suspended = false;
        }
    }

    /** A car in the road's farthest slot is drawn although that slot's segment carries a building. */
    @Test
    public void aCarInTheFarthestSlotIsDrawnBesideABuilding() throws Exception {
        GameStartTest.startPaused();
        try {
            Image screen = Image.createImage(240, 320);
            loadRace(0, screen);
            GameState.lookAtY = StatLabels.baseCameraDistance;
            GameState.cameraHeight = GameState.targetCameraHeight[0];
            GameState.renderRoad();
            // A rival recovering from a hit, so its brake lights are red, on the building's segment.
            Format rival = GameState.trafficCars[0];
            rival.segment = GameState.segmentIds[7];
            rival.segmentOffset = 0;
            rival.lateral = 0;
            rival.collisionTimer = 100000;
            GameState.segmentObjects[rival.segment] = 0x2000;
            GameState.renderRoad();
            int[] pixel = new int[1];
            screen.getRGB(pixel, 0, 1, rival.posX + 1, rival.posY - 2, 1, 1);
            assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        } finally {
            GameState.suspended = false;
        }
    }

    /**
     * What boot and the race setup leave (game data, sprite slots, car 0 with engine part engine
     * fitted, track 2 with race type 0 in raceChoices[6] and [7], a Graphics on screen), then the
     * menu and stage loaders run to their ends; returns the stage loader's calls.
     */
    private static int loadRace(int engine, Image screen) {
        Resources.openPack("/0");
        GameLoop.loadGameData();
        GameLoop.loadParts();
        Resources.closePack();
        GameState.initGraphics();
        GameState.carParts = new byte[GameState.carModelCount][9];
        GameState.carParts[0][2] = (byte) engine;
        GameState.raceChoices = new byte[] {0, 0, 0, 0, 0, 3, 2, 0, 3};
        GameState.currentRaceType = 0;
        GameState.isQuickRace = false;
        GameState.tutorialMode = false;
        GameState.gameMode = 0;
        GameState.graphics = screen.getGraphics();
        GameState.loadStep = 1;
        while (!GameLoop.loadStep()) {
        }
        GameState.loadStep = 1;
        int calls = 1;
        while (!GameLoop.loadStageStep()) {
            ++calls;
        }
        return calls;
    }
}
