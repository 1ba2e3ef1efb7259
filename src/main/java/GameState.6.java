/*
 * What is left of the race-frame piece; its other members stand in GameState.java. showIntro (the
 * access-code offer) and updateFrame (an older copy of update()'s race step) are called by no file
 * and call members that no class holds: World.prepareFrame, World.resetView, World.updateCamera,
 * Painter.prepare, Painter.update and Screen.finishRace.
 */
import javax.microedition.lcdui.Canvas;

public final class GameState extends Canvas implements Runnable {
	/**
	 * Draws the offer screen: a full panel, the theme image, wrapped text, two button panels and a
	 * prompt. checkPartUnlocks and the World/Painter setup run first, so the frame starts from a reset
	 * view.
	 */
	static void showIntro() {
		GameLoop2.checkPartUnlocks();
		World.prepareFrame();
		World.resetView();
		Painter.prepare();
		//  Begin drawing the access-code offer:
		GameLoop.setClipRect(0, 0, 240, 320);
		graphics.setColor(296898);
		fillRect(0, 0, 240, 320);
		drawPanel(10, 15, 220, 290, 15, 20, 210, 280, 217477, 294843, 8974079);
		// Image:
		byte side = raceChoices[4] < 0 ? (byte) 0 : raceChoices[4];
		// Column 1 of the theme row gives the sprite sheet. Palette 0 is set before drawing frame
		// 1, because the sheet keeps whatever palette another draw left on it.
		int instructionIndex = modeSprites[side][1];
		sprites[instructionIndex].setPalette(0);
		sprites[instructionIndex].drawFrame(graphics, 1, Layout.imageX, Layout.imageY, 0);
		// Text:
		fontSheets[1].paletteIndex = 1;
		// The two button panels sit at y 135 and y 175; the two labels drawn below are placed
		// inside them.
		drawPanel(35, 135, 170, 30, 38, 138, 164, 24, 2181814, 294843, 8974079);
		drawPanel(60, 175, 120, 30, 63, 178, 114, 24, 2181814, 294843, 8974079);
		String instructionsText = "Do YOU KNOW THAT YOU CAN UNLOCK ALL THE GAME  CONTENTS BY GETTING INSTANT ACCESS CODE ";
		// Wrapped to 200 pixels so the sentence fits inside the 220-wide outer panel.
		instructionsText = wrapText(instructionsText, 0, 200);
		drawLabelMeasured(instructionsText, 0, 20, 50, 0);
		drawLabel("GET INSTANT ACCESS CODE ", 0, 45, 145, 0);
		drawLabel("LATER", 0, 100, 185, 0);
		//  Finish drawing the access-code offer.
		fontSheets[1].paletteIndex = 0;
		drawTextById(490, 1, Layout.promptX, Layout.promptY - 25, 17, false);
	}

	/**
	 * Order matters here: the shake check may shrink tickDelta, and the camera, easing, fade and
	 * road rendering all use that reduced step.
	 */
	static void updateFrame() {
		frameActive = true;
		// Count time until the last lap is done
		if (!(raceFinished = playerCar.lap > lapCount) && playerCar.raceState != -1)
			raceClock += frameDelta;
		// Counts down only while non-negative, so it stops after at most one step below zero.
		if (messageTimer >= 0) messageTimer -= tickDelta;
		if (slowMotionTimer > 0) {
			slowMotionTimer -= tickDelta;
			if (slowMotionTimer > 0 && !raceFinished) {
				// Slow the update tick while shaking
				tickDelta /= 3;
				slowMotion = true;
			} else {
				slowMotionTimer = 0;
				// dirty is true only for the remaining calls of this frame, because the method
				// clears it at the end.
				dirty = true;
				slowMotion = false;
			}
		}
		Painter.update();
		// Decay the horizon offset
		if (horizonOffset > 0) {
			// recoverRate is a 12-bit fixed-point rate per tick: rate 2048 with tickDelta 100
			// removes 50. The clamp keeps the offset at zero or above.
			horizonOffset -= (StatLabels.shakeDecay * tickDelta >> 12);
			if (horizonOffset < 0) horizonOffset = 0;
		}
		GameLoop.updateGame(tickDelta);
		// The rev needle step (needleAngle eased from lastNeedleAngle) is GameLoop's.
		GameLoop.updateNeedleAngle(tickDelta);
		World.updateCamera();
		// After the race, offset, max and target all snap to nitroLevel, so nothing keeps easing.
		if (raceFinished) {
			nitroMeterValue = nitroLevel;
			sliderMax = nitroLevel;
			sliderTarget = nitroLevel;
		} else if (!slowMotion && Format.nitroDuration <= 0) {
			if (nitroMeterValue != nitroLevel) {
				nitroMeterValue = nitroLevel;
			} else {
				sliderMax = nitroMeterValue;
			}
			sliderTarget = nitroMeterValue;
		} else {
			nitroMeterValue = nitroLevel;
			if (slowMotion) {
				// Ease towards the current offset over the remaining shake time
				int newOffset = nitroMeterValue - sliderMax;
				// Closes the gap in proportion to the remaining shake time, so sliderMax arrives
				// as the shake ends: gap 300, slowMotionTimer 600 and tickDelta 60 add 30.
				if (newOffset > 0) sliderMax += tickDelta * newOffset / slowMotionTimer;
				if (sliderMax > nitroMeterValue) sliderMax = nitroMeterValue;
			} else {
				sliderMax = nitroMeterValue;
			}
			if (Format.nitroDuration <= 0) {
				sliderTarget = nitroMeterValue;
			} else {
				// Ease down towards the current offset over the player's ease time
				int remaining = sliderTarget - nitroMeterValue;
				if (remaining > 0) {
					// Equals remaining*tickDelta/easeTime in 12-bit fixed point: remaining 80,
					// easeTime 400 and tickDelta 50 give fraction 819 and a step of 9. The clamp
					// below stops any overshoot.
					int fraction = (remaining << 12) / Format.nitroDuration;
					sliderTarget -= (fraction * tickDelta >> 12);
				}
				if (sliderTarget < nitroMeterValue) sliderTarget = nitroMeterValue;
			}
		}
		// Rendered after the offsets settle, so the road uses this frame's values.
		renderRoad();
		GameLoop.drawHud();
		// Blend view values towards the current zone's targets
		if (fadeTimer > 0) {
			fadeTimer -= tickDelta;
			if (fadeTimer < 0) fadeTimer = 0;
			int target;
			// Each frame keeps fadeTimer/6144 of the current gap to the zone target: with
			// fadeTimer 3072 the gap halves, and at 0 the value lands on the target. player.zone
			// must be a valid index while a fade runs.
			lookAtY = (target = targetLookAtY[playerCar.raceState]) + (lookAtY - target) * fadeTimer / 6144;
			cameraHeight = (target = targetCameraHeight[playerCar.raceState]) + (cameraHeight - target) * fadeTimer / 6144;
			starOffsetY = (target = targetStarOffsetY[playerCar.raceState]) + (starOffsetY - target) * fadeTimer / 6144;
		}

		if (raceFinished) {
			raceWon = false;
			// The bonus is possible only in currentRaceType 5 with placeOrTier 0, and state changes only
			// after Screen.finishRace has run.
			if (currentRaceType == 5)
				raceWon = placeOrTier == 0;
			Screen.finishRace();
			if (raceWon) tutorialStage = 37;
		}
		dirty = false;
	}
}
