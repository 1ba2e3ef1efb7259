/*
 * Tests Format's motion, player input and collision code on a straight, flat three-segment track
 * that the track method rebuilds in GameState before each test, so no test sees another's cars or
 * counters. Each test places cars with placeAt, steps them with updatePlayer and updateMotion or
 * checks a hit with checkCollision, then asserts speed, segment, lap and collision counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The actor class on a three-segment straight track. */
public class FormatTest {

    /**
     * Sets only the stats, power and speed tables these tests reach; every other stats slot stays
     * zero.
     */
    static Format car(int kind) {
        Format car = new Format(kind);
        car.stats = new short[12];
        car.stats[6] = 30;
        car.stats[9] = 300;
        car.power = 8 << 12;
        car.speedLimits = new int[]{20 << 12, 50 << 12, 60 << 12, 0};
        car.gearSpeeds = new int[]{0, 20 << 12, 50 << 12};
        car.active = true;
        return car;
    }

    @Before
    public void track() {
        GameState.trackSegmentCount = 3;
        GameState.curvature = new int[3];
        GameState.roadSlopes = new int[3];
        GameState.roadHalfWidth = 200;
        GameState.playerCar = car(0);
        GameState.trafficCars = new Format[0];
        Format.collisionCount = 0;
    }

    @Test
    public void carDrivesIntoNextSegmentAndCountsLapAtTrackEnd() {
        Format player = GameState.playerCar;
        player.raceState = -1;
        player.cruiseSpeed = 30 << 12;
        player.placeAt(0, 1, 1000, 0);
        // One step of 4096 at power 8 << 12 brings the speed to 8 << 12 and moves the car from
        // segment 1 into segment 2.
        player.updatePlayer(4096);
        player.updateMotion(4096);
        assertEquals(8 << 12, player.speed);
        assertEquals(2, player.segment);
        assertEquals(0, player.lap);
        // The second step runs past the last segment, so the car wraps back to segment 1 and lap
        // counts 1.
        player.updatePlayer(4096);
        player.updateMotion(4096);
        assertEquals(1, player.segment);
        assertEquals(1, player.lap);
    }

    @Test
    public void racingCarAcceleratesByItselfWhileSteeringAndBrakesOnDown() {
        Format player = GameState.playerCar;
        player.raceState = 1;
        player.stats[0] = 1000;
        player.placeAt(0, 1, 0, 0);
        byte[] keys = GameState.keyState;
        // A fresh key array holds only the keys this test sets; the old one is put back before the
        // last assert, so a failure still restores it.
        GameState.keyState = new byte[20];
        GameState.keyState[13] = 1;
        player.updatePlayer(4096);
        assertEquals(8 << 12, player.speed);
        GameState.keyState[12] = 1;
        player.updatePlayer(1024);
        GameState.keyState = keys;
        // The down key with a step of 1024 takes stats[0], 1000, off the 8 << 12 reached before.
        assertEquals((8 << 12) - 1000, player.speed);
    }

    @Test
    public void hittingCarAheadInLaneSlowsTheCarBehind() {
        Format player = GameState.playerCar;
        player.speed = 40 << 12;
        Format.trafficSpeeds = new int[][]{{10, 10}};
        Format ahead = new Format(4);
        ahead.active = true;
        ahead.placeAt(0, 0, 100, 0);
        ahead.speed = 10 << 12;
        Format beside = new Format(4);
        beside.active = true;
        beside.placeAt(0, 0, 100, 0);
        // Being 150 to the side, this car does not reach the player, whose speed stays 40 << 12.
        beside.lateral = 150;
        beside.checkCollision();
        assertEquals(40 << 12, player.speed);
        ahead.checkCollision();
        assertTrue(player.speed < 10 << 12);
        assertTrue(ahead.distanceTo(player) >= 300);
        assertEquals(1, Format.collisionCount);
        // After the one hit, the traffic speed row entry falls from 10 to 5.
        assertEquals(5, Format.trafficSpeeds[0][0]);
    }
}
