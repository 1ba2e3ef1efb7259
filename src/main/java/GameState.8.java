/*
 * What is left of the touch-dispatch piece; its other members stand in GameState.java.
 * updateScreen calls MenuScreens and GameLoop, which are not in the build yet, GameState.3/.6's
 * drawPanel, drawLabel and closeRecords, and three members no class holds: FlowControl.saveState
 * (saving the progress), Catalog.listItems (the rows of screen 22) and Catalog.iconItems (the
 * cards of screen 33).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field except exitArmed is static, so all instances and the rest of the game read and write
 * the same pointer, cursor and screen state; updateScreen behaves the same whichever instance
 * calls it.
 */
public final class GameState
extends Canvas
implements Runnable {

    /**
     * Runs once per frame after the pointer flags are updated. The labelled block handles the
     * soft-key bar and can end early with break menuBlock, which also skips the lastState reset.
     * The switch then handles the current screen, turning taps into synthetic key events with
     * negative codes so the key handlers decide what a tap does. At the end pointerUp is cleared,
     * and resetPointer runs when no touch is in progress.
     */
    private void updateScreen() {
        // Screen 16 bypasses the whole soft-key bar.
        menuBlock: {
            if (screenId != 16) {
                // Instance alias used to reach the static soft-key flags.
                GameState game = this;
                // Screen 29 never shows soft keys; screens 22 and 45 show only the back key.
                if (screenId == 29) {
                    game.hasRightButton = false;
                    GameState.backEnabled = false;
                }
                if (screenId == 22) {
                    game.hasRightButton = false;
                    GameState.backEnabled = true;
                }
                if (screenId == 45) {
                    game.hasRightButton = false;
                    GameState.backEnabled = true;
                }
                // On screen 30 the right key may be hidden until turnNumber has passed the last
                // step.
                if (screenId == 30 && turnNumber != GameState.stepRows.length) {
                    byte side = currentSide[0];
                    // For turns after 1 the condition collapses: the two moveTable tests together
                    // mean the entry is not 1, and a cursor on row 0 always hides the key. So the
                    // key survives only when the entry is 1, the cursor is not row 0 and the row
                    // differs from the one stored for this turn. Example: entry 1, cursor 3,
                    // stored 2 keeps it; stored 3 hides it. Turns 0 and 1 always hide it here.
                    if (GameState.turnNumber > 1 ? GameState.boardCells[side][GameState.turnNumber] == pageOrder[GameState.activeIndex] || GameState.moveTable[GameState.turnNumber][GameState.pageOrder[GameState.activeIndex]][currentSide[0]] != 0 && GameState.moveTable[GameState.turnNumber][GameState.pageOrder[GameState.activeIndex]][currentSide[0]] != 1 || GameState.moveTable[GameState.turnNumber][GameState.pageOrder[GameState.activeIndex]][currentSide[0]] == 0 || GameState.pageOrder[GameState.activeIndex] == 0 && GameState.boardCells[side][GameState.turnNumber] != GameState.pageOrder[GameState.activeIndex] : GameState.turnNumber == 0 || GameState.turnNumber == 1) {
                        game.hasRightButton = false;
                    }
                }
                // The final turn shows both keys.
                if (screenId == 30 && GameState.turnNumber == 9) {
                    game.hasRightButton = true;
                    GameState.backEnabled = true;
                }
                // Screens 49, 52 and 59 draw their own controls, so the bar is skipped there.
                if (screenId != 49 && screenId != 52 && screenId != 59) {
                    if (GameState.backEnabled && !GameState.paused && !GameState.inactive) {
                        // The left key covers the bottom-left 60 by 28 corner; a hit draws frame 3
                        // and a release replays -666.
                        if (GameState.isPointInArea(0, 292, 60, 28)) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 3, Layout.leftSoftKeyX, Layout.softKeyY, 0);
                            if (GameState.pointerUp) {
                                game.keyPressed(-666);
                                game.keyReleased(-666);
                            }
                            // Leaving the block here skips the right key and the screen-change
                            // reset for this frame.
                            break menuBlock;
                        }
                        // Idle frame 2 is drawn, except on screen 27.
                        if (!GameState.paused && GameState.screenId != 27) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 2, Layout.leftSoftKeyX, Layout.softKeyY, 0);
                        }
                    }
                    if (game.hasRightButton && !GameState.inactive) {
                        // The right key covers the bottom-right 60 by 30 corner.
                        if (GameState.isPointInArea(180, 290, 60, 30)) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                            // On screen 21 the right key acts as soon as the pointer is over it,
                            // without waiting for pointerUp.
                            if (GameState.screenId == 21) {
                                int length;
                                // An empty name leaves the key inert; the break still ends the bar
                                // for this frame.
                                if ((length = nameText.length()) > 0) {
                                    // strip trailing spaces from the entered name
                                    while (nameText.length() > 0 && nameText.substring(nameText.length() - 1).equals(" ")) {
                                        nameText = nameText.substring(0, nameText.length() - 1);
                                    }
                                    // bonusEnabled is set before saveState runs; any exception
                                    // from saving is ignored and the screen still changes to 60.
                                    try {
                                        GameState.bonusEnabled = true;
                                        FlowControl.saveState();
                                    }
                                    catch (Exception exception) {
                                    }
                                    GameState.setState(60);
                                }
                                break menuBlock;
                            }
                            // On other screens a release replays -777 and redraws the idle frame.
                            if (GameState.pointerUp) {
                                game.keyPressed(-777);
                                game.keyReleased(-777);
                                GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                            }
                            break menuBlock;
                        }
                        // Pointer elsewhere: idle frame 0.
                        GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                    }
                }
                // On the first frame of a new screen this runs after the flags above were set, so
                // they are cleared once and only the switch can restore them in that frame; from
                // the next frame the checks above apply again.
                if (GameState.lastState != GameState.screenId) {
                    backEnabled = false;
                    hasRightButton = false;
                    GameState.lastState = GameState.screenId;
                }
            }
        }
        // Per-screen hit tests. Unless noted, a pointer over a row highlights it at once and a
        // release over it replays -555.
        switch (screenId) {
            // Language list: any pointer activity first clears the highlight, then each row is
            // tested at a fixed offset above languageListY.
            case 11: {
                if ((pointerDown || dragging || pointerUp) && pageOrder[0] != -1) {
                    GameState.pageOrder[1] = -1;
                    dirtyFlags[1] = true;
                }
                int index = 0;
                while (index < numericKeyCodes.length) {
                    // Row y is languageListY + index * languageRowHeight - 129; with languageListY
                    // 200 and row height 30, row 2 spans y 131 to 157.
                    if (!GameState.isPointInArea(39, Layout.languageListY + index * Layout.languageRowHeight - 14 - 40 - 55 - 20, 162, 26)) {
                        // A miss restores the highlight to the current language before the next
                        // row is tried.
                        pageOrder[1] = languageIndex;
                        ++index;
                        continue;
                    }
                    GameState.pageOrder[1] = index;
                    dirtyFlags[1] = true;
                    // On release the language is applied, then record 2 is opened, closed and
                    // reread into savedData; a read failure is only printed.
                    if (pointerUp) {
                        languageIndex = pageOrder[1];
                        loadLanguageFile();
                        try {
                            Resources.openRecord(2);
                            closeRecords();
                            savedData = Resources.readRecord(2);
                            closeRecords();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The replayed press depends on replayFlag, while the release is always
                        // sent.
                        if (replayFlag) {
                            keyPressed(-555);
                        }
                        keyReleased(-555);
                    }
                    break;
                }
                // Screen 11 is marked for redraw on every frame.
                GameState.dirty = true;
                break;
            }
            // Two side-by-side buttons under the question panel.
            case 14: {
                if ((pointerDown || dragging || pointerUp) && pageOrder[0] != -1) {
                    GameState.pageOrder[0] = -1;
                    dirtyFlags[0] = true;
                }
                // Button arithmetic: the left x is 120 - 60 - buttonGap/2 and the right x is 120 +
                // buttonGap/2. With buttonGap 20 the left spans 50 to 110 and the right 130 to
                // 190, leaving a 20-pixel gap centred on x 120.
                if (GameState.isPointInArea(120 + -1 * (60 + (Layout.buttonGap >> 1)) + 0 * (Layout.buttonGap >> 1), Layout.questionY + Layout.questionHeight - 25, 60, 26)) {
                    pageOrder[0] = 0;
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                }
                if (GameState.isPointInArea(120 + 0 * (60 + (Layout.buttonGap >> 1)) + 1 * (Layout.buttonGap >> 1), Layout.questionY + Layout.questionHeight - 25, 60, 26)) {
                    pageOrder[0] = 1;
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                }
                // Row 0 is flagged every frame, hit or not.
                dirtyFlags[0] = true;
                break;
            }
            // Any release anywhere on the 240 by 320 screen moves on to screen 16.
            case 15: {
                if (!GameState.isPointInArea(0, 0, 240, 320) || !pointerUp) break;
                GameState.setState(16);
                break;
            }
            // Main menu with two corner buttons and a scrollable list; nothing responds while
            // dirtyFlag or inactive is set.
            case 16: {
                if (dirtyFlag || GameState.inactive) break;
                if ((pointerDown || dragging || pointerUp) && pageOrder[0] != -1 && !GameState.inactive) {
                    GameState.pageOrder[0] = -1;
                    dirtyFlags[0] = true;
                }
                // Bottom-right 40 by 40 button: hovering draws frame 29 and sets the cursor to 6.
                // A release plays sound 16 and then replays -555; the break skips the rest of the
                // menu for this frame.
                if (GameState.isPointInArea(208, 280, 40, 40)) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 29, 208, 280, 0);
                    if (inactive) break;
                    pageOrder[0] = 6;
                    dirtyFlags[0] = true;
                    if (pointerUp) {
                        try {
                            // The click is skipped rather than queued while channel 0 is busy, and
                            // any sound exception is ignored so the tap still goes through.
                            if (hasSound && !Resources.isPlaying(0)) {
                                Resources.playSound(16, 0, 1);
                            }
                        }
                        catch (Exception exception) {
                        }
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    break;
                }
                // Idle frame 28; the second button at nextArrowX works the same way with frames
                // 31/30 and cursor 7.
                GameState.sprites[47].drawFrame(GameState.graphics, 28, 208, 280, 0);
                if (GameState.isPointInArea(Layout.nextArrowX, 280, 40, 40)) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 31, Layout.nextArrowX, 280, 0);
                    if (inactive) break;
                    pageOrder[0] = 7;
                    dirtyFlags[0] = true;
                    if (pointerUp) {
                        try {
                            if (hasSound && !Resources.isPlaying(0)) {
                                Resources.playSound(16, 0, 1);
                            }
                        }
                        catch (Exception exception) {
                        }
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    break;
                }
                GameState.sprites[47].drawFrame(GameState.graphics, 30, Layout.nextArrowX, 280, 0);
                int menuX = Layout.menuX;
                int rowY = Layout.menuY;
                // Five entries, or four when PlatformSupport.hasGameList() returns false.
                int count = 5;
                if (!PlatformSupport.hasGameList()) {
                    --count;
                }
                for (int row = 0; row < count; ++row) {
                    // Rows are twice menuRowHeight apart: ((row - mapWidth) * menuRowHeight)
                    // << 1. With menuY 100, height 15, row 3 and mapWidth 1 the test starts at
                    // 100 + 60 - 14 = 146, and the stored cursor is 3, the absolute row.
                    if (!GameState.isPointInArea(menuX - 15, rowY + ((row - GameState.mapWidth) * Layout.menuRowHeight << 1) - 14, Layout.menuItemWidth, 26)) continue;
                    pageOrder[0] = row + GameState.mapWidth;
                    dirtyFlags[0] = true;
                    if (!pointerUp) break;
                    keyPressed(-555);
                    keyReleased(-555);
                    break;
                }
                break;
            }
            // Confirmation dialog in two layouts.
            case 17: {
                if ((pointerDown || dragging || pointerUp) && pageOrder[1] != -1) {
                    GameState.pageOrder[1] = -1;
                    dirtyFlags[1] = true;
                }
                // With "ON" in errorText the choices are two stacked 180-wide rows starting 31
                // above confirmY and twice menuRowHeight apart; otherwise the side-by-side pair
                // from screen 14 sits 19 above confirmY.
                if (screenId == 17 && errorText.indexOf("ON") != -1) {
                    int topY = Layout.confirmY - 25 - 6;
                    int step = Layout.menuRowHeight << 1;
                    if (GameState.isPointInArea(30, topY + 0, 180, 26)) {
                        if (pointerUp) {
                            keyPressed(-555);
                            keyReleased(-555);
                        }
                        pageOrder[1] = 0;
                    } else if (GameState.isPointInArea(30, Layout.confirmY - 25 - 6 + (Layout.menuRowHeight << 1), 180, 26)) {
                        if (pointerUp) {
                            keyPressed(-555);
                            keyReleased(-555);
                        }
                        pageOrder[1] = 1;
                    }
                } else if (GameState.isPointInArea(120 + -1 * (60 + (Layout.buttonGap >> 1)) + 0 * (Layout.buttonGap >> 1), Layout.confirmY - 25 + 6, 60, 26)) {
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    pageOrder[1] = 0;
                } else if (GameState.isPointInArea(120 + 0 * (60 + (Layout.buttonGap >> 1)) + 1 * (Layout.buttonGap >> 1), Layout.confirmY - 25 + 6, 60, 26)) {
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    pageOrder[1] = 1;
                }
                dirtyFlags[1] = true;
                break;
            }
            // Option list with a hold timeout and two row layouts.
            case 18: {
                backEnabled = true;
                int top = Layout.optionListY;
                GameState game = this;
                // A press restarts itemCount. Once it counts past holdMax, both highlights are cleared
                // and pointerPressed/pointerReleased are called with (-1, -1), ending a long
                // press.
                if (pointerDown) {
                    itemCount = 0;
                }
                if (itemCount > holdMax) {
                    GameState.pageOrder[0] = -1;
                    GameState.pageOrder[1] = -1;
                    dirtyFlags[0] = true;
                    dirtyFlags[1] = true;
                    game.pointerPressed(-1, -1);
                    game.pointerReleased(-1, -1);
                }
                ++itemCount;
                if ((pointerDown || dragging || pointerUp) && pageOrder[1] != -1) {
                    GameState.pageOrder[1] = -1;
                    dirtyFlags[1] = true;
                }
                // Normal layout: rows are optionRowHeight apart, each tested from 14 above its row
                // y.
                if (GameState.selectedIndex != 45) {
                    int index = 0;
                    while (index < optionCount) {
                        if (!GameState.isPointInArea(39, top + index * Layout.optionRowHeight - 14, 162, 26)) {
                            ++index;
                            continue;
                        }
                        pageOrder[1] = index;
                        if (pointerUp) {
                            keyPressed(-555);
                            keyReleased(-555);
                        }
                        dirtyFlags[1] = true;
                        break;
                    }
                    break;
                }
                // Layout for selectedIndex 45: rows start 39 below optionListY and are one text
                // line apart, each tested from 23 above its baseline.
                int startY = Layout.optionListY + 7 + 13 + 19;
                int index = 0;
                while (index < optionCount) {
                    if (!GameState.isPointInArea(39, startY + TextMetrics.lineHeight * index - 13 - 10, 162, 26)) {
                        ++index;
                        continue;
                    }
                    pageOrder[1] = index;
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    dirtyFlags[1] = true;
                    break;
                }
                break;
            }
            case 19: {
                handleSoftKeys(Layout.helpLeftX, Layout.helpRightX, Layout.helpArrowY);
                break;
            }
            // Drag repeat: while dragging, holdBase follows tileY, and holdTimer is seeded
            // from tileY whenever it is zero or less. While holdTimer exceeds holdBase during
            // a drag, -222 is replayed each frame, and a release resets both to 0. Example: seeded
            // at 5, then tileY drops to 3, so 5 > 3 fires.
            case 20: {
                if (dragging) {
                    holdBase = tileY;
                }
                if (autoAdvance) {
                    hasRightButton = true;
                }
                if (holdTimer <= 0) {
                    holdTimer = tileY;
                }
                if (holdTimer > holdBase && dragging) {
                    keyPressed(-222);
                }
                if (!pointerUp) break;
                holdTimer = 0;
                holdBase = 0;
                break;
            }
            // Item grid laid out right to left: 32-wide cells on a 37-pixel pitch, rows 32 apart
            // starting at y 55.
            case 21: {
                int rows = textTable.length;
                int cols = textTable[0].length;
                int gridWidth = cols * 37 - 5;
                int startX;
                // startX is the left edge of the rightmost cell. With 5 columns gridWidth is 180
                // and (240 - 180) >> 1 = 30, so startX = 30 + 180 - 32 = 178 and the cells sit at
                // 178, 141, 104, 67 and 30.
                int x = startX = (240 - gridWidth >> 1) + gridWidth - 32;
                int y = 55;
                int w = 32;
                for (int row = 0; row < rows; ++row) {
                    for (int col = cols - 1; col >= 0; --col) {
                        // w grows by 37 for each empty cell passed, so a filled cell's hit area
                        // also covers the empty cells to its right. Example: [A, null] gives A a
                        // 69-wide rectangle starting at startX - 37.
                        if (textTable[row][col] != null) {
                            if (GameState.isPointInArea(x, y, w, 27)) {
                                // selectedCol receives the row and selectedRow the column;
                                // itemChosen stays set after the pointer leaves.
                                selectedCol = row;
                                selectedRow = col;
                                itemChosen = true;
                                if (pointerUp) {
                                    keyPressed(-555);
                                    keyReleased(-555);
                                }
                            }
                            // After a filled cell, w restarts at 32 through the addition below.
                            w = 0;
                        } else {
                            w += 5;
                        }
                        x -= 37;
                        w += 32;
                    }
                    x = startX;
                    w = 32;
                    y += 32;
                }
                break;
            }
            // List from Catalog.listItems with 24-pixel-high hit rows on the activeIndex level,
            // following the common highlight and release pattern.
            case 22: {
                if ((pointerDown || dragging || pointerUp) && pageOrder[activeIndex] != -1) {
                    GameState.pageOrder[activeIndex] = -1;
                    dirtyFlags[activeIndex] = true;
                }
                int index = 0;
                while (index < Catalog.listItems.length) {
                    if (!GameState.isPointInArea(Layout.itemListX - 20, Layout.itemListY + index * Layout.itemRowHeight - 14, Layout.menuItemWidth + 15, 24)) {
                        ++index;
                        continue;
                    }
                    pageOrder[activeIndex] = index;
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    dirtyFlags[activeIndex] = true;
                    break;
                }
                break;
            }
            case 25: {
                handleSoftKeys(Layout.panelLeft + 40, Layout.panelRight - 20, Layout.panelTextY + Layout.panelTextHeight + 10);
                break;
            }
            // Five tabs, each tabWidth apart and centred on tabStartX; hovering selects a tab
            // without waiting for a release.
            case 26: {
                for (int index = 0; index < 5; ++index) {
                    if (!GameState.isPointInArea(Layout.tabStartX - (Layout.tabWidth >> 1) + index * Layout.tabWidth + 5, Layout.tabY, Layout.tabWidth - 2, 30)) continue;
                    pageOrder[activeIndex] = index;
                    dirtyFlags[activeIndex] = true;
                    break;
                }
                handleSoftKeys(Layout.tabMargin + 8, 240 - Layout.tabMargin - 14, 130);
                break;
            }
            // Item detail: the button at (180, 190) depends on the item's tileBuffer value, the
            // right soft key commits item and swatch, and the swatch column picks an option.
            case 27: {
                if (paused && cursorY == 0) {
                    drawMenuBackground(false);
                }
                // tileBuffer 1: hovering draws frame 33 and a release replays -555, except while
                // paused.
                if (tileBuffer[pageOrder[activeIndex]] == 1) {
                    if (GameState.isPointInArea(180, 190, 50, 50) && !paused) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 33, 180, 190, 0);
                        if (pointerUp) {
                            keyPressed(-555);
                            keyReleased(-555);
                            GameState.sprites[47].drawFrame(GameState.graphics, 32, 180, 190, 0);
                        }
                    }
                } else if (tileBuffer[pageOrder[activeIndex]] != 0 && GameState.isPointInArea(180, 190, 50, 50)) {
                    // Other nonzero values: hovering highlights row 0 and draws frame 35; a
                    // release replays -555, then plays sound 16.
                    pageOrder[0] = 0;
                    GameState.sprites[47].drawFrame(GameState.graphics, 35, 180, 190, 0);
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                        try {
                            if (hasSound && !Resources.isPlaying(0)) {
                                Resources.playSound(16, 0, 1);
                            }
                        }
                        catch (Exception exception) {
                        }
                    }
                    dirtyFlags[0] = true;
                }
                // While inactive, the item cursor is held on the committed item.
                if (inactive) {
                    GameState.pageOrder[activeIndex] = currentSide[0];
                }
                // Commit is offered for a different item whose tileBuffer value is neither 0 nor
                // 1, or for the committed item when its stored swatch differs from the cursor, and
                // only while lockTimer is 0.
                if (currentSide[0] != (byte)pageOrder[activeIndex] && tileBuffer[pageOrder[activeIndex]] != 0 && tileBuffer[pageOrder[activeIndex]] != 1 && lockTimer == 0) {
                    if (GameState.isPointInArea(180, 290, 60, 30)) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX + 2, Layout.softKeyY, 0);
                        if (pointerUp) {
                            try {
                                if (hasSound && !Resources.isPlaying(0)) {
                                    Resources.playSound(16, 0, 1);
                                }
                            }
                            catch (Exception exception) {
                            }
                            // On release the item becomes currentSide[0] and its boardCells column
                            // 0 takes the swatch cursor. The state is then saved, with failures
                            // ignored, the right key is enabled, and MenuScreens.openMenuItem(0)
                            // runs.
                            currentSide[0] = (byte)pageOrder[activeIndex];
                            boardCells[pageOrder[activeIndex]][0] = (byte)pageOrder[activeIndex + 1];
                            try {
                                FlowControl.saveState();
                            }
                            catch (Exception exception) {
                            }
                            hasRightButton = true;
                            MenuScreens.openMenuItem(0);
                        }
                    } else if (!inactive) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX + 2, Layout.softKeyY, 0);
                    }
                } else if (currentSide[0] == (byte)pageOrder[activeIndex] && boardCells[currentSide[0]][0] != (byte)pageOrder[activeIndex + 1] && lockTimer == 0) {
                    if (GameState.isPointInArea(180, 290, 60, 30)) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX + 2, Layout.softKeyY, 0);
                        if (pointerUp) {
                            try {
                                if (hasSound && !Resources.isPlaying(0)) {
                                    Resources.playSound(16, 0, 1);
                                }
                            }
                            catch (Exception exception) {
                            }
                            currentSide[0] = (byte)pageOrder[activeIndex];
                            boardCells[pageOrder[activeIndex]][0] = (byte)pageOrder[activeIndex + 1];
                            try {
                                FlowControl.saveState();
                            }
                            catch (Exception exception) {
                            }
                            hasRightButton = true;
                            MenuScreens.openMenuItem(0);
                        }
                    } else if (!inactive) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX + 2, Layout.softKeyY, 0);
                    }
                }
                handleSoftKeys(Layout.detailLeft + 20 + 20, Layout.detailRight + 20 - 40, Layout.detailTextY + Layout.detailTextHeight + 15);
                int optionY = Layout.swatchY;
                // Swatches are stacked from swatchY, swatchSpacing + 1 apart. Each hit area is
                // twice swatchSize wide and 6 taller, starting half a swatch to the left. The loop
                // never breaks, so where areas overlap the lower swatch wins.
                for (int index = 0; index < optionTables[pageOrder[activeIndex]].length; ++index) {
                    if (GameState.isPointInArea(Layout.swatchX - (Layout.swatchSize >> 1), optionY - 3, Layout.swatchSize << 1, Layout.swatchSize + 6)) {
                        pageOrder[activeIndex + 1] = index;
                        // A release previews the item and plays sound 14; the swatch is written to
                        // boardCells only when the next level's dirty flag is already set.
                        if (pointerUp) {
                            dirtyFlags[activeIndex] = true;
                            MenuScreens.clearSlots(pageOrder[activeIndex]);
                            try {
                                if (confirmSound && !Resources.isPlaying(0)) {
                                    Resources.playSound(14, 0, 1);
                                }
                            }
                            catch (Exception exception) {
                            }
                            if (dirtyFlags[activeIndex + 1]) {
                                boardCells[pageOrder[activeIndex]][0] = (byte)pageOrder[activeIndex + 1];
                                dirtyFlags[activeIndex] = true;
                            }
                        }
                    }
                    optionY += Layout.swatchSpacing + 1;
                }
                break;
            }
            // Screen 29 keeps both soft keys hidden.
            case 29: {
                hasRightButton = false;
                backEnabled = false;
                break;
            }
            // Turn-by-turn choice: commit keys, per-turn arrows, and saving the chosen row into
            // boardCells.
            case 30: {
                if (turnNumber != stepRows.length && !dirtyFlag) {
                    // For turns after 1 the commit key appears when the moveTable entry for this
                    // turn, row and side is neither 0 nor 1 and the row is not already stored.
                    // This key acts on pointerDown rather than release, storing the row and
                    // saving.
                    if (moveTable[turnNumber][pageOrder[activeIndex]][currentSide[0]] != 0 && moveTable[turnNumber][pageOrder[activeIndex]][currentSide[0]] != 1 && boardCells[currentSide[0]][turnNumber] != pageOrder[activeIndex] && turnNumber > 1) {
                        if (GameState.isPointInArea(180, 290, 60, 30)) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                            if (pointerDown) {
                                boardCells[currentSide[0]][turnNumber] = (byte)pageOrder[activeIndex];
                                dirtyFlags[activeIndex] = true;
                                try {
                                    FlowControl.saveState();
                                }
                                catch (Exception exception) {
                                }
                                try {
                                    if (hasSound && !Resources.isPlaying(0)) {
                                        Resources.playSound(16, 0, 1);
                                    }
                                }
                                catch (Exception exception) {
                                }
                            }
                        } else if (turnNumber > 1) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                        }
                    }
                    // Turns 0 and 1 offer the commit key whenever the cursor is off pointerState. A
                    // press stores the row in column 0 or 1, remembers it in pointerState, saves and
                    // previews it; a saveState exception also skips the preview.
                    if (GameState.turnNumber == 0) {
                        if ((byte)pageOrder[activeIndex] != pointerState && !inactive) {
                            if (GameState.isPointInArea(180, 290, 60, 30)) {
                                GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                                if (pointerDown) {
                                    int index = pageOrder[activeIndex];
                                    boardCells[currentSide[0]][0] = (byte)index;
                                    pointerState = (byte)index;
                                    try {
                                        FlowControl.saveState();
                                        MenuScreens.clearSlots(pageOrder[activeIndex]);
                                    }
                                    catch (Exception exception) {
                                    }
                                    dirtyFlags[activeIndex] = true;
                                    try {
                                        if (hasSound && !Resources.isPlaying(0)) {
                                            Resources.playSound(16, 0, 1);
                                        }
                                    }
                                    catch (Exception exception) {
                                    }
                                }
                            } else {
                                GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                            }
                        }
                    }
                    if (GameState.turnNumber == 1) {
                        if ((byte)pageOrder[activeIndex] != pointerState && !inactive) {
                            if (GameState.isPointInArea(180, 290, 60, 30)) {
                                GameState.sprites[47].drawFrame(GameState.graphics, 1, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                                if (pointerDown) {
                                    int index = pageOrder[activeIndex];
                                    boardCells[currentSide[0]][1] = (byte)index;
                                    pointerState = (byte)index;
                                    try {
                                        FlowControl.saveState();
                                        MenuScreens.clearSlots(pageOrder[activeIndex]);
                                    }
                                    catch (Exception exception) {
                                    }
                                    dirtyFlags[activeIndex] = true;
                                    try {
                                        if (hasSound && !Resources.isPlaying(0)) {
                                            Resources.playSound(16, 0, 1);
                                        }
                                    }
                                    catch (Exception exception) {
                                    }
                                }
                            } else {
                                GameState.sprites[47].drawFrame(GameState.graphics, 0, Layout.rightSoftKeyX, Layout.softKeyY, 0);
                            }
                        }
                    }
                }
                // Arrow icons at x 10 and 213 show pressed frames while isHighlighted or
                // isSelected is set; screen 48 sets those flags.
                if (!paused && !inactive) {
                    if (GameState.isHighlighted) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 10, 10, Layout.arrowRowY, 0);
                    } else {
                        GameState.sprites[47].drawFrame(GameState.graphics, 9, 10, Layout.arrowRowY, 0);
                    }
                    if (GameState.isSelected) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 12, 213, Layout.arrowRowY, 0);
                    } else {
                        GameState.sprites[47].drawFrame(GameState.graphics, 11, 213, Layout.arrowRowY, 0);
                    }
                }
                // selectedIndex 25 replays -555 on every frame this screen runs.
                if (selectedIndex == 25) {
                    keyPressed(-555);
                    keyReleased(-555);
                }
                if (!paused) {
                    handleSoftKeys(20, 223, Layout.arrowRowY + 13);
                }
                // Turns 0 and 1 use arrows above and below the selector, replaying -111 and -222
                // on release; both are hidden on turn 0 when currentSide[0] is 3.
                if (turnNumber == 0 || turnNumber == 1) {
                    if ((currentSide[0] != 3 || GameState.turnNumber != 0) && !inactive) {
                        if (!paused && GameState.isPointInArea(95, Layout.selectorY - 8, 50, 15)) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 20, Layout.selectorCenterX, Layout.selectorY + 2, 2);
                            if (pointerUp) {
                                keyPressed(-111);
                                keyReleased(-111);
                            }
                        } else {
                            GameState.sprites[47].drawFrame(GameState.graphics, 19, Layout.selectorCenterX, Layout.selectorY + 2, 2);
                        }
                        if (!paused && GameState.isPointInArea(95, Layout.selectorY + 15 + Layout.selectorHeight, 50, 15)) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 20, Layout.selectorCenterX, Layout.selectorY + 15 + Layout.selectorHeight, 0);
                            if (pointerUp) {
                                keyPressed(-222);
                                keyReleased(-222);
                            }
                        } else {
                            GameState.sprites[47].drawFrame(GameState.graphics, 19, Layout.selectorCenterX, Layout.selectorY + 15 + Layout.selectorHeight, 0);
                        }
                    }
                } else if (turnNumber != 9 && !paused) {
                    // Later turns other than 9 use 25 by 50 arrow areas to the left and right of
                    // the selector.
                    if (GameState.isPointInArea(Layout.selectorX - 25, Layout.selectorY, 25, 50)) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 16, Layout.selectorX - 20, Layout.selectorY + (Layout.selectorHeight >> 1) - 6, 0);
                        if (pointerUp) {
                            keyPressed(-111);
                            keyReleased(-111);
                        }
                    } else if (!paused) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.selectorX - 20, Layout.selectorY + (Layout.selectorHeight >> 1) - 6, 0);
                    }
                    if (GameState.isPointInArea(Layout.selectorX + Layout.selectorWidth, Layout.selectorY, 25, 50)) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 16, Layout.selectorX + 20 + Layout.selectorWidth, Layout.selectorY + (Layout.selectorHeight >> 1) - 6, 1);
                        if (pointerUp) {
                            keyPressed(-222);
                            keyReleased(-222);
                        }
                    } else if (!paused) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.selectorX + 20 + Layout.selectorWidth, Layout.selectorY + (Layout.selectorHeight >> 1) - 6, 1);
                    }
                }
                // When either level changed, turns 0 and 1 also write the cursor row into
                // boardCells and save, so moving the cursor stores the choice without a commit.
                if (!dirtyFlags[activeIndex] && !dirtyFlags[activeIndex + 1]) break;
                int index = pageOrder[activeIndex];
                if (GameState.turnNumber == 0) {
                    boardCells[currentSide[0]][0] = (byte)index;
                    try {
                        FlowControl.saveState();
                    }
                    catch (Exception exception) {
                    }
                    break;
                }
                if (GameState.turnNumber != 1) break;
                boardCells[currentSide[0]][1] = (byte)index;
                try {
                    FlowControl.saveState();
                    break;
                }
                catch (Exception exception) {
                }
                break;
            }
            case 31: {
                handleSoftKeys(Layout.creditsLeft + 30, Layout.creditsRight - 35, Layout.creditsTextY + Layout.panelTextHeight);
                break;
            }
            // Cards cardSpacing apart, each a 48 by 74 area centred on its x; hovering alone
            // selects.
            case 33: {
                int index = 0;
                while (index < Catalog.iconItems.length) {
                    if (!GameState.isPointInArea(Layout.cardX + Layout.cardSpacing * index - 24, Layout.cardY - 24, 48, 74)) {
                        ++index;
                        continue;
                    }
                    pageOrder[activeIndex] = index;
                    dirtyFlags[activeIndex] = true;
                    break;
                }
                break;
            }
            // Side-by-side pair on level 2 using the screen 14 arithmetic. A miss on button 0
            // clears the highlight before button 1 is tested, so hovering button 1 still ends with
            // it highlighted.
            case 34: {
                int index = 0;
                while (index < 2) {
                    if (GameState.isPointInArea(120 + (index - 1) * (60 + (Layout.buttonGap >> 1)) + index * (Layout.buttonGap >> 1), Layout.confirmY - 25, 60, 26)) {
                        if (pointerUp) {
                            keyPressed(-555);
                            keyReleased(-555);
                        }
                        pageOrder[2] = index;
                        dirtyFlags[2] = true;
                        break;
                    }
                    if (dragging || pointerDown || pointerUp) {
                        pageOrder[2] = -1;
                        dirtyFlags[2] = true;
                    }
                    ++index;
                }
                break;
            }
            // A release over the right soft key area plays sound 16 when channel 0 is idle, then
            // replays -555.
            case 36: {
                if (!GameState.isPointInArea(180, 290, 60, 30) || !pointerUp) break;
                try {
                    if (hasSound && !Resources.isPlaying(0)) {
                        Resources.playSound(16, 0, 1);
                    }
                }
                catch (Exception exception) {
                }
                keyPressed(-555);
                keyReleased(-555);
                break;
            }
            // Page arrows: a release over the 40 by 40 area at x 10 replays -111, and over the one
            // at x 190 replays -222.
            case 39: {
                if (GameState.isPointInArea(10, Layout.pageArrowY - 10, 40, 40) && pointerUp) {
                    keyPressed(-111);
                    keyReleased(-111);
                }
                if (!GameState.isPointInArea(190, Layout.pageArrowY - 10, 40, 40) || !pointerUp) break;
                keyPressed(-222);
                keyReleased(-222);
                break;
            }
            // Two columns of three rows below the header: the left column yields rows 0 to 2 and
            // the right rows 3 to 5.
            case 45: {
                if ((pointerDown || dragging || pointerUp) && pageOrder[0] != -1 || busy) {
                    GameState.pageOrder[0] = -1;
                    dirtyFlags[0] = true;
                }
                int top;
                // top is 27 + headerHeight + 15, and the first row adds lineHeight + lineGap; each
                // hit area starts 12 below the row y. Example: headerHeight 20, lineHeight 16 and
                // lineGap 4 give rowY 82 and 98, tested from 94 and 110.
                int rowY = (top = 27 + (TextMetrics.headerHeight + 15)) + (TextMetrics.lineHeight + TextMetrics.lineGap);
                for (int index = 0; index < 3; ++index) {
                    if (GameState.isPointInArea(15, rowY + 12, 97, 26)) {
                        pageOrder[0] = index;
                        if (pointerUp) {
                            // Row 0 acts only while busy is clear, and also clears the drag start
                            // and plays sound 15; other rows replay -555 regardless of busy.
                            if (pageOrder[0] == 0) {
                                if (!busy) {
                                    keyPressed(-555);
                                    keyReleased(-555);
                                    resetPointer2();
                                    try {
                                        if (hasSound && !Resources.isPlaying(0)) {
                                            Resources.playSound(15, 0, 1);
                                        }
                                    }
                                    catch (Exception exception) {}
                                }
                            } else {
                                keyPressed(-555);
                                keyReleased(-555);
                            }
                        }
                        dirtyFlags[0] = true;
                    }
                    if (GameState.isPointInArea(128, rowY + 12, 97, 26)) {
                        pageOrder[0] = index + 3;
                        if (pointerUp) {
                            keyPressed(-555);
                            keyReleased(-555);
                        }
                        dirtyFlags[0] = true;
                    }
                    rowY += TextMetrics.lineHeight;
                }
                break;
            }
            // Two choices: stacked 180-wide rows when compactLayout is set, otherwise the
            // side-by-side pair at the popup's bottom; both loops keep testing after a hit.
            case 46: {
                if (screenId == 46 && errorText.indexOf("ON") != -1) {
                    backEnabled = true;
                }
                if ((pointerDown || dragging || pointerUp) && pageOrder[1] != -1 || busy) {
                    GameState.pageOrder[1] = -1;
                    dirtyFlags[1] = true;
                }
                for (int index = 0; index < 2; ++index) {
                    if (compactLayout) {
                        if (!GameState.isPointInArea(30, Layout.popupY + Layout.popupHeight - 40 + (Layout.menuRowHeight << 1) * index, 180, 26)) continue;
                        pageOrder[1] = index;
                        if (pointerUp) {
                            keyPressed(-555);
                            keyReleased(-555);
                        }
                        dirtyFlags[1] = true;
                        continue;
                    }
                    if (!GameState.isPointInArea(120 + (index - 1) * (60 + (Layout.buttonGap >> 1)) + index * (Layout.buttonGap >> 1), Layout.popupY + Layout.popupHeight - 25, 60, 26)) continue;
                    pageOrder[1] = index;
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    dirtyFlags[1] = true;
                }
                break;
            }
            // Side-by-side pair at the popup's bottom only.
            case 47: {
                if ((pointerDown || dragging || pointerUp) && pageOrder[1] != -1) {
                    GameState.pageOrder[1] = -1;
                    dirtyFlags[1] = true;
                }
                for (int index = 0; index < 2; ++index) {
                    if (!GameState.isPointInArea(120 + (index - 1) * (60 + (Layout.buttonGap >> 1)) + index * (Layout.buttonGap >> 1), Layout.popupY + Layout.popupHeight - 25, 60, 26)) continue;
                    pageOrder[1] = index;
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    dirtyFlags[1] = true;
                }
                break;
            }
            // Two icons sized from frame 15 of the button sheet, each hit area twice the frame
            // size. Hovering sets isSelected or isHighlighted, and a release clears it and replays
            // -444 or -333.
            case 48: {
                int spriteH = GameState.sprites[47].getFrameHeight(15);
                int spriteW = GameState.sprites[47].getFrameWidth(15);
                if (GameState.isPointInArea(Layout.rightIconX - (spriteW << 1) + 5, Layout.iconRowY - (spriteH >> 1), spriteW << 1, spriteH << 1)) {
                    GameState.isSelected = true;
                    if (pointerUp) {
                        GameState.isSelected = false;
                        keyPressed(-444);
                        keyReleased(-444);
                    }
                }
                if (!GameState.isPointInArea(Layout.leftIconX - (spriteW >> 1), Layout.iconRowY - (spriteH >> 1), spriteW << 1, spriteH << 1)) break;
                GameState.isHighlighted = true;
                if (!pointerUp) break;
                GameState.isHighlighted = false;
                keyPressed(-333);
                keyReleased(-333);
                break;
            }
            // Screens 49, 50 and 52 are driven entirely by updateMenuPointer.
            case 49: {
                updateMenuPointer();
                break;
            }
            case 50: {
                updateMenuPointer();
                break;
            }
            case 52: {
                updateMenuPointer();
                break;
            }
            // A release anywhere replays -555.
            case 55: {
                if (!GameState.isPointInArea(0, 0, 240, 320) || !pointerUp) break;
                keyPressed(-555);
                keyReleased(-555);
                break;
            }
            case 56: {
                if (!GameState.isPointInArea(0, 0, 240, 320) || !pointerUp) break;
                keyPressed(-555);
                keyReleased(-555);
                break;
            }
            // Four rows, each tested from 71 above languageListY + index * languageRowHeight.
            case 58: {
                backEnabled = true;
                if ((pointerDown || dragging || pointerUp) && pageOrder[0] != -1) {
                    GameState.pageOrder[1] = -1;
                    dirtyFlags[1] = true;
                }
                int index = 0;
                while (index < menuKeyCodes.length) {
                    if (!GameState.isPointInArea(39, Layout.languageListY + index * Layout.languageRowHeight - 14 - 57, 162, 26)) {
                        ++index;
                        continue;
                    }
                    pageOrder[1] = index;
                    dirtyFlags[1] = true;
                    if (!pointerUp) break;
                    keyPressed(-555);
                    keyReleased(-555);
                    break;
                }
                break;
            }
            // With frameActive, updateMenuPointer handles input. Otherwise a pause button is
            // shown, and a hit returns at once, skipping the pointerUp clear and resetPointer at
            // the end of updateScreen.
            case 59: {
                if (frameActive) {
                    updateMenuPointer();
                } else if (GameState.isPointInArea(Layout.pauseButtonX, Layout.pauseButtonY, 36, 35)) {
                    GameState.sprites[25].drawFrame(GameState.graphics, 28, Layout.pauseButtonX, Layout.pauseButtonY, 0);
                    if (pointerUp) {
                        keyPressed(-777);
                        keyReleased(-777);
                        GameState.sprites[25].drawFrame(GameState.graphics, 27, Layout.pauseButtonX, Layout.pauseButtonY, 0);
                    }
                    return;
                }
                // While frameActive holds and frameCount2 is at least 8, exitArmed is set and taps
                // are ignored. Afterwards the first release only clears exitArmed, and later
                // releases anywhere replay -555.
                if (frameCount2 >= 8 && frameActive) {
                    exitArmed = true;
                    break;
                }
                if (!GameState.isPointInArea(0, 0, 240, 320)) break;
                if (!exitArmed) {
                    if (!pointerUp) break;
                    keyPressed(-555);
                    keyReleased(-555);
                    break;
                }
                if (pointerUp) {
                    if (!exitArmed) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    exitArmed = false;
                }
                break;
            }
            // Side-by-side pair 17 above confirmY.
            case 60: {
                if ((pointerDown || dragging || pointerUp) && pageOrder[1] != -1) {
                    GameState.pageOrder[1] = -1;
                    dirtyFlags[1] = true;
                }
                if (GameState.isPointInArea(120 + -1 * (60 + (Layout.buttonGap >> 1)) + 0 * (Layout.buttonGap >> 1), Layout.confirmY - 25 + 8, 60, 26)) {
                    if (pointerUp) {
                        keyPressed(-555);
                        keyReleased(-555);
                    }
                    pageOrder[1] = 0;
                }
                if (!GameState.isPointInArea(120 + 0 * (60 + (Layout.buttonGap >> 1)) + 1 * (Layout.buttonGap >> 1), Layout.confirmY - 25 + 8, 60, 26)) break;
                if (pointerUp) {
                    keyPressed(-555);
                    keyReleased(-555);
                }
                pageOrder[1] = 1;
                break;
            }
            // The y passed on scales with Layout.scale: at scale 1.5 the added offset is (int)
            // 37.5 = 37.
            case 61: {
                int offset = (int)(Layout.scale * 25.0f);
                handleSoftKeys(Layout.panelLeft + 65, Layout.panelRight - 45, Layout.panelTextY + Layout.panelTextHeight + offset);
                break;
            }
            // Same tab rectangles as screen 26, but a tab is chosen only on release, and the
            // stored row adds cacheRowX.
            case 62: {
                for (int index = 0; index < 5; ++index) {
                    if (!GameState.isPointInArea(4 + Layout.tabStartX - (Layout.tabWidth >> 1) + index * Layout.tabWidth + 1, Layout.tabY, Layout.tabWidth - 2, 30) || !pointerUp) continue;
                    pageOrder[activeIndex] = index + cacheRowX;
                    dirtyFlags[activeIndex] = true;
                    break;
                }
                handleSoftKeys(Layout.tabMargin + 8, 240 - Layout.tabMargin - 10, 130);
                break;
            }
            // Like screen 27 without the commit soft key: the button also needs lockTimer at 0,
            // and swatches act on hover in exact swatchSize squares, swatchSpacing apart.
            case 63: {
                if (paused && cursorY == 0) {
                    drawMenuBackground(false);
                }
                if (tileBuffer[pageOrder[activeIndex]] == 1 && lockTimer == 0) {
                    if (GameState.isPointInArea(180, 190, 50, 50) && !paused) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 33, 180, 190, 0);
                        if (pointerUp) {
                            keyPressed(-555);
                            keyReleased(-555);
                            GameState.sprites[47].drawFrame(GameState.graphics, 32, 180, 190, 0);
                        }
                    }
                }
                handleSoftKeys(Layout.detailLeft + 45, Layout.detailRight - 20, Layout.detailTextY + Layout.detailTextHeight + 5);
                int optionY = Layout.swatchY;
                // No break here either, so the last swatch under the pointer wins.
                for (int index = 0; index < optionTables[pageOrder[activeIndex]].length; ++index) {
                    if (GameState.isPointInArea(Layout.swatchX, optionY, Layout.swatchSize, Layout.swatchSize)) {
                        pageOrder[activeIndex + 1] = index;
                        dirtyFlags[activeIndex] = true;
                        MenuScreens.clearSlots(pageOrder[activeIndex]);
                        // As on screen 27, the swatch reaches boardCells only if the next level is
                        // already flagged.
                        if (dirtyFlags[activeIndex + 1]) {
                            boardCells[pageOrder[activeIndex]][0] = (byte)pageOrder[activeIndex + 1];
                            dirtyFlags[activeIndex] = true;
                        }
                    }
                    optionY += Layout.swatchSpacing;
                }
                break;
            }
            // Two buttons. A release on the upper area goes to screen 65. The lower one draws a
            // highlighted panel with the LATER label while hovered; on release it goes to screen
            // 39, resets infoY and listTop2, and redraws the panel in its second colour set.
            case 66: {
                if (GameState.isPointInArea(35, 135, 170, 30) && pointerUp) {
                    GameState.setState(65);
                }
                if (GameState.isPointInArea(60, 175, 120, 30)) {
                    drawPanel(60, 175, 120, 30, 63, 178, 114, 24, 4785152, 11937057, 8974079);
                    GameState.menuSprites[1].paletteIndex = 0;
                    drawLabel("LATER", 0, 100, 185, 0);
                    if (pointerUp) {
                        GameState.setState(39);
                        infoY = 0;
                        listTop2 = 0;
                        // The request goes through tryLockSlot, which can stop a sound of equal or
                        // higher rank instead of skipping while the channel is busy.
                        if (hasSound && rankTable2 == null) {
                            GameState.tryLockSlot(16, 0, 1);
                        }
                        drawPanel(60, 175, 120, 30, 63, 178, 114, 24, 0, 294843, 8974079);
                        GameState.menuSprites[1].paletteIndex = 0;
                        drawLabel("LATER", 0, 100, 185, 0);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Consumed here so a release is seen by one frame only; the early return on screen 59 is
        // the one path that skips this.
        pointerUp = false;
        // Pointer bookkeeping resets only once no touch is in progress.
        if (!dragging && !pointerDown) {
            GameState.resetPointer();
        }
    }

}
