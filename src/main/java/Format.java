/*
 * An actor of a race: the player's car, rivals, traffic and race objects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor on the track, by kind: 0 the player's car, 1 the rival car (a copy of the player's),
 * 2 the bonus pick-up, 3 the chaser car, 4 a traffic car, 5 the crash marker, 6 the extra object.
 * Positions run along the track in segments of 1024 units (GameState.trackSegmentCount segments a lap);
 * lateral is across the road, 0 on its centre line and +-GameState.roadHalfWidth at its edges. Speeds
 * are metres per second in 12-bit fixed point, times (delta) in 1/4096 s.
 * The car data read from the car file: stats[0] braking and stats[1] rolling drag (m/s lost per
 * quarter second, 12-bit fixed point), stats[2] durability, stats[5] nitro burn time in seconds,
 * stats[6] collision half-width, stats[9] collision length, stats[10] and stats[11] the decal
 * animations; speedLimits[0] top speed off the road, [1] on the road, [2] under nitro; power the
 * acceleration (m/s/s, 12-bit fixed point) and traction the steering rate (lateral units per
 * second).
 */
final class Format {
    /** The player's gear, 1 to gearSpeeds.length - 1, set from its speed band. */
    static int gear = 1;
    /** Nitro burn time left (1/4096 s); the gauge display eases down over it. */
    static int nitroDuration;
    /** The effect playing on the player's car (addEffect), -1 for none. */
    static int effectIndex = -1;
    private static int effectTime;
    private static int effectLength;
    private static int effectPriority;
    private static boolean effectLoop;
    /** Smoke puffs behind the player's car: x and y offsets from the car, and time left. */
    private static int[][] particles = new int[6][3];
    /** Per traffic car: its target speed now and its normal speed (m/s); a hit halves the first. */
    static int[][] trafficSpeeds;
    /** Collisions of the player this race, and the traffic row it hit last (-1 for none). */
    static int collisionCount;
    static int lastHit = -1;
    /** Times the player's car crashed this race (the bonuses it picks up count in GameState.collected). */
    static int crashCount;
    /**
     * The player's race, kept for GameState.raceStats: the run at top speed on the road going on
     * now, the time at top speed and on nitro (1/4096 s), and whether the car was off the road in
     * the last step.
     */
    private static int runTime;
    private static int topSpeedTime;
    private static int nitroTime;
    private static boolean offRoad;
    /** Draw scale of every actor (4096 = 1.0): x for its frame size, y for its height. */
    static int scaleX = 4096;
    static int scaleY = 4096;
    /** The lap the crash marker stands on, from the start line (updateCrashMarker). */
    static int markerLap = 1;
    /** Colour ramps and the decal/body palette pair of the player's car, read by the loader. */
    static byte[][] colorRamps;
    static byte[][] paletteColors;
    /** The sprites the stage loader prepares for the actors; smoke and effects draw from trail and effect. */
    static SpriteSheet carSprite;
    static SpriteSheet decalSprite;
    static SpriteSheet chaserSprite;
    static SpriteSheet effectSprite;
    static SpriteSheet trailSprite;
    static SpriteSheet shadowSprite;
    static SpriteSheet markerSprite;
    /** Caches GameLoop.unloadLevel releases with the stage; nothing here fills them. */
    static Image[][] frameCache;
    static byte[][] dataCache;

    int kind;
    /** Taking part: updated, drawn and hit. */
    boolean active;
    /** Standing still (speed 0). */
    boolean stopped;
    int lap;
    int segment;
    /** Position inside the segment, 0 to 1023. */
    int segmentOffset;
    int lateral;
    /** Height above the road while airborne. */
    int altitude;
    boolean airborne;
    int speed;
    /** The speed before this frame's update. */
    int lastSpeed;
    /** The speed the car holds while it drives itself to the start (raceState -1). */
    int cruiseSpeed;
    /** Pedal, 0 to 256. */
    int throttle;
    /** Lateral speed, units per second. */
    int steering;
    /**
     * -1 driving itself to the start, 0 held at the start, 1 racing, above 1 boosting (2 nitro,
     * 6 a perfect launch); it also picks the camera preset.
     */
    int raceState;
    /** On the rival: the traffic cars ahead of the player (updateTraffic counts them). */
    int rank;
    int damage;
    int durability;
    boolean crashed;
    /** Time left in which a new hit is not counted. */
    int collisionTimer;
    /** Time left to show the last bonus. */
    int bonusShowTime;
    /** Screen position and steering lean (-1, 0, 1) of the last projection. */
    int posX;
    int posY;
    int lean;
    boolean plainBody;
    byte paletteCount;
    int power;
    int traction;
    int[] speedLimits = new int[4];
    /** gearSpeeds[g - 1] to gearSpeeds[g] is gear g's band. */
    int[] gearSpeeds;
    short[] stats;
    private int row;
    /** A traffic car: ahead of the player in the last step. */
    private boolean ahead;
    private int scale;
    private int lift;
    private int pendingLateral;

    Format(int kind) {
        this.kind = kind;
    }

    /**
     * Puts the car on the road's centre line at offset inside segment of lap, moved on by ahead
     * units; the offset may run past the segment either way.
     */
    void placeAt(int lap, int segment, int offset, int ahead) {
        this.lap = lap;
        this.segment = segment;
        segmentOffset = 0;
        lateral = 0;
        altitude = 0;
        advance(offset + ahead);
    }

    /** Moves the car along the track, counting a lap each time it passes the last segment. */
    void advance(int distance) {
        segmentOffset += distance;
        while (segmentOffset >= 1024) {
            segmentOffset -= 1024;
            if (++segment >= GameState.trackSegmentCount) {
                segment = 0;
                ++lap;
            }
        }
        while (segmentOffset < 0) {
            segmentOffset += 1024;
            if (--segment < 0) {
                segment = GameState.trackSegmentCount - 1;
                --lap;
            }
        }
    }

    /** Clears the running state of a car put back on the road. */
    void reset() {
        damage = 0;
        crashed = false;
        airborne = false;
        collisionTimer = 0;
        lift = 0;
        pendingLateral = 0;
        lastSpeed = speed;
        stopped = speed == 0;
    }

    /** Takes over another car's data (the rival is built from the player's car). */
    void copyFrom(Format car) {
        plainBody = car.plainBody;
        paletteCount = car.paletteCount;
        power = car.power;
        traction = car.traction;
        durability = car.durability;
        cruiseSpeed = car.cruiseSpeed;
        speedLimits = new int[4];
        System.arraycopy(car.speedLimits, 0, speedLimits, 0, 4);
        gearSpeeds = car.gearSpeeds;
        stats = new short[car.stats.length];
        System.arraycopy(car.stats, 0, stats, 0, stats.length);
    }

    void dispose() {
        active = false;
        speedLimits = null;
        gearSpeeds = null;
        stats = null;
    }

    /** How far this car is ahead of car, in track units (negative when behind). */
    int distanceTo(Format car) {
        return ((lap - car.lap) * GameState.trackSegmentCount + segment - car.segment) * 1024 + segmentOffset - car.segmentOffset;
    }

    /** How far this car is ahead of the player. */
    int getGap() {
        return distanceTo(GameState.playerCar);
    }

    /** The player's car: keys, nitro, gear, and its own timers. */
    void updatePlayer(int delta) {
        byte[] keys = GameState.keyState;
        lastSpeed = speed;
        if ((bonusShowTime -= delta) < 0) {
            bonusShowTime = 0;
        }
        if (collisionTimer > 0) {
            collisionTimer -= delta;
        }
        if (GameState.invulnerableTimer > 0) {
            GameState.invulnerableTimer -= delta;
        }
        int top = speedLimits[1];
        boolean verge = lateral < -GameState.roadHalfWidth || lateral > GameState.roadHalfWidth;
        if (verge) {
            top = speedLimits[0];
        }
        if (nitroDuration > 0) {
            top = speedLimits[2];
            if ((nitroDuration -= delta) <= 0) {
                nitroDuration = 0;
                if (raceState > 1) {
                    raceState = 1;
                }
            }
        }
        boolean braking = false;
        steering = 0;
        lean = 0;
        if (raceState == -1) {
            top = cruiseSpeed;
            throttle = 256;
            steering = -lateral;
        } else if (raceState == 0 || crashed || GameState.raceFinished) {
            // Past the finish the car brakes to a stop, which starts the finish sequence.
            throttle = 0;
            braking = true;
        } else {
            // The car accelerates by itself (the touch controls have only brake, nitro and steering,
            // and a new key press lets go of every held key but the brake keys 9 and 12).
            braking = keys[12] > 0 || keys[9] > 0;
            throttle = braking ? 0 : 256;
            if (keys[13] > 0 || keys[5] > 0) {
                lean = -1;
            } else if (keys[14] > 0 || keys[7] > 0) {
                lean = 1;
            }
            // The curve pushes the car outward in proportion to its speed.
            steering = lean * traction - (GameState.curvature[segment] * speed >> 14);
            if ((keys[15] == 1 || keys[6] == 1) && GameState.nitroLevel >= 4096 && nitroDuration <= 0) {
                GameState.nitroLevel = 0;
                setDriveMode(2);
                ++GameState.raceStats[7];
                earn(25);
            } else if (nitroDuration <= 0) {
                GameState.nitroLevel = Math.min(4096, GameState.nitroLevel + ((speed >> 12) * delta >> 8));
            }
            updateEffectTimers(delta);
            if ((braking || top == speedLimits[0]) && speed > speedLimits[0]) {
                for (int i = 0; i < particles.length; ++i) {
                    if (particles[i][2] <= 0) {
                        particles[i][0] = (i & 1) == 0 ? -14 : 14;
                        particles[i][1] = 0;
                        particles[i][2] = 2048;
                        break;
                    }
                }
            }
        }
        drive(delta, top, braking);
        if (raceState >= 1 && !crashed && !GameState.raceFinished) {
            countRace(delta, verge);
        }
        while (gear < gearSpeeds.length - 1 && speed > gearSpeeds[gear]) {
            ++gear;
        }
        while (gear > 1 && speed < gearSpeeds[gear - 1]) {
            --gear;
        }
    }

    /** The rival: races the player with its own top speed; its rank is counted anew each step (updateTraffic). */
    void updateRival(int delta) {
        Format player = GameState.playerCar;
        rank = 0;
        lastSpeed = speed;
        if (collisionTimer > 0) {
            collisionTimer -= delta;
        }
        int top = speedLimits[1];
        int gap = distanceTo(player);
        // Eases off far ahead of the player and pushes far behind.
        if (gap > 8192) {
            top -= top >> 3;
        } else if (gap < -8192) {
            top += top >> 3;
        }
        // Crashed, it stops, then drives on repaired; past the finish it brakes, as the player's car does.
        if (crashed && speed == 0) {
            reset();
        }
        throttle = player.raceState >= 1 && !crashed && !GameState.raceFinished ? 256 : 0;
        drive(delta, top, throttle == 0);
        steerTo(laneX(row));
        // Changes lane when a traffic car is close ahead in it.
        for (int i = 0; i < GameState.trafficCars.length; ++i) {
            Format car = GameState.trafficCars[i];
            int ahead = car.distanceTo(this);
            if (car.active && ahead > 0 && ahead < 3072 && Math.abs(car.lateral - lateral) < size(6) * 2) {
                ++row;
                break;
            }
        }
    }

    /** A traffic car: keeps its lane at its row's target speed; the racing player passing it scores. */
    void updateTraffic(int delta) {
        if (!active) {
            return;
        }
        int[] pace = trafficSpeeds[row];
        if (collisionTimer > 0 && (collisionTimer -= delta) <= 0) {
            pace[0] = pace[1];
        }
        lastSpeed = speed;
        speed += ((pace[0] << 12) - speed) * Math.min(delta, 4096) >> 12;
        steerTo(laneX(row));
        updateMotion(delta);
        applyMovement();
        Format player = GameState.playerCar;
        boolean now = distanceTo(player) > 0;
        if (ahead && !now && player.raceState >= 1 && !player.crashed && !GameState.raceFinished) {
            ++GameState.raceStats[0];
            earn(50);
        }
        ahead = now;
        if (now) {
            ++GameState.rivalCar.rank;
        }
    }

    /** The bonus: waits in a lane ahead of the player and goes once the player has passed it. */
    void updateBonus(int delta) {
        Format player = GameState.playerCar;
        if (!active) {
            placeAt(player.lap, player.segment, player.segmentOffset, 6144);
            lateral = laneX(player.segment);
            active = true;
        } else if (player.distanceTo(this) > 1024) {
            active = false;
        }
        speed = 0;
    }

    /** The chaser: joins behind the player when it hits traffic, and gives up far behind. */
    void updateChaser(int delta) {
        Format player = GameState.playerCar;
        lastSpeed = speed;
        if (!active) {
            if (player.collisionTimer > 0 && lastHit >= 0) {
                placeAt(player.lap, player.segment, player.segmentOffset, -4096);
                speed = player.speed;
                active = true;
            }
            return;
        }
        // It gives up far behind, and at the finish, where it would push the braking car on.
        if (player.distanceTo(this) > 8192 || GameState.raceFinished) {
            active = false;
            return;
        }
        throttle = 256;
        drive(delta, speedLimits[1], false);
        steerTo(player.lateral);
    }

    /** The crash marker: stands where the player crashed, until the player is on a later lap. */
    void updateCrashMarker(int delta) {
        Format player = GameState.playerCar;
        if (player.crashed && !active) {
            placeAt(player.lap, player.segment, player.segmentOffset, 0);
            lateral = player.lateral;
            markerLap = lap;
            active = true;
        } else if (active && player.lap > markerLap) {
            active = false;
        }
        speed = 0;
        stopped = true;
    }

    /** The extra object: flies ahead of the player, above the road, once the race runs. */
    void updateExtra(int delta) {
        Format player = GameState.playerCar;
        active = player.raceState >= 1;
        placeAt(player.lap, player.segment, player.segmentOffset, stats[9] << 4);
        altitude = stats[6];
        speed = player.speed;
    }

    /** Moves the car along the track at its speed; the lateral step waits for applyMovement. */
    void updateMotion(int delta) {
        int from = segment;
        advance((int) ((long) speed * delta >> 17));
        stopped = speed == 0;
        pendingLateral = steering * delta >> 12;
        // Leaves a crest fast enough to fly.
        if (from != segment && !airborne && speed > speedLimits[0] && GameState.roadSlopes[segment] - GameState.roadSlopes[from] < -64) {
            airborne = true;
            lift = speed >> 6;
        }
        if (airborne) {
            altitude += lift * delta >> 12;
            lift -= 2048 * delta >> 12;
            if (altitude <= 0) {
                altitude = 0;
                airborne = false;
            }
        }
    }

    /** Moves the car across the road by its pending lateral step; it cannot leave the verges. */
    void applyMovement() {
        lateral += pendingLateral;
        pendingLateral = 0;
        int edge = GameState.roadHalfWidth << 1;
        lateral = Math.max(-edge, Math.min(edge, lateral));
    }

    /** This actor against the player's car. */
    void checkCollision() {
        collide(GameState.playerCar);
    }

    /** This actor against the rival car. */
    void checkRivalCollision() {
        collide(GameState.rivalCar);
    }

    /**
     * car overlapping this actor: picks up the bonus, or, between cars, slows the one behind to
     * the speed of the one ahead, less a quarter of the difference, pushes the one ahead, and
     * damages the one behind.
     */
    private void collide(Format car) {
        int gap = distanceTo(car);
        int length = size(9);
        if (!active || car.collisionTimer > 0 || Math.abs(gap) >= length
                || Math.abs(lateral - car.lateral) >= size(6) + car.size(6)) {
            return;
        }
        if (kind == 2) {
            active = false;
            car.bonusShowTime = 8192;
            if (car.kind == 0) {
                ++GameState.collected;
                ++GameState.raceStats[4];
                GameState.scoreBonus = 100;
                earn(100);
                GameState.nitroLevel = Math.min(4096, GameState.nitroLevel + 2048);
            }
            return;
        }
        // After a respawn the player's car passes through the others for a while.
        if (car.kind == 0 && GameState.invulnerableTimer > 0) {
            return;
        }
        Format back = gap > 0 ? car : this;
        Format front = gap > 0 ? this : car;
        int impact = back.speed - front.speed;
        if (impact > 0) {
            back.speed = front.speed - (impact >> 2);
            front.speed += impact >> 1;
            // Damage is the closing speed in 1/32 m/s: a car of durability 1000 crashes on one hit
            // at about 31 m/s (110 km/h), or on the hits that add up to it.
            back.damage += impact >> 7;
        }
        back.advance(Math.abs(gap) - length);
        car.collisionTimer = 2048;
        collisionTimer = 2048;
        if (kind == 4) {
            trafficSpeeds[row][0] = trafficSpeeds[row][1] >> 1;
        }
        if (car.kind == 0) {
            ++collisionCount;
            lastHit = kind == 4 ? row : -1;
        }
        if (back.durability > 0 && back.damage >= back.durability && !back.crashed) {
            back.crashed = true;
            if (back.kind == 0) {
                ++crashCount;
                // The player's crash: the race shows it for two seconds in the crash view (state 50),
                // then the car respawns (53) with its damage repaired.
                back.damage = 0;
                GameState.inCrashView = true;
                GameState.respawnTimer = 8192;
                GameState.setState(50);
            }
        }
    }

    /**
     * Keeps the player's race in GameState.raceStats: [8] its longest run at top speed (at least 7/8
     * of its road top speed, on the road, in ms), [1] its seconds at top speed, [3] its seconds on
     * nitro, [5] its highest speed and [6] the times it left the road. Its other stats are counted
     * where their events happen: [0] a traffic car passed (updateTraffic), [4] a bonus picked up
     * (collide), [7] nitro used (updatePlayer) and [2] the money these earned (earn).
     */
    private void countRace(int delta, boolean verge) {
        int[] race = GameState.raceStats;
        if (verge && !offRoad) {
            ++race[6];
        }
        offRoad = verge;
        if (!verge && speed >= speedLimits[1] - (speedLimits[1] >> 3)) {
            runTime += delta;
            topSpeedTime += delta;
            race[8] = Math.max(race[8], runTime * 125 >> 9);
            race[1] = topSpeedTime >> 12;
        } else {
            runTime = 0;
        }
        if (nitroDuration > 0) {
            nitroTime += delta;
            race[3] = nitroTime >> 12;
        }
        // The highest speed, as the HUD shows it: km/h, or mph without metric units.
        race[5] = Math.max(race[5], Integer.parseInt(GameLoop2.formatSpeed(speed)));
    }

    /**
     * Money an event of the player's race earns: it goes to the race's money on the HUD and into
     * the combo that update() tops up when its window closes; races without the bonus car (types
     * 2 and 3) run no combo.
     */
    static void earn(int amount) {
        GameState.hudScore += amount;
        GameState.raceStats[2] += amount;
        GameState.hudDirty |= 0x840;
        if (GameState.currentRaceType != 2 && GameState.currentRaceType != 3) {
            GameState.comboValue += amount;
            GameState.comboTimer = 8192;
        }
    }

    /** Speeds the car up with its throttle up to top, or slows it with its brakes or drag. */
    private void drive(int delta, int top, boolean braking) {
        if (throttle > 0 && speed < top) {
            speed = Math.min(top, speed + ((power * throttle >> 8) * delta >> 12));
        } else {
            speed -= (braking ? stats[0] : stats[1]) * delta >> 10;
            if (speed < 0) {
                speed = 0;
            }
        }
    }

    private void steerTo(int target) {
        steering = (target - lateral) * 2;
    }

    /** A stat of this actor, or of the player's car for traffic, which has none of its own. */
    private int size(int stat) {
        short[] values = stats != null ? stats : GameState.playerCar.stats;
        return values[stat];
    }

    /** The centre of the index-th open lane, counting round the open lanes. */
    private static int laneX(int index) {
        int open = 0;
        for (int lane = 0; lane < GameState.laneCount; ++lane) {
            open += GameState.laneMask >> lane & 1;
        }
        if (open == 0) {
            return 0;
        }
        int pick = index % open;
        for (int lane = 0; ; ++lane) {
            if ((GameState.laneMask >> lane & 1) == 1 && pick-- == 0) {
                return GameState.laneStart + lane * GameState.laneSpacing;
            }
        }
    }

    /** Revs the engine of a car held at the start: its speed climbs with its throttle, in first gear. */
    void rev(int delta) {
        speed = Math.min(gearSpeeds[1], speed + ((power * throttle >> 8) * delta >> 12));
    }

    /** Switches the car's drive mode; a boosting mode lights the nitro for the car's burn time. */
    void setDriveMode(int mode) {
        raceState = mode;
        if (mode > 1) {
            nitroDuration = stats[5] << 12;
        }
    }

    /** Projects the actor into road slot row of the last renderRoad walk; false when not in view. */
    boolean isVisibleAt(int row) {
        int[] scales = GameState.projectionScales;
        if (scales[row] == 0 || scales[row + 1] == 0) {
            return false;
        }
        scale = scales[row] + ((scales[row + 1] - scales[row]) * segmentOffset >> 10);
        int x = GameState.slotLateral[row] + ((GameState.slotLateral[row + 1] - GameState.slotLateral[row]) * segmentOffset >> 10) + lateral;
        int z = GameState.slotAltitude[row] + ((GameState.slotAltitude[row + 1] - GameState.slotAltitude[row]) * segmentOffset >> 10);
        posX = 120 + (x * scale >> 12);
        posY = GameState.horizonY - (z * scale >> 12) - ((altitude * scale >> 12) * scaleY >> 12);
        return true;
    }

    /** Draws the actor where isVisibleAt put it: a car on its shadow, or its object frame. */
    void draw() {
        if (kind == 2) {
            drawSlot(2 + (GameState.frameCount >> 2 & 1));
        } else if (kind == 6) {
            drawSlot(4);
        } else {
            drawSlot(5);
            drawSlot(kind == 0 ? 1 : 0);
        }
    }

    /** Draws over a car: its brake lights while it recovers from a hit; the player's smoke and effect. */
    void drawCarEffects() {
        Graphics g = GameState.graphics;
        int half = 20 * scale >> 12;
        if (collisionTimer > 0) {
            g.setColor(0xFF0000);
            g.fillRect(posX - half, posY - 3, 3, 2);
            g.fillRect(posX + half - 3, posY - 3, 3, 2);
        }
        if (kind == 0) {
            for (int i = 0; i < particles.length; ++i) {
                if (particles[i][2] > 0) {
                    trailSprite.drawFrame(g, 0, posX + particles[i][0], posY + particles[i][1] - (2048 - particles[i][2] >> 7), 0);
                }
            }
            if (effectIndex >= 0) {
                int frames = effectSprite.getAnimFrameCount(effectIndex);
                effectSprite.drawAnimFrame(g, effectIndex, (effectLength - effectTime) * frames / effectLength, posX, posY, 0);
            }
        }
    }

    /** Draws frame slot at the actor's scale: the frame whose size fits the scale. */
    private void drawSlot(int slot) {
        Image[] images = GameState.frameImages[slot];
        if (images == null) {
            return;
        }
        int frame = Math.max(0, (Math.min(4096, scale * scaleX >> 12) * images.length - 1) >> 12);
        byte[] offsets = GameState.frameOffsets[slot];
        GameState.graphics.drawImage(images[frame], posX + offsets[frame << 1], posY + offsets[(frame << 1) + 1], 0);
    }

    /**
     * Places the traffic cars ahead of the player, one to each row's lane, at rest, and the rival
     * on the grid one segment ahead of the player, in its lane.
     */
    static void spawnTraffic() {
        Format player = GameState.playerCar;
        Format rival = GameState.rivalCar;
        rival.placeAt(player.lap, player.segment, player.segmentOffset, 1024);
        rival.lateral = laneX(rival.row);
        rival.speed = 0;
        rival.active = true;
        rival.reset();
        for (int i = 0; i < GameState.trafficCars.length; ++i) {
            Format car = GameState.trafficCars[i];
            car.row = i;
            car.placeAt(player.lap, player.segment, player.segmentOffset, (i + 1) * 1536);
            car.lateral = laneX(i);
            car.speed = 0;
            car.active = true;
            car.ahead = true;
            car.reset();
        }
    }

    /** Runs the effect and smoke timers; the race runs them through updatePlayer. */
    static void updateEffectTimers(int delta) {
        if (effectIndex >= 0 && (effectTime -= delta) <= 0) {
            if (effectLoop) {
                effectTime += effectLength;
            } else {
                effectIndex = -1;
            }
        }
        for (int i = 0; i < particles.length; ++i) {
            particles[i][2] -= delta;
        }
    }

    /** Starts effect id for duration, unless a running effect has a higher priority. */
    static void addEffect(int id, int duration, boolean loop, int priority) {
        if (effectIndex < 0 || priority >= effectPriority) {
            effectIndex = id;
            effectTime = duration;
            effectLength = duration;
            effectLoop = loop;
            effectPriority = priority;
        }
    }

    static void resetEffects() {
        effectIndex = -1;
        effectTime = 0;
    }

    static void resetParticles() {
        for (int i = 0; i < particles.length; ++i) {
            particles[i][2] = 0;
        }
    }

    /** Puts the player's car back in first gear at its normal draw size. */
    static void resetCarState() {
        gear = 1;
        scaleX = 4096;
        scaleY = 4096;
    }

    /** Clears the actors' shared state for a new race. */
    static void resetAll() {
        resetCarState();
        resetEffects();
        resetParticles();
        nitroDuration = 0;
        GameState.comboTimer = 0;
        GameState.comboValue = 0;
        runTime = 0;
        topSpeedTime = 0;
        nitroTime = 0;
        offRoad = false;
        GameState.invulnerableTimer = 0;
    }
}
