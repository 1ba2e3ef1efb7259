/*
 * Runs one frame of the game's screen state machine: update() reads GameState.screenId, draws that
 * screen and acts on its keys, and hands most screens to the methods beside it, such as the car
 * dealer, the garage lists, the cup selection, the unlock pages and the results. All progress
 * between frames lives in GameState fields, mainly the per-depth cursors in selectedRows and the
 * redraw flags in dirtyFlags, both indexed by the menu depth GameState.activeIndex. Menu screens
 * draw their static art once into a back buffer between MenuScreens.swapBuffers and restoreBuffer,
 * paint it each frame with drawBufferImage, and draw cursors and animations over it. A race runs
 * through setup (41), loading (42), countdown (52), driving (49), crash recovery (50 and 53),
 * results (54) and unloading (43). Unlocks found along the way are queued by addEntry in
 * GameState.unlockPages and shown later by drawPages.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The screens that update() runs: the parts list and its clamped-step helper, rank and
// progress, comparison bars, result and stage pickers, menu lists, unlock checks, statistics,
// name entry, time and money formatting, messages, score steps, level reset, the cup and
// collection selection, unlock pages, purchase and equip, the item list and slot input.
public final class GameLoop2 {

   // ── SMALL HELPERS ──────────────────────────────────────────────────────────

   private static boolean advanceClamped(int[] p, int step) {
      // p[0] is the value being moved and p[1] its target. A step of zero or less jumps straight
      // to the target and reports arrival at once.
      if (step <= 0) {
         p[0] = p[1];
         return true;
      } else {
         // Example: p = {5, 8} with step 2 gives 7 and false; the next call gives 9, which is
         // clamped to 8 and returns true, so the value never ends past the target. A start already
         // at or beyond the target is clamped to it on the first call.
         p[0] = p[0] + step;
         if (p[0] >= p[1]) {
            p[0] = p[1];
            return true;
         }
         return false;
      }
   }


   /**
    * State 30, the parts list of one category for the car in use (raceChoices[0]). drawMenuList
    * draws the shared frame and stats; this method adds the colours or parts, the comparison bars
    * between installed and previewed parts, the buy dialog and the keys. A part state of 0 is
    * locked, 1 unlocked and for sale, 2 bought: checkPartUnlocks moves 0 to 1, and a purchase here
    * moves 1 to 2.
    */
   private static void runPartsList() {
      byte car = GameState.raceChoices[0];
      int rowY = Layout.listTop;
      // The drawn list length comes from categorySizes, while the key handling below uses the
      // car's own colour count for category 0, so the two lengths are kept apart.
      byte itemCount = (byte) GameState.categorySizes[GameState.partCategory];
      // drawMenuList runs first. On screen 30, on a dirty or entering frame, it leaves the back
      // buffer open (swapBuffers without restoreBuffer), so the list drawn below lands in the same
      // buffer and the restoreBuffer call further down closes it.
      drawMenuList(GameState.partCategory);
      int statsY;
      int stat;
      int current;
      int preview;
      // The list and panel are drawn only when the screen is marked dirty or just opened. The
      // result is stored as a background that is restored every frame, so the animated cursor
      // and icons are drawn over a clean copy.
      if(GameState.dirtyFlags[GameState.activeIndex] || GameState.enteringState) {
         GameState.drawPanel(Layout.listBoxX, Layout.listBoxY, Layout.listBoxW, Layout.panelH, 0, 0, 0, 0, 8974079, 294843, 0);
         int index;
         // Category 0 lists the car's own body colours from carColors[car]. The selected swatch
         // gets a black square swatchBorder pixels larger on each side, drawn before the swatch so
         // only a border shows around it.
         if(GameState.partCategory == 0) {
            int swatchX = Layout.swatchX;

            for(index = 0; index < GameState.carColors[car].length; ++index) {
               if(index == GameState.selectedRows[GameState.activeIndex]) {
                  GameState.graphics.setColor(0);
                  GameState.graphics.fillRect(swatchX - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
               }

               GameState.graphics.setColor(GameState.carColors[car][index]);
               GameState.graphics.fillRect(swatchX, rowY, Layout.swatchWidth, Layout.swatchHeight);
               rowY += Layout.rowHeight;
            }
         } else if(GameState.partCategory == 1) {
            int swatchX = Layout.swatchX;

            for(index = 0; index < GameState.paletteColors.length; ++index) {
               if(index == GameState.selectedRows[GameState.activeIndex]) {
                  GameState.graphics.setColor(0);
                  GameState.graphics.fillRect(swatchX - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
               }

               GameState.graphics.setColor(GameState.paletteColors[index]);
               GameState.graphics.fillRect(swatchX, rowY, Layout.swatchWidth, Layout.swatchHeight);
               rowY += Layout.rowHeight;
            }
         } else {
            // Other categories list part names. Row 0 uses text 392 in every category, and a part
            // still for sale (state 1) also shows its price right-aligned at priceColumnX with
            // anchor 24, which is Graphics.TOP | Graphics.RIGHT.
            for(index = 0; index < itemCount; ++index) {
               GameState.fontSheets[0].setPalette(1);
               if(index == 0) {
                  GameState.drawLabel(Resources.getString(392), 0, Layout.partNameX, rowY, 20);
               } else if(GameState.partCategory != 1) {
                  GameState.drawLabel(Resources.getString(GameState.partNameIds[GameState.partCategory][index]), 0, Layout.partNameX, rowY, 20);
               } else {
                  GameState.drawLabel(new StringBuffer().append(Resources.getString(GameState.partNameIds[GameState.partCategory][index])).append(" ").append(index).toString(), 0, Layout.partNameX, rowY, 20);
               }

               if(GameState.partStates[GameState.partCategory][index][GameState.raceChoices[0]] == 1) {
                  // partData column 0 holds the price in thousands: a value of 12 becomes 12000,
                  // which formatMoney writes as "$12.000".
                  String price = formatMoney(GameState.partData[GameState.partCategory][index][0] * 1000);
                  GameState.drawLabel(price, 0, Layout.priceColumnX, rowY, 24);
               }

               rowY += Layout.rowHeight;
            }
         }

         MenuScreens.restoreBuffer();
         GameState.dirtyFlags[GameState.activeIndex] = false;
      }

      // Painted every frame, this wipes the previous frame's cursor and blinking icons before they
      // are drawn again over a clean copy.
      MenuScreens.drawBufferImage();
      // The right soft key (text 1) shows only when the highlighted row is not locked and is not
      // the part already installed, the same condition under which processKeyState below accepts a
      // confirm; the left one (text 2) is hidden while the buy dialog is open.
      drawSoftKeyLabels(GameState.buyDialogShown?-1:2, GameState.partStates[GameState.partCategory][GameState.selectedRows[GameState.activeIndex]][GameState.raceChoices[0]] != 0 && GameState.selectedRows[GameState.activeIndex] != GameState.carParts[car][GameState.partCategory]?1:-1, 0);
      short[] baseStats = GameState.carStats[GameState.raceChoices[0]];
      // previewStats holds the bonuses of the parts under the cursor and currentStats those
      // installed. Both are rebuilt every frame because the preview changes as the cursor moves,
      // and each stat row below compares the two.
      applyUpgrades(GameState.previewStats, GameState.previewParts);
      applyUpgrades(GameState.currentStats, GameState.carParts[GameState.raceChoices[0]]);
      statsY = Layout.statsTop;

      for(stat = 0; stat < 4; ++stat) {
         GameState.fontSheets[0].setPalette(1);
         // stat + 1 is passed because applyUpgrades keeps the bonus for stat k - 1 in slot k, slot
         // 0 being left for the price column.
         current = statValue(baseStats[stat], stat + 1, GameState.currentStats);
         preview = statValue(baseStats[stat], stat + 1, GameState.previewStats);
         // The bar spans the fully upgraded value of this stat, and the gap between the installed
         // and previewed values is coloured.
         drawComparisonBar(current, preview, stat, Layout.statBarX, statsY + 1 - 1);
         int textX = Layout.statTextX;
         // Row 0 is shown with unit text 24 in metric units or 25 otherwise, the value converted
         // by * 1000 / 1609 in the second case: 200 becomes 124.
         if(stat == 0) {
            int unitId;
            if(GameState.useMetric) {
               unitId = 24;
            } else {
               unitId = 25;
            }

            // shown in miles when metric units are off
            int shown;
            if(GameState.useMetric) {
               shown = preview;
            } else {
               shown = preview * 1000 / 1609;
            }

            GameState.drawLabelFlagged(new StringBuffer().append(shown).append(" ").append(Resources.getString(unitId)).toString(), 0, textX, statsY, 20, false);
            // When the preview differs, the number alone is drawn again on the same spot in
            // palette 3 for a rise or 4 for a drop, recolouring it while the unit text keeps
            // palette 1.
            if(current != preview) {
               GameState.fontSheets[0].setPalette(current < preview?3:4);
               GameState.drawLabelFlagged(new StringBuffer().append(shown).append("").toString(), 0, textX, statsY, 20, false);
            }
         } else if(stat == 2) {
            String value;
            // Row 2 holds tenths: 57 is shown as "5.7". Its colours are reversed, a lower preview
            // getting palette 3, as drawComparisonBar also swaps its bar colours for this row.
            value = new StringBuffer().append(preview / 10).append(".").append(preview % 10).toString();
            GameState.drawLabelFlagged(new StringBuffer().append(value).append(" ").append(Resources.getString(stat + 24)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               GameState.fontSheets[0].setPalette(current < preview?4:3);
               GameState.drawLabelFlagged(value, 0, textX, statsY, 20, false);
            }
         } else if(stat == 1) {
            // Row 1 goes through the 12-bit fixed-point helpers toFixed and formatFixed to reach
            // the same one-decimal text; its unit is text 28 instead of stat + 24.
            String value = formatFixed(toFixed(preview)).toString();
            GameState.drawLabelFlagged(new StringBuffer().append(value).append(" ").append(Resources.getString(28)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               GameState.fontSheets[0].setPalette(current < preview?3:4);
               GameState.drawLabelFlagged(new StringBuffer().append(value).append("").toString(), 0, textX, statsY, 20, false);
            }
         } else {
            // Row 3 shows the plain number with unit text 27, that is stat + 24.
            GameState.drawLabelFlagged(new StringBuffer().append(preview).append(" ").append(Resources.getString(stat + 24)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               GameState.fontSheets[0].setPalette(current < preview?3:4);
               GameState.drawLabelFlagged(new StringBuffer().append(preview).append("").toString(), 0, textX, statsY, 20, false);
            }
         }

         statsY += Layout.statRowHeight;
      }

      // While the dialog is open the list cursor and keys are not handled; only the dialog answer
      // can change anything.
      if(GameState.buyDialogShown) {
         String message = "";
         // Style 1 with text 14 is used when money is short, style 0 with text 9 when it is
         // enough; a row that is not for sale keeps the empty message in style 1.
         int dialogStyle = 1;
         int item = GameState.selectedRows[GameState.activeIndex];
         // The price in money units, the partData value times 1000, compared with GameState.money
         // as it stands.
         int price = GameState.partData[GameState.partCategory][item][0] * 1000;
         if(GameState.partStates[GameState.partCategory][item][GameState.raceChoices[0]] == 1) {
            if(GameState.money < price) {
               dialogStyle = 1;
               message = Resources.getString(14);
            } else {
               dialogStyle = 0;
               message = Resources.getString(9);
            }
         }

         // showDialog draws the dialog and returns the answer chosen; only answer 1 is acted on
         // here.
         int answer = MenuScreens.showDialog(message, dialogStyle, Layout.dialogX, Layout.dialogY + 4, Layout.dialogWidth);
         // The price is drawn under the question only when it can be paid.
         if(dialogStyle == 0) {
            GameState.fontSheets[0].setPalette(2);
            GameState.drawLabelFlagged(formatMoney(price), 0, Layout.dialogPriceX, Layout.dialogPriceY + 2, 17, false);
         }

         if(answer == 1) {
            try {
               // The purchase marks the part bought for this car, installs it, moves the price
               // from money into moneySpent and saves. dirtyFlags and refreshList make
               // drawMenuList and this method rebuild the whole background next frame, so the new
               // money total and bars appear.
               GameState.partStates[GameState.partCategory][item][GameState.raceChoices[0]] = 2;
               GameState.carParts[car][GameState.partCategory] = (byte)GameState.selectedRows[GameState.activeIndex];
               GameState.money -= price;
               GameState.moneySpent += price;
               GameState.saveState();
               GameState.dirtyFlags[GameState.activeIndex] = true;
               GameState.refreshList = true;
               if(GameState.hasSound) {
                  GameState.playSoundByRank(24, 0, 1);
               }
               return;
            } catch (Exception e) {
               // A failure anywhere in the purchase just ends this frame; whatever was already
               // changed stays changed.
               return;
            }
         }
      } else {
         int row;
         for(row = 0; row < itemCount; ++row) {
            // Row tops are counted from listTop by rowHeight, the spacing the list was drawn with,
            // so the cursor and icons line up with the buffered rows.
            int rowTop = Layout.listTop + row * Layout.rowHeight + Layout.rowIconOffsetY;
            if(GameState.selectedRows[GameState.activeIndex] == row) {
               // The cursor bobs two pixels left for five frames out of every ten.
               int bob = GameState.frameCounter % 10 < 5?0:-2;
               GameState.sprites[44].drawFrame(GameState.graphics, 7, Layout.cursorX + bob, rowTop, 0);
            }

            // Locks and the for-sale mark are drawn only for parts (category 2 and up) and never
            // for row 0. A locked part shows frame 18; a part for sale blinks frame 22 in the same
            // five-of-ten rhythm as the cursor.
            if(row > 0 && GameState.partCategory > 1) {
               if(GameState.partStates[GameState.partCategory][row][GameState.raceChoices[0]] == 0) {
                  GameState.sprites[30].drawFrame(GameState.graphics, 18, Layout.lockIconX, rowTop + Layout.lockIconOffsetY, 0);
               } else if(GameState.partStates[GameState.partCategory][row][GameState.raceChoices[0]] == 1 && GameState.frameCounter % 10 < 5) {
                  GameState.sprites[30].drawFrame(GameState.graphics, 22, Layout.lockIconX, rowTop, 0);
               }
            }
         }

         // The list length is the car's colour count for category 0 and categorySizes otherwise;
         // keys 11 and 12 move the cursor, and a confirm is accepted only under the same condition
         // as the right soft key.
         boolean selected = MenuScreens.processKeyState(GameState.activeIndex, GameState.partCategory == 0?GameState.carColors[car].length:GameState.categorySizes[GameState.partCategory], 11, 12, true, GameState.partStates[GameState.partCategory][GameState.selectedRows[GameState.activeIndex]][GameState.raceChoices[0]] != 0 && GameState.selectedRows[GameState.activeIndex] != GameState.carParts[car][GameState.partCategory], false);
         if(selected) {
            // A confirmed part still for sale opens the buy dialog with its cursor on row 1.
            // Category 0 and row 0 never go through the dialog.
            if(GameState.partCategory != 0 && GameState.selectedRows[GameState.activeIndex] > 0 && GameState.partStates[GameState.partCategory][GameState.selectedRows[GameState.activeIndex]][GameState.raceChoices[0]] == 1) {
               GameState.buyDialogShown = true;
               GameState.cursorY = 1;
            } else if(GameState.partStates[GameState.partCategory][GameState.selectedRows[GameState.activeIndex]][GameState.raceChoices[0]] != 0) {
               GameState.carParts[car][GameState.partCategory] = (byte)GameState.selectedRows[GameState.activeIndex];
               if(GameState.hasSound) {
                  GameState.playSoundByRank(24, 0, 1);
               }
               MenuScreens.openMenuItem(0);
               GameState.saveState();
            }
         }

         // The preview follows the cursor only on the frame one of these keys is released, the
         // frame processKeyState moves the cursor.
         if(GameState.keyState[11] < 0 || GameState.keyState[3] < 0 || GameState.keyState[12] < 0 || GameState.keyState[9] < 0) {
            GameState.previewParts[GameState.partCategory] = (byte)GameState.selectedRows[GameState.activeIndex];
         }

         // Back throws away the cursor position by putting it on the installed part, so the list
         // reopens there, then plays sound 15 and returns one level.
         if(GameState.keyState[19] == 1) {
            GameState.selectedRows[GameState.activeIndex] = GameState.carParts[car][GameState.partCategory];
            if(GameState.hasSound) {
               GameState.playSoundByRank(15, 0, 1);
            }

            MenuScreens.goBack();
         }
      }

   }

	/**
	 * Works out the rank from GameState.points, the bar inside that rank, which cars are unlocked,
	 * and runs the item and part unlock checks before saving. New unlocks are queued for the
	 * unlock pages through addEntry, and rankChanged is set only when the rank went up.
	 */
	static void updateProgress() {
		int old = GameState.rank;
		GameState.rankChanged = (GameState.rank = GameState.rankFor(GameState.points)) > old;
		// Bar position (0..144) inside the current rank.
		int index = (GameState.rank < 30 ? GameState.rank : 29);
		// Scales points earned within the rank to 0..144, e.g. thresholds 100 and 300 with 200
		// points give 144*100/200 = 72. Needs GameState.rank >= 1, or index - 1 reads before the table;
		// rank 30 reuses the span of rank 29.
		GameState.progressBar = 144 * (GameState.points - GameState.pointTiers[index - 1]) / (GameState.pointTiers[index] - GameState.pointTiers[index - 1]);
		// The menu frames' rank bar (barValue) shows the same share of its width.
		GameState.barValue = GameState.progressBar * (240 - Layout.barMargin - 8) / 144;
		// unlockTier becomes the index of the first unlockRanks entry the rank has not reached:
		// with unlockRanks {3, 6, 10} and rank 5 it is 1, so only car 0 is unlocked. Below rank
		// 30, a rank past every entry leaves unlockTier as it was; rank 30 takes them all.
		if(GameState.rank != 30) {
			for(int i = 0; i < GameState.unlockRanks.length; i++) {
				if(GameState.rank < GameState.unlockRanks[i]) {
					GameState.unlockTier = i;
					break;
				}
			}
		} else {
			GameState.unlockTier = GameState.unlockRanks.length;
		}
		// The cars whose unlock rank is reached can be bought; each is shown on unlock page 2.
		for(int i = 0; i < GameState.unlockTier; i++) {
			// Only locked cars (state 0) change, so calling this again queues no duplicates and
			// never undoes a purchase (state 2).
			if(GameState.carStates[i] == 0) {
				GameState.carStates[i] = 1;
				addEntry(2, i);
			}
		}

		// So can the items whose points and the parts whose rank are reached.
		checkItemUnlocks();
		checkPartUnlocks();

		// Saved here so the unlocks found are kept even when the caller does not save.
		GameState.saveState();
	}

	/**
	 * Draws one stat bar for the garage screens: the fully upgraded value fills barWidth, the span
	 * between the current and previewed values is coloured, and the part beyond the higher value
	 * is filled with colour 0. The part left of the lower value is not drawn, so the white
	 * background drawMenuList filled shows there.
	 */
	private static void drawComparisonBar(int currentValue, int previewValue, int type, int x, int y)
	{
		short[] t = GameState.carStats[GameState.raceChoices[0]];
		
		// Draw comparison bar
		int fullBarValue = t[type] * (100 + GameState.upgradeSteps[type + 1] * GameState.upgradeLevels[type + 1]) / 100;
		if(type == 1)
			fullBarValue = t[type] + GameState.upgradeSteps[type + 1] * GameState.upgradeLevels[type + 1];
		int lowEndX = 0, highEndX = 0, color = 0, i, lowLength, highLength;
		// Lengths are value * barWidth / full: with barWidth 60 and full 300, values 200 and 250
		// give 40 and 50 pixels. A rise is drawn in 0xC800 and a drop in 0xFF0000, swapped for
		// type 2, whose text colours the callers also swap.
		if(currentValue < previewValue) {
			lowEndX = Layout.barWidth * currentValue / fullBarValue;
			highEndX = Layout.barWidth * previewValue / fullBarValue;
			color = (type == 2 ? 0xFF0000 : 0xC800);
		} else {
			lowEndX = Layout.barWidth * previewValue / fullBarValue;
			highEndX = Layout.barWidth * currentValue / fullBarValue;
			color = (type == 2 ? 0xC800 : 0xFF0000);
		}
		lowLength = lowEndX;
		highLength = highEndX;
		lowEndX += x;
		highEndX += x;
		int max = x + Layout.barWidth;
		// Rows start at 1, so the bar's top row is left as the caller drew it. Equal values give
		// equal lengths and no coloured span.
		for(i = 1; i < Layout.barHeight; i++) {
			if(highEndX < max) {
				GameState.graphics.setColor(0);
				GameState.graphics.drawLine(highEndX, y + i, max, y + i);
			}
			if(lowLength < highLength) {
				GameState.graphics.setColor(color);
				GameState.graphics.drawLine(lowEndX, y + i, highEndX, y + i);
			}
		}
	}

	/**
	 * Moves the rank bar four steps toward the share of the current rank that the points reach,
	 * and returns true once it is there. Reaching the bar's end (144) below rank 30 raises the
	 * rank, sets rankUp and rankChanged, and restarts the bar at 0.
	 */
	private static boolean advanceAnimation() {
		int index = (GameState.rank < 30 ? GameState.rank : 29);
		// The same target formula as updateProgress, taken from the rank as it stands on this
		// call.
		int targetBar = 144 * (GameState.points - GameState.pointTiers[index - 1]) / (GameState.pointTiers[index] - GameState.pointTiers[index - 1]);
		GameState.progressBar += 4;
		// progressValue is the points the bar stands for within the rank: with tier bounds 100 and
		// 300, a bar at 72 gives 72 * 200 / 144 = 100.
		GameState.progressValue = GameState.progressBar * (GameState.pointTiers[index] - GameState.pointTiers[index - 1]) / 144;
		// A bar already at 144 before this step's 4 counts as a completed rank; at rank 30 the
		// rank stays and the bar is left full.
		if(GameState.progressBar - 4 >= 144 && GameState.rank < 30) {
			GameState.rank++;
			GameState.rankUp = true;
			if(GameState.rank < 30)
				GameState.progressBar = 0;
			GameState.rankChanged = true;
		}
		// Overshooting the target snaps the bar onto it and puts the exact in-rank points into
		// progressValue in place of the scaled value.
		if(GameState.progressBar >= targetBar) {
			GameState.progressBar = targetBar;
			GameState.progressValue = GameState.points - GameState.pointTiers[index - 1];
			if(GameState.progressBar == 144 && GameState.rank < 30) {
				GameState.rank++;
				GameState.rankUp = true;
				if(GameState.rank < 30)
					GameState.progressBar = 0;
				GameState.rankChanged = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * State 31, the item shop: one item per page with its name, picture and text, animated arrows
	 * for paging and a confirm that equips it. GameState.items rows hold the name text in column
	 * 0, the sprite in 1, the description text in 2 and the points needed in 3, the value
	 * checkItemUnlocks compares with GameState.points.
	 */
	private static void runItemPicker() {
		if(GameState.justResumed || GameState.enteringState || GameState.dirtyFlags[GameState.activeIndex]) {
			// On entry the page opens on the equipped item, raceChoices[4], or on item 0 when none
			// is equipped (-1).
			if(GameState.enteringState) {
				if(GameState.raceChoices[4] < 0)
					GameState.selectedRows[GameState.activeIndex] = 0;
				else
					GameState.selectedRows[GameState.activeIndex] = GameState.raceChoices[4];
			}
			MenuScreens.swapBuffers();

			// Everything static is drawn into the back buffer between swapBuffers and
			// restoreBuffer; the arrows, which animate, are drawn over it every frame below.
			MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(313), 10, true, true);

			GameState.drawPanel(
					Layout.itemBoxX, Layout.itemBoxY, Layout.itemBoxW, Layout.itemBoxH,
					Layout.itemInnerX, Layout.itemInnerY, Layout.itemInnerW, Layout.itemInnerH,
					0x047FBB, 0x047FBB, 0x88EEFF
					);
			GameState.fontSheets[1].setPalette(0);
			GameState.drawTextById(GameState.items[GameState.selectedRows[GameState.activeIndex]][0], 1, 120, Layout.itemTitleY, 17, false);

			int itemSpriteId = GameState.items[GameState.selectedRows[GameState.activeIndex]][1];
			int w = GameState.sprites[itemSpriteId].getFrameWidth(0);
			int x = Layout.itemImageCenterX - (w >> 1);

			// A locked item (state 0) is drawn with palette 1 instead of 0, and every picture is
			// clipped to itemClipHeight so it stays above the text.
			GameState.sprites[itemSpriteId].setPalette(0);
			if(GameState.itemStates[GameState.selectedRows[GameState.activeIndex]] == 0)
				GameState.sprites[itemSpriteId].setPalette(1);
			GameLoop.setClipRect(0, 0, 240, Layout.itemClipHeight);
			GameState.sprites[itemSpriteId].drawFrame(GameState.graphics, 0, x, Layout.itemImageY, 0);
			GameLoop.setClipRect(0, 0, 240, 320);
			GameState.fontSheets[1].setPalette(2);
			// A locked item shows text 393 followed by the points it needs, an unlocked one its
			// wrapped description; anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
			if(GameState.itemStates[GameState.selectedRows[GameState.activeIndex]] == 0)
			{
				GameState.fontSheets[0].setPalette(1);
				GameState.drawLabel(Resources.getString(393) + " " + GameState.items[GameState.selectedRows[GameState.activeIndex]][3], 0, 120, Layout.itemTextY, 3);
			}
			else
			{
				GameState.fontSheets[0].setPalette(1);
				GameState.drawTextBlock(GameState.wrapText(Resources.getString(GameState.items[GameState.selectedRows[GameState.activeIndex]][2]), 0, Layout.itemTextWidth), 0, 120, Layout.itemTextY, 3);
			}
			GameState.dirtyFlags[GameState.activeIndex] = false;

			MenuScreens.restoreBuffer();

			MenuScreens.drawBufferImage();
		}

		// The arrows sit eight base pixels left of their layout positions, scaled by Layout.scale.
		int arrowInset = (int)(8f * Layout.scale);
		{
			// Each arrow's area is first repainted from the buffer inside its clip rectangle, so
			// the previous animation frame does not stay visible under the new one.
			GameLoop.setClipRect(Layout.leftArrowClipX, Layout.arrowClipY, Layout.arrowClipW, Layout.arrowClipH);
			MenuScreens.drawBufferImage();
			drawArrowButton(false, Layout.itemLeftArrowX - arrowInset, Layout.itemArrowY, true);
		}
		{
			GameLoop.setClipRect(Layout.rightArrowClipX, Layout.arrowClipY, Layout.arrowClipW, Layout.arrowClipH);
			MenuScreens.drawBufferImage();
			drawArrowButton(true, Layout.itemRightArrowX - arrowInset, Layout.itemArrowY, true);
		}
		GameLoop.setClipRect(0, 0, 240, 320);

		// Keys 13 and 14 page through all items; a confirm counts only on an unlocked item. The
		// chosen index goes into raceChoices[4], read in three places in this file: 0 cuts the
		// crash penalty in state 50 to a quarter, 1 starts the race with a full nitro gauge after
		// the countdown intro, and 2 adds a fifth of the score step in advanceScore.
		if(MenuScreens.processKeyState(GameState.activeIndex, GameState.items.length, 13, 14, true, (GameState.itemStates[GameState.selectedRows[GameState.activeIndex]] != 0), false)) {
			int select = GameState.selectedRows[GameState.activeIndex];
			if(GameState.itemStates[select] != 0) {
				GameState.raceChoices[4] = (byte)select;
				// State 2 marks the item as chosen at least once; drawStats counts any state other
				// than 0 as unlocked.
				GameState.itemStates[select] = 2;
				GameState.saveState();
				MenuScreens.goBack();
			}
		}
		if(GameState.keyState[19] == 1) {

			if(GameState.hasSound) {
				GameState.playSoundByRank(15, 0, 1);
			}
			MenuScreens.goBack();
		}
	}

	/**
	 * Adds the place reward of the race just finished to hudScore, then the whole hudScore to the
	 * money. Race type 5 pays only first place (placeOrTier 0), other types the first three
	 * places; resultValues[0][1] keeps the reward for runRaceReward to show, and without a paid
	 * place it keeps the 0 prepareResultScreen left there.
	 */
	private static void accumulateScore() {
		if(GameState.currentRaceType == 5) {
			if(GameState.placeOrTier == 0)
				GameState.resultValues[0][1] = GameState.placeRewards[GameState.currentRaceType][GameState.placeOrTier];
		} else {
			if(GameState.placeOrTier < 3)
				GameState.resultValues[0][1] = GameState.placeRewards[GameState.currentRaceType][GameState.placeOrTier];
		}

		// Example: a reward of 500 on a race worth 1200 makes hudScore 1700, all of which goes to
		// money.
		GameState.hudScore += GameState.resultValues[0][1];
		// Money is capped at 999999. The race's money (hudScore) is added in full, the reward
		// included.
		GameState.money += GameState.hudScore;
		if(GameState.money > 999999)
			GameState.money = 999999;
	}

	/**
	 * Draws one of the two arrow buttons from sprite 44. Callers pass false for the left-hand
	 * arrow and true for the right-hand one, so frames 2 and 3 belong to the left arrow and 0 and
	 * 1 to the right. With anim the frame flips every four frames of an eight-frame cycle; without
	 * it the first frame of the pair is drawn.
	 */
	private static void drawArrowButton(boolean backward, int x, int y, boolean anim) {
		int arrowFrame = (backward ? 0 : 2);

		if(anim) {
			if(backward) {
				arrowFrame = (GameState.frameCounter % 8 < 4 ? 0 : 1);
			} else {
				arrowFrame = (GameState.frameCounter % 8 < 4 ? 2 : 3);
			}
		}

		GameState.sprites[44].drawFrame(GameState.graphics, arrowFrame, x, y, 0);
	}

	/**
	 * Reads an oldW by oldH image into pixelArray, then spreads its rows to a stride of newWidth.
	 * pixelArray must hold at least newWidth * oldH entries, since the last row is written there.
	 */
	static void shiftImageRows(Image sourceImg, int[] pixelArray, int rowOffset, int newWidth, int tileIdx, int remapIdx, int oldW, int oldH) {
		sourceImg.getRGB(pixelArray, 0, oldW, 0, 0, oldW, oldH);
		int extraWidth = newWidth - oldW;
		// pixelShift starts at the total extra width and loses extraWidth per row, so for row y it
		// is y * extraWidth and the target index y * oldW + y * extraWidth + x equals y * newWidth
		// + x. Example: oldW 10 and newWidth 12 move pixel 0 of row 2 from index 20 to 24.
		int pixelShift = extraWidth * oldH, x, y;
		// No extra width: the pixels stay as read.
		if(pixelShift == 0)
			return;
		// Rows are handled from the bottom up, since each row's target lies at or after its
		// source, and each read slot is set to 0 right after its copy.
		for(y = oldH - 1; y >= 0; y--) {
			pixelShift -= extraWidth;
			rowOffset = y * oldW;
			for(x = 0; x < oldW; x++) {
				pixelArray[rowOffset + pixelShift + x] = pixelArray[rowOffset + x];
				pixelArray[rowOffset + x] = 0;
			}
		}
	}

	/**
	 * Unlocks every part whose rank requirement the current rank has passed, for every car at
	 * once. Categories 0 and 1 are colours and part 0 of each category is never locked here, so
	 * both loops start past them. The test is strict: a requirement of 5 unlocks at rank 6.
	 */
	static void checkPartUnlocks() {
		int i, j, d;

		for(i = 2; i < GameState.partStates.length; i++) {
			for(j = 1; j < GameState.partStates[i].length; j++) {
				for(d = 0; d < GameState.partStates[i][j].length; d++) {
					// Only locked parts (0) change, so bought parts (2) stay bought and repeat
					// calls add nothing.
					if(GameState.rank > GameState.unlockRequirements[i][j] && GameState.partStates[i][j][d] == 0) {
						GameState.partStates[i][j][d] = 1;

						// The unlock page gets one entry per part, not per car, packed as category
						// << 16 plus part: category 3, part 2 gives 196610, which drawPages splits
						// again.
						if(d == 0) {
							addEntry(3, (i << 16) + j);
							GameState.newUnlocks++;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the frame shared by the category picker (29) and the parts list (30): money, four stat
	 * rows, the description box and a strip of category icons starting at selection. The full
	 * background is rebuilt only on entry or when refreshList is set; otherwise the buffered copy
	 * is painted, and on screen 30 the bars and values are left to runPartsList.
	 */
	private static void drawMenuList(int selection) {
		int i, j, ey, unitTextId, length;
		byte shownCar = GameState.raceChoices[0];

		// listScroll goes back to 0 on each rebuild, the value the icon strip needs to highlight
		// the selected entry.
		if(GameState.enteringState || GameState.refreshList) {
			MenuScreens.swapBuffers();
			GameState.listScroll = 0;
			MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(314), 12, true, false);

			GameState.drawPanel(
					Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxW, Layout.statsBoxH,
					0, 0, 0, 0,
					0x88EEFF, 0x047FBB, 0
					);

			GameState.drawPanel(
					Layout.listBoxX, Layout.listBoxY, Layout.listBoxW, Layout.listBoxH,
					0, 0, 0, 0,
					0x88EEFF, 0x047FBB, 0
					);

			GameState.drawPanel(
					Layout.descBoxX, Layout.descBoxY, Layout.descBoxW, Layout.descBoxH,
					0, 0, 0, 0,
					0x88EEFF, 0xFFFFFF, 0
					);

			// The two stat sets are filled here too, for the values drawn below on screen 29.
			short[] baseCarStats = GameState.carStats[GameState.raceChoices[0]];
			applyUpgrades(GameState.previewStats, GameState.previewParts);
			applyUpgrades(GameState.currentStats, GameState.carParts[GameState.raceChoices[0]]);

			ey = Layout.statsTop;
			/* Money */
			GameState.fontSheets[1].setPalette(1);
			// Money in the large font, anchor 17, which is Graphics.TOP | Graphics.HCENTER.
			GameState.drawLabel(formatMoney(GameState.money), 1, Layout.moneyX, Layout.moneyY, 17);

			for(i = 0; i < 4; i++) {
				/* Stat label */
				GameState.fontSheets[0].setPalette(1);
				// In metric units stat row 2 takes its label from text 361 instead of
				// StatLabels.labelIds[2].
				if(GameState.useMetric && i == 2)
					GameState.drawTextById(361, 0, Layout.statLabelX, ey, 24, false);
				else
					GameState.drawTextById(StatLabels.labelIds[i], 0, Layout.statLabelX, ey, 24, false);
				// Bar background and colon
				GameState.graphics.setColor(0xFFFFFF);
				// The white bar background covers the same rows, ey + 1 to ey + barHeight - 1,
				// that drawComparisonBar draws over.
				GameState.graphics.fillRect(Layout.statBarX, ey + 1, Layout.barWidth + 1, Layout.barHeight - 1);
				GameState.drawLabel(":", 0, Layout.statLabelX + 1, ey, 20);

				// Only the category picker puts stat values into the background; the parts list
				// redraws them every frame because its preview follows the cursor.
				if(GameState.screenId == 29) {
					int currentStat = statValue(baseCarStats[i], i + 1, GameState.currentStats), previewStat = statValue(baseCarStats[i], i + 1, GameState.previewStats), valueTextX;
					drawComparisonBar(currentStat, previewStat, i, Layout.statBarX, ey + 1 - 1);
					valueTextX = Layout.statValueX;
					if(i == 0) {
						unitTextId = (GameState.useMetric ? 24 : 25);
						int value = previewStat;
						if(!GameState.useMetric)
							value = previewStat * 1000 / 1609;
						GameState.drawLabelFlagged(value + " " + Resources.getString(unitTextId), 0, valueTextX, ey, 20, false);
						if(currentStat != previewStat) {
							GameState.fontSheets[0].setPalette(currentStat < previewStat ? 3 : 4);
							GameState.drawLabelFlagged(value + "", 0, valueTextX, ey, 20, false);
						}
					} else if(i == 2) {
						String tenthsText = (previewStat / 10) + "." + (previewStat % 10);
						GameState.drawLabelFlagged(tenthsText + " " + Resources.getString(i + 24), 0, valueTextX, ey, 20, false);
						if(currentStat != previewStat) {
							GameState.fontSheets[0].setPalette(currentStat < previewStat ? 4 : 3);
							GameState.drawLabelFlagged(tenthsText, 0, valueTextX, ey, 20, false);
						}
					} else if(i == 1) {
						String fixedText = formatFixed(toFixed(previewStat)).toString();
						GameState.drawLabelFlagged(fixedText + " " + Resources.getString(28), 0, valueTextX, ey, 20, false);
						if(currentStat != previewStat) {
							GameState.fontSheets[0].setPalette(currentStat < previewStat ? 3 : 4);
							GameState.drawLabelFlagged(fixedText + "", 0, valueTextX, ey, 20, false);
						}
					} else {
						GameState.drawLabelFlagged(previewStat + " " + Resources.getString(i + 24), 0, valueTextX, ey, 20, false);
						if(currentStat != previewStat) {
							GameState.fontSheets[0].setPalette(currentStat < previewStat ? 3 : 4);
							GameState.drawLabelFlagged(previewStat + "", 0, valueTextX, ey, 20, false);
						}
					}
				}

				ey += Layout.statRowHeight;
			}

			MenuScreens.restoreBuffer();

		}
		// The description is redrawn into the buffer when the parts list is dirty, so it follows
		// the highlighted part, and on any entry.
		if((GameState.dirtyFlags[GameState.activeIndex] && GameState.screenId == 30) || GameState.enteringState) {
			MenuScreens.swapBuffers();
			GameState.drawDescription(120, Layout.descriptionY);
			MenuScreens.restoreBuffer();
		}
		// On screen 30 with a dirty or entering frame the buffer is left open for runPartsList to
		// finish and close; otherwise the stored background is painted now.
		if(GameState.screenId == 30 && (GameState.dirtyFlags[GameState.activeIndex] || GameState.enteringState)) {
			MenuScreens.swapBuffers();
		} else {
			MenuScreens.drawBufferImage();
		}

		// On screen 30 the strip is drawn only on entry or after a purchase (refreshList), into
		// the open buffer; on screen 29 it is drawn every frame over the painted background.
		if(GameState.screenId != 30 || GameState.enteringState || GameState.refreshList) {
			// One entry per category plus a last one, index categoryIconFrames.length, that leaves
			// the garage.
			length = GameState.categoryIconFrames.length + 1;
			ey = Layout.listIconX + GameState.listScroll;
			// Five entries are drawn from selection on, wrapping round: with 10 entries and
			// selection 8 they are 8, 9, 0, 1 and 2.
			for(i = selection, j = selection; i < j + 5; i++) {
				int wrappedEntry = (length + i) % length;
				// For a car without an overlay part (carTable[car][5] below 0) entry 1, the
				// overlay colour, is skipped and j grows so that five entries are still drawn.
				if(GameState.carTable[shownCar][5] < 0 && wrappedEntry == 1)
					j++;
				else {
					if(wrappedEntry == length - 1) {
						// Only the selected entry, and only while listScroll is 0, gets palette 0;
						// every other icon uses palette 1.
						if(selection == wrappedEntry && GameState.listScroll == 0) {
							GameState.sprites[31].setPalette(0);
						} else {
							GameState.sprites[31].setPalette(1);
						}
						GameState.sprites[31].drawFrame(GameState.graphics, 21, ey, Layout.listIconY, 0);
					} else {
						int iconFrame = GameState.categoryIconFrames[wrappedEntry];
						if(selection == wrappedEntry && GameState.listScroll == 0) {
							GameState.sprites[31].setPalette(0);
						} else {
							GameState.sprites[31].setPalette(1);
						}
						GameState.sprites[31].drawFrame(GameState.graphics, iconFrame, ey, Layout.listIconY, 0);
						// Blinking mark on entries with something newly unlocked
						if(wrappedEntry > 1) {
							int z;
							// The mark shows when any part of that category is for sale (state 1)
							// for the car in use, blinking five frames out of ten, and only on
							// screen 29.
							for(z = 1; z < GameState.partStates[wrappedEntry].length; z++) {
								if(GameState.partStates[wrappedEntry][z][GameState.raceChoices[0]] == 1 && GameState.frameCounter % 10 < 5 && GameState.screenId == 29) {
									GameState.sprites[30].drawFrame(GameState.graphics, 22, ey + Layout.newMarkOffsetX, Layout.newMarkY, 0);
									break;
								}
							}
						}
					}

					// Entries go from listIconX plus listScroll, listIconSpacing apart.
					ey += Layout.listIconSpacing;
				}
			}

			GameState.fontSheets[1].setPalette(0);
			// The label under the strip names the selected category from menuLabels, or text 312
			// for the leaving entry.
			if(selection != length - 1) {
				GameState.drawLabel(Resources.getString(GameState.menuLabels[selection]), 1, 120, Layout.listLabelY, 17);
				if(selection != 0) {
					if(GameState.carParts[shownCar][selection] > 0) {
					}
				}
			} else {
				GameState.drawTextById(312, 1, 120, Layout.listLabelY, 17, false);
			}
		}
		// The rebuild request is used up. On screen 30 the dirty flag is left alone for
		// runPartsList, which reads and clears it after this call.
		GameState.refreshList = false;
		if(GameState.screenId == 29)
			GameState.dirtyFlags[GameState.activeIndex] = false;
	}

	/**
	 * Race list of a cup or collection: type 0 is the career list (state 26) of the five races of
	 * cup raceChoices[1], type 1 the arcade list (state 62) with seven entries. drawUnitList draws
	 * the list at the row in selectedRows; a confirm stores the race in raceChoices[2] and opens
	 * the next menu item.
	 */
	static void runRaceList(int type) {
		// menuLocked is cleared every frame this list runs. On entry the cursor opens on
		// GameState.currentLevel() for the career or on entry 0 for the arcade list.
		GameState.menuLocked = false;
		/* Autoselect */
		if(GameState.enteringState) {
			// Back from mode 33 it opens on the bet race it left.
			if(GameState.previousState == 33)
				GameState.selectedRows[GameState.activeIndex] = GameState.raceChoices[2];
			else
				GameState.selectedRows[GameState.activeIndex] = (type == 1 ? 0 : GameState.currentLevel());
		}
		/* End of autoselect */
		GameState.drawUnitList(GameState.selectedRows[GameState.activeIndex], type);

		// Draw left arrow
		GameState.sprites[44].drawFrame(GameState.graphics, 8, Layout.menuArrowMargin, Layout.menuArrowY, 0);
		// Draw right arrow
		GameState.sprites[44].drawFrame(GameState.graphics, 7, 240 - Layout.menuArrowMargin - GameState.sprites[44].getFrameWidth(7), Layout.menuArrowY, 0);

		if(type == 0) {
			if(GameState.handleListKeys(GameState.activeIndex, 5, 13, 14, true)) {

				// Only an unlocked race (state other than 0) opens. raceChoices[7] equal to 5
				// sends it to menu item 1 instead of item 0, the same split state 40 makes for
				// race type 5.
				if(GameState.raceStates[GameState.raceChoices[1]][GameState.selectedRows[GameState.activeIndex]] != 0) {
					GameState.raceChoices[2] = (byte)GameState.selectedRows[GameState.activeIndex];
					if(GameState.raceChoices[7] == 5) {
						MenuScreens.openMenuItem(1);
					} else {
						MenuScreens.openMenuItem(0);
					}
					// After the screen change the race is marked 2, the state runBetPicker and
					// state 40 also give a race that is started.
					GameState.raceStates[GameState.raceChoices[1]][GameState.raceChoices[2]] = 2;
				}
			}
		} else if(type == 1) {
			// The arcade list has seven entries; entry 5 opens menu item 1, the others item 0.
			if(GameState.handleListKeys(GameState.activeIndex, 7, 13, 14, true)) {
				GameState.raceChoices[2] = (byte)GameState.selectedRows[GameState.activeIndex];
				if(GameState.raceChoices[2] == 5) {
					MenuScreens.openMenuItem(1);
				} else {
					MenuScreens.openMenuItem(0);
				}
			}
		}

		// Back plays sound 15 when sound is on and returns one menu level.
		if(GameState.keyState[19] == 1) {

			if(GameState.hasSound) {
				GameState.playSoundByRank(15, 0, 1);
			}

			MenuScreens.goBack();
		}
	}

	/**
	 * State 33, the stake picker: one icon per GameState.prices entry, the price of the
	 * highlighted one and a confirm that pays it. The price paid is kept in optionPricePaid and
	 * the choice in raceChoices[3]; state 54 pays back twice that price after a type-5 race.
	 */
	private static void runBetPicker() {
		byte chosenCup = GameState.raceChoices[1];
		byte chosenRace = GameState.raceChoices[2];

		if(GameState.enteringState) {
			if(GameState.enteringState) {
				GameState.selectedRows[GameState.activeIndex] = 0;
			}

			// Coming back from screen 63 refunds the price paid before and leaves at once, so
			// stepping back through this screen costs nothing.
			GameState.noMoney = false;
			if(GameState.enteringState && GameState.previousState == 63) {
				GameState.money += GameState.optionPricePaid;
				MenuScreens.goBack();
				return;
			}
			// After a quick race pick (40) the buffer is only opened, with no race drawn behind;
			// otherwise drawUnitList draws the chosen race behind the popup in the list style of
			// the current game mode.
			if(GameState.previousState == 40) {
				MenuScreens.swapBuffers();
			} else if(GameState.gameMode == 0) {
				GameState.previewing = true;
				GameState.drawUnitList(chosenRace, 0);
			} else if(GameState.gameMode == 1) {
				GameState.previewing = true;
				GameState.drawUnitList(chosenRace, 1);
			}

			GameState.sprites[30].drawFrame(GameState.graphics, 2, 120, Layout.optionHeaderY, 2);
			GameState.drawPanel(
					Layout.popupX, Layout.popupY, Layout.popupW, Layout.popupH,
					Layout.popupX + 4, Layout.popupY + 4, Layout.popupW - 8, Layout.popupH - 8,
					0, 0x047FBB, 0x88EEFF
					);
			GameState.sprites[30].drawFrame(GameState.graphics, 20, Layout.panelIconX, Layout.pointerY, 0);
			GameState.fontSheets[1].setPalette(1);
			GameState.drawLabel(Resources.getString(315), 1, 120, Layout.popupY + Layout.popupTitleOffset, 17);

			MenuScreens.restoreBuffer();
			GameState.dirtyFlags[GameState.activeIndex] = false;
		}
		MenuScreens.drawBufferImage();

		/* Option icons */
		int i;
		int betIconX = Layout.optionIconX;
		// Every option icon is drawn each frame; the highlighted one gets palette 0 and the rest
		// palette 1.
		for(i = 0; i < GameState.prices.length; i++) {
			if(i != GameState.selectedRows[GameState.activeIndex]) {
				GameState.sprites[43].setPalette(1);
			} else {
				GameState.sprites[43].setPalette(0);
			}
			GameState.sprites[43].drawFrame(GameState.graphics, i, betIconX, Layout.optionIconY, 0);

			betIconX += Layout.optionIconSpacing;
		}

		/* Price of the highlighted option */
		GameState.fontSheets[1].setPalette(1);
		// The highlighted option's price in the large font, and below the icons a pointer
		// optionIconSpacing * row to the right of the first icon.
		GameState.drawLabel(formatMoney(GameState.prices[GameState.selectedRows[GameState.activeIndex]]), 1, 120, Layout.priceY, 17);
		/* Draw arrow */
		GameState.sprites[30].drawFrame(GameState.graphics, 21, Layout.optionIconSpacing * GameState.selectedRows[GameState.activeIndex] + Layout.optionIconX, Layout.pointerY, 0);
		/* Arrows */
		if(!GameState.noMoney) {
			// The arrows are hidden while the not-enough-money message is up.
			drawArrowButton(false, Layout.optionLeftArrowX, Layout.optionArrowBaseY - 60, true);
			drawArrowButton(true, Layout.optionRightArrowX, Layout.optionArrowBaseY - 60, true);
		}
		// Softkey labels
		GameState.drawButtons((GameState.noMoney ? null : Resources.getString(2)), Resources.getString(1));
		/* Not enough money message */
		if(GameState.noMoney) {
			// The message covers the popup, text 14 wrapped to the popup width less 10 and
			// centred.
			GameState.drawPanel(
					Layout.popupX, Layout.popupY, Layout.popupW, Layout.popupH,
					Layout.popupX + 4, Layout.popupY + 4, Layout.popupW - 8, Layout.popupH - 8,
					0, 0x047FBB, 0x88EEFF
					);
			GameState.fontSheets[1].setPalette(1);
			GameState.drawTextBlock(GameState.wrapText(Resources.getString(14), 1, Layout.popupW - 10), 1, 120, Layout.popupY + (Layout.popupH >> 1), 3);
		}
		/* Selection */
		if(GameState.handleListKeys(0, GameState.prices.length, 13, 14, true)) {
			// A confirm while the message shows only closes it and puts the cursor back on option
			// 0.
			if(GameState.noMoney) {
				GameState.noMoney = false;
				GameState.selectedRows[GameState.activeIndex] = 0;
			} else if(GameState.money < GameState.prices[GameState.selectedRows[GameState.activeIndex]]) {
				GameState.noMoney = true;
			} else {
				/* Spent money */
				GameState.raceChoices[3] = (byte)GameState.selectedRows[GameState.activeIndex];
				// The price is kept so that a later return from screen 63 can refund it.
				GameState.optionPricePaid = GameState.prices[GameState.selectedRows[GameState.activeIndex]];
				GameState.money -= GameState.optionPricePaid;
				GameState.previewing = false;
				/* Update status */
				if(GameState.gameMode == 0 && GameState.raceStates[chosenCup][chosenRace] == 1) {
					// In the career an unlocked race (1) becomes 2 once a stake is paid.
					GameState.raceStates[chosenCup][chosenRace] = 2;
				}
				/* Go to next mode */
				if(GameState.previousState != 40) {
					// From a quick race pick the next screen is menu item 1; otherwise item 0.
					MenuScreens.openMenuItem(0);
				} else {
					MenuScreens.openMenuItem(1);
				}
			} /* End of selection mode */
		} /* End of selection */
		// Keys 13 and 5 step back and 14 and 7 forward, both wrapping: with three prices, back
		// from 0 gives 2 and forward from 2 gives 0. old and now differ unless there is a single
		// price, and a change sets the dirty flag.
		if(GameState.keyState[13] == 1 || GameState.keyState[5] == 1) {
			int old = GameState.selectedRows[GameState.activeIndex];
			int now = (old + GameState.prices.length - 1) % GameState.prices.length;
			if(old != now) {
				GameState.selectedRows[GameState.activeIndex] = now;
				GameState.dirtyFlags[GameState.activeIndex] = true;
			}
		} else if(GameState.keyState[14] == 1 || GameState.keyState[7] == 1) {
			int old = GameState.selectedRows[GameState.activeIndex];
			int now = (old + 1) % GameState.prices.length;
			if(old != now) {
				GameState.selectedRows[GameState.activeIndex] = now;
				GameState.dirtyFlags[GameState.activeIndex] = true;
			}
		} /* End of button check */

		// Back is ignored while the message shows. After a quick race pick the depth drops by one
		// before goBack.
		if(GameState.keyState[19] == 1 && !GameState.noMoney) {/* Right softkey */
			GameState.previewing = false;
			if(GameState.previousState == 40) {
				GameState.activeIndex--;
			}

			MenuScreens.goBack();
		}
	}

	/**
	 * Draws the statistics screen, recounting the totals it shows from the grid and
	 * flag arrays, and goes back to the previous screen when button 19 is pressed.
	 */
	private static void drawStats()
	{
		if (GameState.justResumed || (GameState.enteringState == true))
		{
			// The counts are rebuilt only on entry or resume: statCounts[0] to [2] are races whose
			// best place is first, second or third, [3] cars bought and [4] items unlocked.
			for (int i = 0; i < GameState.statCounts.length; i++)
				GameState.statCounts[i] = 0;
			for (int i = 0; i < GameState.bestPlaces.length; i++)
				for (int j = 0; j < GameState.bestPlaces[i].length; j++)
				{
					// bestPlaces holds -1 for a race never finished, which no branch counts: best
					// places {0, 0, 1, -1, 2} add 2, 1 and 1.
					if (GameState.bestPlaces[i][j] == 0)
						GameState.statCounts[0]++;
					else if (GameState.bestPlaces[i][j] == 1)
						GameState.statCounts[1]++;
					else if (GameState.bestPlaces[i][j] == 2)
						GameState.statCounts[2]++;
				}
			// Only bought cars (state 2) count, not cars merely for sale.
			for (int i = 0; i < GameState.carStates.length; i++)
				if (GameState.carStates[i] == 2)
					GameState.statCounts[3]++;
			// Items count once unlocked (1) or chosen (2).
			for (int i = 0; i < GameState.itemStates.length; i++)
				if (GameState.itemStates[i] != 0)
					GameState.statCounts[4]++;
			MenuScreens.swapBuffers();
			MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(296), 13, true, false);
			GameState.drawPanel(Layout.statsPanelX, Layout.statsPanelY, Layout.statsPanelWidth, Layout.statsPanelHeight, Layout.statsInnerX, Layout.statsInnerY, Layout.statsInnerWidth, Layout.statsInnerHeight, 0, 294843, 8974079);
			if (GameState.nameText != null)
			{
				// The Font style constants serve here only for their values, 1 for STYLE_BOLD, 0
				// for STYLE_PLAIN and 2 for STYLE_ITALIC, used as palette numbers.
				GameState.fontSheets[1].setPalette(Font.STYLE_BOLD);
				GameState.drawLabel(GameState.nameText, 1, Layout.statsNameX, Layout.statsNameY, 17);
			}
			GameState.graphics.setColor(16777215);
			GameState.graphics.fillRect(Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxWidth, Layout.statsBoxHeight);
			GameState.fontSheets[1].setPalette(Font.STYLE_PLAIN);
			// The rank title is row rank - 1 of rankTable; ranks past the table's end use its last
			// row.
			GameState.drawTextById(GameState.rankTable[Math.min(GameState.rank, GameState.rankTable.length) - 1][0], 1, Layout.statsLabelX, Layout.statsLabelY, 17, false);
			GameState.fontSheets[0].setPalette(Font.STYLE_BOLD);
			// totalStars runs to 200, as the "/200" label below shows, so half of it is the
			// completion percentage: 150 stars read 75%.
			GameState.drawLabel((GameState.totalStars() / 2) + "%", 0, Layout.statsPercentX, Layout.statsPercentY, 20);
			GameState.drawLabel(Resources.getString(309), 0, Layout.statsCompletedX, Layout.statsCompletedY, 20);
			GameState.fontSheets[0].setPalette(Font.STYLE_BOLD);
			int columnOffset = 0;
			// The first three counts fill row 1, then columnOffset resets so the two flag counts and the
			// level count fill row 2 in columns 0, 1 and 2.
			for (int i = 0; i < 5; i++)
			{
				String s = String.valueOf(GameState.statCounts[i]);
				if (i == 3)
					s += "/11";
				else if (i == 4)
					s += "/3";
				if (i < 3)
				{
					GameState.drawLabel(s, 0, Layout.statsColumnX + columnOffset, Layout.statsRow1Y, 17);
					columnOffset += Layout.statsColumnStep;
					if (i == 2)
						columnOffset = 0;
				}
				else
				{
					GameState.drawLabel(s, 0, Layout.statsColumnX + columnOffset, Layout.statsRow2Y, 17);
					columnOffset += Layout.statsColumnStep;
				}
			}
			// The unlocked count goes in the third column of row 2, columnOffset having moved on
			// twice for the car and item counts.
			GameState.drawLabel(GameState.countUnlocked() + "/21", 0, Layout.statsColumnX + columnOffset, Layout.statsRow2Y, 17);
			// Three copies of frame 3, each shifted further left and down by scaled amounts, make
			// a stacked icon.
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - 3, Layout.statsIconRowY, 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - (int)(Layout.scaleX * 4.0f), Layout.statsIconRowY + (int)(Layout.scaleY * 2.0f), 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - (int)(Layout.scaleX * 8.0f), Layout.statsIconRowY + (int)(Layout.scaleY * 4.0f), 0);
			GameState.fontSheets[0].setPalette(Font.STYLE_ITALIC);
			GameState.drawLabel(formatMoney(GameState.money), 0, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsRow3Y, 17);
			GameState.fontSheets[0].setPalette(Font.STYLE_BOLD);
			GameState.drawLabel(GameState.totalStars() + "/200", 0, Layout.statsColumnX, Layout.statsRow3Y, 17);
			GameState.drawLabel(GameState.countPlayedRaces() + "/40", 0, 120 - (Layout.statsTitleWidth >> 1), Layout.statsRow3Y, 17);
			GameState.fontSheets[1].setPalette(Font.STYLE_PLAIN);
			GameState.drawLabel("$$$", 1, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsRow4Y, 17);
			GameState.sprites[46].drawFrame(GameState.graphics, 4, Layout.statsColumnX, Layout.statsIconRow2Y, 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 5, 120, Layout.statsIconRow2Y, 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 6, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsIconRow2Y, 0);
			GameState.sprites[30].drawFrame(GameState.graphics, 5, Layout.statsColumnX + Layout.statsIconOffsetX, Layout.statsIconRow3Y, 0);
			GameState.sprites[30].drawFrame(GameState.graphics, 10, 120 + Layout.statsIconOffsetX, Layout.statsIconRow3Y, 0);
			GameState.sprites[30].drawFrame(GameState.graphics, 12, Layout.statsColumnX + 2 * Layout.statsColumnStep + Layout.statsIconOffsetX, Layout.statsIconRow3Y, 0);
			GameState.drawCurve(120 - Layout.statsTitleWidth, Layout.statsTitleY, 15, 0, 3);
			MenuScreens.restoreBuffer();
			MenuScreens.drawBufferImage();
		}
		// Back plays sound 15 and returns; nothing here is saved.
		if (GameState.keyState[19] == 1)
		{
			if (GameState.hasSound)
				GameState.playSoundByRank(15, 0, 1);
			MenuScreens.goBack();
		}
	}

	/**
	 * Runs the name entry screen, where the number keys cycle through the letters
	 * of their row of the name table.
	 */
	private static void updateNameEntry()
	{
		if (GameState.enteringState)
		{
			GameState.letterRow = -1;
			GameState.letterColumn = -1;
			GameState.nameCooldown = 0;
			// A name already entered skips the screen: coming from the main menu (16) it goes on
			// as the confirm below would, otherwise it steps back.
			if ((GameState.nameText != null) && (GameState.nameText.length() > 0))
			{
				if (GameState.previousState == 16)
				{
					if (GameState.frameActive)
						GameState.setState(60);
					else
						MenuScreens.openMenuItem(0);
				}
				else
					MenuScreens.goBack();
				return;
			}
			// Otherwise entry starts from an empty name and the static art is drawn once into the
			// buffer.
			GameState.nameText = new String();
			MenuScreens.swapBuffers();
			GameState.iconSheet.drawFrame(GameState.graphics, 2, Layout.nameTableX, Layout.nameTableY, 0);
			GameState.frameSprite.drawFrame(GameState.graphics, 1, Layout.nameTableAltX, Layout.nameTableAltY, 0);
			MenuScreens.drawOverlay();
			GameState.drawPanel(Layout.namePanelX, Layout.namePanelY, Layout.namePanelWidth, Layout.namePanelHeight, Layout.nameInnerX, Layout.nameInnerY, Layout.nameInnerWidth, Layout.nameInnerHeight, 0, 294843, 8974079);
			GameState.fontSheets[1].setPalette(Font.STYLE_BOLD);
			GameState.drawTextBlock(GameState.wrapText(Resources.getString(311), 1, 240 - (int)(Layout.scaleX * 10.0f)), 1, Layout.namePromptX, Layout.namePromptY, 3);
			GameState.graphics.setColor(16777215);
			GameState.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxWidth, Layout.nameBoxHeight);
			GameState.fontSheets[1].setPalette(Font.STYLE_BOLD);
			String s = 
				Resources.getString(451);
			GameState.drawTextBlock(GameState.wrapText(s, 1, Layout.namePanelWidth - (int)(Layout.scaleX * 5.0f)), 1, Layout.nameLabelX, Layout.nameLabelY, Graphics.HCENTER | Graphics.VCENTER);
			MenuScreens.restoreBuffer();
		}
		MenuScreens.drawBufferImage();
		// The name is centred by its measured width, which measureString leaves in
		// SpriteSheet.lastWidth, then shifted by nameTextOffsetX.
		if (GameState.nameText.length() > 0)
		{
			GameState.fontSheets[1].measureString(GameState.nameText, 0, GameState.nameText.length());
			GameState.fontSheets[1].setPalette(Font.STYLE_PLAIN);
			int nameX = ((240 - SpriteSheet.lastWidth) >> 1) + Layout.nameTextOffsetX;
			String s = GameState.nameText.substring(0, GameState.nameText.length() - 1);
			// While a letter is still being cycled (nameCooldown above 0) the last letter blinks:
			// for five frames out of ten only the name without it is drawn.
			if ((GameState.nameCooldown > 0) && ((GameState.frameCounter % 10) < 5))
			{
				if (s.length() > 0)
					GameState.drawLabel(s, 1, nameX, Layout.nameTextY, 20);
			}
			else
				GameState.drawLabel(GameState.nameText, 1, nameX, Layout.nameTextY, 20);
		}
		// The cursor blinks while there is room for another letter, five at most, or while a
		// letter is being cycled.
		if (((GameState.nameText.length() < 5) || (GameState.nameCooldown > 0)) && ((GameState.frameCounter % 10) < 5))
		{
			GameState.fontSheets[1].measureString(GameState.nameText, 0, GameState.nameText.length());
			int nameWidth = SpriteSheet.lastWidth;
			int nameCursorX = 240;
			// The cursor goes right after the centred name; while cycling it moves back by the
			// average letter width to sit under the last letter, 10 pixels for a 40-pixel name of
			// four letters. An empty name puts it at x 120 with anchor 17.
			nameCursorX = ((nameCursorX - nameWidth) >> 1) + nameWidth;
			if (GameState.nameCooldown > 0)
				nameCursorX -= nameWidth / GameState.nameText.length();
			int cursorAnchor = 20;
			if (nameWidth <= 0)
			{
				nameCursorX = 120;
				cursorAnchor = 17;
			}
			GameState.fontSheets[1].setPalette(Font.STYLE_PLAIN);

			GameState.drawLabel("_", 1, nameCursorX, Layout.nameTextY + 3, cursorAnchor);
		}
		// The right soft key appears only once the name has a letter.
		GameState.drawButtons(Resources.getString(2), (GameState.nameText.length() > 0) ? Resources.getString(1) : null);
		// The cooldown counts frames: the same key pressed again within 27 frames of the last
		// letter changes that letter instead of adding a new one.
		if (GameState.nameCooldown > 0)
			GameState.nameCooldown--;
		// Key 18 confirms a non-empty name; a failed save is ignored and the screen still moves
		// on, to state 60 when frameActive is set or to menu item 0 otherwise.
		if ((GameState.keyState[18] == 1) && (GameState.nameText.length() > 0))
		{
			try
			{
				GameState.saveState();
			}
			catch (Exception _e)
			{
			}
			if (GameState.frameActive)
				GameState.setState(60);
			else
				MenuScreens.openMenuItem(0);
		}
		// Keys 2 to 10 stand for letter rows 0 to 8 of keyLetters; only the first one pressed is
		// handled per frame.
		for (int i = 0; i < 9; i++)
			if (GameState.keyState[i + 2] == 1)
			{
				try
				{
					// The key click (sound 14) plays only when nothing is on channel 1; any sound
					// failure is ignored.
					if (!Resources.isPlaying(1) && GameState.hasSound)
						Resources.playSound(14, 0, 1);
				}
				catch (Exception _e)
				{
				}
				// Same key within the cooldown: the column steps on, wrapping at the row's length,
				// and the last letter is removed so the next one replaces it. With a row "ABC",
				// three quick presses give A, then B, then C.
				if ((i == GameState.letterRow) && (GameState.nameCooldown > 0))
				{
					GameState.letterColumn = (GameState.letterColumn + 1) % GameState.keyLetters[GameState.letterRow].length;
					GameState.nameText = GameState.nameText.substring(0, GameState.nameText.length() - 1);
				}
				else if (GameState.nameText.length() < 5)
				{
					// A different key starts a new letter at column 0, but only while the name is
					// below five letters; at five the key adds nothing.
					GameState.letterRow = i;
					GameState.letterColumn = 0;
				}
				if (GameState.nameText.length() < 5)
				{
					// Each letter added restarts the 27-frame cooldown.
					GameState.nameText += GameState.keyLetters[GameState.letterRow][GameState.letterColumn];
					GameState.nameCooldown = 27;
				}
				break;
			}
		// When keyState[13] is negative and keyState[5] is not, the last letter is deleted and
		// cycling ends, so the next press starts a new letter.
		if ((GameState.keyState[13] < 0) && (GameState.keyState[5] >= 0))
			if (GameState.nameText.length() > 0)
			{
				GameState.nameText = GameState.nameText.substring(0, GameState.nameText.length() - 1);
				GameState.nameCooldown = 0;
			}
		if (GameState.keyState[19] == 1)
		{
			// A sound on channel 0 whose priority is at least that of sound 15 is stopped so the
			// back sound can play; one of lower priority keeps playing and no back sound is heard.
			if (Resources.isPlaying(0) && (GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[15]))
				Resources.stopSound(0);
			if (!Resources.isPlaying(0) && GameState.hasSound)
				Resources.playSound(15, 0, 1);
			MenuScreens.goBack();
			// Leaving by back drops the name, so the screen asks again next time.
			GameState.nameText = null;
		}
	}

	/**
	 * The car's speed for the HUD from its fixed-point metres per second: km/h with metric units,
	 * else mph.
	 */
	static String formatSpeed(int speed)
	{
		// speed is in 12-bit fixed point: * 36 / 10 turns metres per second into km/h and >> 12
		// drops the fraction. 30 m/s is 122880, giving 442368 >> 12 = 108 km/h, or 108 * 1000 /
		// 1609 = 67 mph.
		int kmh = (speed * 36 / 10) >> 12;
		return String.valueOf(GameState.useMetric ? kmh : kmh * 1000 / 1609);
	}

	/**
	 * Formats a time in milliseconds from minute, second and fraction parts chosen
	 * by the bits of formatMask; 0 gives the raw value.
	 */
	public static String formatTime(long millis, int formatMask)
	{
		// For 125430 ms: wholeMinutes 2, secondsPart 5, totalSeconds 125, millisPart 430, centisPart 43, tenthsPart 4.
		int wholeMinutes = (int)(millis / 60000);
		int secondsPart = (int)((millis % 60000) / 1000);
		int totalSeconds = (int)(millis / 1000);
		int totalCentis = (int)millis / 10;
		int totalTenths = (int)millis / 100;
		int millisPart = (int)(millis % 1000);
		int centisPart = millisPart / 10;
		int tenthsPart = millisPart / 100;
		String s = "";
		// A mask of 0 gives the raw millisecond count.
		if (formatMask == 0)
			s += millis;
		else
		{
			// Bit 1 writes the whole minutes, padded to two digits; 125 minutes would show three
			// digits.
			if ((formatMask & 1) != 0)
				s = ((wholeMinutes < 10)?"0":"") + wholeMinutes;
			// Bit 2 adds ":ss" after the minutes, or on its own replaces the text with the whole
			// seconds, 125 for the example.
			if ((formatMask & 2) != 0)
				if ((formatMask & 1) != 0)
					s += ":" + (((secondsPart < 10)?"0":"") + secondsPart);
				else
					s = "" + totalSeconds;
			// The fraction bits exclude each other, 4 winning over 8 and 8 over 16: mask 7 gives
			// "02:05.430", mask 11 "02:05.43" and mask 19 "02:05.4". Without bit 2 they replace
			// the text with the whole count in that unit, so mask 8 alone gives "12543".
			if ((formatMask & 4) != 0)
			{
				if ((formatMask & 2) != 0)
					s += "." + (((millisPart < 10)?"00":(millisPart < 100)?"0":"") + millisPart);
				else
					s = "" + millis;
			}
			else if ((formatMask & 8) != 0)
			{
				if ((formatMask & 2) != 0)
					s += "." + (((centisPart < 10)?"0":"") + centisPart);
				else
					s = "" + totalCentis;
			}
			else if ((formatMask & 16) != 0)
				if ((formatMask & 2) != 0)
					s += "." + tenthsPart;
				else
					s = "" + totalTenths;
		}
		return s;
	}

	/**
	 * Shows a message made from two text ids; a negative id stands for no text.
	 */
	static void drawSoftKeyLabels(int leftTextId, int rightTextId, int z1)
	{
		try
		{
			// A negative id is passed to drawButtons as null; any exception while the labels are
			// looked up or drawn is swallowed.
			GameState.drawButtons((leftTextId < 0)?null:Resources.getString(leftTextId), (rightTextId < 0)?null:Resources.getString(rightTextId));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 *	Adds the step for the current stage and slot to the running score,
	 *	caps it at the target and unlocks the entries whose thresholds are reached.
	 */
	private static void advanceScore()
	{
		// scoreStep and bonusStep are cleared first, so a score past the cap leaves both at 0 for
		// whatever reads them afterwards.
		int startScore = GameState.scoreSoFar;
		GameState.scoreStep = 0;
		GameState.bonusStep = 0;
		// careerScoreLevels[29] is the cap; a score that has reached it gains nothing more here
		// and unlocks nothing more.
		if (startScore < GameState.careerScoreLevels[29])
		{
			// Race type 5 scores only first place, other types the first three places, from
			// placeScoreSteps indexed by race type and place.
			if (GameState.currentRaceType == 5)
			{
				if (GameState.placeOrTier == 0)
					GameState.scoreStep = GameState.placeScoreSteps[GameState.currentRaceType][GameState.placeOrTier];
			}
			else
				if (GameState.placeOrTier < 3)
					GameState.scoreStep = GameState.placeScoreSteps[GameState.currentRaceType][GameState.placeOrTier];
			// The bonus is a fifth of the base step before power-ups, so a step of 50 gives 10
			// whatever objectiveBonus adds.
			if (GameState.raceChoices[4] == 2)
				GameState.bonusStep = GameState.scoreStep / 5;
			// Each objective met during the race (objectivesMet 1, set by state 49) adds 10.
			int objectiveBonus = 0;
			if (GameState.objectivesMet[0] == 1)
				objectiveBonus += 10;
			if (GameState.objectivesMet[1] == 1)
				objectiveBonus += 10;
			GameState.scoreStep += objectiveBonus;
			// Example: score 900, step 50, both objectives met and item 2 equipped give 900 + 70 +
			// 10 = 980. Crossing the cap counts one more levelsCleared and holds the score at the
			// cap.
			GameState.scoreSoFar += GameState.scoreStep;
			if ((GameState.scoreSoFar += GameState.bonusStep) >= GameState.careerScoreLevels[29])
			{
				GameState.levelsCleared++;
				GameState.scoreSoFar = GameState.careerScoreLevels[29];
			}
			// Every race still locked whose unlock score is now reached becomes 1 and is queued on
			// page 1 as cup << 16 plus race; the first race of a cup also queues the cup itself on
			// page 0.
			for (int unlockCup = 0; unlockCup < GameState.raceStates.length; unlockCup++)
				for (int unlockRace = 0; unlockRace < GameState.raceStates[unlockCup].length; unlockRace++)
					if ((GameState.scoreSoFar >= GameState.raceUnlockScores[unlockCup][unlockRace]) && (GameState.raceStates[unlockCup][unlockRace] == 0))
					{
						GameState.raceStates[unlockCup][unlockRace] = 1;
						addEntry(1, (unlockCup << 16) + unlockRace);
						if (unlockRace == 0)
							addEntry(0, unlockCup);
					}
		}
	}

	/**
	 * Unlocks every locked item whose points requirement (items column 3) GameState.points has
	 * reached, queues it on unlock page 4 and counts it in levelsCleared. Items already unlocked
	 * or chosen are left as they are.
	 */
	private static void checkItemUnlocks()
	{
		for (int i = 0; i < GameState.itemStates.length; i++)
		{
			if ((GameState.itemStates[i] == 0) && (GameState.points >= GameState.items[i][3]))
			{
				GameState.itemStates[i] = 1;
				addEntry(4, i);
				GameState.levelsCleared++;
			}
		}
	}

	/**
	 * Sends the game back to the career after the unlock pages, rebuilding the menu stack by hand:
	 * depth 3 over rows 0, 14 and 15, the career row current, state 25 with the cup just raced
	 * selected. openMenuItem(0) then does what drawSelection does when a cup is confirmed.
	 */
	private static void returnToCareerMenu()
	{
		// The pages shown are done with, so the next race's unlocks start a new set at page 0; the
		// key that closed them is not seen again by the race list as its confirm.
		GameState.unlockPages = null;
		GameState.unlockPage = 0;
		GameState.clearKeys();
		MenuScreens.resetMenuTo(3);
		GameState.activeIndex = 3;
		GameState.menuStack[0] = 0;
		GameState.menuStack[1] = 14;
		GameState.menuStack[2] = 15;
		GameState.currentMenu = GameState.careerMenuRow;
		GameState.setState(25);
		GameState.selectedRows[GameState.activeIndex] = GameState.raceChoices[1];
		MenuScreens.openMenuItem(0);
	}

    /**
     * Selection screen with two modes: 0 is the career cup list (state 25), 1 the arcade
     * collections (state 61). dirtyFlags one level deeper (activeIndex + 1) asks for a full
     * rebuild of the background, while dirtyFlags[activeIndex] marks a changed selection for the
     * touch indicator. cupTable rows hold the cup name text in column 1, the tracks of its five
     * races in columns 2 to 6 and their race types in columns 7 to 11.
     */
    static void drawSelection(int mode) {
        // The arcade lock table is rebuilt on entry: every entry starts locked, then each unlocked
        // race of each cup opens the arcade entry named in column 14 of its track. The scan stops
        // at the first cup whose race 0 is still locked.
        if (GameState.enteringState && mode == 1) {
            for (int i = 0; i < GameState.arcadeTrackTable.length; ++i) {
                GameState.arcadeEntryLocked[i] = true;
            }
            int i = 0;
            while (i < GameState.raceStates.length && GameState.raceStates[i][0] != 0) {
                for (int slot = 0; slot < GameState.raceStates[i].length; ++slot) {
                    if (GameState.raceStates[i][slot] != 0) {
                        GameState.arcadeEntryLocked[GameState.trackTable[GameState.cupTable[i][slot + 2]][14]] = false;
                    }
                }
                ++i;
            }
        }
        if (GameState.enteringState || GameState.dirtyFlags[GameState.activeIndex + 1]) {
            if (mode == 0) {
                if (GameState.enteringState) {
                    GameState.dirtyFlags[GameState.activeIndex] = true;
                    // Back from a cup's race list (26) the cursor returns to that cup; otherwise
                    // it starts on GameState.currentChapter(), which also becomes raceChoices[1].
                    if (GameState.previousState == 26) {
                        GameState.selectedRows[GameState.activeIndex] = GameState.raceChoices[1];
                    } else {
                        GameState.selectedRows[GameState.activeIndex] = GameState.currentChapter();
                        GameState.raceChoices[1] = (byte) GameState.selectedRows[GameState.activeIndex];
                    }
                }
                MenuScreens.swapBuffers();
                MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(467), 13, true, true);
                GameState.drawPanel(Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH, Layout.panelInnerX, Layout.panelInnerY, Layout.panelInnerW, Layout.panelInnerH, 8974079, 294843, 8974079);
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillRect(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH);
                GameState.graphics.setColor(8982912);
                // Five narrower strips step leftward from the bar, 10 pixels and then 5 each, in
                // other colours.
                GameState.graphics.fillRect(Layout.barX, Layout.barY, Layout.barW, Layout.barH);
                GameState.graphics.setColor(8134024);
                GameState.graphics.fillRect(Layout.barX - 10, Layout.barY, 10, Layout.barH);
                GameState.graphics.setColor(6239893);
                GameState.graphics.fillRect(Layout.barX - 15, Layout.barY, 5, Layout.barH);
                GameState.graphics.setColor(5194909);
                GameState.graphics.fillRect(Layout.barX - 20, Layout.barY, 5, Layout.barH);
                GameState.graphics.setColor(2713264);
                GameState.graphics.fillRect(Layout.barX - 25, Layout.barY, 5, Layout.barH);
                GameState.graphics.setColor(427457);
                GameState.graphics.fillRect(Layout.barX - 30, Layout.barY, 5, Layout.barH);
                int i = 0;
                // One tab per cup; the selected cup's tab uses frame 4 and the others frame 15.
                while (i < GameState.cupCount) {
                    GameState.sprites[30].drawFrame(GameState.graphics, i == GameState.selectedRows[GameState.activeIndex] ? 4 : 15, Layout.tabX + Layout.tabSpacing * i, Layout.tabY, 0);
                    ++i;
                }
                // The top row holds races 0 to 2 and the bottom row races 3 and 4, moved half a
                // slot right. An unlocked race gets a frame in its race type's colours
                // (raceTypeTable columns 4 and 3); a locked one a plain frame and lock frame 25
                // over its portrait.
                for (int slot = 0; slot < 3; ++slot) {
                    if (GameState.raceStates[GameState.selectedRows[GameState.activeIndex]][slot] != 0) {
                        GameState.drawPanel(Layout.slotX + Layout.slotSpacing * slot - 2, Layout.slotY - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, GameState.raceTypeTable[GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][slot + 7]][4], GameState.raceTypeTable[GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][slot + 7]][3], 0);
                    } else {
                        GameState.drawPanel(Layout.slotX + Layout.slotSpacing * slot - 2, Layout.slotY - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    // The portrait frame comes from trackTable column 2 and the race type icon
                    // from raceTypeTable column 1.
                    GameState.portraitSprite.drawFrame(GameState.graphics, GameState.trackTable[GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][slot + 2]][2], Layout.slotX + Layout.slotSpacing * slot, Layout.slotY, 0);
                    GameState.sprites[31].setPalette(1);
                    GameState.sprites[31].drawFrame(GameState.graphics, GameState.raceTypeTable[GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][slot + 7]][1], Layout.slotX + Layout.slotSpacing * slot + Layout.gradeOffsetX, Layout.slotY - (Layout.slotRowHeight >> 2) + (int) (Layout.scaleY * 7.0f), 0);
                    if (GameState.raceStates[GameState.selectedRows[GameState.activeIndex]][slot] == 0) {
                        GameState.sprites[31].setPalette(1);
                        GameState.sprites[31].drawFrame(GameState.graphics, 25, Layout.slotX + Layout.slotSpacing * slot + Layout.gradeOffsetX, Layout.slotY, 0);
                    }
                }
                for (int slot = 0; slot < 2; ++slot) {
                    if (GameState.raceStates[GameState.selectedRows[GameState.activeIndex]][slot + 3] != 0) {
                        GameState.drawPanel(Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, GameState.raceTypeTable[GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][slot + 10]][4], GameState.raceTypeTable[GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][slot + 10]][3], 0);
                    } else {
                        GameState.drawPanel(Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    GameState.portraitSprite.drawFrame(GameState.graphics, GameState.trackTable[GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][slot + 5]][2], Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1), Layout.slotY + Layout.slotRowHeight, 0);
                    GameState.sprites[31].setPalette(1);
                    GameState.sprites[31].drawFrame(GameState.graphics, GameState.raceTypeTable[GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][slot + 10]][1], Layout.slotX + Layout.slotSpacing * slot + Layout.slotSpacing * 7 / 8, Layout.slotY + Layout.slotRowHeight + (int) Layout.scaleY, 0);
                    if (GameState.raceStates[GameState.selectedRows[GameState.activeIndex]][slot + 3] == 0) {
                        GameState.sprites[31].setPalette(1);
                        GameState.sprites[31].drawFrame(GameState.graphics, 25, Layout.slotX + Layout.slotSpacing * slot + Layout.slotSpacing, Layout.slotY + Layout.slotRowHeight, 0);
                    }
                }
                GameState.fontSheets[1].setPalette(0);
                GameState.drawTextById(GameState.cupTable[GameState.selectedRows[GameState.activeIndex]][1], 1, 120, Layout.nameY, 17, false);
            } else if (mode == 1) {
                // The collection list opens on lastCollection, the last open collection
                // highlighted.
                if (GameState.enteringState) {
                    GameState.dirtyFlags[GameState.activeIndex] = true;
                    GameState.selectedRows[GameState.activeIndex] = GameState.lastCollection;
                }
                MenuScreens.swapBuffers();
                MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(308), 4, true, true);
                // The collection panel is moved and widened by scaled amounts from the cup panel's
                // layout.
                int shiftX = (int) (Layout.scaleX * 10.0f);
                int shiftY = (int) (Layout.scaleY * 14.0f);
                int growW = (int) (Layout.scaleX * 18.0f);
                GameState.drawPanel(Layout.panelX - shiftX, Layout.panelY + shiftY, Layout.panelW + growW, Layout.panelH, 0, 0, 0, 0, 8974079, 294843, 8974079);
                GameState.sprites[30].drawFrame(GameState.graphics, 14, Layout.panelX, Layout.panelY, 0);
            }
            boolean showLocked = false;
            // A cup shows as locked while its first race is; a collection uses the table built on
            // entry.
            if (mode == 0) {
                showLocked = GameState.raceStates[GameState.selectedRows[GameState.activeIndex]][0] == 0;
            } else if (mode == 1) {
                showLocked = GameState.arcadeEntryLocked[GameState.selectedRows[GameState.activeIndex]];
            }
            if (showLocked) {
                if (mode == 0) {
                    GameState.fontSheets[1].setPalette(0);
                    // A locked cup shows text 377, its iconSheet picture, and text 393 with
                    // raceUnlockScores[cup][0], the score advanceScore compares before unlocking
                    // the cup's first race.
                    GameState.drawLabel(Resources.getString(377), 1, Layout.lockedTextX, Layout.lockedTextY, 17);
                    GameState.iconSheet.drawFrame(GameState.graphics, GameState.selectedRows[GameState.activeIndex], 180, 90, 0);
                    GameState.fontSheets[0].setPalette(1);
                    GameState.drawLabel(new StringBuffer().append(Resources.getString(393)).append(GameState.formatNumber(GameState.raceUnlockScores[GameState.selectedRows[GameState.activeIndex]][0])).toString(), 0, Layout.infoX, Layout.infoY, 17);
                } else if (mode == 1) {
                    int textShift = (int) (Layout.scaleY * 13.0f);
                    GameState.fontSheets[1].setPalette(0);
                    GameState.drawLabel(Resources.getString(377), 1, Layout.infoX, Layout.infoY + textShift + Layout.infoOffsetY, 17);
                    GameState.portraitSprite.drawFrame(GameState.graphics, GameState.arcadeTrackTable[GameState.selectedRows[GameState.activeIndex]][4], 120, 170 + Layout.iconOffsetY, 0);
                }
            } else if (mode == 0) {
                GameState.iconSheet.drawFrame(GameState.graphics, GameState.selectedRows[GameState.activeIndex], Layout.portraitX, Layout.portraitY, 0);
                // The percentage takes levelStars out of 25: 10 stars show 40%.
                int percent = GameState.levelStars(GameState.selectedRows[GameState.activeIndex]) * 100 / 25;
                GameState.fontSheets[0].setPalette(1);
                GameState.drawLabel(new StringBuffer().append(percent).append("%").toString(), 0, 120, Layout.barY, 17);
            } else if (mode == 1) {
                int textShift = (int) (Layout.scaleY * 13.0f);
                GameState.fontSheets[1].setPalette(0);
                GameState.drawTextById(GameState.arcadeTrackTable[GameState.selectedRows[GameState.activeIndex]][1], 1, Layout.infoX, Layout.infoY + textShift + Layout.infoOffsetY, 17, false);
                GameState.portraitSprite.drawFrame(GameState.graphics, GameState.arcadeTrackTable[GameState.selectedRows[GameState.activeIndex]][4], 120, 170 + Layout.iconOffsetY, 0);
            }
            if (mode == 0) {
                MenuScreens.restoreBuffer();
            } else if (mode == 1) {
                MenuScreens.restoreBuffer();
            }
            // The rebuild request is used up; the buffer now holds this selection's art.
            GameState.dirtyFlags[GameState.activeIndex + 1] = false;
        }
        // The touch indicator for row r uses frame 4r + 7, the base frame of that row's icon in
        // the strip drawn below: row 2 gives 15.
        if (GameState.dirtyFlags[GameState.activeIndex]) {
            GameState.indicatorFrame = (GameState.selectedRows[GameState.activeIndex] << 2) + 7;
        }
        GameState.dirtyFlags[GameState.activeIndex] = false;
        MenuScreens.drawBufferImage();

        // Without touch only the two arrows are drawn. With touch a strip of collection icons is
        // drawn too, each from its base frame plus 2 when open or plus 3 when locked, and the
        // selected one animated over two frames.
        if (!GameState.isTouch) {
            drawArrowButton(false, Layout.leftArrowX, Layout.arrowY + Layout.arrowOffsetY, true);
            drawArrowButton(true, Layout.rightArrowX, Layout.arrowY + Layout.arrowOffsetY, true);
        } else if (GameState.isTouch) {
            int iconX = (int) (Layout.scaleX * 23.0f);
            int iconY = (int) (Layout.scaleY * 29.0f);
            int frame = 7;
            for (int i = 0; i < GameState.arcadeTrackTable.length; ++i) {
                boolean locked;
                if (locked = GameState.arcadeEntryLocked[i]) {
                    GameState.sprites[30].drawAnimFrame(GameState.graphics, frame + 3, 0, iconX, iconY, 0);
                } else {
                    GameState.sprites[30].drawAnimFrame(GameState.graphics, frame + 2, 0, iconX, iconY, 0);
                }
                frame += 4;
            }
            if (GameState.arcadeEntryLocked[GameState.selectedRows[GameState.activeIndex]]) {
                GameState.sprites[30].drawAnimFrame(GameState.graphics, GameState.indicatorFrame + 1, GameState.frameCounter % 2, iconX, iconY, 0);
            } else {
                GameState.sprites[30].drawAnimFrame(GameState.graphics, GameState.indicatorFrame, GameState.frameCounter % 2, iconX, iconY, 0);
            }
            int offsetY = Layout.touchArrowOffsetY;
            int offsetX = Layout.touchArrowOffsetX;
            drawArrowButton(false, Layout.leftArrowX + offsetX, Layout.arrowY + Layout.arrowOffsetY + offsetY, true);
            drawArrowButton(true, Layout.rightArrowX - offsetX, Layout.arrowY + Layout.arrowOffsetY + offsetY, true);
        }
        // status means unlocked in mode 0 but locked in mode 1; mode 1 also stores the selection
        // in lastCollection, or 0 when it is locked.
        boolean status = false;
        if (mode == 0) {
            status = GameState.raceStates[GameState.selectedRows[GameState.activeIndex]][0] != 0;
        } else if (mode == 1) {
            status = GameState.arcadeEntryLocked[GameState.selectedRows[GameState.activeIndex]];
            if (status) {
                GameState.lastCollection = 0;
            } else {
                GameState.lastCollection = (byte) GameState.selectedRows[GameState.activeIndex];
            }
        }
        if (mode == 0) {
            // A confirm opens item 0 only for an unlocked cup or collection, after storing it in
            // raceChoices[1].
            if (GameState.handleListKeys(GameState.activeIndex, GameState.cupTable.length, 13, 14, true) && status) {
                GameState.raceChoices[1] = (byte) GameState.selectedRows[GameState.activeIndex];
                MenuScreens.openMenuItem(0);
            }
        } else if (mode == 1 && GameState.handleListKeys(GameState.activeIndex, GameState.arcadeTrackTable.length, 13, 14, true) && !status) {
            GameState.raceChoices[1] = (byte) GameState.selectedRows[GameState.activeIndex];
            MenuScreens.openMenuItem(0);
        }
        // A released left or right key, which moved the selection above, forces a full redraw
        // next frame.
        if (GameState.keyState[13] < 0 || GameState.keyState[5] < 0 || GameState.keyState[14] < 0 || GameState.keyState[7] < 0) {
            GameState.dirtyFlags[GameState.activeIndex + 1] = true;
            System.gc();
        }
        if (GameState.keyState[19] == 1) {
            if (GameState.hasSound) {
                GameState.playSoundByRank(15, 0, 1);
            }
            MenuScreens.goBack();
        }
    }

    /**
     * State 39 shows the unlocks queued by addEntry, one page per kind: 0 cups, 1 races, 2 cars, 3
     * parts and 4 items, one entry at a time with scroll arrows. Empty pages are skipped, and past
     * page 4 the game goes to the ending (55) when all 200 stars are held, or back to the career.
     */
    private static void drawPages() {
        // The frame and panel go into the buffer once per entry or resume, and the unlock sound is
        // armed for the first entry drawn.
        if (GameState.unlockPages != null && (GameState.enteringState || GameState.justResumed)) {
            MenuScreens.swapBuffers();
            MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(396), 13, true, false);
            GameState.drawPanel(Layout.unlockPanelX, Layout.unlockPanelY, Layout.unlockPanelW, Layout.unlockPanelH, 0, 0, 0, 0, 8974079, 294843, 0);
            MenuScreens.restoreBuffer();
            GameState.playUnlockSound = true;
        }
        // Nothing unlocked: the pages are skipped entirely.
        if (GameState.unlockPages == null) {
            if (GameState.totalStars() == 200) {
                GameState.setState(55);
            } else {
                returnToCareerMenu();
            }
            return;
        }
        // An empty page is passed over with its scroll reset, one page per frame, until page 4
        // ends the screen.
        if (GameState.unlockPages[GameState.unlockPage] == null) {
            if (GameState.unlockPage == 4) {
                if (GameState.totalStars() == 200) {
                    GameState.setState(55);
                } else {
                    returnToCareerMenu();
                }
            } else {
                ++GameState.unlockPage;
                GameState.unlockScroll = 0;
            }
            return;
        }
        MenuScreens.drawBufferImage();
        String title = null;
        String detail = null;
        int textX = 0;
        int textY = 0;
        int textAnchor = 0;
        int spriteIndex = 0;
        int frame = 0;
        int iconX = 0;
        int iconY = 0;
        int shown = 0;
        int total = 0;
        GameState.fontSheets[1].setPalette(1);
        GameState.drawLabel(Resources.getString(397), 1, 120, Layout.unlockTitleY, 17);
        // Each page has its own subtitle, text 419 plus the page number, wrapped to
        // rewardWrapWidth.
        GameState.drawTextBlock(GameState.wrapText(Resources.getString(419 + GameState.unlockPage), 1, Layout.rewardWrapWidth), 1, 120, Layout.unlockSubtitleY, 17);
        if (GameState.unlockPage != 2 && GameState.unlockPage != 4) {
            // Pages 0, 1 and 3 get the highlight curve; pages 2 and 4 put their own art there.
            GameState.drawCurve(Layout.highlightX, Layout.highlightY, 0, 0, 0);
        }
        int i = 0;
        // The scan stops at the first -1, the free-slot marker addEntry fills new pages with.
        while (i < GameState.unlockPages[GameState.unlockPage].length && GameState.unlockPages[GameState.unlockPage][i] != -1) {
            // only the entry at the current scroll position is drawn
            if (i >= GameState.unlockScroll && i < GameState.unlockScroll + 1) {
                // each entry packs a category in the high 16 bits and an index in the low 16 bits
                int category = GameState.unlockPages[GameState.unlockPage][i] >> 16;
                int index = GameState.unlockPages[GameState.unlockPage][i] & '\uffff';
                // A page 0 entry is just a cup index, drawn with the cup name and its iconSheet
                // frame.
                if (GameState.unlockPage == 0) {
                    title = Resources.getString(GameState.cupTable[index][1]);
                    detail = "";
                    spriteIndex = 19;
                    frame = index + 0;
                    textX = 120;
                    textY = Layout.entryTextY;
                    textAnchor = 17;
                    iconX = 120;
                    iconY = Layout.entryPortraitY;
                } else if (GameState.unlockPage == 1) {
                    // A page 1 entry is cup and race as advanceScore packs them: the title is the
                    // race's track name, the detail its race type name, the picture the track's
                    // column 3 portrait.
                    title = Resources.getString(GameState.trackTable[GameState.cupTable[category][index + 2]][1]);
                    detail = Resources.getString(GameState.raceTypeTable[GameState.cupTable[category][index + 7]][0]);
                    textX = 120;
                    textY = Layout.itemTextY + shown * Layout.lineHeight;
                    textAnchor = 20;
                    spriteIndex = 26;
                    frame = GameState.trackTable[GameState.cupTable[category][index + 2]][3];
                    iconX = Layout.itemIconX;
                    iconY = textY + Layout.itemIconOffsetY;
                } else if (GameState.unlockPage == 2) {
                    String wrapped;
                    // Page 2 shows a car: its description (carTable column 3) is wrapped, the part
                    // before the first newline becomes the title and the rest the detail drawn on
                    // a second line.
                    wrapped = GameState.wrapText(Resources.getString(GameState.carTable[index][3]), 0, Layout.rewardWrapWidth);
                    int newline = wrapped.indexOf(10);
                    if (newline > -1) {
                        detail = wrapped.substring(wrapped.indexOf(10) + 1, wrapped.length());
                        title = wrapped.substring(0, wrapped.indexOf(10));
                    } else {
                        detail = "";
                        title = wrapped;
                    }
                    textX = Layout.rewardTextX;
                    textY = Layout.unlockNameY + Layout.secondLineOffset;
                    textAnchor = 17;
                    spriteIndex = GameState.carTable[index][2];
                    frame = 0;
                    iconX = 120;
                    iconY = Layout.highlightY;
                } else if (GameState.unlockPage == 3) {
                    // A page 3 entry is category and part as checkPartUnlocks packs them: the
                    // category name is the title and the part name the detail.
                    title = Resources.getString(GameState.menuLabels[category]);
                    detail = Resources.getString(GameState.partNameIds[category][index]);
                    textX = Layout.categoryTextX;
                    textY = Layout.categoryTextY + shown * Layout.lineHeight;
                    textAnchor = 20;
                    spriteIndex = 31;
                    frame = GameState.categoryIconFrames[category];
                    iconX = Layout.categoryIconX;
                    iconY = textY + Layout.categoryIconOffsetY;
                } else if (GameState.unlockPage == 4) {
                    // Page 4 shows an item with its sprite 64 pixels right of centre: a frame 80
                    // pixels wide gives 64 + 80 = 144.
                    title = Resources.getString(GameState.items[index][0]);
                    detail = "";
                    textX = 120;
                    textY = Layout.bonusTextY;
                    textAnchor = 17;
                    spriteIndex = GameState.items[index][1];
                    frame = 0;
                    iconX = 64 + (240 - GameState.sprites[spriteIndex].getFrameWidth(0) >> 1);
                    iconY = Layout.bonusIconY;
                }
                GameState.fontSheets[0].setPalette(1);
                GameState.fontSheets[0].setPalette(0);
                // The icon and text are clipped to the content area, the icons of pages 1 to 4
                // above the name box. The clip is restored to the full 240x320 screen after the
                // entry is drawn.
                GameLoop.setClipRect(0, 0, 240, Layout.contentClipH);
                if (GameState.unlockPage == 0) {
                    GameState.iconSheet.drawFrame(GameState.graphics, frame, iconX, iconY, 0);
                } else if (GameState.unlockPage == 1) {
                    GameLoop.setClipRect(0, 0, 240, Layout.iconClipH);
                    GameState.portraitSprite.drawFrame(GameState.graphics, frame, iconX, iconY, 0);
                } else if (GameState.unlockPage == 3) {
                    GameLoop.setClipRect(0, 0, 240, Layout.iconClipH);
                    GameState.sprites[spriteIndex].setPalette(1);
                    GameState.sprites[spriteIndex].drawFrame(GameState.graphics, frame, iconX, iconY, 0);
                } else {
                    GameLoop.setClipRect(0, 0, 240, Layout.iconClipH);
                    GameState.sprites[spriteIndex].drawFrame(GameState.graphics, frame, iconX, iconY, 0);
                }
                GameLoop.setClipRect(0, 0, 240, Layout.contentClipH);
                GameState.graphics.setColor(16777215);
                // A white box 21 pixels high goes behind the title; page 2 with a second line gets
                // a second box below it.
                GameState.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxW, 21);
                GameState.fontSheets[1].setPalette(0);
                GameState.drawLabel(title, 1, 120, Layout.unlockNameY, 17);
                if (GameState.unlockPage == 2 && detail.length() > 0) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY + Layout.secondLineOffset, Layout.nameBoxW, 21);
                    // A car's second line uses the large font (1); every other detail the small
                    // font (0).
                    GameState.drawLabel(detail, 1, textX, textY, textAnchor);
                } else {
                    GameState.drawLabel(detail, 0, textX, textY, textAnchor);
                }
                GameLoop.setClipRect(0, 0, 240, 320);
                ++shown;
            }
            ++total;
            ++i;
        }
        // The unlock sound plays once, on the first frame that draws an entry after entering.
        if (GameState.playUnlockSound && GameState.hasSound) {
            GameState.playSoundByRank(23, 0, 1);
            GameState.playUnlockSound = false;
        }
        // The up arrow (drawn with 2 as its last argument) shows when entries lie above, the down
        // arrow when more lie below.
        if (GameState.unlockScroll > 0) {
            GameState.sprites[44].drawFrame(GameState.graphics, 6, Layout.scrollArrowX, Layout.scrollUpY, 2);
        }
        if (GameState.unlockScroll + 1 < total) {
            GameState.sprites[44].drawFrame(GameState.graphics, 6, Layout.scrollArrowX, Layout.scrollDownY, 0);
        }
        // Keys 15, 18 and 6 go to the next page. On page 4 they leave: touch devices go to the
        // arcade selection (61) at depth 1 with menu row 27.
        if (GameState.keyState[15] == 1 || GameState.keyState[18] == 1 || GameState.keyState[6] == 1) {
            if (GameState.unlockPage == 4) {
                if (GameState.isTouch) {
                    GameState.setState(61);
                    GameState.activeIndex = 1;
                    GameState.currentMenu = 27;
                } else if (GameState.totalStars() == 200) {
                    GameState.setState(55);
                } else {
                    returnToCareerMenu();
                }
            } else {
                ++GameState.unlockPage;
                GameState.unlockScroll = 0;
            }
        }
        // Keys 11 and 3 scroll up one entry and 12 and 9 down one, within the entries counted this
        // frame.
        if (GameState.keyState[11] == 1 || GameState.keyState[3] == 1) {
            if (GameState.unlockScroll > 0) {
                --GameState.unlockScroll;
                return;
            }
        } else if ((GameState.keyState[12] == 1 || GameState.keyState[9] == 1) && GameState.unlockScroll + 1 < total) {
            ++GameState.unlockScroll;
        }
    }

    /**
     * Rerolls the five sparkle entries; state 49 calls it every race frame. Column 0 comes from
     * Resources.randomInt(0, 2048) and column 1 from Resources.randomInt(0, 50).
     */
    static final void randomizeTable() {
        for (int i = 0; i < 5; ++i) {
            GameState.sparkles[i][0] = Resources.randomInt(0, 2048);
            GameState.sparkles[i][1] = Resources.randomInt(0, 50);
        }
    }

    /**
     * Queues value on unlock page page for drawPages. The five pages are made on first use and
     * each page on its first entry, with ten slots set to -1, the marker for a free slot.
     */
    static void addEntry(int page, int value) {
        if (GameState.unlockPages == null) {
            GameState.unlockPages = new int[5][];
        }
        if (GameState.unlockPages[page] == null) {
            GameState.unlockPages[page] = new int[10];
            int i = 0;
            while (i < GameState.unlockPages[page].length) {
                GameState.unlockPages[page][i] = -1;
                ++i;
            }
        }
        // store the value in the first free slot; a full page ignores it
        int i = 0;
        while (i < GameState.unlockPages[page].length) {
            if (GameState.unlockPages[page][i] == -1) {
                // Values keep their arrival order; the same value queued twice is stored twice.
                GameState.unlockPages[page][i] = value;
                return;
            }
            ++i;
        }
    }

    /*
     * Purchase / equip screen. Shows the item stats, the colour swatches,
     * the price and lets the player buy or apply the selected item.
     */
    static void runPurchaseScreen() {
        // Serves states 27 and 63. selectedRows[activeIndex] is the car under the cursor and
        // selectedRows[activeIndex + 1] its colour; dirtyFlags at those two depths mark a changed
        // car and a changed colour. A car state of 0 is locked, 1 for sale and 2 bought.
        int item = GameState.selectedRows[GameState.activeIndex];
        if (GameState.enteringState) {
            // On entry the buy dialog is closed and the garage preview is reset to the parts of
            // the car in use.
            GameState.buyDialogShown = false;
            resetPreviewParts(GameState.raceChoices[0]);
        }

        if (GameState.enteringState || GameState.dirtyFlags[GameState.activeIndex] || GameState.redrawAfterPurchase) {
            // A purchase sets redrawAfterPurchase, so the next frame redraws the now-owned item with its
            // stats and swatches.
            if (GameState.redrawAfterPurchase) {
                GameState.redrawAfterPurchase = false;
            }
            if (GameState.enteringState) {
                // The screen opens on the car in use and its installed colour, with no slide
                // running.
                GameState.selectedRows[GameState.activeIndex] = GameState.raceChoices[0];
                GameState.selectedRows[GameState.activeIndex + 1] = GameState.carParts[GameState.selectedRows[GameState.activeIndex]][0];
                GameState.scrollOffset = 0;
                item = GameState.selectedRows[GameState.activeIndex];
            }

            int frame = 0;
            // Only a car that is not locked is shown in its chosen colour; a locked one uses
            // colour 0.
            if (GameState.carStates[GameState.selectedRows[GameState.activeIndex]] != 0) {
                frame = GameState.selectedRows[GameState.activeIndex + 1];
            }
            MenuScreens.ensureCarPalette(item, frame);
            MenuScreens.swapBuffers();

            // A redraw after entry is clipped to the area from infoTopY down, so the frame drawn
            // above it stays.
            if (!GameState.enteringState) {
                GameLoop.setClipRect(0, Layout.infoTopY, 240, 320 - Layout.infoTopY);
            } else {
                GameLoop.setClipRect(0, 0, 240, 320);
            }

            String headerText;
            // The title is text 310 when coming from screen 62 and text 307 otherwise.
            if (GameState.previousState == 62) {
                headerText = Resources.getString(310);
            } else {
                headerText = Resources.getString(307);
            }
            MenuScreens.drawScreenFrame(GameState.graphics, headerText, 5, true, true);

            GameLoop.setClipRect(0, 0, 240, 320);
            GameState.drawPanel(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH, Layout.frameInnerX, Layout.frameInnerY, Layout.frameInnerW, Layout.frameInnerH, 294843, 294843, 8974079);
            GameState.graphics.setColor(0xFFFFFF);
            GameState.drawPanel(Layout.statsX, Layout.infoTopY, Layout.statsW, Layout.statsH, 0, 0, 0, 0, 8974079, 0xFFFFFF, 0);
            short[] stats = GameState.carStats[GameState.selectedRows[GameState.activeIndex]];

            applyUpgrades(GameState.currentStats, GameState.carParts[item]);
            GameState.fontSheets[0].setPalette(1);

            // A locked car shows text 393 followed by carTable column 1 in place of its stats.
            if (GameState.carStates[item] == 0) {
                GameState.fontSheets[1].setPalette(0);
                GameState.drawTextBlock(GameState.wrapText(Resources.getString(393) + " " + GameState.carTable[item][1], 1, Layout.wrapWidth), 1, Layout.infoX, Layout.infoTopY + (Layout.statsH >> 1), 3);
            } else {
                int rowY = Layout.rowY;
                // Its stats use the same units and formats as the parts list: the distance unit
                // for row 0, tenths for row 2 and one decimal through the fixed-point helpers for
                // row 1.
                for (int row = 0; row < 4; row++) {
                    if (GameState.useMetric && row == 2) {
                        GameState.drawLabelFlagged(Resources.getString(361) + ":", 0, Layout.labelX, rowY, 24, false);
                    } else {
                        GameState.drawLabelFlagged(Resources.getString(StatLabels.labelIds[row]) + ":", 0, Layout.labelX, rowY, 24, false);
                    }

                    int value = statValue(stats[row], row + 1, GameState.currentStats);
                    if (row == 0) {
                        int unitId = 25;
                        int dist = value;
                        if (GameState.useMetric) {
                            unitId = 24;
                        } else {
                            dist = value * 1000 / 1609;
                        }
                        GameState.drawLabelFlagged(dist + " " + Resources.getString(unitId), 0, Layout.valueX, rowY, 20, false);
                    } else if (row == 2) {
                        String text = "" + value / 10 + "." + value % 10;
                        GameState.drawLabelFlagged(text + " " + Resources.getString(row + 24), 0, Layout.valueX, rowY, 20, false);
                    } else if (row == 1) {
                        String text = formatFixed(toFixed(value)).toString();
                        GameState.drawLabelFlagged(text + " " + Resources.getString(28), 0, Layout.valueX, rowY, 20, false);
                    } else {
                        GameState.drawLabelFlagged(value + " " + Resources.getString(row + 24), 0, Layout.valueX, rowY, 20, false);
                    }
                    rowY += Layout.rowGap;
                }
            }

            // The car's badge, frame carTable column 4 of sprite 45.
            GameState.sprites[45].drawFrame(GameState.graphics, GameState.carTable[GameState.selectedRows[GameState.activeIndex]][4], Layout.iconX, Layout.iconY, 0);

            GameState.fontSheets[1].setPalette(1);
            // A locked car gets text 377 underneath, an unlocked one its wrapped description.
            if (GameState.carStates[item] == 0) {
                GameState.drawTextById(377, 1, 120, Layout.buttonY, 17, false);
            } else {
                int descriptionTextId = GameState.carTable[GameState.selectedRows[GameState.activeIndex]][3];
                GameState.drawTextBlock(GameState.wrapText(Resources.getString(descriptionTextId), 1, 240), 1, 120, Layout.buttonY, 17);
            }

            GameState.dirtyFlags[GameState.activeIndex] = false;
            MenuScreens.restoreBuffer();
        }

        // The colour flag set by the previous frame's keys was acted on by the palette step that
        // frame, so it is cleared here.
        GameState.dirtyFlags[GameState.activeIndex + 1] = false;
        // After the background is painted, the right soft key shows for an unlocked car only when
        // picking it would change something: another car, another colour, or a screen not opened
        // from 22.
        MenuScreens.drawBufferImage();

        // Soft key hints.
        drawSoftKeyLabels(GameState.buyDialogShown ? -1 : 2, (GameState.carStates[item] != 0 && (GameState.raceChoices[0] != (byte) GameState.selectedRows[GameState.activeIndex] || GameState.carParts[GameState.raceChoices[0]][0] != (byte) GameState.selectedRows[GameState.activeIndex + 1] || GameState.previousState != 22)) ? 1 : -1, 0);

        // Left and right arrow buttons.
        drawArrowButton(false, Layout.arrowLeftX, Layout.arrowY + Layout.arrowH, !GameState.buyDialogShown);
        // Both arrows animate only while no dialog is open.
        drawArrowButton(true, Layout.arrowRightX, Layout.arrowY + Layout.arrowH, !GameState.buyDialogShown);

        // Item sprite, shifted by the slide offset, with its overlay part.
        int carX = Layout.itemSlideX + GameState.scrollOffset;
        int cur = GameState.selectedRows[GameState.activeIndex];
        int sprite = GameState.carTable[cur][2];
        int variant = 0;
        if (GameState.carStates[cur] != 0) {
            variant = GameState.selectedRows[GameState.activeIndex + 1];
        }
        GameState.sprites[sprite].setPalette(variant);
        // The car is drawn only while its anchor is on screen, which matters during the slide.
        if (carX + Layout.itemSpriteOffsetX >= 0 && carX + Layout.itemSpriteOffsetX <= 240) {
            GameState.sprites[sprite].drawFrame(GameState.graphics, 0, carX + Layout.itemSpriteOffsetX, Layout.barY, 0);
        }
        // Cars with an overlay part (carTable column 5 above 0) draw that frame of sprite 8,
        // recoloured by their category 1 part, at the offset of piece 0 of the car sprite.
        if (GameState.carTable[cur][5] > 0) {
            int pieceOffsetY = GameState.sprites[sprite].offsetY(0, 0);
            int pieceOffsetX = GameState.sprites[sprite].offsetX(0, 0);
            int partOverlayX = carX + Layout.itemSpriteOffsetX + pieceOffsetX;
            GameState.sprites[8].setPalette(GameState.carParts[cur][1]);
            GameState.sprites[8].drawFrame(GameState.graphics, GameState.carTable[cur][5], partOverlayX, Layout.barY + pieceOffsetY, 0);
        }

        // Ease the slide offset back to zero.
        if (GameState.scrollOffset < 0) {
            // The slide moves 10 pixels per frame toward 0 and stops there: a scrollStep of 40
            // takes four frames.
            GameState.scrollOffset += 10;
            if (GameState.scrollOffset > 0) {
                GameState.scrollOffset = 0;
            }
        } else if (GameState.scrollOffset > 0) {
            GameState.scrollOffset -= 10;
            if (GameState.scrollOffset < 0) {
                GameState.scrollOffset = 0;
            }
        }

        // Once the slide ends, a car for sale blinks its price (carTable column 7) and text 449
        // ten frames out of fifteen, each with a one-pixel shadow in palette 4; a bought car shows
        // its colour swatches instead.
        if (GameState.scrollOffset == 0) {
            if (GameState.carStates[GameState.selectedRows[GameState.activeIndex]] == 1) {
                if (GameState.frameCounter % 15 < 10 && !GameState.buyDialogShown) {
                    // Blinking price with a drop shadow.
                    GameState.fontSheets[0].setPalette(4);
                    GameState.drawLabel("$ " + GameState.carTable[GameState.selectedRows[GameState.activeIndex]][7], 0, Layout.coinX + 1, Layout.coinY + 1, 17);
                    GameState.fontSheets[0].setPalette(1);
                    GameState.drawLabel("$ " + GameState.carTable[GameState.selectedRows[GameState.activeIndex]][7], 0, Layout.coinX, Layout.coinY, 17);

                    GameState.fontSheets[0].setPalette(4);
                    GameState.drawTextById(449, 0, Layout.coinShadowX + 1, Layout.coinShadowY + 1, 17, false);
                    GameState.fontSheets[0].setPalette(1);
                    GameState.drawTextById(449, 0, Layout.coinShadowX, Layout.coinShadowY, 17, false);
                }
            } else if (GameState.carStates[item] != 0) {
                // Colour swatches; the selected one gets a black border.
                int y = Layout.swatchY;
                for (int i = 0; i < GameState.carColors[GameState.selectedRows[GameState.activeIndex]].length; i++) {
                    if (i == GameState.selectedRows[GameState.activeIndex + 1]) {
                        GameState.graphics.setColor(0);
                        // The selected swatch gets a black square two pixels wider on each side;
                        // every swatch then gets a one-pixel white frame.
                        GameState.graphics.fillRect(Layout.swatchX - 2, y - 2, Layout.swatchSize + 4, Layout.swatchSize + 4);
                    }
                    GameState.graphics.setColor(0xFFFFFF);
                    GameState.graphics.fillRect(Layout.swatchX - 1, y - 1, Layout.swatchSize + 2, Layout.swatchSize + 2);
                    GameState.graphics.setColor(GameState.carColors[GameState.selectedRows[GameState.activeIndex]][i]);
                    GameState.graphics.fillRect(Layout.swatchX, y, Layout.swatchSize, Layout.swatchSize);
                    y += Layout.swatchGap + 1;
                }
            }
        }

        if (GameState.buyDialogShown) {
            int selected = GameState.selectedRows[GameState.activeIndex];
            // The car price comes straight from carTable column 7 with no factor, unlike part
            // prices.
            int price = GameState.carTable[selected][7];
            String question = Resources.getString(9);
            int questionMode = 0;
            if (GameState.money < price) {
                // Too little money turns the question into text 14 in dialog style 1.
                question = GameState.wrapText(Resources.getString(14), 0, Layout.msgY);
                questionMode = 1;
            }
            int answer;
            if ((answer = MenuScreens.showDialog(question, questionMode, Layout.msgX, Layout.msgY, Layout.msgW)) == 1) {
                try {
                    // Buying also makes the car the one in use with the colour shown, moves the
                    // price into moneySpent and saves; redrawAfterPurchase makes the next frame
                    // rebuild with an owned car's stats and swatches. A failure leaves whatever
                    // was already changed.
                    GameState.carStates[selected] = 2;
                    GameState.raceChoices[0] = (byte) GameState.selectedRows[GameState.activeIndex];
                    GameState.carParts[GameState.selectedRows[GameState.activeIndex]][0] = (byte) GameState.selectedRows[GameState.activeIndex + 1];
                    GameState.money -= price;
                    GameState.moneySpent += price;
                    GameState.saveState();
                    GameState.redrawAfterPurchase = true;
                } catch (Exception e) {
                }
            }
            if (GameState.money >= price) {
                GameState.fontSheets[0].setPalette(2);
                GameState.drawLabel(formatMoney(price), 0, Layout.moneyX, Layout.coinTextY, 17);
            }
        } else {
            // Keys 13 and 14 move through all cars. A confirm is accepted under the soft key's
            // condition: a car for sale opens the dialog with its cursor on row 1, a bought one is
            // put into use with the colour shown and the screen moves on to menu item 0.
            if (MenuScreens.processKeyState(GameState.activeIndex, GameState.carTable.length, 13, 14, true, GameState.carStates[item] != 0 && (GameState.raceChoices[0] != (byte) GameState.selectedRows[GameState.activeIndex]
                    || GameState.carParts[GameState.raceChoices[0]][0] != (byte) GameState.selectedRows[GameState.activeIndex + 1]
                    || GameState.previousState != 22), false)) {

                if (GameState.carStates[GameState.selectedRows[GameState.activeIndex]] == 1) {
                    GameState.buyDialogShown = true;
                    GameState.cursorY = 1;
                } else {
                    try {
                        GameState.raceChoices[0] = (byte) GameState.selectedRows[GameState.activeIndex];
                        GameState.carParts[GameState.selectedRows[GameState.activeIndex]][0] = (byte) GameState.selectedRows[GameState.activeIndex + 1];
                        GameState.saveState();
                        MenuScreens.openMenuItem(0);
                    } catch (Exception e) {
                    }
                }
            } else if (GameState.scrollOffset == 0 && GameState.carStates[GameState.selectedRows[GameState.activeIndex]] == 2
                    && MenuScreens.processKeyState(GameState.activeIndex + 1, GameState.carColors[GameState.selectedRows[GameState.activeIndex]].length, 11, 12, true, (GameState.raceChoices[0] != (byte) GameState.selectedRows[GameState.activeIndex]
                    || GameState.carParts[GameState.raceChoices[0]][0] != (byte) GameState.selectedRows[GameState.activeIndex + 1])
                    && GameState.previousState == 22, false)) {

                // Reached when the car keys did not confirm and the slide is over: keys 11 and 12
                // move the colour cursor of a bought car, and a confirm, accepted only from screen
                // 22 with something changed, saves the colour as installed.
                GameState.carParts[GameState.selectedRows[GameState.activeIndex]][0] = (byte) GameState.selectedRows[GameState.activeIndex + 1];
                GameState.saveState();
            }

            // A car change starts the slide from the side of the key pressed, negative for 13 and
            // 5, and resets the colour cursor to that car's installed colour.
            if (GameState.dirtyFlags[GameState.activeIndex]) {
                if (GameState.keyState[13] == 1 || GameState.keyState[5] == 1) {
                    GameState.scrollOffset = -Layout.scrollStep;
                } else if (GameState.keyState[14] == 1 || GameState.keyState[7] == 1) {
                    GameState.scrollOffset = Layout.scrollStep;
                }
                GameState.selectedRows[GameState.activeIndex + 1] = GameState.carParts[GameState.selectedRows[GameState.activeIndex]][0];
            }

            // Any change releases the car palettes; a colour change then loads the one now chosen.
            if (GameState.dirtyFlags[GameState.activeIndex] || GameState.dirtyFlags[GameState.activeIndex + 1]) {
                MenuScreens.releaseCarPalettes(item);
                if (GameState.dirtyFlags[GameState.activeIndex + 1]) {
                    MenuScreens.ensureCarPalette(item, GameState.selectedRows[GameState.activeIndex + 1]);
                }
            }
            // Back also releases the palettes before leaving.
            if (GameState.keyState[19] == 1) {
                MenuScreens.releaseCarPalettes(item);
                if (GameState.hasSound) {
                    GameState.playSoundByRank(15, 0, 1);
                }
                MenuScreens.goBack();
            }
        }
    }

    /*
     * Formats an amount with a dollar sign, grouping thousands with periods.
     */
    public static String formatMoney(int amount) {
        // Digits are taken from the lowest up, with a period put in front of a group once three
        // digits are collected; the loop ends through the return when one digit is left, which
        // goes in front. 12000 gives "$12.000" and 999999 "$999.999"; a negative amount gets a
        // leading minus.
        String neg = amount < 0 ? "-" : "";
        int abs = Math.abs(amount);
        String digits = "";
        for (int remainingValue = abs, digitCount = 0;; digitCount++) {
            if (remainingValue <= 9) {
                return neg + "$" + remainingValue + digits;
            }
            int lowDigit = remainingValue % 10;
            if (digits.length() >= 3) {
                digits = lowDigit + (digitCount % 3 == 0 && remainingValue != abs ? "." : "") + digits;
            } else {
                digits = lowDigit + digits;
            }
            remainingValue /= 10;
        }
    }

    /*
     * Scrolling list of menu entries.
     */
    private static void runMainMenu() {
        // State 16's menu: a scrolling list of up to six text ids, a white highlight bar, bouncing
        // scroll arrows and, when the platform has a game list, a badge image on the row of entry
        // 301.
        int listX = Layout.listX;
        int listY = Layout.listY;

        // A pending dialog equal to noneItem is dropped.
        if (GameState.pendingDialog != null && GameState.pendingDialog.equals(GameState.noneItem)) {
            GameState.pendingDialog = null;
        }

        // Choose the base menu list based on device support.
        int[] list;
        // The list and its menu row go together: fullList with row 26, partialList with row 0 and
        // basicList with row 25.
        if (PlatformSupport.hasNewGames() && PlatformSupport.hasGameList()) {
            list = GameState.fullList;
        } else if (PlatformSupport.hasGameList()) {
            list = GameState.partialList;
        } else {
            list = GameState.basicList;
        }

        // Entry 293 becomes 294 while there is progress, and back otherwise.
        if (GameState.totalStars() > 0) {
            // The swap is made in the shared list array itself, so it lasts until the progress
            // changes.
            for (int i = 0; i < list.length; i++) {
                if (list[i] == 293) {
                    list[i] = 294;
                    break;
                }
            }
        } else {
            for (int i = 0; i < list.length; i++) {
                if (list[i] == 294) {
                    list[i] = 293;
                    break;
                }
            }
        }

        if (GameState.justResumed || GameState.enteringState) {
            // The key that left the last screen on its press must not confirm an entry here on
            // its release.
            GameState.clearKeys();
            GameState.showOverlay = false;
            GameState.showHint = false;
            if (!GameState.justResumed) {
                GameState.menuScrollTop = 0;
            }
            // At most six rows are visible; shorter lists show all their rows.
            if (list.length > 6) {
                GameState.menuVisibleRows = 6;
            } else {
                GameState.menuVisibleRows = list.length;
            }

            int menuRow;
            if (PlatformSupport.hasNewGames() && PlatformSupport.hasGameList()) {
                menuRow = 26;
            } else if (PlatformSupport.hasGameList()) {
                menuRow = 0;
            } else {
                menuRow = 25;
            }
            MenuScreens.resetMenuTo(menuRow);

            // selectY is the top of the highlighted row within the visible window.
            GameState.selectY = listY + (GameState.selectedRows[0] - GameState.menuScrollTop) * Layout.menuListRowSpacing;
            GameState.fadeStep = 0;
            MenuScreens.swapBuffers();
            GameLoop.setClipRect(0, 0, 240, 320);
            MenuScreens.drawMenuBase(true, true);
            MenuScreens.drawOverlay();

            GameState.drawPanel(Layout.panelX, Layout.panelY + Layout.panelPad, Layout.panelW, Layout.panelH, Layout.panelInnerX, Layout.panelInnerY + Layout.panelPad, Layout.panelInnerW, Layout.panelInnerH, 0, 294843, 8974079);
            GameState.drawTitleBar(Layout.originX, Layout.originY);
            GameState.drawButtons(null, Resources.getString(1));
            MenuScreens.restoreBuffer();

            GameState.fontSheets[1].setPalette(1);
            for (int curr = GameState.menuScrollTop; curr < GameState.menuScrollTop + GameState.menuVisibleRows; curr++) {
                int y = listY + (curr - GameState.menuScrollTop) * Layout.menuListRowSpacing;
                // Entries 301 and 304 use palette 0; 301 also records where the badge goes.
                if (list[curr] == 301 || list[curr] == 304) {
                    GameState.fontSheets[1].paletteIndex = 0;
                } else {
                    GameState.fontSheets[1].paletteIndex = 1;
                }
                GameState.drawTextById(list[curr], 1, listX, y, 6, false);
                if (list[curr] == 301) {
                    GameState.moreGamesBadgeX = 2;
                    GameState.moreGamesBadgeY = y + Layout.highlightOffset;
                }
            }

            // The dirty flag is set so the highlight pass below runs on this entering frame too.
            GameState.dirtyFlags[GameState.activeIndex] = true;
            GameLoop.setClipRect(0, 0, 240, 320);
            MenuScreens.drawBufferImage();
        }

        if (GameState.dirtyFlags[GameState.activeIndex]) {
            GameState.selectY = listY + (GameState.selectedRows[0] - GameState.menuScrollTop) * Layout.menuListRowSpacing;
            // After entry the panel is first repainted from the buffer, which removes the old
            // highlight.
            if (!GameState.enteringState) {
                GameLoop.setClipRect(Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH);
                MenuScreens.drawBufferImage();
                GameLoop.setClipRect(0, 0, 240, 320);
            }
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(Layout.selRectX, GameState.selectY + Layout.selRectY, Layout.selRectW, Layout.selRectH);
            // With the selection at or past the last visible row, the title bar is redrawn inside
            // its clip rectangle.
            if (GameState.selectedRows[GameState.activeIndex] >= GameState.menuVisibleRows - 1) {
                GameLoop.setClipRect(Layout.clipX, Layout.clipY, Layout.clipW, Layout.clipH);
                GameState.drawTitleBar(Layout.originX, Layout.originY);
                GameLoop.setClipRect(0, 0, 240, 320);
            }

            for (int curr = GameState.menuScrollTop; curr < GameState.menuScrollTop + GameState.menuVisibleRows; curr++) {
                int y = listY + (curr - GameState.menuScrollTop) * Layout.menuListRowSpacing;
                GameState.fontSheets[1].setPalette(1);
                if (list[curr] == 301 || list[curr] == 304) {
                    GameState.fontSheets[1].paletteIndex = 0;
                }
                if (curr == GameState.selectedRows[0]) {
                    GameState.fontSheets[1].paletteIndex = 0;
                }
                GameState.drawTextById(list[curr], 1, listX, y, 6, false);
                // Entry 295 carries the completion percentage right-aligned after it, anchor 10
                // being Graphics.VCENTER | Graphics.RIGHT.
                if (list[curr] == 295) {
                    GameState.drawLabelFlagged(GameState.totalStars() / 2 + "%", 1, listX + Layout.countX, y, 10, false);
                }
                if (list[curr] == 301) {
                    GameState.moreGamesBadgeX = 2;
                    GameState.moreGamesBadgeY = y + Layout.highlightOffset;
                }
            }
            GameState.dirtyFlags[GameState.activeIndex] = false;
        }

        if (PlatformSupport.hasGameList()) {
            // Each frame the badge area is repainted from the buffer, the highlight filled again
            // when 301 or 304 is selected, and the badge drawn when showImage is set.
            GameLoop.setClipRect(GameState.moreGamesBadgeX, GameState.moreGamesBadgeY, GameState.moreGamesBadge.getWidth(), GameState.moreGamesBadge.getHeight());
            MenuScreens.drawBufferImage();
            if (list[GameState.selectedRows[GameState.activeIndex]] == 301 || list[GameState.selectedRows[GameState.activeIndex]] == 304) {
                GameState.graphics.setColor(0xFFFFFF);
                GameState.graphics.fillRect(Layout.selRectX, GameState.selectY + Layout.selRectY, Layout.selRectW, Layout.selRectH);
            }
            GameLoop.setClipRect(0, 0, 240, 320);

            if (GameState.showImage) {
                PlatformSupport.drawImage(GameState.graphics, GameState.moreGamesBadge, GameState.moreGamesBadgeX, GameState.moreGamesBadgeY, 0);
            }

            // A press of a move key repaints the badge area once more, so for that frame the badge
            // is not shown.
            if (GameState.keyState[11] == 1 || GameState.keyState[3] == 1 || GameState.keyState[12] == 1
                    || GameState.keyState[9] == 1) {
                GameLoop.setClipRect(GameState.moreGamesBadgeX, GameState.moreGamesBadgeY, GameState.moreGamesBadge.getWidth(), GameState.moreGamesBadge.getHeight());
                MenuScreens.drawBufferImage();
                GameLoop.setClipRect(0, 0, 240, 320);
            }
        }

        // pulse runs 3, 2, 1, 0, 1, 2 over six frames, bouncing the up arrow up and the down arrow
        // down by up to three pixels.
        int pulse = GameState.frameCounter % 6 - 3;
        pulse = pulse > 0 ? pulse : -pulse;

        GameLoop.setClipRect(Layout.upClipX, Layout.upClipY, Layout.upClipW, Layout.upClipH);
        MenuScreens.drawBufferImage();
        GameState.sprites[44].drawFrame(GameState.graphics, 10, Layout.scrollArrowX, Layout.upArrowY - pulse, 2);

        GameLoop.setClipRect(Layout.downClipX, Layout.downClipY + 3, Layout.downClipW, Layout.downClipH);
        MenuScreens.drawBufferImage();
        GameState.sprites[44].drawFrame(GameState.graphics, 10, Layout.scrollArrowX, Layout.downArrowY + pulse, 0);

        GameLoop.setClipRect(0, 0, 240, 320);

        // Keys 11 and 12 move the cursor; a confirm opens the item with the same index in the
        // current menu row.
        if (GameState.handleListKeys(0, list.length, 11, 12, true)) {
            MenuScreens.openMenuItem(GameState.selectedRows[0]);
        }

        // Scrolling follows the cursor once its key state turns negative: up past the window moves
        // it up one row, and a wrap from the top to the last entry shows the last six.
        if (GameState.keyState[11] < 0 || GameState.keyState[3] < 0) {
            if (GameState.selectedRows[0] < GameState.menuScrollTop && GameState.menuScrollTop > 0) {
                GameState.menuScrollTop--;
            }
            if (GameState.selectedRows[0] == list.length - 1) {
                GameState.menuScrollTop = list.length - GameState.menuVisibleRows;
                return;
            }
        } else if (GameState.keyState[12] < 0 || GameState.keyState[9] < 0) {
            if (GameState.selectedRows[0] >= GameState.menuScrollTop + GameState.menuVisibleRows && GameState.menuScrollTop + GameState.menuVisibleRows < list.length) {
                GameState.menuScrollTop++;
            }
            if (GameState.selectedRows[0] == 0) {
                GameState.menuScrollTop = 0;
            }
        }
    }

    /*
     * Slot selection for the equipped item; the entry after the last slot leaves it.
     */
    private static void runCategoryPicker() {
        if (GameState.enteringState) {
            if (GameState.previousState == 22) {
                GameState.selectedRows[GameState.activeIndex] = 0;
            } else {
                GameState.selectedRows[GameState.activeIndex] = GameState.partCategory;
            }
            resetPreviewParts(GameState.raceChoices[0]);
        }

        byte garageCar = GameState.raceChoices[0];
        drawMenuList(GameState.selectedRows[GameState.activeIndex]);

        drawSoftKeyLabels(GameState.buyDialogShown ? -1 : 2, 1, 0);
        drawArrowButton(false, Layout.slotArrowLeftX, Layout.slotArrowY, true);
        drawArrowButton(true, Layout.slotArrowRightX, Layout.slotArrowY, true);

        if (GameState.handleListKeys(GameState.activeIndex, GameState.categoryIconFrames.length + 1, 13, 14, true)) {
            if (GameState.selectedRows[GameState.activeIndex] != GameState.categoryIconFrames.length) {
                GameState.partCategory = GameState.selectedRows[GameState.activeIndex];
                MenuScreens.openMenuItem(0);
                // Syncing puts the cursor on the part currently installed in this category as the
                // parts list opens: its depth holds another list's cursor (the race list's), which
                // the list's first frame and the touch bar read.
                GameState.selectedRows[GameState.activeIndex] = GameState.carParts[garageCar][GameState.partCategory];
            } else {
                GameState.partCategory = 0;
                MenuScreens.openMenuItem(1);
            }
        }

        if (GameState.keyState[13] == 1 || GameState.keyState[5] == 1) {
            GameState.scrollSpeed = -Layout.speedStep;
            if (GameState.selectedRows[GameState.activeIndex] != GameState.categoryIconFrames.length) {
                int categoryIndex = GameState.selectedRows[GameState.activeIndex];
                // The slots wrap modulo 9. The neighbour is the next slot for keys 13 and 5, and
                // the previous slot (categoryIndex + 8) for keys 14 and 7.
                int nextCategory = (categoryIndex + 1) % 9;
                if (GameState.carTable[garageCar][5] < 0 && categoryIndex == 1) {
                    GameState.selectedRows[GameState.activeIndex] += 8;
                    GameState.selectedRows[GameState.activeIndex] %= 9;
                    categoryIndex = GameState.selectedRows[GameState.activeIndex];
                }
                GameState.slotValues[categoryIndex] = GameState.carParts[garageCar][categoryIndex];
                GameState.slotValues[nextCategory] = GameState.carParts[garageCar][nextCategory];
            }
        } else if (GameState.keyState[14] == 1 || GameState.keyState[7] == 1) {
            GameState.scrollSpeed = Layout.speedStep;
            if (GameState.selectedRows[GameState.activeIndex] != GameState.categoryIconFrames.length) {
                int highlightedCategory = GameState.selectedRows[GameState.activeIndex];
                int previousCategory = (highlightedCategory + 8) % 9;
                if (GameState.carTable[garageCar][5] < 0 && highlightedCategory == 1) {
                    GameState.selectedRows[GameState.activeIndex] += 1;
                    GameState.selectedRows[GameState.activeIndex] %= 9;
                    highlightedCategory = GameState.selectedRows[GameState.activeIndex];
                }
                GameState.slotValues[highlightedCategory] = GameState.carParts[garageCar][highlightedCategory];
                GameState.slotValues[previousCategory] = GameState.carParts[garageCar][previousCategory];
            }
        }

        if (GameState.scrollSpeed > 0) {
            GameState.scrollSpeed -= 10;
            if (GameState.scrollSpeed < 0) {
                GameState.scrollSpeed = 0;
            }
        } else if (GameState.scrollSpeed < 0) {
            GameState.scrollSpeed += 10;
            if (GameState.scrollSpeed > 0) {
                GameState.scrollSpeed = 0;
            }
        }

        if (GameState.keyState[19] == 1) {
            if (GameState.hasSound) {
                GameState.playSoundByRank(15, 0, 1);
            }
            MenuScreens.goBack();
        }
    }

    /*
     * Sums the stat bonuses of the given parts, one per category, into stats: stats[k] is the
     * bonus to stat k - 1 (see statValue), column k of the part's partData row. Categories 0 and 1
     * are colours and carry none.
     */
    static void applyUpgrades(int[] stats, byte[] parts) {
        for (int k = 0; k < stats.length; k++) {
            stats[k] = 0;
        }
        for (int c = 2; GameState.partData != null && c < parts.length && c < GameState.partData.length; c++) {
            int[] part = GameState.partData[c][parts[c]];
            for (int k = 1; k < part.length && k < stats.length; k++) {
                stats[k] += part[k];
            }
        }
    }

    /*
     * A car's stat with part bonuses: stat 2 adds its bonus, the others grow by that many percent,
     * the same scale drawComparisonBar uses for a fully upgraded car.
     */
    static int statValue(int base, int stat, int[] stats) {
        if (stat == 2) {
            return base + stats[stat];
        }
        return base * (100 + stats[stat]) / 100;
    }

    /*
     * Makes car the one the garage shows: its previewed parts start as its installed parts.
     */
    static void resetPreviewParts(int car) {
        System.arraycopy(GameState.carParts[car], 0, GameState.previewParts, 0, Math.min(GameState.carParts[car].length, GameState.previewParts.length));
    }

    /*
     * A value held in tenths as 12-bit fixed point, and such a value as text with one decimal:
     * 57 gives 233472, shown as "5.7".
     */
    static int toFixed(int tenths) {
        return (tenths << 12) / 10;
    }

    static StringBuffer formatFixed(int fixed) {
        return new StringBuffer().append(fixed >> 12).append('.').append(((fixed & 4095) * 10 + 2048) >> 12);
    }

   /*
   * Drives the game's screens as one state machine. update() runs once per frame; it advances the
   * state in GameState.screenId, draws that screen and handles its keys. Every state keeps its progress
   * in GameState fields between frames. A step that must span frames is split across several calls
   * by counters such as stateStep, loadStep, countdownStep and tutorialStage.
   */
   // Per-frame update of the game's state machine.
   static void update() {
      if (GameState.justResumed) {
         GameState.tickDelta = 273;
      } else {
         // tickDelta is frame time in fixed point, where 4096 is one second. For example, a 50
         // ms frame gives (50 << 12) / 1000 = 204. All the timers below count in these units,
         // so 8192 is two seconds and 6144 is one and a half.
         GameState.tickDelta = (GameState.frameDelta << 12) / 1000;
      }
      if ((GameState.screenId == 49 || GameState.screenId == 59 || GameState.screenId == 50 || GameState.screenId == 53
            || GameState.screenId == 52) && !GameState.raceFinished
            && (GameState.justResumed || GameState.keyState[18] == 1)) {
         if (Resources.isPlaying(0)) {
            Resources.stopSound(0);
         }
         // pausedState is where state 44 returns to when the pause ends. It must be set before
         // setState, because setState replaces GameState.screenId.
         GameState.pausedState = GameState.screenId;
         // The pause opens on its first item, RESUME, whatever row the last menu left.
         GameState.selectedRows[0] = 0;
         GameState.setState(45);
         GameState.resetStateStep();
         // The key that paused is not seen again by the pause menu as its confirm.
         GameState.clearKeys();
      }
      stateSwitch: switch (GameState.screenId) {
         case 0:
            if (GameState.stateStep == 0) {
               GameState.graphics.setColor(0);
               GameState.graphics.fillRect(0, 0, 240, 320);
               if (Resources.currentSounds[0] < 16) {
                  Resources.loadSounds();
               }
               GameState.stateStep++;
               break;
            }
            if (GameState.stateStep == 1) {
               GameState.clearKeys();
               GameState.stateStep++;
               break;
            }
            if (GameState.stateStep == 2) {
               if (!Resources.isPlaying(0)) {
                  GameState.stateStep++;
               }
               break;
            }
            GameState.setState(-1);
            break;
         case 1:
            // The screen is cleared every frame of state 1, and the sprite loads only on the
            // frame where stateStep is 1. The frame where stateStep is 0 just shows a black screen
            // first, so that frame is drawn before the pack load stalls.
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 240, 320);
            if (GameState.stateStep == 1) {
               GameState.initGraphics();
               Resources.openPack("/3");
               // The new SpriteSheet object is replaced right away by the loaded sprite. Only the
               // loadSprite result is used afterwards.
               GameState.splashSprite = new SpriteSheet();
               GameState.splashSprite = GameLoop.loadSprite(0, false, 0, -1);
               Resources.closePack();
               GameState.loadTimer = 0;
               GameState.loadDone = true;
               GameState.setState(2);
            }
            GameState.stateStep++;
            break;
         case 2:
            if (GameState.justResumed || GameState.dirty) {
               GameLoop.setClipRect(0, 0, 240, 320);
               GameState.graphics.setColor(0);
               GameState.fillRect(0, 0, 240, 320);
               GameState.splashSprite.drawFrame(GameState.graphics, 0, 120, 160, 0);
               GameState.dirty = false;
            }
            switch (GameState.loadStep) {
               case 1:
                  {
                     GameState.pauseItems = GameState.defaultPauseItems;
                     if ((GameState.moreGamesStatus = ((MIDlet) GloftASP6.app)
                           .getAppProperty("more_games_status")) != null) {
                        GameState.moreGamesStatus = GameState.moreGamesStatus.toUpperCase();
                        GameState.moreGamesLink = ((MIDlet) GloftASP6.app).getAppProperty("more_games_url");
                     } else {
                        GameState.moreGamesStatus = "OFF";
                        GameState.moreGamesLink = null;
                     }
                     if ((GameState.supportUrl = ((MIDlet) GloftASP6.app)
                           .getAppProperty("URL-SUPPORT")) != null
                           && !GameState.supportUrl.equals("0")) {
                        GameState.pauseItems = GameState.supportMenuItems;
                        GameState.supportEnabled = true;
                        GameState.statusText = ((MIDlet) GloftASP6.app).getAppProperty("URL-SUPPORT");
                     }
                     PlatformSupport.init(GloftASP6.app, GloftASP6.display, 240, 320);
                     // The badge the library draws at the more-games row: a blank placeholder,
                     // as no art for it ships.
                     GameState.moreGamesBadge = Image.createImage(1, 1);
                     GameState.initMenus();
                     GameState.loadState();
                     GameState.menuTimer = 0;
                     break;
                  }
               case 2:
                  {
                     Resources.openPack("/0");
                     break;
                  }
               case 3:
                  Resources.openSection(0);
                  break;
               case 4:
                  GameLoop.loadGameData();
                  Resources.closePack();
                  break;
               case 5:
                  {
                     // The language is picked on first launch only. A detected language
                     // ends first launch. If detection fails (a negative result), index 0
                     // is used and firstRun stays true, so state 11's language menu is
                     // shown later.
                     GameState.firstRun = GameState.countSavedRecords() <= 0;
                     if (GameState.firstRun && GameState.languageIndex < 0) {
                        if ((GameState.languageIndex = GameState.detectLanguage()) >= 0) {
                           GameState.firstRun = false;
                        } else {
                           GameState.firstRun = true;
                           GameState.languageIndex = 0;
                        }
                     } else if (GameState.firstRun) {
                        if ((GameState.languageIndex = GameState.detectLanguage()) >= 0) {
                           GameState.firstRun = false;
                        } else {
                           GameState.languageIndex = 0;
                        }
                     }
                     Resources.openPack(new StringBuffer().append("/2_")
                           .append(GameState.languageCodes[GameState.languageIndex]).toString());
                     break;
                  }
               case 6:
                  Resources.loadStrings(0, 0);
                  Resources.closePack();
                  break;
               case 7:
                  GameState.offscreenGraphics = (GameState.background = Image.createImage(240, 320)).getGraphics();
                  break;
               case 8:
                  {
                     Resources.openPack("/4");
                     break;
                  }
               case 9:
                  GameLoop.createFont(0, 0);
                  GameState.fontSheets[0].buildPalette(0, 0, -1, -1);
                  GameState.fontSheets[0].dropEntryData();
                  break;
               case 10:
                  GameLoop.createFont(1, 1);
                  GameState.fontSheets[1].buildPalette(0, 0, -1, -1);
                  GameState.fontSheets[1].buildPalette(1, 0, -1, -1);
                  GameState.fontSheets[1].dropEntryData();
                  break;
               case 11:
                  MenuScreens.loadMenuPage();
                  break;
               case 12:
                  {
                     Resources.openPack("/6");
                     Resources.keepEntry(16);
                     Resources.closePack();
                     break;
                  }
               default:
                  break;
            }
            GameState.loadTimer += GameState.tickDelta;
            if (GameState.loadStep <= 13) {
               GameState.loadStep++;
               break;
            }
            // 12288 is three seconds in tickDelta units, so the splash lasts at least that
            // long even when loading finishes sooner.
            if (GameState.loadTimer > 12288) {
               GameState.titleText = Resources.getString(302);
               if (GameState.firstRun) {
                  GameState.quickTransition = false;
                  GameState.changeState(12, 11);
               } else {
                  GameState.changeState(12, 14);
               }
               GameState.splashSprite = null;
               // The menu loader that state 12 polls starts at its first step, not at the
               // last boot step.
               GameState.loadStep = 0;
            }
            break;
         case 4:
         case 7:
            {
               if (Resources.isPlaying(0)) {
                  Resources.stopSound(0);
               }
               (GameState.platformKeyCodes = new byte[20])[0] = 0;
               GameState.platformKeyCodes[11] = 21;
               GameState.platformKeyCodes[12] = 32;
               GameState.platformKeyCodes[13] = 23;
               GameState.platformKeyCodes[14] = 24;
               GameState.platformKeyCodes[15] = 25;
               GameState.platformKeyCodes[3] = 21;
               GameState.platformKeyCodes[5] = 23;
               GameState.platformKeyCodes[6] = 25;
               GameState.platformKeyCodes[7] = 24;
               GameState.platformKeyCodes[9] = 32;
               GameState.platformKeyCodes[16] = 0;
               GameState.platformKeyCodes[18] = 25;
               GameState.platformKeyCodes[19] = 26;
               String gameTitle = Resources.getString(302);
               if (GameState.screenId != 7) {
                  GameLoop.releaseMenuData();
               }
               int nextState;
               if (GameState.screenId == 4) {
                  if (GameState.moreGamesStatus.indexOf("ON") != -1) {
                     if (GameState.moreGamesLink != null) {
                        GameState.clearKeys();
                        try {
                           ((MIDlet) GloftASP6.app).platformRequest(GameState.moreGamesLink);
                        } catch (Exception e) {}
                     }
                  } else {
                     PlatformSupport.launchMoreGames(gameTitle, GameState.languageIndex);
                  }
                  nextState = 6;
                  GameState.promoShown = false;
                  GameState.clearKeys();
               } else {
                  PlatformSupport.launchSupport();
                  nextState = 8;
               }
               GameState.setState(nextState);
               break;
            }
         case 6:
         case 8:
            {
               byte actionCode = 0;
               // The loop runs over platformKeyCodes's length (20). It assumes keyState has at
               // least that many entries.
               for (int slot = 0; slot != GameState.platformKeyCodes.length; slot++) {
                  if (GameState.keyState[slot] == 1) {
                     actionCode = GameState.platformKeyCodes[slot];
                  }
               }
               PlatformSupport.paint(GameState.graphics);
               if (PlatformSupport.handleKey(actionCode)) {
                  GameState.platformKeyCodes = null;
                  if (GameState.screenId == 8) {
                     GameState.setState(16);
                     break;
                  }
                  GameState.changeState(12, 16);
               }
               break;
            }
         case 11:
            {
               int languageListHeight = (GameState.languageMenuRows.length >> 1) * UiConstants.languageRowHeight;
               if (GameState.languageMenuRows.length % 2 == 0) {
                  languageListHeight -= UiConstants.languageRowHeight >> 1;
               }
               int languageRowY = 160 - languageListHeight / 2;
               if (GameState.enteringState || GameState.justResumed) {
                  GameState.optionCount = (byte) GameState.languageMenuRows.length;
                  // itemOffsets is only made here on first launch. Later visits reuse the
                  // array that already exists. It is sized for the option rows too, which
                  // state 18 gives an offset each.
                  if (GameState.firstRun) {
                     GameState.itemOffsets = new int[Math.max(GameState.optionCount, GameState.optionsMenuItems.length)];
                  }
                  if (!GameState.justResumed) {
                     GameState.selectedRows[1] = 0;
                  }
                  MenuScreens.swapBuffers();
                  GameState.graphics.setColor(0);
                  GameState.fillRect(0, 0, 240, 320);
                  GameLoop.setClipRect(0, 0, 240, 320);
                  String s;
                  if (GameState.firstRun) {
                     s = null;
                  } else {
                     s = Resources.getString(2);
                  }
                  MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(506), 12, false, false);
                  MenuScreens.restoreBuffer();
                  GameState.dirty = false;
                  GameState.redrawAll = true;
                  GameState.dirtyFlags[1] = true;
                  MenuScreens.drawBufferImage();
               }
               GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW, Layout.menuPanelH + 50,
                     Layout.menuPanelX + 10, Layout.menuPanelY + 10, Layout.menuPanelW - 20,
                     Layout.menuPanelH + 50 - 20, 0, 294843, 8974079);
               if (GameState.dirtyFlags[1]) {
                  for (int row = 0; row < GameState.languageMenuRows.length; row++) {
                     GameState.drawLanguageOption(languageRowY, row, GameState.selectedRows[1] == row);
                     languageRowY += Layout.listRowHeight;
                  }
               }
               if (GameState.handleListKeys(1, GameState.optionCount, 11, 12, true)) {
                  GameState.languageIndex = GameState.selectedRows[1];
                  Resources.openPack(new StringBuffer().append("/2_")
                        .append(GameState.languageCodes[GameState.languageIndex]).toString());
                  Resources.loadStrings(0, 0);
                  GameState.titleText = Resources.getString(302);
                  Resources.closePack();
                  GameState.redrawAll = true;
                  if (GameState.firstRun) {
                     GameState.setState(14);
                  } else {
                     GameState.changeState(12, 18);
                  }
                  // firstRun is cleared after the branch above has read it. The saved record
                  // tells a later launch that the language was chosen.
                  GameState.firstRun = false;
                  GameState.saveState();
                  GameState.clearKeys();
               }
               if (!GameState.firstRun && GameState.keyState[19] == 1) {
                  GameState.redrawAll = true;
                  GameState.changeState(12, 18);
               }
               break;
            }
         // State 12 is the loading transition used by changeState. It runs in sub-steps:
         // pick a path, load menu assets if needed, then wait for isLoaded. After that it
         // starts the music that fits transitionTarget and enters it.
         case 12:
            if (GameState.justResumed) {
               GameState.selectedRows[0] = 0;
               if (!GameState.quickTransition) {
                  MenuScreens.drawLoadingScreen();
               }
            }
            if (GameState.stateStep == 0) {
               if (GameState.activeSprite == null) {
                  GameState.stateStep = 1;
                  break;
               }
               if (!GameState.quickTransition) {
                  MenuScreens.drawLoadingScreen();
               }
               GameState.stateStep = 2;
               break;
            }
            if (GameState.stateStep == 1) {
               if (GameState.activeSprite == null) {
                  Resources.openPack("/4");
                  MenuScreens.loadMenuPage();
                  Resources.closePack();
               }
               if (!GameState.quickTransition) {
                  MenuScreens.drawLoadingScreen();
               }
               GameState.loadStep = 0;
               GameState.stateStep++;
               break;
            }
            if (GameState.stateStep == 2) {
               if (!GameState.quickTransition) {
                  MenuScreens.drawZigzagBar(Layout.loadingBarX, Layout.loadingBarY, GameState.loadStep, 39);
               }
               if (GameState.quickTransition) {
                  if (GameLoop.loadStepSimple()) {
                     GameState.resetStateStep();
                     GameState.enterTargetState();
                  }
                  break;
               }
               if (GameLoop.loadStep()) {
                  // The music set-up below is skipped when transitionTarget is 37, because state
                  // 37 picks its own tracks.
                  if (GameState.transitionTarget != 37) {
                     if (GameState.transitionTarget == 36) {
                        if (GameState.hasSound) {
                           Resources.playSound(0, 0, 1);
                           GameState.musicStarted = true;
                        }
                     } else if (GameState.transitionTarget == 25) {
                        // For transitionTarget 25 (and 22 below) the code sets up its own next
                        // state. That is why enterTargetState is skipped for both at the
                        // end of this step.
                        returnToCareerMenu();
                     } else if (GameState.transitionTarget == 22) {
                        if (Resources.currentSounds[0] < 16) {
                           Resources.loadSounds();
                        }
                        GameState.setState(16);
                        // Quick races skip the game-list confirm. Otherwise the message
                        // depends on whether a game list exists and whether it has new
                        // games, and the career hub opens past the answered tutorial question.
                        if (!GameState.isQuickRace) {
                           if (PlatformSupport.hasGameList() && PlatformSupport.hasNewGames()) {
                              MenuScreens.resetMenuTo(26);
                           } else if (PlatformSupport.hasGameList()) {
                              MenuScreens.resetMenuTo(0);
                           } else {
                              MenuScreens.resetMenuTo(25);
                           }
                           MenuScreens.openMenuItem(1);
                           MenuScreens.openMenuItem(0);
                        }
                     } else if (GameState.transitionTarget != 14 && GameState.transitionTarget != 18
                           && GameState.hasSound) {
                        if (GameState.transitionTarget == 16 && GameState.previousState == 6) {
                           GameState.skipMenuMusic = true;
                        } else {
                           GameState.skipMenuMusic = false;
                        }
                        if (GameState.hasSound) {
                           if (!GameState.skipMenuMusic) {
                              Resources.playSound(0, 0, -1);
                           }
                           GameState.musicStarted = true;
                        }
                     }
                  }
                  if (GameState.transitionTarget != 14) {
                     GameState.softKeysVisible = true;
                  }
                  GameState.resetStateStep();
                  if (GameState.transitionTarget != 25 && GameState.transitionTarget != 22) {
                     GameState.enterTargetState();
                  }
               }
            }
            break;
         case 13:
            if (GameState.stateStep == 1) {
               GameLoop.releaseMenuData();
               GameState.enterTargetState();
               break;
            }
            if (!Resources.isPlaying(0)) {
               GameState.stateStep++;
            }
            break;
         case 14:
            if (GameState.justResumed || GameState.enteringState) {
               if (GameState.enteringState || GameState.justResumed) {
                  GameState.selectedRows[0] = 0;
               }
               MenuScreens.swapBuffers();
               GameState.graphics.setColor(0);
               GameState.fillRect(0, 0, 240, 320);
               GameState.graphics.setColor(1399159);
               GameState.graphics.fillRect(Layout.soundPanelX, Layout.soundPanelY, Layout.soundPanelW,
                     Layout.soundPanelH);
               GameState.fontSheets[1].paletteIndex = 1;
               GameState.drawLabel(GameState.wrapText(Resources.getString(15), 1, 240), 1, 120,
                     Layout.soundTitleY, 3);
               GameState.graphics.setColor(294843);
               GameState.graphics.fillRoundRect(Layout.soundBoxX, Layout.soundBoxY, Layout.soundBoxW + 1,
                     Layout.soundBoxH + 1, 6, 6);
               GameState.graphics.setColor(8974079);
               GameState.graphics.drawRoundRect(Layout.soundBoxX, Layout.soundBoxY, Layout.soundBoxW,
                     Layout.soundBoxH, 6, 6);
               drawSoftKeyLabels(-1, 1, 0);
               MenuScreens.restoreBuffer();
               GameState.dirtyFlags[0] = true;
               MenuScreens.drawBufferImage();
            }
            if (GameState.dirtyFlags[0]) {
               if (!GameState.enteringState) {
                  GameLoop.setClipRect(Layout.soundBoxX, Layout.soundBoxY, Layout.soundBoxW, Layout.soundBoxH);
                  MenuScreens.drawBufferImage();
                  GameLoop.setClipRect(0, 0, 240, 320);
               }
               for (int row = 0; row < 2; row++) {
                  int soundRowY = Layout.soundOptionY + row * Layout.soundOptionSpacing;
                  if (row == GameState.selectedRows[0]) {
                     GameState.graphics.setColor(16777215);
                     GameState.graphics.fillRect(Layout.highlightX, soundRowY + Layout.highlightOffset,
                           Layout.highlightW, Layout.highlightH);
                     GameState.fontSheets[1].setPalette(0);
                  } else {
                     GameState.fontSheets[1].setPalette(1);
                  }
                  GameState.drawTextById(row + 16, 1, Layout.soundOptionX, soundRowY, 3, false);
               }
               GameState.dirtyFlags[0] = false;
            }
            if (GameState.handleListKeys(0, 2, 11, 12, true)) {
               if (GameState.selectedRows[0] == 0) {
                  GameState.sfxOn = true;
                  GameState.musicOn = true;
                  GameState.hasSound = true;
               } else {
                  GameState.sfxOn = false;
                  GameState.musicOn = false;
                  GameState.hasSound = false;
               }
               if (GameState.hasSound) {
                  try {
                     if (!Resources.isPlaying(0) && GameState.hasSound) {
                        Resources.playSound(16, 0, 1);
                     }
                  } catch (Exception e) {}
               }
               GameState.softKeysVisible = true;
               // The sound question drew over the back buffer, so the menu loader runs again
               // from its first step; its step 6 draws the title there for screen 15.
               GameState.loadStep = 0;
               GameState.changeState(12, 15);
               GameState.quickTransition = false;
            }
            break;
         case 15:
            if (GameState.dirty) {
               GameState.dirty = false;
            }
            if (!GameState.justResumed && !GameState.enteringState) {
               GameLoop.setClipRect(0, Layout.pressKeyY - Layout.pressKeyMargin, 240, Layout.pressKeyHeight);
               MenuScreens.drawBufferImage();
               GameLoop.setClipRect(0, 0, 240, 320);
            } else {
               GameLoop.setClipRect(0, 0, 240, 320);
               MenuScreens.drawBufferImage();
            }
            if ((GameState.tickCounter & 0x2ffL) <= 255L) {
               GameState.fontSheets[0].paletteIndex = 4;
               GameState.drawBlinkingText(6, Layout.pressKeyY, 4, 1);
            }
            if (GameState.keyState[15] != 1 && GameState.keyState[6] != 1) {
               break;
            }
            GameState.setState(16);
            break;
         case 16:
            if (GameState.justResumed && GameState.enteringState) {
               GameState.selectedRows[0] = 0;
            }
            // Entering the main menu always resets to game mode 0. State 61 is where mode 1 is
            // set. A quick race's pick (40) ends here too, as when its race unloads (43).
            GameState.gameMode = 0;
            GameState.isQuickRace = false;
            if (GameState.pendingDialog != null) {
               GameState.pendingDialog = null;
            }
            if (GameState.previousState != 15 && GameState.previousState != 12) {
               if (Resources.isPlaying(0) && GameState.musicOn) {
                  Resources.stopSound(0);
               }
            } else if (!Resources.isPlaying(0) && GameState.musicOn) {
               Resources.stopSound(0);
               if (!GameState.skipMenuMusic) {
                  Resources.playSound(0, 0, -1);
               }
               GameState.musicStarted = true;
            }
            runMainMenu();
            break;
         case 17:
            if (MenuScreens.runConfirmScreen(1)) {
               MenuScreens.openMenuItem(GameState.selectedRows[1]);
            }
            if (GameState.screenId == 17 && GameState.moreGamesStatus.indexOf("ON") != -1
                  && GameState.keyState[19] == 1) {
               GameState.setState(16);
            }
            break;
         case 18:
            {
               if (GameState.previousState != 45) {
                  int textX = Layout.optionsTextX;
                  int textY = Layout.optionsTextY;
                  GameState.optionCount = (byte) GameState.optionsMenuItems.length;
                  int highlightOffset;
                  int optionsRowY;
                  if (GameState.countSavedRecords() <= 0
                        && (GameState.nameText == null || GameState.nameText.trim().equals(""))) {
                     GameState.optionCount--;
                     highlightOffset = Layout.optionsShortOffset;
                     optionsRowY = textY + Layout.optionsShortOffset;
                  } else {
                     highlightOffset = Layout.optionsLongOffset;
                     optionsRowY = textY + Layout.optionsLongOffset;
                  }
                  if (GameState.justResumed || GameState.enteringState) {
                     if (!GameState.justResumed) {
                        GameState.selectedRows[1] = 0;
                     }
                     MenuScreens.swapBuffers();
                     GameState.graphics.setColor(16777215);
                     GameState.fillRect(0, 0, 240, 320);
                     GameLoop.setClipRect(0, 0, 240, 320);
                     MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(297), 12, false, false);
                     GameState.drawTitleBar(Layout.titleBarX, Layout.titleBarY);
                     GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW,
                           Layout.menuPanelH + 40, Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW,
                           Layout.menuInnerH + 40, 0, 294843, 8974079);
                     GameState.fontSheets[1].paletteIndex = 1;
                     GameState.drawTextById(297, 1, Layout.optionsTitleX, Layout.optionsTitleY, 3, false);
                     GameState.drawButtons(Resources.getString(2), Resources.getString(1));
                     MenuScreens.restoreBuffer();
                     GameState.dirty = false;
                     GameState.dirtyFlags[1] = true;
                     MenuScreens.drawBufferImage();
                  }
                  if (GameState.dirtyFlags[1]) {
                     if (!GameState.enteringState) {
                        GameLoop.setClipRect(Layout.menuPanelX, Layout.menuInnerY, Layout.menuPanelW,
                              Layout.menuInnerH + 40);
                        MenuScreens.drawBufferImage();
                        GameLoop.setClipRect(0, 0, 240, 320);
                     }
                     GameState.graphics.setColor(16777215);
                     GameState.graphics.fillRect(Layout.listHighlightX,
                           GameState.selectedRows[1] * Layout.optionsSpacing + Layout.optionsHighlightY
                                 + highlightOffset,
                           Layout.listHighlightW, Layout.listRowHeight);
                     for (int row = 0; row < GameState.optionCount; row++) {
                        if (GameState.selectedRows[1] == row) {
                           GameState.fontSheets[1].setPalette(0);
                        } else {
                           GameState.fontSheets[1].setPalette(1);
                        }
                        if (row != 0 && row != 1 && row != 2) {
                           GameState.drawTextById(GameState.optionsMenuItems[row], 1, textX,
                                 optionsRowY + row * Layout.optionsSpacing, 6, false);
                           GameState.itemOffsets[row] = SpriteSheet.lastWidth + GameState.fontSheets[1].fontMetrics[3];
                        } else {
                           GameState.itemOffsets[row] = 0;
                        }
                     }
                     for (int row = 0; row < GameState.optionCount; row++) {
                        if (GameState.selectedRows[1] == row) {
                           GameState.fontSheets[1].setPalette(0);
                        } else {
                           GameState.fontSheets[1].setPalette(1);
                        }
                        String s = "";
                        if (row == 0) {
                           s = new StringBuffer().append(Resources.getString(18)).append(" ")
                                 .append(GameState.sfxOn ? Resources.getString(21)
                                       : Resources.getString(22))
                                 .toString();
                        } else if (row == 1) {
                           s = new StringBuffer().append(Resources.getString(20)).append(" ")
                                 .append(GameState.musicOn ? Resources.getString(21)
                                       : Resources.getString(22))
                                 .toString();
                        } else if (row == 2) {
                           s = new StringBuffer().append(Resources.getString(29)).append(" ")
                                 .append(GameState.useMetric ? Resources.getString(24)
                                       : Resources.getString(25))
                                 .toString();
                        }
                        if (row == 0 || row == 1 || row == 2) {
                           GameState.drawLabel(s, 1, textX + GameState.itemOffsets[row],
                                 optionsRowY + row * Layout.optionsSpacing, 6);
                        }
                     }
                     GameState.dirtyFlags[1] = false;
                  }
                  // toggleOption decides whether the menu must be redrawn next frame.
                  // That keeps the highlight animation going without rebuilding the whole
                  // panel.
                  GameState.dirtyFlags[1] = MenuScreens.toggleOption(GameState.selectedRows[1]);
                  if (GameState.handleListKeys(1, GameState.optionCount, 11, 12, true)) {
                     GameState.clearKeys();
                     if (GameState.selectedRows[1] == 5) {
                        GameState.setState(34);
                     } else if (GameState.selectedRows[1] == 3) {
                        GameState.setState(11);
                     } else if (GameState.selectedRows[1] == 4) {
                        GameState.selectedRows[1] = 0;
                        GameState.setState(58);
                     }
                  }
                  if (GameState.keyState[19] == 1) {
                     if (Resources.isPlaying(0)
                           && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[15]) {
                        Resources.stopSound(0);
                     }
                     if (!Resources.isPlaying(0) && GameState.hasSound) {
                        Resources.playSound(15, 0, 1);
                     }
                     GameState.saveState();
                     MenuScreens.goBack();
                  }
                  break;
               }
               if (GameState.dirty || GameState.justResumed) {
                  GameState.graphics.setColor(GameState.backgroundColor);
                  GameLoop.resetClip();
                  GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                  GameState.renderRoad();
                  if (GameState.tutorialMode) {
                     if (GameState.tutorialStage < 8) {
                        GameState.drawTutorialScene();
                     } else {
                        GameLoop.drawHud();
                     }
                  } else {
                     GameLoop.drawHud();
                  }
                  if (!GameState.justResumed) {
                     GameState.selectedRows[1] = 0;
                  }
                  GameState.dirty = false;
               }
               GameLoop.setClipRect(0, 0, 240, 320);
               int titleBottom;
               int pauseTitleY = (titleBottom = GameLoop.drawDialog(4, 0, 2, 1))
                     + (UiConstants.pauseRowHeight + UiConstants.pauseTitleGap);
               GameState.fontSheets[1].setPalette(1);
               GameState.drawTextById(GameState.pauseItems[GameState.selectedRows[0]], 1, 120, pauseTitleY, 3, false);
               int pauseRowsY = pauseTitleY + (UiConstants.pauseRowHeight << 1);
               int panelWidth = UiConstants.pausePanelWidth;
               int pausePanelX = (240 - UiConstants.pausePanelWidth) / 2;
               GameState.optionCount = (byte) GameState.raceOptionsItems.length;
               for (int row = 0; row < GameState.optionCount; row++) {
                  if (row == GameState.selectedRows[1]) {
                     GameState.graphics.setColor(16777215);
                     GameState.graphics.fillRect(pausePanelX + 10 + 1,
                           pauseRowsY + Layout.pauseRowOffset + UiConstants.pauseRowHeight * row, panelWidth - 20,
                           Layout.highlightRowHeight);
                     GameState.fontSheets[1].setPalette(0);
                  } else {
                     GameState.fontSheets[1].setPalette(1);
                  }
                  if (row != 0 && row != 1 && row != 2) {
                     GameState.drawTextById(GameState.raceOptionsItems[row], 1, Layout.pauseTextX + 10,
                           pauseRowsY + UiConstants.pauseRowHeight * row, 6, false);
                     GameState.itemOffsets[row] = SpriteSheet.lastWidth + GameState.fontSheets[1].fontMetrics[3];
                  } else {
                     GameState.itemOffsets[row] = 0;
                  }
               }
               for (int row = 0; row < GameState.optionCount; row++) {
                  if (GameState.selectedRows[1] == row) {
                     GameState.fontSheets[1].setPalette(0);
                  } else {
                     GameState.fontSheets[1].setPalette(1);
                  }
                  String s = "";
                  if (row == 0) {
                     s = new StringBuffer().append(Resources.getString(14)).append(" ")
                           .append(GameState.sfxOn ? Resources.getString(17) : Resources.getString(16))
                           .toString();
                  } else if (row == 1) {
                     s = new StringBuffer().append(Resources.getString(18)).append(" ")
                           .append(GameState.musicOn ? Resources.getString(17) : Resources.getString(16))
                           .toString();
                  } else if (row == 2) {
                     s = new StringBuffer().append(Resources.getString(19)).append(" ")
                           .append(GameState.useMetric ? Resources.getString(36) : Resources.getString(37))
                           .toString();
                  }
                  if (row == 0 || row == 1 || row == 2) {
                     GameState.drawLabel(s, 1, Layout.pauseTextX + GameState.itemOffsets[row] + 10,
                           pauseRowsY + row * UiConstants.pauseRowHeight, 6);
                  }
               }
               GameState.dirtyFlags[1] = MenuScreens.toggleOption(GameState.selectedRows[1]);
               if (GameState.keyState[19] == 1) {
                  if (Resources.isPlaying(0)
                        && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[15]) {
                     Resources.stopSound(0);
                  }
                  if (!Resources.isPlaying(0) && GameState.hasSound) {
                     Resources.playSound(15, 0, 1);
                  }
                  GameState.setState(45);
                  break;
               }
               if (GameState.handleListKeys(1, GameState.optionCount, 11, 12, true)) {
                  // Only row 3 leads anywhere (the hint pages, 48). Rows 0 to 2 are
                  // presumably toggled by handleListKeys, since nothing here acts on
                  // them.
                  if (GameState.selectedRows[1] == 3) {
                     GameState.setState(48);
                  }
                  GameState.clearKeys();
               }
               break;
            }
         case 19:
            {
               if (GameState.justResumed || GameState.dirty) {
                  GameState.dirty = false;
                  GameLoop.setClipRect(0, 0, 240, 320);
                  GameState.redrawAll = false;
               }
               if (GameState.justResumed || GameState.enteringState) {
                  MenuScreens.swapBuffers();
                  GameLoop.setClipRect(0, 0, 240, 320);
                  GameState.graphics.setColor(0);
                  GameState.graphics.fillRect(0, 0, 240, 320);
                  MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(298), 26, false, false);
                  GameState.drawPanel(Layout.helpPanelX, Layout.helpPanelY, Layout.helpPanelW, Layout.helpPanelH,
                        Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW, Layout.helpInnerH, 0, 294843,
                        8974079);
                  MenuScreens.restoreBuffer();
                  GameState.dirtyFlags[0] = true;
                  MenuScreens.drawBufferImage();
               }
               if (GameState.dirtyFlags[0]) {
                  if (!GameState.enteringState) {
                     GameLoop.setClipRect(Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW, Layout.helpInnerH);
                     MenuScreens.drawBufferImage();
                     GameLoop.setClipRect(0, 0, 240, 320);
                  }
                  int textY = Layout.helpTextY;
                  GameState.fontSheets[0].paletteIndex = 3;
                  switch (GameState.helpPages[GameState.selectedRows[0]]) {
                     case 427:
                        GameState.drawLabel(Resources.getString(366), 0, 120, Layout.helpTitleY, 17);
                        textY = Layout.helpTitledTextY;
                        break;
                     case 428:
                        GameState.drawLabel(Resources.getString(367), 0, 120, Layout.helpTitleY, 17);
                        textY = Layout.helpTitledTextY;
                        break;
                     case 429:
                        GameState.drawLabel(Resources.getString(370), 0, 120, Layout.helpTitleY, 17);
                        textY = Layout.helpTitledTextY;
                        break;
                     case 430:
                        GameState.drawLabel(Resources.getString(368), 0, 120, Layout.helpTitleY, 17);
                        textY = Layout.helpTitledTextY;
                        break;
                     case 431:
                        GameState.drawLabel(Resources.getString(369), 0, 120, Layout.helpTitleY, 17);
                        textY = Layout.helpTitledTextY;
                        break;
                     case 432:
                        GameState.drawLabel(Resources.getString(371), 0, 120, Layout.helpTitleY, 17);
                        textY = Layout.helpTitledTextY;
                        break;
                     case 433:
                        GameState.drawLabel(Resources.getString(372), 0, 120, Layout.helpTitleY, 17);
                        textY = Layout.helpTitledTextY;
                        break;
                     default:
                        break;
                  }
                  GameState.fontSheets[0].paletteIndex = 1;
                  if (GameState.enteringState) {
                     GameState.selectedRows[0] = 0;
                  }
                  GameState.drawLabel(GameState.wrapText(
                        Resources.getString(GameState.helpPages[GameState.selectedRows[0]]), 0,
                        Layout.helpTextWidth), 0, 120, textY, 3);
                  GameState.dirtyFlags[0] = false;
               }
               GameState.graphics.setColor(294843);
               GameState.fillRect(Layout.helpPagerX, Layout.helpPagerY, Layout.helpPagerW, Layout.helpPagerH);
               GameState.fontSheets[0].paletteIndex = 1;
               String s;
               GameState.drawLabel(s = new StringBuffer().append("").append(GameState.selectedRows[0] + 1)
                     .append("/").append(GameState.helpPages.length).toString(), 0, 120, Layout.helpPagerTextY,
                     3);
               if (GameState.selectedRows[0] != 0) {
                  drawArrowButton(false, Layout.helpArrowLeftX, Layout.helpArrowY, true);
               }
               if (GameState.selectedRows[0] != GameState.helpPages.length - 1) {
                  drawArrowButton(true, Layout.helpArrowRightX, Layout.helpArrowY, true);
               }
               GameState.handleListKeys(0, GameState.helpPages.length, 13, 14, false);
               if (GameState.keyState[19] == 1) {
                  GameState.redrawAll = true;
                  if (Resources.isPlaying(0)
                        && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[15]) {
                     Resources.stopSound(0);
                  }
                  if (!Resources.isPlaying(0) && GameState.hasSound) {
                     Resources.playSound(15, 0, 1);
                  }
                  GameState.selectedRows[1] = 0;
                  GameState.setState(58);
               }
               break;
            }
         case 20:
            {
               if (!Resources.isPlaying(0) && GameState.musicOn) {
                  Resources.playSound(0, 0, -1);
               }
               // The credits scroll through background. The buffer is made again if
               // something freed it.
               if (GameState.offscreenGraphics == null) {
                  GameState.offscreenGraphics = (GameState.background = Image.createImage(240, 320)).getGraphics();
               }
               if (GameState.dirty || GameState.enteringState) {
                  GameLoop.setClipRect(0, 0, 240, 320);
                  GameState.graphics.setColor(294843);
                  GameState.fillRect(0, 0, 240, 320);
                  if (GameState.autoAdvance) {
                     MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(299), 13, false, false);
                  } else {
                     MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(299), 13, false, false);
                  }
                  GameState.drawPanel(Layout.creditsPanelX, Layout.creditsPanelY, Layout.creditsPanelW,
                        Layout.creditsPanelH, Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW,
                        Layout.creditsInnerH, 0, 294843, 8974079);
                  GameState.fontSheets[1].setPalette(1);
                  GameState.dirty = false;
                  if (GameState.enteringState) {
                     MenuScreens.swapBuffers();
                     GameLoop.setClipRect(0, 0, 240, 320);
                     GameState.graphics.setColor(294843);
                     GameState.fillRect(0, 0, 240, 320);
                     MenuScreens.restoreBuffer();
                     GameState.creditsScroll = -1;
                     GameState.creditsLine = 33;
                     GameState.creditsChar = 0;
                     GameState.creditsText = Resources.getString(GameState.creditsLine);
                     if ((GameState.midletVersion = ((MIDlet) GloftASP6.app)
                           .getAppProperty("MIDlet-Version")) == null
                           || GameState.midletVersion.length() == 0) {
                        GameState.midletVersion = "0.0.0";
                     }
                  }
               }
               int nextScroll;
               if (GameState.keyState[12] <= 0 && GameState.keyState[9] <= 0) {
                  nextScroll = (GameState.creditsScroll + 2) % 315;
               } else {
                  nextScroll = (GameState.creditsScroll + 6) % 315;
               }
               int scrollRow = nextScroll / 15;
               if (GameState.creditsScroll / 15 != scrollRow) {
                  // A new string is fetched once the current one has been fully laid out
                  // across rows. Credits strings run from 33 to 276 (the menu labels follow). String 34 has the
                  // MIDlet version appended.
                  if (GameState.creditsChar >= GameState.creditsText.length()) {
                     if (++GameState.creditsLine <= 276) {
                        GameState.creditsText = null;
                        String s = Resources.getString(GameState.creditsLine);
                        if (GameState.creditsLine == 34) {
                           s = new StringBuffer().append(s).append(GameState.midletVersion).toString();
                        }
                        GameState.creditsText = s;
                        GameState.creditsChar = 0;
                     } else if (GameState.creditsLine > 312) {
                        GameState.creditsScroll = -1;
                        GameState.creditsLine = 33;
                        GameState.creditsChar = 0;
                        GameState.creditsText = Resources.getString(GameState.creditsLine);
                     }
                  }
                  MenuScreens.swapBuffers();
                  int rowBandY = scrollRow * 15;
                  GameState.fillRect(0, rowBandY, 240, 15);
                  if (GameState.creditsText.length() != 0 && GameState.creditsLine <= 276) {
                     int start;
                     for (start = GameState.creditsChar; start < GameState.creditsText.length()
                           && GameState.creditsText.charAt(start) == ' '; start++) {}
                     GameState.creditsChar = GameState.findBreak(GameState.creditsText, 0, start, 230);
                     SpriteSheet.drawRangeStart = start;
                     SpriteSheet.drawRangeEnd = GameState.creditsChar;
                     GameState.fontSheets[0].setPalette(1);
                     if (GameState.creditsText.charAt(0) == '\u00a5') {
                        GameState.fontSheets[0].setPalette(3);
                        if (SpriteSheet.drawRangeStart == 0) {
                           SpriteSheet.drawRangeStart++;
                        }
                     } else if (GameState.creditsText.charAt(0) == '$') {
                        GameState.fontSheets[0].setPalette(2);
                        if (SpriteSheet.drawRangeStart == 0) {
                           SpriteSheet.drawRangeStart++;
                        }
                     }
                     GameState.drawLabel(GameState.creditsText, 0, 120, rowBandY + GameState.fontSheets[0].fontMetrics[1], 17);
                     SpriteSheet.drawRangeStart = -1;
                     SpriteSheet.drawRangeEnd = -1;
                     GameState.creditsChar++;
                  }
                  MenuScreens.restoreBuffer();
               }
               GameState.creditsScroll = nextScroll;
               if (nextScroll < 210) {
                  GameLoop.setClipRect(15, Layout.creditsTop, 210, 210 - nextScroll);
                  GameState.graphics.drawImage(GameState.background, 0, Layout.creditsTop - nextScroll - 105, 0);
               }
               int min = Math.min(nextScroll, 210);
               GameLoop.setClipRect(15, Layout.creditsTop + 210 - min, 210, min);
               GameState.graphics.drawImage(GameState.background, 0, Layout.creditsTop + 210 - nextScroll, 0);
               if (GameState.autoAdvance) {
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break;
                  }
                  GameState.autoAdvance = false;
                  if (PlatformSupport.hasPromo()) {
                     GameState.setState(56);
                     break;
                  }
                  GameState.setState(16);
                  break;
               }
               if (GameState.keyState[19] == 1) {
                  if (Resources.isPlaying(0)
                        && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[15]) {
                     Resources.stopSound(0);
                  }
                  if (!Resources.isPlaying(0) && GameState.hasSound) {
                     Resources.playSound(15, 0, 1);
                  }
                  MenuScreens.goBack();
               }
               break;
            }
         case 21:
            updateNameEntry();
            break;
         case 22:
            runCareerHub();
            break;
         case 23:
            drawStats();
            break;
         case 25:
            drawSelection(0);
            break;
         case 26:
            if (GameState.hasSound && GameState.previousState == 39) {
               Resources.playSound(0, 0, 1);
               GameState.musicStarted = true;
            }
            runRaceList(0);
            break;
         case 27:
            runPurchaseScreen();
            break;
         case 29:
            runCategoryPicker();
            break;
         case 30:
            runPartsList();
            break;
         case 31:
            runItemPicker();
            break;
         case 33:
            runBetPicker();
            break;
         case 34:
            if (MenuScreens.runConfirmScreen(2)) {
               if (GameState.selectedRows[2] == 0) {
                  GameState.resetProgress();
                  // As on a first launch: the first car in use, no item chosen, and the rank
                  // and its bar worked out again from the cleared points.
                  GameState.raceChoices[0] = 0;
                  GameState.raceChoices[4] = -1;
                  updateProgress();
                  GameState.saveState();
                  GameState.clearKeys();
                  GameState.setState(35);
                  break;
               }
               GameState.setState(18);
            }
            break;
         case 35:
            {
               if (GameState.justResumed || GameState.enteringState) {
                  MenuScreens.swapBuffers();
                  GameLoop.setClipRect(0, 0, 240, 320);
                  MenuScreens.drawMenuBase(false, false);
                  MenuScreens.drawOverlay();
                  GameState.drawTitleBar(Layout.titleBarX, Layout.titleBarY);
                  drawSoftKeyLabels(-1, 1, 0);
                  MenuScreens.restoreBuffer();
                  MenuScreens.drawBufferImage();
               }
               GameState.graphics.setColor(1399159);
               GameState.graphics.fillRect(Layout.soundPanelX, Layout.menuPanelY, Layout.soundPanelW,
                     Layout.menuPanelH);
               GameState.fontSheets[1].setPalette(1);
               GameState.drawTextBlock(Resources.getString(380), 1, Layout.deleteTextX, 160, 3);
               if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1 && GameState.keyState[6] != 1) {
                  break;
               }
               GameState.clearKeys();
               GameState.setState(18);
               if (GameState.hasSound) {
                  GameState.playSoundByRank(16, 0, 1);
               }
               break;
            }
         case 36:
            runRaceReward();
            break;
         case 37:
            if (GameState.enteringState) {
               GameState.victoryMusicStarted = false;
               GameState.musicStarted = false;
            }
            if (!GameState.musicStarted && !GameState.victoryMusicStarted) {
               if (Resources.isPlaying(0)
                     && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[22]
                     && Resources.currentSounds[0] != 22) {
                  Resources.stopSound(0);
               }
               if (!Resources.isPlaying(0) && GameState.hasSound) {
                  Resources.playSound(22, 0, 1);
                  GameState.victoryMusicStarted = true;
               }
            } else if (GameState.victoryMusicStarted && !Resources.isPlaying(0)) {
               if (GameState.hasSound) {
                  Resources.playSound(0, 0, 1);
                  GameState.musicStarted = true;
               } else if (GameState.musicOn) {
                  Resources.playSound(0, 0, -1);
                  GameState.musicStarted = true;
               }
            }
            updateFinishScreen();
            break;
         case 38:
            runHighScores();
            break;
         case 39:
            drawPages();
            break;
         case 40:
            // State 40 sets up a random quick race. raceChoices[1] stores the cup,
            // raceChoices[2] the race, and raceChoices[7] the race's objective type, read from
            // cupTable column 7 + race.
            GameState.isQuickRace = true;
            GameState.optionCount = 0;
            GameState.quickRaceCup = GameState.pickRandomCup();
            GameState.raceChoices[1] = (byte) GameState.quickRaceCup;
            GameState.quickRaceIndex = GameState.pickRandomRace();
            GameState.raceChoices[7] = (byte) GameState.cupTable[GameState.quickRaceCup][7 + GameState.quickRaceIndex];
            GameState.raceChoices[2] = (byte) GameState.quickRaceIndex;
            if (GameState.raceStates[GameState.quickRaceCup][GameState.quickRaceIndex] == 1) {
               GameState.raceStates[GameState.quickRaceCup][GameState.quickRaceIndex] = 2;
            }
            if (GameState.nameText == null || GameState.nameText.trim().equals("")) {
               GameState.nameText = GameState.defaultPlayerName;
            }
            if (GameState.cupTable[GameState.quickRaceCup][7 + GameState.quickRaceIndex] == 5) {
               MenuScreens.openMenuItem(1);
               break;
            }
            MenuScreens.openMenuItem(0);
            break;
         case 41:
            // Race setup. The track index and race index come from cupTable for quick races, and
            // from raceChoices otherwise. The tutorial always uses track 4, race 5.
            // Any exception during setup is ignored, and the transition to state 42 still
            // starts.
            try {
               int trackIndex = GameState.isQuickRace ? GameState.cupTable[GameState.quickRaceCup][2 + GameState.quickRaceIndex]
                     : (int) GameState.raceChoices[6];
               int raceTypeIndex = GameState.isQuickRace ? GameState.cupTable[GameState.quickRaceCup][7 + GameState.quickRaceIndex]
                     : (int) GameState.raceChoices[7];
               if (GameState.tutorialMode) {
                  trackIndex = 4;
                  raceTypeIndex = 5;
               }
               // Arcade mode (1) reads the track and race from raceChoices[1] and [2] instead
               // of [6] and [7].
               if (GameState.gameMode == 1) {
                  trackIndex = GameState.isQuickRace ? GameState.cupTable[GameState.quickRaceCup][2 + GameState.quickRaceIndex]
                        : (int) GameState.raceChoices[1];
                  raceTypeIndex = GameState.isQuickRace ? GameState.cupTable[GameState.quickRaceCup][7 + GameState.quickRaceIndex]
                        : (int) GameState.raceChoices[2];
               }
               // The menu track (0) is stopped before the race loads, so raceChoices[5] can
               // start the race music later.
               if (Resources.currentSounds[0] == 0 && Resources.isPlaying(0) && GameState.musicOn) {
                  Resources.stopSound(0);
               }
               // raceChoices[5] and [8] are the race's two sound ids: the music played when
               // music is on, and the track used when only effects are on (see states 49 and
               // 59). Career and arcade read them from different columns of their track
               // tables.
               if (GameState.gameMode == 0) {
                  GameState.raceChoices[5] = (byte) GameState.trackTable[trackIndex][11];
                  GameState.raceChoices[8] = (byte) GameState.trackTable[trackIndex][13];
               } else if (GameState.gameMode == 1 || GameState.tutorialMode) {
                  GameState.raceChoices[5] = (byte) GameState.arcadeTrackTable[trackIndex][14];
                  GameState.raceChoices[8] = (byte) GameState.arcadeTrackTable[trackIndex][16];
               }
               GameState.currentRaceType = GameState.raceRecords[trackIndex][raceTypeIndex][0];
               GameState.raceTargets[0] = GameState.raceRecords[trackIndex][raceTypeIndex][6];
               GameState.raceTargets[1] = GameState.raceRecords[trackIndex][raceTypeIndex][7];
               GameState.raceTargets[2] = GameState.raceRecords[trackIndex][raceTypeIndex][8];
               GameState.lapCount = GameState.raceRecords[trackIndex][raceTypeIndex][9];
               GameState.difficulty = GameState.raceRecords[trackIndex][raceTypeIndex][2];
               GameState.timeLimitSeconds = GameState.raceRecords[trackIndex][raceTypeIndex][3];
               int hintCount = 0;
               GameState.hintTextIds = new byte[8];
               for (byte b = 25; b <= 32; b++) {
                  GameState.hintTextIds[hintCount] = b;
                  hintCount++;
               }
               GameState.trackVariant = GameState.raceRecords[trackIndex][raceTypeIndex][5];
               MenuScreens.pickLoadingTexts();
               if (GameState.gameMode == 0) {
                  GameState.setupCareerRace();
               }
               MenuScreens.drawLoadingScreen();
               GameState.loadStep = 0;
            } catch (Exception e) {}
            GameState.changeState(13, 42);
            break;
         case 42:
            if (GameState.justResumed) {
               MenuScreens.drawLoadingScreen();
            }
            // Sub-step 0 waits until loadStep is 0. It then redraws the loading screen
            // once and moves on to polling isRaceReady.
            if (GameState.stateStep == 0) {
               if (GameState.loadStep == 0) {
                  MenuScreens.drawLoadingScreen();
                  GameState.stateStep++;
                  GameState.loadStep = 0;
               }
               break;
            }
            MenuScreens.drawZigzagBar(Layout.loadingBarX, Layout.loadingBarY, GameState.loadStep, 28);
            if (GameLoop.loadStageStep()) {
               if (GameState.tutorialMode) {
                  GameState.setState(59);
                  break;
               }
               GameState.setState(52);
            }
            break;
         case 43:
            if (GameState.justResumed) {
               MenuScreens.drawLoadingScreen();
            }
            MenuScreens.drawLoadingScreen();
            if (GameState.stateStep != 1 && !GameState.tutorialMode) {
               if (!Resources.isPlaying(0)) {
                  GameState.stateStep++;
               }
               break;
            }
            // The transition (12) reloads the menus from sub-step 1, which the tutorial skipped.
            GameState.stateStep = 1;
            GameLoop.unloadLevel();
            GameState.hintTextIds = null;
            // The quick race's cup and race (40) stand for that race only.
            GameState.isQuickRace = false;
            if (GameState.gameMode == 0) {
               if (!GameState.raceFinished) {
                  if (GameState.tutorialMode) {
                     GameState.tutorialMode = false;
                     GameState.frameActive = false;
                     if (GameState.tutorialFromOptions) {
                        GameState.tutorialFromOptions = false;
                     }
                  }
                  GameState.changeState(12, 16);
                  GameState.activeIndex = 0;
                  GameState.currentMenu = 0;
                  GameState.menuStack[0] = 0;
                  break;
               }
               if (GameState.tutorialMode) {
                  GameState.tutorialMode = false;
                  if (GameState.tutorialFromOptions) {
                     GameState.tutorialFromOptions = false;
                     GameState.changeState(12, 22);
                     break;
                  }
                  GameState.frameActive = false;
                  GameState.changeState(12, 58);
                  GameState.activeIndex = 1;
                  GameState.currentMenu = GameState.menuStack[GameState.activeIndex];
                  break;
               }
               if (GameState.raceWon) {
                  GameState.changeState(12, 37);
                  break;
               }
               GameState.changeState(12, 25);
               break;
            }
            if (GameState.gameMode == 1) {
               if (GameState.raceWon) {
                  GameState.changeState(12, 36);
                  GameState.activeIndex = 1;
                  GameState.currentMenu = 27;
                  break;
               }
               GameState.changeState(12, 16);
               GameState.activeIndex = 0;
               GameState.currentMenu = 0;
               GameState.menuStack[0] = 0;
            }
            break;
         case 44:
            {
               if (GameState.justResumed) {
                  GameState.setState(45);
                  GameState.resetStateStep();
                  break;
               }
               if (GameState.finishTimer > 0L && GameState.finishTimer < 8192L) {
                  Resources.prefetchSound(GameState.raceWon ? 28 : 2, 0);
               }
               boolean soundStarted = true;
               if (Resources.isPlaying(0)) {
                  Resources.stopSound(0);
               }
               if (!Resources.isPlaying(0) && GameState.hasSound) {
                  if (GameState.finishTimer > 0L && GameState.finishTimer < 8192L) {
                     if (GameState.musicOn) {
                        soundStarted = Resources.playSound(GameState.raceWon ? 28 : 2, 0, 1);
                     }
                  } else if (!GameState.raceFinished && (GameState.pausedState == 49 || GameState.pausedState == 50)
                        && GameState.musicOn) {
                     soundStarted = Resources.playSound(GameState.raceChoices[5], 0, 0);
                  }
               }
               if (soundStarted) {
                  GameState.setState(GameState.pausedState);
                  GameState.resetStateStep();
               }
               break;
            }
         case 45:
            GameState.musicStarted = false;
            if (Resources.isPlaying(0) && Resources.currentSounds[0] != 16 && Resources.currentSounds[0] != 14
                  && Resources.currentSounds[0] != 15) {
               Resources.stopSound(0);
            }
            runPauseMenu();
            break;
         case 46:
            {
               int pauseItemTextId;
               // moreGamesPrompt holds only when the chosen pause item is text id 12 and
               // more-games is on. In that case the dialog's second option is labelled 11
               // instead of 24, and it opens the URL.
               GameState.moreGamesPrompt = (pauseItemTextId = GameState.pauseItems[GameState.selectedRows[0]]) == 12
                     && GameState.moreGamesStatus.indexOf("ON") != -1;
               if (GameState.dirty || GameState.justResumed) {
                  GameState.graphics.setColor(145510);
                  GameLoop.setClipRect(0, 0, 240, 320);
                  GameState.fillRect(0, 0, 240, 320);
                  GameState.selectedRows[1] = 1;
                  GameState.dirtyFlags[1] = true;
                  GameState.dirty = false;
               }
               if (GameState.dirtyFlags[1]) {
                  GameState.graphics.setColor(294843);
                  GameState.fillRect(0, Layout.dialogBandY, 240, Layout.dialogBandH);
                  GameState.graphics.setColor(8974079);
                  GameState.graphics.drawRoundRect(Layout.dialogBoxX, Layout.dialogBoxY, Layout.dialogBoxW,
                        Layout.dialogBoxH, 6, 6);
                  if (GameState.moreGamesPrompt) {
                     drawSoftKeyLabels(2, 1, 0);
                  } else {
                     drawSoftKeyLabels(-1, 1, 0);
                  }
                  GameState.fontSheets[0].setPalette(1);
                  GameState.drawTextById(pauseItemTextId, 0, Layout.dialogCenterX, Layout.dialogTitleY, 3, false);
                  GameState.fontSheets[1].setPalette(1);
                  GameState.drawTextById(22, 1, Layout.dialogCenterX, Layout.dialogMessageY, 3, false);
                  for (int option = 0; option < 2; option++) {
                     if (option == GameState.selectedRows[1]) {
                        GameState.graphics.setColor(16777215);
                        GameState.graphics.fillRect(Layout.dialogBoxX + 1,
                              Layout.dialogOptionY + option * Layout.dialogOptionSpacing
                                    + Layout.dialogHighlightOffset,
                              Layout.dialogBoxW, Layout.highlightRowHeight);
                        GameState.fontSheets[1].setPalette(0);
                     } else {
                        GameState.fontSheets[1].setPalette(1);
                     }
                     if (GameState.moreGamesPrompt) {
                        if (option == 1) {
                           GameState.fontSheets[1].setPalette(0);
                        }
                        GameState.drawTextById(option == 0 ? 23 : 11, 1, 120,
                              Layout.dialogOptionY + option * Layout.dialogOptionSpacing, 3, false);
                     } else {
                        GameState.drawTextById(option == 0 ? 23 : 24, 1, 120,
                              Layout.dialogOptionY + option * Layout.dialogOptionSpacing, 3, false);
                     }
                  }
                  GameState.dirtyFlags[1] = false;
               }
               if (GameState.enteringState) {
                  GameState.soundPending = true;
                  if (!Resources.isPlaying(0) && Resources.soundStates[0] != 2 && Resources.soundStates[0] != 0) {
                     GameState.menuSoundPending = true;
                  }
                  if (GameState.hasSound && GameState.menuSoundPending) {
                     GameState.playSoundByRank(24, 0, 1);
                     GameState.soundPending = false;
                     GameState.menuSoundPending = false;
                  }
               }
               if (GameState.selectedRows[0] == 2 && GameState.selectedRows[1] != 0) {
                  GameState.softKeysVisible = false;
               } else {
                  GameState.softKeysVisible = true;
               }
               if (GameState.handleListKeys(1, 2, 11, 12, true)) {
                  GameState.softKeysVisible = true;
                  if (GameState.selectedRows[1] == 1) {
                     if (GameState.moreGamesPrompt) {
                        try {
                           ((MIDlet) GloftASP6.app).platformRequest(GameState.moreGamesLink);
                        } catch (Exception e) {}
                     } else {
                        GameState.setState(45);
                     }
                     if (GameState.hasSound) {
                        GameState.playSoundByRank(15, 0, 1);
                     }
                  } else {
                     GameState.raceWon = false;
                     GameState.raceFinished = false;
                     GameState.playerCar.damage = 0;
                     // With the support menu active, the menu list has one more entry, so
                     // the same actions sit one index further on. Without support,
                     // selectedRows[0] + 1 equal to 4, 5 and 2 gives indexes 3, 4 and 1.
                     // With support, the indexes are 4, 5 and 2. The actions are: quit the
                     // race (43), go to boot (0), or restart (52, or 59 in the tutorial).
                     if (!GameState.supportEnabled) {
                        if (GameState.selectedRows[0] + 1 == 4) {
                           GameState.setState(43);
                        } else if (GameState.selectedRows[0] + 1 == 5) {
                           GameState.setState(0);
                        } else if (GameState.selectedRows[0] + 1 == 2) {
                           MenuScreens.resetLevelState();
                           if (GameState.tutorialMode) {
                              GameState.setState(59);
                           } else {
                              GameState.setState(52);
                           }
                        }
                     } else if (GameState.selectedRows[0] == 4) {
                        GameState.setState(43);
                     } else if (GameState.selectedRows[0] == 5) {
                        GameState.setState(0);
                     } else if (GameState.selectedRows[0] == 2) {
                        MenuScreens.resetLevelState();
                        if (GameState.tutorialMode) {
                           GameState.setState(59);
                        } else {
                           GameState.setState(52);
                        }
                     }
                  }
               }
               if (GameState.keyState[19] == 1 && GameState.moreGamesPrompt) {
                  GameState.setState(45);
               }
               break;
            }
         case 47:
            if (GameState.enteringState && GameState.hasSound && GameState.musicOn) {
               GameState.playSoundByRank(2, 0, 1);
            }
            if (GameState.justResumed || GameState.dirty) {
               GameState.graphics.setColor(GameState.backgroundColor);
               GameLoop.resetClip();
               GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.raceViewHeight);
               GameState.renderRoad();
               GameLoop.drawHud();
               GameState.selectedRows[1] = 0;
               GameState.dirtyFlags[1] = true;
               GameState.dirty = false;
            }
            if (GameState.dirtyFlags[1]) {
               GameState.graphics.setColor(8991361);
               GameState.fillRect(0, Layout.dialogBandY - (int) (Layout.scale * 38.0F), 240,
                     Layout.dialogBandH + (int) (Layout.scale * 38.0F));
               GameState.graphics.setColor(294843);
               GameState.graphics.fillRoundRect(Layout.dialogBoxX, Layout.dialogBoxY, Layout.dialogBoxW + 1,
                     Layout.dialogBoxH + 1, 6, 6);
               GameState.graphics.setColor(8974079);
               GameState.graphics.drawRoundRect(Layout.dialogBoxX, Layout.dialogBoxY, Layout.dialogBoxW,
                     Layout.dialogBoxH, 6, 6);
               GameState.graphics.setColor(GameState.backgroundColor);
               GameState.fillRect(0, StatLabels.hudBottom, 240, 320 - StatLabels.hudBottom);
               drawSoftKeyLabels(-1, 1, 0);
               GameState.fontSheets[1].setPalette(0);
               GameState.drawTextById(74, 1, 120, UiConstants.raceDialogTitleY, 3, false);
               GameState.fontSheets[0].setPalette(1);
               int objectiveLineOffset = GameState.fontSheets[1].getFrameHeight(0) * 7 >> 2;
               switch (GameState.raceChoices[7]) {
                  case 0:
                     {
                        GameState.drawTextBlock(GameState.wrapText(Resources.format(
                              Resources.getString(GameState.raceTypeTable[GameState.raceChoices[7]][6]),
                              String.valueOf(GameState.placeOrTier + 1)), 0, 240), 0, 120,
                              UiConstants.raceDialogTitleY + objectiveLineOffset, 3);
                        break;
                     }
                  case 1:
                     {
                        GameState.drawTextBlock(GameState.collected > 1
                              ? GameState.wrapText(Resources.format(
                                    Resources.getString(GameState.raceTypeTable[GameState.raceChoices[7]][6]),
                                    String.valueOf(GameState.collected)), 0, 240)
                              : GameState.wrapText(Resources.format(
                                    Resources.getString(
                                          GameState.raceTypeTable[GameState.raceChoices[7]][6] + 1),
                                    String.valueOf(GameState.collected)), 0, 240),
                              0, 120, UiConstants.raceDialogTitleY + objectiveLineOffset, 3);
                        break;
                     }
                  case 2:
                     {
                        GameState.drawTextBlock(GameState.wrapText(Resources.format(
                              Resources.getString(GameState.raceTypeTable[GameState.raceChoices[7]][6]), ""),
                              0, 240), 0, 120, UiConstants.raceDialogTitleY + objectiveLineOffset, 3);
                        break;
                     }
                  case 3:
                     {
                        GameState.drawTextBlock(GameState.wrapText(Resources.format(
                              Resources.getString(GameState.raceTypeTable[GameState.raceChoices[7]][6]), ""),
                              0, 240), 0, 120, UiConstants.raceDialogTitleY + objectiveLineOffset, 3);
                        break;
                     }
                  case 4:
                     {
                        GameState.drawTextBlock(GameState.wrapText(Resources.format(
                              Resources.getString(GameState.raceTypeTable[GameState.raceChoices[7]][6]),
                              String.valueOf(GameState.eliminationRound)), 0, 240), 0, 120,
                              UiConstants.raceDialogTitleY + objectiveLineOffset, 3);
                        break;
                     }
                  case 5:
                     {
                        GameState.drawTextBlock(GameState.wrapText(Resources.format(
                              Resources.getString(GameState.raceTypeTable[GameState.raceChoices[7]][6]), ""),
                              0, 240), 0, 120, UiConstants.raceDialogTitleY + objectiveLineOffset, 3);
                        break;
                     }
                  case 6:
                     {
                        GameState.drawTextBlock(GameState.wrapText(Resources.format(
                              Resources.getString(GameState.raceTypeTable[GameState.raceChoices[7]][6]),
                              String.valueOf(GameState.raceTargets[0])), 0, 240), 0, 120,
                              UiConstants.raceDialogTitleY + objectiveLineOffset, 3);
                        break;
                     }
                  default:
                     break;
               }
               GameState.fontSheets[1].setPalette(1);
               GameState.drawLabel(GameState.wrapText(Resources.getString(35), 1, 240), 1, Layout.dialogCenterX,
                     Layout.dialogMessageY, 3);
               for (int option = 0; option < 2; option++) {
                  if (option == GameState.selectedRows[1]) {
                     GameState.graphics.setColor(16777215);
                     GameState.graphics.fillRect(Layout.dialogBoxX + 1,
                           Layout.dialogOptionY + option * Layout.dialogOptionSpacing + Layout.dialogHighlightOffset,
                           Layout.dialogBoxW - 1, Layout.highlightRowHeight);
                     GameState.fontSheets[1].setPalette(0);
                  } else {
                     GameState.fontSheets[1].setPalette(1);
                  }
                  if (GameState.moreGamesPrompt) {
                     if (option == 1) {
                        GameState.fontSheets[1].setPalette(0);
                     }
                     GameState.drawTextById(option == 0 ? 23 : 11, 1, 120,
                           Layout.dialogOptionY + option * Layout.dialogOptionSpacing, 3, false);
                  } else {
                     GameState.drawTextById(option == 0 ? 23 : 24, 1, 120,
                           Layout.dialogOptionY + option * Layout.dialogOptionSpacing, 3, false);
                  }
               }
               GameState.dirtyFlags[1] = false;
            }
            GameState.softKeysVisible = GameState.selectedRows[1] == 0;
            if (GameState.handleListKeys(1, 2, 11, 12, true)) {
               GameState.softKeysVisible = true;
               if (GameState.selectedRows[1] == 1) {
                  if (Resources.isPlaying(0)) {
                     Resources.stopSound(0);
                  }
                  GameState.setState(43);
                  break;
               }
               MenuScreens.resetLevelState();
               GameState.setState(52);
            }
            break;
         case 48:
            {
               if (GameState.dirty || GameState.justResumed) {
                  if (GameState.enteringState) {
                     GameState.selectedRows[1] = 0;
                  }
                  GameState.graphics.setColor(GameState.backgroundColor);
                  GameLoop.resetClip();
                  GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                  GameState.renderRoad();
                  if (GameState.tutorialMode) {
                     if (GameState.tutorialStage < 8) {
                        GameState.drawTutorialScene();
                     } else {
                        GameLoop.drawHud();
                     }
                  } else {
                     GameLoop.drawHud();
                  }
                  GameState.dirtyFlags[1] = true;
                  GameState.dirty = false;
               }
               if (GameState.dirtyFlags[1] || GameState.justResumed) {
                  String hintText = GameState.wrapText(
                        Resources.getString(GameState.hintTextIds[GameState.selectedRows[1]]), 0,
                        Layout.hintTextWidth);
                  GameState.dirty = false;
                  GameLoop.setClipRect(0, 0, 240, 320);
                  GameState.graphics.setColor(0);
                  if (GameState.inCrashView) {
                     GameState.fillRect(0, 320 - UiConstants.crashBarHeight, 240, UiConstants.crashBarHeight);
                  } else {
                     GameState.fillRect(0, StatLabels.hudBottom, 240, 320 - StatLabels.hudBottom);
                  }
                  GameState.drawPanel(Layout.hintPanelX, Layout.hintPanelY, Layout.hintPanelW,
                        Layout.hintPanelH + Layout.hintPanelExtra, Layout.hintPanelX + 10,
                        Layout.hintPanelY + 10, Layout.hintPanelW - 20, Layout.hintPanelH - 20, 0, 294843,
                        8974079);
                  GameState.graphics.setColor(GameState.textColor);
                  drawSoftKeyLabels(2, -1, 0);
                  GameState.fontSheets[1].setPalette(1);
                  GameState.drawTextById(6, 1, 120, Layout.hintTitleY, 3, false);
                  GameState.fontSheets[0].setPalette(1);
                  GameState.drawLabel(hintText, 0, 115, 160, 3);
                  GameState.dirtyFlags[1] = false;
               }
               int arrowWave = GameState.frameCount % 6 - 3;
               int spriteHeight = GameState.sprites[44].getFrameHeight(7);
               int spriteWidth = GameState.sprites[44].getFrameWidth(7);
               int arrowBob = arrowWave > 0 ? arrowWave : -arrowWave;
               GameState.graphics.setColor(294843);
               if (GameState.selectedRows[1] > 0) {
                  GameState.graphics.fillRect(Layout.hintArrowLeftX - (spriteWidth << 1),
                        Layout.hintArrowY - (spriteHeight >> 1), spriteWidth << 1, spriteHeight << 1);
                  GameState.sprites[44].drawFrame(GameState.graphics, 7, Layout.hintArrowLeftX - arrowBob,
                        Layout.hintArrowY, 1);
               }
               if (GameState.selectedRows[1] < GameState.hintTextIds.length - 1) {
                  GameState.graphics.fillRect(Layout.hintArrowRightX, Layout.hintArrowY - (spriteHeight >> 1),
                        spriteWidth << 1, spriteHeight << 1);
                  GameState.sprites[44].drawFrame(GameState.graphics, 7, Layout.hintArrowRightX + arrowBob,
                        Layout.hintArrowY, 0);
               }
               GameState.fontSheets[0].setPalette(1);
               GameState.drawLabel(new StringBuffer().append(GameState.selectedRows[1] + 1).append("/")
                     .append(GameState.hintTextIds.length).toString(), 0, 120, Layout.hintPagerY, 17);
               // A value below 0 in keyState is taken as a fresh press here, unlike the == 1
               // checks elsewhere. The selection is kept within 0 to length-1 by these
               // bounds.
               if ((GameState.keyState[13] < 0 || GameState.keyState[5] < 0) && GameState.selectedRows[1] > 0) {
                  if (GameState.hasSound) {
                     GameState.playSoundByRank(14, 0, 1);
                  }
                  GameState.selectedRows[1]--;
                  GameState.dirtyFlags[1] = true;
               }
               if ((GameState.keyState[14] < 0 || GameState.keyState[7] < 0)
                     && GameState.selectedRows[1] < GameState.hintTextIds.length - 1) {
                  if (GameState.hasSound) {
                     GameState.playSoundByRank(14, 0, 1);
                  }
                  GameState.selectedRows[1]++;
                  GameState.dirtyFlags[1] = true;
               }
               if (GameState.keyState[19] == 1) {
                  if (Resources.isPlaying(0)
                        && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[15]) {
                     Resources.stopSound(0);
                  }
                  if (!Resources.isPlaying(0) && GameState.hasSound) {
                     Resources.playSound(15, 0, 1);
                  }
                  GameState.closeHints();
                  GameState.previousState = 45;
               }
               break;
            }
         case 49:
            {
               if (GameState.musicOn && !Resources.isPlaying(0)) {
                  Resources.playSound(GameState.raceChoices[5], 0, 0);
               }
               if (GameState.enteringState && GameState.previousState == 52) {
                  GameState.soundPending = true;
                  if (GameState.sfxOn) {
                     if (Resources.currentSounds[0] != 13 && !Resources.isPlaying(0)
                           && Resources.soundStates[0] != 2 && Resources.soundStates[0] != 0) {
                        GameState.engineSoundActive = false;
                        if (GameState.musicOn) {
                           Resources.prefetchSound(GameState.raceChoices[5], 0);
                        } else if (GameState.sfxOn) {
                           Resources.prefetchSound(GameState.raceChoices[8], 0);
                        }
                     }
                  } else {
                     GameState.engineSoundActive = false;
                     if (GameState.musicOn) {
                        Resources.prefetchSound(GameState.raceChoices[5], 0);
                     }
                  }
                  if (!GameState.engineSoundActive) {
                     if (GameState.musicOn) {
                        Resources.playSound(GameState.raceChoices[5], 0, 0);
                     } else if (GameState.sfxOn && GameState.previousState != 53) {
                        Resources.playSound(GameState.raceChoices[8], 0, 1);
                     }
                     GameState.soundPending = false;
                  }
               }
               GameState.graphics.setColor(GameState.backgroundColor);
               GameLoop.resetClip();
               GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.raceViewHeight);
               if (GameState.currentRaceType != 2 && GameState.currentRaceType != 6) {
                  if (GameState.currentRaceType == 1) {
                     GameState.raceFinished = GameState.raceClock <= 0
                           || GameState.collected >= GameState.raceTargets[0];
                  } else {
                     GameState.raceFinished = GameState.playerCar.lap > GameState.lapCount
                           || GameState.currentRaceType == 4 && GameState.eliminationRound == 3;
                  }
               } else {
                  GameState.raceFinished = GameState.raceClock <= 0
                        || GameState.currentRaceType == 2 && GameState.raceStats[8] >= GameState.raceTargets[2]
                        || GameState.currentRaceType == 6 && GameState.raceStats[2] >= GameState.raceTargets[2];
               }
               // The race clock only runs while the race is live and the car's drive mode is
               // not -1. Types 3, 4 and 5 count time up, and types 1, 2 and 6 count it down
               // from their limit. The clock uses milliseconds, not tickDelta units.
               if (!GameState.raceFinished && GameState.playerCar.raceState != -1) {
                  if (GameState.currentRaceType != 3 && GameState.currentRaceType != 4 && GameState.currentRaceType != 5) {
                     if (GameState.currentRaceType == 2 || GameState.currentRaceType == 6 || GameState.currentRaceType == 1) {
                        GameState.raceClock -= GameState.frameDelta;
                     }
                  } else {
                     GameState.raceClock += GameState.frameDelta;
                  }
               }
               if (GameState.messageTimer >= 0) {
                  GameState.messageTimer -= GameState.tickDelta;
               }
               // While the slow-motion timer runs, tickDelta is cut to a third for the rest
               // of this frame. Every update below runs slower. When the timer ends, a full
               // repaint is requested.
               if (GameState.slowMotionTimer > 0) {
                  if ((GameState.slowMotionTimer -= GameState.tickDelta) > 0 && !GameState.raceFinished) {
                     GameState.tickDelta /= 3;
                     GameState.slowMotion = true;
                  } else {
                     GameState.slowMotionTimer = 0;
                     GameState.dirty = true;
                     GameState.slowMotion = false;
                  }
               }
               GameState.updateRaceClock();
               if (GameState.comboTimer > 0 && (GameState.comboTimer -= GameState.tickDelta) <= 0) {
                  int comboTier = 0;
                  boolean bonusActive = GameState.bonusPickup.active;
                  // The bounds check comes second here, so the array is read at index comboTier
                  // before the cap applies. comboTier stops at length-1 at the latest.
                  for (; GameState.comboValue > GameState.comboThresholds[comboTier]
                        && comboTier < GameState.comboThresholds.length - 1; comboTier++) {}
                  GameState.hudScore += GameState.comboThresholds[comboTier] - GameState.comboValue;
                  GameState.statistics[13] += GameState.comboThresholds[comboTier] - GameState.comboValue;
                  if (bonusActive) {
                     GameState.hudScore += GameState.comboThresholds[comboTier];
                     GameState.statistics[13] += GameState.comboThresholds[comboTier];
                  }
                  GameState.achievementFlags |= 0x40;
                  GameState.hudDirty |= 0x40;
                  GameState.noteScoreChange(comboTier, bonusActive);
                  GameState.comboCount = 0;
                  GameState.comboValue = 0;
               }
               if (!GameState.slowMotion && GameState.boostTimer > 0) {
                  GameState.boostTimer -= GameState.tickDelta;
               }
               if (GameState.horizonOffset > 0
                     && (GameState.horizonOffset -= StatLabels.shakeDecay * GameState.tickDelta >> 12) < 0) {
                  GameState.horizonOffset = 0;
               }
               // The cup and race indexes for the objective tables come from the quick-race
               // picks or from raceChoices, as in state 41.
               int objectiveCup = GameState.isQuickRace ? GameState.quickRaceCup : (int) GameState.raceChoices[1];
               int objectiveRace = GameState.isQuickRace ? GameState.quickRaceIndex : (int) GameState.raceChoices[2];
               if (GameState.gameMode == 0) {
                  int firstObjectiveValue = GameState.raceStats[GameState.raceGoals[objectiveCup][objectiveRace][0]];
                  if (GameState.raceGoals[objectiveCup][objectiveRace][0] == 8) {
                     firstObjectiveValue /= 1000;
                  }
                  if (GameState.raceGoals[objectiveCup][objectiveRace][0] == 5 && !GameState.useMetric) {
                     firstObjectiveValue = firstObjectiveValue * 1609 / 1000;
                  }
                  if (GameState.raceGoals[objectiveCup][objectiveRace][0] != 6) {
                     if (firstObjectiveValue >= GameState.raceGoals[objectiveCup][objectiveRace][2] && GameState.objectivesMet[0] == -1) {
                        GameState.objectivesMet[0] = 1;
                        if (GameState.bonusFlags[objectiveCup][objectiveRace][0] == -1) {
                           GameState.noteScoreChange(1111, false);
                        }
                     }
                  } else if (firstObjectiveValue <= GameState.raceGoals[objectiveCup][objectiveRace][2] && GameState.raceFinished
                        && GameState.objectivesMet[0] == -1) {
                     GameState.objectivesMet[0] = 1;
                     if (GameState.bonusFlags[objectiveCup][objectiveRace][0] == -1) {
                        GameState.noteScoreChange(1111, false);
                     }
                  }
                  int secondObjectiveValue = GameState.raceStats[GameState.raceGoals[objectiveCup][objectiveRace][1]];
                  if (GameState.raceGoals[objectiveCup][objectiveRace][1] == 8) {
                     secondObjectiveValue /= 1000;
                  }
                  if (GameState.raceGoals[objectiveCup][objectiveRace][1] == 5 && !GameState.useMetric) {
                     secondObjectiveValue = secondObjectiveValue * 1609 / 1000;
                  }
                  if (GameState.raceGoals[objectiveCup][objectiveRace][1] != 6) {
                     if (secondObjectiveValue >= GameState.raceGoals[objectiveCup][objectiveRace][3] && GameState.objectivesMet[1] == -1) {
                        GameState.objectivesMet[1] = 1;
                        if (GameState.bonusFlags[objectiveCup][objectiveRace][1] == -1) {
                           GameState.noteScoreChange(2222, false);
                        }
                     }
                  } else if (secondObjectiveValue <= GameState.raceGoals[objectiveCup][objectiveRace][3] && GameState.raceFinished
                        && GameState.objectivesMet[1] == -1) {
                     GameState.objectivesMet[1] = 1;
                     if (GameState.bonusFlags[objectiveCup][objectiveRace][1] == -1) {
                        GameState.noteScoreChange(2222, false);
                     }
                  }
               }
               GameLoop.updatePlayer(GameState.tickDelta);
               GameLoop.updateOpponents(GameState.tickDelta);
               randomizeTable();
               if (GameState.raceFinished) {
                  GameState.nitroMeterValue = GameState.nitroLevel;
                  GameState.sliderMax = GameState.nitroLevel;
                  GameState.sliderTarget = GameState.nitroLevel;
               } else if (!GameState.slowMotion && Format.nitroDuration <= 0) {
                  if (GameState.nitroLevel == 4096 && !GameState.nitroFullPlayed) {
                     if (Resources.isPlaying(0)
                           && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[30]) {
                        Resources.stopSound(0);
                     }
                     if (!Resources.isPlaying(0)) {
                        if (GameState.hasSound) {
                           Resources.playSound(30, 0, 1);
                        }
                        GameState.nitroFullPlayed = true;
                     }
                  } else if (GameState.nitroLevel < 4096) {
                     GameState.nitroFullPlayed = false;
                  }
                  if (GameState.playerCar.raceState == 0) {
                     GameState.nitroLevel = GameState.sliderTarget;
                  }
                  if (GameState.nitroMeterValue != GameState.nitroLevel) {
                     GameState.nitroMeterValue = GameState.nitroLevel;
                  } else {
                     GameState.sliderMax = GameState.nitroMeterValue;
                  }
                  GameState.sliderTarget = GameState.nitroMeterValue;
               } else {
                  GameState.nitroMeterValue = GameState.nitroLevel;
                  if (GameState.playerCar.raceState == 0) {
                     GameState.nitroLevel = GameState.sliderTarget;
                  }
                  // In slow motion, sliderMax moves toward the display value in proportion
                  // to the frame time over the remaining slow-motion time, so it arrives as
                  // slow motion ends. It is clamped so it never passes the display value.
                  if (GameState.slowMotion) {
                     int displayGap;
                     if ((displayGap = GameState.nitroMeterValue - GameState.sliderMax) > 0) {
                        GameState.sliderMax += GameState.tickDelta * displayGap / GameState.slowMotionTimer;
                     }
                     if (GameState.sliderMax > GameState.nitroMeterValue) {
                        GameState.sliderMax = GameState.nitroMeterValue;
                     }
                  } else {
                     GameState.sliderMax = GameState.nitroMeterValue;
                  }
                  // While nitro is burning, sliderTarget drains to the display value over
                  // the nitro duration. The rate is the gap per second of duration, for
                  // example a gap of 2048 over a duration of 8192 gives 1024 per second.
                  if (Format.nitroDuration > 0) {
                     int drainGap;
                     if ((drainGap = GameState.sliderTarget - GameState.nitroMeterValue) > 0) {
                        int drainRate = (drainGap << 12) / Format.nitroDuration;
                        GameState.sliderTarget -= drainRate * GameState.tickDelta >> 12;
                     }
                     if (GameState.sliderTarget < GameState.nitroMeterValue) {
                        GameState.sliderTarget = GameState.nitroMeterValue;
                     }
                  } else if (GameState.playerCar.raceState != 0) {
                     GameState.sliderTarget = GameState.nitroMeterValue;
                  }
               }
               GameState.renderRoad();
               GameLoop.render();
               if (GameState.fadeTimer > 0) {
                  if ((GameState.fadeTimer -= GameState.tickDelta) < 0) {
                     GameState.fadeTimer = 0;
                  }
                  int presetDistance;
                  GameState.lookAtY = (presetDistance = GameState.targetLookAtY[GameState.playerCar.raceState])
                        + (GameState.lookAtY - presetDistance) * GameState.fadeTimer / 6144;
                  int presetHeight;
                  GameState.cameraHeight = (presetHeight = GameState.targetCameraHeight[GameState.playerCar.raceState])
                        + (GameState.cameraHeight - presetHeight) * GameState.fadeTimer / 6144;
                  int presetPitch;
                  GameState.starOffsetY = (presetPitch = GameState.targetStarOffsetY[GameState.playerCar.raceState])
                        + (GameState.starOffsetY - presetPitch) * GameState.fadeTimer / 6144;
               }
               if (GameState.raceFinished) {
                  GameState.raceWon = false;
                  if (GameState.currentRaceType == 5) {
                     GameState.raceWon = GameState.placeOrTier == 0;
                  } else if (GameState.currentRaceType == 1) {
                     GameState.raceWon = GameState.collected >= GameState.raceTargets[2];
                  } else if (GameState.currentRaceType == 0) {
                     GameState.raceWon = GameState.placeOrTier <= 2;
                  } else if (GameState.currentRaceType == 4) {
                     if (GameState.raceWon = GameState.eliminationRound < 3) {
                        GameState.placeOrTier = GameState.eliminationRound;
                     }
                  } else if (GameState.currentRaceType == 3) {
                     GameState.lapRecordTime = 0L;
                     GameState.raceWon = GameState.placeOrTier < 3;
                  } else if (GameState.currentRaceType == 2 || GameState.currentRaceType == 6) {
                     GameState.raceWon = GameState.placeOrTier < 3;
                  }
                  GameLoop.resetClip();
                  if (GameState.raceWon && GameState.gameMode != 1) {
                     if (GameState.bonusFlags[objectiveCup][objectiveRace][0] == -1) {
                        GameState.bonusFlags[objectiveCup][objectiveRace][0] = GameState.objectivesMet[0];
                     }
                     if (GameState.bonusFlags[objectiveCup][objectiveRace][1] == -1) {
                        GameState.bonusFlags[objectiveCup][objectiveRace][1] = GameState.objectivesMet[1];
                     }
                  }
                  if (GameState.playerCar.speed == 0) {
                     if (GameState.finishTimer == 0L && GameState.sfxOn) {
                        Resources.playSound(28, 0, 1);
                     }
                     if (!Resources.isPlaying(0) && GameState.finishTimer > 8192L
                           || GameState.finishTimer > 8192L) {
                        if (GameState.raceWon) {
                           GameState.resultsSaved = false;
                           GameState.setState(54);
                           break;
                        }
                        GameState.setState(47);
                        break;
                     }
                     GameState.finishTimer += (long) GameState.tickDelta;
                  }
               }
               GameState.dirty = false;
               if ((GameState.frameCount & 7) == 0) {}
               break;
            }
         case 50:
            GameLoop.updateRespawn();
            GameState.graphics.setColor(GameState.backgroundColor);
            GameLoop.resetClip();
            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
            GameState.renderRoad();
            GameLoop.render();
            if ((GameState.respawnTimer -= GameState.tickDelta) <= 0) {
               GameState.keyState[15] = 0;
               if (GameState.currentRaceType != 4) {
                  GameState.checkpointIndex = 0;
               } else {
                  GameState.eliminationRound++;
               }
               Format.resetCarState();
               Format.resetParticles();
               GameState.crashMarker.active = false;
               GameState.inCrashView = false;
               GameState.fadeStep = 819;
               GameState.changeState(53, 49);
               int penalty;
               // The crash costs a quarter of the score when raceChoices[4] is 0, and half
               // otherwise. For example, a score of 1000 loses 250 or 500.
               if (GameState.raceChoices[4] == 0) {
                  penalty = GameState.hudScore / 4;
               } else {
                  penalty = GameState.hudScore / 2;
               }
               GameState.noteScoreChange(-penalty, GameState.bonusPickup.active);
               GameState.hudScore -= penalty;
               GameState.statistics[14] -= penalty;
               GameState.statistics[15]++;
            }
            break;
         case 52:
            {
               GameState.musicStarted = false;
               if (GameState.enteringState && (GameState.hasSound || GameState.sfxOn)) {
                  Resources.prefetchSound(13, 0);
               }
               GameState.graphics.setColor(GameState.backgroundColor);
               GameLoop.resetClip();
               GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.raceViewHeight);
               if (GameState.countdownStep >= 5) {
                  GameLoop.drawHud();
               }
               if (GameState.countdownStep >= 3) {
                  GameState.countdownTimer += GameState.tickDelta;
               }
               Format.updateEffectTimers(GameState.tickDelta);
               int countdownFrame = -1;
               GameState.messageTimer = 0;
               int raceType = GameState.currentRaceType;
               GameState.playerCar.throttle = 200;
               if ((GameState.currentRaceType == 2 || GameState.currentRaceType == 3 || GameState.currentRaceType == 6
                     || GameState.currentRaceType == 1) && GameState.countdownStep > 4 && GameState.countdownStep <= 7) {
                  GameState.playerCar.speed = 0;
               }
               countdown: {
                  switch (GameState.countdownStep) {
                     case 0:
                        GameState.messageTimer = 0;
                        GameState.countdownStep++;
                        GameState.launchRpm = 1024;
                        break countdown;
                     case 1:
                        GameState.countdownMusicStarted = false;
                        GameState.countdownStep++;
                        break countdown;
                     case 2:
                        GameState.countdownStep++;
                        GameState.countdownTimer = 0;
                        break countdown;
                     case 3:
                        {
                           GameState.lookAtY = StatLabels.baseCameraDistance;
                           int easeProgress;
                           if ((easeProgress = (GameState.countdownTimer << 12) / 6144) > 4096) {
                              easeProgress = 4096;
                           }
                           int easeRemaining;
                           int easeSquared = (easeRemaining = 4096 - easeProgress) * easeRemaining >> 12;
                           if ((GameState.lookAtY += easeSquared * 300 >> 12) < StatLabels.baseCameraDistance) {
                              GameState.lookAtY = StatLabels.baseCameraDistance;
                           }
                           if (GameState.playerCar.raceState != -1) {
                              GameState.playerCar.raceState = 0;
                           }
                           if (GameState.countdownTimer > 6144) {
                              // When raceChoices[4] is 1, the nitro gauge starts full
                              // once the intro ends.
                              if (GameState.raceChoices[4] == 1) {
                                 GameState.sliderMax = 4096;
                                 GameState.nitroLevel = 4096;
                              }
                              GameState.countdownTimer = 0;
                              GameState.countdownStep++;
                           }
                           break countdown;
                        }
                     case 4:
                        GameState.lookAtY = StatLabels.baseCameraDistance;
                        if (GameState.playerCar.raceState == -1
                              && GameState.playerCar.segment == GameState.trackSegmentCount - 2) {
                           GameState.countdownTimer = 0;
                           GameState.playerCar.speed = 0;
                           GameState.countdownStep++;
                           break countdown;
                        }
                        if (GameState.playerCar.raceState != -1 && GameState.countdownTimer > 2457) {
                           GameState.countdownTimer = 0;
                           GameState.countdownStep++;
                        }
                        break countdown;
                     case 5:
                        GameState.lookAtY = StatLabels.baseCameraDistance;
                        if (GameState.raceChoices[4] == 1) {
                           if (GameState.launchTimer > 4096) {
                              if (Resources.isPlaying(0) && Resources.currentSounds[0] != 13) {
                                 Resources.stopSound(0);
                              }
                              if (GameState.hasSound && GameState.musicOn && !Resources.isPlaying(0)
                                    && !GameState.countdownMusicStarted) {
                                 GameState.countdownMusicStarted = true;
                                 Resources.playSound(13, 0, 1);
                              }
                           }
                        } else {
                           if (Resources.isPlaying(0) && Resources.currentSounds[0] != 13) {
                              Resources.stopSound(0);
                           }
                           if (GameState.hasSound && GameState.musicOn && !Resources.isPlaying(0)
                                 && !GameState.countdownMusicStarted) {
                              GameState.countdownMusicStarted = true;
                              Resources.playSound(13, 0, 1);
                           }
                        }
                        countdownFrame = 12;
                        // When raceChoices[4] is 1, the countdown pauses until launchTimer
                        // reaches 4096. The timer is held at 0, and the nitro display
                        // fills at half the frame rate.
                        if (GameState.raceChoices[4] == 1 && GameState.launchTimer < 4096) {
                           countdownFrame = -1;
                           GameState.countdownTimer = 0;
                           if (GameState.nitroMeterValue < GameState.sliderMax) {
                              GameState.countdownTimer = 0;
                              if ((GameState.nitroMeterValue += GameState.tickDelta >> 1) > GameState.sliderMax) {
                                 GameState.nitroMeterValue = GameState.sliderMax;
                              }
                              GameState.sliderTarget = GameState.nitroMeterValue;
                           }
                           GameState.launchTimer += GameState.tickDelta >> 1;
                        }
                        if (GameState.countdownTimer > 6144) {
                           GameState.countdownTimer = 0;
                           GameState.countdownStep++;
                        }
                        break countdown;
                     case 6:
                        GameState.lookAtY = StatLabels.baseCameraDistance;
                        countdownFrame = 13;
                        if (GameState.countdownTimer > 6144) {
                           GameState.countdownTimer = 0;
                           GameState.countdownStep++;
                           break;
                        }
                        break countdown;
                     case 7:
                        break;
                     case 8:
                        {
                           countdownFrame = -1;
                           GameState.playerCar.raceState = 1;
                           GameState.playerCar.speed = 0;
                           GameState.messageTimer = 3000;
                           int launchQuality;
                           if ((launchQuality = (GameState.launchRpm - 1024 << 12) / 512) >= 4096) {
                              GameState.playerCar.raceState = 6;
                              GameState.playerCar.setDriveMode(6);
                           }
                           if (Resources.isPlaying(0)
                                 && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[17]
                                 && Resources.currentSounds[0] != 17 || Resources.currentSounds[0] == 13) {
                              Resources.stopSound(0);
                           }
                           if (!Resources.isPlaying(0) && GameState.sfxOn) {
                              Resources.playSound(17, 0, 1);
                              GameState.engineSoundActive = true;
                           }
                           GameState.setState(49);
                           GameState.achievementFlags |= 0x40000;
                           break countdown;
                        }
                     default:
                        break countdown;
                  }
                  countdownFrame = 14;
                  if (GameState.countdownTimer > 6144) {
                     GameState.countdownTimer = 0;
                     GameState.countdownStep++;
                     countdownFrame = -1;
                  }
               }
               if (GameState.currentRaceType == 6 || GameState.currentRaceType == 1 || GameState.currentRaceType == 2
                     || GameState.currentRaceType == 3) {
                  GameLoop.updatePlayer(GameState.tickDelta);
               }
               GameState.renderRoad();
               GameLoop.render();
               GameLoop.resetClip();
               if (countdownFrame != -1) {
                  GameState.bigSprite.drawFrame(GameState.graphics, countdownFrame, 120, 160, 0);
               }
               // With no throttle key held, the revs ease back to 1024. Holding one revs the
               // engine and eases them toward 1792. The step is min(3 * tickDelta,
               // 4096) / 4096 of the gap, so at tickDelta 204 it moves about 15% of the gap
               // per frame.
               if (GameState.keyState[15] <= 0 && GameState.keyState[11] <= 0 && GameState.keyState[6] <= 0
                     && GameState.keyState[3] <= 0) {
                  GameState.launchRpm += Math.min(Math.max(GameState.tickDelta * 3, 0), 4096)
                        * (1024 - GameState.launchRpm) >> 12;
                  break;
               }
               if (GameState.keyState[15] == 1 || GameState.keyState[11] == 1 || GameState.keyState[6] == 1
                     || GameState.keyState[3] == 1) {
                  Format.addEffect(18, 4096, false, 10);
               }
               GameState.playerCar.rev(GameState.tickDelta);
               GameState.launchRpm += Math.min(Math.max(GameState.tickDelta * 3, 0), 4096)
                     * (1792 - GameState.launchRpm) >> 12;
               break;
            }
         case 53:
            GameState.graphics.setColor(0);
            GameLoop.setClipRect(0, 0, 240, 320);
            GameState.graphics.fillRect(0, 0, 240, 320);
            if ((GameState.fadeStep -= GameState.tickDelta) < 0) {
               GameState.playerCar.placeAt(GameState.playerCar.lap, GameState.playerCar.segment,
                     GameState.playerCar.segmentOffset, 0);
               while ((GameState.segmentObjects[GameState.playerCar.segment] & 0xf000) == 32768) {
                  GameState.playerCar.advance(1024);
               }
               GameState.savedThrottle = GameState.playerCar.throttle;
               GameState.playerCar.airborne = false;
               GameState.playerCar.crashed = false;
               GameState.playerCar.collisionTimer = 0;
               Format.nitroDuration = 0;
               Format.effectIndex = -1;
               Format.resetEffects();
               if (GameState.currentRaceType != 2 && GameState.currentRaceType != 3 && GameState.rivalCar.active) {
                  GameState.rivalCar.placeAt(GameState.playerCar.lap, GameState.playerCar.segment,
                        GameState.playerCar.segmentOffset, 9216);
                  GameState.rivalCar.speed = 0;
                  GameState.rivalCar.throttle = 0;
                  GameState.rivalCar.steering = 0;
                  GameState.rivalCar.reset();
               }
               if (GameState.currentRaceType == 5 && GameState.playerCar.lap < 2) {
                  GameState.bonusSeconds += 30;
                  GameState.showTimeBonus(15);
               }
               if (GameState.currentRaceType != 2 && GameState.currentRaceType != 3) {
                  GameState.chaserCar.active = false;
               }
               GameState.invulnerableTimer = 16384;
               GameState.resetStateStep();
               if (GameState.tutorialMode) {
                  GameState.setState(59);
                  break;
               }
               GameState.enterTargetState();
            }
            break;
         case 54:
            if (GameState.enteringState) {
               prepareResultScreen();
               GameState.resultMusicStarted = false;
            }
            if (!GameState.resultMusicStarted) {
               if (Resources.currentSounds[0] > 2 && Resources.currentSounds[0] < 13 && Resources.isPlaying(0)
                     && GameState.musicOn) {
                  Resources.stopSound(0);
               }
               if (!Resources.isPlaying(0) && Resources.soundStates[0] != 0 && GameState.hasSound
                     && GameState.musicOn) {
                  Resources.playSound(1, 0, 1);
                  GameState.resultMusicStarted = true;
               }
            }
            if (!GameState.resultsSaved) {
               if (GameState.gameMode == 0) {
                  int resultCup = GameState.isQuickRace ? GameState.quickRaceCup : (int) GameState.raceChoices[1];
                  int resultRace = GameState.isQuickRace ? GameState.quickRaceIndex : (int) GameState.raceChoices[2];
                  if (GameState.currentRaceType != 0 && GameState.currentRaceType != 4 && GameState.currentRaceType != 3
                        && GameState.currentRaceType != 5) {
                     if (GameState.currentRaceType == 2) {
                        if (GameState.bestResults[resultCup][resultRace] == -1
                              || GameState.raceStats[8] > GameState.bestResults[resultCup][resultRace]) {
                           GameState.bestResults[resultCup][resultRace] = GameState.raceStats[8];
                        }
                     } else if (GameState.currentRaceType == 6) {
                        if (GameState.bestResults[resultCup][resultRace] == -1
                              || GameState.raceStats[2] > GameState.bestResults[resultCup][resultRace]) {
                           GameState.bestResults[resultCup][resultRace] = GameState.raceStats[2];
                        }
                     } else if (GameState.currentRaceType == 1 && (GameState.bestResults[resultCup][resultRace] == -1
                           || GameState.collected > GameState.bestResults[resultCup][resultRace])) {
                        GameState.bestResults[resultCup][resultRace] = GameState.collected;
                     }
                  } else if (GameState.bestResults[resultCup][resultRace] == -1
                        || GameState.raceClock < GameState.bestResults[resultCup][resultRace]) {
                     GameState.bestResults[resultCup][resultRace] = GameState.raceClock;
                  }
                  if (GameState.currentRaceType == 5) {
                     GameState.hudScore += GameState.prices[GameState.raceChoices[3]] << 1;
                     GameState.resultValues[9][1] = GameState.prices[GameState.raceChoices[3]] << 1;
                  } else if (GameState.currentRaceType == 1) {
                     if (GameState.collected >= GameState.raceTargets[0]) {
                        GameState.placeOrTier = 0;
                     } else if (GameState.collected >= GameState.raceTargets[1]) {
                        GameState.placeOrTier = 1;
                     } else if (GameState.collected >= GameState.raceTargets[2]) {
                        GameState.placeOrTier = 2;
                     }
                  } else if (GameState.currentRaceType == 0) {
                     if (GameState.placeOrTier < 3) {}
                  } else if (GameState.currentRaceType == 4 && GameState.raceWon) {
                     GameState.placeOrTier = GameState.eliminationRound;
                  }
                  GameState.statistics[16] = GameState.hudScore;
                  if (GameState.bestPlaces[resultCup][resultRace] == -1) {
                     GameState.careerPoints += 2;
                     GameState.bestPlaces[resultCup][resultRace] = (byte) GameState.placeOrTier;
                  } else if (GameState.bestPlaces[resultCup][resultRace] > (byte) GameState.placeOrTier) {
                     GameState.bestPlaces[resultCup][resultRace] = (byte) GameState.placeOrTier;
                  }
                  advanceScore();
               } else if (GameState.gameMode == 1 && GameState.currentRaceType == 5) {
                  GameState.hudScore += GameState.prices[GameState.raceChoices[3]] << 1;
                  GameState.resultValues[9][1] = GameState.prices[GameState.raceChoices[3]] << 1;
               }
               accumulateScore();
               // A career race adds all the money it earned to the rank points.
               if (GameState.gameMode == 0) {
                  GameState.points += GameState.hudScore;
               }
               GameState.clearKeys();
               GameState.resultsSaved = true;
            }
            GameState.drawSummary();
            if ((GameState.tickCounter & 0x2ffL) <= 255L) {
               GameState.fontSheets[0].setPalette(1);
               GameState.drawBlinkingText(149, UiConstants.resultsPromptY, 1, 4);
            }
            if (GameState.keyState[15] != 1 && GameState.keyState[6] != 1) {
               break;
            }
            if (Resources.isPlaying(0)) {
               Resources.stopSound(0);
            }
            GameState.setState(43);
            break;
         case 55:
            if (!GameState.justResumed && !GameState.enteringState) {
               GameLoop.setClipRect(0, UiConstants.resultsPromptY - Layout.pressKeyMargin, 240, Layout.pressKeyHeight);
               MenuScreens.drawBufferImage();
               GameLoop.setClipRect(0, 0, 240, 320);
            } else {
               // Setting autoAdvance sends the credits that follow into the boot layout
               // and exit path.
               GameState.autoAdvance = true;
               MenuScreens.swapBuffers();
               GameLoop.setClipRect(0, 0, 240, 320);
               GameState.graphics.setColor(296898);
               GameState.fillRect(0, 0, 240, 320);
               GameState.fontSheets[1].paletteIndex = 1;
               GameState.drawTextById(503, 1, Layout.splashTitleX, Layout.splashTitleY, 17, false);
               GameState.fontSheets[1].paletteIndex = 0;
               GameState.drawTextById(505, 1, Layout.splashSubtitleX, Layout.splashSubtitleY, 17, false);
               GameState.sprites[46].drawFrame(GameState.graphics, 4, Layout.splashLogoX, Layout.splashLogoY, 0);
               GameState.sprites[GameState.items[0][1]].setPalette(0);
               GameState.sprites[GameState.items[0][1]].drawFrame(GameState.graphics, 1, -210,
                     Layout.splashCarY, 0);
               GameState.sprites[GameState.items[1][1]].setPalette(0);
               GameState.sprites[GameState.items[1][1]].drawFrame(GameState.graphics, 0, Layout.splashCarX,
                     Layout.splashCarY, 0);
               GameState.sprites[GameState.items[2][1]].setPalette(0);
               GameState.sprites[GameState.items[2][1]].drawFrame(GameState.graphics, 1, 220,
                     Layout.splashCarY, 0);
               MenuScreens.restoreBuffer();
               MenuScreens.drawBufferImage();
            }
            if ((GameState.tickCounter & 0x2ffL) <= 255L) {
               GameState.fontSheets[0].setPalette(1);
               GameState.drawBlinkingText(6, UiConstants.resultsPromptY, 1, 4);
            }
            if (GameState.keyState[15] != 1 && GameState.keyState[6] != 1) {
               break;
            }
            GameState.setState(20);
            break;
         case 56:
            if (GameState.justResumed || GameState.enteringState) {
               MenuScreens.swapBuffers();
               GameLoop.setClipRect(0, 0, 240, 320);
               GameState.graphics.setColor(294843);
               GameState.fillRect(0, 0, 240, 320);
               GameState.drawPanel(Layout.creditsPanelX, Layout.creditsPanelY, Layout.creditsPanelW,
                     Layout.creditsPanelH, Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW,
                     Layout.creditsInnerH, 0, 294843, 8974079);
               GameState.fontSheets[0].paletteIndex = 1;
               GameState.drawLabel(GameState.wrapText(Resources.getString(504), 0, Layout.helpTextWidth), 0, 120,
                     Layout.helpTitledTextY, 3);
               GameState.drawButtons(null, Resources.getString(1));
               MenuScreens.restoreBuffer();
               MenuScreens.drawBufferImage();
            }
            if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1 && GameState.keyState[6] != 1) {
               break;
            }
            GameState.pendingDialog = null;
            GameState.setState(4);
            break;
         case 58:
            {
               int listX = Layout.helpMenuX;
               int listY = Layout.helpMenuY;
               if (GameState.justResumed || GameState.enteringState) {
                  MenuScreens.swapBuffers();
                  GameLoop.setClipRect(0, 0, 240, 320);
                  MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(298), 26, false, false);
                  GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW, Layout.menuPanelH,
                        Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW, Layout.menuInnerH, 0, 294843,
                        8974079);
                  GameState.fontSheets[1].paletteIndex = 1;
                  GameState.drawTextById(298, 1, Layout.helpTitleX, Layout.helpTitleY, 3, false);
                  GameState.drawButtons(Resources.getString(2), Resources.getString(1));
                  MenuScreens.restoreBuffer();
                  GameState.dirty = false;
                  GameState.dirtyFlags[1] = true;
                  MenuScreens.drawBufferImage();
               }
               if (GameState.dirtyFlags[1]) {
                  if (!GameState.enteringState) {
                     GameLoop.setClipRect(Layout.menuPanelX, Layout.menuInnerY, Layout.menuPanelW, Layout.menuInnerH);
                     MenuScreens.drawBufferImage();
                     GameLoop.setClipRect(0, 0, 240, 320);
                  }
                  GameState.graphics.setColor(16777215);
                  GameState.graphics.fillRect(Layout.listHighlightX,
                        GameState.selectedRows[1] * Layout.helpMenuSpacing + Layout.helpMenuHighlightY,
                        Layout.listHighlightW, Layout.listRowHeight);
                  for (int row = 0; row < GameState.helpMenuItems.length; row++) {
                     if (GameState.selectedRows[1] == row) {
                        GameState.fontSheets[1].setPalette(0);
                     } else {
                        GameState.fontSheets[1].setPalette(1);
                     }
                     GameState.drawTextById(GameState.helpMenuItems[row], 1, listX,
                           listY + row * Layout.helpMenuSpacing, 6, false);
                  }
                  GameState.dirtyFlags[1] = false;
               }
               if (GameState.handleListKeys(1, GameState.helpMenuItems.length, 11, 12, true)) {
                  if (GameState.selectedRows[1] == 0) {
                     GameState.setState(19);
                  }
                  if (GameState.selectedRows[1] == 1) {
                     GameState.tutorialMode = true;
                     GameState.setState(41);
                  }
               }
               if (GameState.keyState[19] == 1) {
                  if (Resources.isPlaying(0)
                        && GameState.soundPriorities[Resources.currentSounds[0]] >= GameState.soundPriorities[15]) {
                     Resources.stopSound(0);
                  }
                  if (!Resources.isPlaying(0) && GameState.hasSound) {
                     Resources.playSound(15, 0, 1);
                  }
                  GameState.setState(18);
               }
               break;
            }
         case 59:
            if (GameState.enteringState) {
               if (GameState.musicOn) {
                  Resources.playSound(GameState.raceChoices[5], 0, 0);
               } else if (GameState.sfxOn && GameState.previousState != 53 && GameState.previousState != 44) {
                  Resources.playSound(GameState.raceChoices[8], 0, 1);
               }
            }
            if (GameState.tutorialStage < 8 || GameState.enteringState) {
               GameState.lookAtY = StatLabels.baseCameraDistance;
               GameState.drawTutorialScene();
            }
            if (GameState.enteringState || GameState.justResumed) {
               GameState.tutorialRedraw = true;
            }
            if (!GameState.enteringState && !GameState.tutorialRedraw && GameState.sfxOn
                  && Resources.isPlaying(0) && Resources.currentSounds[0] != GameState.raceChoices[8]
                  && Resources.currentSounds[0] != 16 && Resources.currentSounds[0] != 14
                  && Resources.currentSounds[0] != 15) {
               Resources.stopSound(0);
            }
            switch (GameState.tutorialStage) {
               case 0:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameState.drawBanner(121, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 1:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameState.drawBanner(122, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 2:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameState.drawBanner(123, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 3:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameState.drawBanner(124, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 4:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameState.drawBanner(125, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 5:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameState.drawBanner(126, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 6:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameState.drawBanner(127, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 7:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameState.drawBanner(128, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 8:
                  runTutorialRace();
                  if (System.currentTimeMillis() - GameState.tutorialTimer > 5000L) {
                     GameState.tutorialStage++;
                  }
                  break stateSwitch;
               case 9:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(129, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 10:
                  runTutorialRace();
                  if (GameState.playerCar.speed == 0
                        && System.currentTimeMillis() - GameState.tutorialTimer < 5000L) {
                     GameState.tutorialStage += 2;
                     break stateSwitch;
                  }
                  if (System.currentTimeMillis() - GameState.tutorialTimer > 5000L) {
                     GameState.tutorialStage++;
                  }
                  break stateSwitch;
               case 11:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(130, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage--;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 12:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(131, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 13:
                  runTutorialRace();
                  if (System.currentTimeMillis() - GameState.tutorialTimer > 7000L) {
                     GameState.tutorialStage++;
                  }
                  break stateSwitch;
               case 14:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(132, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 15:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(133, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 16:
                  runTutorialRace();
                  if (GameState.raceStats[8] >= 5000
                        && System.currentTimeMillis() - GameState.tutorialTimer < 8000L) {
                     GameState.tutorialStage += 2;
                     break stateSwitch;
                  }
                  if (System.currentTimeMillis() - GameState.tutorialTimer > 8000L) {
                     GameState.tutorialStage++;
                  }
                  break stateSwitch;
               case 17:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(144, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage--;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 18:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(134, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 19:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(135, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 20:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(136, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 21:
                  runTutorialRace();
                  if (System.currentTimeMillis() - GameState.tutorialTimer > 7000L) {
                     GameState.tutorialStage++;
                  }
                  break stateSwitch;
               case 22:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(137, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 23:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(138, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 24:
                  runTutorialRace();
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1 && GameState.keyState[6] != 1
                        || System.currentTimeMillis() - GameState.tutorialTimer >= 5000L) {
                     if (System.currentTimeMillis() - GameState.tutorialTimer > 5000L) {
                        GameState.tutorialStage++;
                     }
                     break stateSwitch;
                  }
                  GameState.tutorialStage += 2;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  break stateSwitch;
               case 25:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(145, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage--;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 26:
                  runTutorialRace();
                  if (System.currentTimeMillis() - GameState.tutorialTimer > 5000L) {
                     GameState.tutorialStage++;
                  }
                  break stateSwitch;
               case 27:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(139, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 28:
                  runTutorialRace();
                  if (GameState.nitroLevel == 4096
                        && System.currentTimeMillis() - GameState.tutorialTimer < 6000L) {
                     GameState.tutorialStage += 2;
                     break stateSwitch;
                  }
                  if (System.currentTimeMillis() - GameState.tutorialTimer > 6000L) {
                     GameState.tutorialStage++;
                  }
                  break stateSwitch;
               case 29:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(146, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage--;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 30:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(140, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 31:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(141, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 32:
                  runTutorialRace();
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1 && GameState.keyState[6] != 1
                        || System.currentTimeMillis() - GameState.tutorialTimer >= 6000L) {
                     if (System.currentTimeMillis() - GameState.tutorialTimer > 6000L) {
                        GameState.tutorialStage++;
                     }
                     break stateSwitch;
                  }
                  GameState.tutorialStage += 2;
                  break stateSwitch;
               case 33:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(147, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage--;
                  GameState.tutorialTimer = System.currentTimeMillis();
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 34:
                  runTutorialRace();
                  if (System.currentTimeMillis() - GameState.tutorialTimer > 6000L) {
                     GameState.tutorialStage++;
                  }
                  break stateSwitch;
               case 35:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(142, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.tutorialStage++;
                  GameState.tutorialRedraw = true;
                  break stateSwitch;
               case 36:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(143, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.raceFinished = true;
                  GameState.setState(43);
                  break stateSwitch;
               case 37:
                  if (GameState.tutorialRedraw) {
                     GameState.graphics.setColor(GameState.backgroundColor);
                     GameLoop.resetClip();
                     GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                     GameState.renderRoad();
                     GameLoop.drawHud();
                     GameState.drawBanner(148, true);
                     GameState.tutorialRedraw = false;
                  }
                  if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                        && GameState.keyState[6] != 1) {
                     break stateSwitch;
                  }
                  GameState.raceFinished = true;
                  GameState.setState(43);
                  break stateSwitch;
               default:
                  break stateSwitch;
            }
         case 60:
            if (MenuScreens.runConfirmScreen(1)) {
               if (GameState.selectedRows[1] == 0) {
                  GameState.tutorialMode = true;
                  GameState.tutorialFromOptions = true;
                  GameState.frameActive = false;
                  GameState.clearKeys();
                  GameState.setState(41);
                  break;
               }
               GameState.frameActive = false;
               GameState.clearKeys();
               MenuScreens.openMenuItem(0);
            }
            break;
         case 61:
            GameState.gameMode = 1;
            drawSelection(1);
            break;
         case 62:
            runRaceList(1);
            break;
         case 63:
            runPurchaseScreen();
            break;
         default:
            break;
      }
      GameState.frameCounter++;
   }

   // State 22, the career hub: the entries of its menu row, one per child row (as many as
   // careerHubRows, which the touch rows count), each labelled with its child screen's title: the
   // cups (25), the car dealer (27), the garage (29) and the items (31). A confirmed entry opens
   // that child; back goes up the menu stack.
   static final int[] hubTitles = {467, 307, 314, 313};

   static void runCareerHub() {
      int level = GameState.activeIndex;
      if (GameState.justResumed || GameState.enteringState) {
         MenuScreens.swapBuffers();
         GameLoop.setClipRect(0, 0, 240, 320);
         MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(277), 12, false, false);
         MenuScreens.restoreBuffer();
         GameState.dirtyFlags[level] = true;
      }
      if (GameState.dirtyFlags[level]) {
         MenuScreens.drawBufferImage();
         for (int i = 0; i < GameState.careerHubRows.length; i++) {
            int y = Layout.itemListY + i * Layout.itemRowHeight;
            if (i == GameState.selectedRows[level]) {
               GameState.graphics.setColor(16777215);
               GameState.graphics.fillRect(Layout.itemListX - 20, y - 14, Layout.menuItemWidth + 15, 24);
               GameState.fontSheets[1].setPalette(0);
            } else {
               GameState.fontSheets[1].setPalette(1);
            }
            GameState.drawTextById(hubTitles[i], 1, Layout.itemListX, y, 6, false);
         }
         GameState.dirtyFlags[level] = false;
      }
      if (GameState.handleListKeys(level, GameState.careerHubRows.length, 11, 12, true)) {
         MenuScreens.openMenuItem(GameState.selectedRows[level]);
      }
      if (GameState.keyState[19] == 1) {
         MenuScreens.goBack();
      }
   }

   // State 36, the reward after a won race: the money it earned (resultBreakdown[0][1]) under
   // the frame's money bar. A confirm key opens the screen of the menu row preset for the return
   // (currentMenu; 27, the arcade selection, after an arcade win).
   static void runRaceReward() {
      if (GameState.justResumed || GameState.enteringState) {
         MenuScreens.swapBuffers();
         GameLoop.setClipRect(0, 0, 240, 320);
         MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(303), 13, false, true);
         GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW, Layout.menuPanelH,
               Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW, Layout.menuInnerH, 0, 294843, 8974079);
         GameState.fontSheets[1].setPalette(1);
         GameState.drawLabel(formatMoney(GameState.resultValues[0][1]), 1, 120,
               Layout.menuPanelY + (Layout.menuPanelH >> 1), 3);
         MenuScreens.restoreBuffer();
         MenuScreens.drawBufferImage();
      }
      // The key is not seen again by the screen opened as its confirm.
      if (GameState.keyState[15] == 1 || GameState.keyState[18] == 1 || GameState.keyState[6] == 1) {
         GameState.clearKeys();
         GameState.setState(GameState.itemDefinitions[GameState.currentMenu][0]);
      }
   }

   // State 37, the career finish: on entry the rank is worked out from the points, then the
   // frame's rank bar fills up to them. Once it has, a confirm key goes on to the unlock pages
   // (39).
   static void updateFinishScreen() {
      if (GameState.enteringState) {
         updateProgress();
      }
      boolean filled = advanceAnimation();
      GameState.barValue = GameState.progressBar * (240 - Layout.barMargin - 8) / 144;
      MenuScreens.swapBuffers();
      GameLoop.setClipRect(0, 0, 240, 320);
      MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(309), 13, true, true);
      MenuScreens.restoreBuffer();
      MenuScreens.drawBufferImage();
      if (filled && (GameState.keyState[15] == 1 || GameState.keyState[18] == 1 || GameState.keyState[6] == 1)) {
         GameState.setState(39);
      }
   }

   // State 38: under the player's name, the best result of each race of the cup (raceChoices[1]),
   // a time for the race types that keep the lowest time, else the value reached, "-" where there
   // is none.
   static void runHighScores() {
      if (GameState.justResumed || GameState.enteringState) {
         int cup = GameState.raceChoices[1];
         MenuScreens.swapBuffers();
         GameLoop.setClipRect(0, 0, 240, 320);
         MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(303), 13, false, true);
         GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW, Layout.menuPanelH,
               Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW, Layout.menuInnerH, 0, 294843, 8974079);
         GameState.fontSheets[1].setPalette(1);
         // The player's name, as entered on screen 21, heads the table.
         if (GameState.nameText != null) {
            GameState.drawLabel(GameState.nameText, 1, Layout.statsNameX, Layout.statsNameY, 17);
         }
         for (int race = 0; race < 5; race++) {
            int y = Layout.optionsTextY + race * Layout.optionsSpacing;
            int track = GameState.cupTable[cup][2 + race];
            int type = GameState.raceRecords[track][GameState.cupTable[cup][7 + race]][0];
            int best = GameState.bestResults[cup][race];
            String value;
            if (best == -1) {
               value = "-";
            } else if (type == 1 || type == 2 || type == 6) {
               value = String.valueOf(best);
            } else {
               value = formatTime(best, 7);
            }
            GameState.drawTextById(GameState.trackTable[track][1], 1, Layout.optionsTextX, y, 6, false);
            GameState.drawLabel(value, 1, 240 - Layout.optionsTextX, y, 10);
         }
         MenuScreens.restoreBuffer();
         MenuScreens.drawBufferImage();
      }
      if (GameState.keyState[15] == 1 || GameState.keyState[18] == 1 || GameState.keyState[6] == 1) {
         MenuScreens.goBack();
      }
   }

   // State 45, the pause screen over the frozen race: the pause items (pauseItems) in two
   // columns of three. Item 0 resumes (44), the options item (after the support entry when there
   // is one) opens the in-race options (18), the others ask for a confirm (46); back resumes.
   static void runPauseMenu() {
      if (GameState.dirty || GameState.justResumed || GameState.enteringState) {
         GameState.graphics.setColor(GameState.backgroundColor);
         GameLoop.resetClip();
         GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
         GameState.renderRoad();
         if (GameState.tutorialMode && GameState.tutorialStage < 8) {
            GameState.drawTutorialScene();
         } else {
            GameLoop.render();
         }
         GameState.dirtyFlags[0] = true;
         GameState.dirty = false;
      }
      int top = 27 + (TextMetrics.headerHeight + 15);
      if (GameState.dirtyFlags[0]) {
         GameLoop.setClipRect(0, 0, 240, 320);
         // The panel stays inside the road view, which the in-race options and hints redraw.
         GameState.drawPanel(10, StatLabels.viewTop, 220, top - StatLabels.viewTop + 4 * TextMetrics.lineHeight + 26, 0, 0, 0, 0, 8974079, 294843,
               0);
         int rowY = top + (TextMetrics.lineHeight + TextMetrics.lineGap);
         for (int i = 0; i < GameState.pauseItems.length; i++) {
            int x = i < 3 ? 15 : 128;
            int y = rowY + (i % 3) * TextMetrics.lineHeight + 12;
            if (i == GameState.selectedRows[0]) {
               GameState.graphics.setColor(16777215);
               GameState.graphics.fillRect(x, y, 97, TextMetrics.lineHeight);
               GameState.fontSheets[1].setPalette(0);
            } else {
               GameState.fontSheets[1].setPalette(1);
            }
            GameState.drawTextById(GameState.pauseItems[i], 1, x + 48, y + (TextMetrics.lineHeight >> 1), 3, false);
         }
         GameState.dirtyFlags[0] = false;
      }
      if (GameState.handleListKeys(0, GameState.pauseItems.length, 11, 12, true)) {
         int item = GameState.supportEnabled ? GameState.selectedRows[0] - 1 : GameState.selectedRows[0];
         if (GameState.selectedRows[0] == 0) {
            GameState.setState(44);
         } else if (item == 2) {
            GameState.setState(18);
         } else {
            GameState.setState(46);
         }
      } else if (GameState.keyState[19] == 1) {
         GameState.setState(44);
      }
   }

   // One driving frame of the tutorial's timed steps: the race frame of state 49 without its
   // clock, objectives and finish. The car and traffic move, the nitro gauge shows its level and
   // the scene and HUD are drawn; frameActive hands touch input to the driving controls. With no
   // countdown, the first driving frame launches the car (race state 1).
   static void runTutorialRace() {
      GameState.frameActive = true;
      if (GameState.playerCar.raceState == 0) {
         GameState.playerCar.raceState = 1;
      }
      GameState.graphics.setColor(GameState.backgroundColor);
      GameLoop.resetClip();
      GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.raceViewHeight);
      GameLoop.updatePlayer(GameState.tickDelta);
      GameLoop.updateOpponents(GameState.tickDelta);
      GameState.nitroMeterValue = GameState.nitroLevel;
      GameState.sliderMax = GameState.nitroLevel;
      GameState.sliderTarget = GameState.nitroLevel;
      GameState.renderRoad();
      GameLoop.render();
   }

   // Entry of the results (54): the result rows of the last race are cleared before this race's
   // rewards fill them ([0][1] the money for the rank, [9][1] the race-type bonus), and the menu
   // art the race released is loaded again for the results frame (drawScreenFrame) and summary:
   // the full-screen back buffer (the race's holds its backdrop), the frame sheets, the title
   // icons, the car's portrait and its decals.
   static void prepareResultScreen() {
      for (int row = 0; row < GameState.resultValues.length; row++) {
         GameState.resultValues[row][0] = 0;
         GameState.resultValues[row][1] = 0;
      }
      GameState.offscreenGraphics = (GameState.background = Image.createImage(240, 320)).getGraphics();
      Resources.openPack("/3");
      GameState.mainSheet = GameLoop.loadSprite(26, false, 0, -1);
      GameState.iconSheet = GameLoop.loadSprite(19, false, 0, -1);
      GameState.frameSprite = GameLoop.loadSprite(23, false, 0, -1);
      GameState.buttonSprite = GameLoop.loadSprite(24, false, 0, -1);
      Resources.closePack();
      Resources.openPack("/4");
      GameState.loadSprite(30, false);
      GameState.loadSprite(GameState.carTable[GameState.raceChoices[0]][2], false);
      GameState.sprites[8] = GameLoop.loadSprite(8, false, 8, 23);
      Resources.closePack();
   }
}
