/*
 * Draws and drives the game's menu screens, confirm dialogs and loading screens, and resets
 * per-race state, all through static fields of GameState. Menu navigation keeps a stack:
 * openMenuItem pushes currentMenu into menuStack at activeIndex and goBack pops it, and column 0
 * of each menu row names the screen passed to GameState.setState. A confirm dialog draws its
 * static part once into offscreen graphics between swapBuffers and restoreBuffer, blits it, and
 * then redraws only the buttons on frames where that slot's dirty flag is set. processKeyState
 * moves a slot's selectedRows entry on key presses and reports confirm, while toggleOption flips
 * the sound, music and unit settings. The loading screens share a wave bar whose step count
 * drawWaveBar stores in GameState.waveSegments.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static, and the class keeps no fields of its own, so every piece of state it
 * reads or writes lives in GameState.
 */
public final class MenuScreens {

    /**
     * Sends drawing to offscreenGraphics and keeps the screen graphics in savedGraphics. Calls
     * must alternate with restoreBuffer, because a second swap before a restore would overwrite
     * savedGraphics with the offscreen context and lose the screen one.
     */
    static void swapBuffers() {
        GameState.savedGraphics = GameState.graphics;
        GameState.graphics = GameState.offscreenGraphics;
    }

    /**
     * Follows the item's link in the current menu's row. Column item + 3 of itemDefinitions holds
     * the child menu row, and column 0 of that row holds the screen id to open. Example: with
     * currentMenu 2 and item 1 the target is itemDefinitions[2][4], and if that is 7 the screen is
     * itemDefinitions[7][0].
     */
    static void openMenuItem(int item) {
        int target;

        int entry = GameState.currentMenu;
        int itemColumn = item + 3;
        target = GameState.itemDefinitions[entry][itemColumn];
        // A target of -1 means the item has no child menu. Screen 17 with "ON" in moreGamesStatus
        // stays where it is and asks the platform to open moreGamesLink, and every other case goes
        // back one menu.
        if (target == -1) {
            // opens the purchase link when the feature is switched on
            if (GameState.screenId == 17 && GameState.moreGamesStatus.indexOf("ON") != -1) {
                // A platformRequest that throws is ignored, and the menu stays on the current
                // screen.
                try {
                    ((MIDlet) GloftASP6.app).platformRequest(GameState.moreGamesLink);
                } catch (Exception buyEx) {}
                return;
            }
            if (GameState.screenId == 17 && GameState.moreGamesStatus.indexOf("ON") == -1) {
                goBack();
                return;
            }
            goBack();
            return;
        }

        int screen;

        int childMenu = target;
        screen = GameState.itemDefinitions[childMenu][0];

        // The parent is pushed before the screen opens. stackDepth rises only after the open, so
        // GameState.setState still sees the old depth.
        GameState.menuStack[GameState.activeIndex] = GameState.currentMenu;

        GameState.setState(screen);
        GameState.currentMenu = target;
        // activeIndex now points at the next free stack entry, so it equals the number of menus
        // pushed so far.
        GameState.activeIndex++;
    }

    // sets all cached frame entries to null for a given slot
    static void releaseCarPalettes(int carNumber) {
        int idx;

        SpriteSheet spr;
        // The car's sprite sheet is found through column 2 of its carTable row. Only entry [0] of
        // each colour row is cleared, and that is the entry ensureCarPalette tests, so the next
        // ensureCarPalette call for that colour rebuilds it.
        spr = GameState.sprites[GameState.carTable[carNumber][2]];
        // A sheet with no module images has nothing cached, so the method returns at once.
        if (spr.moduleImages == null) {
            return;
        }
        for (idx = 0; idx < spr.moduleImages.length; idx++) {
            // Colour rows that were never built stay null and are skipped.
            if (spr.moduleImages[idx] != null) {
                spr.moduleImages[idx][0] = null;
            }
        }
    }

    // loads the menu page sprite - chooses the page-specific image from Catalog
    static void loadMenuPage() {

        // Sprite 29 is used when raceChoices[4] is negative, meaning no item is chosen. Otherwise
        // column 1 of the chosen items row names the sprite.
        int MENU_IMAGE = 29;
        int spriteIdx;
        if (GameState.raceChoices[4] >= 0) {
            spriteIdx = GameState.items[GameState.raceChoices[4]][1];
        } else {
            spriteIdx = MENU_IMAGE;
        }
        // A sprite that is already loaded is reused, and only a missing one goes through
        // GameLoop.loadSprite. A null sprites array also leads to a load.
        if (GameState.sprites != null && GameState.sprites[spriteIdx] != null) {
            GameState.activeSprite = GameState.sprites[spriteIdx];
        } else {
            GameState.activeSprite = GameLoop.loadSprite(spriteIdx, false, 0, -1);
        }
    }

    /**
     * Runs one frame of a two-button confirm dialog for menu slot menuSlot and returns what
     * GameState.handleListKeys returns for that slot, with 2 items, up key 11, down key 12 and
     * wrap on. The static dialog is drawn only on entry or resume, and the buttons only on frames
     * where the slot is dirty.
     */
    static boolean runConfirmScreen(int menuSlot) {
        int itemCount = 2;
        int upKey = 11;
        int downKey = 12;
        // Entering resets the selection to -1, so no button is highlighted at first. A resume
        // keeps the old selection and only redraws.
        if (GameState.enteringState || GameState.justResumed) {
            if (GameState.enteringState) {
                GameState.selectedRows[menuSlot] = -1;
            }

            GameState.enteringState = false;
            // the static part of the dialog is drawn into the offscreen buffer
            swapBuffers();
            // reset clip to full screen
            GameLoop.setClipRect(0, 0, 240, 320);
            // With both flags false, drawMenuBase draws the backdrop, the scene and the bottom
            // bar, with no top bar and no level bar, and drawTitleBar then adds the title over
            // them.
            drawMenuBase(false, false);
            drawOverlay();
            GameState.drawTitleBar(Layout.originX, Layout.originY);
            // card background
            GameState.graphics.setColor(1399159);
            GameState.graphics.fillRect(Layout.cardX, Layout.cardY, Layout.cardWidth, Layout.cardHeight);
            // card inner
            GameState.graphics.setColor(294843);
            GameState.graphics.fillRoundRect(10, Layout.innerCardY, 220, Layout.innerCardHeight, 5, 5);
            // card border
            GameState.graphics.setColor(8974079);
            GameState.graphics.drawRoundRect(10, Layout.innerCardY, 220, Layout.innerCardHeight, 5, 5);
            // draw text label inside card
            String menuLabel;
            // The dialog text depends on the screen: string 0x16b on screen 34, string 4 on screen
            // 60 and string 9 on any other, each wrapped to the 240-pixel width.
            if (GameState.screenId == 34) {
                menuLabel = GameState.wrapText(Resources.getString(0x16b), 1, 240);
            } else if (GameState.screenId == 60) {
                menuLabel = GameState.wrapText(Resources.getString(4), 1, 240);
            } else {
                menuLabel = GameState.wrapText(Resources.getString(9), 1, 240);
            }

            GameState.fontSheets[1].setPalette(1);
            GameState.drawTextBlock(menuLabel, 1, Layout.labelX, Layout.labelY, 17);

            // Screen 17 adds a heading in font 0 just above the card.
            if (GameState.screenId == 17) {
                GameState.fontSheets[0].setPalette(1);
                GameState.drawTextById(0x11c, 0, Layout.aspIconX, Layout.cardY - 2,
                    33, false);
            }

            // Soft key labels are drawn only in the stacked-button layout of screen 17 with the
            // feature on.
            if (GameState.screenId == 17 && GameState.moreGamesStatus.indexOf("ON") != -1) {
                GameLoop2.drawSoftKeyLabels(2, -1, 0);
            }

            // The screen graphics come back before the blit, so the blit lands on the screen and
            // not in the buffer it reads from. Setting the dirty flag makes this same call go on
            // to draw the buttons.
            restoreBuffer();
            GameLoop.setClipRect(0, 0, 240, 320);
            GameState.dirtyFlags[menuSlot] = true;
            // blit offscreen to screen
            drawBufferImage();
        }

        // On a dirty frame the card is first repainted from the buffer, clipped to the card, which
        // wipes the old highlight before the buttons are drawn again.
        if (GameState.dirtyFlags[menuSlot]) {
            // restore the card area from the buffer before redrawing the buttons
            if (!GameState.justResumed) {
                GameLoop.setClipRect(10, Layout.innerCardY, 220,
                    Layout.innerCardHeight);
                drawBufferImage();
                GameLoop.setClipRect(0, 0, 240, 320);
            }

            // draw the option buttons
            for (int j = 0; j < itemCount; j++) {
                if (GameState.screenId == 17 && GameState.moreGamesStatus.indexOf("ON") != -1) {
                    GameState.drawBox(180, 26, 30, Layout.buttonRowY - 25 - 6 + (Layout.buttonSpacing << 1) * j,
                        2181814, 217477);
                } else {
                    GameState.drawBox(60, 26, 120 + (j - 1) * (60 + (Layout.buttonGap >> 1)) + j * (Layout.buttonGap >> 1),
                        Layout.buttonRowY - 25 + 8, 2181814, 217477);
                }

                // The selected button is drawn a second time over the plain box with a different
                // fill colour, and its label uses palette 0 instead of 1.
                if (GameState.selectedRows[menuSlot] == j) {
                    GameState.fontSheets[1].setPalette(0);
                    // highlight the selected button
                    if (GameState.screenId == 17 && GameState.moreGamesStatus.indexOf("ON") != -1) {
                        GameState.drawBox(180, 26, 30, Layout.buttonRowY - 25 - 6 + (Layout.buttonSpacing << 1) * j,
                            2181814, 9099241);
                    } else {
                        GameState.drawBox(60, 26, 120 + (j - 1) * (60 + (Layout.buttonGap >> 1)) + j * (Layout.buttonGap >> 1),
                            Layout.buttonRowY - 25 + 8, 2181814, 9099241);
                    }
                } else {
                    GameState.fontSheets[1].setPalette(1);
                }

                // In the stacked layout the second button's label uses palette 0 whether it is
                // selected or not.
                if (GameState.screenId == 17 && GameState.moreGamesStatus.indexOf("ON") != -1) {
                    if (j == 1) {
                        GameState.fontSheets[1].setPalette(0);
                    }
                    if (j == 0) {
                        GameState.drawTextById(0x11, 1, Layout.aspButtonX,
                            Layout.buttonRowY - 12 - 6 + (Layout.buttonSpacing << 1) * j, 3, false);
                    } else {
                        GameState.drawTextById(0x11e, 1, Layout.aspButtonX,
                            Layout.buttonRowY - 12 - 6 + (Layout.buttonSpacing << 1) * j, 3, false);
                    }
                } else {
                    // The side-by-side labels sit at the middle of their boxes. With buttonGap 20,
                    // j 0 gives 120 - 40 = 80 and j 1 gives 160, the centres of the boxes at 50
                    // and 130. Text 17 goes on the first button and text 16 on the second.
                    int buttonIcon;
                    if (j == 0) {
                        buttonIcon = 17;
                    } else {
                        buttonIcon = 16;
                    }
                    GameState.drawTextById(buttonIcon, 1,
                        120 + (j - 1) * (30 + (Layout.buttonGap >> 1)) + j * ((Layout.buttonGap >> 1) + 30),
                        Layout.buttonRowY, 3, false);
                }

            }

            // Clearing the flag leaves the buttons as drawn until the slot is marked dirty again,
            // which processKeyState does on each move.
            GameState.dirtyFlags[menuSlot] = false;
        }

        // Key handling runs on every frame, the entry frame included, so a press on that frame is
        // handled after the dialog has been drawn.
        return GameState.handleListKeys(menuSlot, itemCount, upKey, downKey, true);
    }

    /**
     * Pops one menu off the navigation stack and opens its screen, and does nothing at depth 0.
     * Example: with menuStack [0, 4] and activeIndex 2 it sets activeIndex to 1 and currentMenu to
     * 4, then opens itemDefinitions[4][0].
     */
    static void goBack() {
        if (GameState.activeIndex > 0) {
            GameState.activeIndex--;
            GameState.currentMenu = GameState.menuStack[GameState.activeIndex];
            // The tutorial question (60) under the career hub was answered on the way in, so
            // back passes over it to the menu below.
            if (GameState.itemDefinitions[GameState.currentMenu][0] == 60) {
                GameState.activeIndex--;
                GameState.currentMenu = GameState.menuStack[GameState.activeIndex];
            }
            // needsRefresh is set before setState runs, and processKeyState only reports a confirm
            // while it is set.
            GameState.needsRefresh = true;

            // navigate to the screen at this menu entry
            GameState.setState(GameState.itemDefinitions[GameState.currentMenu][0]);
        }
    }

    /**
     * Draws the filled part of a zigzag bar. It reads GameState.waveSegments, which drawWaveBar sets, so
     * it has to run after drawWaveBar.
     */
    static final void drawZigzagBar(int x, int y, int progress,
            int progressMax) {

        // Outside screen 12, and on screen 12 while heading to target 43, the caller's y is
        // replaced by Layout.zigzagY. Only screen 12 with some other target keeps the y passed in.
        if (GameState.screenId != 12 || GameState.transitionTarget == 43) {
            y = Layout.zigzagY;
        }
        // Zero or negative progress draws nothing, so progressMax is only divided by when progress
        // is positive.
        if (progress > 0) {
            int stepOffsetX = 0;
            // The filled steps scale with progress out of progressMax. Example: 43 steps at half
            // progress give 21, and only odd steps draw a triangle pair.
            int count = progress * GameState.waveSegments / progressMax;
            for (int i = 0; i < count; i++) {
                // Only odd steps are drawn, so the filled part lines up with the shapes
                // drawWaveBar draws: both start at x and advance waveStep per index. Each drawn
                // step is two triangles that share a base on the middle line at half of
                // zigzagHeight, running from stepOffsetX to stepOffsetX + waveStep, with tips
                // waveSlant to the left and waveAmplitude above and below.
                if (i % 2 != 0) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillTriangle(x + stepOffsetX, y + (Layout.zigzagHeight >> 1), x + stepOffsetX + Layout.waveStep,
                        y + (Layout.zigzagHeight >> 1),
                        x + stepOffsetX - Layout.waveSlant, y + (Layout.zigzagHeight >> 1) - Layout.waveAmplitude);
                    GameState.graphics.fillTriangle(x + stepOffsetX, y + (Layout.zigzagHeight >> 1), x + stepOffsetX + Layout.waveStep,
                        y + (Layout.zigzagHeight >> 1),
                        x + stepOffsetX - Layout.waveSlant, y + (Layout.zigzagHeight >> 1) + Layout.waveAmplitude);
                }
                // The offset grows on every step, drawn or not, so the even steps leave gaps.
                stepOffsetX += Layout.waveStep;
            }
        }
    }

    /**
     * Sets the unit flag outright, while toggleOption type 2 flips the same flag.
     */
    static void selectMetricUnits() {
        GameState.useMetric = true;
    }

    /**
     * Draws frame 0 of mainSheet at the overlay position. runConfirmScreen calls this after
     * drawMenuBase, so it lands over the backdrop.
     */
    static void drawOverlay() {
        GameState.mainSheet.drawFrame(GameState.graphics, 0, Layout.overlayX, Layout.overlayY, 0);
        GameState.mainSheet.drawFrame(GameState.graphics, 0, Layout.overlayX, Layout.overlayY, 0);
    }

    /**
     * Starts a fresh navigation at menuId with an empty stack. All 10 selection and dirty slots
     * are cleared together, except that on screen 16 with keepSelection set only the dirty flags
     * are cleared, so that menu reopens on the same rows.
     */
    static void resetMenuTo(int menuId) {
        for (int i = 0; i < 10; i++) {
            // reset selection slots unless the selection is kept
            if (GameState.screenId != 16 || !GameState.keepSelection) {
                GameState.selectedRows[i] = 0;
            }

            // clear dirty flags
            GameState.dirtyFlags[i] = false;
        }
        // reset nav stack
        GameState.activeIndex = 0;
        GameState.currentMenu = menuId;
        // force redraw on next render pass
        GameState.needsRefresh = true;
    }

    /**
     * Files an active object into the per-bucket draw lists, counted from segmentIds[0]. Each
     * bucket's slotActors array is kept in descending segmentOffset order, and kinds 0 and 4 are
     * also appended, unsorted, to slotCars. Objects past bucket 7, or failing isVisibleAt, are
     * left out.
     */
    static void insertSorted(Format obj) {

        if (!obj.active) {
            return;
        }

        // The bucket is the object's distance ahead of baseIndex[0], wrapped by GameState.trackSegmentCount. Example:
        // wrap 100, base 98, index 2 gives -96, which wraps to bucket 4.
        int bucket = obj.segment - GameState.segmentIds[0];

        if (bucket < 0) {
            bucket += GameState.trackSegmentCount;
        }
        // buckets 0-6, and bucket 7 only below the minimum priority
        if (bucket < 7 || (bucket == 7 && obj.segmentOffset < GameState.cameraSegmentOffset)) {
            if (!obj.isVisibleAt(bucket)) {
                return;
            }

            short count = GameState.slotActorCounts[bucket];
            Format[] slot = GameState.slotActors[bucket];

            // A full bucket leaves the object out of the sorted list without error, but the car
            // check below still runs.
            if (count < slot.length) {

                int pos = 0;

                // walks forward until an insertion point is found
                while (pos < count) {
                    if (slot[pos].segmentOffset < obj.segmentOffset) {
                        break;
                    }
                    pos++;
                }

                // shifts existing entries to make space
                for (int j = count; j > pos; j--) {
                    slot[j] = slot[j - 1];
                }

                // inserts the object at the found position
                slot[pos] = obj;
                GameState.slotActorCounts[bucket]++;
            }

            // slotCars keeps the order in which objects arrive, not offset order.
            if (obj.kind == 0 || obj.kind == 4) {
                GameState.slotCars[bucket][GameState.slotCarCounts[bucket]] = obj;
                GameState.slotCarCounts[bucket]++;
            }
        }
    }

    /**
     * Moves the selection of one menu slot on up or down keys and marks the slot dirty. It returns
     * true only when a confirm key is read while needsRefresh is set. With allowConfirm false, a
     * confirm press is eaten and the selection does not move in that call.
     */
    static boolean processKeyState(int slot, int itemCount, int prevKey, int nextKey, boolean wrap,
                                   boolean allowConfirm, boolean okKey) {
        // One of three main-menu lists, chosen by what the promotion library offers.
        int[] mainMenuItems;
        // pick key map based on device capabilities
        if (PlatformSupport.hasNewGames() && PlatformSupport.hasGameList()) {
            mainMenuItems = GameState.fullList;
        } else if (PlatformSupport.hasGameList()) {
            mainMenuItems = GameState.partialList;
        } else {
            mainMenuItems = GameState.basicList;
        }

        // fire key confirms the current item
        if (GameState.needsRefresh && (GameState.keyState[15] < 0 || GameState.keyState[18] < 0 || GameState.keyState[6] < 0)) {
            if (!allowConfirm) {
                return false;
            }
            // The click plays only when sound is ready and effects are on. It is also left out on
            // screen 46 row 3, on screen 16 row 0, and on screen 16 rows whose mainMenuItems entry
            // is 286.
            if (GameState.soundReady) {
                try {
                    if (GameState.sfxOn && !GameState.skipConfirmSound) {
                        if (GameState.screenId != 46 || GameState.selectedRows[0] != 3) {
                            if (GameState.screenId != 16 ||
                                GameState.selectedRows[0] != 0) {
                                if (GameState.screenId != 16 ||
                                    mainMenuItems[GameState.selectedRows[0]] != 286) {
                                    // A sound in slot 0 whose soundPriorities value is at least
                                    // sound 16's is stopped. One with a smaller value keeps
                                    // playing, and sound 16 is then skipped because the slot is
                                    // busy. A sound 16 that is already playing is not restarted.
                                    if (Resources.isPlaying(0) &&
                                        GameState.soundPriorities[Resources.currentSounds[0]] >=
                                        GameState.soundPriorities[16] &&
                                        Resources.currentSounds[0] != 16) {
                                        Resources.stopSound(0);
                                    }
                                    if (!Resources.isPlaying(0)) {
                                        Resources.playSound(16, 0, 1);
                                    }
                                }
                            }
                        }
                    }
                    // skipConfirmSound suppresses this only once. Exceptions from the sound calls are
                    // swallowed, so confirm still returns true.
                    GameState.skipConfirmSound = false;
                } catch (Exception soundException) {
                }
            }
            return true;
        }

        // Each move needs the caller to have named that key pair: prevKey 11 or 3 enables keys 11
        // and 3, prevKey 13 or 5 enables keys 13 and 5, nextKey 12 or 9 enables keys 12 and 9, and
        // nextKey 14 or 7 enables keys 14 and 7. A key counts as pressed when its keyState entry
        // is negative.
        if ((prevKey == 11 || prevKey == 3) &&
            (GameState.keyState[11] < 0 ||
             GameState.keyState[3] < 0)) {
            if (GameState.hasSound) {
                GameState.playSoundByRank(14, 0, 1);
            }

            // At the first item (or none yet, -1), up wraps to the last item only when wrap is
            // set. Otherwise the selection stays.
            if (GameState.selectedRows[slot] <= 0) {
                if (wrap) {
                    GameState.selectedRows[slot] = itemCount - 1;
                }
            } else {
                GameState.selectedRows[slot] = GameState.selectedRows[slot] - 1;
            }
            GameState.dirtyFlags[slot] = true;
        }

        // This pair moves the selection up like the pair above, but the wrap test here is an exact
        // 0, so a -1 selection is simply decremented.
        if ((prevKey == 13 || prevKey == 5) &&
            (GameState.keyState[13] < 0 ||
             GameState.keyState[5] < 0)) {
            if (GameState.hasSound) {
                GameState.playSoundByRank(14, 0, 1);
            }

            if (GameState.selectedRows[slot] == 0) {
                if (wrap) {
                    GameState.selectedRows[slot] = itemCount - 1;
                }
            } else {
                GameState.selectedRows[slot] = GameState.selectedRows[slot] - 1;
            }

            GameState.dirtyFlags[slot] = true;
        }

        if ((nextKey == 12 || nextKey == 9) &&
            (GameState.keyState[12] < 0 ||
             GameState.keyState[9] < 0)) {
            if (GameState.hasSound) {
                GameState.playSoundByRank(14, 0, 1);
            }
            // From the last item the selection wraps to 0 only when wrap is set, and from -1 it
            // steps to 0. Example: with itemCount 4 and row 3 it becomes 0 with wrap and stays 3
            // without.
            if (GameState.selectedRows[slot] == itemCount - 1) {
                if (wrap) {
                    GameState.selectedRows[slot] = 0;
                }
            } else {
                GameState.selectedRows[slot] = GameState.selectedRows[slot] + 1;
            }

            GameState.dirtyFlags[slot] = true;
        }

        // Keys 14 and 7 act exactly as the 12 and 9 pair does.
        if ((nextKey == 14 || nextKey == 7) &&
            (GameState.keyState[14] < 0 ||
             GameState.keyState[7] < 0)) {
            if (GameState.hasSound) {
                GameState.playSoundByRank(14, 0, 1);
            }
            if (GameState.selectedRows[slot] == itemCount - 1) {
                if (wrap) {
                    GameState.selectedRows[slot] = 0;
                }
            } else {
                GameState.selectedRows[slot] = GameState.selectedRows[slot] + 1;
            }

            GameState.dirtyFlags[slot] = true;
        }

        // Moves never confirm, so this returns false even when the selection changed. Callers see
        // the change through dirtyFlags.
        return false;
    }

    // draws the game HUD background
    // full=true draws the top and bottom bars as well
    // bar=true draws the xp progress bar and level number
    static void drawMenuBase(boolean full, boolean bar) {
        // cachedImage is dropped on every call, whatever the flags.
        GameState.cachedImage = null;

        // fill background with solid color
        GameState.graphics.setColor(5747199);
        GameState.fillRect(0, 0, 240, 320);

        if (full) {
            // With full set, screen 58 uses scene frame 5 and puts the bars at x 0. Every other
            // screen draws the backdrop 20 pixels lower than the layout without full does, and
            // places the bars at their alternate positions.
            if (GameState.screenId == 58) {
                GameState.iconSheet.drawFrame(GameState.graphics,
                    5,
                    Layout.sceneX, Layout.sceneY, 0);
                GameState.frameSprite.drawFrame(GameState.graphics,
                    0,
                    0, Layout.topBarY, 0);
                GameState.frameSprite.drawFrame(GameState.graphics,
                    1,
                    0, Layout.bottomBarY, 0);
            } else {
                GameState.mainSheet.drawFrame(GameState.graphics,
                    0,
                    Layout.backdropX, Layout.backdropY + 20, 0);
                GameState.iconSheet.drawFrame(GameState.graphics,
                    2,
                    Layout.sceneAltX + 1, Layout.sceneAltY, 0);
                GameState.frameSprite.drawFrame(GameState.graphics,
                    0,
                    Layout.topBarAltX, Layout.topBarAltY, 0);
                GameState.frameSprite.drawFrame(GameState.graphics,
                    1,
                    Layout.bottomBarAltX, Layout.bottomBarAltY, 0);
            }
        } else {
            // Without full only the bottom bar is drawn, so the top area shows the backdrop.
            GameState.mainSheet.drawFrame(GameState.graphics,
                0,
                Layout.backdropX, Layout.backdropY, 0);
            GameState.iconSheet.drawFrame(GameState.graphics,
                2,
                Layout.sceneAltX + 1, Layout.sceneAltY, 0);
            GameState.frameSprite.drawFrame(GameState.graphics,
                1,
                Layout.bottomBarAltX, Layout.bottomBarAltY, 0);
        }

        if (bar) {
            // The tier index is capped at 29, and rank must be at least 1 for pointTiers[index -
            // 1] to be read. The target fill is the share of points between the two tiers: with
            // barMargin 32 barTotal is 200, and with tiers 1000 and 2000 and 1500 points the
            // target is 200 * 500 / 1000 = 100.
            int index = GameState.rank < 30 ? GameState.rank : 29;
            int barTotal;
            int targetBarFill;
            barTotal = 240 - Layout.barMargin - 8;
            int levelBase = GameState.pointTiers[index - 1];
            int levelRange = GameState.pointTiers[index] - levelBase;
            targetBarFill = barTotal * (GameState.points - levelBase) / levelRange;
            GameState.graphics.setColor(8425345);
            GameState.graphics.fillRect((Layout.barMargin >> 1) - Layout.barShift,
                Layout.barFrameY,
                barTotal, Layout.barFrameHeight);

            GameState.graphics.setColor(0);
            GameState.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barShift,
                Layout.barY, barTotal - 2,
                Layout.barHeight);

            // filled portion: white, width tracks barValue
            GameState.graphics.setColor(16777215);
            // The white part follows barValue, not the target, so it shows the animated value. A
            // barValue of 2 or less gives a width of zero or less, and fillRect then draws
            // nothing.
            GameState.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barShift,
                Layout.barY, GameState.barValue - 2,
                Layout.barHeight);

            // While barValue is still below the target and barBlink is set, an animation from
            // sprite 30 plays at the end of the fill. Its frame is frameCounter modulo the
            // animation's frame count.
            if (GameState.barValue < targetBarFill && GameState.barBlink) {

                int frameTotal =
                    GameState.sprites[30].getAnimFrameCount(0);
                int spriteFrame = GameState.frameCounter % frameTotal;

                GameState.sprites[30].drawAnimFrame(GameState.graphics, 0,
                    spriteFrame, GameState.barValue, Layout.barY, 0);
            }

            // Seven one-pixel dividers split the bar at multiples of tickSpacing.
            for (int i = 1; i < 8; i++) {
                GameState.graphics.setColor(8425345);
                GameState.graphics.fillRect(
                    (Layout.barMargin >> 1) + i * Layout.tickSpacing - Layout.barShift,
                    Layout.barY, 1, Layout.barHeight);
            }

            GameState.fontSheets[1].setPalette(1);

            // The label shows the raw rank, which is not capped at 29 the way the tier index is.
            GameState.drawLabel(String.valueOf(GameState.rank), 1,
                Layout.levelTextX, Layout.levelTextY, 17);
        }
    }

    /**
     * Paints one frame of the loading screen in one of three layouts, chosen by screenId,
     * previousState and transitionTarget. Any other combination draws nothing. When heading to
     * target 10 it first loads the sounds and ignores any failure.
     */
    static void drawLoadingScreen() {
        if (GameState.transitionTarget == 10) {
            try {
                Resources.loadSounds();
            } catch (Exception e) {
            }
        }
        // Layout one covers screen 43 heading to 54, 46, 59 or 47, and screen 12 heading to 43. It
        // draws the panel, a stripe with coloured blocks, the wave bar with the title at the
        // right, the tip, and the race-type text.
        if ((GameState.screenId == 43 &&
             (GameState.transitionTarget == 54 || GameState.transitionTarget == 46 ||
              GameState.transitionTarget == 59 || GameState.transitionTarget == 47)) ||
            (GameState.screenId == 12 &&
             GameState.transitionTarget == 43)) {
            GameState.drawPanel(0, 0, 240, 320, Layout.panelX, Layout.panelY,
                Layout.panelWidth, Layout.panelHeight, 296898, 296898,
                8974079);

            GameState.graphics.setColor(8982912);
            GameState.graphics.fillRect(Layout.stripeX, Layout.stripeY, Layout.stripeWidth, Layout.stripeHeight);

            GameState.graphics.setColor(8134024);
            // Five blocks step left from stripeX: the first is stripeStep wide and the other four
            // are half that. Example: stripeStep 8 puts them at stripeX - 8, -12, -16, -20 and
            // -24, each ending where the next one starts.
            GameState.graphics.fillRect(Layout.stripeX - Layout.stripeStep, Layout.stripeY, Layout.stripeStep,
                Layout.stripeHeight);

            GameState.graphics.setColor(6239893);
            GameState.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            GameState.graphics.setColor(5194909);
            GameState.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 2 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            GameState.graphics.setColor(2713264);
            GameState.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 3 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            GameState.graphics.setColor(427457);
            GameState.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 4 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            GameState.graphics.setColor(8974079);
            GameState.graphics.fillRect(Layout.lineX, Layout.lineY, Layout.lineWidth, Layout.lineHeight);

            drawWaveBar(Layout.waveX,
                Layout.waveY,
                Layout.waveTextY, true);

            GameState.fontSheets[0].paletteIndex = 1;
            GameState.drawTextBlock(GameState.loadingTipText, 0, Layout.tipX,
                Layout.tipY,
                10);

            GameState.fontSheets[0].paletteIndex = 1;

            if (GameState.raceTypeDescription != null) {

                byte selected;
                // A negative raceChoices[4] falls back to items row 0.
                if (GameState.raceChoices[4] < 0) {
                    selected = 0;
                } else {
                    selected = GameState.raceChoices[4];
                }

                int spriteId = GameState.items[selected][1];

                GameState.sprites[spriteId].setPalette(0);
                GameState.drawTextBlock(GameState.raceTypeDescription, 0, 126,
                    Layout.menuImageY, 3);

                GameState.fontSheets[1].paletteIndex = 1;

                GameState.drawLabel(GameState.subtitleText, 1, 120,
                    Layout.menuTextY, 33);
            }
        } else if (GameState.screenId == 12) {

            // Layout two covers screen 12 with any other target. It clears the screen to black,
            // draws three nested boxes and the wave bar, and places the title at x 120.
            GameLoop.setClipRect(0, 0, 240, 320);
            GameState.graphics.setColor(0);
            GameState.fillRect(0, 0, 240, 320);

            GameState.fontSheets[0].paletteIndex = 0;

            if (GameState.raceTypeDescription != null) {

                byte selected;
                if (GameState.raceChoices[4] < 0) {
                    selected = 0;
                } else {
                    selected = GameState.raceChoices[4];
                }

                int spriteId = GameState.items[selected][1];

                GameState.sprites[spriteId].setPalette(0);
                GameState.drawTextBlock(GameState.raceTypeDescription, 0, 126,
                    Layout.menuImageY, 3);
                GameState.fontSheets[1].paletteIndex = 1;

                GameState.drawLabel(GameState.subtitleText, 1, 120,
                    Layout.menuTextY, 33);
            }

            GameState.graphics.setColor(294843);
            // Each box is placed around x 120 by subtracting half its width from 120.
            GameState.graphics.fillRect(120 - (Layout.outerBoxWidth >> 1), Layout.outerBoxY, Layout.outerBoxWidth,
                Layout.outerBoxHeight);

            GameState.graphics.setColor(8974079);
            GameState.graphics.fillRect(120 - (Layout.innerBoxWidth >> 1), Layout.innerBoxY, Layout.innerBoxWidth,
                Layout.innerBoxHeight);

            GameState.graphics.setColor(294843);
            GameState.graphics.fillRect(120 - (Layout.coreBoxWidth >> 1), Layout.coreBoxY, Layout.coreBoxWidth,
                Layout.coreBoxHeight);

            drawWaveBar(Layout.loadingWaveX,
                Layout.loadingWaveY,
                Layout.loadingTextY, false);
        } else if (GameState.screenId == 13 &&
                   GameState.previousState == 42 ||
                   GameState.screenId == 42) {

            // Layout three runs for screen 13 coming from 42, or for screen 42 from any state,
            // because && binds tighter than ||. It repeats layout one and adds either the race
            // goals or the tip.
            GameState.drawPanel(0, 0, 240, 320, Layout.panelX, Layout.panelY,
                Layout.panelWidth, Layout.panelHeight, 296898, 296898,
                8974079);

            GameState.graphics.setColor(8982912);
            GameState.graphics.fillRect(Layout.stripeX, Layout.stripeY, Layout.stripeWidth, Layout.stripeHeight);

            GameState.graphics.setColor(8134024);
            GameState.graphics.fillRect(Layout.stripeX - Layout.stripeStep, Layout.stripeY, Layout.stripeStep,
                Layout.stripeHeight);
            GameState.graphics.setColor(6239893);
            GameState.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            GameState.graphics.setColor(5194909);
            GameState.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 2 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);
            GameState.graphics.setColor(2713264);
            GameState.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 3 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);
            GameState.graphics.setColor(427457);
            GameState.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 4 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            GameState.graphics.setColor(8974079);
            GameState.graphics.fillRect(Layout.lineX, Layout.lineY, Layout.lineWidth, Layout.lineHeight);

            drawWaveBar(Layout.waveX,
                Layout.waveY,
                Layout.waveTextY, true);

            GameState.fontSheets[0].paletteIndex = 1;

            if (GameState.raceTypeDescription != null) {

                byte selected;
                if (GameState.raceChoices[4] < 0) {
                    selected = 0;
                } else {
                    selected = GameState.raceChoices[4];
                }

                int spriteId = GameState.items[selected][1];

                GameState.sprites[spriteId].setPalette(0);
                GameState.drawTextBlock(GameState.raceTypeDescription, 0, 126,
                    Layout.menuImageY, 3);
                GameState.fontSheets[1].paletteIndex = 1;

                GameState.drawLabel(GameState.subtitleText, 1, 120,
                    Layout.menuTextY, 33);
            }

            int cupIndex, raceIndex;
            // Quick races take their cup and race from the quick-race fields, and other races take
            // them from columns 1 and 2 of raceChoices. bonusFlags is indexed by the same pair.
            if (GameState.isQuickRace) {
                cupIndex = GameState.quickRaceCup;
                raceIndex = GameState.quickRaceIndex;
            } else {

                cupIndex = GameState.raceChoices[1];

                raceIndex = GameState.raceChoices[2];
            }

            // drawRaceGoals runs only with viewMode 0 outside the tutorial.
            if (GameState.viewMode != 0 || GameState.tutorialMode) {

                // draw the tip text in place of the map
                GameState.drawTextBlock(GameState.loadingTipText, 0, Layout.tipX,
                    Layout.tipY,
                    10);
            } else {

                GameState.drawRaceGoals(cupIndex, raceIndex, Layout.mapX + 5,
                    Layout.mapY + 5, GameState.infoLines[0],
                    GameState.infoLines[1], GameState.bonusFlags[cupIndex][raceIndex][0],
                    GameState.bonusFlags[cupIndex][raceIndex][1], false,
                    Layout.mapSize);
            }
        }
    }

    /**
     * Builds the palette for colorIndex on the car's sprite sheet when its cached entry is
     * missing, and returns whether it did. A null moduleImages array, a null colour row or a
     * cleared [0] entry each lead to buildPalette, and the short-circuit order keeps each test
     * from reading through a null.
     */
    static boolean ensureCarPalette(int carIndex, int colorIndex) {
        boolean paletteBuilt = false;
        SpriteSheet spr;
        spr = GameState.sprites[GameState.carTable[carIndex][2]];

        if (spr.moduleImages == null || spr.moduleImages[colorIndex] == null || spr.moduleImages[colorIndex][0] == null) {

            spr.buildPalette(colorIndex, 0, 0, -1);
            paletteBuilt = true;
        }

        return paletteBuilt;
    }

    /**
     * Must follow swapBuffers, otherwise savedGraphics holds null and graphics becomes null.
     */
    static void restoreBuffer() {
        GameState.graphics = GameState.savedGraphics;
        GameState.savedGraphics = null;
    }

    /**
     * Puts every per-race value back to its start for the current race type, after the race type,
     * the chosen car and the difficulty are set. It clears the actors, places the player, derives
     * the camera, speed and traffic values, and sets the clock and start place for that race type.
     */
    static void resetLevelState() {
        // timeoutTick is set 300 frameClock units ahead of the current value.
        GameState.startTick = GameState.tickCounter;
        GameState.timeoutTick = GameState.frameClock + 300;
        GameState.countdownStep = 0;
        GameState.raceFinished = false;
        GameState.raceFailed = false;
        for (int i = 0; i < 5; i++) {
            GameState.trafficCars[i].active = false;
        }
        // Race types 2 and 3 keep the bonus pickup, rival, chaser and extra object as they were,
        // and all other types switch them off. crashMarker and the five traffic cars are cleared
        // for every race type.
        if (GameState.currentRaceType != 2 && GameState.currentRaceType != 3) {
            GameState.bonusPickup.active = false;
        }
        if (GameState.currentRaceType != 2 && GameState.currentRaceType != 3) {
            GameState.rivalCar.active = false;
        }
        if (GameState.currentRaceType != 2 && GameState.currentRaceType != 3) {
            GameState.chaserCar.active = false;
        }
        GameState.crashMarker.active = false;
        if (GameState.currentRaceType != 2 && GameState.currentRaceType != 3) {
            GameState.extraObject.active = false;
        }
        // The player starts on the third segment from the end at offset 1023. Race types 1, 2, 3
        // and 6 are placed again further down.
        GameState.playerCar.placeAt(0, GameState.trackSegmentCount - 3,
            1023, 0);
        GameState.playerCar.speed = 0;
        GameState.playerCar.steering = 0;
        GameState.playerCar.bonusShowTime = 0;
        GameState.playerCar.active = true;
        Format.collisionCount = 0;
        Format.lastHit = -1;
        GameState.travelled = 0;
        GameState.overtaken = 0;
        GameState.segmentIndex = GameState.playerCar.segment;
        // cameraSegmentOffset is the player's segment offset minus the view distance, kept in the range
        // 0..1023. Example: offset 100 and view distance 300 give -200. That becomes 824 and the camera
        // steps back one index, wrapping by GameState.trackSegmentCount.
        GameState.cameraSegmentOffset = GameState.playerCar.segmentOffset -
                FixedMath.viewDistance;
        GameState.cameraLateralPos = GameState.playerCar.lateral;
        GameState.cameraShake = 0;
        GameState.cameraTilt = 0;
        if (GameState.cameraSegmentOffset < 0) {
            GameState.cameraSegmentOffset += 1024;
            GameState.segmentIndex--;
            if (GameState.segmentIndex < 0) {
                GameState.segmentIndex += GameState.trackSegmentCount;
            }
        }

        GameState.turnAmount = 0;
        GameState.pitch = 0;
        // The camera starts at its preset height, level and straight ahead (renderRoad's 512),
        // until the race's camera update (GameLoop.updatePlayer) takes over.
        GameState.cameraHeight = StatLabels.presetCameraHeight;
        GameState.horizonY = StatLabels.horizonOffset;
        GameState.headingAngle = 512;
        // viewPitch is read after segmentIndex has been stepped back and wrapped, so it uses the
        // road slope under the camera rather than the one under the player.
        GameState.viewPitch = GameState.roadSlopes[GameState.segmentIndex] - 512;
        GameState.boost = 0;
        Format.scaleX = 4096;
        Format.scaleY = 4096;
        short baseStat;
        // Column 3 of the chosen car's carStats row is raised by currentStats[4], a percentage in
        // 4096ths. Example: base 100 and currentStats[4] 40960 give 100 * 40960 / 100 >> 12 = 10,
        // so boostedStat is 110 and accelerationRatio is 409600 / 110 = 3723, about 0.91 in
        // 4096ths.
        baseStat = GameState.carStats[GameState.raceChoices[0]][3];
        int boostedStat;
        boostedStat =
            baseStat +
            (baseStat * GameState.currentStats[4] / 100 >> 12);

        GameState.accelerationRatio = (baseStat << 12) / boostedStat;
        GameState.baseSpeed = 512;
        GameState.speedBonus = 0;
        GameState.hitTimer = 0;
        GameState.hitCount = 0;
        if (GameState.tutorialMode) {
            GameState.tutorialStage = 0;
        }
        GameState.comboCount = 0;
        GameState.crashed = false;
        for (int i = 0; i < GameState.opponentCount; i++) {
            GameState.opponentProgress[i] = 0;
        }
        GameState.objectivesMet[0] = -1;
        GameState.objectivesMet[1] = -1;
        GameState.cameraLateralPos = GameState.playerCar.lateral;
        GameState.driftTimer = 0;
        GameState.lastCheckpoint = -1;
        GameState.checkpointCount = 0;
        GameState.lives = GameState.startLives;
        GameState.fuel = 16384;
        int trafficRows;
        // Race type 1 uses 13 traffic rows and all other types use 7. trafficCount and the loop
        // bound are set together.
        if (GameState.currentRaceType == 1) {
            GameState.trafficCount = 13;
            trafficRows = 13;
        } else {
            GameState.trafficCount = 7;
            trafficRows = 7;
        }
        // The first three rows get speed 30 and the rest speed 20, each scaled by difficulty in
        // 128ths. Example: difficulty 128 gives 30 and 20, and difficulty 64 gives 15 and 10. Both
        // columns start equal.
        for (int i = 0; i < trafficRows; i++) {
            if (i < 3) {
                Format.trafficSpeeds[i][1] = 30 * GameState.difficulty >> 7;
            } else {
                Format.trafficSpeeds[i][1] = 20 * GameState.difficulty >> 7;
            }
            Format.trafficSpeeds[i][0] = Format.trafficSpeeds[i][1];
        }
        // Traffic is spawned only after the speed table is filled, and not at all in race types 2
        // and 3.
        if (GameState.currentRaceType != 2 && GameState.currentRaceType != 3) {
            Format.spawnTraffic();
        }
        // startPlace is 1 for type 5, 0 for type 3, 3 for types 1, 2 and 6, and the traffic count
        // for any other type. placeOrTier copies it further down.
        if (GameState.currentRaceType == 5) {
            GameState.startPlace = 1;
        } else if (GameState.currentRaceType == 3) {
            GameState.startPlace = 0;
        } else if (GameState.currentRaceType == 2) {
            GameState.startPlace = 3;
        } else if (GameState.currentRaceType == 6) {
            GameState.startPlace = 3;
        } else if (GameState.currentRaceType == 1) {
            GameState.startPlace = 3;
        } else {
            GameState.startPlace = GameState.trafficCount;
        }
        if (GameState.currentRaceType == 6) {
            GameState.trafficTotal = GameState.trafficCount;
        }
        GameLoop2.randomizeTable();
        GameState.finishTimer = 0L;
        for (int i = 0; i < GameState.raceStats.length; i++) {
            GameState.raceStats[i] = 0;
        }
        GameState.playerCar.raceState = 0;
        Format.markerLap = 1;
        // Type 5 outside the tutorial gets timeLimit 20, and type 4 starts with boost 100. Types
        // 1, 2, 3 and 6 move the player, set cruiseSpeed and set raceState to -1. Type 3 also
        // clears elapsedTime, and type 2 clears its target counters, streak and statusText.
        if (GameState.currentRaceType == 5 && !GameState.tutorialMode) {
            GameState.timeLimit = 20;
        } else if (GameState.currentRaceType == 4) {
            GameState.boost = 100;
            GameState.boostTimer = 0;
            GameState.eliminationRound = 0;
        } else if (GameState.currentRaceType == 3) {
            GameState.playerCar.placeAt(0, GameState.trackSegmentCount - 1,
                -7168, 0);
            GameState.playerCar.cruiseSpeed = 68266;
            GameState.elapsedTime = 0L;
            GameState.playerCar.raceState = -1;
        } else if (GameState.currentRaceType == 2) {
            GameState.playerCar.placeAt(0, GameState.trackSegmentCount - 1,
                -7168, 0);
            GameState.playerCar.cruiseSpeed = 68266;
            GameState.targetsHit = 0;
            GameState.targetsMissed = 0;
            GameState.statusText = "";
            GameState.streak = 0;
            GameState.playerCar.raceState = -1;
        } else if (GameState.currentRaceType == 6) {
            GameState.playerCar.placeAt(0, GameState.trackSegmentCount - 1,
                -7168, 0);
            GameState.playerCar.cruiseSpeed = 68266;
            GameState.playerCar.raceState = -1;
        } else if (GameState.currentRaceType == 1) {
            GameState.playerCar.placeAt(0, GameState.trackSegmentCount - 1,
                -7168, 0);
            GameState.playerCar.cruiseSpeed = 68266;
            GameState.playerCar.raceState = -1;
        }
        // Types 1, 2 and 6 count down from timeLimitSeconds in milliseconds, so 60 seconds gives
        // 60000. Other types start the clock at 0.
        if (GameState.currentRaceType != 2 && GameState.currentRaceType != 6 && GameState.currentRaceType != 1) {
            GameState.raceClock = 0;
        } else {
            GameState.raceClock = GameState.timeLimitSeconds * 1000;
        }
        GameState.raceOver = false;
        GameState.combo = 0;
        GameState.hudScore = 0;
        GameState.lastTarget = -1;
        GameState.lastSource = -1;
        GameState.bonusTimer = 0;
        GameState.messageId = 0;
        for (int i = 0; i < 1; i++) {
            GameState.pickups[i] = 0;
        }
        GameState.nitro = 0;
        GameState.nitroTimer = 0;
        GameState.nitroLevel = 0;
        GameState.nitroMeterValue = 0;
        GameState.sliderMax = 0;
        GameState.sliderTarget = 0;
        GameState.launchTimer = 0;
        GameState.health = GameState.maxHealth;
        GameState.armor = GameState.maxArmor;
        GameState.turnAmount = 0;
        GameState.pitch = 0;
        Format.resetAll();
        GameState.slowMotionTimer = 0;
        GameState.slowMotion = false;
        GameState.steering = 0;
        GameState.targetSpeed = GameState.baseSpeed;
        GameState.displaySpeed = GameState.baseSpeed;
        GameState.lastSpeed = GameState.baseSpeed;
        GameState.acceleration = 0;
        GameState.grip = 4096;
        GameState.placeOrTier = GameState.startPlace;
        GameState.zoom = 1024;
        GameState.shake = 0;
        GameLoop.stopShake();
        GameState.frameCounter = 0;
        GameState.skid = 0;
        GameState.roll = 0;
        Format.crashCount = 0;
        GameState.collected = 0;
        GameState.resultShown = false;
        // Each cached track image is released before the array itself, so the next load starts
        // with no track images.
        if (GameState.trackImages != null) {
            for (int i = 0; i < GameState.trackImages.length; i++) {
                GameState.trackImages[i] = null;
            }
            GameState.trackImages = null;
        }
    }

    /**
     * Chooses and wraps the three loading-screen texts that drawLoadingScreen draws. These are the
     * race-type description (string 410 plus the race type), the subtitle from column 0 of the
     * type's raceTypeTable row, and a tip drawn by Resources.randomInt between 0x17f and 0x186.
     * The tutorial replaces the description and the subtitle.
     */
    static void pickLoadingTexts() {
        GameState.raceTypeDescription = null;
        GameState.loadingTipText = null;
        GameState.subtitleText = null;

        GameState.fontSheets[0].setPalette(1);

        int textIndex = 410 + GameState.currentRaceType;
        GameState.raceTypeDescription = GameState.wrapText(Resources.getString(textIndex), 0, Layout.menuImageWidth);

        GameState.subtitleText = Resources.getString(GameState.raceTypeTable[GameState.currentRaceType][0]);

        int firstTipId = 0x17f;
        int lastTipId = 0x186;

        Resources.randomInt(firstTipId, lastTipId);

        // pick a tip that differs from the mode text
        int tipId;
        // The loop draws again while the tip id equals the description id, and each pass replaces
        // loadingTipText.
        do {
            tipId = Resources.randomInt(firstTipId, lastTipId);

            // The tip wraps to tipWidth plus the width of frame 3 of sprite 46.
            GameState.loadingTipText = GameState.wrapText(Resources.getString(tipId),
                0,
                Layout.tipWidth + GameState.sprites[46].getFrameWidth(3));

        } while (tipId == textIndex);

        if (GameState.tutorialMode) {
            GameState.raceTypeDescription = GameState.wrapText(Resources.getString(418), 0, Layout.menuImageWidth);

            GameState.subtitleText = Resources.getString(358);
        }
    }

    // draws a modal dialog box (mode 0=two buttons, 1=single back button) at y with size (width, height)
    // returns 0=still open, 1=confirmed/left-selected, 2=cancelled
    static int showDialog(String message, int type, int y, int width, int height) {

        // The dialog is drawn and its input read in the same call, so it must be called on every
        // frame while it is open.
        GameState.mode = type;
        // screen 30 gets extra height in mode 0
        if (type == 0 && GameState.screenId == 30) {
            height += 30;
        }
        // The panel is centred because 240 - width >> 1 parses as (240 - width) >> 1, so width 200
        // gives x 20.
        GameState.drawPanel(240 - width >> 1, y, width, height,

            0, 0, 0, 0,

            8974079,

            294843,

            8974079);

        // draw message text inside the dialog
        GameState.fontSheets[0].setPalette(1);
        if (type == 1) {
            // mode 1: text centered in dialog
            GameState.drawTextBlock(message, 0,
                Layout.dialogTextX, y + height / 2,

                3);
        } else {
            // mode 0: text at top of dialog
            GameState.drawTextBlock(message, 0, Layout.dialogTextX,

                y + Layout.dialogTextTop,
                17);
        }
        // handle touch/keyboard input
        int xOffset = Layout.dialogButtonX;
        // Buttons sit dialogButtonInset above the bottom edge and are then shifted by
        // dialogButtonShift in mode 0 or by dialogSingleShift in mode 1.
        int buttonY = y + height - Layout.dialogButtonInset;

                GameState.fontSheets[0].setPalette(1);
                // The two 64x26 buttons sit at xOffset - 35 and 82 pixels to the right of that,
                // with labels at xOffset and xOffset + 82. Text 17 goes on the left button and
                // text 16 on the right.
                if (type == 0) {
                    buttonY += Layout.dialogButtonShift;
                    // draw left and right buttons
                    GameState.drawButton(64, 26, xOffset -
                                         35,

                        buttonY - 25 + 12,
                        2181814,
                        217477,
                        9099241);

                    GameState.drawTextById(17, 0, xOffset, buttonY - 3, 17, false);

                    GameState.drawButton(64, 26, xOffset - 35 + 70 + 12, buttonY - 25 + 12,
                        2181814,

                        217477,
                        9099241);

                    GameState.drawTextById(16, 0, xOffset + 70 + 12, buttonY - 3, 17, false);
                } else if (type == 1) {
                    buttonY += Layout.dialogSingleShift;
                }

                // For any type other than 1, key 19 or a released touch on the right button
                // returns 2, and this is tested first. The confirm keys 15, 18 and 6, or a
                // released touch on the left button, return 1. Because && binds tighter than ||,
                // pointerUp matters only for the touches, and every exit clears buyDialogShown.
                if (type != 1) {
                    if (GameState.keyState[19] < 0 ||

                         GameState.isPointInArea(xOffset - 35 + 70 + 12, buttonY -

                                                     25 + 12, 64, 26) && GameState.pointerUp) {
                        GameState.buyDialogShown = false;
                        return 2;
                    }

                    if (GameState.keyState[15] < 0 ||
                         GameState.keyState[18] < 0 ||
                         GameState.keyState[6] < 0 ||
                         GameState.isPointInArea(xOffset - 35,
                             buttonY - 25 + 12,
                             64, 26)

                        && GameState.pointerUp) {
                        GameState.buyDialogShown = false;
                        if (type == 1) {
                            return 2;
                        }
                        return 1;
                    }
                }
                if (type == 1) {
                    // Fire, 5 or the left soft key close it too, as in the keys-only version.
                    if (GameState.keyState[15] < 0 || GameState.keyState[18] < 0 || GameState.keyState[6] < 0) {
                        GameState.buyDialogShown = false;
                        return 2;
                    }
                    // back icon, frame 3 while touched
                    if (GameState.isPointInArea(0, 292, 60, 28)) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 3,
                            Layout.backIconX, Layout.backIconY, 0);

                        if (GameState.pointerUp) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 2,
                                Layout.backIconX,
                                Layout.backIconY, 0);
                            GameState.buyDialogShown = false;
                            GameState.pointerUp = false;
                            return 2;
                        }
                    } else {
                        GameState.sprites[47].drawFrame(GameState.graphics, 2,

                            Layout.backIconX, Layout.backIconY, 0);
                    }
                }
                // cursorY flips between two values that add up to 3, such as 1 and 2. Because &&
                // binds tighter than ||, keys 11 and 3 flip it only in mode 0, while keys 12 and 9
                // flip it in any mode.
                if (type == 0 && (GameState.keyState[11] < 0 || GameState.keyState[3] < 0) ||
                    GameState.keyState[12] < 0 || GameState.keyState[9] < 0) {
                    GameState.cursorY = 3 - GameState.cursorY;
                }
                // 0 means no choice was made on this frame.
                return 0;
    }

    /**
     * Paints a menu screen's frame: a background chosen by screenId, the title and optional icon,
     * an optional level bar or money line, and the soft-key buttons. An iconIdx below 0 means no
     * icon and switches the top bar from frame 4 to frame 0 or 8.
     */
    static void drawScreenFrame(Graphics g, String title, int iconIdx,
            boolean showBar, boolean showSoftKeys) {
        // fill background with solid color
        GameState.graphics.setColor(5747199);
        GameState.graphics.fillRect(0, 0, 240, 320);

        // Screens 27, 23, 31, 29, 20, 58, 19, 30 and 63 go to the last else, which draws scene
        // frame 5 and uses top bar 0 when there is no icon.
        if (GameState.screenId != 27 && GameState.screenId != 23 &&
            GameState.screenId != 31 && GameState.screenId != 29 &&
            GameState.screenId != 20 &&
            GameState.screenId != 58 &&
            GameState.screenId != 19 && GameState.screenId != 30 &&
            GameState.screenId != 63) {
            // Screens 25, 26, 37 and 33 go to the else below: screen 25 gets the backdrop and
            // scene 2, the others scene 7, and each uses top bar 8 when there is no icon.
            if (GameState.screenId != 25 && GameState.screenId != 26 &&
                GameState.screenId != 37 &&
                GameState.screenId != 33) {
                // Screens 36 and 38 go to the else below, which draws scene 11 and uses top bar 8
                // when there is no icon.
                if (GameState.screenId != 36 &&
                    GameState.screenId != 38) {
                    // Screen 39 also uses scene 11, with top bar 8 when there is no icon.
                    if (GameState.screenId == 39) {
                        GameState.iconSheet.drawFrame(GameState.graphics,
                            11,
                            Layout.sceneX, Layout.sceneY, 0);
                        GameState.frameSprite.drawFrame(GameState.graphics,
                            1,
                            0, Layout.bottomBarY, 0);
                        if (iconIdx >= 0) {
                            GameState.frameSprite.drawFrame(GameState.graphics,
                                4,
                                0, Layout.topBarY, 0);
                        } else {
                            GameState.frameSprite.drawFrame(GameState.graphics,
                                8,
                                0, Layout.topBarY, 0);
                        }
                    } else {
                        // Screens 61 and 62 use scene 11, every other screen gets the backdrop and
                        // scene 2, and both use top bar 0 when there is no icon.
                        if (GameState.screenId != 61 &&
                            GameState.screenId != 62) {
                            GameState.mainSheet.drawFrame(GameState.graphics,
                                0,
                                Layout.backdropX, Layout.backdropY + 20, 0);
                            GameState.iconSheet.drawFrame(GameState.graphics,
                                2,
                                Layout.sceneAltX + 1, Layout.sceneAltY, 0);
                        } else {
                            GameState.iconSheet.drawFrame
                                (GameState.graphics,
                                    11,
                                    Layout.sceneX, Layout.sceneY, 0);
                        }
                        if (iconIdx >= 0) {
                            GameState.frameSprite.drawFrame(GameState.graphics,
                                4,
                                0, Layout.topBarY, 0);
                        } else {
                            GameState.frameSprite.drawFrame(GameState.graphics,
                                0,
                                0, Layout.topBarY, 0);
                        }
                        GameState.frameSprite.drawFrame(GameState.graphics,
                            1,
                            0, Layout.bottomBarY, 0);
                    }
                } else {
                    GameState.frameSprite.drawFrame(GameState.graphics,
                        1,
                        0, Layout.bottomBarY, 0);
                    GameState.iconSheet.drawFrame(GameState.graphics,
                        11,
                        Layout.sceneX, Layout.sceneY, 0);
                    if (iconIdx >= 0) {
                        GameState.frameSprite.drawFrame(GameState.graphics,
                            4,
                            0, Layout.topBarY, 0);
                    } else {
                        GameState.frameSprite.drawFrame(GameState.graphics,
                            8,
                            0, Layout.topBarY, 0);
                    }
                }
            } else {
                if (GameState.screenId == 25) {
                    GameState.mainSheet.drawFrame(GameState.graphics,
                        0,
                        Layout.backdropX, Layout.backdropY + 20, 0);
                    GameState.iconSheet.drawFrame(GameState.graphics,
                        2,
                        Layout.sceneX, Layout.sceneY, 0);
                } else {
                    GameState.iconSheet.drawFrame(GameState.graphics,
                        7,
                        Layout.sceneX, Layout.sceneY, 0);
                }
                if (iconIdx >= 0) {
                    GameState.frameSprite.drawFrame(GameState.graphics,
                        4,
                        0, Layout.topBarY, 0);
                } else {
                    GameState.frameSprite.drawFrame(GameState.graphics,
                        8,
                        0, Layout.topBarY, 0);
                }
                GameState.frameSprite.drawFrame(GameState.graphics,
                    1,
                    0, Layout.bottomBarY, 0);
            }
        } else {
            GameState.iconSheet.drawFrame(GameState.graphics,
                5,
                Layout.sceneX, Layout.sceneY, 0);
            if (iconIdx >= 0) {
                GameState.frameSprite.drawFrame(GameState.graphics,
                    4,
                    0, Layout.topBarY, 0);
            } else {
                GameState.frameSprite.drawFrame(GameState.graphics,
                    0,
                    0, Layout.topBarY, 0);
            }
            GameState.frameSprite.drawFrame(GameState.graphics,
                1,
                0, Layout.bottomBarY, 0);
        }
        // draw screen title text
        GameState.fontSheets[1].setPalette(1);
        GameState.drawLabel(title, 1,
            Layout.titleX, Layout.titleY, 17);
        // draw screen icon sprite (id 30, frame iconIdx)
        if (iconIdx >= 0) {
            // The icon is frame iconIdx of sprite 30, the same sheet whose animation marks the end
            // of the bar's fill.
            GameState.sprites[30].drawFrame(GameState.graphics, iconIdx, 17,
            Layout.titleIconY,
            0);
        }
        // The level bar repeats drawMenuBase's bar. Screen 31 draws neither a bar nor money, and
        // screens 36, 27, 63, 29 and 30 show the money amount instead of the bar.
        if (showBar) {
            if (GameState.screenId != 31) {
                if (GameState.screenId != 36 &&
                    GameState.screenId != 27 &&
                    GameState.screenId != 63 &&
                    GameState.screenId != 29 &&
                    GameState.screenId != 30) {
                    int index =
                        GameState.rank < 30 ? GameState.rank :
                        29;
                    int barTotal;
                    int targetBarFill;
                    barTotal = 240 - Layout.barMargin - 8;
                    int levelBase =
                        GameState.pointTiers[index - 1];
                    int levelRange =
                        GameState.pointTiers[index] -
                        levelBase;
                    targetBarFill =
                        barTotal * (GameState.points - levelBase) / levelRange;
                    GameState.graphics.setColor(8425345);
                    GameState.graphics.fillRect((Layout.barMargin >> 1) -

                        Layout.barShift,
                        Layout.barFrameY,
                        barTotal, Layout.barFrameHeight);

                    // fill bar track: black
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barShift,
                        Layout.barY,
                        barTotal - 2, Layout.barHeight);
                    // filled portion: white, width tracks barValue
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barShift,
                        Layout.barY, GameState.barValue
                                           - 2,
                        Layout.barHeight);
                    // blinking sprite at current fill position
                    if (GameState.barValue < targetBarFill &&
                        GameState.barBlink) {
                        int frameTotal = GameState.sprites[30].getAnimFrameCount(0);
                        int spriteFrame =
                            GameState.frameCounter % frameTotal;
                        GameState.sprites[30].drawAnimFrame(GameState.graphics, 0, spriteFrame,
                        GameState.barValue,
                        Layout.barY, 0);
                    }
                    // draw 7 segment tick marks along the bar
                    for (int i = 1; i < 8; i++) {
                        // The dividers are drawn with the g passed in rather than with
                        // GameState.graphics, so they land wherever the caller's Graphics points.
                        g.setColor(8425345);
                        g.fillRect(
                            (Layout.barMargin >> 1) +
                            i * Layout.tickSpacing -
                                Layout.barShift,
                            Layout.barY, 1, Layout.barHeight);
                    }
                    // Screen 38 draws the bar without its level number.
                    if (GameState.screenId != 38) {
                        GameState.drawLabel(String.valueOf(GameState.rank), 1,
                            Layout.levelTextX, Layout.levelTextY, 17);
                    }
                } else {
                    GameState.fontSheets[1].setPalette(1);
                    GameState.drawLabel(GameLoop2.formatMoney(GameState.money),
                        1, 120,
                        Layout.moneyY,
                        17);
                }
            }
            GameState.fontSheets[1].setPalette(1);
        }

        // Screens 18, 26 and 62 draw no soft keys. On screens 25, 31 and 61 the second argument is
        // either null or the string "null", depending on raceStates, itemStates or
        // arcadeEntryLocked for the row selected at the current stack depth.
        if (GameState.screenId != 18) {
            if (GameState.screenId == 58 ||
                GameState.screenId == 19 ||
                GameState.screenId == 23 ||
                GameState.screenId == 22 ||
                GameState.screenId == 20) {
                if (!GameState.hideBack) {
                    GameState.drawButtons("back", null);
                }
            } else if (GameState.screenId == 27 ||
                       GameState.screenId == 63) {
                if (GameState.screenId != 63) {
                    GameState.drawButtons("back", null);
                } else {
                    GameState.drawButtons("back", null);
                }
            } else if (GameState.screenId == 25) {
                if (GameState.raceStates[
                            GameState.selectedRows[GameState.activeIndex]][0] ==
                    0) {
                    GameState.drawButtons("back", null);
                } else {
                    GameState.drawButtons("back", "null");
                }
            } else if (GameState.screenId == 31) {
                if (GameState.itemStates[
                        GameState.selectedRows[GameState.activeIndex]] == 0) {
                    GameState.drawButtons("back", null);
                } else {
                    GameState.drawButtons("back", "null");
                }
            } else if (GameState.screenId != 26 &&
                       GameState.screenId != 62) {
                if (GameState.screenId == 61) {
                    if (GameState.arcadeEntryLocked[
                            GameState.selectedRows[GameState.activeIndex]]) {
                        GameState.drawButtons("back", null);
                    } else {
                        GameState.drawButtons("back", "null");
                    }
                } else if (GameState.screenId == 37 ||
                           GameState.screenId == 38 ||
                           GameState.screenId == 39 ||
                           GameState.screenId == 36) {
                    // Screens 36 to 39 pass no first label.
                    GameState.drawButtons(null, "null");
                } else if (GameState.screenId != 62) {
                    // Every remaining screen gets the cancel soft key through showButtons.
                    GameState.showButtons("softKey_cancel",
                        null);
                }
            }
        }
    }

    // blits the pre-rendered offscreen buffer to the screen graphics
    static void drawBufferImage() {
        // Any exception from drawImage is swallowed, so that frame just lacks the image. Anchor 0
        // places the image's top-left corner at the origin.
        try {
            GameState.graphics.drawImage(GameState.background, 0, 0, 0);
        } catch (Exception e) {
        }
    }

    // handles toggle input for the option screens (types 0, 1 and 2)
    // returns true if a state changed this call
    static boolean toggleOption(int type) {
        boolean changedThis = false;

        if (type == 0) {
            // Only a confirm key (15, 18 or 6) changes anything. hasSound stays true while either
            // effects or music is on, and with both off the sound in slot 0 is unloaded.
            if (GameState.keyState[15] < 0 || GameState.keyState[18] < 0 || GameState.keyState[6] < 0) {
                GameState.sfxOn = !GameState.sfxOn;
                if (GameState.sfxOn || GameState.musicOn) {
                    GameState.hasSound = true;
                } else {
                    Resources.unloadSound(0);
                    GameState.hasSound = false;
                }
                // Turning effects on stops slot 0. If slot 0 was playing sound 16 and all sound is
                // now off, it is stopped as well.
                if (GameState.sfxOn) {
                    Resources.stopSound(0);
                }
                if (Resources.currentSounds[0] == 16) {
                    if (!GameState.hasSound) {
                        Resources.stopSound(0);
                    }
                }
                changedThis = true;
            }
        } else if (type == 1) {
            if (GameState.keyState[15] < 0 || GameState.keyState[18] < 0 || GameState.keyState[6] < 0) {
                GameState.musicOn = !GameState.musicOn;
                if (GameState.sfxOn || GameState.musicOn) {
                    GameState.hasSound = true;
                } else {
                    Resources.unloadSound(0);
                    GameState.hasSound = false;
                }

                if (GameState.musicOn) {
                    // skipConfirmSound makes the next confirm skip the slot 0 sound switch in
                    // processKeyState.
                    GameState.skipConfirmSound = true;
                    // Music restarts in slot 0 with sound 0 when heading to target 58, and with
                    // sound 1 otherwise.
                    if (GameState.transitionTarget == 58) {
                        Resources.playSound(0, 0, 1);
                    } else {
                        Resources.playSound(1, 0, 1);
                    }
                } else {
                    GameState.skipConfirmSound = false;
                    Resources.stopSound(0);
                }
                changedThis = true;
            }
        } else if (type == 2) {
            if (GameState.keyState[15] < 0 || GameState.keyState[18] < 0 || GameState.keyState[6] < 0) {
                GameState.useMetric = !GameState.useMetric;
                changedThis = true;
                // Each confirm flips optionToggle and calls GameState.updateInfoLines once.
                GameState.updateInfoLines();
            }
        }
        // Returns true only on the call where a confirm key changed an option, and any type other
        // than 0, 1 or 2 returns false.
        return changedThis;
    }

    /**
     * Draws the unfilled wave bar and the title text, and stores in waveSegments the step count
     * that drawZigzagBar later scales by. Screen 12 uses 31 steps when it came from 15 or is
     * heading to 6 or 11, and every other case uses 43.
     */
    private static void drawWaveBar(int x, int y, int textY, boolean alignRight) {

        // segment count depends on active screen and subscreen
        if (GameState.screenId == 12 && GameState.previousState == 15) {
            GameState.waveSegments = 31;
        } else if (GameState.screenId == 12 && GameState.transitionTarget == 6) {
            GameState.waveSegments = 31;
        } else if (GameState.screenId == 12 && GameState.transitionTarget == 11) {
            GameState.waveSegments = 31;
        } else {
            GameState.waveSegments = 43;
        }

        int stepOffsetX = 0;

        // draw wave segments (every other step)
        for (short i = 0; i < GameState.waveSegments; i++) {
            // Only odd steps draw, giving waveSegments / 2 shapes: 15 for 31 steps and 21 for 43.
            if (i % 2 != 0) {

                GameState.graphics.setColor(294843);
                GameState.graphics.fillTriangle(x + stepOffsetX, y + (Layout.waveHeight >> 1), x + stepOffsetX + Layout.waveStep,
                    y + (Layout.waveHeight >> 1),
                    x + stepOffsetX - Layout.waveSlant, y + (Layout.waveHeight >> 1) - Layout.waveAmplitude);
                GameState.graphics.fillTriangle(x + stepOffsetX, y + (Layout.waveHeight >> 1), x + stepOffsetX + Layout.waveStep,
                    y + (Layout.waveHeight >> 1),
                    x + stepOffsetX - Layout.waveSlant, y + (Layout.waveHeight >> 1) + Layout.waveAmplitude);
            }
            stepOffsetX += Layout.waveStep;
        }

        GameState.fontSheets[1].setPalette(1);

        // alignRight puts the title 15 pixels inside the panel's right edge. Otherwise it goes at
        // x 120 with a different anchor value.
        if (alignRight) {
            GameState.drawLabel(GameState.titleText, 1,
            Layout.panelX + Layout.panelWidth - 15, textY,
            40);
        } else {
            GameState.drawLabel(GameState.titleText, 1,
                120, textY,
                33);
        }
    }
}
