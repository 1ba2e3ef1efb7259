/*
 * Runs the race game's per-step update, HUD drawing and staged loading on the MIDP graphics API,
 * keeping all state in static fields of GameState, Format and Resources. The three loaders
 * (loadStep for the menus, loadStepSimple, and loadStageStep for a race) each do one step per
 * call: they switch on GameState.loadStep, advance it and return true at their final step. A step
 * that must repeat lowers loadStep and counts its passes in GameState.loadProgress. updateGame
 * steps the race by running updatePlayer before updateOpponents, and render draws the HUD parts
 * flagged in GameState.hudDirty. shiftCamera keeps the graphics translation in cameraShiftX and
 * cameraShiftY so that setClipRect can take screen coordinates during a shake, and unloadLevel and
 * releaseMenuData null out what the loaders built.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds only static methods and no fields of its own; every value it reads or writes lives in
 * GameState, Format, Resources or the layout classes, so callers must keep the load and update
 * orders described on each method.
 */
public final class GameLoop {

    /**
     * Moves the drawing origin to (x, y) by translating only the difference from the last shift,
     * so the total translation equals (x, y) as long as every translation goes through here. For
     * example, shifting to (3, 0) and then to (-3, 0) translates by 3 and then by -6, and
     * shiftCamera(0, 0) undoes any shake.
     */
    static void shiftCamera(int x, int y) {
        GameState.graphics.translate(x - GameState.cameraShiftX, y - GameState.cameraShiftY);
        GameState.cameraShiftX = x;
        GameState.cameraShiftY = y;
    }

    /**
     * Builds a sprite from resource entry entryIndex. With cachePalettes set, modules fromModule to
     * toModule are built in every palette before dropEntryData(), so later draws need no per-frame
     * setup.
     */
    static SpriteSheet loadSprite(int entryIndex, boolean cachePalettes, int fromModule, int toModule) {
        SpriteSheet sprite;
        (sprite = new SpriteSheet()).loadSpriteData(Resources.getSpriteData(entryIndex), 0, fromModule, toModule);
        // The loop runs once per palette the sheet declares, and each pass builds the chosen
        // module range in that palette with -1 as the last argument.
        if (cachePalettes) {
            for (int paletteNo = 0; paletteNo < sprite.palettes.length; ++paletteNo) {
                sprite.buildPalette(paletteNo, fromModule, toModule, -1);
            }
            // The entry data is dropped only after every palette is built, because buildPalette
            // works from it. Without cachePalettes the data is kept, so that later steps such as
            // loadStageStep's steps 15 and 16 can still call buildPalette and then dropEntryData
            // themselves.
            sprite.dropEntryData();
        }
        return sprite;
    }

    /**
     * Limits drawing to the full 240-pixel width of the road view band, from StatLabels.viewTop
     * down viewHeight rows. It goes through setClipRect, so the rectangle stays in screen
     * coordinates while the camera is shifted.
     */
    static void resetClip() {
        setClipRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
    }

    /**
     * Redraws the gear, speed and music HUD panel, then the rev needle layer cut off at the needle
     * position. GameState.lastNeedleAngle is updated here, so updateNeedleAngle eases from the
     * angle that was last drawn.
     */
    static void drawHud() {
        // Outside a full redraw the panel is clipped to the HUD box, so the bottom-anchored frame
        // does not paint over the road. On a full redraw the whole-screen clip that render set
        // stays in force.
        if (!GameState.redrawAll) {
            setClipRect(Positions.hudClipX, Positions.hudClipY, Positions.hudClipW, Positions.hudClipH);
        }
        // Frame 2 is the gauge panel, anchored at y 320, the bottom edge of the 240x320 screen
        // that every rectangle in this file assumes.
        GameState.bigSprite.drawFrame(GameState.graphics, 2, Positions.hudX, 320, 0);
        (GameState.fontSheets[0]).paletteIndex = 0;
        // Text id 36 is used when useMetric is set and 37 otherwise, so the unit label matches the
        // speed that formatSpeed writes below it.
        GameState.drawTextById(GameState.useMetric ? 36 : 37, 0, Positions.speedUnitX, Positions.speedUnitY, 17, false);
        (GameState.fontSheets[1]).setPalette(1);
        GameState.drawLabel(GameLoop2.formatSpeed(GameState.playerCar.speed), 1, Positions.speedX, Positions.speedY, 17);
        GameState.drawLabel(String.valueOf(Format.gear), 0, Positions.gearX, Positions.gearY, 17);
        if (!GameState.redrawAll) {
            setClipRect(Positions.hudClipX, Positions.hudClipY, Positions.hudClipW, Positions.hudClipH);
        }
        // the needle layer is clipped up to the current needle position
        int needleEnd = Positions.needleBase + ((Resources.sinTable[(GameState.needleAngle & 2047)] * 20) >> 12);
        // The clip runs from needleClipX up to needleEnd and down to the screen bottom, so frame 3
        // shows only the part of the rev band left of the needle. If needleEnd falls at or left of
        // needleClipX the width is zero or less and nothing of the band is drawn.
        setClipRect(Positions.needleClipX, Positions.needleClipY, needleEnd - Positions.needleClipX, 320 - Positions.needleClipY);
        GameState.bigSprite.drawFrame(GameState.graphics, 3, Positions.hudX, 320, 0);
        // Records the drawn angle here rather than in updateNeedleAngle, so the easing there
        // starts from what the player actually saw, even when this panel is refreshed only on some
        // frames.
        GameState.lastNeedleAngle = GameState.needleAngle;
        // Resets to the whole screen, because render draws the next HUD parts assuming no leftover
        // clip.
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Reads one car's record from section carTable[car][0] of the pack that loadStep opened at
     * step 3, which is "/5". The fields are read in file order: a value byte, 13 unused bytes, a
     * counted block of 2-byte items plus 11 bytes, six counted 3-byte ramps, the colour list, the
     * sprite id, the stats and the option pairs. Skipping a wrong count here would shift every
     * later field.
     */
    private static void loadCarRecord(int car) {
        Resources.openSection(GameState.carTable[car][0]);
        GameState.carValues[car] = Resources.readUnsignedByte();
        Resources.skipBytes(13);
        // The byte read first is an item count; count * 2 + 11 bytes are skipped, so a count of 3
        // skips 17 bytes.
        Resources.skipBytes((Resources.readUnsignedByte() * 2) + 11);
        // Six counted blocks of 3 bytes per item are skipped. loadRacer reads the same
        // six-ramp layout into Format.colorRamps.
        for (int block = 0; block < 6; ++block) {
            Resources.skipBytes(Resources.readUnsignedByte() * 3);
        }
        int colorCount = Resources.readUnsignedByte();
        GameState.carColors[car] = new int[colorCount];
        for (int index = 0; index < colorCount; ++index) {
            // Each colour is three bytes, red then green then blue, packed as opaque ARGB. For
            // example, the bytes 255, 128, 0 give 0xFFFF8000.
            GameState.carColors[car][index] = (0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF));
        }
        // The unsigned byte is cast to byte, so a stored 255 becomes -1. loadStep's step 16 treats
        // -1 as a car with no sprite to load.
        GameState.carSpriteIds[car] = (byte) Resources.readUnsignedByte();
        // The stats are stored in the order 0, 4, 2, 3, 1: two shorts, then three bytes, each
        // widened to short.
        GameState.carStats[car][0] = (short) Resources.readShort();
        GameState.carStats[car][4] = (short) Resources.readShort();
        GameState.carStats[car][2] = (short) Resources.readUnsignedByte();
        GameState.carStats[car][3] = (short) Resources.readUnsignedByte();
        GameState.carStats[car][1] = (short) Resources.readUnsignedByte();
        int optionCount = Resources.readUnsignedByte();
        for (int index = 0; index < optionCount; ++index) {
            int option = Resources.readUnsignedByte();
            // Each pair is an option index byte and then a short value. Indices must be below 9,
            // the row width that loadStep allocates for carOptions.
            GameState.carOptions[car][option] = Resources.readShort();
        }
        for (int index = 0; index < 9; ++index) {
            // Sets bit 0 of all nine option masks, so the first item of every option is always
            // available however the file left the mask.
            GameState.carOptions[car][index] |= 1;
        }
        // every color of the car is available
        GameState.carOptions[car][0] = ((1 << colorCount) - 1);
    }

    /**
     * Works in two passes over the level's object types that loadLevel read. With place false
     * (loadStageStep step 10) it only marks the sprite and extra ids in spritesNeeded, so that
     * step 14 loads them. With place true (step 23) it registers every type as an object, drops
     * the base sheets and prepares the extras. Types whose sprite or frame was 255 in the file
     * have a null row and are skipped.
     */
    private static void prepareTrackObjects(boolean place) {
        for (int index = 0; index < GameState.objectTypeSprites.length; ++index) {
            if (GameState.objectTypeSprites[index] != null) {
                short spriteId = GameState.objectTypeSprites[index][0];
                short frame = GameState.objectTypeSprites[index][1];
                if (place) {
                    // Object types default to layer 4, and the type drawn from sprite 21 goes to
                    // layer 1.
                    int layer = 4;
                    if (spriteId == 21) {
                        layer = 1;
                    }
                    // Object ids start at 10 for type 0, so type index 5 becomes id 15. The ids
                    // below 10 are used by loadStageStep for the cars, the bonus, the shadow and
                    // the extra.
                    GameState.addObject((index + 10), spriteId, frame, -1, -1, layer);
                } else {
                    GameState.spritesNeeded[spriteId] = true;
                }
                short extraId;
                // The extra's id is read only when the row exists. The !place test comes last, so
                // in the placing pass the condition evaluates but marks nothing.
                if ((GameState.objectTypeExtras[index] != null) && ((extraId = GameState.objectTypeExtras[index][0]) >= 0) && !place) {
                    GameState.spritesNeeded[extraId] = true;
                }
            }
        }
        if (place) {
            // The sheets are cleared in a second loop, after every type has been added, because
            // several types can share one sprite id and the first loop must still find each sheet
            // loaded.
            for (int index = 0; index < GameState.objectTypeSprites.length; ++index) {
                if (GameState.objectTypeSprites[index] != null) {
                    short spriteId = GameState.objectTypeSprites[index][0];
                    GameState.sprites[spriteId] = null;
                }
                SpriteSheet extra;
                // The extras are indexed by the same type index whether or not that type has a
                // base sprite. An extra is prepared only while its sheet still has frameData:
                // palette 0 is built over all modules (0 to -1) and then the entry data is
                // dropped.
                if ((GameState.objectTypeExtras[index] != null) && ((extra = GameState.sprites[GameState.objectTypeExtras[index][0]]).frameData != null)) {
                    extra.buildPalette(0, 0, -1, -1);
                    extra.dropEntryData();
                }
            }
        }
        // Runs the collector right after the base sheets and extra entry data are released, before
        // the next load step allocates.
        System.gc();
    }

    /**
     * Mixes two RGB colours channel by channel with alpha from 0 (all background) to 256 (all
     * foreground), ignoring their top bytes, and always returns an opaque colour. For example,
     * foreground 0xFF0000, background 0x0000FF and alpha 128 give red 0x7F, blue 0x7F, that is
     * 0xFF7F007F.
     */
    static final int blendColor(int foreground, int background, int alpha) {
        int result = 0xFF000000;
        int channelMask = 0xFF0000;
        if (alpha <= 0) {
            return background;
        }
        if (alpha >= 256) {
            return foreground;
        }
        // The mask steps from red (0xFF0000) to green (0xFF00) to blue (0xFF), and the loop ends
        // when it shifts to 0. The red sum can reach 0xFF000000 and turn negative as an int, but
        // the signed shift followed by the mask still keeps the right 8 bits.
        while (channelMask > 0) {
            result |= ((((foreground & channelMask) * alpha) + ((background & channelMask) * (256 - alpha))) >> 8) & channelMask;
            channelMask >>= 8;
        }
        return result;
    }

    /**
     * One simulation step of delta time units: the player and the camera (updatePlayer), the other
     * actors, collisions and ranking (updateOpponents), then the nitro and hint sound timers. The
     * order matters: motion is applied before collisions, and the camera reads player.segment and
     * segmentOffset once the player has moved.
     */
    static void updateGame(int delta) {
        updatePlayer(delta);
        updateOpponents(delta);
        // Every race type other than 0, 1, 5 and 6, and any tutorial, takes this branch and
        // returns. Only type 4 does sound work in it, and the other types return without touching
        // lastNitro.
        if ((((GameState.currentRaceType != 0) && (GameState.currentRaceType != 1) && (GameState.currentRaceType != 5) && (GameState.currentRaceType != 6))) || GameState.tutorialMode) {
            if (GameState.currentRaceType == 4) {
                // If nitro fell since the last step, lastNitro is lowered to it first, so that a
                // drop never counts as having reached a threshold.
                if (GameState.lastNitro > GameState.nitro) {
                    GameState.lastNitro = GameState.nitro;
                }
                // Channel 0 is stopped on every type-4 step and restarted only by the replay timer
                // below, once at least 20480 time units have accumulated.
                Resources.stopSound(0);
                if (GameState.musicReplayTimer >= 20480) {
                    // Near the end of the last lap the hint music is not restarted, and musicReplayTimer
                    // is not reset, so it stays at or above its threshold.
                    if ((GameState.playerCar.lap >= GameState.lapCount) && (GameState.playerCar.segment > (GameState.trackSegmentCount - 20))) {
                        ;
                    } else {
                        Resources.playSound(GameState.raceChoices[5], 0, 0);
                        GameState.musicReplayTimer = 0;
                    }
                } else {
                    GameState.musicReplayTimer += delta;
                }
                // While the chaser is active the hint timer is held at zero, so sound 30 plays
                // only after 12288 quiet units in type 4, or 40960 in the branch further down.
                if (GameState.chaserCar.active) {
                    GameState.soundTimer = 0;
                } else if (GameState.soundTimer >= 12288) {
                    Resources.playSound(30, 0, 1);
                    GameState.soundTimer = 0;
                } else {
                    GameState.soundTimer += delta;
                }
                // Remembers this step's nitro for the next comparison. In this branch it only
                // matters for the drop check above.
                GameState.lastNitro = GameState.nitro;
            }
            return;
        }
        if (GameState.lastNitro > GameState.nitro) {
            GameState.lastNitro = GameState.nitro;
        }
        // Plays sound 30 once when nitro crosses 70. For example, lastNitro 65 and nitro 72 play
        // it, and on the next step lastNitro is 72, so it does not repeat.
        if ((GameState.nitro >= 70) && (GameState.lastNitro < 70)) {
            Resources.playSound(30, 0, 1);
        }
        // Stops channel 0 on the step that nitro first reaches 100. The replay timer below then
        // starts the raceChoices[5] track after musicReplayTimer has reached 20480.
        if ((GameState.nitro >= 100) && (GameState.lastNitro < 100)) {
            Resources.stopSound(0);
        }
        // The replay timer advances only while nitro is full, so it keeps its count across any
        // time spent below 100.
        if (GameState.nitro >= 100) {
            if (GameState.musicReplayTimer >= 20480) {
                if ((GameState.playerCar.lap >= GameState.lapCount) && (GameState.playerCar.segment > (GameState.trackSegmentCount - 20))) {
                    ;
                } else {
                    Resources.playSound(GameState.raceChoices[5], 0, 0);
                    GameState.musicReplayTimer = 0;
                }
            } else {
                GameState.musicReplayTimer += delta;
            }
        }
        if ((GameState.nitro >= 100) && (GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
            if (GameState.chaserCar.active) {
                GameState.soundTimer = 0;
            } else if (GameState.soundTimer >= 40960) {
                Resources.playSound(30, 0, 1);
                GameState.soundTimer = 0;
            } else {
                GameState.soundTimer += delta;
            }
        }
        // Must run last: the crossing checks compare this step's nitro with the value saved here
        // on the step before.
        GameState.lastNitro = GameState.nitro;
    }

    /**
     * The player's part of a race step: its car moves by its keys, then the camera follows it and
     * any shake runs. The countdown runs it alone while the car rolls to the start.
     */
    static void updatePlayer(int delta) {
        GameState.steadyCurveAhead = false;
        // steadyCurveAhead is set only when the player's segment curves and the next eight segments all
        // curve the same way. A product of zero or less means the direction changes or the road
        // goes straight. The track wraps through the modulo.
        if (GameState.curvature[GameState.playerCar.segment] != 0) {
            boolean curveChanges = false;
            for (int ahead = 1; ahead <= 8; ++ahead) {
                // The modulo wraps the look-ahead past the last segment. With 200 segments and the
                // player on segment 196, ahead 4 reads segment 0.
                int curve = GameState.curvature[(GameState.playerCar.segment + ahead) % GameState.trackSegmentCount];
                if ((GameState.curvature[(GameState.playerCar.segment)] * curve) <= 0) {
                    curveChanges = true;
                    break;
                }
            }
            if (!curveChanges) {
                GameState.steadyCurveAhead = true;
            }
        }
        // The player's own step (keys) runs before updateMotion, so the motion of this step
        // already uses this step's input.
        GameState.playerCar.updatePlayer(delta);
        GameState.playerCar.updateMotion(delta);
        // The player's lateral step is applied before the other actors move; their collision
        // checks (updateOpponents) then compare positions from the same step.
        GameState.playerCar.applyMovement();
        // The horizon follows half of the vertical camera shift, so during a shake the sky band
        // moves less than the HUD offset.
        GameState.horizonY = StatLabels.horizonOffset + (GameState.cameraShiftY >> 1);
        GameState.cameraTilt = 0;
        // Eases the camera's lateral position toward the car by clamp(delta * 5, 0, 4096) / 4096
        // of the remaining gap. For example, delta 100 closes 500/4096, about 12 percent, and any
        // delta of 820 or more snaps it onto the car.
        GameState.cameraLateralPos += Math.min(Math.max((delta * 5), 0), 4096) * (GameState.playerCar.lateral - GameState.cameraLateralPos) >> 12;
        GameState.segmentIndex = GameState.playerCar.segment;
        // Segments are 1024 units long and the camera sits cameraBack + lookAtY behind the car.
        // For example, an offset of 100 with a distance of 300 gives -200, which becomes 824 in
        // the previous segment, wrapping from segment 0 to the last one. Only one segment is
        // stepped back, so the distance is expected to stay within 1024 plus the car's offset.
        if ((GameState.cameraSegmentOffset = GameState.playerCar.segmentOffset - (StatLabels.cameraBack + GameState.lookAtY)) < 0) {
            GameState.cameraSegmentOffset += 1024;
            if (--GameState.segmentIndex < 0) {
                GameState.segmentIndex += GameState.trackSegmentCount;
            }
            // renderRoad reads heading and pitch from a base of 512, a quarter turn, where the road
            // runs straight ahead and level. Two sine terms are taken across the segment boundary,
            // one for the previous segment and one for the player's segment. The 2048-step angle
            // table is masked with & 2047, and 512 - angle reads it a quarter turn on.
            GameState.headingAngle = 512 + (-(GameState.curvature[GameState.playerCar.segment] * GameState.playerCar.segmentOffset) >> 10);
            GameState.cameraAltitude = GameState.playerCar.altitude;
            GameState.cameraAltitude -= (Resources.sinTable[((512 - GameState.headingAngle) & 2047)] << 10) >> 12;
            GameState.cameraAltitude -= (Resources.sinTable[((512 - (GameState.headingAngle + GameState.curvature[GameState.playerCar.segment])) & 2047)] * GameState.playerCar.segmentOffset) >> 12;
        } else {
            // When the camera is in the player's own segment, the heading uses the curve left in
            // that segment, curvature * (1024 - offset) >> 10, instead of the part already driven.
            GameState.headingAngle = 512 + ((GameState.curvature[GameState.playerCar.segment] * (1024 - GameState.playerCar.segmentOffset)) >> 10);
            GameState.cameraAltitude = GameState.playerCar.altitude;
            GameState.cameraAltitude -= (Resources.sinTable[((512 - GameState.headingAngle) & 2047)] * GameState.playerCar.segmentOffset) >> 12;
        }
        GameState.cameraHeight = GameState.cameraHeight;
        // Eases the view pitch toward the camera segment's slope minus 512 by clamp(delta * 3, 0,
        // 4096) / 4096 of the gap per step, slower than the lateral easing at the same delta.
        GameState.viewPitch += Math.min(Math.max((delta * 3), 0), 4096) * (GameState.roadSlopes[GameState.segmentIndex] - 512 - GameState.viewPitch) >> 12;
        // The background scroll adds the curve turned so far in this segment to xOffsetBase,
        // scales it by << 7 over depthScale, wraps it to 2048 steps and maps that onto the
        // 240-pixel width. For example, a wrapped value of 1024 gives 1024 * 240 >> 11 = 120.
        GameState.backgroundOffsetX = ((((((GameState.xOffsetBase + (GameState.curvature[GameState.playerCar.segment] * GameState.playerCar.segmentOffset >> 10)) << 7) / GameState.depthScale) & 2047) * 240) >> 11);
        int slope;
        // keep the slope offset even
        if (((slope = (GameState.roadSlopes[GameState.playerCar.segment] * GameState.playerCar.segmentOffset) >> 10) % 2 == 1) || (slope % 2 == -1)) {
            // Odd values move down by one, so 7 becomes 6 and -7 becomes -8, always toward the
            // lower even number.
            --slope;
        }
        int pitchOffset = ((Resources.sinTable[(512 - GameState.viewPitch) & 2047] << 13) / GameState.depthScale >> 12) + GameState.cameraShiftY;
        // backgroundY stacks three terms: the level's horizonBase, the slope climbed so far
        // (scaled by << 2 and divided by depthScale), and the pitch term, which already includes
        // cameraShiftY.
        GameState.backgroundY = GameState.horizonBase + ((slope << 2) / GameState.depthScale + pitchOffset);
        if ((!GameState.cutsceneActive) && (!GameState.resultsActive)) {
            if (GameState.shakeTime > 0) {
                // The shake fades linearly: strength is shakeStrength times shakeTime /
                // shakeDuration in 12-bit fixed point. For example, duration 1000, time 500 and
                // strength 8 give 16384, so the shift is shakeX * 4 pixels.
                int strength = (GameState.shakeTime * GameState.shakeStrength << 12) / GameState.shakeDuration;
                shiftCamera((((GameState.shakeX * strength) >> 12) * GameState.shakeSign), ((GameState.shakeY * strength) >> 12) * GameState.shakeSign);
                // The sign flips every step, so the view jumps to alternate sides instead of
                // drifting.
                GameState.shakeSign = -GameState.shakeSign;
                if ((GameState.shakeTime -= delta) <= 0) {
                    // Puts the origin back exactly once, when the time runs out, so the next frame
                    // starts unshifted.
                    shiftCamera(0, 0);
                }
            }
        }
    }

    /**
     * The other actors' part of a race step: rival, bonus, chaser, crash marker, traffic and extra
     * move, collide with the player and the rival, and the rank or medal index follows.
     */
    static void updateOpponents(int delta) {
        // The bonus pickup starts moving only from lap 1, and it does not exist in types 2 and 3,
        // where loadStageStep never creates it.
        if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3) && (GameState.playerCar.lap >= 1)) {
            GameState.bonusPickup.updateBonus(delta);
            GameState.bonusPickup.updateMotion(delta);
        }
        if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
            GameState.rivalCar.updateRival(delta);
            GameState.rivalCar.updateMotion(delta);
        }
        if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
            GameState.chaserCar.updateChaser(delta);
            GameState.chaserCar.updateMotion(delta);
        }
        // The crash marker and the traffic update in every race type, and only their collisions
        // depend on the player below.
        GameState.crashMarker.updateCrashMarker(delta);
        for (int index = 0; index < GameState.trafficCars.length; ++index) {
            GameState.trafficCars[index].updateTraffic(delta);
        }
        if (!GameState.playerCar.stopped) {
            // Collisions are tested only while the player is not stopped. Traffic is tested first,
            // then the rival (whose lateral step is applied just before its test), then the bonus.
            // While the player is stopped the rival's applyMovement is not called either.
            for (int index = 0; index < GameState.trafficCars.length; ++index) {
                if (GameState.trafficCars[index].active) {
                    GameState.trafficCars[index].checkCollision();
                }
            }
            if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3) && GameState.rivalCar.active) {
                GameState.rivalCar.applyMovement();
                GameState.rivalCar.checkCollision();
            }
            if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3) && GameState.bonusPickup.active) {
                GameState.bonusPickup.checkCollision();
            }
        }
        // In type 6 the traffic also tests against the rival, as long as the rival has not
        // stopped.
        if ((GameState.currentRaceType == 6) && !GameState.rivalCar.stopped) {
            for (int index = 0; index < GameState.trafficCars.length; ++index) {
                if (GameState.trafficCars[index].active) {
                    GameState.trafficCars[index].checkRivalCollision();
                }
            }
        }
        if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
            GameState.extraObject.updateExtra(delta);
        }
        // Like the rival, the chaser's lateral step is applied here and only while the player is
        // moving, followed by its own collision test.
        if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3) && !GameState.playerCar.stopped && GameState.chaserCar.active) {
            GameState.chaserCar.applyMovement();
            GameState.chaserCar.checkCollision();
        }
        if (!GameState.lockMenu) {
            // placeOrTier holds the current rank or medal tier. Its meaning depends on stateId, and
            // changes are only reported when lockMenu is off.
            if ((GameState.currentRaceType == 5) && !GameState.tutorialMode) {
                if (GameState.rivalCar.active) {
                    GameState.placeOrTier = 0;
                    if (GameState.rivalCar.distanceTo(GameState.playerCar) > -100) {
                        ++GameState.placeOrTier;
                    }
                } else if (GameState.rivalCar.getGap() <= 0) {
                    GameState.placeOrTier = 0;
                } else {
                    GameState.placeOrTier = 1;
                }
            } else if (GameState.currentRaceType == 2) {
                // Steps down one medal tier each frame while the next stricter goal is met. With
                // placeOrTier 3 the check reads goals[0], then goals[1] at 2, then goals[2] at 1.
                if ((GameState.placeOrTier > 0) && (GameState.raceStats[8] >= GameState.raceTargets[(3 - GameState.placeOrTier)])) {
                    --GameState.placeOrTier;
                    if (GameState.lastPlaceOrTier != GameState.placeOrTier) {
                        GameState.redrawAll = true;
                    }
                    // Only clamps placeOrTier to zero. The guard above already keeps it from going
                    // negative.
                    while (GameState.placeOrTier < 0) {
                        GameState.placeOrTier = 0;
                    }
                }
            } else if (GameState.currentRaceType == 6) {
                // Type 6 steps its tier down on money, raceStats[2], against the targets read in
                // the same order as type 2: tier 3 reads raceTargets[0].
                if ((GameState.placeOrTier > 0) && (GameState.raceStats[2] >= GameState.raceTargets[(3 - GameState.placeOrTier)])) {
                    --GameState.placeOrTier;
                    if (GameState.lastPlaceOrTier != GameState.placeOrTier) {
                        GameState.redrawAll = true;
                    }
                    while (GameState.placeOrTier < 0) {
                        GameState.placeOrTier = 0;
                    }
                }
                // The shown place is the rival's rank, plus one while the active rival is within
                // the -100 distance. Sound 26 plays when that number grows since the last step,
                // except on screen 52.
                GameState.moneyRacePlace = GameState.rivalCar.rank;
                if (GameState.rivalCar.active) {
                    if (GameState.rivalCar.distanceTo(GameState.playerCar) > -100) {
                        ++GameState.moneyRacePlace;
                        if (GameState.lastMoneyRacePlace < GameState.moneyRacePlace) {
                            if (GameState.hasSound && (GameState.screenId != 52)) {
                                Resources.playSound(26, 0, 1);
                            }
                        }
                    }
                }
            } else if (GameState.currentRaceType == 1) {
                // Collection goals are read in ascending index order: at placeOrTier 1 the check
                // reads goals[0].
                if ((GameState.placeOrTier > 0) && (GameState.collected >= GameState.raceTargets[(GameState.placeOrTier - 1)])) {
                    --GameState.placeOrTier;
                    if (GameState.lastPlaceOrTier != GameState.placeOrTier) {
                        GameState.redrawAll = true;
                    }
                    while (GameState.placeOrTier < 0) {
                        GameState.placeOrTier = 0;
                    }
                }
            } else if (GameState.currentRaceType == 3) {
                // Time goals are expected in ascending order. placeOrTier becomes the first goal the
                // race time does not exceed. A time equal to or over goals[2] gives tier 3.
                if (GameState.raceClock < GameState.raceTargets[2]) {
                    // For example, goals of 60000, 75000 and 90000 with raceClock 70000 fail goal
                    // 0 and pass goal 1, so placeOrTier becomes 1.
                    for (int goal = 0; goal < 3; ++goal) {
                        int limit = GameState.raceTargets[(goal + 0)];
                        if (GameState.raceClock <= limit) {
                            GameState.placeOrTier = goal;
                            break;
                        }
                    }
                } else {
                    GameState.placeOrTier = 3;
                }
                if (GameState.lastPlaceOrTier != GameState.placeOrTier) {
                    GameState.redrawAll = true;
                }
            } else {
                // Other race types take the rival's rank, plus one while the active rival is
                // within the -100 distance, with sound 26 when the number grows and sound is on.
                GameState.placeOrTier = GameState.rivalCar.rank;
                if (GameState.rivalCar.active && (GameState.rivalCar.distanceTo(GameState.playerCar) > -100)) {
                    ++GameState.placeOrTier;
                    if ((GameState.lastPlaceOrTier < GameState.placeOrTier) && GameState.hasSound) {
                        Resources.playSound(26, 0, 1);
                    }
                }
            }
        }
        // Bit 16 of hudDirty asks render to redraw the rank digit, which only ranking races show,
        // so types 1, 2, 3 and 6 do not set it. The last value is updated in every type.
        if (GameState.lastPlaceOrTier != GameState.placeOrTier) {
            if ((GameState.currentRaceType != 1) && (GameState.currentRaceType != 3) && (GameState.currentRaceType != 2) && (GameState.currentRaceType != 6)) {
                GameState.hudDirty |= 16;
            }
            GameState.lastPlaceOrTier = GameState.placeOrTier;
        }
        if ((GameState.currentRaceType == 6) && (GameState.lastMoneyRacePlace != GameState.moneyRacePlace)) {
            GameState.lastMoneyRacePlace = GameState.moneyRacePlace;
        }
    }

    /**
     * One frame of the crash view (state 50): the race goes on around the crashed car, which stays
     * where it stopped, and the camera keeps following it until the respawn.
     */
    static void updateRespawn() {
        // Both halves take GameState.tickDelta, so the crash view steps the race by the same frame
        // time as render's timers.
        updatePlayer(GameState.tickDelta);
        updateOpponents(GameState.tickDelta);
    }

    /**
     * Reads the game data of pack "/0" at boot: entry 0 holds the item count of each of the nine
     * part categories and the two-letter codes of the text packs ("/2_" + code); entries 1 to 3
     * hold the font metrics, which loadTables reads with the character map.
     */
    static void loadGameData() {
        Resources.openSection(0);
        GameState.categorySizes = new int[9];
        for (int index = 0; index < 9; ++index) {
            GameState.categorySizes[index] = Resources.readUnsignedByte();
        }
        // A count byte comes first, then two raw bytes per code. Each code is turned into a String
        // with the platform's default encoding.
        GameState.languageCodes = new String[Resources.readUnsignedByte()];
        for (int index = 0; index < GameState.languageCodes.length; ++index) {
            byte[] code = new byte[2];
            Resources.readBytes(code, 0, 2);
            GameState.languageCodes[index] = new String(code);
        }
        // loadTables reads sections 1 to 3 of the same open pack, so this must run while "/0" is
        // open. loadStep's step 31 opens it first and closes it after loadParts.
        loadTables();
    }

    /**
     * Reads the garage's part tables from entry 4 of the open pack "/0": per part category its
     * label text id and icon frame, then per part its name text id, the rank it needs, its price
     * in thousands and its bonus to stats 1 to 4 (partData[1..4], see GameLoop2.statValue); then
     * each stat's upgrade step and level count, and the colour of each accessory palette.
     */
    static void loadParts() {
        // Needs categorySizes from loadGameData, because each category's part count comes from
        // there and not from this section.
        Resources.openSection(4);
        GameState.menuLabels = new int[9];
        GameState.categoryIconFrames = new int[9];
        GameState.partNameIds = new int[9][];
        GameState.unlockRequirements = new int[9][];
        GameState.partData = new int[9][][];
        for (int category = 0; category < 9; ++category) {
            GameState.menuLabels[category] = Resources.readShort();
            GameState.categoryIconFrames[category] = Resources.readUnsignedByte();
            int size = GameState.categorySizes[category];
            GameState.partNameIds[category] = new int[size];
            GameState.unlockRequirements[category] = new int[size];
            GameState.partData[category] = new int[size][5];
            // Each part is a name short, a rank byte and five column bytes, so one category of
            // size n takes 8 * n bytes after its 3-byte header.
            for (int part = 0; part < size; ++part) {
                GameState.partNameIds[category][part] = Resources.readShort();
                GameState.unlockRequirements[category][part] = Resources.readUnsignedByte();
                for (int column = 0; column < 5; ++column) {
                    GameState.partData[category][part][column] = Resources.readUnsignedByte();
                }
            }
        }
        GameState.upgradeSteps = new int[6];
        for (int stat = 0; stat < 6; ++stat) {
            GameState.upgradeSteps[stat] = Resources.readUnsignedByte();
            // upgradeLevels is not allocated here. When loadStep runs from the start, its step 3
            // allocates it before step 31 calls this.
            GameState.upgradeLevels[stat] = Resources.readUnsignedByte();
        }
        // There is one accessory colour per item of category 1. Unlike carColors, they are stored
        // as plain 24-bit RGB without an alpha byte.
        GameState.paletteColors = new int[GameState.categorySizes[1]];
        for (int index = 0; index < GameState.paletteColors.length; ++index) {
            GameState.paletteColors[index] = (Resources.readUnsignedByte() << 16) | (Resources.readUnsignedByte() << 8) | Resources.readUnsignedByte();
        }
    }

    static void drawStatusIcon() {
        // Draws frame 6 of sheet 44 at the left edge just above the screen bottom. Render calls
        // this on full redraws unless lockMenu is set, and on the results and cutscene views.
        GameState.sprites[44].drawFrame(GameState.graphics, 6, 0, 318, 0);
    }

    static void updateNeedleAngle(int delta) {
        // The angle is 1024 plus the speed's place within the current gear, where a whole gear
        // range adds 512 and the value is capped at 768. For example, gear bounds 0 and 1000 at
        // speed 500 give 256, an angle of 1280, and any speed 1.5 ranges above the lower bound
        // reaches the cap.
        GameState.needleAngle = 1024;
        // Format.gear must be at least 1 and at most the gear count, and adjacent gearSpeeds must
        // differ, or the lookup or the division fails.
        int lowSpeed = GameState.playerCar.gearSpeeds[Format.gear - 1];
        int highSpeed = GameState.playerCar.gearSpeeds[Format.gear];
        int offset;
        if ((offset = ((GameState.playerCar.speed - lowSpeed) << 9) / (highSpeed - lowSpeed)) > 768) {
            offset = 768;
        } else if (offset < 0) {
            offset = 0;
        }
        GameState.needleAngle += offset;
        // When the speed has not changed, the raw target is kept with no easing. Otherwise the
        // angle moves from lastNeedleAngle, the angle drawHud last drew, toward the target by
        // clamp(delta * 5, 0, 4096) / 4096 of the gap.
        if (GameState.playerCar.speed != GameState.playerCar.lastSpeed) {
            GameState.needleAngle = GameState.lastNeedleAngle + (Math.min(Math.max((delta * 5), 0), 4096) * ((GameState.needleAngle & 2047) - GameState.lastNeedleAngle) >> 12);
            // Adds 16 on frames where bit 4 of frameCounter is set, so the needle alternates
            // between two positions every 16 frames while the speed changes.
            GameState.needleAngle += GameState.frameCounter & (1 << 4);
        }
    }

    static void startShake(int duration, int offsetX, int offsetY, int strength) {
        // A new shake replaces the running one only if none is running or it is at least as
        // strong. For example, with strength 5 running, a request of 3 is ignored and a request of
        // 5 restarts the shake at full time.
        if ((GameState.shakeTime <= 0) || (GameState.shakeStrength <= strength)) {
            GameState.shakeDuration = duration;
            GameState.shakeX = offsetX;
            GameState.shakeY = offsetY;
            GameState.shakeStrength = strength;
            GameState.shakeSign = 1;
            GameState.shakeTime = duration;
        }
    }

    static void releaseMenuData() {
        // No menu page loaded tells the loading transition (12) to load the menu again.
        GameState.activeSprite = null;
        GameState.creditsText = null;
        GameState.background = null;
        GameState.offscreenGraphics = null;
        try {
            // A negative mode setting is treated as mode 0 so it can index items.
            int mode = GameState.raceChoices[4] < 0 ? 0 : GameState.raceChoices[4];
            // The sheet named by items[mode][1] is kept, and so is sheet 46, because render draws
            // from both during a race.
            int keptSprite = GameState.items[mode][1];
            for (int index = 0; index < 47; ++index) {
                if ((index != keptSprite) && (index != 46)) {
                    GameState.sprites[index] = null;
                }
            }
            // With keepCache set, the Resources entries stay held and only the references below
            // are dropped.
            if (!GameState.keepCache) {
                Resources.releaseEntry(0);
                Resources.releaseEntry(0);
                Resources.releaseEntry(0);
                Resources.releaseEntry(14);
                Resources.releaseEntry(24);
                Resources.releaseEntry(32);
                Resources.releaseEntry(15);
            }
            GameState.menuEntries = null;
            GameState.menuEntryItems = null;
            GameState.menuLabels = null;
            GameState.categorySizes = null;
            GameState.menuState = null;
            GameState.menuImages = null;
            GameState.categoryIconFrames = null;
            GameState.upgradeLevels = null;
            GameState.carOptions = null;
            GameState.upgradeFlags = null;
            GameState.waveData = null;
            GameState.raceRecords = null;
            GameState.carValues = null;
            // Runs after the tables above are nulled, so the released cache is not still reachable
            // through them.
            Resources.releaseCache();
            // dropEntryData() is called before the reference is dropped. The release is done by SpriteSheet.
            if (GameState.mainSheet != null) {
                (GameState.mainSheet).dropEntryData();
                GameState.mainSheet = null;
            }
            GameState.versionText = null;
            GameState.logoSheet = null;
            if (GameState.frameSprite != null) {
                GameState.frameSprite = null;
            }
            GameState.buttonSprite = null;
            GameState.cursorSprite = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Reads one racer record from pack "/5" into racer and returns its sprite index. The index
     * stays -1 if opening or the first read throws. The catch also stops reading partway, leaving
     * the later fields as they were.
     */
    private static int loadRacer(int section, Format racer) {
        int spriteIndex = -1;
        try {
            Resources.openPack("/5");
            Resources.openSection(section);
            // Resets the racer to position zero before its fields are filled, since the same racer
            // object can be loaded more than once.
            racer.placeAt(0, 0, 0, 0);
            spriteIndex = Resources.readUnsignedByte();
            racer.plainBody = Resources.readUnsignedByte() != 0;
            // Power is stored as a whole number and kept in 12-bit fixed point.
            racer.power = Resources.readShort() << 12;
            racer.traction = Resources.lowBits(Resources.readShort(), 8);
            for (int index = 0; index < 4; ++index) {
                int value = Resources.readShort();
                // Each value is moved to 12-bit fixed point and multiplied by 10/36, that is,
                // divided by 3.6. For example, 180 gives 204800, which is 50 << 12. Values up to
                // 52428 keep (value << 12) * 10 inside int range.
                racer.speedLimits[index] = ((((value << 12) * 10) / 36));
            }
            int gearCount = Resources.readUnsignedByte();
            // gearSpeeds[0] is 0 and gear g spans gearSpeeds[g - 1] to gearSpeeds[g], which
            // updateNeedleAngle relies on.
            racer.gearSpeeds = new int[gearCount + 1];
            racer.gearSpeeds[0] = 0;
            for (int index = 0; index < gearCount; ++index) {
                int value = Resources.readShort();
                racer.gearSpeeds[(index + 1)] = ((((value << 12) * 10) / 36));
            }
            racer.stats = new short[12];
            // The byte is read as hundredths in 12-bit fixed point: 50 gives (500 << 12) / 1000 =
            // 2048, half of 4096.
            int value = ((((Resources.readUnsignedByte() * 10) << 12) / 1000));
            racer.stats[0] = (short) value;
            value = ((((Resources.readUnsignedByte() * 10) << 12) / 1000));
            racer.stats[1] = (short) value;
            // Stat 2 is the byte times 100 and is also the starting durability. stats[3] is left
            // at zero.
            racer.stats[2] = (short) ((Resources.readUnsignedByte() * 100));
            racer.durability = racer.stats[2];
            racer.stats[4] = (short) Resources.readUnsignedByte();
            racer.stats[5] = (short) Resources.readUnsignedByte();
            racer.stats[6] = (short) Resources.readUnsignedByte();
            racer.stats[7] = (short) Resources.readUnsignedByte();
            racer.stats[8] = (short) Resources.readUnsignedByte();
            racer.stats[9] = (short) ((Resources.readUnsignedByte() * 10));
            racer.stats[10] = (short) Resources.readUnsignedByte();
            racer.stats[11] = (short) Resources.readUnsignedByte();
            // Only kind 0, the player, fills the shared Format.colorRamps. Other kinds skip the
            // same six counted blocks, so paletteCount is read at the right offset in both cases.
            if (racer.kind == 0) {
                Format.colorRamps = new byte[6][];
                for (int ramp = 0; ramp < 6; ++ramp) {
                    int colorCount = Resources.readUnsignedByte();
                    Format.colorRamps[ramp] = new byte[(colorCount * 3)];
                    if (colorCount > 0) {
                        Resources.readBytes(Format.colorRamps[ramp], 0, (colorCount * 3));
                    }
                }
                Format.paletteColors = new byte[2][2];
                // The palette colours come from carPaletteTable's row for the chosen car,
                // raceChoices[0], and not from the file.
                Format.paletteColors = StatLabels.carPaletteTable[GameState.raceChoices[0]];
            } else {
                for (int ramp = 0; ramp < 6; ++ramp) {
                    Resources.skipBytes(Resources.readUnsignedByte() * 3);
                }
            }
            // paletteCount bounds the random palette that loadStageStep's step 18 picks for the
            // car sheet.
            racer.paletteCount = (byte) Resources.readUnsignedByte();
        } catch (Exception exception) {
        }
        return spriteIndex;
    }

    /**
     * Runs one step of the menu load for each call. Steps without a case are empty passes that
     * only advance loadStep. Steps 4, 16, 17 and 21 repeat by lowering loadStep and counting in
     * loadProgress, and step 39 returns true without advancing, so calls made after that keep
     * returning true.
     */
    static final boolean loadStep() {
        switch (GameState.loadStep) {
            case 1:
                GameState.menuLoaded = true;
                // menuLoaded is set here, at the first step, before any menu data exists, and
                // loadStageStep clears it when a race load starts.
                Resources.openPack("/2_" + GameState.languageCodes[GameState.languageIndex]);
                Resources.loadStrings(0, 0);
                Resources.closePack();
                break;
            case 3:
                GameState.clearScreen();
                if (GameState.background == null) {
                    // The 240x320 offscreen image is created only once and reused on later menu
                    // loads.
                    GameState.offscreenGraphics = (GameState.background = Image.createImage(240, 320)).getGraphics();
                }
                // Every per-car table is sized to carModelCount before step 4 fills it one car per
                // call. Pack "/5" stays open from here until step 4 finishes.
                GameState.carOptions = new int[GameState.carModelCount][9];
                GameState.carColors = new int[GameState.carModelCount][];
                GameState.carSpriteIds = new byte[GameState.carModelCount];
                GameState.carStats = new short[GameState.carModelCount][6];
                GameState.upgradeFlags = new byte[9];
                GameState.upgradeLevels = new int[6];
                GameState.carValues = new int[GameState.carModelCount];
                Resources.openPack("/5");
                GameState.loadProgress = 0;
                break;
            case 4:
                // For example, with 3 cars, each of the first three calls loads one car and lowers
                // loadStep, so it stays at 4. The fourth call closes the pack and moves on to step
                // 5.
                if (GameState.loadProgress < GameState.carModelCount) {
                    loadCarRecord(GameState.loadProgress);
                    --GameState.loadStep;
                    ++GameState.loadProgress;
                } else {
                    Resources.closePack();
                }
                break;
            case 5:
                Resources.openPack("/3");
                GameState.backgroundImage = Resources.readImage(27);
                break;
            case 6:
                // The title screen (15) also renders the title with a one-pixel shadow into the back
                // buffer. Both branches leave the frame, button and cursor sprites loaded.
                if (GameState.transitionTarget != 15) {
                    GameState.frameSprite = new SpriteSheet();
                    GameState.frameSprite = loadSprite(23, false, 0, -1);
                    GameState.buttonSprite = new SpriteSheet();
                    GameState.buttonSprite = loadSprite(24, false, 0, -1);
                    GameState.cursorSprite = new SpriteSheet();
                    GameState.cursorSprite = loadSprite(21, false, 0, -1);
                } else {
                    GameState.titleSprite = new SpriteSheet();
                    GameState.titleSprite = loadSprite(22, false, 0, -1);
                    GameState.cursorSprite = new SpriteSheet();
                    GameState.cursorSprite = loadSprite(21, false, 0, -1);
                    GameState.frameSprite = new SpriteSheet();
                    GameState.frameSprite = loadSprite(23, false, 0, -1);
                    GameState.buttonSprite = new SpriteSheet();
                    GameState.buttonSprite = loadSprite(24, false, 0, -1);
                    // Everything between swapBuffers and restoreBuffer is drawn into the back
                    // buffer, so the title composed here is kept after titleSprite is dropped.
                    MenuScreens.swapBuffers();
                    GameState.titleSprite.drawFrame(GameState.graphics, 0, 0, 0, 0);
                    int shadowOffset = 1;
                    (GameState.fontSheets[0]).setPalette(1);
                    // The shadow, in palette 1, is drawn first, one pixel right and down at x 121.
                    // The text, in palette 4, is drawn over it at x 120.
                    GameState.drawLabel(Resources.getString(32), 0, 121, (Layout.titleY + shadowOffset), 17);
                    (GameState.fontSheets[0]).setPalette(4);
                    GameState.drawLabel(Resources.getString(32), 0, 120, Layout.titleY, 17);
                    MenuScreens.restoreBuffer();
                    GameState.titleSprite = null;
                    if (GameState.transitionTarget == 16) {
                        GameState.titleSprite = null;
                    }
                }
                break;
            case 7:
                GameState.logoSheet = loadSprite(25, false, 0, -1);
                break;
            case 8:
                GameState.iconSheet = loadSprite(19, false, 0, -1);
                GameState.mainSheet = new SpriteSheet();
                GameState.mainSheet = loadSprite(26, false, 0, -1);
                Resources.closePack();
                break;
            case 9:
                Resources.openPack("/4");
                break;
            case 10:
                // Nulling the old sheet before System.gc lets the old font be freed before
                // createFont allocates its replacement, so two copies are never held at once.
                GameState.fontSheets[0] = null;
                System.gc();
                createFont(0, 0);
                break;
            case 12:
                GameState.fontSheets[1] = null;
                createFont(1, 1);
                (GameState.fontSheets[1]).buildPalette(1, 0, -1, -1);
                (GameState.fontSheets[1]).buildPalette(0, 0, -1, -1);
                (GameState.fontSheets[1]).dropEntryData();
                break;
            case 13:
                createFont(2, 2);
                (GameState.fontSheets[2]).buildPalette(0, GameState.gaugeFrame, GameState.gaugeFrame, -1);
                break;
            case 14:
                GameState.loadProgress = 0;
                // Sheet 8 is loaded with modules 8 to 23. With cachePalettes false no palette is
                // built here.
                GameState.sprites[8] = loadSprite(8, false, 8, 23);
                break;
            case 15:
                GameState.loadSprite(46, false);
                GameState.loadSprite(47, false);
                GameState.loadSprite(31, false);
                break;
            case 16:
                if (GameState.loadProgress < GameState.carModelCount) {
                    // A sprite id of -1 means the car has no sheet of its own. The step still
                    // counts the car and repeats.
                    if (GameState.carSpriteIds[GameState.loadProgress] != -1) {
                        GameState.loadSprite(GameState.carSpriteIds[GameState.loadProgress], false);
                    }
                    --GameState.loadStep;
                    ++GameState.loadProgress;
                } else {
                    GameState.loadProgress = 0;
                }
                break;
            case 17:
                // One sheet per item is loaded from entry 27 upward: item 0 from 27, item 1 from
                // 28, and so on.
                if (GameState.loadProgress < GameState.items.length) {
                    GameState.loadSprite((27 + GameState.loadProgress), false);
                    ++GameState.loadProgress;
                    --GameState.loadStep;
                } else {
                    GameState.loadProgress = 0;
                }
                break;
            case 18: {
                StringBuffer buffer = new StringBuffer(5500);
                // The credits are strings 33 and 34, the application version line, and then
                // strings 35 to 291, each on its own line.
                GameState.creditsText = Resources.getString(33) + "\n" + Resources.getString(34);
                // The version comes from the application's "MIDlet-Version" property. A newline is
                // added before the empty check, and "0.0.0" is the fallback text.
                if (((GameState.versionText = ((MIDlet) GloftASP6.app).getAppProperty("MIDlet-Version") + "\n")) == null || GameState.versionText.length() == 0) {
                    GameState.versionText = "0.0.0\n";
                }
                GameState.creditsText += GameState.versionText;
                buffer.append(GameState.creditsText);
                for (int line = 35; line <= 291; ++line) {
                    buffer.append("\n");
                    buffer.append(Resources.getString(line));
                }
                GameState.creditsText = buffer.toString();
                GameState.versionText = null;
                break;
            }
            case 19:
                GameState.loadSprite(30, false);
                break;
            case 20:
                GameState.loadSprite(31, false);
                break;
            case 21:
                if (GameState.loadProgress < GameState.carModelCount) {
                    // Column 2 of each car's table row names the sheet to load for it. After the
                    // last car, ensureCarPalette builds the chosen car's palette from its first
                    // part setting.
                    GameState.loadSprite(GameState.carTable[GameState.loadProgress][2], false);
                    ++GameState.loadProgress;
                    --GameState.loadStep;
                } else {
                    byte car;
                    MenuScreens.ensureCarPalette(car = GameState.raceChoices[0], GameState.carParts[car][0]);
                    GameState.loadProgress = 0;
                }
                break;
            case 23:
                GameState.loadSprite(43, false);
                GameState.loadSprite(44, true);
                break;
            case 24:
                GameState.loadSprite(45, false);
                // The icon sheet also holds the racer portraits the selection screens draw.
                GameState.portraitSprite = GameState.sprites[45];
                break;
            case 25:
                Resources.closePack();
                break;
            case 31: {
                Resources.openPack("/0");
                loadGameData();
                loadParts();
                // One shared sort buffer is sized to the longest list it may hold: the largest
                // part category, the car count, the cup count, or at least 9.
                int largest = 0;
                for (int index = 0; index < 9; ++index) {
                    if (largest < GameState.categorySizes[index]) {
                        largest = GameState.categorySizes[index];
                    }
                }
                largest = Math.max(largest, GameState.carModelCount);
                largest = Math.max(largest, GameState.cupCount);
                largest = Math.max(largest, 9);
                GameState.tableIndex = 0;
                GameState.sortBuffer = new int[largest];
                Resources.closePack();
                break;
            }
            case 32:
                GameState.waveData = new byte[GameState.cupCount][][];
                GameState.raceRecords = new int[GameState.cupCount][][];
                Resources.openPack("/1");
                for (int cup = 0; cup < GameState.cupCount; ++cup) {
                    // Each cup section starts with an event count. Each event stores ten record
                    // values in file order 0, 6, 7, 8, 1, 9, 2, 3, 4, 5, then 32 wave bytes, a
                    // counted block of 5-byte items and a counted block of shorts.
                    Resources.openSection(GameState.cupTable[cup][0]);
                    int eventCount = Resources.readUnsignedByte();
                    GameState.waveData[cup] = new byte[eventCount][32];
                    GameState.raceRecords[cup] = new int[eventCount][10];
                    for (int event = 0; event < eventCount; ++event) {
                        GameState.raceRecords[cup][event][0] = Resources.readUnsignedByte();
                        GameState.raceRecords[cup][event][6] = Resources.readShort();
                        GameState.raceRecords[cup][event][7] = Resources.readShort();
                        GameState.raceRecords[cup][event][8] = Resources.readShort();
                        GameState.raceRecords[cup][event][1] = Resources.readUnsignedByte();
                        GameState.raceRecords[cup][event][9] = Resources.readUnsignedByte();
                        GameState.raceRecords[cup][event][2] = Resources.readUnsignedByte();
                        GameState.raceRecords[cup][event][3] = Resources.readShort();
                        GameState.raceRecords[cup][event][4] = Resources.readUnsignedByte();
                        GameState.raceRecords[cup][event][5] = Resources.readUnsignedByte();
                        Resources.readBytes(GameState.waveData[cup][event], 0, 32);
                        Resources.skipBytes((Resources.readUnsignedByte() * 5));
                        Resources.skipBytes((Resources.readShort() << 1));
                        // For event types 2 and 3, goal values 6 to 8 are multiplied by 1000, so a
                        // stored 45 becomes 45000 in the units the race clocks use.
                        if ((GameState.raceRecords[cup][event][0] == 3) || (GameState.raceRecords[cup][event][0] == 2)) {
                            GameState.raceRecords[cup][event][6] *= 1000;
                            GameState.raceRecords[cup][event][7] *= 1000;
                            GameState.raceRecords[cup][event][8] *= 1000;
                        }
                    }
                }
                Resources.closePack();
                break;
            case 33:
                Resources.openPack("/6");
                // These entries of pack "/6" are held in Resources' cache after the pack closes,
                // so the menus can use them later. releaseMenuData gives entries back when
                // keepCache is off.
                Resources.keepEntry(0);
                Resources.keepEntry(23);
                Resources.keepEntry(14);
                Resources.keepEntry(24);
                Resources.keepEntry(22);
                Resources.keepEntry(32);
                Resources.keepEntry(15);
                Resources.closePack();
                break;
            case 37:
                // The career rank is worked out again from the points, unless the finish screen
                // (37), which works it out itself, came before.
                if (GameState.previousState != 37) {
                    GameLoop2.updateProgress();
                }
                break;
            case 39:
                // Step 39 ends the sequence without incrementing loadStep.
                return true;
        }
        ++GameState.loadStep;
        return false;
    }

    static final boolean loadStepSimple() {
        // Runs the collector before every step. This shorter sequence loads strings, the back
        // buffer, fonts 0 and 1, and sheets 30 and 44, and it returns true at step 17.
        System.gc();
        switch (GameState.loadStep) {
            case 1:
                Resources.openPack("/2_" + GameState.languageCodes[GameState.languageIndex]);
                Resources.loadStrings(0, 0);
                Resources.closePack();
                break;
            case 3:
                GameState.clearScreen();
                if (GameState.background == null) {
                    GameState.offscreenGraphics = (GameState.background = Image.createImage(240, 320)).getGraphics();
                }
                break;
            case 5:
                Resources.openPack("/3");
                break;
            case 9:
                Resources.openPack("/4");
                break;
            case 10:
                GameState.fontSheets[0] = null;
                createFont(0, 0);
                break;
            case 12:
                GameState.fontSheets[1] = null;
                createFont(1, 1);
                (GameState.fontSheets[1]).buildPalette(1, 0, -1, -1);
                (GameState.fontSheets[1]).buildPalette(0, 0, -1, -1);
                (GameState.fontSheets[1]).dropEntryData();
                break;
            case 14:
                GameState.loadSprite(30, false);
                break;
            case 15:
                GameState.loadSprite(44, true);
                break;
            case 16:
                Resources.closePack();
                break;
            case 17:
                return true;
        }
        ++GameState.loadStep;
        return false;
    }

    static void setClipRect(int x, int y, int width, int height) {
        // The clip is shifted back by the camera shift because the graphics is translated by it.
        // For example, with a shift of (4, 2), setClipRect(0, 0, 240, 320) becomes setClip(-4, -2,
        // 240, 320), which is the whole screen again.
        GameState.graphics.setClip(x - GameState.cameraShiftX, y - GameState.cameraShiftY, width, height);
    }

    static void createFont(int entryIndex, int fontIndex) {
        // Builds a font from a sprite entry and attaches the glyph map and one row of metrics, so
        // loadTables must have run first. Every font shares the same glyphMap array.
        GameState.fontSheets[fontIndex] = new SpriteSheet();
        (GameState.fontSheets[fontIndex]).loadSpriteData(Resources.getSpriteData(entryIndex), 0, 0, -1);
        (GameState.fontSheets[fontIndex]).charMap = GameState.glyphMap;
        (GameState.fontSheets[fontIndex]).fontMetrics = GameState.fontMetricRows[fontIndex];
    }

    static void stopShake() {
        // Clearing shakeTime first stops updatePlayer from applying a further shift after the
        // origin is reset here.
        GameState.shakeTime = 0;
        shiftCamera(0, 0);
    }

    /**
     * Reads a level from a section of pack "/1". The section holds a list of layouts, of which
     * only the chosen layout's variant and object list are kept. It is followed by the level's
     * colours and sizes, the object types, shapes, bands and placements, and then one or more
     * track variants, of which the chosen one becomes the track. The catch stops reading at the
     * first failure and leaves the tables filled so far.
     */
    private static void loadLevel(int section, int layout) {
        try {
            Resources.openPack("/1");
            Resources.openSection(section);
            int layoutCount = Resources.readUnsignedByte();
            int variant = 0;
            for (int index = 0; index < layoutCount; ++index) {
                // Each layout is 7 unused bytes, a variant byte, 38 more bytes, a counted block of
                // 5-byte items, and a counted list of shorts, which is kept only for the chosen
                // layout.
                Resources.skipBytes(7);
                if (index == layout) {
                    variant = Resources.readUnsignedByte();
                } else {
                    Resources.readUnsignedByte();
                }
                Resources.skipBytes(38);
                Resources.skipBytes((Resources.readUnsignedByte() * 5));
                int objectCount = Resources.readShort();
                if (index == layout) {
                    GameState.segmentObjects = new short[objectCount];
                    for (int slot = 0; slot < objectCount; ++slot) {
                        short value = (short) Resources.readShort();
                        GameState.segmentObjects[slot] = value;
                    }
                } else {
                    Resources.skipBytes((objectCount << 1));
                }
            }
            // colors are stored as separate red, green and blue values
            GameState.levelParams = new int[7];
            GameState.levelParams[1] = Resources.readUnsignedByte();
            GameState.horizonBase = 0 + (int) (((Positions.depthFactor * Resources.readUnsignedByte())));
            GameState.depthScale = Resources.readUnsignedByte();
            GameState.skyColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.groundColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.nearFogColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.farColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.fogColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.fogStart = Resources.readShort();
            GameState.levelParams[2] = Resources.readUnsignedByte();
            GameState.levelParams[3] = Resources.readUnsignedByte();
            GameState.levelParams[4] = Resources.readShort();
            GameState.levelParams[5] = Resources.readShort();
            GameState.levelParams[6] = Resources.readShort();
            GameState.roadColorA = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.roadColorB = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            Resources.readUnsignedByte();
            Resources.readUnsignedByte();
            Resources.readUnsignedByte();
            GameState.roadHalfWidth = Resources.readShort();
            GameState.roadBorder = Resources.readShort();
            GameState.sunColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.moonColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            // The lane byte packs the lane count in bits 4 to 6 and an active-lane mask in bits 0
            // to 3. For example, 0x35 gives 3 lanes with mask 5, so lanes 0 and 2 are active and
            // activeLanes is 2.
            byte laneInfo = (byte) Resources.readUnsignedByte();
            GameState.laneCount = (byte) ((laneInfo & 112) >> 4);
            GameState.laneMask = (byte) (laneInfo & 15);
            GameState.laneSpacing = ((GameState.roadHalfWidth << 1) / GameState.laneCount);
            // laneStart is the centre of the first lane measured from the road centre. For
            // example, roadHalfWidth 300 with 3 lanes gives a spacing of 200 and a start of 100 -
            // 300 = -200, so the lanes sit at -200, 0 and 200.
            GameState.laneStart = (GameState.laneSpacing / 2) - (((GameState.laneSpacing * GameState.laneCount) / 2));
            GameState.activeLanes = 0;
            for (int lane = 0; lane < GameState.laneCount; ++lane) {
                if (((GameState.laneMask >> lane) & 1) == 1) {
                    ++GameState.activeLanes;
                }
            }
            GameState.lineColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.shadowColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            // A stored 255 means no sky effect and is kept as -1.
            if ((GameState.skyEffect = Resources.readUnsignedByte()) == 255) {
                GameState.skyEffect = -1;
            }
            GameState.wallColorEven = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.ceilingColorEven = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.wallColorOdd = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.ceilingColorOdd = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.gateColor = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.gatePostWidthScale = Resources.readShort();
            GameState.gateHeight = Resources.readShort();
            GameState.wallHeight = Resources.readShort();
            GameState.shoulderColorA = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.shoulderColorB = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
            GameState.sideOffset = Resources.readShort();
            GameState.boxFrontShade = Resources.readUnsignedByte();
            GameState.boxSideShade = Resources.readUnsignedByte();
            GameState.boxSideLight = Resources.readUnsignedByte();
            // With no box types, the three tables are nulled so that nothing from the previous
            // level remains.
            if ((GameState.boxTypeCount = Resources.readUnsignedByte()) != 0) {
                GameState.objectPalette = new int[GameState.boxTypeCount];
                GameState.objectWidths = new short[GameState.boxTypeCount];
                GameState.objectHeights = new short[GameState.boxTypeCount];
                for (int index = 0; index < GameState.boxTypeCount; ++index) {
                    GameState.objectPalette[index] = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
                    GameState.objectWidths[index] = (short) Resources.readShort();
                    GameState.objectHeights[index] = (short) Resources.readShort();
                }
            } else {
                GameState.objectPalette = null;
                GameState.objectWidths = null;
                GameState.objectHeights = null;
            }
            int objectTypeCount;
            if ((objectTypeCount = Resources.readShort()) > 0) {
                GameState.heightTable = new int[objectTypeCount];
                GameState.farOffsets = new int[objectTypeCount];
                GameState.objectTypeSprites = new short[objectTypeCount][];
                GameState.objectTypeExtras = new short[objectTypeCount][];
                for (int index = 0; index < objectTypeCount; ++index) {
                    int value;
                    // A byte of 255 is kept as -1. A type whose sprite or frame is -1 gets no
                    // sprite row, and one whose extra id or frame is -1 gets no extra row.
                    int spriteId = (value = Resources.readUnsignedByte()) == 255 ? -1 : value;
                    int frame = (value = Resources.readUnsignedByte()) == 255 ? -1 : value;
                    int extraId = (value = Resources.readUnsignedByte()) == 255 ? -1 : value;
                    int extraFrame = (value = Resources.readUnsignedByte()) == 255 ? -1 : value;
                    if ((spriteId >= 0) && (frame >= 0)) {
                        GameState.objectTypeSprites[index] = new short[2];
                        GameState.objectTypeSprites[index][0] = (short) spriteId;
                        GameState.objectTypeSprites[index][1] = (short) frame;
                    }
                    if ((extraId >= 0) && (extraFrame >= 0)) {
                        GameState.objectTypeExtras[index] = new short[3];
                        GameState.objectTypeExtras[index][0] = (short) extraId;
                        GameState.objectTypeExtras[index][1] = (short) extraFrame;
                        GameState.objectTypeExtras[index][2] = 0;
                    }
                    GameState.heightTable[index] = Resources.readShort();
                    GameState.farOffsets[index] = Resources.readShort();
                }
            }
            // Each shape group holds a counted list of (x, y) short pairs and then its parts. A
            // part type byte of 0 is followed by three bytes, 1 and 3 by four shorts, and 2 by six
            // shorts, and the type is kept as element 0 of the part's row.
            if ((GameState.shapeObjectCount = Resources.readShort()) > 0) {
                GameState.shapePartCounts = new byte[GameState.shapeObjectCount];
                GameState.objectShapes = new short[GameState.shapeObjectCount][][];
                GameState.shapePoints = new short[GameState.shapeObjectCount][];
                for (int group = 0; group < GameState.shapeObjectCount; ++group) {
                    int pointCount;
                    if ((pointCount = Resources.readUnsignedByte()) > 0) {
                        GameState.shapePoints[group] = new short[(pointCount << 1)];
                        for (int point = 0; point < GameState.shapePoints[group].length; ++point) {
                            GameState.shapePoints[group][point] = (short) Resources.readShort();
                        }
                    }
                    GameState.shapePartCounts[group] = (byte) Resources.readUnsignedByte();
                    GameState.objectShapes[group] = new short[GameState.shapePartCounts[group]][];
                    for (int shape = 0; shape < GameState.shapePartCounts[group]; ++shape) {
                        byte shapeType;
                        if ((shapeType = (byte) Resources.readUnsignedByte()) == 0) {
                            GameState.objectShapes[group][shape] = new short[4];
                            GameState.objectShapes[group][shape][0] = (short) shapeType;
                            GameState.objectShapes[group][shape][1] = (short) Resources.readUnsignedByte();
                            GameState.objectShapes[group][shape][2] = (short) Resources.readUnsignedByte();
                            GameState.objectShapes[group][shape][3] = (short) Resources.readUnsignedByte();
                        } else if (shapeType == 1) {
                            GameState.objectShapes[group][shape] = new short[5];
                            GameState.objectShapes[group][shape][0] = (short) shapeType;
                            GameState.objectShapes[group][shape][1] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][2] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][3] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][4] = (short) Resources.readShort();
                        } else if (shapeType == 2) {
                            GameState.objectShapes[group][shape] = new short[7];
                            GameState.objectShapes[group][shape][0] = (short) shapeType;
                            GameState.objectShapes[group][shape][1] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][2] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][3] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][4] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][5] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][6] = (short) Resources.readShort();
                        } else if (shapeType == 3) {
                            GameState.objectShapes[group][shape] = new short[5];
                            GameState.objectShapes[group][shape][0] = (short) shapeType;
                            GameState.objectShapes[group][shape][1] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][2] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][3] = (short) Resources.readShort();
                            GameState.objectShapes[group][shape][4] = (short) Resources.readShort();
                        }
                    }
                }
            }
            // Each band is a width short, a flag byte and two colours.
            if ((GameState.bandCount = Resources.readShort()) > 0) {
                GameState.bandWidths = new int[GameState.bandCount];
                GameState.bandFlags = new byte[GameState.bandCount];
                GameState.bandColors = new int[GameState.bandCount][2];
                for (int zone = 0; zone < GameState.bandCount; ++zone) {
                    GameState.bandWidths[zone] = Resources.readShort();
                    GameState.bandFlags[zone] = (byte) Resources.readUnsignedByte();
                    for (int color = 0; color < 2; ++color) {
                        GameState.bandColors[zone][color] = 0xFF000000 | (Resources.readUnsignedByte() << 16) | ((Resources.readUnsignedByte() & 0xFF) << 8) | (Resources.readUnsignedByte() & 0xFF);
                    }
                }
            }
            // Each placement is an object type byte and an x offset short. A segment object with
            // top nibble 1 selects a placement by its low 11 bits.
            if ((GameState.placementCount = Resources.readShort()) > 0) {
                GameState.placementTypes = new byte[GameState.placementCount];
                GameState.placementOffsetX = new short[GameState.placementCount];
                for (int index = 0; index < GameState.placementCount; ++index) {
                    GameState.placementTypes[index] = (byte) Resources.readUnsignedByte();
                    GameState.placementOffsetX[index] = (short) Resources.readShort();
                }
            }
            int lastSlot;
            // Type 1 races get 14 traffic speed slots and others get 8, each a pair of ints.
            if (GameState.currentRaceType == 1) {
                Format.trafficSpeeds = new int[14][];
                lastSlot = 13;
            } else {
                Format.trafficSpeeds = new int[8][];
                lastSlot = 7;
            }
            for (int slot = 0; slot < (lastSlot + 1); ++slot) {
                Format.trafficSpeeds[slot] = new int[2];
            }
            Resources.readUnsignedByte();
            // Each skipped variant is a segment count and 5 bytes per segment, which matches the
            // reads below: a packed short, an object short and a style byte. trackSegmentCount is
            // overwritten by each skip and by the count read below.
            for (int index = 0; index < variant; ++index) {
                Resources.skipBytes(((GameState.trackSegmentCount = Resources.readShort()) * 5));
            }
            GameState.curvature = new int[GameState.trackSegmentCount = Resources.readShort()];
            GameState.roadSlopes = new int[GameState.trackSegmentCount];
            GameState.segmentFlags = new byte[GameState.trackSegmentCount];
            // each segment packs its curve (bits 11-15), slope (bits 6-10) and type (bits 0-5)
            for (int index = 0; index < GameState.trackSegmentCount; ++index) {
                int packed = Resources.readShort();
                int curve;
                if ((curve = (packed >> 11) & 31) > 15) {
                    curve -= 32;
                }
                // A 5-bit field above 15 is negative, so 31 becomes -1. It is then scaled by
                // 2048/360 into the 2048-step angle units that the sine reads mask with & 2047.
                // For example, a curve of 8 becomes (8 << 11) / 360 = 45.
                GameState.curvature[index] = ((curve << 11) / 360);
                int slope;
                if ((slope = (packed >> 6) & 31) > 15) {
                    slope -= 32;
                }
                GameState.roadSlopes[index] = ((slope << 11) / 360);
                GameState.segmentFlags[index] = (byte) (packed & 63);
            }
            for (int index = 0; index < GameState.trackSegmentCount; ++index) {
                short value = (short) Resources.readShort();
                // Objects from the chosen layout take priority. The track's own object is used
                // only for segments the layout left at zero.
                if (GameState.segmentObjects[index] == 0) {
                    GameState.segmentObjects[index] = value;
                }
                // A top nibble of 1 marks an index into the placement table in the low 11 bits, as
                // renderRoad draws it. In state 4 such segments are cleared unless the placed
                // object uses frame 1 or 3.
                if ((GameState.segmentObjects[index] & 0xF000) == 4096) {
                    int objectIndex = GameState.placementTypes[GameState.segmentObjects[index] & 2047] & 255;
                    short frame = GameState.objectTypeSprites[objectIndex][1];
                    if ((GameState.currentRaceType == 4) && (frame != 1) && (frame != 3)) {
                        GameState.segmentObjects[index] = 0;
                    }
                }
            }
            // One style byte per segment follows the object list.
            GameState.segmentStyles = new byte[GameState.trackSegmentCount];
            for (int index = 0; index < GameState.trackSegmentCount; ++index) {
                GameState.segmentStyles[index] = (byte) Resources.readUnsignedByte();
            }
            // Ten extra entries are kept ahead of the track objects, matching the slot ids 0..9
            // that prepareTrackObjects skips by adding 10.
            GameState.frameImages = new Image[(objectTypeCount + 10)][];
            GameState.frameOffsets = new byte[(objectTypeCount + 10)][];
            // Types 5, 2 and 3 run without traffic.
            if ((GameState.currentRaceType == 5) || (GameState.currentRaceType == 2) || (GameState.currentRaceType == 3)) {
                GameState.trafficEnabled = false;
            } else {
                GameState.trafficEnabled = true;
            }
            GameState.trafficIndex = 0;
            // All seven presets of each camera target start with the same values: the preset
            // distance, the preset height and a star offset of 0.
            GameState.targetLookAtY = new int[7];
            GameState.targetLookAtY[0] = StatLabels.presetCameraDistance;
            GameState.targetLookAtY[1] = StatLabels.presetCameraDistance;
            GameState.targetLookAtY[2] = StatLabels.presetCameraDistance;
            GameState.targetLookAtY[3] = StatLabels.presetCameraDistance;
            GameState.targetLookAtY[4] = StatLabels.presetCameraDistance;
            GameState.targetLookAtY[5] = StatLabels.presetCameraDistance;
            GameState.targetLookAtY[6] = StatLabels.presetCameraDistance;
            GameState.targetCameraHeight = new int[7];
            GameState.targetCameraHeight[0] = StatLabels.presetCameraHeight;
            GameState.targetCameraHeight[1] = StatLabels.presetCameraHeight;
            GameState.targetCameraHeight[2] = StatLabels.presetCameraHeight;
            GameState.targetCameraHeight[3] = StatLabels.presetCameraHeight;
            GameState.targetCameraHeight[4] = StatLabels.presetCameraHeight;
            GameState.targetCameraHeight[5] = StatLabels.presetCameraHeight;
            GameState.targetCameraHeight[6] = StatLabels.presetCameraHeight;
            GameState.targetStarOffsetY = new int[7];
            GameState.targetStarOffsetY[0] = 0;
            GameState.targetStarOffsetY[1] = 0;
            GameState.targetStarOffsetY[2] = 0;
            GameState.targetStarOffsetY[3] = 0;
            GameState.targetStarOffsetY[4] = 0;
            GameState.targetStarOffsetY[5] = 0;
            GameState.targetStarOffsetY[6] = 0;
            Resources.closePack();
        } catch (Exception exception) {
        }
    }

    /**
     * Runs one step of the race load for each call, in the same way as loadStep. Step 2 holds the
     * pack "/6" entries that unloadLevel releases, step 3 reads the level, steps 5 to 8 build the
     * road strips, steps 10 to 14 choose and load the sheets, steps 15 to 24 build palettes and
     * register objects, and step 28 returns true.
     */
    static final boolean loadStageStep() {
        switch (GameState.loadStep) {
            case 1:
                GameState.clearScreen();
                GameState.spritesNeeded = new boolean[47];
                GameState.menuLoaded = false;
                Resources.openPack("/2_" + GameState.languageCodes[GameState.languageIndex]);
                Resources.loadStrings(1, 0);
                // Room for object ids 0 to 9. Steps 18 to 24 use ids 0 to 5, and track objects
                // start at 10.
                GameState.objectSlots = new int[10][3];
                break;
            case 2:
                Resources.openPack("/6");
                // The two settings-selected entries and the fixed list here are the same ones
                // unloadLevel gives back with releaseEntry.
                Resources.keepEntry(GameState.raceChoices[5]);
                Resources.keepEntry(GameState.raceChoices[8]);
                Resources.keepEntry(13);
                Resources.keepEntry(14);
                Resources.keepEntry(1);
                Resources.keepEntry(2);
                Resources.keepEntry(25);
                Resources.keepEntry(27);
                Resources.keepEntry(28);
                Resources.keepEntry(29);
                Resources.keepEntry(32);
                Resources.keepEntry(31);
                Resources.keepEntry(20);
                Resources.keepEntry(21);
                Resources.keepEntry(19);
                Resources.keepEntry(34);
                Resources.keepEntry(33);
                Resources.keepEntry(26);
                Resources.keepEntry(18);
                Resources.keepEntry(30);
                Resources.keepEntry(17);
                Resources.keepEntry(24);
                Resources.keepEntry(22);
                Resources.keepEntry(23);
                Resources.keepEntry(15);
                // Per-slot tables of renderRoad, which walks 8 road slots; the tables it also writes
                // for the closing slot 8 get a ninth entry.
                GameState.segmentIds = new int[8];
                GameState.slotLateral = new int[9];
                GameState.slotDepth = new int[9];
                GameState.slotAltitude = new int[9];
                GameState.slotDirX = new int[8];
                GameState.slotDirY = new int[8];
                GameState.slotDirZ = new int[8];
                GameState.projectionScales = new int[9];
                GameState.clipBottoms = new int[8];
                GameState.clipLefts = new int[9];
                GameState.clipWidths = new int[9];
                GameState.slotActorCounts = new short[8];
                GameState.slotActors = new Format[8][10];
                GameState.slotCarCounts = new short[8];
                GameState.slotCars = new Format[8][10];
                GameState.screenX = new int[9];
                GameState.screenY = new int[9];
                GameState.screenWidths = new int[9];
                break;
            case 3:
                if (GameState.isQuickRace) {
                    // The level comes from the quick-race cup table, the fixed tutorial section 4
                    // with layout 5, the track table in game mode 1, or else the section and
                    // layout in raceChoices[6] and raceChoices[7].
                    loadLevel(GameState.cupTable[GameState.quickRaceCup][2 + GameState.quickRaceIndex], GameState.cupTable[GameState.quickRaceCup][(7 + GameState.quickRaceIndex)]);
                } else if (GameState.tutorialMode) {
                    loadLevel(4, 5);
                } else if (GameState.gameMode == 1) {
                    loadLevel(GameState.trackTable[GameState.raceChoices[1]][0], GameState.raceChoices[2]);
                } else {
                    loadLevel(GameState.raceChoices[6], GameState.raceChoices[7]);
                }
                break;
            case 5:
                Resources.openPack("/3");
                GameState.scenery = loadSprite(GameState.levelParams[1], false, 0, -1);
                GameState.texturePixels = new int[1024];
                // There are 490 strips, one per even width from 22 to 1000: (1000 - 22) / 2 + 1 =
                // 490.
                GameState.roadStripImages = new Image[490];
                GameState.rowBuffer = new int[2000];
                GameState.loadProgress = 0;
                break;
            case 6:
                GameState.textureImage = Resources.readImage(GameState.levelParams[2]);
                ++GameState.loadProgress;
                if (GameState.loadProgress < 2) {
                    --GameState.loadStep;
                } else {
                    GameState.loadProgress = 0;
                }
                break;
            case 7: {
                GameLoop2.shiftImageRows(GameState.textureImage, GameState.texturePixels, 0, 64, 0, 0, 64, 16);
                GameState.textureImage = null;
                System.gc();
                int wideFogColor = GameState.nearFogColor;
                int narrowFogColor = GameState.farColor;
                int narrowFogStart = GameState.levelParams[5];
                int wideFogStart = GameState.levelParams[6];
                // The texture is 64 texels wide and 16 rows tall, filling the 1024-entry
                // texturePixels that shiftImageRows wrote just above.
                int textureScale = GameState.levelParams[4];
                int[] texture = GameState.texturePixels;
                Image[] strips = GameState.roadStripImages;
                int stripIndex = 0;
                // one two-row road strip per width, fogged towards the near and far ends; renderRoad
                // draws widths 22 to 1000 with strip (width - 22) >> 1, so there is one per even width
                for (int width = 22; width <= 1000; width += 2) {
                    int fog = 0;
                    int fogColor = 0;
                    // Fog rises from 0 at wideFogStart to 256 at width 1000, and from 0 at narrowFogStart to
                    // 256 at width 22. Widths in between get no fog.
                    if (width >= wideFogStart) {
                        // For example, a wideFogStart of 800 and width 900 give (100 << 8) / 200 =
                        // 128, so blendColor mixes the strip half and half with the near fog
                        // colour.
                        fog = ((width - wideFogStart) << 8) / (1000 - wideFogStart);
                        fogColor = wideFogColor;
                    } else if (width <= narrowFogStart) {
                        fog = ((width - narrowFogStart) << 8) / (22 - narrowFogStart);
                        fogColor = narrowFogColor;
                    }
                    // Each width has its own depth, 256000 / width, and firstRow picks the texture
                    // row that strip starts on. For example, with textureScale 100, width 100
                    // gives 38400 / 100 = 384 and row 0, while width 102 gives 37635 / 100 = 376
                    // and row 8.
                    int stripDepth = 256000 / width;
                    int textureDepth = (stripDepth * 15) / textureScale;
                    int firstRow = textureDepth % 16;
                    int[] stripPixels = GameState.rowBuffer;
                    // The position is in 8.8 fixed point. Half a strip, width / 2 columns of 32768
                    // / width each, covers 16384, which is 64 << 8, one whole texture row. The
                    // second half is mirrored.
                    int texelStep = (32768) / width;
                    int stripRow = 0;
                    while (stripRow < 2) {
                        int textureRow = stripRow + firstRow;
                        while (textureRow >= 16) {
                            textureRow -= 16;
                        }
                        int position = (textureRow * 64) << 8;
                        int rowStart = width * stripRow;
                        for (int column = 0; column < (width >> 1); ++column) {
                            int pixel = texture[(position >> 8)];
                            // Texels are blended with their right neighbour by the fractional part
                            // of the position, except at column 63, so that a row never blends
                            // into the start of the next row.
                            if (((position >> 8) + 1) % 64 != 0) {
                                pixel = blendColor(texture[((position >> 8) + 1)], pixel, position & 255);
                            }
                            int fogged = blendColor(fogColor, pixel, fog);
                            stripPixels[(rowStart + column)] = fogged;
                            stripPixels[(rowStart + (width - column - 1))] = fogged;
                            position += texelStep;
                        }
                        stripRow++;
                    }
                    // rowBuffer holds 2000 ints, enough for the widest strip of 1000 pixels by 2
                    // rows, and is reused for every strip.
                    strips[stripIndex++] = Image.createRGBImage(GameState.rowBuffer, width, 2, false);
                }
                break;
            }
            case 8:
                GameState.lanePixelWidths = new short[490];
                for (int idx = 0; idx < 490; ++idx) {
                    if (GameState.roadStripImages[idx] != null) {
                        // Each strip's width is divided evenly between the lanes. For example, a
                        // 300-pixel strip with 3 lanes gives 100.
                        GameState.lanePixelWidths[idx] = (short) (GameState.roadStripImages[idx].getWidth() / GameState.laneCount);
                    }
                }
                GameState.levelParams = null;
                GameState.texturePixels = null;
                break;
            case 9:
                Resources.closePack();
                break;
            case 10:
                prepareTrackObjects(false);
                break;
            case 11:
                GameState.spritesNeeded[5] = true;
                GameState.spritesNeeded[7] = true;
                GameState.spritesNeeded[6] = true;
                break;
            case 12:
                GameState.spritesNeeded[25] = true;
                GameState.spritesNeeded[44] = true;
                GameState.spritesNeeded[31] = true;
                GameState.spritesNeeded[26] = true;
                break;
            // Creates the racers. Format kinds 0 to 6 are the player, rival, bonus, chaser,
            // traffic, crash marker and extra. Types 2 and 3 get no rival, bonus, chaser or extra,
            // and the rival and chaser have their stats[9] halved.
            case 13: {
                GameState.playerCar = new Format(0);
                int playerSpriteId = loadRacer(GameState.carTable[GameState.raceChoices[0]][0], GameState.playerCar);
                GameState.carSpriteIndex = playerSpriteId;
                GameState.spritesNeeded[playerSpriteId] = true;
                // Sheet 8, the decal sheet, is needed only when the player's car does not have a
                // plain body.
                if (!GameState.playerCar.plainBody) {
                    GameState.spritesNeeded[8] = true;
                }
                GameState.trafficCars = new Format[5];
                for (int idx = 0; idx < 5; ++idx) {
                    GameState.trafficCars[idx] = new Format(4);
                }
                if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    GameState.spritesNeeded[4] = true;
                    GameState.bonusPickup = new Format(2);
                    (GameState.bonusPickup).stats = new short[12];
                    (GameState.bonusPickup).stats[6] = 120;
                    (GameState.bonusPickup).stats[9] = 200;
                }
                if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    GameState.rivalCar = new Format(1);
                    GameState.rivalCar.copyFrom(GameState.playerCar);
                    GameState.hudRivalCount = 1;
                    (GameState.rivalCar).stats[9] = (short) ((GameState.rivalCar).stats[9] / 2);
                }
                if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    GameState.chaserCar = new Format(3);
                    loadRacer(11, GameState.chaserCar);
                    (GameState.chaserCar).stats[9] = (short) ((GameState.chaserCar).stats[9] / 2);
                    GameState.spritesNeeded[9] = true;
                }
                GameState.crashMarker = new Format(5);
                GameState.spritesNeeded[3] = true;
                if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    GameState.extraObject = new Format(6);
                    (GameState.extraObject).stats = new short[12];
                    (GameState.extraObject).stats[6] = 200;
                    (GameState.extraObject).stats[9] = 200;
                    GameState.spritesNeeded[22] = true;
                }
                if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    GameState.spritesNeeded[22] = true;
                }
                GameState.spritesNeeded[2] = true;
                GameState.loadProgress = 0;
                Resources.openPack("/4");
                break;
            }
            case 14:
                // Unneeded sheets are skipped within a single call, so each call loads at most one
                // sheet. After index 47 the progress is reset and pack "/4" is closed.
                while ((GameState.loadProgress < 47) && !GameState.spritesNeeded[GameState.loadProgress]) {
                    ++GameState.loadProgress;
                }
                if (GameState.loadProgress < 47) {
                    GameState.loadSprite(GameState.loadProgress, false);
                    ++GameState.loadProgress;
                    --GameState.loadStep;
                } else {
                    GameState.loadProgress = 0;
                    Resources.closePack();
                }
                break;
            case 15:
                for (int idx = 0; idx < GameState.sprites[6].palettes[0].length; ++idx) {
                    // Every palette-0 colour of sheet 6 with a non-zero alpha byte is replaced by
                    // the level's shadow colour, so the shadow takes the level's tint before its
                    // palette is built.
                    if ((GameState.sprites[6].palettes[0][idx] & 0xFF000000) != 0) {
                        GameState.sprites[6].palettes[0][idx] = GameState.shadowColor;
                    }
                }
                if (!GameState.tutorialMode && (GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    GameState.sprites[9].buildPalette(0, 0, -1, -1);
                    GameState.sprites[9].dropEntryData();
                }
                GameState.sprites[5].buildPalette(0, 0, -1, -1);
                GameState.sprites[5].dropEntryData();
                GameState.sprites[7].buildPalette(0, 0, -1, -1);
                GameState.sprites[7].dropEntryData();
                GameState.sprites[6].buildPalette(0, 0, -1, -1);
                GameState.sprites[6].dropEntryData();
                break;
            case 16:
                if (!GameState.tutorialMode) {
                    GameState.sprites[3].buildPalette(0, 0, -1, -1);
                    GameState.sprites[3].dropEntryData();
                }
                GameState.sprites[25].buildPalette(0, 0, -1, -1);
                GameState.sprites[25].dropEntryData();
                GameState.sprites[44].buildPalette(0, 0, -1, -1);
                GameState.sprites[44].dropEntryData();
                GameState.sprites[26].buildPalette(0, 0, -1, -1);
                GameState.sprites[26].dropEntryData();
                break;
            case 17:
                GameState.bigSprite = GameState.sprites[25];
                Format.carSprite = GameState.sprites[GameState.carSpriteIndex];
                Format.chaserSprite = GameState.sprites[9];
                Format.effectSprite = GameState.sprites[5];
                Format.trailSprite = GameState.sprites[7];
                Format.shadowSprite = GameState.sprites[6];
                Format.markerSprite = GameState.sprites[3];
                break;
            case 18:
                if ((GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    // Picks a palette for the car sheet that differs from the player's own. For
                    // example, with 4 palettes and the player on 2, a draw of 2 becomes 3, and
                    // with the player on 3 a draw of 3 wraps to 0. This runs before step 20 sets
                    // the sheet back to the player's palette and drops its entry data.
                    int palette = Resources.randomInt(0, GameState.playerCar.paletteCount);
                    if (palette == GameState.carParts[GameState.raceChoices[0]][0]) {
                        palette = (palette + 1) % GameState.playerCar.paletteCount;
                    }
                    GameState.sprites[GameState.carSpriteIndex].setPalette(palette);
                    int frame = GameState.sprites[GameState.carSpriteIndex].getAnimFrame(2, 0);
                    if (!GameState.tutorialMode) {
                        GameState.addObject(0, GameState.carSpriteIndex, frame, -1, -1, 3);
                    }
                    int bodyFrame = GameState.sprites[GameState.carSpriteIndex].getAnimFrame(1, 0);
                    if (GameState.playerCar.plainBody) {
                        GameState.addObject(1, GameState.carSpriteIndex, bodyFrame, -1, -1, 1);
                    } else {
                        GameState.sprites[8].paletteIndex = 0;
                        if (!GameState.tutorialMode) {
                            GameState.addObject(1, GameState.carSpriteIndex, bodyFrame, 8, GameState.sprites[8].getAnimFrame(GameState.playerCar.stats[10], 0), 1);
                        }
                    }
                }
                // A plain body skips the decal step 19 through the extra increment. Otherwise
                // loadProgress is reset for step 19's two passes.
                if (GameState.playerCar.plainBody) {
                    ++GameState.loadStep;
                } else {
                    GameState.loadProgress = 0;
                }
                break;
            case 19: {
                SpriteSheet decal = GameState.sprites[8];
                byte palette = GameState.carParts[GameState.raceChoices[0]][1];
                // Runs twice: pass 0 builds the decal frames of animation stats[10] and pass 1
                // those of stats[11]. After that the decal is prepared and handed to Format.
                short animation = (GameState.loadProgress == 0) ? GameState.playerCar.stats[10] : GameState.playerCar.stats[11];
                // Only the modules that the animation's frames use are built, and only in the
                // palette from the player's second part setting.
                for (int index = 0; index < decal.getAnimFrameCount(animation); ++index) {
                    int frame = decal.getAnimFrame(animation, index);
                    for (int part = 0; part < decal.getFrameModuleCount(frame); ++part) {
                        int module = decal.getFrameModule(frame, part);
                        decal.buildPalette(palette, module, module, -1);
                    }
                }
                ++GameState.loadProgress;
                if (GameState.loadProgress < 2) {
                    --GameState.loadStep;
                } else {
                    decal.dropEntryData();
                    decal.paletteIndex = palette;
                    Format.decalSprite = decal;
                    GameState.sprites[8] = null;
                }
                break;
            }
            case 20: {
                SpriteSheet car = GameState.sprites[GameState.carSpriteIndex];
                byte palette = GameState.carParts[GameState.raceChoices[0]][0];
                car.paletteIndex = palette;
                // The car sheet is set to the player's own palette, built over all modules, and
                // its entry data is released.
                car.buildPalette(palette, 0, -1, -1);
                car.dropEntryData();
                break;
            }
            case 21: {
                int width = GameState.scenery.getFrameWidth(0);
                int height = GameState.scenery.getFrameHeight(0);
                // The backdrop is the size of scenery frame 0, filled with the sky colour and then
                // drawn with the scenery in the back buffer.
                GameState.offscreenGraphics = (GameState.background = Image.createImage(width, height)).getGraphics();
                MenuScreens.swapBuffers();
                GameState.graphics.setColor(GameState.skyColor);
                GameState.graphics.setClip(0, 0, width, height);
                GameState.graphics.fillRect(0, 0, width, height);
                GameState.scenery.drawFrame(GameState.graphics, 0, 0, 0, 0);
                MenuScreens.restoreBuffer();
                // renderRoad scrolls this image as the race's far backdrop, so frame 0 must be
                // the 240-pixel screen width.
                GameState.backgroundImage = GameState.background;
                break;
            }
            case 22:
                if (!GameState.tutorialMode && (GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    // Objects 3 and 2 take frames 2 and 1 of sheet 4, after which the sheet is
                    // dropped. This is skipped in tutorials and in types 2 and 3.
                    GameState.addObject(3, 4, 2, -1, -1, 3);
                    GameState.addObject(2, 4, 1, -1, -1, 3);
                    GameState.sprites[4] = null;
                }
                break;
            case 23:
                // Object 5 is frame 1 of the shadow sheet 6 on layer 1, added before the track
                // objects, which start at id 10.
                GameState.addObject(5, 6, 1, -1, -1, 1);
                prepareTrackObjects(true);
                break;
            case 24:
                if (!GameState.tutorialMode && (GameState.currentRaceType != 2) && (GameState.currentRaceType != 3)) {
                    SpriteSheet extra;
                    (extra = GameState.sprites[22]).buildPalette(0, 0, -1, -1);
                    extra.dropEntryData();
                    GameState.addObject(4, 22, 0, -1, -1, 3);
                    // Once object 4 is added from frame 0 of sheet 22, every module image of the
                    // current palette except modules 1 and 2 is dropped.
                    for (int idx = 0; idx < extra.moduleCount; ++idx) {
                        if ((idx < 1) || (idx > 2)) {
                            extra.moduleImages[extra.paletteIndex][idx] = null;
                        }
                    }
                }
                break;
            case 25:
                // Applies the chosen car's part upgrades to currentStats before loadPlayer copies
                // them onto the player car.
                GameLoop2.applyUpgrades(GameState.currentStats, GameState.carParts[GameState.raceChoices[0]]);
                GameState.loadPlayer(GameState.playerCar, GameState.currentStats);
                break;
            case 26:
                GameState.racePointerX = new int[1];
                GameState.racePointerY = new int[1];
                GameState.racePointerDown = new boolean[1];
                MenuScreens.resetLevelState();
                break;
            case 27:
                GameState.spritesNeeded = null;
                break;
            case 28:
                return true;
        }
        ++GameState.loadStep;
        return false;
    }

    static final void loadTables() {
        // The glyph map has 560 slots indexed by character code. Codes that fontCharCodes does not
        // list map to 0, the same as its first glyph, and a code listed twice keeps its later
        // index.
        GameState.glyphMap = new short[560];
        GameState.fontMetricRows = new short[3][4];
        try {
            int length = GameState.fontCharCodes.length;
            for (int index = 0; index < GameState.glyphMap.length; ++index) {
                GameState.glyphMap[index] = 0;
            }
            for (int index = 0; index < length; ++index) {
                GameState.glyphMap[GameState.fontCharCodes[index]] = (short) index;
            }
            for (int font = 0; font < 3; ++font) {
                // Font f reads its four metric shorts from section f + 1 of the open pack, which
                // is why loadGameData calls this with "/0" still open.
                Resources.openSection(font + 1);
                for (int value = 0; value < 4; ++value) {
                    GameState.fontMetricRows[font][value] = (short) Resources.readShort();
                }
            }
        } catch (Exception exception) {
        }
    }

    static int drawDialog(int lines, int left, int top, int style) {
        // The height is one row more than the line count, plus five paddings, with 40 more for
        // four lines. For example, with a line height of 20 and a padding of 4, two lines give 20
        // * 3 + 20 = 80. The box is centred on the 240x320 screen and its top y is returned.
        int height = Positions.dialogLineHeight * (lines + 1) + Positions.dialogPadding * 5;
        if (lines == 4) {
            height += 40;
        }
        int width = Positions.dialogWidth;
        int x = (240 - Positions.dialogWidth) / 2;
        int y = (320 - height) / 2;
        GameState.drawPanel(x, y, width, height, x + 10, y + 10, width - 20, height - 20, 0, 294843, 8974079);
        GameState.graphics.setColor(0);
        // While a buy dialog or confirmation is up, the area behind the box is blacked out, with
        // the two results bars or the ground band. Outside tutorials in game mode 0 the race goals
        // are also listed.
        if (GameState.buyDialogShown || GameState.confirming) {
            if (GameState.resultsActive) {
                GameState.fillRect(0, 320 - Positions.resultsBottomHeight, 240, Positions.resultsBottomHeight);
                GameState.fillRect(0, 0, 240, Positions.resultsTopHeight);
            } else {
                GameState.fillRect(0, StatLabels.groundTop, 240, 320 - StatLabels.groundTop);
            }
            if (!GameState.tutorialMode) {
                int cup = (GameState.isQuickRace ? GameState.quickRaceCup : ((int) GameState.raceChoices[1]));
                int race = (GameState.isQuickRace ? GameState.quickRaceIndex : ((int) GameState.raceChoices[2]));
                if (GameState.gameMode == 0) {
                    // A bonus flag of -1 falls back to the matching defaultRecords value.
                    GameState.drawRaceGoals(cup, race, Layout.infoX, Layout.infoY, Resources.getString((GameState.goalTexts[GameState.raceGoals[cup][race][0]][2])), Resources.getString((GameState.goalTexts[GameState.raceGoals[cup][race][1]][2])), GameState.bonusFlags[cup][race][0] == -1 ? GameState.defaultRecords[0] : GameState.bonusFlags[cup][race][0], GameState.bonusFlags[cup][race][1] == -1 ? GameState.defaultRecords[1] : GameState.bonusFlags[cup][race][1], true, Layout.infoFlags);
                }
            }
        }
        String rightLabel = null;
        String leftLabel = null;
        // The labels stay null if either string lookup throws. drawButtons takes the right label
        // first and the left label second.
        try {
            leftLabel = Resources.getString(1);
            rightLabel = Resources.getString(2);
        } catch (Exception exception) {
        }
        if (GameState.buyDialogShown || GameState.confirming) {
            GameState.drawButtons(rightLabel, leftLabel);
        }
        return y;
    }

    static final void unloadLevel() {
        // Undoes loadStageStep: it releases the entries that step 2 held (entry 0 is released
        // twice more), nulls every road, level and actor table, disposes the racers, and keeps
        // only the sheet items[mode][1]. Unlike releaseMenuData, it does not keep sheet 46.
        GameState.levelParams = null;
        Resources.releaseEntry(0);
        Resources.releaseEntry(0);
        Resources.releaseEntry(GameState.raceChoices[5]);
        Resources.releaseEntry(GameState.raceChoices[8]);
        Resources.releaseEntry(13);
        Resources.releaseEntry(14);
        Resources.releaseEntry(1);
        Resources.releaseEntry(2);
        Resources.releaseEntry(25);
        Resources.releaseEntry(27);
        Resources.releaseEntry(28);
        Resources.releaseEntry(29);
        Resources.releaseEntry(32);
        Resources.releaseEntry(31);
        Resources.releaseEntry(20);
        Resources.releaseEntry(21);
        Resources.releaseEntry(19);
        Resources.releaseEntry(34);
        Resources.releaseEntry(33);
        Resources.releaseEntry(26);
        Resources.releaseEntry(18);
        Resources.releaseEntry(30);
        Resources.releaseEntry(17);
        Resources.releaseEntry(24);
        Resources.releaseEntry(22);
        Resources.releaseEntry(23);
        Resources.releaseEntry(15);
        GameState.segmentIds = null;
        GameState.slotLateral = null;
        GameState.slotDepth = null;
        GameState.slotAltitude = null;
        GameState.slotDirX = null;
        GameState.slotDirY = null;
        GameState.slotDirZ = null;
        GameState.projectionScales = null;
        GameState.clipBottoms = null;
        GameState.clipLefts = null;
        GameState.clipWidths = null;
        GameState.slotActorCounts = null;
        GameState.slotCarCounts = null;
        // The rows are cleared before the outer array is nulled, so nothing else holding a row
        // keeps the actors reachable through it.
        if (GameState.slotActors != null) {
            for (int index = 0; index < GameState.slotActors.length; ++index) {
                GameState.slotActors[index] = null;
            }
            GameState.slotActors = null;
        }
        if (GameState.slotCars != null) {
            for (int index = 0; index < GameState.slotCars.length; ++index) {
                GameState.slotCars[index] = null;
            }
            GameState.slotCars = null;
        }
        GameState.screenX = null;
        GameState.screenY = null;
        GameState.screenWidths = null;
        GameState.background = null;
        GameState.offscreenGraphics = null;
        GameState.scenery = null;
        GameState.curvature = null;
        GameState.roadSlopes = null;
        GameState.segmentFlags = null;
        GameState.objectPalette = null;
        GameState.objectWidths = null;
        GameState.objectHeights = null;
        GameState.heightTable = null;
        GameState.farOffsets = null;
        GameState.lanePixelWidths = null;
        if (GameState.objectTypeSprites != null) {
            for (int index = 0; index < GameState.objectTypeSprites.length; ++index) {
                GameState.objectTypeSprites[index] = null;
            }
            GameState.objectTypeSprites = null;
        }
        if (GameState.objectTypeExtras != null) {
            for (int index = 0; index < GameState.objectTypeExtras.length; ++index) {
                GameState.objectTypeExtras[index] = null;
            }
            GameState.objectTypeExtras = null;
        }
        GameState.placementTypes = null;
        GameState.placementOffsetX = null;
        GameState.segmentObjects = null;
        GameState.segmentStyles = null;
        if (GameState.roadStripImages != null) {
            for (int index = 0; index < GameState.roadStripImages.length; ++index) {
                GameState.roadStripImages[index] = null;
            }
            GameState.roadStripImages = null;
        }
        GameState.shapePartCounts = null;
        GameState.shapePoints = null;
        if (GameState.objectShapes != null) {
            for (int index = 0; index < GameState.objectShapes.length; ++index) {
                if (GameState.objectShapes[index] != null) {
                    for (int shape = 0; shape < GameState.objectShapes[index].length; ++shape) {
                        GameState.objectShapes[index][shape] = null;
                    }
                    GameState.objectShapes[index] = null;
                }
            }
            GameState.objectShapes = null;
        }
        GameState.targetLookAtY = null;
        GameState.targetCameraHeight = null;
        GameState.targetStarOffsetY = null;
        Format.carSprite = null;
        Format.decalSprite = null;
        Format.chaserSprite = null;
        Format.effectSprite = null;
        Format.trailSprite = null;
        Format.shadowSprite = null;
        Format.markerSprite = null;
        GameState.bigSprite = null;
        if (GameState.playerCar != null) {
            GameState.playerCar.dispose();
            GameState.playerCar = null;
        }
        if (GameState.extraObject != null) {
            GameState.extraObject.dispose();
            GameState.extraObject = null;
        }
        if (GameState.crashMarker != null) {
            GameState.crashMarker.dispose();
            GameState.crashMarker = null;
        }
        if (GameState.chaserCar != null) {
            GameState.chaserCar.dispose();
            GameState.chaserCar = null;
        }
        if (GameState.bonusPickup != null) {
            GameState.bonusPickup.dispose();
            GameState.bonusPickup = null;
        }
        if (GameState.rivalCar != null) {
            GameState.rivalCar.dispose();
            GameState.rivalCar = null;
        }
        if (GameState.trafficCars != null) {
            for (int index = 0; index < GameState.trafficCars.length; ++index) {
                if (GameState.trafficCars[index] != null) {
                    GameState.trafficCars[index].dispose();
                    GameState.trafficCars[index] = null;
                }
            }
            GameState.trafficCars = null;
        }
        if (Format.trafficSpeeds != null) {
            for (int index = 0; index < Format.trafficSpeeds.length; ++index) {
                Format.trafficSpeeds[index] = null;
            }
            Format.trafficSpeeds = null;
        }
        GameState.racePointerX = null;
        GameState.racePointerY = null;
        GameState.racePointerDown = null;
        if (GameState.frameOffsets != null) {
            for (int index = 0; index < GameState.frameOffsets.length; ++index) {
                GameState.frameOffsets[index] = null;
            }
            GameState.frameOffsets = null;
        }
        if (GameState.frameImages != null) {
            for (int index = 0; index < GameState.frameImages.length; ++index) {
                GameState.frameImages[index] = null;
            }
            GameState.frameImages = null;
        }
        Format.frameCache = null;
        Format.dataCache = null;
        Resources.releaseCache();
        // A negative mode is read as 0 so that it can index items, the same as in releaseMenuData.
        int mode = GameState.raceChoices[4] < 0 ? 0 : GameState.raceChoices[4];
        int keptSprite = GameState.items[mode][1];
        for (int index = 0; index < 47; ++index) {
            if (index != keptSprite) {
                GameState.sprites[index] = null;
            }
        }
        GameState.bandWidths = null;
        GameState.bandFlags = null;
        GameState.bandColors = null;
        Format.colorRamps = null;
    }

    private static final void drawMeter() {
        // A full meter (4096) is drawn as a solid bar with a triangular tip, and its colour
        // switches every 256 ticks of tickCounter.
        if (GameState.nitroLevel == 4096) {
            if ((GameState.tickCounter & 511L) <= 255L) {
                GameState.graphics.setColor(16740039);
            } else {
                GameState.graphics.setColor(16711680);
            }
            GameState.graphics.fillRect(Positions.meterBarX, Positions.meterBarY, Positions.meterBarW, Positions.meterBarH);
            GameState.graphics.fillTriangle(Positions.meterBarX + Positions.meterBarW, Positions.meterBarY, Positions.meterBarX + Positions.meterBarW, Positions.meterBarY + Positions.meterTipH, Positions.meterBarX + Positions.meterBarW + Positions.meterTipW, Positions.meterBarY);
        } else if ((GameState.sliderShownMax != GameState.sliderMax) || (GameState.sliderShownValue != GameState.sliderTarget)) {
            GameState.graphics.setColor(16711680);
            GameState.graphics.fillRect(Positions.meterBarX, Positions.meterBarY, Positions.meterBarW, Positions.meterBarH);
            GameState.graphics.fillTriangle(Positions.meterBarX + Positions.meterBarW, Positions.meterBarY, Positions.meterBarX + Positions.meterBarW, Positions.meterBarY + Positions.meterTipH, Positions.meterBarX + Positions.meterBarW + Positions.meterTipW, Positions.meterBarY);
            // Meter values are 12-bit fractions of meterWidth: 2048 with a width of 100 is 50
            // pixels. The clip starts at the lower of the shown and target values, so only the
            // part that can have changed is repainted.
            int clipStart = Positions.hudFrameX + (Math.min(GameState.sliderShownValue, GameState.sliderTarget) * Positions.meterWidth >> 12);
            setClipRect(clipStart + (int) ((7f * Layout.scaleX)), Positions.meterY - (int) Layout.scaleY, Positions.meterWidth + Positions.meterThickness + (int) ((3f * Layout.scaleX)), Positions.meterThickness + (int) ((3f * Layout.scaleY)));
            int endX = Positions.hudFrameX + Positions.meterWidth + Positions.meterThickness;
            int valueX = Positions.hudFrameX + (GameState.nitroMeterValue * Positions.meterWidth >> 12) + Positions.meterThickness;
            int targetX = Positions.hudFrameX + (GameState.sliderTarget * Positions.meterWidth >> 12) + Positions.meterThickness;
            int peakX = Positions.hudFrameX + (GameState.sliderMax * Positions.meterWidth >> 12) + Positions.meterThickness;
            // slanted bar drawn one line per row
            for (int row = 0; row < Positions.meterThickness; ++row) {
                GameState.graphics.setColor(Positions.meterColors[0][row]);
                GameState.graphics.drawLine(valueX - row, Positions.meterY + row, endX - row, Positions.meterY + row);
                if (GameState.nitroMeterValue != GameState.sliderMax) {
                    GameState.graphics.setColor(Positions.meterColors[1][row]);
                    GameState.graphics.drawLine(peakX - row, Positions.meterY + row, valueX - row, Positions.meterY + row);
                }
                if (GameState.nitroMeterValue != GameState.sliderTarget) {
                    GameState.graphics.setColor(Positions.meterColors[2][row]);
                    GameState.graphics.drawLine(targetX - row, Positions.meterY + row, valueX - row, Positions.meterY + row);
                }
            }
            // Records what is now on screen, so the next call skips the redraw until the values
            // move.
            GameState.sliderShownMax = GameState.sliderMax;
            GameState.sliderShownValue = GameState.sliderTarget;
        }
    }

    static final void render() {
        GameState.graphics.setColor(GameState.lineColor);
        GameState.fillRect(0, StatLabels.groundTop - 1, 240, 1);
        // The shift is reset before any HUD drawing so that the HUD never takes part in a shake.
        GameState.resetStateStep();
        shiftCamera(0, 0);
        // The launch banner shows while launchTimer is below 4096, mode is 1 and the countdown is
        // past step 4. It slides from bannerX to 240: with bannerX 40 and a timer of 2048 it is at
        // 40 + 200 * 2048 / 4096 = 140.
        if ((GameState.launchTimer < 4096) && (GameState.raceChoices[4] == 1) && (GameState.countdownStep > 4)) {
            if (GameState.nitroMeterValue < GameState.sliderMax) {
                (GameState.fontSheets[1]).setPalette(1);
                GameState.drawLabelMeasured(GameState.wrapText(Resources.getString(106), 1, Positions.bannerWidth), 1, 120, Positions.bannerY, 17);
            }
            int bannerX = Positions.bannerX + (((240 - Positions.bannerX) * GameState.launchTimer) / 4096);
            GameState.sprites[GameState.items[1][1]].drawFrame(GameState.graphics, 0, bannerX, 320, 0);
        }
        if (GameState.resultsActive) {
            int topHeight = Positions.resultsTopHeight;
            int bottomHeight = Positions.resultsBottomHeight;
            // resultsTimer counts down, so elapsed grows from 0 as the results view opens.
            int elapsed = 14336 - GameState.resultsTimer;
            setClipRect(0, 0, 240, 320);
            int top;
            int bottom;
            // the black bars slide in during the first part of the timer
            if (elapsed < 2048) {
                // For example, elapsed 1024 gives half of each bar's full height.
                top = topHeight * elapsed / 2048;
                bottom = bottomHeight * elapsed / 2048;
            } else {
                top = topHeight;
                bottom = bottomHeight;
            }
            byte mode;
            if ((mode = GameState.raceChoices[4]) == 0) {
                GameState.fontSheets[1].setPalette(1);
                GameState.drawLabelMeasured(GameState.wrapText(Resources.getString(107), 1, Positions.resultsTextWidth), 1, 120, Positions.resultsTextY, 17);
                GameState.sprites[GameState.items[mode][1]].drawFrame(GameState.graphics, 0, 75, 290, 0);
            }
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 240, top);
            GameState.graphics.setColor(10790052);
            GameState.graphics.fillRect(0, 320 - bottom, 240, 320);
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 320 - bottom + 1, 240, 319);
            if (elapsed > 2048) {
                // From 2048 to 3686 the icon is wiped in. After that a white box and the full icon
                // are drawn, lowered by however much of the bottom bar is still missing.
                if (elapsed < 3686) {
                    SpriteSheet.drawWipe(GameState.sprites[26], 0, Positions.resultsIconX, 320 - bottomHeight, elapsed - 2048, 3686);
                } else {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(Positions.resultsBoxX, Positions.resultsBoxY + (Positions.resultsBottomHeight - bottom), Positions.resultsBoxW, Positions.resultsBoxH);
                    GameState.sprites[26].drawFrame(GameState.graphics, 0, Positions.resultsIconX, 320 - bottomHeight + Positions.resultsIconOffset, 0);
                }
            }
            if (elapsed > 2048) {
                GameState.sprites[26].drawFrame(GameState.graphics, 1, 0, 0, 0);
                (GameState.fontSheets[0]).setPalette(0);
                GameState.drawTextById(83, 0, 23, Positions.resultsTitleY, 17, false);
                GameState.drawTextById(81, 0, Positions.resultsLabelX, Positions.resultsLabelY + (Positions.resultsBottomHeight - bottom), 20, false);
                (GameState.fontSheets[0]).setPalette(4);
                GameState.drawTextById(82, 0, Positions.resultsValueX, Positions.resultsLabelY + (Positions.resultsBottomHeight - bottom), 20, false);
            }
            (GameState.fontSheets[1]).paletteIndex = 1;
            GameState.drawLabel(GameLoop2.formatMoney(GameState.hudScore), 1, Positions.moneyX, Positions.moneyY, 24);
            if ((GameState.screenId != 45) && (elapsed > 2048)) {
                (GameState.fontSheets[1]).setPalette(1);
                GameState.drawTextById(84, 1, Positions.resultsLabelX, Positions.resultsHintY + (Positions.resultsBottomHeight - bottom), 6, false);
            }
            drawStatusIcon();
        } else if (GameState.cutsceneActive) {
            setClipRect(0, 0, 240, 320);
            byte[] storyBytes = Resources.getBytes(GameState.cutsceneText);
            int textY = StatLabels.cutsceneTextY;
            GameState.graphics.setColor(0);
            GameState.fillRect(0, 0, 240, StatLabels.cutsceneTop);
            GameState.fillRect(0, 320 - StatLabels.cutsceneBottom, 240, StatLabels.cutsceneBottom);
            if ((storyBytes != null) && (GameState.screenId != 45)) {
                GameState.drawLabel(GameState.wrapText(new String(storyBytes), 1, 230), 1, 120, textY, 3);
            }
            drawStatusIcon();
            GameState.sliderShownMax = 4096;
            GameState.sliderShownValue = 0;
        } else {
            // one HUD part is refreshed per frame unless a full redraw is requested
            int refreshMask = 1 << GameState.frameCount % 6;
            setClipRect(0, 0, 240, 320);
            if (GameState.redrawAll || GameState.buyDialogShown) {
                GameState.sliderShownMax = 4096;
                GameState.sliderShownValue = 0;
                refreshMask |= 0x40;
                GameState.graphics.setColor(GameState.skyColor);
                GameState.fillRect(0, 0, 240, StatLabels.viewTop);
                GameState.graphics.setColor(GameState.groundColor);
                GameState.fillRect(0, StatLabels.groundTop, 240, 320 - StatLabels.groundTop);
                if ((GameState.currentRaceType == 0 || GameState.currentRaceType == 1 || GameState.currentRaceType == 4 || GameState.currentRaceType == 5 || GameState.currentRaceType == 6) && (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4) && !GameState.tutorialMode) {
                    (GameState.fontSheets[2]).paletteIndex = 0;
                    (GameState.fontSheets[2]).drawFrame(GameState.graphics, GameState.gaugeFrame, Positions.gaugeX, Positions.gaugeY, 0);
                }
                if (!GameState.lockMenu) {
                    drawStatusIcon();
                }
                if (GameState.currentRaceType != 3 && GameState.currentRaceType != 2 && GameState.currentRaceType != 4 && GameState.currentRaceType != 1 && GameState.currentRaceType != 6) {
                    // Ranking races set bits 3 to 6 and 16 (0x10078). Others set bits 3, 6, 11,
                    // 12, 13 and 16 (0x13848). Bit 2, the nitro fill, is added except in types 2
                    // and 3 and in tutorials.
                    GameState.hudDirty |= 0x10078;
                } else {
                    GameState.hudDirty |= 0x13848;
                }
                if (GameState.currentRaceType != 3 && GameState.currentRaceType != 2 && !GameState.tutorialMode) {
                    GameState.hudDirty |= 4;
                }
                if ((GameState.hudDirty & 0x10) != 0 && GameState.currentRaceType != 4 && GameState.currentRaceType != 1 && GameState.currentRaceType != 6) {
                    (GameState.fontSheets[1]).paletteIndex = 1;
                    GameState.drawLabel("/", 1, Hud.separatorX, Positions.slashY, 17);
                }
                if (GameState.currentRaceType != 2 && GameState.currentRaceType != 1 && GameState.currentRaceType != 6) {
                    (GameState.fontSheets[1]).paletteIndex = 1;
                    int lapX;
                    if (GameState.currentRaceType != 3 && GameState.currentRaceType != 4) {
                        lapX = Positions.lapX;
                        GameState.bigSprite.drawFrame(GameState.graphics, 18, Positions.mapX, Positions.mapY, 0);
                    } else {
                        lapX = Positions.lapAltX;
                        if (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4) {
                            GameState.bigSprite.drawFrame(GameState.graphics, 18, Positions.mapAltX, Positions.mapY, 0);
                        }
                    }
                    if (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4) {
                        GameState.drawLabel("/" + GameState.lapCount, 1, lapX, Positions.lapY, 20);
                    }
                } else if (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4) {
                    GameState.sprites[44].drawFrame(GameState.graphics, 9, Positions.timerIconX, Positions.timerIconY, 0);
                }
                if (GameState.currentRaceType == 4) {
                    if (GameState.eliminationRound < 3) {
                        GameState.sprites[46].drawFrame(GameState.graphics, 4 + GameState.eliminationRound, 120, 1, 0);
                    } else {
                        GameState.sprites[46].drawFrame(GameState.graphics, 6, 120, 1, 0);
                    }
                    GameState.sprites[46].drawFrame(GameState.graphics, 0, Positions.medalX, Positions.medalY, 0);
                    (GameState.fontSheets[1]).setPalette(1);
                    GameState.drawLabel(GameState.eliminationRound + "/" + 3, 1, 120, Positions.goalTextY, 17);
                } else if (GameState.currentRaceType == 1) {
                    int medal;
                    // The medal index is placeOrTier minus one, with 0 staying 0 and anything
                    // above 3 capped at 2: tier 2 shows medal 1, which is frame 5.
                    if ((medal = GameState.placeOrTier > 0 ? GameState.placeOrTier - 1 : GameState.placeOrTier) > 2) {
                        medal = 2;
                    }
                    GameState.sprites[46].drawFrame(GameState.graphics, medal + 4, 120, 1, 0);
                    (GameState.fontSheets[1]).setPalette(1);
                    GameState.drawLabel(GameState.collected + "/" + GameState.raceTargets[(medal + 0)], 1, 120, Positions.goalTextY, 17);
                } else if (GameState.currentRaceType == 6) {
                    int medal;
                    if ((medal = GameState.placeOrTier > 0 ? GameState.placeOrTier - 1 : GameState.placeOrTier) > 2) {
                        medal = 2;
                    }
                    GameState.sprites[46].drawFrame(GameState.graphics, medal + 4, 120, 1, 0);
                    (GameState.fontSheets[1]).setPalette(1);
                    // Type 6 targets are read from index 2 down, so medal 0 shows raceTargets[2].
                    GameState.drawLabel("$ " + GameState.raceStats[2] + "/" + GameState.raceTargets[(2 - medal)], 1, 120, Positions.goalTextY, 17);
                }
                GameState.bigSprite.drawFrame(GameState.graphics, 0, Positions.hudFrameX, Positions.hudFrameY, 0);
            }
            if (GameState.lockMenu) {
                GameState.graphics.setColor(GameState.groundColor);
                GameState.fillRect(0, StatLabels.groundTop, Positions.panelWidth, 320 - StatLabels.groundTop);
            }
            if (GameState.playerCar.bonusShowTime != 0) {
                GameState.drawTextById(163, 1, 237, Positions.bonusIconY, 24, false);
                GameState.drawLabel("+" + GameLoop2.formatMoney(GameState.scoreBonus), 1, 237, Positions.bonusTextY, 24);
            }
            if (GameState.hudDirty != 0) {
                GameState.graphics.setColor(GameState.skyColor);
                // The gauge and nitro fill are refreshed only on frames with mask bit 1 or on a
                // full redraw, once the race has started or the countdown is past step 4.
                if ((refreshMask & 0x42) != 0 && !GameState.tutorialMode && (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4)) {
                    if ((GameState.hudDirty & 2) != 0) {
                        (GameState.fontSheets[2]).paletteIndex = 0;
                        (GameState.fontSheets[2]).drawFrame(GameState.graphics, GameState.gaugeFrame, Positions.gaugeX, Positions.gaugeY, 0);
                        GameState.hudDirty &= ~2;
                    }
                    if ((GameState.hudDirty & 4) != 0) {
                        int barWidth;
                        // The fill width is nitro as a percentage of nitroBarWidth, so nitro 50
                        // with a width of 80 gives 40. The gauge frame is drawn in palette 1
                        // through that clip over the palette-0 gauge.
                        if ((barWidth = GameState.nitro * Positions.nitroBarWidth / 100) > 0) {
                            setClipRect(Positions.nitroClipX, Positions.nitroClipY, barWidth, Positions.nitroClipH);
                            (GameState.fontSheets[2]).paletteIndex = 1;
                            (GameState.fontSheets[2]).drawFrame(GameState.graphics, GameState.gaugeFrame, Positions.gaugeX, Positions.gaugeY, 0);
                            setClipRect(0, 0, 240, 320);
                            (GameState.fontSheets[2]).paletteIndex = 0;
                        }
                        GameState.hudDirty &= ~4;
                    }
                }
                if ((GameState.hudDirty & 8) != 0 && (refreshMask & 0x44) != 0 && (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4) && GameState.currentRaceType != 2 && GameState.currentRaceType != 1 && GameState.currentRaceType != 6) {
                    // The lap shown is clamped from 1 to lapCount, so the countdown lap 0 reads as
                    // 1.
                    int lap = Math.min(Math.max(GameState.playerCar.lap, 1), GameState.lapCount);
                    (GameState.fontSheets[1]).paletteIndex = 1;
                    int lapX = Positions.lapX;
                    if (GameState.currentRaceType == 3 || GameState.currentRaceType == 2 || GameState.currentRaceType == 4) {
                        lapX = Positions.lapAltX;
                    }
                    GameState.fillRect(lapX - Positions.lapW, Positions.lapY, Positions.lapW, Positions.lapH);
                    GameState.drawLabel(new StringBuffer().append("").append(lap).toString(), 1, lapX, Positions.lapY, 24);
                    GameState.hudDirty &= ~8;
                }
                if ((GameState.playerCar.raceState != -1 || GameState.countdownStep > 4) && GameState.currentRaceType != 2 && GameState.currentRaceType != 1 && GameState.currentRaceType != 6) {
                    // position of the player on the minimap path
                    int pathIndex = 2 * (GameState.playerCar.segment * (StatLabels.mapPath.length - 2 >> 1) / (GameState.trackSegmentCount - 1));
                    int mapX;
                    if (GameState.currentRaceType != 3 && GameState.currentRaceType != 4) {
                        mapX = Positions.mapX;
                    } else {
                        mapX = Positions.mapAltX;
                    }
                    // The previous point is painted in the sky colour, and the map frame is
                    // redrawn clipped around it to restore the path before the red marker is drawn
                    // at the new point. This block runs on every frame while hudDirty is non-zero.
                    if (pathIndex > 0) {
                        GameState.graphics.fillRect(mapX + StatLabels.mapPath[pathIndex - 2], Positions.mapY + StatLabels.mapPath[pathIndex - 1], (int) (Layout.scaleX * 3), (int) (Layout.scaleY * 3));
                        setClipRect(mapX + StatLabels.mapPath[pathIndex] - (int) (3f * Layout.scaleX), Positions.mapY + StatLabels.mapPath[pathIndex - 1] - (int) (Layout.scaleY * 3f), (int) (Layout.scaleX * 9f), (int) (Layout.scaleY * 6f));
                    }
                    GameState.bigSprite.drawFrame(GameState.graphics, 18, mapX, Positions.mapY, 0);
                    setClipRect(0, 0, 240, 320);
                    GameState.graphics.setColor(16711680);
                    GameState.graphics.fillRect(mapX + StatLabels.mapPath[pathIndex], Positions.mapY + StatLabels.mapPath[pathIndex + 1], (int) (Layout.scaleX * 3), (int) (3 * Layout.scaleY));
                    GameState.graphics.setColor(GameState.skyColor);
                }
                if ((GameState.currentRaceType == 2 || GameState.currentRaceType == 6 || GameState.currentRaceType == 1) && (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4)) {
                    GameState.fillRect(Positions.timeBoxX, Positions.timeBoxY, Positions.timeBoxW, Positions.timeBoxH);
                    (GameState.fontSheets[1]).paletteIndex = 1;
                    // A clock at or below zero is shown as 0.
                    if (GameState.raceClock <= 0) {
                        GameState.drawLabel(GameLoop2.formatTime(0L, 10), 1, Positions.timeX, Positions.timeY, 20);
                    } else {
                        GameState.drawLabel(GameLoop2.formatTime(GameState.raceClock, 10), 1, Positions.timeX, Positions.timeY, 20);
                    }
                }
                if (GameState.currentRaceType != 3 && GameState.currentRaceType != 2 && GameState.currentRaceType != 4 && GameState.currentRaceType != 6 && GameState.currentRaceType != 1 && (GameState.hudDirty & 0x10) != 0 && (refreshMask & 0x48) != 0) {
                    GameState.fillRect(Positions.rankX, Positions.rankY, Positions.rankW, Positions.rankH);
                    // The rank digit is frame rank + 13 of font 2, so first place, with
                    // placeOrTier 0, is frame 14.
                    int rank = GameState.placeOrTier + 1;
                    (GameState.fontSheets[2]).paletteIndex = 0;
                    (GameState.fontSheets[2]).drawFrame(GameState.graphics, rank + 13, Positions.rankX, Positions.rankY, 0);
                    GameState.hudDirty &= ~0x10;
                }
                if (GameState.currentRaceType != 3 && GameState.currentRaceType != 2 && GameState.currentRaceType != 4 && (GameState.hudDirty & 0x20) != 0 && (refreshMask & 0x48) != 0) {
                    int number;
                    if (GameState.currentRaceType == 1) {
                        // Type 1 shows raceTargets[0] as the count, and other races show
                        // startPlace + 1.
                        number = GameState.raceTargets[0] - 1;
                    } else {
                        number = GameState.startPlace;
                    }
                    GameState.fillRect(Positions.racerCountX, Positions.racerCountY, Positions.racerCountW, Positions.racerCountH);
                    (GameState.fontSheets[1]).paletteIndex = 1;
                    GameState.drawLabel(new StringBuffer().append("").append(number + 1).toString(), 1, Positions.racerCountX, Positions.racerCountY, 20);
                    GameState.hudDirty &= ~0x20;
                }
                if ((GameState.hudDirty & 0x40) != 0 && (refreshMask & 0x50) != 0 && (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4)) {
                    GameState.fillRect(Positions.moneyX - Positions.moneyW, Positions.moneyY, Positions.moneyW, Positions.moneyH);
                    (GameState.fontSheets[1]).paletteIndex = 1;
                    GameState.drawLabel(GameLoop2.formatMoney(GameState.hudScore), 1, Positions.moneyX, Positions.moneyY, 24);
                    GameState.hudDirty &= ~0x40;
                    (GameState.fontSheets[1]).paletteIndex = 1;
                }
                if ((GameState.hudDirty & 0x200) != 0) {
                    GameState.hudDirty &= ~0x200;
                }
                if ((GameState.hudDirty & 0x400) != 0) {
                    GameState.hudDirty &= ~0x400;
                }
                if (GameState.playerCar.raceState != -1 || GameState.countdownStep > 4) {
                    if ((GameState.hudDirty & 0x800) != 0) {
                        if (GameState.currentRaceType == 3) {
                            int medal;
                            // Type 3 uses placeOrTier directly as the medal, capped at 2, because
                            // its time tiers count from 0 in updateOpponents.
                            if ((medal = GameState.placeOrTier) > 2) {
                                medal = 2;
                            }
                            GameState.sprites[46].drawFrame(GameState.graphics, medal + 4, 120, 1, 0);
                            (GameState.fontSheets[1]).setPalette(1);
                            GameState.drawLabel(GameLoop2.formatTime(GameState.raceTargets[medal + 0], 3), 1, 120, Positions.goalTextY, 17);
                        } else if (GameState.currentRaceType == 2) {
                            int medal;
                            if ((medal = GameState.placeOrTier > 0 ? GameState.placeOrTier - 1 : GameState.placeOrTier) > 2) {
                                medal = 2;
                            }
                            GameState.sprites[46].drawFrame(GameState.graphics, medal + 4, 120, 1, 0);
                            (GameState.fontSheets[1]).setPalette(1);
                            GameState.drawLabel(GameLoop2.formatTime(GameState.raceTargets[2 - medal], 3), 1, 120, Positions.goalTextY, 17);
                        } else if (GameState.currentRaceType == 6) {
                            int medal;
                            if ((medal = GameState.placeOrTier > 0 ? GameState.placeOrTier - 1 : GameState.placeOrTier) > 2) {
                                medal = 2;
                            }
                            GameState.sprites[46].drawFrame(GameState.graphics, medal + 4, 120, 1, 0);
                            (GameState.fontSheets[1]).setPalette(1);
                            GameState.drawLabel("$ " + GameState.raceStats[2] + "/" + GameState.raceTargets[2 - medal], 1, 120, Positions.goalTextY, 17);
                        }
                        GameState.hudDirty &= ~0x800;
                    }
                    // Bit 0x1000 is not cleared here, so the record clock is redrawn on every pass
                    // while it stays set. In type 3 the font uses palette 0 for the first half of
                    // each 512-tick cycle while flashTimer runs down.
                    if ((GameState.hudDirty & 0x1000) != 0 && GameState.currentRaceType != 6) {
                        (GameState.fontSheets[1]).setPalette(1);
                        GameState.sprites[31].setPalette(1);
                        if (GameState.currentRaceType == 3) {
                            GameState.sprites[31].drawFrame(GameState.graphics, 3, Positions.recordIconX, Positions.recordIconY, 0);
                            if (GameState.flashTimer > 0) {
                                GameState.flashTimer -= GameState.tickDelta;
                            }
                            if ((GameState.tickCounter & 511L) <= 255L && GameState.flashTimer > 0) {
                                (GameState.fontSheets[1]).setPalette(0);
                            } else {
                                (GameState.fontSheets[1]).setPalette(1);
                            }
                            GameState.drawLabel(GameLoop2.formatTime(GameState.raceClock, 11), 1, Positions.recordX, Positions.recordY, 17);
                        } else if (GameState.currentRaceType == 2) {
                            GameState.sprites[31].drawFrame(GameState.graphics, 0, Positions.recordIconX, Positions.recordIconAltY, 0);
                            GameState.drawLabel(GameLoop2.formatTime(GameState.raceStats[8], 11), 1, Positions.recordX, Positions.recordY, 17);
                        }
                    }
                    // The tip is drawn only in type 2 while tipCount is above zero, and each drawn
                    // pass uses up one count.
                    if ((GameState.hudDirty & 0x2000) != 0 && GameState.currentRaceType != 3 && GameState.currentRaceType == 2 && GameState.tipText != null && GameState.tipCount > 0) {
                        (GameState.fontSheets[1]).setPalette(2);
                        GameState.drawLabel(GameState.tipText, 1, 120, Positions.tipY, 17);
                        --GameState.tipCount;
                    }
                }
                // The gear and speed panel is redrawn only on frames with mask bit 5 or on a full
                // redraw, and only while bit 0x10000 is set.
                if ((GameState.hudDirty & 0x10000) != 0 && (refreshMask & 0x60) != 0) {
                    drawHud();
                    GameState.hudDirty &= ~0x10000;
                }
            }
            drawMeter();
            setClipRect(0, 0, 240, 320);
            // In these race types a full nitro gauge is drawn every frame. On screens 49, 50, 51
            // and 53 it switches palette every 8 frames, and elsewhere it keeps the palette it was
            // last given.
            if ((GameState.currentRaceType == 0 || GameState.currentRaceType == 1 || GameState.currentRaceType == 4 || GameState.currentRaceType == 6 || GameState.currentRaceType == 5) && GameState.nitro == 100) {
                if (GameState.screenId == 49 || GameState.screenId == 50 || GameState.screenId == 51 || GameState.screenId == 53) {
                    if ((GameState.frameCounter >> 3 & 1) == 0) {
                        (GameState.fontSheets[2]).paletteIndex = 0;
                    } else {
                        (GameState.fontSheets[2]).paletteIndex = 1;
                    }
                }
                (GameState.fontSheets[2]).drawFrame(GameState.graphics, GameState.gaugeFrame, Positions.gaugeX, Positions.gaugeY, 0);
            }
            (GameState.fontSheets[2]).paletteIndex = 0;
            if (GameState.messageTimer > 0) {
                // The message is shown until its timer, reduced by tickDelta each frame, reaches
                // zero.
                GameState.messageTimer -= GameState.tickDelta;
                int messageY = Positions.messageY;
                int messageX = 120;
                (GameState.fontSheets[1]).drawString(GameState.graphics, Resources.getString(GameState.messageId), messageX, messageY, 17);
            }
        }
        // before the start the goals of the mode are listed
        if (GameState.playerCar.raceState == -1 && GameState.countdownStep < 5) {
            String title;
            if (GameState.currentRaceType == 6) {
                title = Resources.getString(167);
            } else if (GameState.currentRaceType == 2) {
                title = Resources.getString(165);
            } else if (GameState.currentRaceType == 3) {
                title = Resources.getString(166);
            } else if (GameState.currentRaceType == 1) {
                title = Resources.getString(168);
            } else {
                title = Resources.getString(60);
            }
            (GameState.fontSheets[1]).setPalette(1);
            GameState.drawLabel(title, 1, 120, Positions.introTitleY, 17);
            int rowY = Positions.introListY;
            if (GameState.currentRaceType == 4) {
                (GameState.fontSheets[1]).setPalette(1);
                return;
            }
            int shift = 0;
            int rowExtra = 0;
            for (int goal = 0; goal < 3; ++goal) {
                (GameState.fontSheets[1]).setPalette(1);
                if (GameState.currentRaceType == 1) {
                    // Type 1 lists the collection goals in ascending order, raceTargets[0] first.
                    String line = new StringBuffer().append("").append(GameState.raceTargets[goal + 0]).append(" ").append(Resources.getString(110)).toString();
                    if (goal > 0) {
                        shift += (int) (Layout.scaleX * 10.0F);
                    }
                    rowExtra = (int) (Layout.scaleY * 15.0F);
                    GameState.sprites[46].drawFrame(GameState.graphics, goal + 4, Positions.introIconX - shift - Positions.introShiftCollect, rowY, 0);
                    GameState.drawLabel(line, 1, Positions.introTextX - shift - Positions.introShiftCollect, rowY + Positions.introTextOffsetY, 20);
                }
                if (GameState.currentRaceType == 6) {
                    // Type 6 and type 2 list their targets from index 2 down, and type 3 lists its
                    // own from index 0 up, matching the order in which updateOpponents reads each
                    // mode's tiers.
                    String line = new StringBuffer().append("").append(GameState.raceTargets[2 - goal]).append(" ").append(Resources.getString(164)).toString();
                    if (goal > 0) {
                        shift += (int) (Layout.scaleX * 10.0F);
                    }
                    rowExtra = (int) (Layout.scaleY * 15.0F);
                    GameState.sprites[46].drawFrame(GameState.graphics, goal + 4, Positions.introIconX - shift + Positions.introShiftCash, rowY, 0);
                    GameState.drawLabel(line, 1, Positions.introTextX - shift + Positions.introShiftCash, rowY + Positions.introTextOffsetY, 20);
                } else if (GameState.currentRaceType == 2) {
                    String line = GameLoop2.formatTime(GameState.raceTargets[2 - goal], 3);
                    if (goal > 0) {
                        shift += (int) (Layout.scaleX * 10.0F);
                    }
                    rowExtra = (int) (Layout.scaleY * 15.0F);
                    GameState.sprites[46].drawFrame(GameState.graphics, goal + 4, Positions.introIconX - shift + Positions.introShiftTime, rowY, 0);
                    GameState.drawLabel(line, 1, Positions.introTextX - shift + Positions.introShiftTime, rowY + Positions.introTextOffsetY, 20);
                } else if (GameState.currentRaceType == 3) {
                    String line = GameLoop2.formatTime(GameState.raceTargets[goal + 0], 3);
                    if (goal > 0) {
                        shift += (int) (Layout.scaleX * 10.0F);
                    }
                    rowExtra = (int) (Layout.scaleY * 15.0F);
                    GameState.sprites[46].drawFrame(GameState.graphics, goal + 4, Positions.introIconX - shift + Positions.introShiftRace, rowY, 0);
                    GameState.drawLabel(line, 1, Positions.introTextX - shift + Positions.introShiftRace, rowY + Positions.introTextOffsetY, 20);
                }
                rowY += Positions.introRowGap + rowExtra;
            }
        }
    }

}
