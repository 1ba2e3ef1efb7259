/*
 * Runs the race's per-frame logic and draws its HUD, offer panel, goal rows and result panel. It
 * also totals the stars, unlocks and completed tasks for menus. All of it works through shared
 * static state, not instances. updateFrame advances timers from tickDelta and slows time during a
 * shake. It then derives the camera angle from the player's speed within the current gear band,
 * eases the scroll values, renders the road, and blends view values toward the current zone's
 * targets. drawOverlay reveals HUD pieces by state: the piece whose step equals state blinks, and
 * earlier pieces stay steady. Every draw method writes through the shared graphics object and font
 * colour indices, so graphics must be set first and each call overwrites the colours left by the
 * previous one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas: per-frame race update, HUD reveal, result screens and
 * menu panels.
 */
public final class GameState extends Canvas implements Runnable {
	static final int[] ENTRY_IDS = {277, 279, 286, 289, 280};
	static final int[][] TABLE_ROWS;
	static final int TABLE_SIZE;
	static final int[][] GRID_ROWS;
	static final int GRID_SIZE;
	/** Level goals: [0]/[1] goal types, [2]/[3] goal values. */
	static final int[][][] levelinfoLevels;
	static final int[][] charCond;
	static final int ENTRY_COUNT;
	static final byte[] BYTE_VALUES;
	static boolean active;
	static Graphics graphics;
	/**
	 * Added to distanceTravelled each frame while the race runs; unlike tickDelta it is never
	 * reduced during a shake.
	 */
	static int frameDelta;
	static long tickCounter;
	static int screenId;
	static boolean dirty;
	static boolean showSummary;
	static boolean summaryRequested;
	/**
	 * Time step for timers and easing in updateFrame; it is divided by 3 while a shake runs, so
	 * every later use in that frame sees the smaller step.
	 */
	static int tickDelta;
	/**
	 * Index 0 picks the character (sprite, palette, unlock slot); index 4 picks the row of
	 * Themes.spriteTable, with a negative value treated as 0.
	 */
	static byte[] currentSide;
	/**
	 * Selects the result text and value in drawAccessCodeInfo (3 shows distance, 1 shows item
	 * count); only the value 5 allows the bonus state after a race.
	 */
	static int phase;
	static boolean hasBonus;
	/**
	 * Reassigned every frame by updateFrame to whether player.lap has passed levelCount.
	 */
	static boolean introDone;
	/**
	 * HUD reveal step read by drawOverlay and drawBanner; updateFrame sets it to 37 when a race
	 * ends with the bonus.
	 */
	static int state;
	static byte[][] faceDir;
	static boolean useMetric;
	/**
	 * Rank per level entry; a negative rank means unranked and earns no points in cellStars.
	 */
	static byte[][] levelRanks;
	/**
	 * Two flags per level entry; each flag equal to 1 adds one point.
	 */
	static byte[][][] levelBonuses;
	static int hintTextId;
	static int scrollLimit;
	static int currentOffset;
	static int sliderMax;
	static int sliderTarget;
	static int cameraAngle;
	static int baseAngle;
	static SpriteSheet[] sprites;
	static int spriteIndex;
	static SpriteSheet[] fonts;
	static SpriteSheet bigSprite;
	static int itemCount;
	/**
	 * Remaining shake time, counted down by tickDelta; while it stays positive and the race is on,
	 * time runs at a third.
	 */
	static int shakeTimer;
	static boolean isShaking;
	static int offsetX;
	static int offsetY;
	static int lookAtX;
	static int lookAtY;
	static int horizonOffset;
	/**
	 * Counts down by tickDelta while the view values blend toward the zone targets; the blend
	 * divides by 6144.
	 */
	static int fadeTimer;
	static int starOffsetY;
	static int skyColor;
	static int bottomColor;
	static int bannerWidth;
	/**
	 * Per-zone targets indexed by player.zone in the view blend of updateFrame.
	 */
	static int[] targetPanX;
	static int[] targetPanY;
	static int[] targetTilt;
	static Format player;
	static int buttonFocus;
	static int distanceTravelled;
	static int nextSpawnTimer;
	/**
	 * Lap total: the race is over once player.lap exceeds it, and the lap HUD clamps the shown lap
	 * to it.
	 */
	static int levelCount;
	static int frameCounter;
	public static boolean frameActive;
	static int rowInset;
	/**
	 * Task state grid; only the value 2 counts as completed.
	 */
	static byte[][] taskStates;
	/**
	 * Indexed [row][col][character]; a positive value marks that entry as unlocked for the
	 * character.
	 */
	static byte[][][] unlocks;

	/**
	 * Draws the offer screen: a full panel, the theme image, wrapped text, two button panels and a
	 * prompt. checkUnlocks and the World/Painter setup run first, so the frame starts from a reset
	 * view.
	 */
	static void showIntro() {
		checkUnlocks();
		World.prepareFrame();
		World.resetView();
		Painter.prepare();
		//  Begin drawing the access-code offer:
		Screen.invalidate(0, 0, 240, 320);
		graphics.setColor(296898);
		Painter.fillArea(0, 0, 240, 320);
		drawPanel(10, 15, 220, 290, 15, 20, 210, 280, 217477, 294843, 8974079);
		// Image:
		byte side = currentSide[4] < 0 ? (byte) 0 : currentSide[4];
		// Column 1 of the theme row gives the sprite sheet. Palette 0 is set before drawing frame
		// 1, because the sheet keeps whatever palette another draw left on it.
		int instructionIndex = Themes.spriteTable[side][1];
		sprites[instructionIndex].setPalette(0);
		sprites[instructionIndex].drawFrame(graphics, 1, Layout.imageX, Layout.imageY, 0);
		// Text:
		fonts[1].paletteIndex = 1;
		// The two button panels sit at y 135 and y 175; the two labels drawn below are placed
		// inside them.
		drawPanel(35, 135, 170, 30, 38, 138, 164, 24, 2181814, 294843, 8974079);
		drawPanel(60, 175, 120, 30, 63, 178, 114, 24, 2181814, 294843, 8974079);
		String instructionsText = "Do YOU KNOW THAT YOU CAN UNLOCK ALL THE GAME  CONTENTS BY GETTING INSTANT ACCESS CODE ";
		// Wrapped to 200 pixels so the sentence fits inside the 220-wide outer panel.
		instructionsText = wrapText(instructionsText, 0, 200);
		measureLabel(instructionsText, 0, 20, 50, 0);
		drawLabel("GET INSTANT ACCESS CODE ", 0, 45, 145, 0);
		drawLabel("LATER", 0, 100, 185, 0);
		//  Finish drawing the access-code offer.
		fonts[1].paletteIndex = 0;
		Painter.drawText(490, 1, Layout.promptX, Layout.promptY - 25, 17);
	}

	/* Filled panel with a border; the rounded frame is drawn only when its size is positive. */
	static void drawPanel(int x, int y, int w, int h, int x1, int y1, int w1, int h1, int outCol, int inCol, int outCol2)
	{
		graphics.setColor(outCol);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(inCol);
		// The inner fill is inset 2 pixels on every side, leaving a 2-pixel outCol border: for
		// 10,15,220,290 the inner box is 12,17,216,286.
		graphics.fillRect(x+2, y+2, w-4, h-4);
		// outCol2 stays the current colour after return, even when no frame is drawn.
		graphics.setColor(outCol2);
		if (w1 > 0 && h1 > 0) {
			graphics.drawRoundRect(x1, y1, w1, h1, 5, 5);
		}
	}

	/**
	 * Draws the selected character's sprite at screen position (PW, PH).
	 *
	 * @param PW  screen X position of the sprite
	 * @param PH  screen Y position of the sprite
	 */
	static void drawSprite(int PW, int PH) {
		byte c = currentSide[0];           // character index
		int num = charCond[c][2];           // character sprite sheet
		sprites[num].setPalette(faceDir[c][0]);  // character palette
		sprites[num].drawFrame(graphics, 0, PW, PH, 0);  // draw at (PW, PH), anchor=0
	}

	/**
	 * Order matters here: the shake check may shrink tickDelta, and the camera, easing, fade and
	 * road rendering all use that reduced step.
	 */
	static void updateFrame() {
		frameActive = true;
		// Count time until the last lap is done
		if (!(introDone = player.lap > levelCount) && player.zone != -1)
			distanceTravelled += frameDelta;
		// Counts down only while non-negative, so it stops after at most one step below zero.
		if (nextSpawnTimer >= 0) nextSpawnTimer -= tickDelta;
		if (shakeTimer > 0) {
			shakeTimer -= tickDelta;
			if (shakeTimer > 0 && !introDone) {
				// Slow the update tick while shaking
				tickDelta /= 3;
				isShaking = true;
			} else {
				shakeTimer = 0;
				// dirty is true only for the remaining calls of this frame, because the method
				// clears it at the end.
				dirty = true;
				isShaking = false;
			}
		}
		Painter.update();
		// Decay the horizon offset
		if (horizonOffset > 0) {
			// recoverRate is a 12-bit fixed-point rate per tick: rate 2048 with tickDelta 100
			// removes 50. The clamp keeps the offset at zero or above.
			horizonOffset -= (Tuning.recoverRate * tickDelta >> 12);
			if (horizonOffset < 0) horizonOffset = 0;
		}
		Screen.tick(tickDelta);
		int d1 = tickDelta;
		// Rebuilt from 1024 every frame, so only baseAngle carries state between frames.
		cameraAngle = 1024;
		// Position of the speed between the current gear's limits
		int hLow = player.gearSpeeds[Format.gear - 1];
		int hHigh = player.gearSpeeds[Format.gear];
		// Normalized [0-768] position in band
		int verticalFrac;
		// (speed - hLow) is shifted left by 9 before the division, so one band maps to 0..512 and
		// the clamp allows up to 1.5 bands. With limits 100 and 200, speed 150 gives 256, speed
		// 400 clamps to 768 and speed 80 clamps to 0.
		if ((verticalFrac = (player.speed - hLow << 9) / (hHigh - hLow)) > 768) verticalFrac = 768;
		else if (verticalFrac < 0) verticalFrac = 0;
		cameraAngle += verticalFrac;
		// Blends only when speed changed. The weight is d1*5 clamped to 0..4096 in 12-bit fixed
		// point: d1 of 100 moves about 12 percent of the way from baseAngle, and d1 of 820 or more
		// moves all the way. The & 0x7FF keeps the low 11 bits of the target.
		if (player.speed != player.lastSpeed) {
			// Blend from the base angle towards the new one
			cameraAngle = baseAngle + (
					((Math.min(Math.max(d1 * 5, 0), 4096) * ((cameraAngle & 0x7FF) - baseAngle)) >> 12));
			// Adds 0 or 16 depending on bit 4 of frameCounter, so the value flips every 16 counts.
			cameraAngle += frameCounter & 16;
		}
		World.updateCamera();
		// After the race, offset, max and target all snap to scrollLimit, so nothing keeps easing.
		if (introDone) {
			currentOffset = scrollLimit;
			sliderMax = scrollLimit;
			sliderTarget = scrollLimit;
		} else if (!isShaking && Format.nitroDuration <= 0) {
			if (currentOffset != scrollLimit) {
				currentOffset = scrollLimit;
			} else {
				sliderMax = currentOffset;
			}
			sliderTarget = currentOffset;
		} else {
			currentOffset = scrollLimit;
			if (isShaking) {
				// Ease towards the current offset over the remaining shake time
				int newOffset = currentOffset - sliderMax;
				// Closes the gap in proportion to the remaining shake time, so sliderMax arrives
				// as the shake ends: gap 300, shakeTimer 600 and tickDelta 60 add 30.
				if (newOffset > 0) sliderMax += tickDelta * newOffset / shakeTimer;
				if (sliderMax > currentOffset) sliderMax = currentOffset;
			} else {
				sliderMax = currentOffset;
			}
			if (Format.nitroDuration <= 0) {
				sliderTarget = currentOffset;
			} else {
				// Ease down towards the current offset over the player's ease time
				int remaining = sliderTarget - currentOffset;
				if (remaining > 0) {
					// Equals remaining*tickDelta/easeTime in 12-bit fixed point: remaining 80,
					// easeTime 400 and tickDelta 50 give fraction 819 and a step of 9. The clamp
					// below stops any overshoot.
					int fraction = (remaining << 12) / Format.nitroDuration;
					sliderTarget -= (fraction * tickDelta >> 12);
				}
				if (sliderTarget < currentOffset) sliderTarget = currentOffset;
			}
		}
		// Rendered after the offsets settle, so the road uses this frame's values.
		renderRoad();
		Screen.finishFrame();
		// Blend view values towards the current zone's targets
		if (fadeTimer > 0) {
			fadeTimer -= tickDelta;
			if (fadeTimer < 0) fadeTimer = 0;
			int target;
			// Each frame keeps fadeTimer/6144 of the current gap to the zone target: with
			// fadeTimer 3072 the gap halves, and at 0 the value lands on the target. player.zone
			// must be a valid index while a fade runs.
			lookAtY = (target = targetPanX[player.zone]) + (lookAtY - target) * fadeTimer / 6144;
			lookAtX = (target = targetPanY[player.zone]) + (lookAtX - target) * fadeTimer / 6144;
			starOffsetY = (target = targetTilt[player.zone]) + (starOffsetY - target) * fadeTimer / 6144;
		}

		if (introDone) {
			hasBonus = false;
			// The bonus is possible only in phase 5 with buttonFocus 0, and state changes only
			// after Screen.finishRace has run.
			if (phase == 5)
				hasBonus = buttonFocus == 0;
			Screen.finishRace();
			if (hasBonus) state = 37;
		}
		dirty = false;
	}

	/**
	 * Draws a hint for states 11 and 25, then the header box with a wrapped title and fixed
	 * description text 149.
	 */
	static void drawBanner(int titleId, boolean suppressArrow) {
		// Only states 11 and 25 draw the hint; they differ in one placement argument.
		if (state == 11) Painter.drawMessage(hintTextId, 120, 0, 1, 54, Hud.hintY, 24);
		else if (state == 25) Painter.drawMessage(hintTextId, 120, 0, 1, 66, Hud.hintY, 24);
		//  Begin drawing the header.
		graphics.setColor(294843);//Header fill colour.
		graphics.fillRoundRect(Layout.headerX, Layout.headerY, Layout.headerWidth, Layout.headerHeight, 6, 6);
		graphics.setColor(8974079);//Header border colour.
		graphics.drawRoundRect(Layout.headerX, Layout.headerY, Layout.headerWidth, Layout.headerHeight, 6, 6);

		fonts[0].paletteIndex = 1;//Text colour
		// Title
		String titleString = Resources.getString(titleId);
		// Wrapping uses the header's text width, so long titles break into lines inside the box.
		titleString = Painter.wrap(titleString, 0, Layout.headerTextWidth);
		Painter.drawString(titleString, 0, Layout.headerTextX, Layout.headerTitleY, 3);
		// Description.
		fonts[0].paletteIndex = 3;
		String descString = Resources.getString(149);
		descString = Painter.wrap(descString, 0, Layout.headerTextWidth);
		Painter.drawString(descString, 0, Layout.headerTextX, Layout.headerDescY, 3);
		//  Finish drawing the header.
	}

	/**
	 * Redraws the sky and ground strips and reveals the HUD elements step by step
	 * according to {@code state}; the newest element blinks.
	 */
	static final void drawOverlay(){
		Screen.setOrigin(0, 0);
		Screen.invalidate(0, 0, 240, 320);
		graphics.setColor(skyColor);
		Painter.fillArea(0, 0, 240, 0);
		graphics.setColor(bottomColor);
		Painter.fillArea(0, 320, 240, 0);
		Screen.invalidate(0, 0, 240, 320);
		if(screenId != 45 && screenId != 18 && screenId !=48) Screen.drawScene();
		if (state == 2) {
			// (tickCounter & 0x1FF) <= 255 holds for the first 256 ticks of every 512, which makes
			// the blink: 700 gives 188 and shows, 800 gives 288 and hides.
			if((tickCounter&0x1FF)<=255)Screen.drawHud();
		} else if (state == 11) {
			if((tickCounter&0x1FF)<=255)sprites[47].drawFrame(graphics, 5, Layout.nextHintX, Layout.nextHintY, 0);
		}
		else if (state == 25) {
			if((tickCounter&0x1FF)<=255)sprites[47].drawFrame(graphics, 8, Layout.altHintX, Layout.altHintY, 0);
		}
		else if (state > 2) {
			Screen.drawHud();
		}
		if (state == 3) {
			if((tickCounter&0x1FF)<=255) {
				fonts[1].paletteIndex = 1;
				drawLabel("/", 1, Hud.separatorX, Hud.separatorY, 17);
				fonts[2].drawFrame(graphics, 2, Hud.positionIconX, Hud.positionIconY, 0);
				// bannerWidth is shown plus one, so a stored 0 displays as 1.
				drawLabel(new StringBuffer().append("").append(bannerWidth+1).toString(), 1, Hud.positionX, Hud.positionY, 20);
			}
		} else if (state > 3) {
			fonts[1].paletteIndex = 1;
			drawLabel("/", 1, Hud.separatorX, Hud.separatorY, 17);
			fonts[2].drawFrame(graphics, 2, Hud.positionIconX, Hud.positionIconY, 0);
			drawLabel(new StringBuffer().append("").append(bannerWidth + 1).toString(), 1, Hud.positionX, Hud.positionY, 20);
		}
		//Lap counter:
		if (state == 4) {
			if ((tickCounter & 0x1FF) <= 255) {
				bigSprite.drawFrame(graphics, 18, Hud.lapIconX, Hud.lapIconY, 0);
				fonts[1].paletteIndex = 1;
				drawLabel(new StringBuffer().append("/").append(levelCount).toString(), 1, Hud.lapX, Hud.lapY - 5, 20);
				// The shown lap is clamped to 1..levelCount: lap 0 shows 1, and a lap past
				// levelCount after the finish shows levelCount.
				drawLabel(new StringBuffer().append("").append(Math.min(Math.max(player.lap, 1), levelCount)).toString(), 1, Hud.lapX, Hud.lapY - 5, 24);
			}
		} else if (state > 4) {
			bigSprite.drawFrame(graphics, 18, Hud.lapIconX, Hud.lapIconY, 0);
			fonts[1].paletteIndex = 1;
			drawLabel(new StringBuffer().append("/").append(levelCount).toString(), 1, Hud.lapX, Hud.lapY - 5, 20);
			drawLabel(new StringBuffer().append("").append(Math.min(Math.max(player.lap, 1), levelCount)).toString(), 1, Hud.lapX, Hud.lapY - 5, 24);
			// The progress bar and the second HUD pass appear only after the lap step, always
			// steady.
			drawProgressBar();
			Screen.drawHud();
		}
		if (state == 5) {
			if((tickCounter&0x1FF)<=255) {
				fonts[1].paletteIndex = 1;
				Painter.drawMessage(hintTextId, 120, 0, 1, 30, Hud.hintY, 24);
			}
		} else if (state > 5 && state<11) {
			fonts[1].paletteIndex = 1;
			Painter.drawMessage(hintTextId, 120, 0, 1, 30, Hud.hintY, 24);
		}
		if (state == 6) {
			if((tickCounter&0x1FF)<=255)sprites[47].drawFrame(graphics, 23, 61, 15, 0);
		} else if (state > 6 && state<8) {
			sprites[47].drawFrame(graphics, 23, 61, 15, 0);
		}
	}

	/** Draws the two goal lines of a level, each with its done/not-done icon. */
	static void drawComparisonRow(int rowIdx,int behindPts , int y, int lbl_y,String s, String up,  byte beating,  byte unlock_beating,  boolean compact,int move){
		// Compact mode first paints a band for each goal: a wide block right of rowX+rowInset, a
		// block behind the icon, and four half-width stripes stepping left. The second band sits
		// rowSpacing lower.
		if (compact) {
			graphics.setColor(8982912);
			graphics.fillRect(Layout.rowX + rowInset, y, Layout.rowWidth - rowInset, sprites[46].getFrameHeight(3) + 4);
			graphics.setColor(8134024);
			graphics.fillRect(Layout.rowX - Layout.stripeWidth, y, Layout.stripeWidth + 50, sprites[46].getFrameHeight(3) + 4);
			graphics.setColor(6239893);
			graphics.fillRect(Layout.rowX - (Layout.stripeWidth + (Layout.stripeWidth >> 1)), y, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
			graphics.setColor(5194909);
			graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 2 * (Layout.stripeWidth >> 1)), y, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
			graphics.setColor(2713264);
			graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 3 * (Layout.stripeWidth >> 1)), y, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
			graphics.setColor(427457);
			graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 4 * (Layout.stripeWidth >> 1)), y, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
			graphics.setColor(8982912);
			graphics.fillRect(Layout.rowX + rowInset, y + Layout.rowSpacing, Layout.rowWidth - rowInset, sprites[46].getFrameHeight(3) + 4);
			graphics.setColor(8134024);
			graphics.fillRect(Layout.rowX - Layout.stripeWidth, y + Layout.rowSpacing, Layout.stripeWidth + 30, sprites[46].getFrameHeight(3) + 4);
			graphics.setColor(6239893);
			graphics.fillRect(Layout.rowX - (Layout.stripeWidth + (Layout.stripeWidth >> 1)), y + Layout.rowSpacing, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
			graphics.setColor(5194909);
			graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 2 * (Layout.stripeWidth >> 1)), y + Layout.rowSpacing, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
			graphics.setColor(427457);
			graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 4 * (Layout.stripeWidth >> 1)), y + Layout.rowSpacing, (Layout.stripeWidth >> 1) + 2, sprites[46].getFrameHeight(2) + 4);
			graphics.setColor(2713264);
			graphics.fillRect(Layout.rowX - (Layout.stripeWidth + 3 * (Layout.stripeWidth >> 1)), y + Layout.rowSpacing, Layout.stripeWidth >> 1, sprites[46].getFrameHeight(2) + 4);
		}
		if (compact) {
			String str,str1;
			// Goal type 5 is shown as a distance with a unit label; any other type prints the raw
			// value from index 2.
			if(levelinfoLevels[rowIdx][behindPts][0]==5){
				//distance format
				int mes;
				// The unit label depends on screen and units: screens 18 and 45 use 36/37, others
				// use 24/25. Screens 42 and 13 get no unit suffix at all.
				if(screenId==18 || screenId==45)mes=useMetric?36:37;
				else mes=useMetric?24:25;
				int beating_convert = levelinfoLevels[rowIdx][behindPts][2];
				if (!useMetric){
					// When not metric, the value is multiplied by 1000 before dividing by 1609, so
					// integer precision is kept: 3218 becomes 2000, and values below 2 become 0.
					beating_convert = levelinfoLevels[rowIdx][behindPts][2]*1000/1609;
				}
				str=Resources.format(s,String.valueOf(beating_convert));
				if(screenId!=42 && screenId!=13) {
					str = new StringBuffer().append(str).append(" ").append(Resources.getString(mes)).toString();
				}
			}else{
				str=Resources.format(s,String.valueOf(levelinfoLevels[rowIdx][behindPts][2]));
			}
			fonts[0].paletteIndex=1;

			// Frame 3 marks a met goal (beating == 1); any other value draws frame 2.
			if (beating == 1)
			{
				sprites[46].drawFrame(graphics, 3, Layout.iconX + rowInset - 7, y + 2, 0);
			}
			else
			{
				sprites[46].drawFrame(graphics, 2, Layout.iconX + rowInset - 7, y + 2, 0);
			}

			measureLabel(str, 0, Layout.textX+rowInset-20, lbl_y, 24);

			if(levelinfoLevels[rowIdx][behindPts][1]==5){
				//distance format
				int mes;
				if(screenId==18 || screenId==45 || screenId==42)mes=useMetric?36:37;
				else mes=useMetric?24:25;
				int up_convert = levelinfoLevels[rowIdx][behindPts][3];
				if (!useMetric){
					up_convert = levelinfoLevels[rowIdx][behindPts][3]*1000/1609;
				}
				str1=Resources.format(up,String.valueOf(up_convert));
				if(screenId!=42 && screenId !=13) {
					str1 = new StringBuffer().append(str1).append(" ").append(Resources.getString(mes)).toString();
				}
			}else{
				str1=Resources.format(up,String.valueOf(levelinfoLevels[rowIdx][behindPts][3]));
			}
			fonts[0].paletteIndex=1;

			if (unlock_beating == 1)
			{
				// The second goal reuses the same icon column, moved down by move pixels, as does
				// its label.
				sprites[46].drawFrame(graphics, 3, Layout.iconX + rowInset - 7, y + move + 2, 0);
			}
			else
			{
				sprites[46].drawFrame(graphics, 2, Layout.iconX + rowInset - 7, y + move + 2, 0);
			}

			measureLabel(str1, 0, Layout.textX+rowInset-20, lbl_y+move, 24);
			// Compact rows end here; the code below is the non-compact layout with shadowed text.
			return;
		}
		String str,str1;
		if(levelinfoLevels[rowIdx][behindPts][0]==5){
			//distance format
			int mes;
			if(screenId==18 || screenId==45)mes=useMetric?36:37;
			else mes=useMetric?24:25;
			int beating_convert = levelinfoLevels[rowIdx][behindPts][2];
			if (!useMetric){
				beating_convert = levelinfoLevels[rowIdx][behindPts][2]*1000/1609;
			}
			str=Resources.format(s,String.valueOf(beating_convert));
			if(screenId!=42 && screenId!=13) {
				str = new StringBuffer().append(str).append(" ").append(Resources.getString(mes)).toString();
			}
		}else{
			str=Resources.format(s,String.valueOf(levelinfoLevels[rowIdx][behindPts][2]));
		}
		fonts[0].paletteIndex=4;

		if (beating == 1)
		{
			// Non-compact icons sit at textX + iconOffset plus twice Layout.scale, truncated to
			// int.
			sprites[46].drawFrame(graphics, 3, Layout.textX + Layout.iconOffset + (int) (Layout.scale * 2.0F), y + 2, 0);
		}
		else
		{
			sprites[46].drawFrame(graphics, 2, Layout.textX + Layout.iconOffset + (int) (Layout.scale * 2.0F), y + 2, 0);
		}

		// Shadow first, then the text one pixel up and right
		measureLabel(str, 0, Layout.textX, lbl_y, 10);
		fonts[0].paletteIndex=1;
		measureLabel(str, 0, Layout.textX + 1, lbl_y - 1, 10);

		if(levelinfoLevels[rowIdx][behindPts][1]==5){
			//distance format
			int mes;
			if(screenId==18 || screenId==45 || screenId==42)mes=useMetric?36:37;
			else mes=useMetric?24:25;
			int up_convert = levelinfoLevels[rowIdx][behindPts][3];
			if (!useMetric){
				up_convert = levelinfoLevels[rowIdx][behindPts][3]*1000/1609;
			}
			str1=Resources.format(up,String.valueOf(up_convert));
			if(screenId!=42 && screenId !=13) {
				str1 = new StringBuffer().append(str1).append(" ").append(Resources.getString(mes)).toString();
			}
		}else{
			str1=Resources.format(up,String.valueOf(levelinfoLevels[rowIdx][behindPts][3]));
		}
		fonts[0].paletteIndex=4;

		if (unlock_beating == 1)
		{
			sprites[46].drawFrame(graphics, 3, Layout.textX + Layout.iconOffset + (int) (Layout.scale * 2.0F), y + move + 2, 0);
		}
		else
		{
			sprites[46].drawFrame(graphics, 2, Layout.textX + Layout.iconOffset + (int) (Layout.scale * 2.0F), y + move + 2, 0);
		}

		// The second goal repeats the shadow-then-text pattern, moved down by move.
		measureLabel(str1, 0, Layout.textX, lbl_y + move, 10);
		fonts[0].paletteIndex=1;
		measureLabel(str1, 0, Layout.textX + 1, lbl_y - 1 + move, 10);
	}

	/** Result screen: background image, outcome text and the choice icons for the given choice. */
	static void drawAccessCodeInfo(int choice) {
		// Without a summary, only the strip from y 282 to 302 goes to Screen.invalidate, even
		// though the whole screen is filled below.
		if (!showSummary && !summaryRequested)
			Screen.invalidate(0, 282, 240, 20);
		else Screen.invalidate(0, 0, 240, 320);

		graphics.setColor(296898);
		Painter.fillArea(0, 0, 240, 320);

		byte side = currentSide[4] < 0 ? (byte) 0 : currentSide[4];
		int imageIndex = Themes.spriteTable[side][1];
		sprites[imageIndex].setPalette(0);
		sprites[imageIndex].drawFrame(graphics, 1, Layout.imageX, Layout.imageY, 0);

		if (showSummary || summaryRequested) {
			fonts[1].paletteIndex = 0;
			// Phase 3 uses title text 58 and shows the formatted distance; other phases use 73.
			if (phase == 3) {
				Painter.drawText(58, 1, Layout.titleX, Layout.titleY, 17);
			} else {
				Painter.drawText(73, 1, Layout.titleX, Layout.titleY, 17);
			}
			fonts[1].paletteIndex = 1;
			if (phase == 3) {
				drawLabel(World.formatValue((long) distanceTravelled, 11), 1, 120, Hud.resultY, 17);
			}
			if (phase == 1) {
				// The count is shifted left by the icon frame's width, so it sits beside the icon
				// drawn at x 120.
				drawLabel(new StringBuffer().append("").append(itemCount).toString(), 1, 120 - sprites[31].getFrameWidth(5), Hud.resultY, 17);
				sprites[31].setPalette(0);
				sprites[31].drawFrame(graphics, 5, 120, Hud.resultY, 0);
			}
			Painter.drawText(75, 1, Layout.promptX, Layout.promptY, 17);
			// choice maps to frames in reverse: choice 0 draws bigSprite frame 14 and choice 2
			// draws frame 12. The mark uses frame choice + 4.
			bigSprite.drawFrame(graphics, 12 + (2 - choice), Layout.choiceIconX, Layout.choiceIconY, 0);
			sprites[46].drawFrame(graphics, choice + 4, Layout.choiceMarkX, Layout.choiceMarkY, 0);
		}
	}

	/** Sum of the points of all levels. */
	static int totalStars() {
		int total = 0;
		// Iterates the rows of levelRanks, so levelBonuses needs the same levels with matching
		// entry counts.
		for (int level = 0; level < levelRanks.length; level++) {
			total += levelStars(level);
		}
		return total;
	}

	/** Sum of the points of all entries of one level. */
	static int levelStars(int level) {
		int total = 0;
		for (int cell = 0; cell < levelRanks[level].length; cell++) {
			total += cellStars(level, cell);
		}
		return total;
	}

	/** Points for one entry: 3 minus its rank if ranked, plus one per bonus earned. */
	private static int cellStars(int level, int cell) {
		int points = 0;
		// Rank 0 earns 3, rank 1 earns 2 and rank 2 earns 1; a negative rank earns none. Rank 0
		// with both bonus flags at 1 totals 5.
		if (levelRanks[level][cell] >= 0) {
			points = 0 + (3 - levelRanks[level][cell]);
		}
		if (levelBonuses[level][cell][0] == 1) {
			points++;
		}
		if (levelBonuses[level][cell][1] == 1) {
			points++;
		}
		return points;
	}

	/** Counts the unlocked entries for the current character, skipping the first two rows and first column. */
	static int countUnlocked() {
		int count = 0;
		for (int row = 0; row < unlocks.length; row++) {
			for (int col = 0; col < unlocks[row].length; col++) {
				// The array is read before the row and column checks, so currentSide[0] must be a
				// valid third index for every entry, including the skipped ones.
				if (unlocks[row][col][currentSide[0]] > 0 && row != 0 && row != 1 && col != 0) {
					count++;
				}
			}
		}
		return count;
	}

	/** Counts the tasks in state 2. */
	static int countCompletedTasks() {
		int count = 0;
		for (int row = 0; row < taskStates.length; row++) {
			for (int col = 0; col < taskStates[row].length; col++) {
				// Only the exact value 2 counts; every other state is ignored.
				if (taskStates[row][col] == 2) {
					count++;
				}
			}
		}
		return count;
	}
}
