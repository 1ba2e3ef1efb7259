import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreens {

    /**
     * Redirects drawing into the offscreen buffer. It must be paired with restoreBuffer, which
     * puts the saved Graphics back.
     */
    static void swapBuffers() {
        sb.savedGraphics = sb.graphics;
        sb.graphics = sb.offscreenGraphics;
    }

    /**
     * Opens the child menu of the given item. Row layout of menuTable: column 0 is the screen to
     * open, and the items start at column 3.
     */
    static void openMenuItem(int item) {
        int target;

        int entry = sb.currentMenu;
        int base = item + 3;
        target = sb.menuTable[entry][base];
        // -1 marks an item with no child menu. Such an item goes back, except on screen 17 with
        // the feature on.
        if (target == -1) {
            // opens the purchase link when the feature is switched on
            if (sb.screenId == 17 && sb.aspState.indexOf("ON") != -1) {
                try {
                    ((MIDlet) GloftASP6.app).platformRequest(sb.buyUrl);
                } catch (Exception buyEx) {}
                return;
            }
            if (sb.screenId == 17 && sb.aspState.indexOf("ON") == -1) {
                goBack();
                return;
            }
            goBack();
            return;
        }

        int screen;

        int entry2 = target;
        screen = sb.menuTable[entry2][0];

        // The parent is pushed before the screen opens. stackDepth rises only after the open, so
        // FlowControl.open still sees the old depth.
        sb.menuStack[sb.stackDepth] = sb.currentMenu;

        FlowControl.open(screen);
        sb.currentMenu = target;
        sb.stackDepth++;
    }

    // sets all cached frame entries to null for a given slot
    static void clearSlots(int i) {
        int idx;

        SpriteSheet spr;
        spr = sb.sprites[sb.slotMap[i][2]];
        if (spr.frameImages == null) {
            return;
        }
        for (idx = 0; idx < spr.frameImages.length; idx++) {
            if (spr.frameImages[idx] != null) {
                spr.frameImages[idx][0] = null;
            }
        }
    }

    // loads the menu page sprite - chooses the page-specific image from Catalog
    static void loadMenuPage() {

        int MENU_IMAGE = 29;
        int spriteIdx;
        // A negative selection[4] means no page-specific image, so image 29 is used.
        if (sb.selection[4] >= 0) {
            spriteIdx = Catalog.table[sb.selection[4]][1];
        } else {
            spriteIdx = MENU_IMAGE;
        }
        // An already loaded sprite is reused rather than loaded again.
        if (sb.sprites != null && sb.sprites[spriteIdx] != null) {
            sb.activeSprite = sb.sprites[spriteIdx];
        } else {
            sb.activeSprite = Draw.loadSprite(spriteIdx, false, 0, -1);
        }
    }

    static boolean handleMenuInput(int i) {
        int itemCount = 2;
        int upKey = 11;
        int downKey = 12;
        // The static part of the dialog is rebuilt only on first entry or when forced. On first
        // entry the selection is also cleared to -1, so no button is highlighted.
        if (sb.initPending || sb.forceShow) {
            if (sb.initPending) {
                sb.selected[i] = -1;
            }

            sb.initPending = false;
            // the static part of the dialog is drawn into the offscreen buffer
            swapBuffers();
            // reset clip to full screen
            Draw.clip(0, 0, 240, 320);
            drawGameHud(false, false);
            drawOverlay();
            sb.setOrigin(Layout.originX, Layout.originY);
            // card background
            sb.graphics.setColor(1399159);
            sb.graphics.fillRect(Layout.cardX, Layout.cardY, Layout.cardWidth, Layout.cardHeight);
            // card inner
            sb.graphics.setColor(294843);
            sb.graphics.fillRoundRect(10, Layout.innerCardY, 220, Layout.innerCardHeight, 5, 5);
            // card border
            sb.graphics.setColor(8974079);
            sb.graphics.drawRoundRect(10, Layout.innerCardY, 220, Layout.innerCardHeight, 5, 5);
            // draw text label inside card
            String menuLabel;
            if (sb.screenId == 34) {
                menuLabel = sb.formatText(Resources.getString(0x16b), 1, 240);
            } else if (sb.screenId == 60) {
                menuLabel = sb.formatText(Resources.getString(4), 1, 240);
            } else {
                menuLabel = sb.formatText(Resources.getString(9), 1, 240);
            }

            sb.buttons[1].setPalette(1);
            sb.drawTextAt(menuLabel, 1, Layout.labelX, Layout.labelY, 17);

            if (sb.screenId == 17) {
                sb.buttons[0].setPalette(1);
                FlowControl.drawIcon(0x11c, 0, Layout.aspIconX, Layout.cardY - 2,
                    33);
            }

            if (sb.screenId == 17 && sb.aspState.indexOf("ON") != -1) {
                GameScreen.showMessage(2, -1, 0);
            }

            // Switch back to the screen before blitting, or the buffer would be drawn onto itself.
            restoreBuffer();
            Draw.clip(0, 0, 240, 320);
            sb.dirty[i] = true;
            // blit offscreen to screen
            drawBufferImage();
        }

        if (sb.dirty[i]) {
            // restore the card area from the buffer before redrawing the buttons
            if (!sb.forceShow) {
                Draw.clip(10, Layout.innerCardY, 220,
                    Layout.innerCardHeight);
                drawBufferImage();
                Draw.clip(0, 0, 240, 320);
            }

            // draw the option buttons
            for (int j = 0; j < itemCount; j++) {
                if (sb.screenId == 17 && sb.aspState.indexOf("ON") != -1) {
                    sb.drawButton(180, 26, 30, Layout.buttonRowY - 25 - 6 + (Layout.buttonSpacing << 1) * j,
                        2181814, 217477);
                } else {
                    // Two 60-wide buttons sit on each side of x = 120, half a gap apart. Example:
                    // with buttonGap 20, j=0 gives x=50 and j=1 gives x=130.
                    sb.drawButton(60, 26, 120 + (j - 1) * (60 + (Layout.buttonGap >> 1)) + j * (Layout.buttonGap >> 1),
                        Layout.buttonRowY - 25 + 8, 2181814, 217477);
                }

                if (sb.selected[i] == j) {
                    sb.buttons[1].setPalette(0);
                    // highlight the selected button
                    if (sb.screenId == 17 && sb.aspState.indexOf("ON") != -1) {
                        sb.drawButton(180, 26, 30, Layout.buttonRowY - 25 - 6 + (Layout.buttonSpacing << 1) * j,
                            2181814, 9099241);
                    } else {
                        sb.drawButton(60, 26, 120 + (j - 1) * (60 + (Layout.buttonGap >> 1)) + j * (Layout.buttonGap >> 1),
                            Layout.buttonRowY - 25 + 8, 2181814, 9099241);
                    }
                } else {
                    sb.buttons[1].setPalette(1);
                }

                if (sb.screenId == 17 && sb.aspState.indexOf("ON") != -1) {
                    if (j == 1) {
                        sb.buttons[1].setPalette(0);
                    }
                    if (j == 0) {
                        FlowControl.drawIcon(0x11, 1, Layout.aspButtonX,
                            Layout.buttonRowY - 12 - 6 + (Layout.buttonSpacing << 1) * j, 3);
                    } else {
                        FlowControl.drawIcon(0x11e, 1, Layout.aspButtonX,
                            Layout.buttonRowY - 12 - 6 + (Layout.buttonSpacing << 1) * j, 3);
                    }
                } else {
                    int buttonIcon;
                    if (j == 0) {
                        buttonIcon = 17;
                    } else {
                        buttonIcon = 18;
                    }
                    // The icons are centred on their buttons. With gap 20, j=0 gives 80 and j=1
                    // gives 160, which is the button x plus 30.
                    FlowControl.drawIcon(buttonIcon, 1,
                        120 + (j - 1) * (30 + (Layout.buttonGap >> 1)) + j * ((Layout.buttonGap >> 1) + 30),
                        Layout.buttonRowY, 3);
                }

            }

            // The buttons are redrawn only after a change, until input marks the slot dirty again.
            sb.dirty[i] = false;
        }

        return sb.handleKey(i, itemCount, upKey, downKey, true);
    }

    /**
     * Does nothing at the root (depth 0). Otherwise it pops the parent menu and reopens its
     * screen.
     */
    static void goBack() {
        if (sb.stackDepth > 0) {
            sb.stackDepth--;
            sb.currentMenu = sb.menuStack[sb.stackDepth];
            sb.needsRefresh = true;

            // navigate to the screen at this menu entry
            FlowControl.open(sb.menuTable[sb.currentMenu][0]);
        }
    }

    /**
     * Draws the filled part of a zigzag bar. It reads sb.segmentCount, which drawWaveBar sets, so
     * it has to run after drawWaveBar.
     */
    static final void drawZigzagBar(int x, int y, int progress,
            int segments) {

        if (sb.screenId != 12 || sb.subScreen == 43) {
            y = Layout.zigzagY;
        }
        if (progress > 0) {
            int tempx = 0;
            // The filled steps scale with progress out of segments. Example: 43 steps at half
            // progress give 21, and only odd steps draw a triangle pair.
            int count = progress * sb.segmentCount / segments;
            for (int i = 0; i < count; i++) {
                if (i % 2 != 0) {
                    sb.graphics.setColor(16777215);
                    sb.graphics.fillTriangle(x + tempx, y + (Layout.zigzagHeight >> 1), x + tempx + Layout.waveStep,
                        y + (Layout.zigzagHeight >> 1),
                        x + tempx - Layout.waveSlant, y + (Layout.zigzagHeight >> 1) - Layout.waveAmplitude);
                    sb.graphics.fillTriangle(x + tempx, y + (Layout.zigzagHeight >> 1), x + tempx + Layout.waveStep,
                        y + (Layout.zigzagHeight >> 1),
                        x + tempx - Layout.waveSlant, y + (Layout.zigzagHeight >> 1) + Layout.waveAmplitude);
                }
                tempx += Layout.waveStep;
            }
        }
    }

    static void setRedrawNeeded() {
        sb.optionToggle = true;
    }

    static void drawOverlay() {
        sb.overlay.drawFrame(sb.graphics, 0, Layout.overlayX, Layout.overlayY, 0);
        sb.overlay.drawFrame(sb.graphics, 0, Layout.overlayX, Layout.overlayY, 0);
    }

    /**
     * Returns the menu to the given root. All ten slots are cleared, except the selections on
     * screen 16 when keepSelection is set.
     */
    static void resetMenuTo(int menuId) {
        for (int i = 0; i < 10; i++) {
            // reset selection slots unless the selection is kept
            if (sb.screenId != 16 || !sb.keepSelection) {
                sb.selected[i] = 0;
            }

            // clear dirty flags
            sb.dirty[i] = false;
        }
        // reset nav stack
        sb.stackDepth = 0;
        sb.currentMenu = menuId;
        // force redraw on next render pass
        sb.needsRefresh = true;
    }

    /**
     * Puts a visible object into its bucket of the draw lists. Each bucket list stays sorted by
     * descending priority.
     */
    static void insertSorted(Format obj) {

        if (!obj.enabled) {
            return;
        }

        // The bucket is the object's distance ahead of baseIndex[0], wrapped by sb.wrap. Example:
        // wrap 100, base 98, index 2 gives -96, which wraps to bucket 4.
        int bucket = obj.index - sb.baseIndex[0];

        if (bucket < 0) {
            bucket += sb.wrap;
        }
        // buckets 0-6, and bucket 7 only below the minimum priority
        if (bucket < 7 || (bucket == 7 && obj.priority < sb.minPriority)) {
            if (!obj.canInsert(bucket)) {
                return;
            }

            short count = sb.counts[bucket];
            Format[] slot = sb.lists[bucket];

            // When the bucket is full the object is left out of the sorted list. The kind list
            // below still gets it.
            if (count < slot.length) {

                int pos = 0;

                // walks forward until an insertion point is found
                while (pos < count) {
                    // The scan stops at the first entry with a strictly lower priority. An object
                    // of equal priority therefore goes after the entries already there, so arrival
                    // order is kept among equals.
                    if (slot[pos].priority < obj.priority) {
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
                sb.counts[bucket]++;
            }

            // Objects of kind 0 and 4 are also kept in a separate, unsorted list per bucket, in
            // the order they arrive.
            if (obj.kind == 0 || obj.kind == 4) {
                sb.kindLists[bucket][sb.kindCounts[bucket]] = obj;
                sb.kindCounts[bucket]++;
            }
        }
    }

    /**
     * Moves the selection of one menu slot on up or down keys and marks the slot dirty. It returns
     * true only when a confirm key is read while needsRefresh is set.
     */
    static boolean processKeyState(int slot, int itemCount, int upKey, int downKey, boolean wrap,
                                   boolean wrapDown, boolean okKey) {
        // Three key maps are chosen by the platform's colour and touch support.
        int[] keyMap;
        // pick key map based on device capabilities
        if (Platform.isColor() && Platform.isTouch()) {
            keyMap = sb.keyMapA;
        } else if (Platform.isTouch()) {
            keyMap = sb.keyMapB;
        } else {
            keyMap = sb.keyMapC;
        }

        // fire key confirms the current item
        if (sb.needsRefresh && (sb.keyState[15] < 0 || sb.keyState[19] < 0 || sb.keyState[6] < 0)) {
            if (sb.ready) {
                try {
                    if (sb.sfxEnabled && !sb.tempFlag) {
                        if (sb.screenId != 46 || sb.selected[0] != 3) {
                            if (sb.screenId != 16 ||
                                sb.selected[0] != 0) {
                                if (sb.screenId != 16 ||
                                    keyMap[sb.selected[0]] != 286) {
                                    // Slot 0 is switched to 16 when it holds a cost of at least
                                    // cost[16]. It is also set to 16 when it is empty.
                                    if (Resources.isPlaying(0) &&
                                        sb.costs[Resources.currentSounds[0]] >=
                                        sb.costs[16] &&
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
                    // tempFlag suppresses this only once. Exceptions from the sound calls are
                    // swallowed, so confirm still returns true.
                    sb.tempFlag = false;
                } catch (Exception menuPageException) {
                }
            }
            return true;
        }

        if ((upKey == 11 || upKey == 3) &&
            (sb.keyState[11] < 0 ||
             sb.keyState[3] < 0)) {
            if (sb.soundOn) {
                sb.playSound(14, 0, 1);
            }

            // At the first item, up wraps to the last item only when wrap is set. Otherwise the
            // selection stays at 0.
            if (sb.selected[slot] == 0) {
                if (wrap) {
                    sb.selected[slot] = itemCount - 1;
                }
            } else {
                sb.selected[slot] = sb.selected[slot] - 1;
            }
            sb.dirty[slot] = true;
        }

        if ((upKey == 13 || upKey == 5) &&
            (sb.keyState[13] < 0 ||
             sb.keyState[5] < 0)) {
            if (sb.soundOn) {
                sb.playSound(14, 0, 1);
            }

            if (sb.selected[slot] == 0) {
                if (wrap) {
                    sb.selected[slot] = itemCount - 1;
                }
            } else {
                sb.selected[slot] = sb.selected[slot] - 1;
            }

            sb.dirty[slot] = true;
        }

        if ((downKey == 12 || downKey == 9) &&
            (sb.keyState[12] < 0 ||
             sb.keyState[9] < 0)) {
            if (sb.soundOn) {
                sb.playSound(14, 0, 1);
            }
            // At the last item, down wraps to 0 only when wrap is set.
            if (sb.selected[slot] == itemCount - 1) {
                if (wrap) {
                    sb.selected[slot] = 0;
                }
            } else {
                sb.selected[slot] = sb.selected[slot] + 1;
            }

            sb.dirty[slot] = true;
        }

        if ((downKey == 14 || downKey == 7) &&
            (sb.keyState[14] < 0 ||
             sb.keyState[7] < 0)) {
            if (sb.soundOn) {
                sb.playSound(14, 0, 1);
            }
            if (sb.selected[slot] == itemCount - 1) {
                if (wrap) {
                    sb.selected[slot] = 0;
                }
            } else {
                sb.selected[slot] = sb.selected[slot] + 1;
            }

            sb.dirty[slot] = true;
        }

        return false;
    }

    // draws the game HUD background
    // full=true draws the top and bottom bars as well
    // bar=true draws the xp progress bar and level number
    static void drawGameHud(boolean full, boolean bar) {
        sb.cachedImage = null;

        // fill background with solid color
        sb.graphics.setColor(5747199);
        FlowControl.fillRect(0, 0, 240, 320);

        if (full) {
            if (sb.screenId == 58) {
                sb.sceneSprite.drawFrame(sb.graphics,
                    5,
                    Layout.sceneX, Layout.sceneY, 0);
                sb.frameSprite.drawFrame(sb.graphics,
                    0,
                    0, Layout.topBarY, 0);
                sb.frameSprite.drawFrame(sb.graphics,
                    1,
                    0, Layout.bottomBarY, 0);
            } else {
                sb.backdropSprite.drawFrame(sb.graphics,
                    0,
                    Layout.backdropX, Layout.backdropY + 20, 0);
                sb.sceneSprite.drawFrame(sb.graphics,
                    2,
                    Layout.sceneAltX + 1, Layout.sceneAltY, 0);
                sb.frameSprite.drawFrame(sb.graphics,
                    0,
                    Layout.topBarAltX, Layout.topBarAltY, 0);
                sb.frameSprite.drawFrame(sb.graphics,
                    1,
                    Layout.bottomBarAltX, Layout.bottomBarAltY, 0);
            }
        } else {
            sb.backdropSprite.drawFrame(sb.graphics,
                0,
                Layout.backdropX, Layout.backdropY, 0);
            sb.sceneSprite.drawFrame(sb.graphics,
                2,
                Layout.sceneAltX + 1, Layout.sceneAltY, 0);
            sb.frameSprite.drawFrame(sb.graphics,
                1,
                Layout.bottomBarAltX, Layout.bottomBarAltY, 0);
        }

        // The XP bar fills the share of the current level gained. The level is capped at 29, and
        // index - 1 needs a level of at least 1.
        if (bar) {
            int index = sb.level < 30 ? sb.level : 29;
            int barTotal;
            int smoothBarFill;
            barTotal = 240 - Layout.barMargin - 8;
            int levelBase = sb.levelThreshold[index - 1];
            int levelRange = sb.levelThreshold[index] - levelBase;
            // Example: with barMargin 16 the track is 216 wide. Halfway between two thresholds
            // gives 108.
            smoothBarFill = barTotal * (sb.experience - levelBase) / levelRange;
            sb.graphics.setColor(8425345);
            sb.graphics.fillRect((Layout.barMargin >> 1) - Layout.barShift,
                Layout.barFrameY,
                barTotal, Layout.barFrameHeight);

            sb.graphics.setColor(0);
            sb.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barShift,
                Layout.barY, barTotal - 2,
                Layout.barHeight);

            // filled portion: white, width tracks barValue
            sb.graphics.setColor(16777215);
            sb.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barShift,
                Layout.barY, sb.barValue - 2,
                Layout.barHeight);

            // The blinking sprite shows only while the animated value is still behind the target
            // fill.
            if (sb.barValue < smoothBarFill && sb.barBlink) {

                int frameTotal =
                    sb.sprites[30].getAnimFrameCount(0);
                int spriteFrame = sb.frameCounter % frameTotal;

                sb.sprites[30].drawAnimFrame(sb.graphics, 0,
                    spriteFrame, sb.barValue, Layout.barY, 0);
            }

            // Seven tick lines at i * tickSpacing split the bar into eight parts.
            for (int i = 1; i < 8; i++) {
                sb.graphics.setColor(8425345);
                sb.graphics.fillRect(
                    (Layout.barMargin >> 1) + i * Layout.tickSpacing - Layout.barShift,
                    Layout.barY, 1, Layout.barHeight);
            }

            sb.buttons[1].setPalette(1);

            sb.drawText(String.valueOf(sb.level), 1,
                Layout.levelTextX, Layout.levelTextY, 17);
        }
    }

    static void drawStatusScreen() {
        if (sb.subScreen == 10) {
            try {
                Resources.loadSounds();
            } catch (Exception e) {
            }
        }
        if ((sb.screenId == 43 &&
             (sb.subScreen == 54 || sb.subScreen == 46 ||
              sb.subScreen == 59 || sb.subScreen == 47)) ||
            (sb.screenId == 12 &&
             sb.subScreen == 43)) {
            sb.fillGradient(0, 0, 240, 320, Layout.panelX, Layout.panelY,
                Layout.panelWidth, Layout.panelHeight, 296898, 296898,
                8974079);

            sb.graphics.setColor(8982912);
            sb.graphics.fillRect(Layout.stripeX, Layout.stripeY, Layout.stripeWidth, Layout.stripeHeight);

            sb.graphics.setColor(8134024);
            sb.graphics.fillRect(Layout.stripeX - Layout.stripeStep, Layout.stripeY, Layout.stripeStep,
                Layout.stripeHeight);

            sb.graphics.setColor(6239893);
            sb.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            sb.graphics.setColor(5194909);
            sb.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 2 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            sb.graphics.setColor(2713264);
            sb.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 3 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            sb.graphics.setColor(427457);
            sb.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 4 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            sb.graphics.setColor(8974079);
            sb.graphics.fillRect(Layout.lineX, Layout.lineY, Layout.lineWidth, Layout.lineHeight);

            drawWaveBar(Layout.waveX,
                Layout.waveY,
                Layout.waveTextY, true);

            sb.buttons[0].paletteIndex = 1;
            FlowControl.drawTextBlock(sb.overlayIcon, 0, Layout.tipX,
                Layout.tipY,
                10);

            sb.buttons[0].paletteIndex = 1;

            // selection[4] below 0 falls back to Catalog entry 0.
            if (sb.menuImage != null) {

                byte selected;
                if (sb.selection[4] < 0) {
                    selected = 0;
                } else {
                    selected = sb.selection[4];
                }

                int spriteId = Catalog.table[selected][1];

                sb.sprites[spriteId].setPalette(0);
                FlowControl.drawTextBlock(sb.menuImage, 0, 126,
                    Layout.menuImageY, 3);

                sb.buttons[1].paletteIndex = 1;

                sb.drawText(sb.menuText, 1, 120,
                    Layout.menuTextY, 33);
            }
        } else if (sb.screenId == 12) {

            Draw.clip(0, 0, 240, 320);
            sb.graphics.setColor(0);
            FlowControl.fillRect(0, 0, 240, 320);

            sb.buttons[0].paletteIndex = 0;

            if (sb.menuImage != null) {

                byte selected;
                if (sb.selection[4] < 0) {
                    selected = 0;
                } else {
                    selected = sb.selection[4];
                }

                int spriteId = Catalog.table[selected][1];

                sb.sprites[spriteId].setPalette(0);
                FlowControl.drawTextBlock(sb.menuImage, 0, 126,
                    Layout.menuImageY, 3);
                sb.buttons[1].paletteIndex = 1;

                sb.drawText(sb.menuText, 1, 120,
                    Layout.menuTextY, 33);
            }

            sb.graphics.setColor(294843);
            sb.graphics.fillRect(120 - (Layout.outerBoxWidth >> 1), Layout.outerBoxY, Layout.outerBoxWidth,
                Layout.outerBoxHeight);

            sb.graphics.setColor(8974079);
            sb.graphics.fillRect(120 - (Layout.innerBoxWidth >> 1), Layout.innerBoxY, Layout.innerBoxWidth,
                Layout.innerBoxHeight);

            sb.graphics.setColor(294843);
            sb.graphics.fillRect(120 - (Layout.coreBoxWidth >> 1), Layout.coreBoxY, Layout.coreBoxWidth,
                Layout.coreBoxHeight);

            drawWaveBar(Layout.loadingWaveX,
                Layout.loadingWaveY,
                Layout.loadingTextY, false);
        } else if (sb.screenId == 13 &&
                   sb.altScreen == 42 ||
                   sb.screenId == 42) {

            sb.fillGradient(0, 0, 240, 320, Layout.panelX, Layout.panelY,
                Layout.panelWidth, Layout.panelHeight, 296898, 296898,
                8974079);

            sb.graphics.setColor(8982912);
            sb.graphics.fillRect(Layout.stripeX, Layout.stripeY, Layout.stripeWidth, Layout.stripeHeight);

            sb.graphics.setColor(8134024);
            sb.graphics.fillRect(Layout.stripeX - Layout.stripeStep, Layout.stripeY, Layout.stripeStep,
                Layout.stripeHeight);
            sb.graphics.setColor(6239893);
            sb.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            sb.graphics.setColor(5194909);
            sb.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 2 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);
            sb.graphics.setColor(2713264);
            sb.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 3 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);
            sb.graphics.setColor(427457);
            sb.graphics.fillRect(Layout.stripeX - (Layout.stripeStep + 4 * (Layout.stripeStep >> 1)), Layout.stripeY,
                Layout.stripeStep >> 1, Layout.stripeHeight);

            sb.graphics.setColor(8974079);
            sb.graphics.fillRect(Layout.lineX, Layout.lineY, Layout.lineWidth, Layout.lineHeight);

            drawWaveBar(Layout.waveX,
                Layout.waveY,
                Layout.waveTextY, true);

            sb.buttons[0].paletteIndex = 1;

            if (sb.menuImage != null) {

                byte selected;
                if (sb.selection[4] < 0) {
                    selected = 0;
                } else {
                    selected = sb.selection[4];
                }

                int spriteId = Catalog.table[selected][1];

                sb.sprites[spriteId].setPalette(0);
                FlowControl.drawTextBlock(sb.menuImage, 0, 126,
                    Layout.menuImageY, 3);
                sb.buttons[1].paletteIndex = 1;

                sb.drawText(sb.menuText, 1, 120,
                    Layout.menuTextY, 33);
            }

            // Fixed coordinates are used in place of the selection when useFixed is set.
            int x, y;
            if (sb.useFixed) {
                x = sb.x;
                y = sb.y;
            } else {

                x = sb.selection[1];

                y = sb.selection[2];
            }

            if (sb.viewMode != 0 || sb.specialMode) {

                // draw the tip text in place of the map
                FlowControl.drawTextBlock(sb.overlayIcon, 0, Layout.tipX,
                    Layout.tipY,
                    10);
            } else {

                sb.drawProgress(x, y, Layout.mapX + 5,
                    Layout.mapY + 5, sb.mapOrigin[0],
                    sb.mapOrigin[1], sb.mapCoords[x][y][0],
                    sb.mapCoords[x][y][1], false,
                    Layout.mapSize);
            }
        }
    }

    /**
     * Returns true when it had to load the frame, and false when it was already cached.
     */
    static boolean checkSlot(int index, int cacheIndex) {
        boolean hit = false;
        SpriteSheet spr;
        spr = sb.sprites[sb.slotMap[index][2]];

        if (spr.frameImages == null || spr.frameImages[cacheIndex] == null || spr.frameImages[cacheIndex][0] == null) {

            spr.buildPalette(cacheIndex, 0, 0, -1);
            hit = true;
        }

        return hit;
    }

    /**
     * Undoes swapBuffers. Calling it without a matching swap leaves graphics null.
     */
    static void restoreBuffer() {
        sb.graphics = sb.savedGraphics;
        sb.savedGraphics = null;
    }

    static void resetLevelState() {
        sb.startTick = GameState.tick;
        sb.timeoutTick = GameState.timeBase + 300;
        sb.elapsed = 0;
        sb.finished = false;
        sb.failed = false;
        for (int i = 0; i < 5; i++) {
            sb.opponents[i].enabled = false;
        }
        if (sb.gameMode != 2 && sb.gameMode != 3) {
            sb.itemObject.enabled = false;
        }
        if (sb.gameMode != 2 && sb.gameMode != 3) {
            sb.hazardObject.enabled = false;
        }
        if (sb.gameMode != 2 && sb.gameMode != 3) {
            sb.rivalObject.enabled = false;
        }
        sb.markerObject.enabled = false;
        if (sb.gameMode != 2 && sb.gameMode != 3) {
            sb.bonusObject.enabled = false;
        }
        sb.player.place(0, sb.wrap - 3,
            1023, 0);
        sb.player.vx = 0;
        sb.player.vy = 0;
        sb.player.enabled = true;
        Format.collisionCount = 0;
        Format.lastHit = -1;
        sb.travelled = 0;
        sb.overtaken = 0;
        sb.cameraIndex = sb.player.index;
        // minPriority is the player's priority minus the view distance, kept in the range 0..1023.
        // Example: priority 100 and view distance 300 give -200. That becomes 824 and the camera
        // steps back one index, wrapping by sb.wrap.
        sb.minPriority = sb.player.priority -
                GameState.viewDistance;
        sb.cameraLateral = sb.player.lateral;
        sb.cameraShake = 0;
        sb.cameraTilt = 0;
        if (sb.minPriority < 0) {
            sb.minPriority += 1024;
            sb.cameraIndex--;
            if (sb.cameraIndex < 0) {
                sb.cameraIndex += sb.wrap;
            }
        }

        sb.turnAmount = 0;
        sb.pitch = 0;
        sb.speedLimit = GameState.defaultSpeedLimit;
        sb.boost = 0;
        Format.scaleX = 4096;
        Format.scaleY = 4096;
        short baseStat;
        baseStat = sb.carStats[sb.selection[0]][3];
        int boostedStat;
        // The upgrade raises the stat by baseStat * upgrade / 100, then shifted right by 12.
        // Example: base 20000 and upgrade 100 add 20000 >> 12 = 4, giving 20004.
        boostedStat =
            baseStat +
            (baseStat * sb.upgrades[4] / 100 >> 12);

        // The ratio is in 12-bit fixed point, so 4096 means no change. The example above gives
        // (20000 << 12) / 20004, about 4095.
        sb.accelerationRatio = (baseStat << 12) / boostedStat;
        sb.baseSpeed = 512;
        sb.speedBonus = 0;
        sb.hitTimer = 0;
        sb.hitCount = 0;
        if (sb.specialMode) {
            sb.tutorialStep = 0;
        }
        sb.comboCount = 0;
        sb.crashed = false;
        for (int i = 0; i < sb.opponentCount; i++) {
            sb.opponentProgress[i] = 0;
        }
        sb.targets[0] = -1;
        sb.targets[1] = -1;
        sb.cameraLateral = sb.player.lateral;
        sb.driftTimer = 0;
        sb.lastCheckpoint = -1;
        sb.checkpointCount = 0;
        sb.lives = sb.startLives;
        sb.fuel = 16384;
        int maxW;
        if (sb.gameMode == 1) {
            sb.trafficCount = 13;
            maxW = 13;
        } else {
            sb.trafficCount = 7;
            maxW = 7;
        }
        // Mode 1 uses 13 traffic lanes, every other mode 7. The first three lanes are 1.5 times
        // wider. At difficulty 128 they are 30 wide and the rest 20.
        for (int i = 0; i < maxW; i++) {
            if (i < 3) {
                Format.laneWidths[i][1] = 30 * sb.difficulty >> 7;
            } else {
                Format.laneWidths[i][1] = 20 * sb.difficulty >> 7;
            }
            // Column 0 starts equal to column 1.
            Format.laneWidths[i][0] = Format.laneWidths[i][1];
        }
        if (sb.gameMode != 2 && sb.gameMode != 3) {
            Format.spawnTraffic();
        }
        if (sb.gameMode == 5) {
            sb.activeTraffic = 1;
        } else if (sb.gameMode == 3) {
            sb.activeTraffic = 0;
        } else if (sb.gameMode == 2) {
            sb.activeTraffic = 3;
        } else if (sb.gameMode == 6) {
            sb.activeTraffic = 3;
        } else if (sb.gameMode == 1) {
            sb.activeTraffic = 3;
        } else {
            sb.activeTraffic = sb.trafficCount;
        }
        if (sb.gameMode == 6) {
            sb.trafficTotal = sb.trafficCount;
        }
        GameScreen.seedRandomPairs();
        sb.raceTime = 0L;
        for (int i = 0; i < sb.lapTimes.length; i++) {
            sb.lapTimes[i] = 0;
        }
        sb.player.state = 0;
        Format.lapCounter = 1;
        // Modes 3, 2, 6 and 1 restart the player one index from the wrap point, at a fixed lateral
        // position and speed cap, with state -1.
        if (sb.gameMode == 5 && !sb.specialMode) {
            sb.timeLimit = 20;
        } else if (sb.gameMode == 4) {
            sb.boost = 100;
            sb.boostTimer = 0;
        } else if (sb.gameMode == 3) {
            sb.player.place(0, sb.wrap - 1,
                -7168, 0);
            sb.player.maxSpeed = 68266;
            sb.elapsedTime = 0L;
            sb.player.state = -1;
        } else if (sb.gameMode == 2) {
            sb.player.place(0, sb.wrap - 1,
                -7168, 0);
            sb.player.maxSpeed = 68266;
            sb.targetsHit = 0;
            sb.targetsMissed = 0;
            sb.statusText = "";
            sb.streak = 0;
            sb.player.state = -1;
        } else if (sb.gameMode == 6) {
            sb.player.place(0, sb.wrap - 1,
                -7168, 0);
            sb.player.maxSpeed = 68266;
            sb.player.state = -1;
        } else if (sb.gameMode == 1) {
            sb.player.place(0, sb.wrap - 1,
                -7168, 0);
            sb.player.maxSpeed = 68266;
            sb.player.state = -1;
        }
        // Only modes 1, 2 and 6 run a countdown, in milliseconds. Every other mode starts at zero.
        if (sb.gameMode != 2 && sb.gameMode != 6 && sb.gameMode != 1) {
            sb.countdown = 0;
        } else {
            sb.countdown = sb.timeLimitSeconds * 1000;
        }
        sb.raceOver = false;
        sb.combo = 0;
        sb.lastTarget = -1;
        sb.lastSource = -1;
        sb.bonusTimer = 0;
        for (int i = 0; i < 1; i++) {
            sb.pickups[i] = 0;
        }
        sb.nitro = 0;
        sb.nitroTimer = 0;
        sb.nitroLevel = 0;
        sb.health = sb.maxHealth;
        sb.armor = sb.maxArmor;
        sb.turnAmount = 0;
        sb.pitch = 0;
        Format.resetAll();
        sb.spinTimer = 0;
        sb.spinning = false;
        sb.steering = 0;
        sb.targetSpeed = sb.baseSpeed;
        sb.displaySpeed = sb.baseSpeed;
        sb.lastSpeed = sb.baseSpeed;
        sb.acceleration = 0;
        sb.grip = 4096;
        sb.trafficLeft = sb.activeTraffic;
        sb.zoom = 1024;
        sb.shake = 0;
        Draw.resetEffects();
        sb.frameCounter = 0;
        sb.skid = 0;
        sb.roll = 0;
        Format.crashCount = 0;
        Format.bonusCount = 0;
        sb.resultShown = false;
        // The track images are dropped so a new level loads its own.
        if (sb.trackImages != null) {
            for (int i = 0; i < sb.trackImages.length; i++) {
                sb.trackImages[i] = null;
            }
            sb.trackImages = null;
        }
    }

    /**
     * Loads the title image, text and a random tip for the current game mode. Special mode then
     * replaces the image and text.
     */
    static void loadMenuAssets() {
        sb.menuImage = null;
        sb.overlayIcon = null;
        sb.menuText = null;

        sb.buttons[0].setPalette(1);

        int textIndex = 410 + sb.gameMode;
        sb.menuImage = FlowControl.loadImage(Resources.getString(textIndex), 0, Layout.menuImageWidth);

        sb.menuText = Resources.getString(sb.modeTexts[sb.gameMode][0]);

        int iconId1 = 0x17f;
        int iconId2 = 0x186;

        // This first draw is discarded. Only the loop's values are used.
        Resources.randomInt(iconId1, iconId2);

        // pick a tip that differs from the mode text
        int rand;
        // Draws ids in 0x17f..0x186 again as long as the id equals textIndex.
        do {
            rand = Resources.randomInt(iconId1, iconId2);

            sb.overlayIcon = FlowControl.loadImage(Resources.getString(rand),
                0,
                Layout.tipWidth + sb.sprites[46].getFrameWidth(3));

        } while (rand == textIndex);

        if (sb.specialMode) {
            sb.menuImage = FlowControl.loadImage(Resources.getString(418), 0, Layout.menuImageWidth);

            sb.menuText = Resources.getString(358);
        }
    }

    // draws a modal dialog box (mode 0=two buttons, 1=single back button) at y with size (width, height)
    // returns 0=still open, 1=confirmed/left-selected, 2=cancelled
    static int showDialog(String message, int type, int y, int width, int height) {

        sb.mode = type;
        // screen 30 gets extra height in mode 0
        if (type == 0 && sb.screenId == 30) {
            height += 30;
        }
        // The shift binds after the subtraction, so this centres the box. Example: width 200 gives
        // x = 20.
        sb.fillGradient(240 - width >> 1, y, width, height,

            0, 0, 0, 0,

            8974079,

            294843,

            8974079);

        // draw message text inside the dialog
        sb.buttons[0].setPalette(1);
        if (type == 1) {
            // mode 1: text centered in dialog
            sb.drawTextAt(message, 0,
                Layout.dialogTextX, y + height / 2,

                3);
        } else {
            // mode 0: text at top of dialog
            sb.drawTextAt(message, 0, Layout.dialogTextX,

                y + Layout.dialogTextTop,
                17);
        }
        // handle touch/keyboard input
        int xOffset = Layout.dialogButtonX;
        // The button row is placed from the bottom edge of the box, so a taller box moves the
        // buttons down with it.
        int buttonY = y + height - Layout.dialogButtonInset;

                sb.buttons[0].setPalette(1);
                if (type == 0) {
                    buttonY += Layout.dialogButtonShift;
                    // draw left and right buttons
                    sb.drawFramedButton(64, 26, xOffset -
                                         35,

                        buttonY - 25 + 12,
                        2181814,
                        217477,
                        9099241);

                    FlowControl.drawIcon(17, 0, xOffset, buttonY - 3, 17);

                    sb.drawFramedButton(64, 26, xOffset - 35 + 70 + 12, buttonY - 25 + 12,
                        2181814,

                        217477,
                        9099241);

                    FlowControl.drawIcon(18, 0, xOffset + 70 + 12, buttonY - 3, 17);
                } else if (type == 1) {
                    buttonY += Layout.dialogSingleShift;
                }

                // Type 1 has no two-button row, so only the back icon can close it.
                if (type != 1) {
                    if ((sb.keyState[18] < 0 ||

                         sb.hitTest(xOffset - 35 + 70 + 12, buttonY -

                                                     25 + 12, 64, 26)) && sb.touchReleased) {
                        sb.touchActive = false;
                        return 2;
                    }

                    if ((sb.keyState[15] < 0 ||
                         sb.keyState[19] < 0 ||
                         sb.keyState[6] < 0 ||
                         sb.hitTest(xOffset - 35,
                             buttonY - 25 + 12,
                             64, 26))

                        && sb.touchReleased) {
                        sb.touchActive = false;
                        if (type == 1) {
                            return 2;
                        }
                        return 1;
                    }
                }
                if (type == 1) {
                    // back icon, frame 3 while touched
                    if (sb.hitTest(0, 292, 60, 28)) {
                        sb.sprites[47].drawFrame(sb.graphics, 3,
                            Layout.backIconX, Layout.backIconY, 0);

                        if (sb.touchReleased) {
                            sb.sprites[47].drawFrame(sb.graphics, 2,
                                Layout.backIconX,
                                Layout.backIconY, 0);
                            sb.touchActive = false;
                            sb.touchReleased = false;
                            return 2;
                        }
                    } else {
                        sb.sprites[47].drawFrame(sb.graphics, 2,

                            Layout.backIconX, Layout.backIconY, 0);
                    }
                }
                // By operator precedence, up keys count only for type 0, while down keys toggle
                // for any type.
                if (type == 0 && (sb.keyState[11] < 0 || sb.keyState[3] < 0) ||
                    sb.keyState[12] < 0 || sb.keyState[9] < 0) {
                    // 3 - x swaps the choice between 1 and 2.
                    sb.dialogChoice = 3 - sb.dialogChoice;
                }
                return 0;
    }

    static void drawScreenFrame(Graphics g, String title, int iconIdx,
            boolean showBar, boolean showSoftKeys) {
        // fill background with solid color
        sb.graphics.setColor(5747199);
        sb.graphics.fillRect(0, 0, 240, 320);

        // The background set depends on screen groups. The screens in this list use scene frame 5.
        if (sb.screenId != 27 && sb.screenId != 23 &&
            sb.screenId != 31 && sb.screenId != 29 &&
            sb.screenId != 20 &&
            sb.screenId != 58 &&
            sb.screenId != 19 && sb.screenId != 30 &&
            sb.screenId != 63) {
            if (sb.screenId != 25 && sb.screenId != 26 &&
                sb.screenId != 37 &&
                sb.screenId != 33) {
                if (sb.screenId != 36 &&
                    sb.screenId != 38) {
                    if (sb.screenId == 39) {
                        sb.sceneSprite.drawFrame(sb.graphics,
                            11,
                            Layout.sceneX, Layout.sceneY, 0);
                        sb.frameSprite.drawFrame(sb.graphics,
                            1,
                            0, Layout.bottomBarY, 0);
                        if (iconIdx >= 0) {
                            sb.frameSprite.drawFrame(sb.graphics,
                                4,
                                0, Layout.topBarY, 0);
                        } else {
                            sb.frameSprite.drawFrame(sb.graphics,
                                8,
                                0, Layout.topBarY, 0);
                        }
                    } else {
                        if (sb.screenId != 61 &&
                            sb.screenId != 62) {
                            sb.backdropSprite.drawFrame(sb.graphics,
                                0,
                                Layout.backdropX, Layout.backdropY + 20, 0);
                            sb.sceneSprite.drawFrame(sb.graphics,
                                2,
                                Layout.sceneAltX + 1, Layout.sceneAltY, 0);
                        } else {
                            sb.sceneSprite.drawFrame
                                (sb.graphics,
                                    11,
                                    Layout.sceneX, Layout.sceneY, 0);
                        }
                        if (iconIdx >= 0) {
                            sb.frameSprite.drawFrame(sb.graphics,
                                4,
                                0, Layout.topBarY, 0);
                        } else {
                            sb.frameSprite.drawFrame(sb.graphics,
                                0,
                                0, Layout.topBarY, 0);
                        }
                        sb.frameSprite.drawFrame(sb.graphics,
                            1,
                            0, Layout.bottomBarY, 0);
                    }
                } else {
                    sb.frameSprite.drawFrame(sb.graphics,
                        1,
                        0, Layout.bottomBarY, 0);
                    sb.sceneSprite.drawFrame(sb.graphics,
                        11,
                        Layout.sceneX, Layout.sceneY, 0);
                    if (iconIdx >= 0) {
                        sb.frameSprite.drawFrame(sb.graphics,
                            4,
                            0, Layout.topBarY, 0);
                    } else {
                        sb.frameSprite.drawFrame(sb.graphics,
                            8,
                            0, Layout.topBarY, 0);
                    }
                }
            } else {
                if (sb.screenId == 25) {
                    sb.backdropSprite.drawFrame(sb.graphics,
                        0,
                        Layout.backdropX, Layout.backdropY + 20, 0);
                    sb.sceneSprite.drawFrame(sb.graphics,
                        2,
                        Layout.sceneX, Layout.sceneY, 0);
                } else {
                    sb.sceneSprite.drawFrame(sb.graphics,
                        7,
                        Layout.sceneX, Layout.sceneY, 0);
                }
                if (iconIdx >= 0) {
                    sb.frameSprite.drawFrame(sb.graphics,
                        4,
                        0, Layout.topBarY, 0);
                } else {
                    sb.frameSprite.drawFrame(sb.graphics,
                        8,
                        0, Layout.topBarY, 0);
                }
                sb.frameSprite.drawFrame(sb.graphics,
                    1,
                    0, Layout.bottomBarY, 0);
            }
        } else {
            sb.sceneSprite.drawFrame(sb.graphics,
                5,
                Layout.sceneX, Layout.sceneY, 0);
            if (iconIdx >= 0) {
                sb.frameSprite.drawFrame(sb.graphics,
                    4,
                    0, Layout.topBarY, 0);
            } else {
                sb.frameSprite.drawFrame(sb.graphics,
                    0,
                    0, Layout.topBarY, 0);
            }
            sb.frameSprite.drawFrame(sb.graphics,
                1,
                0, Layout.bottomBarY, 0);
        }
        // draw screen title text
        sb.buttons[1].setPalette(1);
        sb.drawText(title, 1,
            Layout.titleX, Layout.titleY, 17);
        // draw screen icon sprite (id 30, frame iconIdx)
        if (iconIdx >= 0) {
            sb.sprites[30].drawFrame(sb.graphics, iconIdx, 17,
            Layout.titleIconY,
            0);
        }
        if (showBar) {
            if (sb.screenId != 31) {
                if (sb.screenId != 36 &&
                    sb.screenId != 27 &&
                    sb.screenId != 63 &&
                    sb.screenId != 29 &&
                    sb.screenId != 30) {
                    int index =
                        sb.level < 30 ? sb.level :
                        29;
                    int barTotal;
                    int smoothBarFill;
                    barTotal = 240 - Layout.barMargin - 8;
                    int levelBase =
                        sb.levelThreshold[index - 1];
                    int levelRange =
                        sb.levelThreshold[index] -
                        levelBase;
                    smoothBarFill =
                        barTotal * (sb.experience - levelBase) / levelRange;
                    sb.graphics.setColor(8425345);
                    sb.graphics.fillRect((Layout.barMargin >> 1) -

                        Layout.barShift,
                        Layout.barFrameY,
                        barTotal, Layout.barFrameHeight);

                    // fill bar track: black
                    sb.graphics.setColor(0);
                    sb.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barShift,
                        Layout.barY,
                        barTotal - 2, Layout.barHeight);
                    // filled portion: white, width tracks barValue
                    sb.graphics.setColor(16777215);
                    sb.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barShift,
                        Layout.barY, sb.barValue
                                           - 2,
                        Layout.barHeight);
                    // blinking sprite at current fill position
                    if (sb.barValue < smoothBarFill &&
                        sb.barBlink) {
                        int frameTotal = sb.sprites[30].getAnimFrameCount(0);
                        int spriteFrame =
                            sb.frameCounter % frameTotal;
                        sb.sprites[30].drawAnimFrame(sb.graphics, 0, spriteFrame,
                        sb.barValue,
                        Layout.barY, 0);
                    }
                    // draw 7 segment tick marks along the bar
                    for (int i = 1; i < 8; i++) {
                        g.setColor(8425345);
                        g.fillRect(
                            (Layout.barMargin >> 1) +
                            i * Layout.tickSpacing -
                                Layout.barShift,
                            Layout.barY, 1, Layout.barHeight);
                    }
                    if (sb.screenId != 38) {
                        sb.drawText(String.valueOf(sb.level), 1,
                            Layout.levelTextX, Layout.levelTextY, 17);
                    }
                } else {
                    sb.buttons[1].setPalette(1);
                    sb.drawText(GameScreen.formatMoney(sb.gold),
                        1, 120,
                        Layout.moneyY,
                        17);
                }
            }
            sb.buttons[1].setPalette(1);
        }

        // Screen 18 has no soft keys.
        if (sb.screenId != 18) {
            if (sb.screenId == 58 ||
                sb.screenId == 19 ||
                sb.screenId == 23 ||
                sb.screenId == 22 ||
                sb.screenId == 20) {
                if (!sb.hideBack) {
                    sb.softKey("back", null);
                }
            } else if (sb.screenId == 27 ||
                       sb.screenId == 63) {
                if (sb.screenId != 63) {
                    sb.softKey("back", null);
                } else {
                    sb.softKey("back", null);
                }
            } else if (sb.screenId == 25) {
                if (sb.entryFlags[
                            sb.selected[sb.stackDepth]][0] ==
                    0) {
                    sb.softKey("back", null);
                } else {
                    sb.softKey("back", "null");
                }
            } else if (sb.screenId == 31) {
                if (sb.entryStates[
                        sb.selected[sb.stackDepth]] == 0) {
                    sb.softKey("back", null);
                } else {
                    sb.softKey("back", "null");
                }
            } else if (sb.screenId != 26 &&
                       sb.screenId != 62) {
                if (sb.screenId == 61) {
                    if (sb.entryAvailable[
                            sb.selected[sb.stackDepth]]) {
                        sb.softKey("back", null);
                    } else {
                        sb.softKey("back", "null");
                    }
                } else if (sb.screenId == 37 ||
                           sb.screenId == 38 ||
                           sb.screenId == 39 ||
                           sb.screenId == 36) {
                    sb.softKey(null, "null");
                } else if (sb.screenId != 62) {
                    sb.softKeyById("softKey_cancel",
                        null);
                }
            }
        }
    }

    // blits the pre-rendered offscreen buffer to the screen graphics
    static void drawBufferImage() {
        try {
            sb.graphics.drawImage(sb.bufferImage, 0, 0, 0);
        } catch (Exception e) {
        }
    }

    // handles toggle input for the option screens (types 0, 1 and 2)
    // returns true if a state changed this call
    static boolean toggleOption(int type) {
        boolean changedThis = false;

        if (type == 0) {
            if (sb.keyState[15] < 0 || sb.keyState[19] < 0 || sb.keyState[6] < 0) {
                sb.sfxEnabled = !sb.sfxEnabled;
                if (sb.sfxEnabled || sb.musicEnabled) {
                    sb.soundOn = true;
                } else {
                    Resources.unloadSound(0);
                    sb.soundOn = false;
                }
                if (sb.sfxEnabled) {
                    Resources.stopSound(0);
                }
                if (Resources.currentSounds[0] == 16) {
                    if (!sb.soundOn) {
                        Resources.stopSound(0);
                    }
                }
                changedThis = true;
            }
        } else if (type == 1) {
            if (sb.keyState[15] < 0 || sb.keyState[19] < 0 || sb.keyState[6] < 0) {
                sb.musicEnabled = !sb.musicEnabled;
                if (sb.sfxEnabled || sb.musicEnabled) {
                    sb.soundOn = true;
                } else {
                    Resources.unloadSound(0);
                    sb.soundOn = false;
                }

                if (sb.musicEnabled) {
                    // tempFlag makes the next confirm skip the slot 0 sound switch in
                    // processKeyState.
                    sb.tempFlag = true;
                    if (sb.subScreen == 58) {
                        Resources.playSound(0, 0, 1);
                    } else {
                        Resources.playSound(1, 0, 1);
                    }
                } else {
                    sb.tempFlag = false;
                    Resources.stopSound(0);
                }
                changedThis = true;
            }
        } else if (type == 2) {
            if (sb.keyState[15] < 0 || sb.keyState[19] < 0 || sb.keyState[6] < 0) {
                sb.optionToggle = !sb.optionToggle;
                changedThis = true;
                // Each confirm flips optionToggle and calls FlowControl.toggle once.
                FlowControl.toggle();
            }
        }
        return changedThis;
    }

    /**
     * Draws the empty wave track and stores the step count (31 or 43) that drawZigzagBar reuses.
     */
    private static void drawWaveBar(int x, int y, int textY, boolean alignRight) {

        // segment count depends on active screen and subscreen
        if (sb.screenId == 12 && sb.altScreen == 15) {
            sb.segmentCount = 31;
        } else if (sb.screenId == 12 && sb.subScreen == 6) {
            sb.segmentCount = 31;
        } else if (sb.screenId == 12 && sb.subScreen == 11) {
            sb.segmentCount = 31;
        } else {
            sb.segmentCount = 43;
        }

        int tempx = 0;

        // draw wave segments (every other step)
        for (short i = 0; i < sb.segmentCount; i++) {
            if (i % 2 != 0) {

                sb.graphics.setColor(294843);
                sb.graphics.fillTriangle(x + tempx, y + (Layout.waveHeight >> 1), x + tempx + Layout.waveStep,
                    y + (Layout.waveHeight >> 1),
                    x + tempx - Layout.waveSlant, y + (Layout.waveHeight >> 1) - Layout.waveAmplitude);
                sb.graphics.fillTriangle(x + tempx, y + (Layout.waveHeight >> 1), x + tempx + Layout.waveStep,
                    y + (Layout.waveHeight >> 1),
                    x + tempx - Layout.waveSlant, y + (Layout.waveHeight >> 1) + Layout.waveAmplitude);
            }
            tempx += Layout.waveStep;
        }

        sb.buttons[1].setPalette(1);

        if (alignRight) {
            sb.drawText(sb.loadingText, 1,
            Layout.panelX + Layout.panelWidth - 15, textY,
            40);
        } else {
            sb.drawText(sb.loadingText, 1,
                120, textY,
                33);
        }
    }
}
