public final class GameLoop2 {

    /*
     * Purchase / equip screen. Shows the item stats, the colour swatches,
     * the price and lets the player buy or apply the selected item.
     */
    private static void runPurchaseScreen() {
        // The panel slot holds the item index and the next slot holds its colour index. Most of
        // the screen reads the pair selections[panel], selections[panel + 1].
        int item = Game.selections[Game.panel];
        // On first entry, leave buy mode and equip the last chosen item before anything is drawn.
        if (Game.needsRedraw) {
            Game.buyMode = false;
            Shop.equipItem(Game.lastSelection[0]);
        }

        // The static part is rebuilt only on entry, on a change of item, or one frame after a
        // purchase. Otherwise the saved background is restored below.
        if (Game.needsRedraw || Game.dirty[Game.panel] || Game.pendingApply) {
            // A purchase sets pendingApply, so the next frame redraws the now-owned item with its
            // stats and swatches.
            if (Game.pendingApply) {
                Game.pendingApply = false;
            }
            // Start on the last chosen item with its stored colour. The slide offset is zeroed so
            // the sprite appears in place.
            if (Game.needsRedraw) {
                Game.selections[Game.panel] = Game.lastSelection[0];
                Game.selections[Game.panel + 1] = Game.equipped[Game.selections[Game.panel]][0];
                Game.scrollOffset = 0;
                item = Game.selections[Game.panel];
            }

            // Items the player does not own always show colour frame 0, whatever colour index is
            // selected.
            int frame = 0;
            if (Game.ownership[Game.selections[Game.panel]] != 0) {
                frame = Game.selections[Game.panel + 1];
            }
            MenuScreens.checkSlot(item, frame);
            MenuScreens.swapBuffers();

            // After the first draw only the area below infoTopY changes, so the clip is narrowed
            // to that area.
            if (!Game.needsRedraw) {
                Display.setClipRect(0, Layout.infoTopY, 240, 320 - Layout.infoTopY);
            } else {
                Display.setClipRect(0, 0, 240, 320);
            }

            String iconPrefix;
            // The header text depends on how the screen was reached.
            if (Game.lastKey == 62) {
                iconPrefix = Resources.getString(310);
            } else {
                iconPrefix = Resources.getString(307);
            }
            MenuScreens.drawScreenFrame(Game.graphics, iconPrefix, 5, true, true);

            Display.setClipRect(0, 0, 240, 320);
            Game.drawFrame(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH, Layout.frameA, Layout.frameB, Layout.frameC, Layout.frameD, 294843, 294843, 8974079);
            short[] stats = Game.shortValues[Game.selections[Game.panel]];

            Shop.drawStats(Game.levelNum, Game.equipped[item]);
            Game.textPaints[0].setPalette(1);

            // Ownership 0 shows a locked text instead of the stat rows. Ownership 1 is buyable and
            // ownership 2 is owned, as the price and swatch branches below show.
            if (Game.ownership[item] == 0) {
                Game.textPaints[1].setPalette(0);
                Game.drawInfoText(Game.wrapText(Resources.getString(408) + " " + Game.stats[item][1], 1, Layout.wrapWidth), 1, Layout.infoX, Layout.infoY, 3);
            } else {
                int rowY = Layout.rowY;
                for (int row = 0; row < 4; row++) {
                    // With metric units, row 2 uses a different label.
                    if (Game.metricUnits && row == 2) {
                        Game.drawText(Resources.getString(361) + ":", 0, Layout.labelX, rowY, 24, false);
                    } else {
                        Game.drawText(Resources.getString(StatLabels.labelIds[row]) + ":", 0, Layout.labelX, rowY, 24, false);
                    }

                    int value = Shop.computeStat(stats[row], row + 1, Game.levelNum);
                    // Row 0 is a distance. Without metric units it is scaled by 1000/1609 with
                    // integer division, so 100 becomes 62.
                    if (row == 0) {
                        int unitId = 24;
                        int dist = value;
                        if (Game.metricUnits) {
                            unitId = 23;
                        } else {
                            dist = value * 1000 / 1609;
                        }
                        Game.drawText(dist + " " + Resources.getString(unitId), 0, Layout.valueX, rowY, 20, false);
                    } else if (row == 2) {
                        String text = "" + value / 10 + "." + value % 10;
                        Game.drawText(text + " " + Resources.getString(row + 24), 0, Layout.valueX, rowY, 20, false);
                    } else if (row == 1) {
                        String text = FixedPoint.format(FixedPoint.toFixed(value)).toString();
                        Game.drawText(text + " " + Resources.getString(28), 0, Layout.valueX, rowY, 20, false);
                    } else {
                        Game.drawText(value + " " + Resources.getString(row + 24), 0, Layout.valueX, rowY, 20, false);
                    }
                    rowY += Layout.rowGap;
                }
            }

            Game.graphics.setColor(0xFFFFFF);
            Game.drawFrame(Layout.statsX, Layout.infoTopY, Layout.statsW, Layout.statsH, 0, 0, 0, 0, 8974079, 0xFFFFFF, 0);
            Game.sprites[45].drawFrame(Game.graphics, Game.stats[Game.selections[Game.panel]][4], Layout.iconX, Layout.iconY, 0);

            Game.textPaints[1].setPalette(1);
            if (Game.ownership[item] == 0) {
                Shop.drawLabel(377, 1, 120, Layout.buttonY, 17);
            } else {
                int statValue = Game.stats[Game.selections[Game.panel]][3];
                Shop.drawValue(Shop.padText(Resources.getString(statValue), 1, 240), 1, 120, Layout.buttonY, 17);
            }

            // Clearing the flag here means the block runs again only on a new change.
            Game.dirty[Game.panel] = false;
            MenuScreens.restoreBuffer();
        }

        // The colour change is drawn every frame from the restored background, so its flag is
        // simply dropped.
        Game.dirty[Game.panel + 1] = false;
        MenuScreens.drawBufferImage();

        // Soft key hints.
        showMessage(Game.buyMode ? -1 : 2, (Game.ownership[item] != 0 && (Game.lastSelection[0] != (byte) Game.selections[Game.panel] || Game.equipped[Game.lastSelection[0]][0] != (byte) Game.selections[Game.panel + 1] || Game.lastKey != 22)) ? 1 : -1, 0);

        // Left and right arrow buttons.
        drawArrowButton(false, Layout.arrowLeftX, Layout.arrowY + Layout.arrowH, !Game.buyMode);
        drawArrowButton(true, Layout.arrowRightX, Layout.arrowY + Layout.arrowH, !Game.buyMode);

        // Item sprite, shifted by the slide offset, with its overlay part.
        int sliderY = Layout.sliderY + Game.scrollOffset;
        int cur = Game.selections[Game.panel];
        int sprite = Game.stats[cur][2];
        int variant = 0;
        if (Game.ownership[cur] != 0) {
            variant = Game.selections[Game.panel + 1];
        }
        Game.sprites[sprite].setPalette(variant);
        // The sprite is drawn only while its x stays within the 240-pixel screen width during a
        // slide.
        if (sliderY + Layout.barDx >= 0 && sliderY + Layout.barDx <= 240) {
            Game.sprites[sprite].drawFrame(Game.graphics, 0, sliderY + Layout.barDx, Layout.barY, 0);
        }
        // A positive value in stats column 5 marks an overlay part, drawn with the item's stored
        // overlay frame.
        if (Game.stats[cur][5] > 0) {
            int w = Game.sprites[sprite].offsetY(0, 0);
            int h = Game.sprites[sprite].offsetX(0, 0);
            // The frame height is added to x and the width to y, so the overlay is placed from the
            // swapped dimensions.
            int cx = sliderY + Layout.barDx + h;
            Game.sprites[8].setPalette(Game.equipped[cur][1]);
            Game.sprites[8].drawFrame(Game.graphics, Game.stats[cur][5], cx, Layout.barY + w, 0);
        }

        // Ease the slide offset back to zero.
        if (Game.scrollOffset < 0) {
            // The offset moves 10 pixels per frame toward zero and is clamped so it never
            // overshoots. For example, -25 becomes -15, then -5, then 0.
            Game.scrollOffset += 10;
            if (Game.scrollOffset > 0) {
                Game.scrollOffset = 0;
            }
        } else if (Game.scrollOffset > 0) {
            Game.scrollOffset -= 10;
            if (Game.scrollOffset < 0) {
                Game.scrollOffset = 0;
            }
        }

        // The price and swatches are drawn only once the slide has finished.
        if (Game.scrollOffset == 0) {
            if (Game.ownership[Game.selections[Game.panel]] == 1) {
                // The price is visible for 10 of every 15 frames, which makes it blink. It is
                // hidden while the buy question is open.
                if (Game.frameCounter % 15 < 10 && !Game.buyMode) {
                    // Blinking price with a drop shadow.
                    Game.textPaints[0].setPalette(4);
                    // The price is drawn first in paint 4, offset by one pixel, and then in paint
                    // 1 on top to give a shadow.
                    Game.drawText("$ " + Game.stats[Game.selections[Game.panel]][7], 0, Layout.coinX + 1, Layout.coinY + 1, 17);
                    Game.textPaints[0].setPalette(1);
                    Game.drawText("$ " + Game.stats[Game.selections[Game.panel]][7], 0, Layout.coinX, Layout.coinY, 17);

                    Game.textPaints[0].setPalette(4);
                    Shop.drawLabel(449, 0, Layout.coinShadowX + 1, Layout.coinShadowY + 1, 17);
                    Game.textPaints[0].setPalette(1);
                    Shop.drawLabel(449, 0, Layout.coinShadowX, Layout.coinShadowY, 17);
                }
            } else if (Game.ownership[item] != 0) {
                // Colour swatches; the selected one gets a black border.
                int y = Layout.swatchY;
                for (int i = 0; i < Game.colors[Game.selections[Game.panel]].length; i++) {
                    // The selected swatch gets a black square 2 pixels larger on each side. The
                    // white square drawn after it is 1 pixel larger, which leaves a 1-pixel black
                    // ring.
                    if (i == Game.selections[Game.panel + 1]) {
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(Layout.swatchX - 2, y - 2, Layout.swatchSize + 4, Layout.swatchSize + 4);
                    }
                    Game.graphics.setColor(0xFFFFFF);
                    Game.graphics.fillRect(Layout.swatchX - 1, y - 1, Layout.swatchSize + 2, Layout.swatchSize + 2);
                    Game.graphics.setColor(Game.colors[Game.selections[Game.panel]][i]);
                    Game.graphics.fillRect(Layout.swatchX, y, Layout.swatchSize, Layout.swatchSize);
                    y += Layout.swatchGap + 1;
                }
            }
        }

        if (Game.buyMode) {
            int selected = Game.selections[Game.panel];
            int price = Game.stats[selected][7];
            String question = Resources.getString(9);
            int questionMode = 0;
            // If the player cannot afford the item, the question text changes and questionMode 1
            // is used. Only an answer of 1 completes a purchase.
            if (Game.money < price) {
                question = Game.wrapText(Resources.getString(14), 0, Layout.msgY);
                questionMode = 1;
            }
            int answer;
            if ((answer = MenuScreens.showDialog(question, questionMode, Layout.msgX, Layout.msgY, Layout.msgW)) == 1) {
                try {
                    // Ownership becomes 2 and the item is equipped with its current colour before
                    // the money moves. The state is then saved.
                    Game.ownership[selected] = 2;
                    // The byte casts match the byte arrays that hold the equipped item and colour.
                    Game.lastSelection[0] = (byte) Game.selections[Game.panel];
                    Game.equipped[Game.selections[Game.panel]][0] = (byte) Game.selections[Game.panel + 1];
                    Game.money -= price;
                    Game.spent += price;
                    Shop.saveState();
                    Game.pendingApply = true;
                } catch (Exception e) {
                }
            }
            if (Game.money >= price) {
                Game.textPaints[0].setPalette(2);
                Game.drawText(formatMoney(price), 0, Layout.moneyX, Layout.coinTextY, 17);
            }
        } else {
            // The confirm hint and action are offered only for owned items when the item or colour
            // differs from what is equipped, or when the screen was not reached with key 22.
            if (MenuScreens.processKeyState(Game.panel, Game.stats.length, 13, 14, true, Game.ownership[item] != 0 && (Game.lastSelection[0] != (byte) Game.selections[Game.panel]
                    || Game.equipped[Game.lastSelection[0]][0] != (byte) Game.selections[Game.panel + 1]
                    || Game.lastKey != 22), false)) {

                // Confirming a buyable item opens the buy question. Confirming an owned item
                // equips it, saves, and leaves.
                if (Game.ownership[Game.selections[Game.panel]] == 1) {
                    Game.buyMode = true;
                    Game.stage = 1;
                } else {
                    try {
                        Game.lastSelection[0] = (byte) Game.selections[Game.panel];
                        Game.equipped[Game.selections[Game.panel]][0] = (byte) Game.selections[Game.panel + 1];
                        Shop.saveState();
                        MenuScreens.openMenuItem(0);
                    } catch (Exception e) {
                    }
                }
            } else if (Game.scrollOffset == 0 && Game.ownership[Game.selections[Game.panel]] == 2
                    && MenuScreens.processKeyState(Game.panel + 1, Game.colors[Game.selections[Game.panel]].length, 11, 12, true, (Game.lastSelection[0] != (byte) Game.selections[Game.panel]
                    || Game.equipped[Game.lastSelection[0]][0] != (byte) Game.selections[Game.panel + 1])
                    && Game.lastKey == 22, false)) {

                Game.equipped[Game.selections[Game.panel]][0] = (byte) Game.selections[Game.panel + 1];
                Shop.saveState();
            }

            // The slide direction follows the key that changed the item: keys 13 and 5 slide one
            // way, keys 14 and 7 the other. The colour index is then reset to the new item's
            // stored colour.
            if (Game.dirty[Game.panel]) {
                if (Game.keyStates[13] == 1 || Game.keyStates[5] == 1) {
                    Game.scrollOffset = -Layout.scrollStep;
                } else if (Game.keyStates[14] == 1 || Game.keyStates[7] == 1) {
                    Game.scrollOffset = Layout.scrollStep;
                }
                Game.selections[Game.panel + 1] = Game.equipped[Game.selections[Game.panel]][0];
            }

            // Loaded slots for the item are cleared on any change. Only a colour change reloads
            // them here; an item change reloads on the next redraw.
            if (Game.dirty[Game.panel] || Game.dirty[Game.panel + 1]) {
                MenuScreens.clearSlots(item);
                if (Game.dirty[Game.panel + 1]) {
                    MenuScreens.checkSlot(item, Game.selections[Game.panel + 1]);
                }
            }
            // Key 19 backs out. The slots are cleared first so nothing stays loaded after leaving.
            if (Game.keyStates[19] == 1) {
                MenuScreens.clearSlots(item);
                if (Game.soundOn) {
                    Game.playSound(15, 0, 1);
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
        if (Game.selectedItem != null && Game.selectedItem.equals(Game.noneItem)) {
            Game.selectedItem = null;
        }

        // Choose the base menu list based on device support.
        int[] list;
        // Which list is used depends on the touch and extended device support. The same branches
        // pick the side value below.
        if (Device.hasTouch() && Device.hasExtended()) {
            list = Game.fullList;
        } else if (Device.hasExtended()) {
            list = Game.partialList;
        } else {
            list = Game.basicList;
        }

        // Entry 293 becomes 294 while there is progress, and back otherwise.
        if (Game.totalScore() > 0) {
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

        if (Game.resetRequested || Game.needsRedraw) {
            Game.showOverlay = false;
            Game.showHint = false;
            // A reset keeps the scroll position. A plain redraw starts from the top.
            if (!Game.resetRequested) {
                Game.topIndex = 0;
            }
            // At most 6 rows are visible at once.
            if (list.length > 6) {
                Game.visibleCount = 6;
            } else {
                Game.visibleCount = list.length;
            }

            int side;
            if (Device.hasTouch() && Device.hasExtended()) {
                side = 26;
            } else if (Device.hasExtended()) {
                side = 0;
            } else {
                side = 25;
            }
            MenuScreens.resetMenuTo(side);

            Game.selectY = listY + (Game.selections[0] - Game.topIndex) * Layout.rowSpacing2;
            Game.fadeStep = 0;
            MenuScreens.swapBuffers();
            Display.setClipRect(0, 0, 240, 320);
            MenuScreens.drawGameHud(true, true);
            MenuScreens.drawOverlay();

            Game.drawFrame(Layout.panelX, Layout.panelY + Layout.panelPad, Layout.panelW, Layout.panelH, Layout.panelInnerX, Layout.panelInnerY + Layout.panelPad, Layout.panelInnerW, Layout.panelInnerH, 0, 294843, 8974079);
            Game.setOrigin(Layout.originX, Layout.originY);
            Game.drawHeader(null, Resources.getString(1));
            MenuScreens.restoreBuffer();

            Game.textPaints[1].setPalette(1);
            // Entries 301 and 304 use colour mode 0. Entry 301 also sets where the highlight image
            // goes.
            for (int curr = Game.topIndex; curr < Game.topIndex + Game.visibleCount; curr++) {
                int y = listY + (curr - Game.topIndex) * Layout.rowSpacing2;
                if (list[curr] == 301 || list[curr] == 304) {
                    Game.textPaints[1].paletteIndex = 0;
                } else {
                    Game.textPaints[1].paletteIndex = 1;
                }
                Game.drawItem(list[curr], 1, listX, y, 6, false);
                if (list[curr] == 301) {
                    Game.highlightX = 2;
                    Game.highlightY = y + Layout.highlightOffset;
                }
            }

            Game.dirty[Game.panel] = true;
            Display.setClipRect(0, 0, 240, 320);
            MenuScreens.drawBufferImage();
        }

        if (Game.dirty[Game.panel]) {
            Game.selectY = listY + (Game.selections[0] - Game.topIndex) * Layout.rowSpacing2;
            if (!Game.needsRedraw) {
                Display.setClipRect(Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH);
                MenuScreens.drawBufferImage();
                Display.setClipRect(0, 0, 240, 320);
            }
            Game.graphics.setColor(0xFFFFFF);
            Game.graphics.fillRect(Layout.selRectX, Game.selectY + Layout.selRectY, Layout.selRectW, Layout.selRectH);
            // The origin is set again under a narrow clip when the selection is at or past the
            // last visible row.
            if (Game.selections[Game.panel] >= Game.visibleCount - 1) {
                Display.setClipRect(Layout.clipX, Layout.clipY, Layout.clipW, Layout.clipH);
                Game.setOrigin(Layout.originX, Layout.originY);
                Display.setClipRect(0, 0, 240, 320);
            }

            for (int curr = Game.topIndex; curr < Game.topIndex + Game.visibleCount; curr++) {
                int y = listY + (curr - Game.topIndex) * Layout.rowSpacing2;
                Game.textPaints[1].setPalette(1);
                if (list[curr] == 301 || list[curr] == 304) {
                    Game.textPaints[1].paletteIndex = 0;
                }
                if (curr == Game.selections[0]) {
                    Game.textPaints[1].paletteIndex = 0;
                }
                Game.drawItem(list[curr], 1, listX, y, 6, false);
                if (list[curr] == 295) {
                    // Entry 295 shows half the total score as a percentage.
                    Game.drawText(Game.totalScore() / 2 + "%", 1, listX + Layout.countX, y, 10, false);
                }
                if (list[curr] == 301) {
                    Game.highlightX = 2;
                    Game.highlightY = y + Layout.highlightOffset;
                }
            }
            Game.dirty[Game.panel] = false;
        }

        if (Device.hasExtended()) {
            Display.setClipRect(Game.highlightX, Game.highlightY, Game.bitmap.getWidth(), Game.bitmap.getHeight());
            MenuScreens.drawBufferImage();
            if (list[Game.selections[Game.panel]] == 301 || list[Game.selections[Game.panel]] == 304) {
                Game.graphics.setColor(0xFFFFFF);
                Game.graphics.fillRect(Layout.selRectX, Game.selectY + Layout.selRectY, Layout.selRectW, Layout.selRectH);
            }
            Display.setClipRect(0, 0, 240, 320);

            if (Game.showImage) {
                Device.drawImage(Game.graphics, Game.bitmap, Game.highlightX, Game.highlightY, 0);
            }

            // Any up or down key erases the highlight image so it does not remain at the old row.
            if (Game.keyStates[11] == 1 || Game.keyStates[3] == 1 || Game.keyStates[12] == 1
                    || Game.keyStates[9] == 1) {
                Display.setClipRect(Game.highlightX, Game.highlightY, Game.bitmap.getWidth(), Game.bitmap.getHeight());
                MenuScreens.drawBufferImage();
                Display.setClipRect(0, 0, 240, 320);
            }
        }

        // The pulse runs 3, 2, 1, 0, 1, 2 over six frames, so the scroll arrows bob up to 3
        // pixels.
        int pulse = Game.frameCounter % 6 - 3;
        pulse = pulse > 0 ? pulse : -pulse;

        Display.setClipRect(Layout.upClipX, Layout.upClipY, Layout.upClipW, Layout.upClipH);
        MenuScreens.drawBufferImage();
        Game.sprites[44].drawFrame(Game.graphics, 10, Layout.scrollArrowX, Layout.upArrowY - pulse, 2);

        Display.setClipRect(Layout.downClipX, Layout.downClipY + 3, Layout.downClipW, Layout.downClipH);
        MenuScreens.drawBufferImage();
        Game.sprites[44].drawFrame(Game.graphics, 10, Layout.scrollArrowX, Layout.downArrowY + pulse, 0);

        Display.setClipRect(0, 0, 240, 320);

        // Confirming an entry navigates using its index in the list.
        if (Game.scrollList(0, list.length, 11, 12, true)) {
            MenuScreens.openMenuItem(Game.selections[0]);
        }

        if (Game.keyStates[11] == 1 || Game.keyStates[3] == 1) {
            if (Game.selections[0] < Game.topIndex && Game.topIndex > 0) {
                Game.topIndex--;
            }
            // Wrapping from the top to the last entry scrolls so the last page is fully visible.
            if (Game.selections[0] == list.length - 1) {
                Game.topIndex = list.length - Game.visibleCount;
                return;
            }
        } else if (Game.keyStates[12] == 1 || Game.keyStates[9] == 1) {
            if (Game.selections[0] >= Game.topIndex + Game.visibleCount && Game.topIndex + Game.visibleCount < list.length) {
                Game.topIndex++;
            }
            // Wrapping from the bottom to the first entry scrolls back to the top.
            if (Game.selections[0] == 0) {
                Game.topIndex = 0;
            }
        }
    }

    /*
     * Slot selection for the equipped item; the entry after the last slot leaves it.
     */
    private static void handleMenuInput() {
        if (Game.needsRedraw) {
            // Entering with key 22 starts at slot 0. Otherwise the previously saved slot is used
            // again.
            if (Game.lastKey == 22) {
                Game.selections[Game.panel] = 0;
            } else {
                Game.selections[Game.panel] = Game.savedIndex;
            }
            Shop.equipItem(Game.lastSelection[0]);
        }

        byte baseIdx = Game.lastSelection[0];
        drawSlots(Game.selections[Game.panel]);

        showMessage(Game.buyMode ? -1 : 2, 1, 0);
        drawArrowButton(false, Layout.arrowLeftX2, Layout.arrowY2, true);
        drawArrowButton(true, Layout.arrowRightX2, Layout.arrowY2, true);

        // There is one more entry than menu items. That extra last entry leaves through
        // navigate(1) and resets the saved slot.
        if (Game.scrollList(Game.panel, Game.menuItems.length + 1, 13, 14, true)) {
            if (Game.selections[Game.panel] != Game.menuItems.length) {
                Game.savedIndex = Game.selections[Game.panel];
                MenuScreens.openMenuItem(0);
            } else {
                Game.savedIndex = 0;
                MenuScreens.openMenuItem(1);
            }
        }

        if (Game.keyStates[13] == 1 || Game.keyStates[5] == 1) {
            Game.scrollSpeed = -Layout.speedStep;
            if (Game.selections[Game.panel] != Game.menuItems.length) {
                int r2 = Game.selections[Game.panel];
                // The slots wrap modulo 9. The neighbour is the next slot for keys 13 and 5, and
                // the previous slot (r2 + 8) for keys 14 and 7.
                int r3 = (r2 + 1) % 9;
                // When stats column 5 of the item is negative, slot 1 is skipped. Keys 13 and 5
                // move from 1 to 0 because 9 mod 9 is 0, and the other keys move from 1 to 2.
                if (Game.stats[baseIdx][5] < 0 && r2 == 1) {
                    Game.selections[Game.panel] += 8;
                    Game.selections[Game.panel] %= 9;
                    r2 = Game.selections[Game.panel];
                }
                // The stored values of the new slot and its neighbour are copied into slotValues.
                Game.slotValues[r2] = Game.equipped[baseIdx][r2];
                Game.slotValues[r3] = Game.equipped[baseIdx][r3];
            }
        } else if (Game.keyStates[14] == 1 || Game.keyStates[7] == 1) {
            Game.scrollSpeed = Layout.speedStep;
            if (Game.selections[Game.panel] != Game.menuItems.length) {
                int r2 = Game.selections[Game.panel];
                int r3 = (r2 + 8) % 9;
                if (Game.stats[baseIdx][5] < 0 && r2 == 1) {
                    Game.selections[Game.panel] += 1;
                    Game.selections[Game.panel] %= 9;
                    r2 = Game.selections[Game.panel];
                }
                Game.slotValues[r2] = Game.equipped[baseIdx][r2];
                Game.slotValues[r3] = Game.equipped[baseIdx][r3];
            }
        }

        // The scroll speed eases toward zero by 10 per frame and is clamped at zero, in the same
        // way as the slide offset.
        if (Game.scrollSpeed > 0) {
            Game.scrollSpeed -= 10;
            if (Game.scrollSpeed < 0) {
                Game.scrollSpeed = 0;
            }
        } else if (Game.scrollSpeed < 0) {
            Game.scrollSpeed += 10;
            if (Game.scrollSpeed > 0) {
                Game.scrollSpeed = 0;
            }
        }

        if (Game.keyStates[19] == 1) {
            if (Game.soundOn) {
                Game.playSound(15, 0, 1);
            }
            MenuScreens.goBack();
        }
    }
}
