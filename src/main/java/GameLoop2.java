import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The screens that update() runs: the parts list and its clamped-step helper, rank and
// progress, comparison bars, result and stage pickers, menu lists, unlock checks, statistics,
// name entry, time and money formatting, messages, score steps, level reset, the cup and
// collection selection, unlock pages, purchase and equip, the item list and slot input.
public final class GameLoop2 {

   // ── SMALL HELPERS ──────────────────────────────────────────────────────────

   private static boolean advanceClamped(int[] p, int step) {
      // A zero or negative step jumps straight to the limit instead of stalling or moving
      // backwards.
      if (step <= 0) {
         p[0] = p[1];
         return true;
      } else {
         p[0] = p[0] + step;
         // The value is clamped so it never overshoots the limit.
         if (p[0] >= p[1]) {
            p[0] = p[1];
            return true;
         }
         return false;
      }
   }


   private static void drawTravelScreen() {
      byte car = GameState.currentSide[0];
      int rowY = Layout.listTop;
      byte itemCount = (byte) GameState.categorySizes[GameState.turnNumber];
      drawMenuList(GameState.turnNumber);
      int statsY;
      int stat;
      int current;
      int preview;
      // The list and panel are drawn only when the screen is marked dirty or the selection is
      // being synced. The result is stored as a background that is restored every frame, so the
      // animated cursor and icons are drawn over a clean copy.
      if(GameState.dirtyFlags[GameState.activeIndex] || GameState.inactive) {
         if(GameState.inactive) {
            // Syncing puts the cursor on the part currently installed in this category.
            GameState.pageOrder[GameState.activeIndex] = GameState.boardCells[car][GameState.turnNumber];
         }

         GameState.drawPanel(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
         int index;
         if(GameState.turnNumber == 0) {
            int swatchX = Layout.swatchX;

            for(index = 0; index < GameState.optionTables[car].length; ++index) {
               if(index == GameState.pageOrder[GameState.activeIndex]) {
                  GameState.graphics.setColor(0);
                  GameState.graphics.fillRect(swatchX - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
               }

               GameState.graphics.setColor(GameState.optionTables[car][index]);
               GameState.graphics.fillRect(swatchX, rowY, Layout.swatchWidth, Layout.swatchHeight);
               rowY += Layout.rowHeight;
            }
         } else if(GameState.turnNumber == 1) {
            int swatchX = Layout.swatchX;

            for(index = 0; index < GameState.paletteColors.length; ++index) {
               if(index == GameState.pageOrder[GameState.activeIndex]) {
                  GameState.graphics.setColor(0);
                  GameState.graphics.fillRect(swatchX - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
               }

               GameState.graphics.setColor(GameState.paletteColors[index]);
               GameState.graphics.fillRect(swatchX, rowY, Layout.swatchWidth, Layout.swatchHeight);
               rowY += Layout.rowHeight;
            }
         } else {
            for(index = 0; index < itemCount; ++index) {
               GameState.menuSprites[0].setPalette(1);
               if(index == 0) {
                  GameState.drawLabel(Resources.getString(392), 0, Layout.labelX, rowY, 20);
               } else if(GameState.turnNumber != 1) {
                  GameState.drawLabel(Resources.getString(GameState.partNameIds[GameState.turnNumber][index]), 0, Layout.labelX, rowY, 20);
               } else {
                  GameState.drawLabel(new StringBuffer().append(Resources.getString(GameState.partNameIds[GameState.turnNumber][index])).append(" ").append(index).toString(), 0, Layout.labelX, rowY, 20);
               }

               if(GameState.moveTable[GameState.turnNumber][index][GameState.currentSide[0]] == 1) {
                  String price = formatMoney(GameState.partData[GameState.turnNumber][index][0] * 1000);
                  GameState.drawLabel(price, 0, Layout.priceColumnX, rowY, 24);
               }

               rowY += Layout.rowHeight;
            }
         }

         // The background must be stored before any per-frame drawing, or the blinking icons would
         // be baked into it.
         MenuScreens.restoreBuffer();
         GameState.dirtyFlags[GameState.activeIndex] = false;
      }

      MenuScreens.drawBufferImage();
      showMessage(GameState.paused?-1:2, GameState.moveTable[GameState.turnNumber][GameState.pageOrder[GameState.activeIndex]][GameState.currentSide[0]] != 0 && GameState.pageOrder[GameState.activeIndex] != GameState.boardCells[car][GameState.turnNumber]?1:-1, 0);
      short[] baseStats = GameState.carStats[GameState.currentSide[0]];
      // Both stat sets are recomputed every frame, so the bars follow the previewed part while the
      // installed parts stay unchanged.
      applyUpgrades(GameState.previewStats, GameState.previewParts);
      applyUpgrades(GameState.currentStats, GameState.boardCells[GameState.currentSide[0]]);
      statsY = Layout.statsTop;

      for(stat = 0; stat < 4; ++stat) {
         GameState.menuSprites[0].setPalette(1);
         current = statValue(baseStats[stat], stat + 1, GameState.currentStats);
         preview = statValue(baseStats[stat], stat + 1, GameState.previewStats);
         drawComparisonBar(current, preview, stat, Layout.statBarX, statsY + 1 - 1);
         int textX = Layout.statTextX;
         if(stat == 0) {
            int unitId;
            if(GameState.useMetric) {
               unitId = 23;
            } else {
               unitId = 24;
            }

            // shown in miles when metric units are off
            int shown;
            if(GameState.useMetric) {
               shown = preview;
            } else {
               // Converts using 1609 metres per mile with integer truncation. For example, 200
               // becomes 200000 / 1609 = 124.
               shown = preview * 1000 / 1609;
            }

            GameState.drawLabelFlagged(new StringBuffer().append(shown).append(" ").append(Resources.getString(unitId)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               // The value is drawn again in a colour that shows whether the previewed part raises
               // or lowers it.
               GameState.menuSprites[0].setPalette(current < preview?3:4);
               GameState.drawLabelFlagged(new StringBuffer().append(shown).append("").toString(), 0, textX, statsY, 20, false);
            }
         } else if(stat == 2) {
            String value;
            // The value is held in tenths. For example, 57 is shown as "5.7".
            value = new StringBuffer().append(preview / 10).append(".").append(preview % 10).toString();
            GameState.drawLabelFlagged(new StringBuffer().append(value).append(" ").append(Resources.getString(stat + 24)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               // The colours are swapped compared with the other stats, so a lower value here gets
               // the colour a higher value gets elsewhere.
               GameState.menuSprites[0].setPalette(current < preview?4:3);
               GameState.drawLabelFlagged(value, 0, textX, statsY, 20, false);
            }
         } else if(stat == 1) {
            String value = formatFixed(toFixed(preview)).toString();
            GameState.drawLabelFlagged(new StringBuffer().append(value).append(" ").append(Resources.getString(28)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               GameState.menuSprites[0].setPalette(current < preview?3:4);
               GameState.drawLabelFlagged(new StringBuffer().append(value).append("").toString(), 0, textX, statsY, 20, false);
            }
         } else {
            GameState.drawLabelFlagged(new StringBuffer().append(preview).append(" ").append(Resources.getString(stat + 24)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               GameState.menuSprites[0].setPalette(current < preview?3:4);
               GameState.drawLabelFlagged(new StringBuffer().append(preview).append("").toString(), 0, textX, statsY, 20, false);
            }
         }

         statsY += Layout.statRowHeight;
      }

      if(GameState.paused) {
         String message = "";
         int dialogStyle = 1;
         int item = GameState.pageOrder[GameState.activeIndex];
         // Stored prices are in thousands. For example, 12 is charged as 12000.
         int price = GameState.partData[GameState.turnNumber][item][0] * 1000;
         // Only parts in state 1 can be bought. For any other state the message stays empty and
         // the dialog uses style 1.
         if(GameState.moveTable[GameState.turnNumber][item][GameState.currentSide[0]] == 1) {
            // When the player cannot afford the part, the dialog uses style 1 and the purchase
            // price is not drawn.
            if(GameState.money < price) {
               dialogStyle = 1;
               message = Resources.getString(14);
            } else {
               dialogStyle = 0;
               message = Resources.getString(9);
            }
         }

         int answer = MenuScreens.showDialog(message, dialogStyle, Layout.dialogX, Layout.dialogY + 4, Layout.dialogWidth);
         if(dialogStyle == 0) {
            GameState.menuSprites[0].setPalette(2);
            GameState.drawLabelFlagged(formatMoney(price), 0, Layout.dialogPriceX, Layout.dialogPriceY + 2, 17, false);
         }

         if(answer == 1) {
            try {
               // State 2 marks the part as owned for this car. The screen is then flagged dirty so
               // the list is redrawn without its price.
               GameState.moveTable[GameState.turnNumber][item][GameState.currentSide[0]] = 2;
               GameState.boardCells[car][GameState.turnNumber] = (byte)GameState.pageOrder[GameState.activeIndex];
               GameState.money -= price;
               GameState.moneySpent += price;
               GameState.saveState();
               GameState.dirtyFlags[GameState.activeIndex] = true;
               GameState.purchaseMade = true;
               if(GameState.hasSound) {
                  GameState.tryLockSlot(24, 0, 1);
               }
               return;
            } catch (Exception e) {
               return;
            }
         }
      } else {
         int row;
         for(row = 0; row < itemCount; ++row) {
            int rowTop = Layout.listTop + row * Layout.rowHeight + Layout.rowIconOffsetY;
            if(GameState.pageOrder[GameState.activeIndex] == row) {
               // The cursor moves 2 pixels left for 5 frames out of every 10.
               int bob = GameState.frameCounter % 10 < 5?0:-2;
               GameState.sprites[44].drawFrame(GameState.graphics, 7, Layout.cursorX + bob, rowTop, 0);
            }

            // Row 0 and the two colour categories never show lock or purchasable icons.
            if(row > 0 && GameState.turnNumber > 1) {
               if(GameState.moveTable[GameState.turnNumber][row][GameState.currentSide[0]] == 0) {
                  GameState.sprites[30].drawFrame(GameState.graphics, 18, Layout.lockIconX, rowTop + Layout.lockIconOffsetY, 0);
               } else if(GameState.moveTable[GameState.turnNumber][row][GameState.currentSide[0]] == 1 && GameState.frameCounter % 10 < 5) {
                  GameState.sprites[30].drawFrame(GameState.graphics, 22, Layout.lockIconX, rowTop, 0);
               }
            }
         }

         boolean selected = MenuScreens.processKeyState(GameState.activeIndex, GameState.turnNumber == 0?GameState.optionTables[car].length:(int)GameState.categorySizes[GameState.turnNumber], 11, 12, true, GameState.moveTable[GameState.turnNumber][GameState.pageOrder[GameState.activeIndex]][GameState.currentSide[0]] != 0 && GameState.pageOrder[GameState.activeIndex] != GameState.boardCells[car][GameState.turnNumber]);
         if(selected) {
            // Selecting a priced part opens the purchase dialog instead of installing it. Row 0
            // and category 0 always skip the dialog.
            if(GameState.turnNumber != 0 && GameState.pageOrder[GameState.activeIndex] > 0 && GameState.moveTable[GameState.turnNumber][GameState.pageOrder[GameState.activeIndex]][GameState.currentSide[0]] == 1) {
               GameState.paused = true;
               GameState.cursorY = 1;
            } else if(GameState.moveTable[GameState.turnNumber][GameState.pageOrder[GameState.activeIndex]][GameState.currentSide[0]] != 0) {
               GameState.boardCells[car][GameState.turnNumber] = (byte)GameState.pageOrder[GameState.activeIndex];
               if(GameState.hasSound) {
                  GameState.tryLockSlot(24, 0, 1);
               }
               MenuScreens.openMenuItem(0);
               GameState.saveState();
            }
         }

         // The preview follows the cursor only on the frame one of these keys is first pressed.
         if(GameState.keyState[11] == 1 || GameState.keyState[3] == 1 || GameState.keyState[12] == 1 || GameState.keyState[9] == 1) {
            GameState.previewParts[GameState.turnNumber] = (byte)GameState.pageOrder[GameState.activeIndex];
         }

         if(GameState.keyState[19] == 1) {
            // Going back resets the cursor to the installed part, so a previewed but unbought part
            // is not left selected.
            GameState.pageOrder[GameState.activeIndex] = GameState.boardCells[car][GameState.turnNumber];
            if(GameState.hasSound) {
               GameState.tryLockSlot(15, 0, 1);
            }

            MenuScreens.goBack();
         }
      }

   }

	static void updateProgress() {
		int old = GameState.rank;
		// rankChanged is set only when the new rank is higher than before, so a drop in rank never
		// flags a change.
		GameState.rankChanged = (GameState.rank = GameState.rankFor(GameState.points)) > old;
		// Bar position (0..144) inside the current rank.
		int index = (GameState.rank < 30 ? GameState.rank : 29);
		// Scales points earned within the rank to 0..144, e.g. thresholds 100 and 300 with 200
		// points give 144*100/200 = 72. Needs GameState.rank >= 1, or index - 1 reads before the table;
		// rank 30 reuses the span of rank 29.
		GameState.progressBar = 144 * (GameState.points - GameState.pointTiers[index - 1]) / (GameState.pointTiers[index] - GameState.pointTiers[index - 1]);
		// At rank 30 every tier counts as reached; otherwise the tier is the first unlock rank
		// still above the current rank.
		if(GameState.rank != 30) {
			// If no unlock rank is above the current rank, unlockTier keeps its previous value.
			for(int i = 0; i < GameState.unlockRanks.length; i++) {
				if(GameState.rank < GameState.unlockRanks[i]) {
					GameState.unlockTier = i;
					break;
				}
			}
		} else {
			GameState.unlockTier = GameState.unlockRanks.length;
		}

		checkUnlocks2();

		GameState.checkAchievements();
	}

	private static void drawComparisonBar(int show, int real, int type, int x, int y)
	{
		short[] t = GameState.carStats[GameState.currentSide[0]];
		
		// Draw comparison bar
		int scl = t[type] * (100 + GameState.upgradeSteps[type + 1] * GameState.upgradeLevels[type + 1]) / 100;
		if(type == 1)
			scl = t[type] + GameState.upgradeSteps[type + 1] * GameState.upgradeLevels[type + 1];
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
				GameState.graphics.setColor(0);
				GameState.graphics.drawLine(clipb, y + i, max, y + i);
			}
			if(a < b) {
				GameState.graphics.setColor(color);
				GameState.graphics.drawLine(clipa, y + i, clipb, y + i);
			}
		}
	}

	private static boolean advanceAnimation() {
		int index = (GameState.rank < 30 ? GameState.rank : 29);
		// Target bar position for the real points, worked out the same way as in updateProgress.
		int aux_cv = 144 * (GameState.points - GameState.pointTiers[index - 1]) / (GameState.pointTiers[index] - GameState.pointTiers[index - 1]);
		// Advances the bar 4 units per call; progressValue converts the bar back into points
		// within the rank for display.
		GameState.progressBar += 4;
		GameState.progressValue = GameState.progressBar * (GameState.pointTiers[index] - GameState.pointTiers[index - 1]) / 144;
		// Uses the position from before this step's +4, so a bar that was already full rolls over
		// into the next rank and restarts at 0. At rank 30 it stays full.
		if(GameState.progressBar - 4 >= 144 && GameState.rank < 30) {
			GameState.rank++;
			GameState.rankUp = true;
			if(GameState.rank < 30)
				GameState.progressBar = 0;
			GameState.rankChanged = true;
		}
		// Stops at the target; returns true once the animation has caught up with the real points.
		if(GameState.progressBar >= aux_cv) {
			GameState.progressBar = aux_cv;
			GameState.progressValue = GameState.points - GameState.pointTiers[index - 1];
			// Exactly full on arrival also counts as a rank-up, so a rank earned on an exact
			// threshold is not missed.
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

	private static void drawResultScreen() {
		if(GameState.busy || GameState.inactive || GameState.dirtyFlags[GameState.activeIndex]) {
			if(GameState.inactive) {
				// A negative choice means no item is chosen yet, so the cursor opens on the first
				// item.
				if(GameState.currentSide[4] < 0)
					GameState.pageOrder[GameState.activeIndex] = 0;
				else
					GameState.pageOrder[GameState.activeIndex] = GameState.currentSide[4];
			}
			MenuScreens.swapBuffers();

			// The select softkey label is shown only for items whose state is not 0.
			MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(313), 10, true, true);

			GameState.drawPanel(
					Layout.itemBoxX, Layout.itemBoxY, Layout.itemBoxW, Layout.itemBoxH,
					Layout.itemInnerX, Layout.itemInnerY, Layout.itemInnerW, Layout.itemInnerH,
					0x047FBB, 0x047FBB, 0x88EEFF
					);
			GameState.menuSprites[1].setPalette(0);
			GameState.drawImageLabel(GameState.items[GameState.pageOrder[GameState.activeIndex]][0], 1, 120, Layout.itemTitleY, 17, false);

			int map = GameState.items[GameState.pageOrder[GameState.activeIndex]][1];
			int w = GameState.sprites[map].getFrameWidth(0);
			int x = Layout.itemImageCenterX - (w >> 1);

			GameState.sprites[map].setPalette(0);
			// Palette 1 marks items whose state is 0 and still locked.
			if(GameState.tileFlags[GameState.pageOrder[GameState.activeIndex]] == 0)
				GameState.sprites[map].setPalette(1);
			// Clips the preview so a tall sprite cannot spill into the text area below.
			GameLoop.setClipRect(0, 0, 240, Layout.itemClipHeight);
			GameState.sprites[map].drawFrame(GameState.graphics, 0, x, Layout.itemImageY, 0);
			GameLoop.setClipRect(0, 0, 240, 320);
			GameState.menuSprites[1].setPalette(2);
			if(GameState.tileFlags[GameState.pageOrder[GameState.activeIndex]] == 0)
			{
				GameState.menuSprites[0].setPalette(1);
				GameState.drawLabel(Resources.getString(408) + " " + GameState.items[GameState.pageOrder[GameState.activeIndex]][3], 0, 120, Layout.itemTextY, 3);
			}
			else
			{
				GameState.menuSprites[0].setPalette(1);
				GameState.drawTextBlock(GameState.wrapText(Resources.getString(GameState.items[GameState.pageOrder[GameState.activeIndex]][2]), 0, Layout.itemTextWidth), 0, 120, Layout.itemTextY, 3);
			}
			GameState.dirtyFlags[GameState.activeIndex] = false;

			MenuScreens.restoreBuffer();

			MenuScreens.drawBufferImage();
		}

		// Shifts both arrows by 8 units scaled to the screen.
		int arrow_change = (int)(8f * Layout.scale);
		{
			GameLoop.setClipRect(Layout.leftArrowClipX, Layout.arrowClipY, Layout.arrowClipW, Layout.arrowClipH);
			MenuScreens.drawBufferImage();
			drawArrowButton(false, Layout.itemLeftArrowX - arrow_change, Layout.itemArrowY, true);
		}
		{
			GameLoop.setClipRect(Layout.rightArrowClipX, Layout.arrowClipY, Layout.arrowClipW, Layout.arrowClipH);
			MenuScreens.drawBufferImage();
			drawArrowButton(true, Layout.itemRightArrowX - arrow_change, Layout.itemArrowY, true);
		}
		GameLoop.setClipRect(0, 0, 240, 320);

		// Selection is enabled only for items whose state is not 0; choosing one stores it, marks
		// it state 2 and saves before going back.
		if(MenuScreens.processKeyState(GameState.activeIndex, GameState.items.length, 13, 14, true, (GameState.tileFlags[GameState.pageOrder[GameState.activeIndex]] != 0))) {
			int select = GameState.pageOrder[GameState.activeIndex];
			if(GameState.tileFlags[select] != 0) {
				GameState.currentSide[4] = (byte)select;
				GameState.tileFlags[select] = 2;
				GameState.saveState();
				MenuScreens.goBack();
			}
		}
		if(GameState.keyState[19] == 1) {

			if(GameState.hasSound) {
				GameState.tryLockSlot(15, 0, 1);
			}
			MenuScreens.goBack();
		}
	}

	private static void accumulateScore() {
		// Race type 5 pays its table reward only on difficulty 0, other types on difficulties
		// 0..2. Otherwise the existing result value is kept.
		if(GameState.phase == 5) {
			if(GameState.buttonFocus == 0)
				GameState.resultValues[0][1] = GameState.costTable[GameState.phase][GameState.buttonFocus];
		} else {
			if(GameState.buttonFocus < 3)
				GameState.resultValues[0][1] = GameState.costTable[GameState.phase][GameState.buttonFocus];
		}

		GameState.earnings += GameState.resultValues[0][1];
		// Money is capped at 999999. earnings is added in full, including any amount it held
		// before this call.
		GameState.money += GameState.earnings;
		if(GameState.money > 999999)
			GameState.money = 999999;
	}

	private static void drawArrowButton(boolean backward, int x, int y, boolean anim) {
		int spr = (backward ? 0 : 2);

		if(anim) {
			if(backward) {
				// Alternates two frames every 4 ticks to make the arrow blink.
				spr = (GameState.frameCounter % 8 < 4 ? 0 : 1);
			} else {
				spr = (GameState.frameCounter % 8 < 4 ? 2 : 3);
			}
		}

		GameState.sprites[44].drawFrame(GameState.graphics, spr, x, y, 0);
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

	static void checkUnlocks() {
		int i, j, d;

		// Entries 0 and 1 and sub-entry 0 are never checked. Rank must be strictly above the
		// requirement.
		for(i = 2; i < GameState.moveTable.length; i++) {
			for(j = 1; j < GameState.moveTable[i].length; j++) {
				for(d = 0; d < GameState.moveTable[i][j].length; d++) {
					if(GameState.rank > GameState.unlockRequirements[i][j] && GameState.moveTable[i][j][d] == 0) {
						GameState.moveTable[i][j][d] = 1;

						// Only vehicle slot 0 adds a news entry and a count, so each unlock is
						// reported once, not once per vehicle.
						if(d == 0) {
							addEntry(3, (i << 16) + j);
							GameState.newUnlocks++;
						}
					}
				}
			}
		}
	}

	private static void drawMenuList(int selection) {
		int i, j, ey, id, length;
		byte type = GameState.currentSide[0];

		if(GameState.inactive || GameState.refreshList) {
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

			short[] t = GameState.carStats[GameState.currentSide[0]];
			applyUpgrades(GameState.previewStats, GameState.previewParts);
			applyUpgrades(GameState.currentStats, GameState.boardCells[GameState.currentSide[0]]);

			ey = Layout.statsTop;
			/* Money */
			GameState.menuSprites[1].setPalette(1);
			GameState.drawLabel(formatMoney(GameState.money), 1, Layout.moneyX, Layout.moneyY, 17);

			for(i = 0; i < 4; i++) {
				/* Stat label */
				GameState.menuSprites[0].setPalette(1);
				if(GameState.useMetric && i == 2)
					GameState.drawImageLabel(361, 0, Layout.statLabelX, ey, 24, false);
				else
					GameState.drawImageLabel(StatLabels.labelIds[i], 0, Layout.statLabelX, ey, 24, false);
				// Bar background and colon
				GameState.graphics.setColor(0xFFFFFF);
				GameState.graphics.fillRect(Layout.statBarX, ey + 1, Layout.barWidth + 1, Layout.barHeight - 1);
				GameState.drawLabel(":", 0, Layout.statLabelX + 1, ey, 20);

				if(GameState.screenId == 29) {
					int show = statValue(t[i], i + 1, GameState.currentStats), real = statValue(t[i], i + 1, GameState.previewStats), id0;
					drawComparisonBar(show, real, i, Layout.statBarX, ey + 1 - 1);
					id0 = Layout.statValueX;
					if(i == 0) {
						id = (GameState.useMetric ? 23 : 24);
						int value = real;
						if(!GameState.useMetric)
							value = real * 1000 / 1609;
						GameState.drawLabelFlagged(value + " " + Resources.getString(id), 0, id0, ey, 20, false);
						if(show != real) {
							GameState.menuSprites[0].setPalette(show < real ? 3 : 4);
							GameState.drawLabelFlagged(value + "", 0, id0, ey, 20, false);
						}
					} else if(i == 2) {
						// The value is held in tenths, e.g. 47 shows as "4.7".
						String ci = (real / 10) + "." + (real % 10);
						GameState.drawLabelFlagged(ci + " " + Resources.getString(i + 24), 0, id0, ey, 20, false);
						if(show != real) {
							// Palettes are swapped against the other stats, matching the bar
							// colours where a lower value of stat 2 is better.
							GameState.menuSprites[0].setPalette(show < real ? 4 : 3);
							GameState.drawLabelFlagged(ci, 0, id0, ey, 20, false);
						}
					} else if(i == 1) {
						String ci = formatFixed(toFixed(real)).toString();
						GameState.drawLabelFlagged(ci + " " + Resources.getString(28), 0, id0, ey, 20, false);
						if(show != real) {
							GameState.menuSprites[0].setPalette(show < real ? 3 : 4);
							GameState.drawLabelFlagged(ci + "", 0, id0, ey, 20, false);
						}
					} else {
						GameState.drawLabelFlagged(real + " " + Resources.getString(i + 24), 0, id0, ey, 20, false);
						if(show != real) {
							GameState.menuSprites[0].setPalette(show < real ? 3 : 4);
							GameState.drawLabelFlagged(real + "", 0, id0, ey, 20, false);
						}
					}
				}

				ey += Layout.statRowHeight;
			}

			MenuScreens.restoreBuffer();

		}
		if((GameState.dirtyFlags[GameState.activeIndex] && GameState.screenId == 30) || GameState.inactive) {
			MenuScreens.swapBuffers();
			GameState.drawDescription(120, Layout.descriptionY);
			MenuScreens.restoreBuffer();
		}
		if(GameState.screenId == 30 && (GameState.dirtyFlags[GameState.activeIndex] || GameState.inactive)) {
			MenuScreens.swapBuffers();
		} else {
			MenuScreens.drawBufferImage();
		}

		if(GameState.screenId != 30 || GameState.inactive || GameState.refreshList) {
			length = GameState.menuIcons.length + 1;
			// The list wraps round, with one extra slot at the end for the exit icon.
			ey = Layout.listIconX + GameState.listScroll;
			for(i = selection, j = selection; i < j + 5; i++) {
				int done = (length + i) % length;
				// If the vehicle's field 5 is negative, entry 1 is hidden; j grows so that five
				// icons are still drawn.
				if(GameState.menuTable[type][5] < 0 && done == 1)
					j++;
				else {
					if(done == length - 1) {
						if(selection == done && GameState.listScroll == 0) {
							GameState.sprites[31].setPalette(0);
						} else {
							GameState.sprites[31].setPalette(1);
						}
						GameState.sprites[31].drawFrame(GameState.graphics, 21, ey, Layout.listIconY, 0);
					} else {
						int a = GameState.menuIcons[done];
						if(selection == done && GameState.listScroll == 0) {
							GameState.sprites[31].setPalette(0);
						} else {
							GameState.sprites[31].setPalette(1);
						}
						GameState.sprites[31].drawFrame(GameState.graphics, a, ey, Layout.listIconY, 0);
						// Blinking mark on entries with something newly unlocked
						if(done > 1) {
							int z;
							for(z = 1; z < GameState.moveTable[done].length; z++) {
								// The mark blinks 5 ticks on and 5 off, and only in state 29.
								if(GameState.moveTable[done][z][GameState.currentSide[0]] == 1 && GameState.frameCounter % 10 < 5 && GameState.screenId == 29) {
									GameState.sprites[30].drawFrame(GameState.graphics, 22, ey + Layout.newMarkOffsetX, Layout.newMarkY, 0);
									break;
								}
							}
						}
					}

					ey += Layout.listIconSpacing;
				}
			}

			GameState.menuSprites[1].setPalette(0);
			if(selection != length - 1) {
				GameState.drawLabel(Resources.getString(GameState.menuLabels[selection]), 1, 120, Layout.listLabelY, 17);
				if(selection != 0) {
					if(GameState.boardCells[type][selection] > 0) {
					}
				}
			} else {
				GameState.drawImageLabel(320, 1, 120, Layout.listLabelY, 17, false);
			}
		}
		GameState.refreshList = false;
		if(GameState.screenId == 29)
			GameState.dirtyFlags[GameState.activeIndex] = false;
	}

	static void openMenu(int type) {
		GameState.menuLocked = false;
		/* Autoselect */
		if(GameState.inactive) {
			// Mode 33 always opens on entry 4.
			if(GameState.selectedIndex == 33)
				GameState.pageOrder[GameState.activeIndex] = 4;
			else
				GameState.pageOrder[GameState.activeIndex] = (type == 1 ? 0 : GameState.currentLevel());
		}
		/* End of autoselect */
		GameState.drawUnitList(GameState.pageOrder[GameState.activeIndex], type);

		// Draw left arrow
		GameState.sprites[44].drawFrame(GameState.graphics, 8, Layout.menuArrowMargin, Layout.menuArrowY, 0);
		// Draw right arrow
		GameState.sprites[44].drawFrame(GameState.graphics, 7, 240 - Layout.menuArrowMargin - GameState.sprites[44].getFrameWidth(7), Layout.menuArrowY, 0);

		if(type == 0) {
			if(GameState.checkHit(GameState.activeIndex, 5, 13, 14, true)) {

				if(GameState.rowCodes[GameState.currentSide[1]][GameState.pageOrder[GameState.activeIndex]] != 0) {
					GameState.currentSide[2] = (byte)GameState.pageOrder[GameState.activeIndex];
					if(GameState.currentSide[7] == 5) {
						MenuScreens.openMenuItem(1);
					} else {
						MenuScreens.openMenuItem(0);
					}
					// A chosen item whose state is not 0 is marked state 2 afterwards.
					GameState.rowCodes[GameState.currentSide[1]][GameState.currentSide[2]] = 2;
				}
			}
		} else if(type == 1) {
			if(GameState.checkHit(GameState.activeIndex, 7, 13, 14, true)) {
				GameState.currentSide[2] = (byte)GameState.pageOrder[GameState.activeIndex];
				if(GameState.currentSide[2] == 5) {
					MenuScreens.openMenuItem(1);
				} else {
					MenuScreens.openMenuItem(0);
				}
			}
		}

		if(GameState.keyState[19] == 1) {

			if(GameState.hasSound) {
				GameState.tryLockSlot(15, 0, 1);
			}

			MenuScreens.goBack();
		}
	}

	private static void drawStageSelect() {
		byte type = GameState.currentSide[1];
		byte plan = GameState.currentSide[2];

		if(GameState.inactive) {
			if(GameState.inactive) {
				GameState.pageOrder[GameState.activeIndex] = 0;
			}

			GameState.noMoney = false;
			// Mode 63 refunds the last purchase and leaves the screen at once.
			if(GameState.inactive && GameState.selectedIndex == 63) {
				GameState.money += GameState.spent;
				MenuScreens.goBack();
				return;
			}
			if(GameState.selectedIndex == 40) {
				MenuScreens.swapBuffers();
			} else if(GameState.purchaseType == 0) {
				GameState.previewing = true;
				GameState.drawUnitList(plan, 0);
			} else if(GameState.purchaseType == 1) {
				GameState.previewing = true;
				GameState.drawUnitList(plan, 1);
			}

			GameState.sprites[30].drawFrame(GameState.graphics, 2, 120, Layout.optionHeaderY, 2);
			GameState.drawPanel(
					Layout.popupX, Layout.popupY, Layout.popupW, Layout.popupH,
					Layout.popupX + 4, Layout.popupY + 4, Layout.popupW - 8, Layout.popupH - 8,
					0, 0x047FBB, 0x88EEFF
					);
			GameState.sprites[30].drawFrame(GameState.graphics, 20, Layout.panelIconX, Layout.pointerY, 0);
			GameState.menuSprites[1].setPalette(1);
			GameState.drawLabel(Resources.getString(315), 1, 120, Layout.popupY + Layout.popupTitleOffset, 17);

			MenuScreens.restoreBuffer();
			GameState.dirtyFlags[GameState.activeIndex] = false;
		}
		MenuScreens.drawBufferImage();

		/* Option icons */
		int i;
		int ax = Layout.optionIconX;
		for(i = 0; i < GameState.prices.length; i++) {
			if(i != GameState.pageOrder[GameState.activeIndex]) {
				GameState.sprites[43].setPalette(1);
			} else {
				GameState.sprites[43].setPalette(0);
			}
			GameState.sprites[43].drawFrame(GameState.graphics, i, ax, Layout.optionIconY, 0);

			ax += Layout.optionIconSpacing;
		}

		/* Price of the highlighted option */
		GameState.menuSprites[1].setPalette(1);
		GameState.drawLabel(formatMoney(GameState.prices[GameState.pageOrder[GameState.activeIndex]]), 1, 120, Layout.priceY, 17);
		/* Draw arrow */
		GameState.sprites[30].drawFrame(GameState.graphics, 21, Layout.optionIconSpacing * GameState.pageOrder[GameState.activeIndex] + Layout.optionIconX, Layout.pointerY, 0);
		/* Arrows */
		if(!GameState.noMoney) {
			drawArrowButton(false, Layout.optionLeftArrowX, Layout.optionArrowBaseY - 60, true);
			drawArrowButton(true, Layout.optionRightArrowX, Layout.optionArrowBaseY - 60, true);
		}
		// Softkey labels
		GameState.drawButtons((GameState.noMoney ? null : Resources.getString(2)), Resources.getString(1));
		/* Not enough money message */
		if(GameState.noMoney) {
			GameState.drawPanel(
					Layout.popupX, Layout.popupY, Layout.popupW, Layout.popupH,
					Layout.popupX + 4, Layout.popupY + 4, Layout.popupW - 8, Layout.popupH - 8,
					0, 0x047FBB, 0x88EEFF
					);
			GameState.menuSprites[1].setPalette(1);
			GameState.drawTextBlock(GameState.wrapText(Resources.getString(14), 1, Layout.popupW - 10), 1, 120, Layout.popupY + (Layout.popupH >> 1), 3);
		}
		/* Selection */
		if(GameState.checkHit(0, GameState.prices.length, 13, 14, true)) {
			if(GameState.noMoney) {
				GameState.noMoney = false;
				GameState.pageOrder[GameState.activeIndex] = 0;
			} else if(GameState.money < GameState.prices[GameState.pageOrder[GameState.activeIndex]]) {
				GameState.noMoney = true;
			} else {
				/* Spent money */
				GameState.currentSide[3] = (byte)GameState.pageOrder[GameState.activeIndex];
				GameState.spent = GameState.prices[GameState.pageOrder[GameState.activeIndex]];
				GameState.money -= GameState.spent;
				GameState.previewing = false;
				/* Update status */
				if(GameState.purchaseType == 0 && GameState.rowCodes[type][plan] == 1) {
					GameState.rowCodes[type][plan] = 2;
				}
				/* Go to next mode */
				if(GameState.selectedIndex != 40) {
					MenuScreens.openMenuItem(0);
				} else {
					MenuScreens.openMenuItem(1);
				}
			} /* End of selection mode */
		} /* End of selection */
		if(GameState.keyState[13] == 1 || GameState.keyState[5] == 1) {
			int old = GameState.pageOrder[GameState.activeIndex];
			// Adding length - 1 before the modulo moves left without going negative, wrapping from
			// 0 to the last option.
			int now = (old + GameState.prices.length - 1) % GameState.prices.length;
			if(old != now) {
				GameState.pageOrder[GameState.activeIndex] = now;
				GameState.dirtyFlags[GameState.activeIndex] = true;
			}
		} else if(GameState.keyState[14] == 1 || GameState.keyState[7] == 1) {
			int old = GameState.pageOrder[GameState.activeIndex];
			int now = (old + 1) % GameState.prices.length;
			if(old != now) {
				GameState.pageOrder[GameState.activeIndex] = now;
				GameState.dirtyFlags[GameState.activeIndex] = true;
			}
		} /* End of button check */

		// Back is ignored while the no-money message is shown. In mode 40 the menu level is
		// lowered before going back.
		if(GameState.keyState[19] == 1 && !GameState.noMoney) {/* Right softkey */
			GameState.previewing = false;
			if(GameState.selectedIndex == 40) {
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
		// Counts are rebuilt only on the first frame or when showStats is set; other frames redraw
		// the cached buffer.
		if (GameState.busy || (GameState.inactive == true))
		{
			for (int i = 0; i < GameState.statCounts.length; i++)
				GameState.statCounts[i] = 0;
			for (int i = 0; i < GameState.solvedMap.length; i++)
				for (int j = 0; j < GameState.solvedMap[i].length; j++)
				{
					// Grid cells outside 0..2 are not counted.
					if (GameState.solvedMap[i][j] == 0)
						GameState.statCounts[0]++;
					else if (GameState.solvedMap[i][j] == 1)
						GameState.statCounts[1]++;
					else if (GameState.solvedMap[i][j] == 2)
						GameState.statCounts[2]++;
				}
			for (int i = 0; i < GameState.tileBuffer.length; i++)
				if (GameState.tileBuffer[i] == 2)
					GameState.statCounts[3]++;
			for (int i = 0; i < GameState.tileFlags.length; i++)
				if (GameState.tileFlags[i] != 0)
					GameState.statCounts[4]++;
			MenuScreens.swapBuffers();
			MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(319), 13, true, false);
			GameState.drawPanel(Layout.statsPanelX, Layout.statsPanelY, Layout.statsPanelWidth, Layout.statsPanelHeight, Layout.statsInnerX, Layout.statsInnerY, Layout.statsInnerWidth, Layout.statsInnerHeight, 0, 294843, 8974079);
			if (GameState.nameText != null)
			{
				GameState.menuSprites[1].setPalette(Font.STYLE_BOLD);
				GameState.drawLabel(GameState.nameText, 1, Layout.statsNameX, Layout.statsNameY, 17);
			}
			GameState.graphics.setColor(16777215);
			GameState.graphics.fillRect(Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxWidth, Layout.statsBoxHeight);
			GameState.menuSprites[1].setPalette(Font.STYLE_PLAIN);
			GameState.drawImageLabel(443 + GameState.xOffset, 1, Layout.statsLabelX, Layout.statsLabelY, 17, false);
			GameState.menuSprites[0].setPalette(Font.STYLE_BOLD);
			// getScore is out of 200, so halving gives a percentage: 150 shows 75%.
			GameState.drawLabel((GameState.totalStars() / 2) + "%", 0, Layout.statsPercentX, Layout.statsPercentY, 20);
			GameState.drawLabel(Resources.getString(322), 0, Layout.statsCompletedX, Layout.statsCompletedY, 20);
			GameState.menuSprites[0].setPalette(Font.STYLE_BOLD);
			int x1 = 0;
			// The first three counts fill row 1, then x1 resets so the two flag counts and the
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
					GameState.drawLabel(s, 0, Layout.statsColumnX + x1, Layout.statsRow1Y, 17);
					x1 += Layout.statsColumnStep;
					if (i == 2)
						x1 = 0;
				}
				else
				{
					GameState.drawLabel(s, 0, Layout.statsColumnX + x1, Layout.statsRow2Y, 17);
					x1 += Layout.statsColumnStep;
				}
			}
			GameState.drawLabel(GameState.countUnlocked() + "/21", 0, Layout.statsColumnX + x1, Layout.statsRow2Y, 17);
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - 3, Layout.statsIconRowY, 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - (int)(Layout.scaleX * 4.0f), Layout.statsIconRowY + (int)(Layout.scaleY * 2.0f), 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - (int)(Layout.scaleX * 8.0f), Layout.statsIconRowY + (int)(Layout.scaleY * 4.0f), 0);
			GameState.menuSprites[0].setPalette(Font.STYLE_ITALIC);
			GameState.drawLabel(formatMoney(GameState.money), 0, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsRow3Y, 17);
			GameState.menuSprites[0].setPalette(Font.STYLE_BOLD);
			GameState.drawLabel(GameState.totalStars() + "/200", 0, Layout.statsColumnX, Layout.statsRow3Y, 17);
			GameState.drawLabel(GameState.countCompletedTasks() + "/40", 0, 120 - (Layout.statsTitleWidth >> 1), Layout.statsRow3Y, 17);
			GameState.menuSprites[1].setPalette(Font.STYLE_PLAIN);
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
		if (GameState.keyState[19] == 1)
		{
			if (GameState.hasSound)
				GameState.tryLockSlot(15, 0, 1);
			MenuScreens.goBack();
		}
	}

	/**
	 * Runs the name entry screen, where the number keys cycle through the letters
	 * of their row of the name table.
	 */
	private static void updateNameEntry()
	{
		// On the first frame a stored non-empty name skips entry and leaves at once; otherwise the
		// background is drawn into the buffer a single time and later frames only redraw it.
		if (GameState.inactive)
		{
			GameState.selectedCol = -1;
			GameState.selectedRow = -1;
			GameState.nameCooldown = 0;
			if ((GameState.nameText != null) && (GameState.nameText.length() > 0))
			{
				if (GameState.selectedIndex == 16)
				{
					if (GameState.tutorialActive)
						GameState.setState(60);
					else
						MenuScreens.openMenuItem(0);
				}
				else
					MenuScreens.goBack();
				return;
			}
			GameState.nameText = new String();
			MenuScreens.swapBuffers();
			GameState.nameTable.drawFrame(GameState.graphics, 2, Layout.nameTableX, Layout.nameTableY, 0);
			GameState.nameTableAlt.drawFrame(GameState.graphics, 1, Layout.nameTableAltX, Layout.nameTableAltY, 0);
			MenuScreens.drawOverlay();
			GameState.drawPanel(Layout.namePanelX, Layout.namePanelY, Layout.namePanelWidth, Layout.namePanelHeight, Layout.nameInnerX, Layout.nameInnerY, Layout.nameInnerWidth, Layout.nameInnerHeight, 0, 294843, 8974079);
			GameState.menuSprites[1].setPalette(Font.STYLE_BOLD);
			GameState.drawTextBlock(GameState.wrapText(Resources.getString(316), 1, 240 - (int)(Layout.scaleX * 10.0f)), 1, Layout.namePromptX, Layout.namePromptY, 3);
			GameState.graphics.setColor(16777215);
			GameState.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxWidth, Layout.nameBoxHeight);
			GameState.menuSprites[1].setPalette(Font.STYLE_BOLD);
			String s = 
				Resources.getString(451);
			GameState.drawTextBlock(GameState.wrapText(s, 1, Layout.namePanelWidth - (int)(Layout.scaleX * 5.0f)), 1, Layout.nameLabelX, Layout.nameLabelY, Graphics.HCENTER | Graphics.VCENTER);
			MenuScreens.restoreBuffer();
		}
		MenuScreens.drawBufferImage();
		if (GameState.nameText.length() > 0)
		{
			GameState.menuSprites[1].measureString(GameState.nameText, 0, GameState.nameText.length());
			GameState.menuSprites[1].setPalette(Font.STYLE_PLAIN);
			int x1 = ((240 - SpriteSheet.lastWidth) >> 1) + Layout.nameTextOffsetX;
			String s = GameState.nameText.substring(0, GameState.nameText.length() - 1);
			// While the last letter can still change, it blinks every 5 frames of a 10-frame cycle
			// by drawing the name without it.
			if ((GameState.nameCooldown > 0) && ((GameState.frameCounter % 10) < 5))
			{
				if (s.length() > 0)
					GameState.drawLabel(s, 1, x1, Layout.nameTextY, 20);
			}
			else
				GameState.drawLabel(GameState.nameText, 1, x1, Layout.nameTextY, 20);
		}
		// The underscore cursor blinks on the same cycle and is hidden once five letters are
		// fixed.
		if (((GameState.nameText.length() < 5) || (GameState.nameCooldown > 0)) && ((GameState.frameCounter % 10) < 5))
		{
			GameState.menuSprites[1].measureString(GameState.nameText, 0, GameState.nameText.length());
			int ch = SpriteSheet.lastWidth;
			int x1 = 240;
			x1 = ((x1 - ch) >> 1) + ch;
			// nameCooldown is only set after a letter is added, so the length is at least 1 here
			// and the division cannot be by zero.
			if (GameState.nameCooldown > 0)
				x1 -= ch / GameState.nameText.length();
			int y1 = 20;
			if (ch <= 0)
			{
				x1 = 120;
				y1 = 17;
			}
			GameState.menuSprites[1].setPalette(Font.STYLE_PLAIN);

			GameState.drawLabel("_", 1, x1, Layout.nameTextY + 3, y1);
		}
		GameState.drawButtons(Resources.getString(2), (GameState.nameText.length() > 0) ? Resources.getString(1) : null);
		if (GameState.nameCooldown > 0)
			GameState.nameCooldown--;
		if ((GameState.keyState[18] == 1) && (GameState.nameText.length() > 0))
		{
			try
			{
				// A failed save is ignored and the screen still leaves.
				GameState.saveState();
			}
			catch (Exception _e)
			{
			}
			if (GameState.tutorialActive)
				GameState.setState(60);
			else
				MenuScreens.openMenuItem(0);
		}
		for (int i = 0; i < 9; i++)
			if (GameState.keyState[i + 2] == 1)
			{
				try
				{
					if (!Resources.isPlaying(1) && GameState.hasSound)
						Resources.playSound(14, 0, 1);
				}
				catch (Exception _e)
				{
				}
				// Pressing the same key again while the cooldown runs replaces the last letter
				// with the next one in that row, wrapping at the row's end; any other key starts
				// its row at column 0.
				if ((i == GameState.selectedCol) && (GameState.nameCooldown > 0))
				{
					GameState.selectedRow = (GameState.selectedRow + 1) % GameState.textTable[GameState.selectedCol].length;
					GameState.nameText = GameState.nameText.substring(0, GameState.nameText.length() - 1);
				}
				else if (GameState.nameText.length() < 5)
				{
					GameState.selectedCol = i;
					GameState.selectedRow = 0;
				}
				// With five letters already held, a new key is ignored, but a repeat press still
				// cycles because the last letter was just removed.
				if (GameState.nameText.length() < 5)
				{
					GameState.nameText += GameState.textTable[GameState.selectedCol][GameState.selectedRow];
					// The 27-frame cooldown is the window in which a repeat press cycles the
					// letter instead of adding one.
					GameState.nameCooldown = 27;
				}
				break;
			}
		// Backspace drops the last letter and ends the cooldown, so the next key starts a fresh
		// letter rather than cycling.
		if ((GameState.keyState[13] < 0) && (GameState.keyState[5] >= 0))
			if (GameState.nameText.length() > 0)
			{
				GameState.nameText = GameState.nameText.substring(0, GameState.nameText.length() - 1);
				GameState.nameCooldown = 0;
			}
		if (GameState.keyState[19] == 1)
		{
			if (Resources.isPlaying(0) && (GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[15]))
				Resources.stopSound(0);
			if (!Resources.isPlaying(0) && GameState.hasSound)
				Resources.playSound(15, 0, 1);
			MenuScreens.goBack();
			// Clearing the name makes the next visit start empty.
			GameState.nameText = null;
		}
	}

	/**
	 * Formats a time in milliseconds from minute, second and fraction parts chosen
	 * by the bits of i1; 0 gives the raw value.
	 */
	public static String formatTime(long l1, int i1)
	{
		// For 125430 ms: n1 2, n2 5, n3 125, n6 430, n7 43, n8 4.
		int n1 = (int)(l1 / 60000);
		int n2 = (int)((l1 % 60000) / 1000);
		int n3 = (int)(l1 / 1000);
		// The int cast comes before the division, so values over the int range wrap.
		int n4 = (int)l1 / 10;
		int n5 = (int)l1 / 100;
		int n6 = (int)(l1 % 1000);
		int n7 = n6 / 10;
		int n8 = n6 / 100;
		String s = "";
		if (i1 == 0)
			s += l1;
		else
		{
			// Bit 1 gives zero-padded minutes, bit 2 seconds (or whole seconds alone), and bits 4,
			// 8 and 16 give three, two or one fraction digits, checked in that order; mask 7 on
			// 125430 gives "02:05.430".
			if ((i1 & 1) != 0)
				s = ((n1 < 10)?"0":"") + n1;
			if ((i1 & 2) != 0)
				if ((i1 & 1) != 0)
					s += ":" + (((n2 < 10)?"0":"") + n2);
				else
					s = "" + n3;
			if ((i1 & 4) != 0)
			{
				if ((i1 & 2) != 0)
					s += "." + (((n6 < 10)?"00":(n6 < 100)?"0":"") + n6);
				else
					s = "" + l1;
			}
			else if ((i1 & 8) != 0)
			{
				if ((i1 & 2) != 0)
					s += "." + (((n7 < 10)?"0":"") + n7);
				else
					s = "" + n4;
			}
			else if ((i1 & 16) != 0)
				if ((i1 & 2) != 0)
					s += "." + n8;
				else
					s = "" + n5;
		}
		return s;
	}

	/**
	 * Shows a message made from two text ids; a negative id stands for no text.
	 */
	static void showMessage(int x1, int y1, int z1)
	{
		// Any failure to load the strings or icons is ignored.
		try
		{
			GameState.drawButtons((x1 < 0)?null:Resources.getString(x1), (y1 < 0)?null:Resources.getString(y1));
		}
		catch (Exception ex1)
		{
		}
	}

	/**
	 *	Adds the step for the current stage and slot to the running score,
	 *	caps it at the target and unlocks the entries whose thresholds are reached.
	 */
	private static void advanceScore()
	{
		int i1 = GameState.scoreSoFar;
		GameState.scoreStep = 0;
		GameState.bonusStep = 0;
		// Once scoreSoFar equals the target, scoreStep and bonusStep stay zero for the frame and
		// nothing new is unlocked.
		if (i1 < GameState.delayTable[29])
		{
			if (GameState.phase == 5)
			{
				if (GameState.buttonFocus == 0)
					GameState.scoreStep = GameState.pressureTable[GameState.phase][GameState.buttonFocus];
			}
			else
				if (GameState.buttonFocus < 3)
					GameState.scoreStep = GameState.pressureTable[GameState.phase][GameState.buttonFocus];
			// The bonus is a fifth of the base step before power-ups, so a step of 50 gives 10
			// whatever n2 adds.
			if (GameState.currentSide[4] == 2)
				GameState.bonusStep = GameState.scoreStep / 5;
			int n2 = 0;
			if (GameState.dataBuffer[0] == 1)
				n2 += 10;
			if (GameState.dataBuffer[1] == 1)
				n2 += 10;
			GameState.scoreStep += n2;
			GameState.scoreSoFar += GameState.scoreStep;
			// The bonus is added inside the comparison, so the cap test sees step plus bonus; on
			// reaching the target the total is clamped to it and levelsCleared rises once, since
			// later calls skip the whole block.
			if ((GameState.scoreSoFar += GameState.bonusStep) >= GameState.delayTable[29])
			{
				GameState.levelsCleared++;
				GameState.scoreSoFar = GameState.delayTable[29];
			}
			for (int i2 = 0; i2 < GameState.rowCodes.length; i2++)
				for (int i3 = 0; i3 < GameState.rowCodes[i2].length; i3++)
					if ((GameState.scoreSoFar >= GameState.costTable2[i2][i3]) && (GameState.rowCodes[i2][i3] == 0))
					{
						GameState.rowCodes[i2][i3] = 1;
						// The id packs the row into the high 16 bits and the column into the low
						// bits, so row 2, column 3 gives 131075; a row's column 0 also adds a row
						// entry of kind 0.
						addEntry(1, (i2 << 16) + i3);
						if (i3 == 0)
							addEntry(0, i2);
					}
		}
	}

	/**
	 * Unlocks each flags2 entry once, when totalPoints reaches column 3 of its rewardData row; an
	 * entry already set stays set, so each unlock counts toward levelsCleared only once.
	 */
	private static void checkUnlocks2()
	{
		for (int i = 0; i < GameState.tileFlags.length; i++)
		{
			if ((GameState.tileFlags[i] == 0) && (GameState.points >= GameState.items[i][3]))
			{
				GameState.tileFlags[i] = 1;
				addEntry(4, i);
				GameState.levelsCleared++;
			}
		}
	}

	private static void resetLevel()
	{
		MenuScreens.resetMenuTo(3);
		GameState.activeIndex = 3;
		GameState.menuStack[0] = 0;
		GameState.menuStack[1] = 14;
		GameState.menuStack[2] = 15;
		GameState.currentMenu = GameState.startMode;
		GameState.setState(25);
		// currentMode is set just above, so this stores the press state under mode 3.
		GameState.pageOrder[GameState.activeIndex] = GameState.currentSide[1];
		MenuScreens.openMenuItem(0);
	}

    /**
     * Draws one frame of the selection screen: mode 0 picks a character and shows its five
     * equipment slots, mode 1 picks a collection entry. Other mode values draw no content but
     * still consume input and buffer state.
     */
    static void drawSelection(int mode) {
        // On entering the collection view, every entry starts locked and is unlocked only if some
        // character's filled slot refers to it through the item table.
        if (GameState.inactive && mode == 1) {
            for (int i = 0; i < GameState.boardLayout.length; ++i) {
                GameState.itemUsed[i] = true;
            }
            int i = 0;
            // The scan stops at the first character whose slot 0 is empty, so characters after a
            // gap never unlock entries. It assumes each row of equipSlots is no longer than the
            // item columns of characterTable allow.
            while (i < GameState.rowCodes.length && GameState.rowCodes[i][0] != 0) {
                for (int slot = 0; slot < GameState.rowCodes[i].length; ++slot) {
                    if (GameState.rowCodes[i][slot] != 0) {
                        // Slot n maps to characterTable column n + 2, the item id; column 14 of
                        // that item row is its index into collectionLocked.
                        GameState.itemUsed[GameState.itemTable[GameState.gridOffsets[i][slot + 2]][14]] = false;
                    }
                }
                ++i;
            }
        }
        // The static content is redrawn only on entry or when the level above the current menu was
        // marked dirty; otherwise the cached buffer is reused.
        if (GameState.inactive || GameState.dirtyFlags[GameState.activeIndex + 1]) {
            if (mode == 0) {
                if (GameState.inactive) {
                    // Marking the current level dirty makes the indicator frame recomputed further
                    // down for the initial selection.
                    GameState.dirtyFlags[GameState.activeIndex] = true;
                    // With event 26 the previously remembered character is restored; otherwise the
                    // current character is chosen and remembered for later.
                    if (GameState.selectedIndex == 26) {
                        GameState.pageOrder[GameState.activeIndex] = GameState.currentSide[1];
                    } else {
                        GameState.pageOrder[GameState.activeIndex] = GameState.currentChapter();
                        GameState.currentSide[1] = (byte) GameState.pageOrder[GameState.activeIndex];
                    }
                }
                MenuScreens.swapBuffers();
                // The confirm label is omitted when the selected character has no first slot
                // filled, matching the rule that such a character cannot be confirmed.
                MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(467), 13, true, true);
                GameState.drawPanel(Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH, Layout.panelInnerX, Layout.panelInnerY, Layout.panelInnerW, Layout.panelInnerH, 8974079, 294843, 8974079);
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillRect(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH);
                GameState.graphics.setColor(8982912);
                GameState.graphics.fillRect(Layout.barX, Layout.barY, Layout.barW, Layout.barH);
                GameState.graphics.setColor(8134024);
                // These strips step leftward from the bar in widths of 10, 5, 5, 5 and 5, giving a
                // colour fade 30 pixels wide to the left of the bar.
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
                while (i < GameState.levelCount) {
                    GameState.uiSprite.drawFrame(GameState.graphics, i == GameState.pageOrder[GameState.activeIndex] ? 4 : 15, Layout.tabX + Layout.tabSpacing * i, Layout.tabY, 0);
                    ++i;
                }
                // The first row holds slots 0 to 2, using item columns 2 to 4 and grade columns 7
                // to 9 of characterTable.
                for (int slot = 0; slot < 3; ++slot) {
                    if (GameState.rowCodes[GameState.pageOrder[GameState.activeIndex]][slot] != 0) {
                        GameState.drawPanel(Layout.slotX + Layout.slotSpacing * slot - 2, Layout.slotY - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, GameState.bonusTable[GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][slot + 7]][4], GameState.bonusTable[GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][slot + 7]][3], 0);
                    } else {
                        GameState.drawPanel(Layout.slotX + Layout.slotSpacing * slot - 2, Layout.slotY - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    GameState.portraitSprite.drawFrame(GameState.graphics, GameState.itemTable[GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][slot + 2]][2], Layout.slotX + Layout.slotSpacing * slot, Layout.slotY, 0);
                    GameState.sprites[31].setPalette(1);
                    // Grade column 1 supplies the badge frame; column 4 and column 3 of the same
                    // grade row colour the slot frame above.
                    GameState.sprites[31].drawFrame(GameState.graphics, GameState.bonusTable[GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][slot + 7]][1], Layout.slotX + Layout.slotSpacing * slot + Layout.gradeOffsetX, Layout.slotY - (Layout.slotRowHeight >> 2) + (int) (Layout.scaleY * 7.0f), 0);
                    if (GameState.rowCodes[GameState.pageOrder[GameState.activeIndex]][slot] == 0) {
                        GameState.sprites[31].setPalette(1);
                        // Frame 25 is overlaid on empty slots to mark them as not filled.
                        GameState.sprites[31].drawFrame(GameState.graphics, 25, Layout.slotX + Layout.slotSpacing * slot + Layout.gradeOffsetX, Layout.slotY, 0);
                    }
                }
                // The second row holds slots 3 and 4, shifted right by half a spacing so it sits
                // centred under the first row; it uses item columns 5 and 6 and grade columns 10
                // and 11.
                for (int slot = 0; slot < 2; ++slot) {
                    if (GameState.rowCodes[GameState.pageOrder[GameState.activeIndex]][slot + 3] != 0) {
                        GameState.drawPanel(Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, GameState.bonusTable[GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][slot + 10]][4], GameState.bonusTable[GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][slot + 10]][3], 0);
                    } else {
                        GameState.drawPanel(Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    GameState.portraitSprite.drawFrame(GameState.graphics, GameState.itemTable[GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][slot + 5]][2], Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1), Layout.slotY + Layout.slotRowHeight, 0);
                    GameState.sprites[31].setPalette(1);
                    GameState.sprites[31].drawFrame(GameState.graphics, GameState.bonusTable[GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][slot + 10]][1], Layout.slotX + Layout.slotSpacing * slot + Layout.slotSpacing * 7 / 8, Layout.slotY + Layout.slotRowHeight + (int) Layout.scaleY, 0);
                    if (GameState.rowCodes[GameState.pageOrder[GameState.activeIndex]][slot + 3] == 0) {
                        GameState.sprites[31].setPalette(1);
                        GameState.sprites[31].drawFrame(GameState.graphics, 25, Layout.slotX + Layout.slotSpacing * slot + Layout.slotSpacing, Layout.slotY + Layout.slotRowHeight, 0);
                    }
                }
                GameState.menuSprites[1].setPalette(0);
                GameState.drawImageLabel(GameState.gridOffsets[GameState.pageOrder[GameState.activeIndex]][1], 1, 120, Layout.nameY, 17, false);
            } else if (mode == 1) {
                if (GameState.inactive) {
                    GameState.dirtyFlags[GameState.activeIndex] = true;
                    // The collection view reopens on the last entry that was unlocked when the
                    // view was left, or 0.
                    GameState.pageOrder[GameState.activeIndex] = GameState.lastCollection;
                }
                MenuScreens.swapBuffers();
                MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(308), 4, true, true);
                int shiftX = (int) (Layout.scaleX * 10.0f);
                int shiftY = (int) (Layout.scaleY * 14.0f);
                int growW = (int) (Layout.scaleX * 18.0f);
                GameState.drawPanel(Layout.panelX - shiftX, Layout.panelY + shiftY, Layout.panelW + growW, Layout.panelH, 0, 0, 0, 0, 8974079, 294843, 8974079);
                GameState.uiSprite.drawFrame(GameState.graphics, 14, Layout.panelX, Layout.panelY, 0);
            }
            boolean showLocked = false;
            if (mode == 0) {
                showLocked = GameState.rowCodes[GameState.pageOrder[GameState.activeIndex]][0] == 0;
            } else if (mode == 1) {
                showLocked = GameState.itemUsed[GameState.pageOrder[GameState.activeIndex]];
            }
            // Locked selections show the locked text instead of the name. In mode 0 they also show
            // a stat from characterStats.
            if (showLocked) {
                if (mode == 0) {
                    GameState.menuSprites[1].setPalette(0);
                    GameState.drawLabel(Resources.getString(377), 1, Layout.lockedTextX, Layout.lockedTextY, 17);
                    GameState.iconSheet.drawFrame(GameState.graphics, GameState.pageOrder[GameState.activeIndex], 180, 90, 0);
                    GameState.menuSprites[0].setPalette(1);
                    GameState.drawLabel(new StringBuffer().append(Resources.getString(408)).append(GameState.formatNumber(GameState.costTable2[GameState.pageOrder[GameState.activeIndex]][0])).toString(), 0, Layout.infoX, Layout.infoY, 17);
                } else if (mode == 1) {
                    int textShift = (int) (Layout.scaleY * 13.0f);
                    GameState.menuSprites[1].setPalette(0);
                    GameState.drawLabel(Resources.getString(377), 1, Layout.infoX, Layout.infoY + textShift + Layout.infoOffsetY, 17);
                    GameState.portraitSprite.drawFrame(GameState.graphics, GameState.boardLayout[GameState.pageOrder[GameState.activeIndex]][4], 120, 170 + Layout.iconOffsetY, 0);
                }
            } else if (mode == 0) {
                GameState.iconSheet.drawFrame(GameState.graphics, GameState.pageOrder[GameState.activeIndex], Layout.portraitX, Layout.portraitY, 0);
                // Completion is out of 25 collectables; for example 10 collected gives 10 * 100 /
                // 25 = 40 percent. Integer division truncates, so 3 collected shows 12.
                int percent = GameState.levelStars(GameState.pageOrder[GameState.activeIndex]) * 100 / 25;
                GameState.menuSprites[0].setPalette(1);
                GameState.drawLabel(new StringBuffer().append(percent).append("%").toString(), 0, 120, Layout.barY, 17);
            } else if (mode == 1) {
                int textShift = (int) (Layout.scaleY * 13.0f);
                GameState.menuSprites[1].setPalette(0);
                GameState.drawImageLabel(GameState.boardLayout[GameState.pageOrder[GameState.activeIndex]][1], 1, Layout.infoX, Layout.infoY + textShift + Layout.infoOffsetY, 17, false);
                GameState.portraitSprite.drawFrame(GameState.graphics, GameState.boardLayout[GameState.pageOrder[GameState.activeIndex]][4], 120, 170 + Layout.iconOffsetY, 0);
            }
            if (mode == 0) {
                // Both modes end the redraw the same way, paired with the swapBuffers call at the
                // start.
                MenuScreens.restoreBuffer();
            } else if (mode == 1) {
                MenuScreens.restoreBuffer();
            }
            // Clearing the flag here means the next frame reuses the buffer until input marks it
            // dirty again.
            GameState.dirtyFlags[GameState.activeIndex + 1] = false;
        }
        if (GameState.dirtyFlags[GameState.activeIndex]) {
            // Each selectable item owns four consecutive frames starting at 7. For example
            // selection 2 gives (2 << 2) + 7 = 15.
            GameState.indicatorFrame = (GameState.pageOrder[GameState.activeIndex] << 2) + 7;
        }
        GameState.dirtyFlags[GameState.activeIndex] = false;
        MenuScreens.drawBufferImage();

        if (!GameState.isTouch) {
            drawArrowButton(false, Layout.leftArrowX, Layout.arrowY + Layout.arrowOffsetY, true);
            drawArrowButton(true, Layout.rightArrowX, Layout.arrowY + Layout.arrowOffsetY, true);
        } else if (GameState.isTouch) {
            int iconX = (int) (Layout.scaleX * 23.0f);
            int iconY = (int) (Layout.scaleY * 29.0f);
            int frame = 7;
            // Entry i uses base frame 7 + 4 * i, the same spacing as indicatorFrame. Offset 3
            // draws a locked icon and offset 2 an unlocked one.
            for (int i = 0; i < GameState.boardLayout.length; ++i) {
                boolean locked;
                if (locked = GameState.itemUsed[i]) {
                    GameState.uiSprite.drawAnimFrame(GameState.graphics, frame + 3, 0, iconX, iconY, 0);
                } else {
                    GameState.uiSprite.drawAnimFrame(GameState.graphics, frame + 2, 0, iconX, iconY, 0);
                }
                frame += 4;
            }
            if (GameState.itemUsed[GameState.pageOrder[GameState.activeIndex]]) {
                // The indicator alternates between two animation frames on odd and even
                // frameCounter values. The +1 frame is used when the selection is locked.
                GameState.uiSprite.drawAnimFrame(GameState.graphics, GameState.indicatorFrame + 1, GameState.frameCounter % 2, iconX, iconY, 0);
            } else {
                GameState.uiSprite.drawAnimFrame(GameState.graphics, GameState.indicatorFrame, GameState.frameCounter % 2, iconX, iconY, 0);
            }
            int offsetY = Layout.touchArrowOffsetY;
            int offsetX = Layout.touchArrowOffsetX;
            drawArrowButton(false, Layout.leftArrowX + offsetX, Layout.arrowY + Layout.arrowOffsetY + offsetY, true);
            drawArrowButton(true, Layout.rightArrowX - offsetX, Layout.arrowY + Layout.arrowOffsetY + offsetY, true);
        }
        boolean status = false;
        if (mode == 0) {
            status = GameState.rowCodes[GameState.pageOrder[GameState.activeIndex]][0] != 0;
        } else if (mode == 1) {
            status = GameState.itemUsed[GameState.pageOrder[GameState.activeIndex]];
            if (status) {
                // Leaving the collection view on a locked entry resets the remembered entry to 0,
                // so it never reopens on a locked one.
                GameState.lastCollection = 0;
            } else {
                GameState.lastCollection = (byte) GameState.pageOrder[GameState.activeIndex];
            }
        }
        if (mode == 0) {
            // The list is always navigable, but a confirm only proceeds when the character has its
            // first slot filled (mode 0) or the entry is unlocked (mode 1).
            if (GameState.checkHit(GameState.activeIndex, GameState.gridOffsets.length, 13, 14, true) && status) {
                GameState.currentSide[1] = (byte) GameState.pageOrder[GameState.activeIndex];
                MenuScreens.openMenuItem(0);
            }
        } else if (mode == 1 && GameState.checkHit(GameState.activeIndex, GameState.boardLayout.length, 13, 14, true) && !status) {
            GameState.currentSide[1] = (byte) GameState.pageOrder[GameState.activeIndex];
            MenuScreens.openMenuItem(0);
        }
        // Any navigation or confirm key forces a full redraw next frame. System.gc() asks the VM
        // to collect garbage after the change.
        if (GameState.keyState[13] == 1 || GameState.keyState[5] == 1 || GameState.keyState[14] == 1 || GameState.keyState[7] == 1) {
            GameState.dirtyFlags[GameState.activeIndex + 1] = true;
            System.gc();
        }
        if (GameState.keyState[19] == 1) {
            if (GameState.hasSound) {
                GameState.tryLockSlot(15, 0, 1);
            }
            MenuScreens.goBack();
        }
    }

    /**
     * Shows the unlock result pages 0 to 4 one entry at a time. Empty pages are skipped, and
     * leaving page 4 ends the sequence.
     */
    private static void drawPages() {
        if (GameState.unlockPages != null && (GameState.inactive || GameState.busy)) {
            MenuScreens.swapBuffers();
            MenuScreens.drawScreenFrame(GameState.graphics, Resources.getString(396), 13, true, false);
            GameState.drawPanel(Layout.unlockPanelX, Layout.unlockPanelY, Layout.unlockPanelW, Layout.unlockPanelH, 0, 0, 0, 0, 8974079, 294843, 0);
            MenuScreens.restoreBuffer();
            GameState.playUnlockSound = true;
        }
        // With nothing unlocked, the sequence ends at once. Stage 200 goes to state 55 and any
        // other stage resets the level.
        if (GameState.unlockPages == null) {
            if (GameState.totalStars() == 200) {
                GameState.setState(55);
            } else {
                resetLevel();
            }
            return;
        }
        // A page that was never filled advances by one page per frame, so empty pages are passed
        // over without drawing.
        if (GameState.unlockPages[GameState.unlockPage] == null) {
            if (GameState.unlockPage == 4) {
                if (GameState.totalStars() == 200) {
                    GameState.setState(55);
                } else {
                    resetLevel();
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
        GameState.menuSprites[1].setPalette(1);
        GameState.drawLabel(Resources.getString(409), 1, 120, Layout.unlockTitleY, 17);
        GameState.drawTextBlock(GameState.wrapText(Resources.getString(410 + GameState.unlockPage), 1, 240), 1, 120, Layout.unlockSubtitleY, 17);
        // Pages 2 and 4 draw their own large icon at the highlight position, so the highlight is
        // skipped there.
        if (GameState.unlockPage != 2 && GameState.unlockPage != 4) {
            GameState.drawCurve(Layout.highlightX, Layout.highlightY, 0, 0, 0);
        }
        int i = 0;
        while (i < GameState.unlockPages[GameState.unlockPage].length && GameState.unlockPages[GameState.unlockPage][i] != -1) {
            // only the entry at the current scroll position is drawn
            if (i >= GameState.unlockScroll && i < GameState.unlockScroll + 1) {
                // each entry packs a category in the high 16 bits and an index in the low 16 bits
                int category = GameState.unlockPages[GameState.unlockPage][i] >> 16;
                int index = GameState.unlockPages[GameState.unlockPage][i] & '\uffff';
                if (GameState.unlockPage == 0) {
                    title = Resources.getString(GameState.gridOffsets[index][1]);
                    detail = "";
                    spriteIndex = 19;
                    frame = index + 0;
                    textX = 120;
                    textY = Layout.entryTextY;
                    textAnchor = 17;
                    iconX = 120;
                    iconY = Layout.entryPortraitY;
                } else if (GameState.unlockPage == 1) {
                    title = Resources.getString(GameState.itemTable[GameState.gridOffsets[category][index + 2]][1]);
                    detail = Resources.getString(GameState.bonusTable[GameState.gridOffsets[category][index + 7]][0]);
                    textX = 120;
                    textY = Layout.itemTextY + shown * Layout.lineHeight;
                    textAnchor = 20;
                    spriteIndex = 26;
                    frame = GameState.itemTable[GameState.gridOffsets[category][index + 2]][3];
                    iconX = Layout.itemIconX;
                    iconY = textY + Layout.itemIconOffsetY;
                } else if (GameState.unlockPage == 2) {
                    String wrapped;
                    wrapped = GameState.wrapText(Resources.getString(GameState.menuTable[index][3]), 0, Layout.rewardWrapWidth);
                    // Character code 10 is a newline. The first wrapped line becomes the title and
                    // the rest the detail.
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
                    spriteIndex = GameState.menuTable[index][2];
                    frame = 0;
                    iconX = 120;
                    iconY = Layout.highlightY;
                } else if (GameState.unlockPage == 3) {
                    title = Resources.getString(GameState.menuLabels[category]);
                    detail = Resources.getString(GameState.partNameIds[category][index]);
                    textX = Layout.categoryTextX;
                    textY = Layout.categoryTextY + shown * Layout.lineHeight;
                    textAnchor = 20;
                    spriteIndex = 31;
                    frame = GameState.menuIcons[category];
                    iconX = Layout.categoryIconX;
                    iconY = textY + Layout.categoryIconOffsetY;
                } else if (GameState.unlockPage == 4) {
                    title = Resources.getString(GameState.items[index][0]);
                    detail = "";
                    textX = 120;
                    textY = Layout.bonusTextY;
                    textAnchor = 17;
                    spriteIndex = GameState.items[index][1];
                    frame = 0;
                    // This centres the sprite in a 240-wide area offset by 64. The shift binds
                    // after the subtraction, so it computes (240 - width) / 2.
                    iconX = 64 + (240 - GameState.sprites[spriteIndex].getFrameWidth(0) >> 1);
                    iconY = Layout.bonusIconY;
                }
                GameState.menuSprites[0].setPalette(1);
                GameState.menuSprites[0].setPalette(0);
                // The icon and text are clipped to the content area. The clip is restored to the
                // full 240x320 screen after the entry is drawn.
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
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxW, 21);
                GameState.menuSprites[1].setPalette(0);
                GameState.drawLabel(title, 1, 120, Layout.unlockNameY, 17);
                // Reward text uses the larger font and its own white box for the second line.
                // Other pages draw the detail in the small font.
                if (GameState.unlockPage == 2 && detail.length() > 0) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY + Layout.secondLineOffset, Layout.nameBoxW, 21);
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
        // The sound plays once per page redraw; clearing the flag stops it repeating every frame.
        if (GameState.playUnlockSound && GameState.hasSound) {
            GameState.tryLockSlot(23, 0, 1);
            GameState.playUnlockSound = false;
        }
        if (GameState.unlockScroll > 0) {
            GameState.sprites[44].drawFrame(GameState.graphics, 6, Layout.scrollArrowX, Layout.scrollUpY, 2);
        }
        // total counts every valid entry on the page, so the down arrow appears while entries
        // remain below the shown one.
        if (GameState.unlockScroll + 1 < total) {
            GameState.sprites[44].drawFrame(GameState.graphics, 6, Layout.scrollArrowX, Layout.scrollDownY, 0);
        }
        if (GameState.keyState[15] == 1 || GameState.keyState[18] == 1 || GameState.keyState[6] == 1) {
            // On touch input the last page opens menu state 61 at level 1 with next menu 27,
            // instead of leaving directly.
            if (GameState.unlockPage == 4) {
                if (GameState.isTouch) {
                    GameState.setState(61);
                    GameState.activeIndex = 1;
                    GameState.currentMenu = 27;
                } else if (GameState.totalStars() == 200) {
                    GameState.setState(55);
                } else {
                    resetLevel();
                }
            } else {
                ++GameState.unlockPage;
                GameState.unlockScroll = 0;
            }
        }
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
     * Gives each of the five sparkles a random value from 0 to 2048 and another from 0 to 50. The
     * ranges are whatever Resources.randomInt takes for its bounds.
     */
    static final void randomizeTable() {
        for (int i = 0; i < 5; ++i) {
            GameState.sparkles[i][0] = Resources.randomInt(0, 2048);
            GameState.sparkles[i][1] = Resources.randomInt(0, 50);
        }
    }

    /**
     * Queues value onto unlock page page, 0 to 4. Each page is created on first use with 10 slots,
     * and -1 marks a free slot.
     */
    static void addEntry(int page, int value) {
        if (GameState.unlockPages == null) {
            GameState.unlockPages = new int[5][];
        }
        if (GameState.unlockPages[page] == null) {
            GameState.unlockPages[page] = new int[10];
            int i = 0;
            while (i < GameState.unlockPages[page].length) {
                // -1 is the end marker that drawPages stops on, so -1 itself can never be stored
                // as a value.
                GameState.unlockPages[page][i] = -1;
                ++i;
            }
        }
        // store the value in the first free slot; a full page ignores it
        int i = 0;
        while (i < GameState.unlockPages[page].length) {
            if (GameState.unlockPages[page][i] == -1) {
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
        // The panel slot holds the item index and the next slot holds its colour index. Most of
        // the screen reads the pair selections[panel], selections[panel + 1].
        int item = GameState.pageOrder[GameState.activeIndex];
        // On first entry, leave buy mode and equip the last chosen item before anything is drawn.
        if (GameState.inactive) {
            GameState.paused = false;
            equipItem(GameState.currentSide[0]);
        }

        // The static part is rebuilt only on entry, on a change of item, or one frame after a
        // purchase. Otherwise the saved background is restored below.
        if (GameState.inactive || GameState.dirtyFlags[GameState.activeIndex] || GameState.pendingApply) {
            // A purchase sets pendingApply, so the next frame redraws the now-owned item with its
            // stats and swatches.
            if (GameState.pendingApply) {
                GameState.pendingApply = false;
            }
            // Start on the last chosen item with its stored colour. The slide offset is zeroed so
            // the sprite appears in place.
            if (GameState.inactive) {
                GameState.pageOrder[GameState.activeIndex] = GameState.currentSide[0];
                GameState.pageOrder[GameState.activeIndex + 1] = GameState.boardCells[GameState.pageOrder[GameState.activeIndex]][0];
                GameState.scrollOffset = 0;
                item = GameState.pageOrder[GameState.activeIndex];
            }

            // Items the player does not own always show colour frame 0, whatever colour index is
            // selected.
            int frame = 0;
            if (GameState.tileBuffer[GameState.pageOrder[GameState.activeIndex]] != 0) {
                frame = GameState.pageOrder[GameState.activeIndex + 1];
            }
            MenuScreens.checkSlot(item, frame);
            MenuScreens.swapBuffers();

            // After the first draw only the area below infoTopY changes, so the clip is narrowed
            // to that area.
            if (!GameState.inactive) {
                GameLoop.setClipRect(0, Layout.infoTopY, 240, 320 - Layout.infoTopY);
            } else {
                GameLoop.setClipRect(0, 0, 240, 320);
            }

            String iconPrefix;
            // The header text depends on how the screen was reached.
            if (GameState.selectedIndex == 62) {
                iconPrefix = Resources.getString(310);
            } else {
                iconPrefix = Resources.getString(307);
            }
            MenuScreens.drawScreenFrame(GameState.graphics, iconPrefix, 5, true, true);

            GameLoop.setClipRect(0, 0, 240, 320);
            GameState.drawPanel(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH, Layout.frameA, Layout.frameB, Layout.frameC, Layout.frameD, 294843, 294843, 8974079);
            short[] stats = GameState.carStats[GameState.pageOrder[GameState.activeIndex]];

            applyUpgrades(GameState.currentStats, GameState.boardCells[item]);
            GameState.menuSprites[0].setPalette(1);

            // Ownership 0 shows a locked text instead of the stat rows. Ownership 1 is buyable and
            // ownership 2 is owned, as the price and swatch branches below show.
            if (GameState.tileBuffer[item] == 0) {
                GameState.menuSprites[1].setPalette(0);
                GameState.drawTextBlock(GameState.wrapText(Resources.getString(408) + " " + GameState.menuTable[item][1], 1, Layout.wrapWidth), 1, Layout.infoX, Layout.infoY, 3);
            } else {
                int rowY = Layout.rowY;
                for (int row = 0; row < 4; row++) {
                    // With metric units, row 2 uses a different label.
                    if (GameState.useMetric && row == 2) {
                        GameState.drawLabelFlagged(Resources.getString(361) + ":", 0, Layout.labelX, rowY, 24, false);
                    } else {
                        GameState.drawLabelFlagged(Resources.getString(StatLabels.labelIds[row]) + ":", 0, Layout.labelX, rowY, 24, false);
                    }

                    int value = statValue(stats[row], row + 1, GameState.currentStats);
                    // Row 0 is a distance. Without metric units it is scaled by 1000/1609 with
                    // integer division, so 100 becomes 62.
                    if (row == 0) {
                        int unitId = 24;
                        int dist = value;
                        if (GameState.useMetric) {
                            unitId = 23;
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

            GameState.graphics.setColor(0xFFFFFF);
            GameState.drawPanel(Layout.statsX, Layout.infoTopY, Layout.statsW, Layout.statsH, 0, 0, 0, 0, 8974079, 0xFFFFFF, 0);
            GameState.sprites[45].drawFrame(GameState.graphics, GameState.menuTable[GameState.pageOrder[GameState.activeIndex]][4], Layout.iconX, Layout.iconY, 0);

            GameState.menuSprites[1].setPalette(1);
            if (GameState.tileBuffer[item] == 0) {
                GameState.drawImageLabel(377, 1, 120, Layout.buttonY, 17, false);
            } else {
                int statValue = GameState.menuTable[GameState.pageOrder[GameState.activeIndex]][3];
                GameState.drawTextBlock(GameState.wrapText(Resources.getString(statValue), 1, 240), 1, 120, Layout.buttonY, 17);
            }

            // Clearing the flag here means the block runs again only on a new change.
            GameState.dirtyFlags[GameState.activeIndex] = false;
            MenuScreens.restoreBuffer();
        }

        // The colour change is drawn every frame from the restored background, so its flag is
        // simply dropped.
        GameState.dirtyFlags[GameState.activeIndex + 1] = false;
        MenuScreens.drawBufferImage();

        // Soft key hints.
        showMessage(GameState.paused ? -1 : 2, (GameState.tileBuffer[item] != 0 && (GameState.currentSide[0] != (byte) GameState.pageOrder[GameState.activeIndex] || GameState.boardCells[GameState.currentSide[0]][0] != (byte) GameState.pageOrder[GameState.activeIndex + 1] || GameState.selectedIndex != 22)) ? 1 : -1, 0);

        // Left and right arrow buttons.
        drawArrowButton(false, Layout.arrowLeftX, Layout.arrowY + Layout.arrowH, !GameState.paused);
        drawArrowButton(true, Layout.arrowRightX, Layout.arrowY + Layout.arrowH, !GameState.paused);

        // Item sprite, shifted by the slide offset, with its overlay part.
        int sliderY = Layout.sliderY + GameState.scrollOffset;
        int cur = GameState.pageOrder[GameState.activeIndex];
        int sprite = GameState.menuTable[cur][2];
        int variant = 0;
        if (GameState.tileBuffer[cur] != 0) {
            variant = GameState.pageOrder[GameState.activeIndex + 1];
        }
        GameState.sprites[sprite].setPalette(variant);
        // The sprite is drawn only while its x stays within the 240-pixel screen width during a
        // slide.
        if (sliderY + Layout.barDx >= 0 && sliderY + Layout.barDx <= 240) {
            GameState.sprites[sprite].drawFrame(GameState.graphics, 0, sliderY + Layout.barDx, Layout.barY, 0);
        }
        // A positive value in stats column 5 marks an overlay part, drawn with the item's stored
        // overlay frame.
        if (GameState.menuTable[cur][5] > 0) {
            int w = GameState.sprites[sprite].offsetY(0, 0);
            int h = GameState.sprites[sprite].offsetX(0, 0);
            // The frame height is added to x and the width to y, so the overlay is placed from the
            // swapped dimensions.
            int cx = sliderY + Layout.barDx + h;
            GameState.sprites[8].setPalette(GameState.boardCells[cur][1]);
            GameState.sprites[8].drawFrame(GameState.graphics, GameState.menuTable[cur][5], cx, Layout.barY + w, 0);
        }

        // Ease the slide offset back to zero.
        if (GameState.scrollOffset < 0) {
            // The offset moves 10 pixels per frame toward zero and is clamped so it never
            // overshoots. For example, -25 becomes -15, then -5, then 0.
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

        // The price and swatches are drawn only once the slide has finished.
        if (GameState.scrollOffset == 0) {
            if (GameState.tileBuffer[GameState.pageOrder[GameState.activeIndex]] == 1) {
                // The price is visible for 10 of every 15 frames, which makes it blink. It is
                // hidden while the buy question is open.
                if (GameState.frameCounter % 15 < 10 && !GameState.paused) {
                    // Blinking price with a drop shadow.
                    GameState.menuSprites[0].setPalette(4);
                    // The price is drawn first in paint 4, offset by one pixel, and then in paint
                    // 1 on top to give a shadow.
                    GameState.drawLabel("$ " + GameState.menuTable[GameState.pageOrder[GameState.activeIndex]][7], 0, Layout.coinX + 1, Layout.coinY + 1, 17);
                    GameState.menuSprites[0].setPalette(1);
                    GameState.drawLabel("$ " + GameState.menuTable[GameState.pageOrder[GameState.activeIndex]][7], 0, Layout.coinX, Layout.coinY, 17);

                    GameState.menuSprites[0].setPalette(4);
                    GameState.drawImageLabel(449, 0, Layout.coinShadowX + 1, Layout.coinShadowY + 1, 17, false);
                    GameState.menuSprites[0].setPalette(1);
                    GameState.drawImageLabel(449, 0, Layout.coinShadowX, Layout.coinShadowY, 17, false);
                }
            } else if (GameState.tileBuffer[item] != 0) {
                // Colour swatches; the selected one gets a black border.
                int y = Layout.swatchY;
                for (int i = 0; i < GameState.optionTables[GameState.pageOrder[GameState.activeIndex]].length; i++) {
                    // The selected swatch gets a black square 2 pixels larger on each side. The
                    // white square drawn after it is 1 pixel larger, which leaves a 1-pixel black
                    // ring.
                    if (i == GameState.pageOrder[GameState.activeIndex + 1]) {
                        GameState.graphics.setColor(0);
                        GameState.graphics.fillRect(Layout.swatchX - 2, y - 2, Layout.swatchSize + 4, Layout.swatchSize + 4);
                    }
                    GameState.graphics.setColor(0xFFFFFF);
                    GameState.graphics.fillRect(Layout.swatchX - 1, y - 1, Layout.swatchSize + 2, Layout.swatchSize + 2);
                    GameState.graphics.setColor(GameState.optionTables[GameState.pageOrder[GameState.activeIndex]][i]);
                    GameState.graphics.fillRect(Layout.swatchX, y, Layout.swatchSize, Layout.swatchSize);
                    y += Layout.swatchGap + 1;
                }
            }
        }

        if (GameState.paused) {
            int selected = GameState.pageOrder[GameState.activeIndex];
            int price = GameState.menuTable[selected][7];
            String question = Resources.getString(9);
            int questionMode = 0;
            // If the player cannot afford the item, the question text changes and questionMode 1
            // is used. Only an answer of 1 completes a purchase.
            if (GameState.money < price) {
                question = GameState.wrapText(Resources.getString(14), 0, Layout.msgY);
                questionMode = 1;
            }
            int answer;
            if ((answer = MenuScreens.showDialog(question, questionMode, Layout.msgX, Layout.msgY, Layout.msgW)) == 1) {
                try {
                    // Ownership becomes 2 and the item is equipped with its current colour before
                    // the money moves. The state is then saved.
                    GameState.tileBuffer[selected] = 2;
                    // The byte casts match the byte arrays that hold the equipped item and colour.
                    GameState.currentSide[0] = (byte) GameState.pageOrder[GameState.activeIndex];
                    GameState.boardCells[GameState.pageOrder[GameState.activeIndex]][0] = (byte) GameState.pageOrder[GameState.activeIndex + 1];
                    GameState.money -= price;
                    GameState.moneySpent += price;
                    GameState.saveState();
                    GameState.pendingApply = true;
                } catch (Exception e) {
                }
            }
            if (GameState.money >= price) {
                GameState.menuSprites[0].setPalette(2);
                GameState.drawLabel(formatMoney(price), 0, Layout.moneyX, Layout.coinTextY, 17);
            }
        } else {
            // The confirm hint and action are offered only for owned items when the item or colour
            // differs from what is equipped, or when the screen was not reached with key 22.
            if (MenuScreens.processKeyState(GameState.activeIndex, GameState.menuTable.length, 13, 14, true, GameState.tileBuffer[item] != 0 && (GameState.currentSide[0] != (byte) GameState.pageOrder[GameState.activeIndex]
                    || GameState.boardCells[GameState.currentSide[0]][0] != (byte) GameState.pageOrder[GameState.activeIndex + 1]
                    || GameState.selectedIndex != 22))) {

                // Confirming a buyable item opens the buy question. Confirming an owned item
                // equips it, saves, and leaves.
                if (GameState.tileBuffer[GameState.pageOrder[GameState.activeIndex]] == 1) {
                    GameState.paused = true;
                    GameState.cursorY = 1;
                } else {
                    try {
                        GameState.currentSide[0] = (byte) GameState.pageOrder[GameState.activeIndex];
                        GameState.boardCells[GameState.pageOrder[GameState.activeIndex]][0] = (byte) GameState.pageOrder[GameState.activeIndex + 1];
                        GameState.saveState();
                        MenuScreens.openMenuItem(0);
                    } catch (Exception e) {
                    }
                }
            } else if (GameState.scrollOffset == 0 && GameState.tileBuffer[GameState.pageOrder[GameState.activeIndex]] == 2
                    && MenuScreens.processKeyState(GameState.activeIndex + 1, GameState.optionTables[GameState.pageOrder[GameState.activeIndex]].length, 11, 12, true, (GameState.currentSide[0] != (byte) GameState.pageOrder[GameState.activeIndex]
                    || GameState.boardCells[GameState.currentSide[0]][0] != (byte) GameState.pageOrder[GameState.activeIndex + 1])
                    && GameState.selectedIndex == 22)) {

                GameState.boardCells[GameState.pageOrder[GameState.activeIndex]][0] = (byte) GameState.pageOrder[GameState.activeIndex + 1];
                GameState.saveState();
            }

            // The slide direction follows the key that changed the item: keys 13 and 5 slide one
            // way, keys 14 and 7 the other. The colour index is then reset to the new item's
            // stored colour.
            if (GameState.dirtyFlags[GameState.activeIndex]) {
                if (GameState.keyState[13] == 1 || GameState.keyState[5] == 1) {
                    GameState.scrollOffset = -Layout.scrollStep;
                } else if (GameState.keyState[14] == 1 || GameState.keyState[7] == 1) {
                    GameState.scrollOffset = Layout.scrollStep;
                }
                GameState.pageOrder[GameState.activeIndex + 1] = GameState.boardCells[GameState.pageOrder[GameState.activeIndex]][0];
            }

            // Loaded slots for the item are cleared on any change. Only a colour change reloads
            // them here; an item change reloads on the next redraw.
            if (GameState.dirtyFlags[GameState.activeIndex] || GameState.dirtyFlags[GameState.activeIndex + 1]) {
                MenuScreens.clearSlots(item);
                if (GameState.dirtyFlags[GameState.activeIndex + 1]) {
                    MenuScreens.checkSlot(item, GameState.pageOrder[GameState.activeIndex + 1]);
                }
            }
            // Key 19 backs out. The slots are cleared first so nothing stays loaded after leaving.
            if (GameState.keyState[19] == 1) {
                MenuScreens.clearSlots(item);
                if (GameState.hasSound) {
                    GameState.tryLockSlot(15, 0, 1);
                }
                MenuScreens.goBack();
            }
        }
    }

    /*
     * Formats an amount with a dollar sign, grouping thousands with periods.
     */
    public static String formatMoney(int amount) {
        String neg = amount < 0 ? "-" : "";
        int abs = Math.abs(amount);
        String digits = "";
        // Digits are collected from the right. A period goes in front of each completed group of
        // three, except at the leading digit. For example, 12345 gives "$12.345".
        for (int r2 = abs, r3 = 0;; r3++) {
            // The last digit left is written directly, so 0 gives "$0".
            if (r2 <= 9) {
                return neg + "$" + r2 + digits;
            }
            int r4 = r2 % 10;
            if (digits.length() >= 3) {
                digits = r4 + (r3 % 3 == 0 && r2 != abs ? "." : "") + digits;
            } else {
                digits = r4 + digits;
            }
            r2 /= 10;
        }
    }

    /*
     * Scrolling list of menu entries.
     */
    private static void runItemListScreen() {
        int listX = Layout.listX;
        int listY = Layout.listY;

        // The placeholder item counts as no selection.
        if (GameState.pendingDialog != null && GameState.pendingDialog.equals(GameState.noneItem)) {
            GameState.pendingDialog = null;
        }

        // Choose the base menu list based on device support.
        int[] list;
        // Which list is used depends on the touch and extended device support. The same branches
        // pick the side value below.
        if (PlatformSupport.hasNewGames() && PlatformSupport.hasGameList()) {
            list = GameState.fullList;
        } else if (PlatformSupport.hasGameList()) {
            list = GameState.partialList;
        } else {
            list = GameState.basicList;
        }

        // Entry 293 becomes 294 while there is progress, and back otherwise.
        if (GameState.totalStars() > 0) {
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

        if (GameState.busy || GameState.inactive) {
            GameState.showOverlay = false;
            GameState.showHint = false;
            // A reset keeps the scroll position. A plain redraw starts from the top.
            if (!GameState.busy) {
                GameState.mapWidth = 0;
            }
            // At most 6 rows are visible at once.
            if (list.length > 6) {
                GameState.mapHeight = 6;
            } else {
                GameState.mapHeight = list.length;
            }

            int side;
            if (PlatformSupport.hasNewGames() && PlatformSupport.hasGameList()) {
                side = 26;
            } else if (PlatformSupport.hasGameList()) {
                side = 0;
            } else {
                side = 25;
            }
            MenuScreens.resetMenuTo(side);

            GameState.selectY = listY + (GameState.pageOrder[0] - GameState.mapWidth) * Layout.rowSpacing2;
            GameState.fadeStep = 0;
            MenuScreens.swapBuffers();
            GameLoop.setClipRect(0, 0, 240, 320);
            MenuScreens.drawGameHud(true, true);
            MenuScreens.drawOverlay();

            GameState.drawPanel(Layout.panelX, Layout.panelY + Layout.panelPad, Layout.panelW, Layout.panelH, Layout.panelInnerX, Layout.panelInnerY + Layout.panelPad, Layout.panelInnerW, Layout.panelInnerH, 0, 294843, 8974079);
            GameState.drawTitleBar(Layout.originX, Layout.originY);
            GameState.drawButtons(null, Resources.getString(1));
            MenuScreens.restoreBuffer();

            GameState.menuSprites[1].setPalette(1);
            // Entries 301 and 304 use colour mode 0. Entry 301 also sets where the highlight image
            // goes.
            for (int curr = GameState.mapWidth; curr < GameState.mapWidth + GameState.mapHeight; curr++) {
                int y = listY + (curr - GameState.mapWidth) * Layout.rowSpacing2;
                if (list[curr] == 301 || list[curr] == 304) {
                    GameState.menuSprites[1].paletteIndex = 0;
                } else {
                    GameState.menuSprites[1].paletteIndex = 1;
                }
                GameState.drawImageLabel(list[curr], 1, listX, y, 6, false);
                if (list[curr] == 301) {
                    GameState.highlightX = 2;
                    GameState.highlightY = y + Layout.highlightOffset;
                }
            }

            GameState.dirtyFlags[GameState.activeIndex] = true;
            GameLoop.setClipRect(0, 0, 240, 320);
            MenuScreens.drawBufferImage();
        }

        if (GameState.dirtyFlags[GameState.activeIndex]) {
            GameState.selectY = listY + (GameState.pageOrder[0] - GameState.mapWidth) * Layout.rowSpacing2;
            if (!GameState.inactive) {
                GameLoop.setClipRect(Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH);
                MenuScreens.drawBufferImage();
                GameLoop.setClipRect(0, 0, 240, 320);
            }
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(Layout.selRectX, GameState.selectY + Layout.selRectY, Layout.selRectW, Layout.selRectH);
            // The origin is set again under a narrow clip when the selection is at or past the
            // last visible row.
            if (GameState.pageOrder[GameState.activeIndex] >= GameState.mapHeight - 1) {
                GameLoop.setClipRect(Layout.clipX, Layout.clipY, Layout.clipW, Layout.clipH);
                GameState.drawTitleBar(Layout.originX, Layout.originY);
                GameLoop.setClipRect(0, 0, 240, 320);
            }

            for (int curr = GameState.mapWidth; curr < GameState.mapWidth + GameState.mapHeight; curr++) {
                int y = listY + (curr - GameState.mapWidth) * Layout.rowSpacing2;
                GameState.menuSprites[1].setPalette(1);
                if (list[curr] == 301 || list[curr] == 304) {
                    GameState.menuSprites[1].paletteIndex = 0;
                }
                if (curr == GameState.pageOrder[0]) {
                    GameState.menuSprites[1].paletteIndex = 0;
                }
                GameState.drawImageLabel(list[curr], 1, listX, y, 6, false);
                if (list[curr] == 295) {
                    // Entry 295 shows half the total score as a percentage.
                    GameState.drawLabelFlagged(GameState.totalStars() / 2 + "%", 1, listX + Layout.countX, y, 10, false);
                }
                if (list[curr] == 301) {
                    GameState.highlightX = 2;
                    GameState.highlightY = y + Layout.highlightOffset;
                }
            }
            GameState.dirtyFlags[GameState.activeIndex] = false;
        }

        if (PlatformSupport.hasGameList()) {
            GameLoop.setClipRect(GameState.highlightX, GameState.highlightY, GameState.bitmap.getWidth(), GameState.bitmap.getHeight());
            MenuScreens.drawBufferImage();
            if (list[GameState.pageOrder[GameState.activeIndex]] == 301 || list[GameState.pageOrder[GameState.activeIndex]] == 304) {
                GameState.graphics.setColor(0xFFFFFF);
                GameState.graphics.fillRect(Layout.selRectX, GameState.selectY + Layout.selRectY, Layout.selRectW, Layout.selRectH);
            }
            GameLoop.setClipRect(0, 0, 240, 320);

            if (GameState.showImage) {
                PlatformSupport.drawImage(GameState.graphics, GameState.bitmap, GameState.highlightX, GameState.highlightY, 0);
            }

            // Any up or down key erases the highlight image so it does not remain at the old row.
            if (GameState.keyState[11] == 1 || GameState.keyState[3] == 1 || GameState.keyState[12] == 1
                    || GameState.keyState[9] == 1) {
                GameLoop.setClipRect(GameState.highlightX, GameState.highlightY, GameState.bitmap.getWidth(), GameState.bitmap.getHeight());
                MenuScreens.drawBufferImage();
                GameLoop.setClipRect(0, 0, 240, 320);
            }
        }

        // The pulse runs 3, 2, 1, 0, 1, 2 over six frames, so the scroll arrows bob up to 3
        // pixels.
        int pulse = GameState.frameCounter % 6 - 3;
        pulse = pulse > 0 ? pulse : -pulse;

        GameLoop.setClipRect(Layout.upClipX, Layout.upClipY, Layout.upClipW, Layout.upClipH);
        MenuScreens.drawBufferImage();
        GameState.sprites[44].drawFrame(GameState.graphics, 10, Layout.scrollArrowX, Layout.upArrowY - pulse, 2);

        GameLoop.setClipRect(Layout.downClipX, Layout.downClipY + 3, Layout.downClipW, Layout.downClipH);
        MenuScreens.drawBufferImage();
        GameState.sprites[44].drawFrame(GameState.graphics, 10, Layout.scrollArrowX, Layout.downArrowY + pulse, 0);

        GameLoop.setClipRect(0, 0, 240, 320);

        // Confirming an entry navigates using its index in the list.
        if (GameState.checkHit(0, list.length, 11, 12, true)) {
            MenuScreens.openMenuItem(GameState.pageOrder[0]);
        }

        if (GameState.keyState[11] == 1 || GameState.keyState[3] == 1) {
            if (GameState.pageOrder[0] < GameState.mapWidth && GameState.mapWidth > 0) {
                GameState.mapWidth--;
            }
            // Wrapping from the top to the last entry scrolls so the last page is fully visible.
            if (GameState.pageOrder[0] == list.length - 1) {
                GameState.mapWidth = list.length - GameState.mapHeight;
                return;
            }
        } else if (GameState.keyState[12] == 1 || GameState.keyState[9] == 1) {
            if (GameState.pageOrder[0] >= GameState.mapWidth + GameState.mapHeight && GameState.mapWidth + GameState.mapHeight < list.length) {
                GameState.mapWidth++;
            }
            // Wrapping from the bottom to the first entry scrolls back to the top.
            if (GameState.pageOrder[0] == 0) {
                GameState.mapWidth = 0;
            }
        }
    }

    /*
     * Slot selection for the equipped item; the entry after the last slot leaves it.
     */
    private static void handleMenuInput() {
        if (GameState.inactive) {
            // Entering with key 22 starts at slot 0. Otherwise the previously saved slot is used
            // again.
            if (GameState.selectedIndex == 22) {
                GameState.pageOrder[GameState.activeIndex] = 0;
            } else {
                GameState.pageOrder[GameState.activeIndex] = GameState.savedIndex;
            }
            equipItem(GameState.currentSide[0]);
        }

        byte baseIdx = GameState.currentSide[0];
        drawMenuList(GameState.pageOrder[GameState.activeIndex]);

        showMessage(GameState.paused ? -1 : 2, 1, 0);
        drawArrowButton(false, Layout.arrowLeftX2, Layout.arrowY2, true);
        drawArrowButton(true, Layout.arrowRightX2, Layout.arrowY2, true);

        // There is one more entry than menu items. That extra last entry leaves through
        // navigate(1) and resets the saved slot.
        if (GameState.checkHit(GameState.activeIndex, GameState.menuIcons.length + 1, 13, 14, true)) {
            if (GameState.pageOrder[GameState.activeIndex] != GameState.menuIcons.length) {
                GameState.savedIndex = GameState.pageOrder[GameState.activeIndex];
                MenuScreens.openMenuItem(0);
            } else {
                GameState.savedIndex = 0;
                MenuScreens.openMenuItem(1);
            }
        }

        if (GameState.keyState[13] == 1 || GameState.keyState[5] == 1) {
            GameState.scrollSpeed = -Layout.speedStep;
            if (GameState.pageOrder[GameState.activeIndex] != GameState.menuIcons.length) {
                int r2 = GameState.pageOrder[GameState.activeIndex];
                // The slots wrap modulo 9. The neighbour is the next slot for keys 13 and 5, and
                // the previous slot (r2 + 8) for keys 14 and 7.
                int r3 = (r2 + 1) % 9;
                // When stats column 5 of the item is negative, slot 1 is skipped. Keys 13 and 5
                // move from 1 to 0 because 9 mod 9 is 0, and the other keys move from 1 to 2.
                if (GameState.menuTable[baseIdx][5] < 0 && r2 == 1) {
                    GameState.pageOrder[GameState.activeIndex] += 8;
                    GameState.pageOrder[GameState.activeIndex] %= 9;
                    r2 = GameState.pageOrder[GameState.activeIndex];
                }
                // The stored values of the new slot and its neighbour are copied into slotValues.
                GameState.slotValues[r2] = GameState.boardCells[baseIdx][r2];
                GameState.slotValues[r3] = GameState.boardCells[baseIdx][r3];
            }
        } else if (GameState.keyState[14] == 1 || GameState.keyState[7] == 1) {
            GameState.scrollSpeed = Layout.speedStep;
            if (GameState.pageOrder[GameState.activeIndex] != GameState.menuIcons.length) {
                int r2 = GameState.pageOrder[GameState.activeIndex];
                int r3 = (r2 + 8) % 9;
                if (GameState.menuTable[baseIdx][5] < 0 && r2 == 1) {
                    GameState.pageOrder[GameState.activeIndex] += 1;
                    GameState.pageOrder[GameState.activeIndex] %= 9;
                    r2 = GameState.pageOrder[GameState.activeIndex];
                }
                GameState.slotValues[r2] = GameState.boardCells[baseIdx][r2];
                GameState.slotValues[r3] = GameState.boardCells[baseIdx][r3];
            }
        }

        // The scroll speed eases toward zero by 10 per frame and is clamped at zero, in the same
        // way as the slide offset.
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
                GameState.tryLockSlot(15, 0, 1);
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
        for (int c = 2; c < parts.length && c < GameState.partData.length; c++) {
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
    static void equipItem(int car) {
        System.arraycopy(GameState.boardCells[car], 0, GameState.previewParts, 0, Math.min(GameState.boardCells[car].length, GameState.previewParts.length));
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
}
