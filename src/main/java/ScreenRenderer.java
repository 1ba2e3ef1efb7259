/*
 * Draws the game's menu and dialog screens and handles their keypad navigation. All state is
 * shared through static fields of Game, such as gfx, selections, changed, level and the
 * levelHistory stack. Navigation follows Game.transitions: navigate pushes the current level and
 * moves to a target, goBack pops it, and resetTo clears the history. A dialog's static layer is
 * drawn on an alternate target between swapBuffers and restoreBuffer, then Game.frameImage is
 * blitted; after that, only the highlight and option labels are repainted when a menu's changed
 * flag is set. resetRace puts race state back to its start for each game mode, and the remaining
 * methods manage sprite frames, per-row entity lists and the sound and vibration settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static and the class has no fields, so every effect lands in Game and the other
 * shared classes.
 */
public final class ScreenRenderer {
    // Redirects drawing to the off-screen buffer, remembering the current target.
    static void swapBuffers() {
        // Pair each call with restoreBuffer, which puts savedGfx back and then clears it; a second
        // swap before that restore would replace savedGfx with the alternate target.
        Game.savedGfx = Game.gfx;
        Game.gfx = Game.nextGfx;
    }

    /**
     * Reads column option + 3 of the current level's row in Game.transitions, so option 0 reads
     * column 3, and -1 means the option leads to no level; column 0 of any row holds the screen to
     * show for that level.
     */
    static void navigate(int option) {
        int target;
        if ((target = Game.transitions[Game.level][option + 3]) == -1) {
            // With no transition, screen 17 acts on its status text: when the text contains "ON",
            // the option asks the platform to open Game.storeUrl, and the method returns whether
            // or not that request throws.
            if (Game.screenId == 17 && Game.statusText.indexOf("ON") != -1) {
                try {
                    ((MIDlet)GloftASP6.midlet).platformRequest(Game.storeUrl);
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            // Without "ON", the same option steps back one level; on any other screen a -1 entry
            // does nothing.
            if (Game.screenId == 17 && Game.statusText.indexOf("ON") == -1) {
                goBack();
                return;
            }
        } else {
            int screen = Game.transitions[target][0];
            // The current level is stored at index historySize before the count grows, so
            // levelHistory[historySize - 1] is the level goBack returns to; the array needs room
            // for the deepest chain of forward moves.
            Game.levelHistory[Game.historySize] = Game.level;
            // Ui.setScreen is called while Game.level still holds the previous level; level and
            // the history count are updated only afterwards.
            Ui.setScreen(screen);
            Game.level = target;
            Game.historySize++;
        }

    }

    // Drops the first image of every loaded frame of the slot's sprite.
    static void releaseFrames(int slot) {
        SpriteSheet sprite;
        // A sprite without moduleImages has nothing to release. Only element 0 of each frame entry
        // is cleared, which is exactly the state in which ensureLoaded reports that frame as
        // missing and rebuilds it.
        if ((sprite = Game.sprites[Game.slots[slot][2]]).moduleImages == null) {
            return;
        }

        for(int frame = 0; frame < sprite.moduleImages.length; ++frame) {
            if (sprite.moduleImages[frame] != null) {
                sprite.moduleImages[frame][0] = null;
            }
        }

    }

    /**
     * A negative Game.params[4] selects sprite 29; otherwise column 1 of that catalog entry gives
     * the sprite id. An already loaded sprite is reused, else GameLoop.loadSprite loads it, and
     * the result becomes Game.currentSprite.
     */
    static void loadCurrentIcon() {
        int spriteId;
        if (Game.params[4] >= 0) {
            spriteId = Catalog.entries[Game.params[4]][1];
        } else {
            spriteId = 29;
        }

        if (Game.sprites != null && Game.sprites[spriteId] != null) {
            Game.currentSprite = Game.sprites[spriteId];
        } else {
            Game.currentSprite = GameLoop.loadSprite(spriteId, false, 0, -1);
        }
    }

    /**
     * Runs once per frame for a two-option dialog. The full rebuild happens only while
     * redrawPending or forceRedraw is set; otherwise it repaints the highlight and labels only
     * when changed[menu] is set. The result comes from Game.handleMenuKeys with two options, keys
     * 11 and 12, and wrapping on.
     */
    static boolean drawDialog(int menu) {
        String text;
        if (Game.redrawPending || Game.forceRedraw) {
            // A fresh dialog starts with option 1 selected; forceRedraw alone keeps the current
            // selection.
            if (Game.redrawPending) {
                Game.selections[menu] = 1;
            }

            Game.redrawPending = false;
            // Background, header, band, rounded box and message go to the alternate target; after
            // restoreBuffer, frameImage is drawn so later frames can repaint from it without
            // rebuilding this layer.
            swapBuffers();
            GameLoop.setClipRect(0, 0, 240, 320);
            drawScreen(false, false);
            drawBackground();
            Game.drawHeader(Layout.headerX, Layout.headerY);
            Game.gfx.setColor(1399159);
            Game.gfx.fillRect(Layout.dialogBandX, Layout.dialogBandY, Layout.dialogBandW, Layout.dialogBandH);
            Game.gfx.setColor(294843);
            Game.gfx.fillRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW, Layout.dialogH, 6, 6);
            Game.gfx.setColor(8974079);
            Game.gfx.drawRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW, Layout.dialogH, 6, 6);
            // The message depends on the screen: string 378 on screen 34, 4 on screen 60 and 8 on
            // all others, each wrapped with Game.wrapText at width 240.
            if (Game.screenId == 34) {
                text = Game.wrapText(Resources.getString(378), 1, 240);
            } else if (Game.screenId == 60) {
                text = Game.wrapText(Resources.getString(4), 1, 240);
            } else {
                text = Game.wrapText(Resources.getString(8), 1, 240);
            }

            Game.buttons[1].setPalette(1);
            Game.drawWrappedText(text, 1, Layout.dialogTextX, Layout.dialogTextY, 17);
            // Screen 17 also draws text 300 two pixels above the band.
            if (Game.screenId == 17) {
                Game.buttons[0].setPalette(1);
                Ui.drawTextId(300, 0, Layout.dialogTitleX, Layout.dialogBandY - 2, 33);
            }

            if (Game.screenId == 17 && Game.statusText.indexOf("ON") != -1) {
                Overlay.drawIndicator(2, -1, 0);
            }

            restoreBuffer();
            GameLoop.setClipRect(0, 0, 240, 320);
            // Setting changed makes the option pass below run in this same call.
            Game.changed[menu] = true;
            drawFrameImage();
        }

        if (Game.changed[menu]) {
            // Outside a forced redraw, the dialog area of frameImage is blitted again under a clip
            // to erase the previous highlight; the clip is then reset to the full 240 by 320 area.
            if (!Game.forceRedraw) {
                GameLoop.setClipRect(Layout.dialogX, Layout.dialogY, Layout.dialogW, Layout.dialogH);
                drawFrameImage();
                GameLoop.setClipRect(0, 0, 240, 320);
            }

            Game.gfx.setColor(16777215);
            // The highlight's y is highlightY plus selection times optionSpacing, so with
            // selection 1 it sits one spacing below the first option.
            Game.gfx.fillRect(Layout.highlightX, Game.selections[menu] * Layout.optionSpacing + Layout.highlightY, Layout.highlightW, Layout.highlightH);

            // The selected option uses palette 0 and the other palette 1. On screen 17 with "ON"
            // the labels are texts 16 and 301, and option 1 always gets palette 0; otherwise the
            // labels are 16 and 17.
            for(int option = 0; option < 2; ++option) {
                if (Game.selections[menu] == option) {
                    Game.buttons[1].setPalette(0);
                } else {
                    Game.buttons[1].setPalette(1);
                }

                if (Game.screenId == 17 && Game.statusText.indexOf("ON") != -1) {
                    if (option == 1) {
                        Game.buttons[1].setPalette(0);
                    }

                    Ui.drawTextId(option == 0 ? 16 : 301, 1, Layout.optionX, Layout.optionY + Layout.optionSpacing * option, 3);
                } else {
                    Ui.drawTextId(option == 0 ? 16 : 17, 1, Layout.optionX, Layout.optionY + Layout.optionSpacing * option, 3);
                }
            }

            // Clearing the flag stops repaints until a key handler or a new rebuild sets it again.
            Game.changed[menu] = false;
        }

        return Game.handleMenuKeys(menu, 2, 11, 12, true);
    }

    /**
     * Pops the last pushed level, sets levelChanged and shows that level's screen from column 0 of
     * its transitions row; with an empty history nothing changes.
     */
    static void goBack() {
        if (Game.historySize > 0) {
            --Game.historySize;
            Game.level = Game.levelHistory[Game.historySize];
            Game.levelChanged = true;
            Ui.setScreen(Game.transitions[Game.level][0]);
        }

    }

    /**
     * Draws a gauge of up to 34 steps scaled from value out of max: steps = value * 34 / max, so
     * value 50 with max 100 gives 17 steps. Only odd steps draw, each as two triangles sharing a
     * horizontal edge at the row's middle, one pointing up and one down. Every step moves right by
     * triangleWidth, and a value of 0 or less draws nothing.
     */
    static final void drawTriangleRow(int x, int y, int value, int max) {
        // The y passed in is kept only on screen 12 outside sub-state 43; everywhere else
        // Layout.triangleRowY replaces it.
        if (Game.screenId != 12 || Game.subState == 43) {
            y = Layout.triangleRowY;
        }

        if (value > 0) {
            int offset = 0;
            int steps = value * 34 / max;

            for(int step = 0; step < steps; ++step) {
                if (step % 2 != 0) {
                    Game.gfx.setColor(16777215);
                    Game.gfx.fillTriangle(x + offset, y + (Layout.triangleRowHeight >> 1), x + offset + Layout.triangleWidth, y + (Layout.triangleRowHeight >> 1), x + offset - Layout.triangleSlant, y + (Layout.triangleRowHeight >> 1) - Layout.triangleHalfHeight);
                    Game.gfx.fillTriangle(x + offset, y + (Layout.triangleRowHeight >> 1), x + offset + Layout.triangleWidth, y + (Layout.triangleRowHeight >> 1), x + offset - Layout.triangleSlant, y + (Layout.triangleRowHeight >> 1) + Layout.triangleHalfHeight);
                }

                offset += Layout.triangleWidth;
            }
        }

    }

    static void drawBackground() {
        Game.backdrop.drawFrame(Game.gfx, 0, Layout.backdropX, Layout.backdropY, 0);
    }

    /**
     * Clears the changed flags of all ten menus, empties the navigation history and makes level
     * current. On screen 16 with keepSelection set, the selections survive, so the cursors stay
     * where they were.
     */
    static void resetTo(int level) {
        for(int menu = 0; menu < 10; ++menu) {
            if (Game.screenId != 16 || !Game.keepSelection) {
                Game.selections[menu] = 0;
            }

            Game.changed[menu] = false;
        }

        Game.historySize = 0;
        Game.level = level;
        Game.levelChanged = true;
    }

    // Inserts the entity into its row's list, kept sorted by descending offset.
    static void addScore(Format entity) {
        // Inactive entities are ignored.
        if (entity.active) {
            int row;
            // The row is how many segments the entity lies past startTick[0], wrapped by
            // wrapLength: with segment 2, startTick[0] 98 and wrapLength 100, row is 2 - 98 + 100
            // = 4.
            if ((row = entity.segment - Game.startTick[0]) < 0) {
                row += Game.wrapLength;
            }

            // Rows 0 to 4 are accepted, and row 5 only when the entity's offset is below
            // Game.scrollBase; in both cases isVisibleAt must also agree.
            if (row < 5 || row == 5 && entity.offset < Game.scrollBase) {
                if (entity.isVisibleAt(row)) {
                    short count = Game.counts[row];
                    Format[] list = Game.tables[row];
                    int insertAt = 0;
                    // When the row's list is full the entity is not inserted, but the kind check
                    // below still runs.
                    if (count < list.length) {
                        // The scan stops at the first entry with a smaller offset, so equal
                        // offsets keep arrival order: a new entity with offset 300 in the list
                        // 500, 300, 100 lands at index 2.
                        while(insertAt < count && list[insertAt].offset >= entity.offset) {
                            ++insertAt;
                        }

                        // Entries from insertAt onward shift one place right to open the slot.
                        for(int slot = count; slot > insertAt; --slot) {
                            list[slot] = list[slot - 1];
                        }

                        list[insertAt] = entity;
                        Game.counts[row]++;
                    }

                    // Kinds 0 and 4 are also appended to the row's bests list, in arrival order
                    // and unsorted.
                    if (entity.kind == 0 || entity.kind == 4) {
                        Game.bests[row][Game.bestCounts[row]] = entity;
                        Game.bestCounts[row]++;
                    }
                }

            }
        }
    }

    /**
     * Returns true only for a confirm press (key 15, 18 or 6) while levelChanged is set; otherwise
     * it moves selections[menu] and returns false. upKey and downKey choose the key pairs that
     * move the cursor: 11 or 3 watches keys 11 and 3, 13 or 5 watches 13 and 5, 12 or 9 watches 12
     * and 9, and 14 or 7 watches 14 and 7.
     */
    static boolean handleKeys(int menu, int optionCount, int upKey, int downKey, boolean wrap, boolean allowConfirm) {
        int[] keyMap;
        // The key map is read only to decide whether the confirm sound plays on screen 16.
        if (Device.isLandscape() && Device.hasKeyboard()) {
            keyMap = Game.keyMapPrimary;
        } else if (Device.hasKeyboard()) {
            keyMap = Game.keyMapSecondary;
        } else {
            keyMap = Game.keyMapDefault;
        }

        if (Game.levelChanged && (Game.keyState[15] == 1 || Game.keyState[18] == 1 || Game.keyState[6] == 1)) {
            // With allowConfirm false, a confirm press returns false at once, and the cursor keys
            // are not checked in this call.
            if (!allowConfirm) {
                return false;
            }

            if (Game.connected) {
                try {
                    // The confirm sound plays only when sfxPending is set, channel 1 is idle once a
                    // sound it outranks is stopped, and the selection is not option 4 on screen 46
                    // or mapped to 301 on screen 16. Any exception from the audio calls is
                    // ignored, so the confirm still returns true.
                    if (Game.sfxPending && (Game.screenId != 46 || Game.selections[0] != 4) && (Game.screenId != 16 || keyMap[Game.selections[0]] != 301)) {
                        if (Resources.isPlaying(1) && Game.scores[Resources.currentSounds[0]] >= Game.scores[16] && Resources.currentSounds[0] != 16) {
                            Resources.stopSound(1);
                        }

                        if (!Resources.isPlaying(1)) {
                            Resources.playSound(16, 0, 1);
                        }
                    }
                } catch (Exception e) {
                }
            }

            return true;
        } else {
            // Moving up from the first option with wrap jumps to the last, so with three options
            // selection 0 becomes 2; without wrap it stays 0. Each move plays sound 14 when
            // sfxPending is set and marks the menu changed, even when the selection stays put.
            if ((upKey == 11 || upKey == 3) && (Game.keyState[11] == 1 || Game.keyState[3] == 1)) {
                if (Game.sfxPending) {
                    Game.playSound(14, 0, 1);
                }

                if (Game.selections[menu] == 0) {
                    if (wrap) {
                        Game.selections[menu] = optionCount - 1;
                    }
                } else {
                    Game.selections[menu]--;
                }

                Game.changed[menu] = true;
            }

            if ((upKey == 13 || upKey == 5) && (Game.keyState[13] == 1 || Game.keyState[5] == 1)) {
                if (Game.sfxPending) {
                    Game.playSound(14, 0, 1);
                }

                if (Game.selections[menu] == 0) {
                    if (wrap) {
                        Game.selections[menu] = optionCount - 1;
                    }
                } else {
                    Game.selections[menu]--;
                }

                Game.changed[menu] = true;
            }

            // Down mirrors up: on the last option it wraps to 0 or stays put, otherwise it
            // advances by one.
            if ((downKey == 12 || downKey == 9) && (Game.keyState[12] == 1 || Game.keyState[9] == 1)) {
                if (Game.sfxPending) {
                    Game.playSound(14, 0, 1);
                }

                if (Game.selections[menu] == optionCount - 1) {
                    if (wrap) {
                        Game.selections[menu] = 0;
                    }
                } else {
                    Game.selections[menu]++;
                }

                Game.changed[menu] = true;
            }

            if ((downKey == 14 || downKey == 7) && (Game.keyState[14] == 1 || Game.keyState[7] == 1)) {
                if (Game.sfxPending) {
                    Game.playSound(14, 0, 1);
                }

                if (Game.selections[menu] == optionCount - 1) {
                    if (wrap) {
                        Game.selections[menu] = 0;
                    }
                } else {
                    Game.selections[menu]++;
                }

                Game.changed[menu] = true;
            }

            return false;
        }
    }

    /**
     * Clears cachedImage, fills the whole screen and draws the header frames; with showProgress it
     * also draws the level progress bar and the level number.
     */
    static void drawScreen(boolean fullHeader, boolean showProgress) {
        Game.cachedImage = null;
        Game.gfx.setColor(5747199);
        Ui.fillRect(0, 0, 240, 320);
        if (fullHeader) {
            // A full header on screen 58 uses icon frame 5 and both bars at their default
            // positions; other screens use icon frame 2 at the alternate positions. Without
            // fullHeader the top bar is left out.
            if (Game.screenId == 58) {
                Game.iconSheet.drawFrame(Game.gfx, 5, Layout.headerIconX, Layout.headerIconY, 0);
                Game.textSheet.drawFrame(Game.gfx, 0, 0, Layout.topBarY, 0);
                Game.textSheet.drawFrame(Game.gfx, 1, 0, Layout.bottomBarY, 0);
            } else {
                Game.iconSheet.drawFrame(Game.gfx, 2, Layout.altIconX, Layout.altIconY, 0);
                Game.textSheet.drawFrame(Game.gfx, 0, Layout.altTopBarX, Layout.altTopBarY, 0);
                Game.textSheet.drawFrame(Game.gfx, 1, Layout.altBottomBarX, Layout.altBottomBarY, 0);
            }
        } else {
            Game.iconSheet.drawFrame(Game.gfx, 2, Layout.altIconX, Layout.altIconY, 0);
            Game.textSheet.drawFrame(Game.gfx, 1, Layout.altBottomBarX, Layout.altBottomBarY, 0);
        }

        if (showProgress) {
            // The stage index is levelNumber capped at 29, so stageTimes[stage - 1] and
            // stageTimes[stage] bound the current stage. target scales the elapsed time into the
            // 144-pixel bar: with bounds 100 and 200 and a timer of 150, it is 144 * 50 / 100 =
            // 72.
            int stage = Game.levelNumber < 30 ? Game.levelNumber : 29;
            int target = 144 * (Game.timer - Game.stageTimes[stage - 1]) / (Game.stageTimes[stage] - Game.stageTimes[stage - 1]);
            Game.gfx.setColor(8425345);
            Game.gfx.fillRect(48 - Layout.progressOffset, Layout.progressFrameY, 144, Layout.progressFrameH);
            Game.gfx.setColor(0);
            Game.gfx.fillRect(49 - Layout.progressOffset, Layout.progressY, 142, Layout.progressH);
            Game.gfx.setColor(16777215);
            // The white fill is barProgress - 2 wide and starts one pixel inside the frame.
            Game.gfx.fillRect(49 - Layout.progressOffset, Layout.progressY, Game.barProgress - 2, Layout.progressH);
            // While the drawn progress lags behind target and blinkOn is set, an animation frame
            // of sprite 30, chosen by animTick modulo its frame count, is drawn at the bar's
            // leading edge.
            if (Game.barProgress < target && Game.blinkOn) {
                int frameCount = Game.sprites[30].getAnimFrameCount(0);
                Game.sprites[30].drawAnimFrame(Game.gfx, 0, Game.animTick % frameCount, Game.barProgress, Layout.progressY, 0);
            }

            // Seven one-pixel dividers, spaced by progressTickSpacing, split the bar into eight
            // parts.
            for(int tick = 1; tick < 8; ++tick) {
                Game.gfx.setColor(8425345);
                Game.gfx.fillRect(48 + tick * Layout.progressTickSpacing - Layout.progressOffset, Layout.progressY, 1, Layout.progressH);
            }

            Game.buttons[1].setPalette(1);
            Game.drawText(String.valueOf(Game.levelNumber), 1, Layout.levelLabelX, Layout.levelLabelY, 17);
        }

    }

    /**
     * Picks one of three layouts. Screen 43 in sub-states 54, 46, 59 or 47, and screen 12 in
     * sub-state 43, take the last branch, which always shows the badge. Screen 12 in any other
     * sub-state gets the loading layout on black; screen 42, or screen 13 with pendingId 42, gets
     * the striped panel with stats or badge; any other screen draws nothing.
     */
    static void drawPanel() {
        if ((Game.screenId != 43 || Game.subState != 54 && Game.subState != 46 && Game.subState != 59 && Game.subState != 47) && (Game.screenId != 12 || Game.subState != 43)) {
            int portraitIndex;
            int spriteId;
            if (Game.screenId == 12 && Game.subState != 43) {
                GameLoop.setClipRect(0, 0, 240, 320);
                Game.gfx.setColor(0);
                Ui.fillRect(0, 0, 240, 320);
                Game.buttons[0].paletteIndex = 0;
                if (Game.titleImage != null) {
                    // A negative params[4] falls back to catalog entry 0; entry 1 is drawn at
                    // portraitAltX and all others at portraitX.
                    portraitIndex = Game.params[4] < 0 ? 0 : Game.params[4];
                    spriteId = Catalog.entries[portraitIndex][1];
                    Game.sprites[spriteId].setPalette(0);
                    if (portraitIndex == 1) {
                        Game.sprites[spriteId].drawFrame(Game.gfx, 1, Layout.portraitAltX, Layout.portraitY, 0);
                    } else {
                        Game.sprites[spriteId].drawFrame(Game.gfx, 1, Layout.portraitX, Layout.portraitY, 0);
                    }

                    Ui.drawLines(Game.titleImage, 0, Layout.titleX, Layout.titleY, 3);
                    Game.buttons[1].paletteIndex = 1;
                    Game.drawText(Game.subtitleText, 1, 120, Layout.subtitleY, 33);
                }

                // Three nested rectangles frame the loading bar; the ticker row then uses its own
                // loading y, with the caption at a fixed x of 15.
                Game.gfx.setColor(294843);
                Game.gfx.fillRect(Layout.loadingFrameX, Layout.loadingFrameY, Layout.loadingFrameW, Layout.loadingFrameH);
                Game.gfx.setColor(8974079);
                Game.gfx.fillRect(Layout.loadingBarX, Layout.loadingBarY, Layout.loadingBarW, Layout.loadingBarH);
                Game.gfx.setColor(294843);
                Game.gfx.fillRect(Layout.loadingInnerX, Layout.loadingInnerY, Layout.loadingInnerW, Layout.loadingInnerH);
                drawTicker(Layout.tickerX, Layout.loadingTickerY, 15, Layout.loadingTickerTextY, false);
            } else if (Game.screenId == 13 && Game.pendingId == 42 || Game.screenId == 42) {
                Game.drawBox(0, 0, 240, 320, Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH, 296898, 296898, 8974079);
                Game.gfx.setColor(8982912);
                // The stripes run leftward from stripeX: one strip a full stripeStep wide, then
                // four strips half a step wide, each in its own colour. With stripeStep 8 they
                // start at stripeX - 8, -12, -16, -20 and -24.
                Game.gfx.fillRect(Layout.stripeX, Layout.stripeY, Layout.stripeW, Layout.stripeH);
                Game.gfx.setColor(8134024);
                Game.gfx.fillRect(Layout.stripeX - Layout.stripeStep, Layout.stripeY, Layout.stripeStep, Layout.stripeH);
                Game.gfx.setColor(6239893);
                Game.gfx.fillRect(Layout.stripeX - (Layout.stripeStep + (Layout.stripeStep >> 1)), Layout.stripeY, Layout.stripeStep >> 1, Layout.stripeH);
                Game.gfx.setColor(5194909);
                Game.gfx.fillRect(Layout.stripeX - (Layout.stripeStep + 2 * (Layout.stripeStep >> 1)), Layout.stripeY, Layout.stripeStep >> 1, Layout.stripeH);
                Game.gfx.setColor(2713264);
                Game.gfx.fillRect(Layout.stripeX - (Layout.stripeStep + 3 * (Layout.stripeStep >> 1)), Layout.stripeY, Layout.stripeStep >> 1, Layout.stripeH);
                Game.gfx.setColor(427457);
                Game.gfx.fillRect(Layout.stripeX - (Layout.stripeStep + 4 * (Layout.stripeStep >> 1)), Layout.stripeY, Layout.stripeStep >> 1, Layout.stripeH);
                Game.buttons[0].paletteIndex = 1;
                if (Game.titleImage != null) {
                    portraitIndex = Game.params[4] < 0 ? 0 : Game.params[4];
                    spriteId = Catalog.entries[portraitIndex][1];
                    Game.sprites[spriteId].setPalette(0);
                    if (portraitIndex == 1) {
                        Game.sprites[spriteId].drawFrame(Game.gfx, 1, Layout.portraitAltX, Layout.portraitY, 0);
                    } else {
                        Game.sprites[spriteId].drawFrame(Game.gfx, 1, Layout.portraitX, Layout.portraitY, 0);
                    }

                    Ui.drawLines(Game.titleImage, 0, Layout.titleX, Layout.titleY, 3);
                    Game.buttons[1].paletteIndex = 1;
                    Game.drawText(Game.subtitleText, 1, 120, Layout.subtitleY, 33);
                }

                // The stats cell comes from posX and posY when showCurrent is set, else from
                // params[1] and params[2]; it indexes gridStats for the two values passed to
                // drawStats.
                int column = Game.showCurrent ? Game.posX : (int)Game.params[1];
                int row = Game.showCurrent ? Game.posY : (int)Game.params[2];
                // While animCount is nonzero, or in demo mode, the badge text replaces the stats.
                // It is drawn with palette 4, then again one pixel right and one pixel up with
                // palette 1, so the second copy lies on top.
                if (Game.animCount != 0 || Game.isDemo) {
                    Game.buttons[0].paletteIndex = 4;
                    Ui.drawLines(Game.badgeImage, 0, Layout.badgeX, Layout.badgeY, 10);
                    Game.buttons[0].paletteIndex = 1;
                    Ui.drawLines(Game.badgeImage, 0, Layout.badgeX + 1, Layout.badgeY - 1, 10);
                } else {
                    Game.drawStats(column, row, Layout.statsX, Layout.statsY, Game.rangeLimits[0], Game.rangeLimits[1], Game.gridStats[column][row][0], Game.gridStats[column][row][1], false, Layout.statsSize);
                }

                Game.gfx.setColor(8974079);
                Game.gfx.fillRect(Layout.tickerBarX, Layout.tickerBarY, Layout.tickerBarW, Layout.tickerBarH);
                drawTicker(Layout.tickerX, Layout.tickerY, Layout.tickerTextX, Layout.tickerTextY, true);
            }
        } else {
            // Same stripes, portrait and title as the panel branch above, followed by the ticker
            // and the badge, with no stats.
            Game.drawBox(0, 0, 240, 320, Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH, 296898, 296898, 8974079);
            Game.gfx.setColor(8982912);
            Game.gfx.fillRect(Layout.stripeX, Layout.stripeY, Layout.stripeW, Layout.stripeH);
            Game.gfx.setColor(8134024);
            Game.gfx.fillRect(Layout.stripeX - Layout.stripeStep, Layout.stripeY, Layout.stripeStep, Layout.stripeH);
            Game.gfx.setColor(6239893);
            Game.gfx.fillRect(Layout.stripeX - (Layout.stripeStep + (Layout.stripeStep >> 1)), Layout.stripeY, Layout.stripeStep >> 1, Layout.stripeH);
            Game.gfx.setColor(5194909);
            Game.gfx.fillRect(Layout.stripeX - (Layout.stripeStep + 2 * (Layout.stripeStep >> 1)), Layout.stripeY, Layout.stripeStep >> 1, Layout.stripeH);
            Game.gfx.setColor(2713264);
            Game.gfx.fillRect(Layout.stripeX - (Layout.stripeStep + 3 * (Layout.stripeStep >> 1)), Layout.stripeY, Layout.stripeStep >> 1, Layout.stripeH);
            Game.gfx.setColor(427457);
            Game.gfx.fillRect(Layout.stripeX - (Layout.stripeStep + 4 * (Layout.stripeStep >> 1)), Layout.stripeY, Layout.stripeStep >> 1, Layout.stripeH);
            Game.buttons[0].paletteIndex = 1;
            if (Game.titleImage != null) {
                int portraitIndex = Game.params[4] < 0 ? 0 : Game.params[4];
                int spriteId = Catalog.entries[portraitIndex][1];
                Game.sprites[spriteId].setPalette(0);
                if (portraitIndex == 1) {
                    Game.sprites[spriteId].drawFrame(Game.gfx, 1, Layout.portraitAltX, Layout.portraitY, 0);
                } else {
                    Game.sprites[spriteId].drawFrame(Game.gfx, 1, Layout.portraitX, Layout.portraitY, 0);
                }

                Ui.drawLines(Game.titleImage, 0, Layout.titleX, Layout.titleY, 3);
                Game.buttons[1].paletteIndex = 1;
                Game.drawText(Game.subtitleText, 1, 120, Layout.subtitleY, 33);
            }

            Game.gfx.setColor(8974079);
            Game.gfx.fillRect(Layout.tickerBarX, Layout.tickerBarY, Layout.tickerBarW, Layout.tickerBarH);
            drawTicker(Layout.tickerX, Layout.tickerY, Layout.tickerTextX, Layout.tickerTextY, true);
            Game.buttons[0].paletteIndex = 4;
            Ui.drawLines(Game.badgeImage, 0, Layout.badgeX, Layout.badgeY, 10);
            Game.buttons[0].paletteIndex = 1;
            Ui.drawLines(Game.badgeImage, 0, Layout.badgeX + 1, Layout.badgeY - 1, 10);
        }
    }

    // Draws the striped ticker row and the title caption next to it.
    private static void drawTicker(int x, int y, int textX, int textY, boolean alignToPanel) {
        // Thirty-four steps with only the odd ones drawn give 17 double triangles, each step
        // moving right by triangleWidth. Unlike drawTriangleRow, the count is fixed and the
        // midline comes from tickerHeight.
        int offset = 0;

        for(int step = 0; step < 34; ++step) {
            if (step % 2 != 0) {
                Game.gfx.setColor(294843);
                Game.gfx.fillTriangle(x + offset, y + (Layout.tickerHeight >> 1), x + offset + Layout.triangleWidth, y + (Layout.tickerHeight >> 1), x + offset - Layout.triangleSlant, y + (Layout.tickerHeight >> 1) - Layout.triangleHalfHeight);
                Game.gfx.fillTriangle(x + offset, y + (Layout.tickerHeight >> 1), x + offset + Layout.triangleWidth, y + (Layout.tickerHeight >> 1), x + offset - Layout.triangleSlant, y + (Layout.tickerHeight >> 1) + Layout.triangleHalfHeight);
            }

            offset += Layout.triangleWidth;
        }

        Game.buttons[1].setPalette(1);
        // With alignToPanel, the caption goes at the panel's right edge minus one pixel and textX
        // is not used.
        if (alignToPanel) {
            Game.drawText(Game.titleText, 1, Layout.panelX + Layout.panelW - 1, textY, 40);
        } else {
            Game.drawText(Game.titleText, 1, textX, textY, 36);
        }

    }

    // Loads the frame of the slot's sprite if it is missing; returns whether it was loaded.
    static boolean ensureLoaded(int slot, int frame) {
        // A frame counts as missing when the sprite has no moduleImages, that frame's entry is
        // null, or its first image is null, which is the state releaseFrames leaves. buildPalette
        // is then called for the frame with arguments 0, 0 and -1.
        if (Game.sprites[Game.slots[slot][2]].moduleImages == null || Game.sprites[Game.slots[slot][2]].moduleImages[frame] == null || Game.sprites[Game.slots[slot][2]].moduleImages[frame][0] == null) {
            Game.sprites[Game.slots[slot][2]].buildPalette(frame, 0, 0, -1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must follow swapBuffers: it copies savedGfx back into Game.gfx, and savedGfx is null again
     * afterwards.
     */
    static void restoreBuffer() {
        Game.gfx = Game.savedGfx;
        Game.savedGfx = null;
    }

    /**
     * Puts all race state back to its start for the current Game.gameMode and the Game.params[0]
     * vehicle. Modes 2 and 3 leave pickup, obstacle, hazard and bonus as they were and skip
     * spawnTraffic; the marker is cleared in every mode.
     */
    static void resetRace() {
        Game.racePhase = World.startPhase;
        Game.raceDelay = World.startDelay + 300;
        Game.countdownStep = 0;
        Game.raceOver = false;
        Game.raceFailed = false;

        int index;
        // Only the first five rivals are cleared here.
        for(index = 0; index < 5; ++index) {
            Game.rivals[index].active = false;
        }

        if (Game.gameMode != 2 && Game.gameMode != 3) {
            Game.pickup.active = false;
        }

        if (Game.gameMode != 2 && Game.gameMode != 3) {
            Game.obstacle.active = false;
        }

        if (Game.gameMode != 2 && Game.gameMode != 3) {
            Game.hazard.active = false;
        }

        Game.marker.active = false;
        if (Game.gameMode != 2 && Game.gameMode != 3) {
            Game.bonus.active = false;
        }

        // The player is first placed with wrapLength - 3 and 1023; modes 1, 2, 3 and 6 place it
        // again further down.
        Game.player.placeAt(0, Game.wrapLength - 3, 1023, 0);
        Game.player.velocity = 0;
        Game.player.lateralVelocity = 0;
        Game.player.active = true;
        Format.collisionCount = 0;
        Format.lastHit = -1;
        Game.cameraVelocity = 0;
        Game.cameraAccel = 0;
        Game.cameraSegment = Game.player.segment;
        // The camera starts cameraLag behind the player. When that goes negative, 1024 is added
        // and the camera moves back one segment, wrapping at wrapLength: offset 100 with a lag of
        // 300 gives 824 in the previous segment, and segment 0 becomes wrapLength - 1.
        Game.scrollBase = Game.player.offset - World.cameraLag;
        Game.cameraLateral = Game.player.lateral;
        Game.cameraTilt = 0;
        Game.cameraShift = 0;
        if (Game.scrollBase < 0) {
            Game.scrollBase += 1024;
            if (--Game.cameraSegment < 0) {
                Game.cameraSegment += Game.wrapLength;
            }
        }

        Game.cameraBob = 0;
        Game.cameraHeight = World.cameraHeight;
        Game.energy = 0;
        Format.scaleX = 4096;
        Format.scaleY = 4096;
        short baseStat;
        // total adds an upgrade bonus to the vehicle's column-3 stat: baseStat 1000 with
        // upgrades[4] of 409600 gives 1000 + (4096000 >> 12) = 2000, and topSpeedFactor = (1000 <<
        // 12) / 2000 = 2048.
        int total = (baseStat = Game.vehicleStats[Game.params[0]][3]) + (baseStat * Game.upgrades[4] / 100 >> 12);
        Game.topSpeedFactor = (baseStat << 12) / total;
        Game.baseSpeed = 512;
        Game.boost = 0;
        Game.comboCount = 0;
        Game.comboTimer = 0;
        if (Game.isDemo) {
            Game.demoStep = 0;
        }

        Game.trickCount = 0;
        Game.trickActive = false;

        for(index = 0; index < Game.checkpointCount; ++index) {
            Game.checkpointFlags[index] = 0;
        }

        Game.lastHits[0] = -1;
        Game.lastHits[1] = -1;
        Game.cameraLateral = Game.player.lateral;
        Game.airTime = 0;
        Game.lastLane = -1;
        Game.laneTimer = 0;
        Game.currentSkin = Game.selectedSkin;
        Game.zoom = 16384;
        int rivalTotal;
        // Mode 1 uses 13 traffic slots and every other mode uses 7.
        if (Game.gameMode == 1) {
            Game.rivalCount = 13;
            rivalTotal = 13;
        } else {
            Game.rivalCount = 7;
            rivalTotal = 7;
        }

        // The first three slots move at 30 * difficulty >> 7 and the rest at 20 * difficulty >> 7;
        // with difficulty 128 that is 30 and 20. Both columns of each row start equal.
        for(index = 0; index < rivalTotal; ++index) {
            if (index < 3) {
                Format.trafficSpeeds[index][1] = 30 * Game.difficulty >> 7;
            } else {
                Format.trafficSpeeds[index][1] = 20 * Game.difficulty >> 7;
            }

            Format.trafficSpeeds[index][0] = Format.trafficSpeeds[index][1];
        }

        if (Game.gameMode != 2 && Game.gameMode != 3) {
            Format.spawnTraffic();
        }

        // The start position is 1 in mode 5, 0 in mode 3, 3 in modes 1, 2 and 6, and the rival
        // count otherwise; mode 6 also sets targetPosition to the rival count.
        if (Game.gameMode == 5) {
            Game.startPosition = 1;
        } else if (Game.gameMode == 3) {
            Game.startPosition = 0;
        } else if (Game.gameMode == 2) {
            Game.startPosition = 3;
        } else if (Game.gameMode == 6) {
            Game.startPosition = 3;
        } else if (Game.gameMode == 1) {
            Game.startPosition = 3;
        } else {
            Game.startPosition = Game.rivalCount;
        }

        if (Game.gameMode == 6) {
            Game.targetPosition = Game.rivalCount;
        }

        Overlay.reset();
        Game.raceTime = 0L;

        for(index = 0; index < Game.lapTimes.length; ++index) {
            Game.lapTimes[index] = 0;
        }

        Game.player.laneTarget = 0;
        Format.markerLap = 1;
        // Mode 5 outside demo gets a time limit of 20, and mode 4 gets energy 100 with no drain.
        // Modes 1, 2, 3 and 6 re-place the player at wrapLength - 1 with -7168, set cruiseSpeed to
        // 68266 and laneTarget to -1; mode 2 also resets the ring counters and mode 3 the best lap
        // time.
        if (Game.gameMode == 5 && !Game.isDemo) {
            Game.timeLimit = 20;
        } else if (Game.gameMode == 4) {
            Game.energy = 100;
            Game.energyDrain = 0;
        } else if (Game.gameMode == 3) {
            Game.player.placeAt(0, Game.wrapLength - 1, -7168, 0);
            Game.player.cruiseSpeed = 68266;
            Game.bestLapTime = 0L;
            Game.player.laneTarget = -1;
        } else if (Game.gameMode == 2) {
            Game.player.placeAt(0, Game.wrapLength - 1, -7168, 0);
            Game.player.cruiseSpeed = 68266;
            Game.ringsCollected = 0;
            Game.ringsMissed = 0;
            Game.ringText = "";
            Game.ringStreak = 0;
            Game.player.laneTarget = -1;
        } else if (Game.gameMode == 6) {
            Game.player.placeAt(0, Game.wrapLength - 1, -7168, 0);
            Game.player.cruiseSpeed = 68266;
            Game.player.laneTarget = -1;
        } else if (Game.gameMode == 1) {
            Game.player.placeAt(0, Game.wrapLength - 1, -7168, 0);
            Game.player.cruiseSpeed = 68266;
            Game.player.laneTarget = -1;
        }

        // Only modes 1, 2 and 6 get a countdown: timeLimitSeconds is converted to milliseconds, so
        // 60 seconds gives 60000.
        if (Game.gameMode != 2 && Game.gameMode != 6 && Game.gameMode != 1) {
            Game.timeLeft = 0;
        } else {
            Game.timeLeft = Game.timeLimitSeconds * 1000;
        }

        Game.goalReached = false;
        Game.points = 0;
        Game.targetIndex = -1;
        Game.lastTarget = -1;
        Game.targetTimer = 0;

        for(index = 0; index < 1; ++index) {
            Game.bonusCounters[index] = 0;
        }

        Game.stunts = 0;
        Game.flips = 0;
        Game.spins = 0;
        Game.lives = Game.maxLives;
        Game.cameraBob = 0;
        Format.resetAll();
        Game.slowMotionTimer = 0;
        Game.shaking = false;
        Game.turnAngle = 0;
        Game.speedLimit = Game.baseSpeed;
        Game.currentSpeed = Game.baseSpeed;
        Game.targetSpeed = Game.baseSpeed;
        Game.drift = 0;
        Game.grip = 4096;
        Game.position = Game.startPosition;
        Game.steerRange = 1024;
        Game.crashTimer = 0;
        GameLoop.stopShake();
        Game.animTick = 0;
        Game.finishTimer = 0;
        Game.overtakes = 0;
        Format.crashCount = 0;
        Format.bonusCount = 0;
        Game.photoFinish = false;
        // Ghost frames are dropped one by one and then the array itself, so the next race starts
        // with none.
        if (Game.ghostFrames != null) {
            for(index = 0; index < Game.ghostFrames.length; ++index) {
                Game.ghostFrames[index] = null;
            }

            Game.ghostFrames = null;
        }

    }

    /**
     * Fills titleImage, subtitleText and badgeImage for the current game mode. The title uses
     * string 427 + gameMode, for example 427 in mode 0, and the subtitle comes from modeTitleIds.
     */
    static void pickTitleTexts() {
        Game.titleImage = null;
        Game.badgeImage = null;
        Game.subtitleText = null;
        Game.buttons[0].setPalette(1);
        int modeTextId;
        Game.titleImage = Ui.wrapLines(Resources.getString(modeTextId = 427 + Game.gameMode), 0, Layout.titleWrapWidth);
        Game.subtitleText = Resources.getString(Game.modeTitleIds[Game.gameMode][0]);
        Resources.randomInt(398, 405);

        int badgeTextId;
        // Badge strings are picked with Resources.randomInt(398, 405) until the id differs from
        // the title's. The wrap width is badgeWrapWidth plus the width of frame 3 of sprite 46.
        do {
            Game.badgeImage = Ui.wrapLines(Resources.getString(badgeTextId = Resources.randomInt(398, 405)), 0, Layout.badgeWrapWidth + Game.sprites[46].getFrameWidth(3));
        } while(badgeTextId == modeTextId);

        // Demo mode overrides the title and subtitle with strings 435 and 373 but keeps the chosen
        // badge.
        if (Game.isDemo) {
            Game.titleImage = Ui.wrapLines(Resources.getString(435), 0, Layout.titleWrapWidth);
            Game.subtitleText = Resources.getString(373);
        }

    }

    // Returns 0 while no choice is confirmed, otherwise the chosen option.
    static int showMessage(String text, int type, int y, int width, int height) {
        // The box is centred horizontally: 240 - width >> 1 parses as (240 - width) >> 1, so a
        // width of 200 puts it at x 20.
        Game.drawBox(240 - width >> 1, y, width, height, 0, 0, 0, 0, 8974079, 294843, 8974079);
        Game.buttons[0].setPalette(1);
        Game.drawWrappedText(text, 0, Layout.messageTextX, y + Layout.messageTextY, 17);
        int optionY;
        // The options start messageFooterH above the bottom of the box, and the cursor sits one
        // lineHeight lower.
        int cursorY = (optionY = y + height - Layout.messageFooterH) + Layout.lineHeight;
        Game.buttons[0].setPalette(1);
        // Type 0 shows two options 12 pixels apart and moves the cursor by (messageChoice - 1) *
        // 12, so messageChoice is expected to be 1 or 2. Type 1 shows one option, and any other
        // type draws no option text.
        if (type == 0) {
            optionY += Layout.messageOptionY;
            cursorY += Layout.messageOptionY;
            Ui.drawTextId(16, 0, Layout.messageOptionX, optionY, 17);
            optionY += 12;
            Ui.drawTextId(17, 0, Layout.messageOptionX, optionY, 17);
            cursorY += (Game.messageChoice - 1) * 12;
        } else if (type == 1) {
            optionY += Layout.messageSingleOptionY;
            cursorY += Layout.messageSingleOptionY;
            Ui.drawTextId(0, 0, Layout.messageOptionX, optionY, 17);
        }

        Game.sprites[44].drawFrame(Game.gfx, 7, Config.arrowX, cursorY, 0);
        if (Game.keyState[15] != 1 && Game.keyState[18] != 1 && Game.keyState[6] != 1) {
            // 3 - messageChoice flips between 1 and 2. Precedence ties the type check to keys 11
            // and 3 only, so keys 12 and 9 flip the choice for any type.
            if (type == 0 && (Game.keyState[11] == 1 || Game.keyState[3] == 1) || Game.keyState[12] == 1 || Game.keyState[9] == 1) {
                Game.messageChoice = 3 - Game.messageChoice;
            }

            return 0;
        } else {
            // On confirm the message closes; type 1 always returns 2, and other types return
            // messageChoice.
            Game.messageActive = false;
            return type == 1 ? 2 : Game.messageChoice;
        }
    }

    /**
     * Draws a menu screen's background, header frames, title, optional icon, progress bar or time
     * label, and softkeys. The icon frame and top bar depend on screenId. Whenever icon is 0 or
     * more, the top bar uses frame 4 and frame icon of sprite 30 is drawn next to the title.
     */
    static void drawMenuFrame(Graphics g, String title, int icon, String leftSoftkey, String rightSoftkey, boolean reserved, boolean showProgress) {
        Game.gfx.setColor(5747199);
        Game.gfx.fillRect(0, 0, 240, 320);
        // Screens 27, 23, 31, 29, 20, 58, 19, 30 and 63 use icon frame 5 with top bar 4 or 0.
        if (Game.screenId == 27 || Game.screenId == 23 || Game.screenId == 31 || Game.screenId == 29 || Game.screenId == 20 || Game.screenId == 58 || Game.screenId == 19 || Game.screenId == 30 || Game.screenId == 63) {
            Game.iconSheet.drawFrame(Game.gfx, 5, Layout.headerIconX, Layout.headerIconY, 0);
            if (icon >= 0) {
                Game.textSheet.drawFrame(Game.gfx, 4, 0, Layout.topBarY, 0);
            } else {
                Game.textSheet.drawFrame(Game.gfx, 0, 0, Layout.topBarY, 0);
            }

            Game.textSheet.drawFrame(Game.gfx, 1, 0, Layout.bottomBarY, 0);
        } else if (Game.screenId != 25 && Game.screenId != 26 && Game.screenId != 37 && Game.screenId != 33) {
            if (Game.screenId != 36 && Game.screenId != 38) {
                if (Game.screenId == 39) {
                    Game.iconSheet.drawFrame(Game.gfx, 11, Layout.headerIconX, Layout.headerIconY, 0);
                    Game.textSheet.drawFrame(Game.gfx, 1, 0, Layout.bottomBarY, 0);
                    if (icon >= 0) {
                        Game.textSheet.drawFrame(Game.gfx, 4, 0, Layout.topBarY, 0);
                    } else {
                        Game.textSheet.drawFrame(Game.gfx, 8, 0, Layout.topBarY, 0);
                    }
                } else {
                    if (Game.screenId != 61 && Game.screenId != 62) {
                        Game.iconSheet.drawFrame(Game.gfx, 2, Layout.headerIconX, Layout.headerIconY, 0);
                    } else {
                        Game.iconSheet.drawFrame(Game.gfx, 11, Layout.headerIconX, Layout.headerIconY, 0);
                    }

                    if (icon >= 0) {
                        Game.textSheet.drawFrame(Game.gfx, 4, 0, Layout.topBarY, 0);
                    } else {
                        Game.textSheet.drawFrame(Game.gfx, 0, 0, Layout.topBarY, 0);
                    }

                    Game.textSheet.drawFrame(Game.gfx, 1, 0, Layout.bottomBarY, 0);
                }
            } else {
                Game.textSheet.drawFrame(Game.gfx, 1, 0, Layout.bottomBarY, 0);
                Game.iconSheet.drawFrame(Game.gfx, 11, Layout.headerIconX, Layout.headerIconY, 0);
                if (icon >= 0) {
                    Game.textSheet.drawFrame(Game.gfx, 4, 0, Layout.topBarY, 0);
                } else {
                    Game.textSheet.drawFrame(Game.gfx, 8, 0, Layout.topBarY, 0);
                }
            }
        } else {
            Game.iconSheet.drawFrame(Game.gfx, 7, Layout.headerIconX, Layout.headerIconY, 0);
            if (icon >= 0) {
                Game.textSheet.drawFrame(Game.gfx, 4, 0, Layout.topBarY, 0);
            } else {
                Game.textSheet.drawFrame(Game.gfx, 8, 0, Layout.topBarY, 0);
            }

            Game.textSheet.drawFrame(Game.gfx, 1, 0, Layout.bottomBarY, 0);
        }

        Game.buttons[1].setPalette(1);
        Game.drawText(title, 1, Layout.menuTitleX, Layout.menuTitleY, 17);
        if (icon >= 0) {
            Game.sprites[30].drawFrame(Game.gfx, icon, Layout.menuIconX, Layout.menuIconY, 0);
        }

        // Screen 31 gets no progress element; screens 36, 27, 63, 29 and 30 show the formatted
        // displayedTime; every other screen gets the level bar, computed as in drawScreen.
        if (showProgress) {
            if (Game.screenId != 31) {
                if (Game.screenId != 36 && Game.screenId != 27 && Game.screenId != 63 && Game.screenId != 29 && Game.screenId != 30) {
                    int stage = Game.levelNumber < 30 ? Game.levelNumber : 29;
                    int target = 144 * (Game.timer - Game.stageTimes[stage - 1]) / (Game.stageTimes[stage] - Game.stageTimes[stage - 1]);
                    Game.gfx.setColor(8425345);
                    Game.gfx.fillRect(48 - Layout.progressOffset, Layout.progressFrameY, 144, Layout.progressFrameH);
                    Game.gfx.setColor(0);
                    Game.gfx.fillRect(49 - Layout.progressOffset, Layout.progressY, 142, Layout.progressH);
                    Game.gfx.setColor(16777215);
                    Game.gfx.fillRect(49 - Layout.progressOffset, Layout.progressY, Game.barProgress - 2, Layout.progressH);
                    if (Game.barProgress < target && Game.blinkOn) {
                        int frameCount = Game.sprites[30].getAnimFrameCount(0);
                        Game.sprites[30].drawAnimFrame(Game.gfx, 0, Game.animTick % frameCount, Game.barProgress, Layout.progressY, 0);
                    }

                    for(int tick = 1; tick < 8; ++tick) {
                        // These dividers are drawn through the Graphics passed in as g, while
                        // everything else in this method uses Game.gfx.
                        g.setColor(8425345);
                        g.fillRect(48 + tick * Layout.progressTickSpacing - Layout.progressOffset, Layout.progressY, 1, Layout.progressH);
                    }

                    Game.drawText(String.valueOf(Game.levelNumber), 1, Layout.levelLabelX, Layout.levelLabelY, 17);
                } else {
                    Game.buttons[1].setPalette(1);
                    Game.drawText(Overlay.formatTime(Game.displayedTime), 1, Layout.timeLabelX, Layout.timeLabelY, 17);
                }
            }

            Game.buttons[1].setPalette(1);
        }

        Game.drawSoftkeys(leftSoftkey, rightSoftkey);
    }

    static void drawFrameImage() {
        // Copies the cached frame image at the origin onto the current target; drawDialog relies
        // on it to restore the dialog's background.
        Game.gfx.drawImage(Game.frameImage, 0, 0, 0);
    }

    /**
     * Option 0 toggles sound, option 1 music and option 2 vibration, each only on a confirm press
     * (key 15, 18 or 6); the return value says whether a setting changed.
     */
    static boolean handleToggle(int option) {
        boolean toggled = false;
        if (option == 0) {
            if (Game.keyState[15] == 1 || Game.keyState[18] == 1 || Game.keyState[6] == 1) {
                // The assignment flips the flag and then tests the new value, so sfxPending is set
                // only when sound is turned on.
                if (Game.soundEnabled = !Game.soundEnabled) {
                    Game.sfxPending = true;
                }

                // With both sound and music off, sound slots 0 and 1 are unloaded; turning sound
                // off also stops channel 1.
                if (!Game.soundEnabled && !Game.musicEnabled) {
                    Resources.unloadSound(0);
                    Resources.unloadSound(1);
                }

                if (!Game.soundEnabled) {
                    Resources.stopSound(1);
                }

                toggled = true;
            }
        } else if (option == 1) {
            if (Game.keyState[15] == 1 || Game.keyState[18] == 1 || Game.keyState[6] == 1) {
                if (Game.musicEnabled = !Game.musicEnabled) {
                    Game.sfxPending = true;
                }

                if (!Game.soundEnabled && !Game.musicEnabled) {
                    Resources.unloadSound(0);
                    Resources.unloadSound(1);
                }

                // Turning music on clears musicSuspended and plays sound 0, or sound 1 in
                // sub-state 45; turning it off stops sound 0.
                if (Game.musicEnabled) {
                    Game.musicSuspended = false;
                    if (Game.subState != 45) {
                        Resources.playSound(0, 0, 1);
                    } else {
                        Resources.playSound(1, 0, 1);
                    }
                }

                if (!Game.musicEnabled) {
                    Resources.stopSound(0);
                }

                toggled = true;
            }
        } else if (option == 2 && (Game.keyState[15] == 1 || Game.keyState[18] == 1 || Game.keyState[6] == 1)) {
            Game.vibrationEnabled = !Game.vibrationEnabled;
            toggled = true;
            // Ui.applySettings runs only for the vibration toggle.
            Ui.applySettings();
        }

        // Runs on every call, whether or not a key was pressed: with both sound and music off,
        // sfxPending is set.
        if (!Game.soundEnabled && !Game.musicEnabled) {
            Game.sfxPending = true;
        }

        return toggled;
    }
}
