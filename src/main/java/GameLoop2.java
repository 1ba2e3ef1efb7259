// Excerpt from a larger class. This part holds the parts screen drawing and its input
// handling, plus a helper that steps a clamped value. Members it uses from other parts:
//   static void showMessage(int i1, int i2, int i3)
//   private static void drawComparisonBar(int i1, int i2, int i3, int i4, int i5)
//   private static void drawMenuList(int i1)
//   public static String formatMoney(int i1)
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
      byte car = Game.selectedCar[0];
      int rowY = Layout.listTop;
      byte itemCount = Game.categoryItemCounts[Game.category];
      drawMenuList(Game.category);
      int statsY;
      int stat;
      int current;
      int preview;
      // The list and panel are drawn only when the screen is marked dirty or the selection is
      // being synced. The result is stored as a background that is restored every frame, so the
      // animated cursor and icons are drawn over a clean copy.
      if(Game.screenDirty[Game.screen] || Game.syncSelection) {
         if(Game.syncSelection) {
            // Syncing puts the cursor on the part currently installed in this category.
            Game.cursor[Game.screen] = Game.installedParts[car][Game.category];
         }

         Game.drawPanel(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
         int index;
         if(Game.category == 0) {
            int swatchX = Layout.swatchX;

            for(index = 0; index < Game.carColors[car].length; ++index) {
               if(index == Game.cursor[Game.screen]) {
                  Game.graphics.setColor(0);
                  Game.graphics.fillRect(swatchX - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
               }

               Game.graphics.setColor(Game.carColors[car][index]);
               Game.graphics.fillRect(swatchX, rowY, Layout.swatchWidth, Layout.swatchHeight);
               rowY += Layout.rowHeight;
            }
         } else if(Game.category == 1) {
            int swatchX = Layout.swatchX;

            for(index = 0; index < Palette.colors.length; ++index) {
               if(index == Game.cursor[Game.screen]) {
                  Game.graphics.setColor(0);
                  Game.graphics.fillRect(swatchX - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
               }

               Game.graphics.setColor(Palette.colors[index]);
               Game.graphics.fillRect(swatchX, rowY, Layout.swatchWidth, Layout.swatchHeight);
               rowY += Layout.rowHeight;
            }
         } else {
            for(index = 0; index < itemCount; ++index) {
               Game.fonts[0].setPalette(1);
               if(index == 0) {
                  Game.drawText(Resources.getString(392), 0, Layout.labelX, rowY, 20);
               } else if(Game.category != 1) {
                  Game.drawText(Resources.getString(Game.partNameIds[Game.category][index]), 0, Layout.labelX, rowY, 20);
               } else {
                  Game.drawText(new StringBuffer().append(Resources.getString(Game.partNameIds[Game.category][index])).append(" ").append(index).toString(), 0, Layout.labelX, rowY, 20);
               }

               if(Game.partStates[Game.category][index][Game.selectedCar[0]] == 1) {
                  String price = formatMoney(Game.partData[Game.category][index][0] * 1000);
                  Game.drawText(price, 0, Layout.priceColumnX, rowY, 24);
               }

               rowY += Layout.rowHeight;
            }
         }

         // The background must be stored before any per-frame drawing, or the blinking icons would
         // be baked into it.
         MenuScreens.restoreBuffer();
         Game.screenDirty[Game.screen] = false;
      }

      MenuScreens.drawBufferImage();
      showMessage(Game.buyDialogOpen?-1:2, Game.partStates[Game.category][Game.cursor[Game.screen]][Game.selectedCar[0]] != 0 && Game.cursor[Game.screen] != Game.installedParts[car][Game.category]?1:-1, 0);
      short[] baseStats = Game.carBaseStats[Game.selectedCar[0]];
      // Both stat sets are recomputed every frame, so the bars follow the previewed part while the
      // installed parts stay unchanged.
      Tuning.compute(Game.previewStats, Game.previewParts);
      Tuning.compute(Game.currentStats, Game.installedParts[Game.selectedCar[0]]);
      statsY = Layout.statsTop;

      for(stat = 0; stat < 4; ++stat) {
         Game.fonts[0].setPalette(1);
         current = Tuning.apply(baseStats[stat], stat + 1, Game.currentStats);
         preview = Tuning.apply(baseStats[stat], stat + 1, Game.previewStats);
         drawComparisonBar(current, preview, stat, Layout.statBarX, statsY + 1 - 1);
         int textX = Layout.statTextX;
         if(stat == 0) {
            int unitId;
            if(Game.metricUnits) {
               unitId = 23;
            } else {
               unitId = 24;
            }

            // shown in miles when metric units are off
            int shown;
            if(Game.metricUnits) {
               shown = preview;
            } else {
               // Converts using 1609 metres per mile with integer truncation. For example, 200
               // becomes 200000 / 1609 = 124.
               shown = preview * 1000 / 1609;
            }

            Game.drawText(new StringBuffer().append(shown).append(" ").append(Resources.getString(unitId)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               // The value is drawn again in a colour that shows whether the previewed part raises
               // or lowers it.
               Game.fonts[0].setPalette(current < preview?3:4);
               Game.drawText(new StringBuffer().append(shown).append("").toString(), 0, textX, statsY, 20, false);
            }
         } else if(stat == 2) {
            String value;
            // The value is held in tenths. For example, 57 is shown as "5.7".
            value = new StringBuffer().append(preview / 10).append(".").append(preview % 10).toString();
            Game.drawText(new StringBuffer().append(value).append(" ").append(Resources.getString(stat + 24)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               // The colours are swapped compared with the other stats, so a lower value here gets
               // the colour a higher value gets elsewhere.
               Game.fonts[0].setPalette(current < preview?4:3);
               Game.drawText(value, 0, textX, statsY, 20, false);
            }
         } else if(stat == 1) {
            String value = Numbers.format(Numbers.convert(preview)).toString();
            Game.drawText(new StringBuffer().append(value).append(" ").append(Resources.getString(28)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               Game.fonts[0].setPalette(current < preview?3:4);
               Game.drawText(new StringBuffer().append(value).append("").toString(), 0, textX, statsY, 20, false);
            }
         } else {
            Game.drawText(new StringBuffer().append(preview).append(" ").append(Resources.getString(stat + 24)).toString(), 0, textX, statsY, 20, false);
            if(current != preview) {
               Game.fonts[0].setPalette(current < preview?3:4);
               Game.drawText(new StringBuffer().append(preview).append("").toString(), 0, textX, statsY, 20, false);
            }
         }

         statsY += Layout.statRowHeight;
      }

      if(Game.buyDialogOpen) {
         String message = "";
         int dialogStyle = 1;
         int item = Game.cursor[Game.screen];
         // Stored prices are in thousands. For example, 12 is charged as 12000.
         int price = Game.partData[Game.category][item][0] * 1000;
         // Only parts in state 1 can be bought. For any other state the message stays empty and
         // the dialog uses style 1.
         if(Game.partStates[Game.category][item][Game.selectedCar[0]] == 1) {
            // When the player cannot afford the part, the dialog uses style 1 and the purchase
            // price is not drawn.
            if(Game.money < price) {
               dialogStyle = 1;
               message = Resources.getString(14);
            } else {
               dialogStyle = 0;
               message = Resources.getString(9);
            }
         }

         int answer = MenuScreens.showDialog(message, dialogStyle, Layout.dialogX, Layout.dialogY + 4, Layout.dialogWidth);
         if(dialogStyle == 0) {
            Game.fonts[0].setPalette(2);
            Game.drawText(formatMoney(price), 0, Layout.dialogPriceX, Layout.dialogPriceY + 2, 17, false);
         }

         if(answer == 1) {
            try {
               // State 2 marks the part as owned for this car. The screen is then flagged dirty so
               // the list is redrawn without its price.
               Game.partStates[Game.category][item][Game.selectedCar[0]] = 2;
               Game.installedParts[car][Game.category] = (byte)Game.cursor[Game.screen];
               Game.money -= price;
               Game.moneySpent += price;
               Tuning.commit();
               Game.screenDirty[Game.screen] = true;
               Game.purchaseMade = true;
               if(Game.soundOn) {
                  Game.playSound(24, 0, 1);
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
            if(Game.cursor[Game.screen] == row) {
               // The cursor moves 2 pixels left for 5 frames out of every 10.
               int bob = Game.frameCounter % 10 < 5?0:-2;
               Game.sprites[44].drawFrame(Game.graphics, 7, Layout.cursorX + bob, rowTop, 0);
            }

            // Row 0 and the two colour categories never show lock or purchasable icons.
            if(row > 0 && Game.category > 1) {
               if(Game.partStates[Game.category][row][Game.selectedCar[0]] == 0) {
                  Game.sprites[30].drawFrame(Game.graphics, 18, Layout.lockIconX, rowTop + Layout.lockIconOffsetY, 0);
               } else if(Game.partStates[Game.category][row][Game.selectedCar[0]] == 1 && Game.frameCounter % 10 < 5) {
                  Game.sprites[30].drawFrame(Game.graphics, 22, Layout.lockIconX, rowTop, 0);
               }
            }
         }

         boolean selected = MenuScreens.processKeyState(Game.screen, Game.category == 0?Game.carColors[car].length:(int)Game.categoryItemCounts[Game.category], 11, 12, true, Game.partStates[Game.category][Game.cursor[Game.screen]][Game.selectedCar[0]] != 0 && Game.cursor[Game.screen] != Game.installedParts[car][Game.category], false);
         if(selected) {
            // Selecting a priced part opens the purchase dialog instead of installing it. Row 0
            // and category 0 always skip the dialog.
            if(Game.category != 0 && Game.cursor[Game.screen] > 0 && Game.partStates[Game.category][Game.cursor[Game.screen]][Game.selectedCar[0]] == 1) {
               Game.buyDialogOpen = true;
               Game.dialogStep = 1;
            } else if(Game.partStates[Game.category][Game.cursor[Game.screen]][Game.selectedCar[0]] != 0) {
               Game.installedParts[car][Game.category] = (byte)Game.cursor[Game.screen];
               if(Game.soundOn) {
                  Game.playSound(24, 0, 1);
               }
               MenuScreens.openMenuItem(0);
               Tuning.commit();
            }
         }

         // The preview follows the cursor only on the frame one of these keys is first pressed.
         if(Game.keys[11] == 1 || Game.keys[3] == 1 || Game.keys[12] == 1 || Game.keys[9] == 1) {
            Game.previewParts[Game.category] = (byte)Game.cursor[Game.screen];
         }

         if(Game.keys[19] == 1) {
            // Going back resets the cursor to the installed part, so a previewed but unbought part
            // is not left selected.
            Game.cursor[Game.screen] = Game.installedParts[car][Game.category];
            if(Game.soundOn) {
               Game.playSound(15, 0, 1);
            }

            MenuScreens.goBack();
         }
      }

   }
}
