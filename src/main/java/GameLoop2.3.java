import javax.microedition.lcdui.Image;

public final class GameLoop2 {

	static void updateProgress() {
		int old = Game.rank;
		// rankChanged is set only when the new rank is higher than before, so a drop in rank never
		// flags a change.
		Game.rankChanged = (Game.rank = Game.rankForPoints(Game.points)) > old;
		// Bar position (0..144) inside the current rank.
		int index = (Game.rank < 30 ? Game.rank : 29);
		// Scales points earned within the rank to 0..144, e.g. thresholds 100 and 300 with 200
		// points give 144*100/200 = 72. Needs Game.rank >= 1, or index - 1 reads before the table;
		// rank 30 reuses the span of rank 29.
		Game.progressBar = 144 * (Game.points - Game.rankThresholds[index - 1]) / (Game.rankThresholds[index] - Game.rankThresholds[index - 1]);
		// At rank 30 every tier counts as reached; otherwise the tier is the first unlock rank
		// still above the current rank.
		if(Game.rank != 30) {
			// If no unlock rank is above the current rank, unlockTier keeps its previous value.
			for(int i = 0; i < Game.unlockRanks.length; i++) {
				if(Game.rank < Game.unlockRanks[i]) {
					Game.unlockTier = i;
					break;
				}
			}
		} else {
			Game.unlockTier = Game.unlockRanks.length;
		}

		checkUnlocks2();

		Game.updateStatus();
	}

	private static void drawComparisonBar(int show, int real, int type, int x, int y)
	{
		short[] t = Game.vehicleStats[Game.choices[0]];
		
		// Draw comparison bar
		int scl = t[type] * (100 + Game.upgradeSteps[type + 1] * Game.upgradeLevels[type + 1]) / 100;
		if(type == 1)
			scl = t[type] + Game.upgradeSteps[type + 1] * Game.upgradeLevels[type + 1];
		int clipa = 0, clipb = 0, color = 0, i, a, b;
		// Green marks a gain and red a loss; stat 2 has the colours swapped, so a lower value
		// there counts as the better one.
		if(show < real) {
			clipa = Layout.barWidth * show / scl;
			clipb = Layout.barWidth * real / scl;
			color = (type == 2 ? 0xFF0000 : 0xC800);
		} else {
			clipa = Layout.barWidth * real / scl;
			clipb = Layout.barWidth * show / scl;
			color = (type == 2 ? 0xC800 : 0xFF0000);
		}
		a = clipa;
		b = clipb;
		clipa += x;
		clipb += x;
		int max = x + Layout.barWidth;
		// Row 0 is skipped, so the bar's top line is left as drawn by the caller. The black part
		// covers the span past the larger value, the coloured part the difference.
		for(i = 1; i < Layout.barHeight; i++) {
			if(clipb < max) {
				Game.graphics.setColor(0);
				Game.graphics.drawLine(clipb, y + i, max, y + i);
			}
			if(a < b) {
				Game.graphics.setColor(color);
				Game.graphics.drawLine(clipa, y + i, clipb, y + i);
			}
		}
	}

	private static boolean advanceAnimation() {
		int index = (Game.rank < 30 ? Game.rank : 29);
		// Target bar position for the real points, worked out the same way as in updateProgress.
		int aux_cv = 144 * (Game.points - Game.rankThresholds[index - 1]) / (Game.rankThresholds[index] - Game.rankThresholds[index - 1]);
		// Advances the bar 4 units per call; progressValue converts the bar back into points
		// within the rank for display.
		Game.progressBar += 4;
		Game.progressValue = Game.progressBar * (Game.rankThresholds[index] - Game.rankThresholds[index - 1]) / 144;
		// Uses the position from before this step's +4, so a bar that was already full rolls over
		// into the next rank and restarts at 0. At rank 30 it stays full.
		if(Game.progressBar - 4 >= 144 && Game.rank < 30) {
			Game.rank++;
			Game.rankUp = true;
			if(Game.rank < 30)
				Game.progressBar = 0;
			Game.rankChanged = true;
		}
		// Stops at the target; returns true once the animation has caught up with the real points.
		if(Game.progressBar >= aux_cv) {
			Game.progressBar = aux_cv;
			Game.progressValue = Game.points - Game.rankThresholds[index - 1];
			// Exactly full on arrival also counts as a rank-up, so a rank earned on an exact
			// threshold is not missed.
			if(Game.progressBar == 144 && Game.rank < 30) {
				Game.rank++;
				Game.rankUp = true;
				if(Game.rank < 30)
					Game.progressBar = 0;
				Game.rankChanged = true;
			}
			return true;
		}
		return false;
	}

	private static void drawResultScreen() {
		if(Game.forceRedraw || Game.screenEntered || Game.dirty[Game.menuLevel]) {
			if(Game.screenEntered) {
				// A negative choice means no item is chosen yet, so the cursor opens on the first
				// item.
				if(Game.choices[4] < 0)
					Game.cursor[Game.menuLevel] = 0;
				else
					Game.cursor[Game.menuLevel] = Game.choices[4];
			}
			MenuScreens.swapBuffers();

			// The select softkey label is shown only for items whose state is not 0.
			MenuScreens.drawScreenFrame(Game.graphics, Resources.getString(313), 10, true, true);

			Game.drawBox(
					Layout.itemBoxX, Layout.itemBoxY, Layout.itemBoxW, Layout.itemBoxH,
					Layout.itemInnerX, Layout.itemInnerY, Layout.itemInnerW, Layout.itemInnerH,
					0x047FBB, 0x047FBB, 0x88EEFF
					);
			Game.fonts[1].setPalette(0);
			Util.drawLabel(Tables.items[Game.cursor[Game.menuLevel]][0], 1, 120, Layout.itemTitleY, 17);

			int map = Tables.items[Game.cursor[Game.menuLevel]][1];
			int w = Game.sprites[map].getFrameWidth(0);
			int x = Layout.itemImageCenterX - (w >> 1);

			Game.sprites[map].setPalette(0);
			// Palette 1 marks items whose state is 0 and still locked.
			if(Game.itemStates[Game.cursor[Game.menuLevel]] == 0)
				Game.sprites[map].setPalette(1);
			// Clips the preview so a tall sprite cannot spill into the text area below.
			Clip.setClipRect(0, 0, 240, Layout.itemClipHeight);
			Game.sprites[map].drawFrame(Game.graphics, 0, x, Layout.itemImageY, 0);
			Clip.setClipRect(0, 0, 240, 320);
			Game.fonts[1].setPalette(2);
			if(Game.itemStates[Game.cursor[Game.menuLevel]] == 0)
			{
				Game.fonts[0].setPalette(1);
				Game.drawText(Resources.getString(408) + " " + Tables.items[Game.cursor[Game.menuLevel]][3], 0, 120, Layout.itemTextY, 3);
			}
			else
			{
				Game.fonts[0].setPalette(1);
				Util.drawLines(Util.wrapText(Resources.getString(Tables.items[Game.cursor[Game.menuLevel]][2]), 0, Layout.itemTextWidth), 0, 120, Layout.itemTextY, 3);
			}
			Game.dirty[Game.menuLevel] = false;

			MenuScreens.restoreBuffer();

			MenuScreens.drawBufferImage();
		}

		// Shifts both arrows by 8 units scaled to the screen.
		int arrow_change = (int)(8f * Layout.scale);
		{
			Clip.setClipRect(Layout.leftArrowClipX, Layout.arrowClipY, Layout.arrowClipW, Layout.arrowClipH);
			MenuScreens.drawBufferImage();
			drawArrowButton(false, Layout.itemLeftArrowX - arrow_change, Layout.itemArrowY, true);
		}
		{
			Clip.setClipRect(Layout.rightArrowClipX, Layout.arrowClipY, Layout.arrowClipW, Layout.arrowClipH);
			MenuScreens.drawBufferImage();
			drawArrowButton(true, Layout.itemRightArrowX - arrow_change, Layout.itemArrowY, true);
		}
		Clip.setClipRect(0, 0, 240, 320);

		// Selection is enabled only for items whose state is not 0; choosing one stores it, marks
		// it state 2 and saves before going back.
		if(MenuScreens.processKeyState(Game.menuLevel, Tables.items.length, 13, 14, true, (Game.itemStates[Game.cursor[Game.menuLevel]] != 0), false)) {
			int select = Game.cursor[Game.menuLevel];
			if(Game.itemStates[select] != 0) {
				Game.choices[4] = (byte)select;
				Game.itemStates[select] = 2;
				Util.saveProgress();
				MenuScreens.goBack();
			}
		}
		if(Game.keys[19] == 1) {

			if(Game.soundEnabled) {
				Game.playSound(15, 0, 1);
			}
			MenuScreens.goBack();
		}
	}

	private static void accumulateScore() {
		// Race type 5 pays its table reward only on difficulty 0, other types on difficulties
		// 0..2. Otherwise the existing result value is kept.
		if(Game.raceType == 5) {
			if(Game.difficulty == 0)
				Game.resultValues[0][1] = Game.rewardTable[Game.raceType][Game.difficulty];
		} else {
			if(Game.difficulty < 3)
				Game.resultValues[0][1] = Game.rewardTable[Game.raceType][Game.difficulty];
		}

		Game.earnings += Game.resultValues[0][1];
		// Money is capped at 999999. earnings is added in full, including any amount it held
		// before this call.
		Game.money += Game.earnings;
		if(Game.money > 999999)
			Game.money = 999999;
	}

	private static void drawArrowButton(boolean backward, int x, int y, boolean anim) {
		int spr = (backward ? 0 : 2);

		if(anim) {
			if(backward) {
				// Alternates two frames every 4 ticks to make the arrow blink.
				spr = (Game.frameCounter % 8 < 4 ? 0 : 1);
			} else {
				spr = (Game.frameCounter % 8 < 4 ? 2 : 3);
			}
		}

		Game.sprites[44].drawFrame(Game.graphics, spr, x, y, 0);
	}

	/**
	 * Widens rows in place from oldW to newWidth, working from the last row upward so no row is
	 * overwritten before it is moved. pixelArray must hold newWidth * oldH values. The tileId
	 * argument is only used as a scratch variable.
	 */
	static void shiftImageRows(Image sourceImg, int[] pixelArray, int tileId, int newWidth, int tileIdx, int remapIdx, int oldW, int oldH) {
		sourceImg.getRGB(pixelArray, 0, oldW, 0, 0, oldW, oldH);
		int suma = newWidth - oldW;
		// Rows of equal width need no shift.
		int total = suma * oldH, x, y;
		if(total == 0)
			return;
		for(y = oldH - 1; y >= 0; y--) {
			total -= suma;
			tileId = y * oldW;
			for(x = 0; x < oldW; x++) {
				// Row y moves forward by y * (newWidth - oldW); the padding it leaves behind is
				// cleared to 0.
				pixelArray[tileId + total + x] = pixelArray[tileId + x];
				pixelArray[tileId + x] = 0;
			}
		}
	}

	private static void checkUnlocks() {
		int i, j, d;

		// Entries 0 and 1 and sub-entry 0 are never checked. Rank must be strictly above the
		// requirement.
		for(i = 2; i < Game.unlocks.length; i++) {
			for(j = 1; j < Game.unlocks[i].length; j++) {
				for(d = 0; d < Game.unlocks[i][j].length; d++) {
					if(Game.rank > Game.unlockRequirements[i][j] && Game.unlocks[i][j][d] == 0) {
						Game.unlocks[i][j][d] = 1;

						// Only vehicle slot 0 adds a news entry and a count, so each unlock is
						// reported once, not once per vehicle.
						if(d == 0) {
							addEntry(3, (i << 16) + j);
							Game.newUnlocks++;
						}
					}
				}
			}
		}
	}

	private static void drawMenuList(int selection) {
		int i, j, ey, id, length;
		byte type = Game.choices[0];

		if(Game.screenEntered || Game.refreshList) {
			MenuScreens.swapBuffers();
			Game.listScroll = 0;
			MenuScreens.drawScreenFrame(Game.graphics, Resources.getString(314), 12, true, false);

			Game.drawBox(
					Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxW, Layout.statsBoxH,
					0, 0, 0, 0,
					0x88EEFF, 0x047FBB, 0
					);

			Game.drawBox(
					Layout.listBoxX, Layout.listBoxY, Layout.listBoxW, Layout.listBoxH,
					0, 0, 0, 0,
					0x88EEFF, 0x047FBB, 0
					);

			Game.drawBox(
					Layout.descBoxX, Layout.descBoxY, Layout.descBoxW, Layout.descBoxH,
					0, 0, 0, 0,
					0x88EEFF, 0xFFFFFF, 0
					);

			short[] t = Game.vehicleStats[Game.choices[0]];
			Util.applyUpgrades(Game.newStats, Game.pendingUpgrades);
			Util.applyUpgrades(Game.currentStats, Game.ownedUpgrades[Game.choices[0]]);

			ey = Layout.statsTop;
			/* Money */
			Game.fonts[1].setPalette(1);
			Game.drawText(formatMoney(Game.money), 1, Layout.moneyX, Layout.moneyY, 17);

			for(i = 0; i < 4; i++) {
				/* Stat label */
				Game.fonts[0].setPalette(1);
				if(Game.metricUnits && i == 2)
					Game.drawTextById(361, 0, Layout.statLabelX, ey, 24, false);
				else
					Game.drawTextById(Tables.statLabels[i], 0, Layout.statLabelX, ey, 24, false);
				// Bar background and colon
				Game.graphics.setColor(0xFFFFFF);
				Game.graphics.fillRect(Layout.statBarX, ey + 1, Layout.barWidth + 1, Layout.barHeight - 1);
				Game.drawText(":", 0, Layout.statLabelX + 1, ey, 20);

				if(Game.menuState == 29) {
					int show = Util.statValue(t[i], i + 1, Game.currentStats), real = Util.statValue(t[i], i + 1, Game.newStats), id0;
					drawComparisonBar(show, real, i, Layout.statBarX, ey + 1 - 1);
					id0 = Layout.statValueX;
					if(i == 0) {
						id = (Game.metricUnits ? 23 : 24);
						int value = real;
						if(!Game.metricUnits)
							value = real * 1000 / 1609;
						Game.drawTextLine(value + " " + Resources.getString(id), 0, id0, ey, 20, false);
						if(show != real) {
							Game.fonts[0].setPalette(show < real ? 3 : 4);
							Game.drawTextLine(value + "", 0, id0, ey, 20, false);
						}
					} else if(i == 2) {
						// The value is held in tenths, e.g. 47 shows as "4.7".
						String ci = (real / 10) + "." + (real % 10);
						Game.drawTextLine(ci + " " + Resources.getString(i + 24), 0, id0, ey, 20, false);
						if(show != real) {
							// Palettes are swapped against the other stats, matching the bar
							// colours where a lower value of stat 2 is better.
							Game.fonts[0].setPalette(show < real ? 4 : 3);
							Game.drawTextLine(ci, 0, id0, ey, 20, false);
						}
					} else if(i == 1) {
						String ci = Numbers.toText(Numbers.fromValue(real)).toString();
						Game.drawTextLine(ci + " " + Resources.getString(28), 0, id0, ey, 20, false);
						if(show != real) {
							Game.fonts[0].setPalette(show < real ? 3 : 4);
							Game.drawTextLine(ci + "", 0, id0, ey, 20, false);
						}
					} else {
						Game.drawTextLine(real + " " + Resources.getString(i + 24), 0, id0, ey, 20, false);
						if(show != real) {
							Game.fonts[0].setPalette(show < real ? 3 : 4);
							Game.drawTextLine(real + "", 0, id0, ey, 20, false);
						}
					}
				}

				ey += Layout.statRowHeight;
			}

			MenuScreens.restoreBuffer();

		}
		if((Game.dirty[Game.menuLevel] && Game.menuState == 30) || Game.screenEntered) {
			MenuScreens.swapBuffers();
			Game.drawDescription(120, Layout.descriptionY);
			MenuScreens.restoreBuffer();
		}
		if(Game.menuState == 30 && (Game.dirty[Game.menuLevel] || Game.screenEntered)) {
			MenuScreens.swapBuffers();
		} else {
			MenuScreens.drawBufferImage();
		}

		if(Game.menuState != 30 || Game.screenEntered || Game.refreshList) {
			length = Game.menuIcons.length + 1;
			// The list wraps round, with one extra slot at the end for the exit icon.
			ey = Layout.listIconX + Game.listScroll;
			for(i = selection, j = selection; i < j + 5; i++) {
				int done = (length + i) % length;
				// If the vehicle's field 5 is negative, entry 1 is hidden; j grows so that five
				// icons are still drawn.
				if(Game.vehicleData[type][5] < 0 && done == 1)
					j++;
				else {
					if(done == length - 1) {
						if(selection == done && Game.listScroll == 0) {
							Game.sprites[31].setPalette(0);
						} else {
							Game.sprites[31].setPalette(1);
						}
						Game.sprites[31].drawFrame(Game.graphics, 21, ey, Layout.listIconY, 0);
					} else {
						int a = Game.menuIcons[done];
						if(selection == done && Game.listScroll == 0) {
							Game.sprites[31].setPalette(0);
						} else {
							Game.sprites[31].setPalette(1);
						}
						Game.sprites[31].drawFrame(Game.graphics, a, ey, Layout.listIconY, 0);
						// Blinking mark on entries with something newly unlocked
						if(done > 1) {
							int z;
							for(z = 1; z < Game.unlocks[done].length; z++) {
								// The mark blinks 5 ticks on and 5 off, and only in state 29.
								if(Game.unlocks[done][z][Game.choices[0]] == 1 && Game.frameCounter % 10 < 5 && Game.menuState == 29) {
									Game.sprites[30].drawFrame(Game.graphics, 22, ey + Layout.newMarkOffsetX, Layout.newMarkY, 0);
									break;
								}
							}
						}
					}

					ey += Layout.listIconSpacing;
				}
			}

			Game.fonts[1].setPalette(0);
			if(selection != length - 1) {
				Game.drawText(Resources.getString(Game.menuLabels[selection]), 1, 120, Layout.listLabelY, 17);
				if(selection != 0) {
					if(Game.ownedUpgrades[type][selection] > 0) {
					}
				}
			} else {
				Util.drawLabel(320, 1, 120, Layout.listLabelY, 17);
			}
		}
		Game.refreshList = false;
		if(Game.menuState == 29)
			Game.dirty[Game.menuLevel] = false;
	}

	static void openMenu(int type) {
		Game.menuLocked = false;
		/* Autoselect */
		if(Game.screenEntered) {
			// Mode 33 always opens on entry 4.
			if(Game.gameMode == 33)
				Game.cursor[Game.menuLevel] = 4;
			else
				Game.cursor[Game.menuLevel] = (type == 1 ? 0 : Game.defaultSelection());
		}
		/* End of autoselect */
		Game.prepareModel(Game.cursor[Game.menuLevel], type);

		// Draw left arrow
		Game.sprites[44].drawFrame(Game.graphics, 8, Layout.menuArrowMargin, Layout.menuArrowY, 0);
		// Draw right arrow
		Game.sprites[44].drawFrame(Game.graphics, 7, 240 - Layout.menuArrowMargin - Game.sprites[44].getFrameWidth(7), Layout.menuArrowY, 0);

		if(type == 0) {
			if(Game.handleMenuInput(Game.menuLevel, 5, 13, 14, true)) {

				if(Game.itemStatus[Game.choices[1]][Game.cursor[Game.menuLevel]] != 0) {
					Game.choices[2] = (byte)Game.cursor[Game.menuLevel];
					if(Game.choices[7] == 5) {
						MenuScreens.openMenuItem(1);
					} else {
						MenuScreens.openMenuItem(0);
					}
					// A chosen item whose state is not 0 is marked state 2 afterwards.
					Game.itemStatus[Game.choices[1]][Game.choices[2]] = 2;
				}
			}
		} else if(type == 1) {
			if(Game.handleMenuInput(Game.menuLevel, 7, 13, 14, true)) {
				Game.choices[2] = (byte)Game.cursor[Game.menuLevel];
				if(Game.choices[2] == 5) {
					MenuScreens.openMenuItem(1);
				} else {
					MenuScreens.openMenuItem(0);
				}
			}
		}

		if(Game.keys[19] == 1) {

			if(Game.soundEnabled) {
				Game.playSound(15, 0, 1);
			}

			MenuScreens.goBack();
		}
	}

	private static void drawStageSelect() {
		byte type = Game.choices[1];
		byte plan = Game.choices[2];

		if(Game.screenEntered) {
			if(Game.screenEntered) {
				Game.cursor[Game.menuLevel] = 0;
			}

			Game.noMoney = false;
			// Mode 63 refunds the last purchase and leaves the screen at once.
			if(Game.screenEntered && Game.gameMode == 63) {
				Game.money += Game.spent;
				MenuScreens.goBack();
				return;
			}
			if(Game.gameMode == 40) {
				MenuScreens.swapBuffers();
			} else if(Game.purchaseType == 0) {
				Game.previewing = true;
				Game.prepareModel(plan, 0);
			} else if(Game.purchaseType == 1) {
				Game.previewing = true;
				Game.prepareModel(plan, 1);
			}

			Game.sprites[30].drawFrame(Game.graphics, 2, 120, Layout.optionHeaderY, 2);
			Game.drawBox(
					Layout.popupX, Layout.popupY, Layout.popupW, Layout.popupH,
					Layout.popupX + 4, Layout.popupY + 4, Layout.popupW - 8, Layout.popupH - 8,
					0, 0x047FBB, 0x88EEFF
					);
			Game.sprites[30].drawFrame(Game.graphics, 20, Layout.panelIconX, Layout.pointerY, 0);
			Game.fonts[1].setPalette(1);
			Game.drawText(Resources.getString(315), 1, 120, Layout.popupY + Layout.popupTitleOffset, 17);

			MenuScreens.restoreBuffer();
			Game.dirty[Game.menuLevel] = false;
		}
		MenuScreens.drawBufferImage();

		/* Option icons */
		int i;
		int ax = Layout.optionIconX;
		for(i = 0; i < Tables.prices.length; i++) {
			if(i != Game.cursor[Game.menuLevel]) {
				Game.sprites[43].setPalette(1);
			} else {
				Game.sprites[43].setPalette(0);
			}
			Game.sprites[43].drawFrame(Game.graphics, i, ax, Layout.optionIconY, 0);

			ax += Layout.optionIconSpacing;
		}

		/* Price of the highlighted option */
		Game.fonts[1].setPalette(1);
		Game.drawText(formatMoney(Tables.prices[Game.cursor[Game.menuLevel]]), 1, 120, Layout.priceY, 17);
		/* Draw arrow */
		Game.sprites[30].drawFrame(Game.graphics, 21, Layout.optionIconSpacing * Game.cursor[Game.menuLevel] + Layout.optionIconX, Layout.pointerY, 0);
		/* Arrows */
		if(!Game.noMoney) {
			drawArrowButton(false, Layout.optionLeftArrowX, Layout.optionArrowBaseY - 60, true);
			drawArrowButton(true, Layout.optionRightArrowX, Layout.optionArrowBaseY - 60, true);
		}
		// Softkey labels
		Game.drawSoftkeys((Game.noMoney ? null : Resources.getString(2)), Resources.getString(1));
		/* Not enough money message */
		if(Game.noMoney) {
			Game.drawBox(
					Layout.popupX, Layout.popupY, Layout.popupW, Layout.popupH,
					Layout.popupX + 4, Layout.popupY + 4, Layout.popupW - 8, Layout.popupH - 8,
					0, 0x047FBB, 0x88EEFF
					);
			Game.fonts[1].setPalette(1);
			Game.drawLines(Game.wrapText(Resources.getString(14), 1, Layout.popupW - 10), 1, 120, Layout.popupY + (Layout.popupH >> 1), 3);
		}
		/* Selection */
		if(Game.handleMenuInput(0, Tables.prices.length, 13, 14, true)) {
			if(Game.noMoney) {
				Game.noMoney = false;
				Game.cursor[Game.menuLevel] = 0;
			} else if(Game.money < Tables.prices[Game.cursor[Game.menuLevel]]) {
				Game.noMoney = true;
			} else {
				/* Spent money */
				Game.choices[3] = (byte)Game.cursor[Game.menuLevel];
				Game.spent = Tables.prices[Game.cursor[Game.menuLevel]];
				Game.money -= Game.spent;
				Game.previewing = false;
				/* Update status */
				if(Game.purchaseType == 0 && Game.itemStatus[type][plan] == 1) {
					Game.itemStatus[type][plan] = 2;
				}
				/* Go to next mode */
				if(Game.gameMode != 40) {
					MenuScreens.openMenuItem(0);
				} else {
					MenuScreens.openMenuItem(1);
				}
			} /* End of selection mode */
		} /* End of selection */
		if(Game.keys[13] == 1 || Game.keys[5] == 1) {
			int old = Game.cursor[Game.menuLevel];
			// Adding length - 1 before the modulo moves left without going negative, wrapping from
			// 0 to the last option.
			int now = (old + Tables.prices.length - 1) % Tables.prices.length;
			if(old != now) {
				Game.cursor[Game.menuLevel] = now;
				Game.dirty[Game.menuLevel] = true;
			}
		} else if(Game.keys[14] == 1 || Game.keys[7] == 1) {
			int old = Game.cursor[Game.menuLevel];
			int now = (old + 1) % Tables.prices.length;
			if(old != now) {
				Game.cursor[Game.menuLevel] = now;
				Game.dirty[Game.menuLevel] = true;
			}
		} /* End of button check */

		// Back is ignored while the no-money message is shown. In mode 40 the menu level is
		// lowered before going back.
		if(Game.keys[19] == 1 && !Game.noMoney) {/* Right softkey */
			Game.previewing = false;
			if(Game.gameMode == 40) {
				Game.menuLevel--;
			}

			MenuScreens.goBack();
		}
	}
}
