/*
 * What is left of the menu-drawing piece; its other members stand in GameState.java. checkHit,
 * drawMenuBackground, drawFooter and drawSummary call MenuScreens and GameLoop, which are not in
 * the build yet. drawUnitList (what GameLoop2.3 calls as prepareModel) also calls requirementFor
 * and drawTextBlock, which no class holds. startBatch and endBatch, which nothing calls, forward
 * to GameScreen.drawSelectScreen and drawStage, which no class holds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas with menu drawing and rendering helpers.
 */
public final class GameState extends Canvas implements Runnable {

    /**
     * Passes the rectangle and flag on to MenuScreens.processKeyState, always with true and false
     * as the last two arguments.
     */
    static boolean checkHit(int x, int y, int width, int height, boolean flag) {
        return MenuScreens.processKeyState(x, y, width, height, flag, true, false);
    }

    private static void drawMenuBackground(boolean flag) {
        // The cursor frame is drawn between swapBuffers and restoreBuffer, then blitted with
        // drawBufferImage. Each blit is bracketed by a setClipRect on the 60x28 strip at (0, 292)
        // and then one on the full 240x320 screen.
        MenuScreens.swapBuffers();
        GameLoop.setClipRect(0, 292, 60, 28);
        cursorSprite.drawFrame(GameState.graphics, 1, 0, Layout2.menuCursorY, 0);
        MenuScreens.restoreBuffer();
        GameLoop.setClipRect(0, 292, 60, 28);
        MenuScreens.drawBufferImage();
        GameLoop.setClipRect(0, 0, 240, 320);
    }

    static void drawFooter(boolean hasBack, boolean hasOk) {
        // Always blits the right-hand strip at (180, 290). The left strip at (0, 292) is blitted
        // as well only when hasBack is set, and each blit ends with a full-screen setClipRect.
        GameLoop.setClipRect(180, 290, 60, 30);
        MenuScreens.drawBufferImage();
        GameLoop.setClipRect(0, 0, 240, 320);
        if (hasBack) {
            GameLoop.setClipRect(0, 292, 60, 28);
            MenuScreens.drawBufferImage();
            GameLoop.setClipRect(0, 0, 240, 320);
        }
    }

    static void startBatch() {
        // Both batch helpers only forward to GameScreen with argument 0.
        GameScreen.drawSelectScreen(0);
    }

    static void endBatch() {
        GameScreen.drawStage(0);
    }

    // Draws the unit/element selection list with icons, names, and costs.
    static void drawUnitList(int selectedIndex, int tabMode) {
        // side indexes every per-side table below. panelTop starts at the list's x and moves right
        // by slotWidth per slot drawn.
        int side = currentSide[1];
        int lvlId = 0;
        int panelTop = Layout2.listStartX;
        int absIdx = 0;
        // The costly rebuild into the back buffer runs only when the screen is inactive or this
        // index is dirty; otherwise the last image is reused.
        if (inactive || dirtyFlags[activeIndex]) {
            MenuScreens.swapBuffers();
            if (tabMode == 0) {
                if (inactive) {
                    MenuScreens.drawScreenFrame(graphics, Resources.getString(gridOffsets[side][1]), 13, true, true);
                }
                // absIdx shifts the panel, portrait and icon down by the header height in both
                // tabs.
                absIdx = Layout2.headerOffset;
            } else if (tabMode == 1) {
                if (inactive) {
                    MenuScreens.drawScreenFrame(graphics, Resources.getString(294), 13, true, true);
                }
                absIdx = Layout2.headerOffset;
                // Keep the visible five-entry window around the cursor row
                if (pageOrder[activeIndex] >= 5 && pageOrder[activeIndex] <= bonusCount2) {
                    // E.g. bonusCount2 8: cursor row 6 gives window 3..8. Row 4 with window
                    // already at 3 keeps 3..8. Row 2 falls back to 0..5.
                    cacheRowX = bonusCount2 - 5;
                    cacheRowY = 5 + cacheRowX;
                } else if (pageOrder[activeIndex] >= bonusCount2 - 5 && cacheRowX == bonusCount2 - 5) {
                    cacheRowX = bonusCount2 - 5;
                    cacheRowY = 5 + cacheRowX;
                } else {
                    cacheRowX = 0;
                    cacheRowY = 5;
                }
            }
            if (tabMode == 0) {
                // Tab 0's panel is 11 px shorter than tab 1's.
                drawPanel(Layout2.panelX, Layout2.panelY + absIdx, Layout2.panelWidth, Layout2.panelHeight - 11, 0, 0, 0, 0, 8974079, 294843, 0);
            } else {
                drawPanel(Layout2.panelX, Layout2.panelY + absIdx, Layout2.panelWidth, Layout2.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            }
            if (tabMode == 0) {
                // lvlId follows the cursor row for the framed icon box, while the icon frame
                // itself and the portrait follow selectedIndex.
                lvlId = GameState.gridOffsets[side][pageOrder[activeIndex] + 7];
                GameLoop.setClipRect(Layout2.panelX, Layout2.panelY + absIdx, Layout2.panelWidth, Layout2.panelHeight - 7);
                GameState.portraitSprite.drawFrame(GameState.graphics, GameState.itemTable[GameState.gridOffsets[side][selectedIndex + 2]][3], Layout2.portraitX, Layout2.portraitY + absIdx, 0);
                GameLoop.setClipRect(0, 0, 240, 320);
                drawPanel(Layout2.iconX - Layout2.iconFrameOffsetX, Layout2.iconY - Layout2.iconFrameOffsetY + absIdx, Layout2.slotWidth, Layout2.slotHeight, 0, 0, 0, 0, GameState.bonusTable[lvlId][4], GameState.bonusTable[lvlId][3], 0);
                GameState.sprites[31].setPalette(0);
                GameState.sprites[31].drawFrame(GameState.graphics, GameState.bonusTable[GameState.gridOffsets[side][selectedIndex + 7]][1], Layout2.iconX, Layout2.iconY + absIdx, 0);
            } else if (tabMode == 1) {
                lvlId = GameState.boardLayout[side][pageOrder[activeIndex] + 5];
                GameState.portraitSprite.drawFrame(GameState.graphics, GameState.boardLayout[side][3], Layout2.portraitX, Layout2.portraitY + absIdx, 0);
                drawPanel(Layout2.iconX - Layout2.iconFrameOffsetX, Layout2.iconY - Layout2.iconFrameOffsetY + absIdx, Layout2.slotWidth, Layout2.slotHeight, 0, 0, 0, 0, GameState.bonusTable[lvlId][4], GameState.bonusTable[lvlId][3], 0);
                GameState.sprites[31].setPalette(0);
                GameState.sprites[31].drawFrame(GameState.graphics, GameState.bonusTable[GameState.boardLayout[side][selectedIndex + 5]][1], Layout2.iconX, Layout2.iconY + absIdx - 4, 0);
            }
            GameState.graphics.setColor(0);
            // Fills black from the top of the slot row down to the panel's top edge, covering
            // whatever lay between them.
            GameState.graphics.fillRect(0, Layout2.slotY - Layout2.slotOffsetY, 240, Layout2.panelY + absIdx - (Layout2.slotY - Layout2.slotOffsetY));
            // Frame 25 is drawn on the portrait area when the selected tab-0 entry has rowCodes
            // 0.
            if (tabMode == 0 && GameState.rowCodes[side][selectedIndex] == 0) {
                GameState.sprites[31].setPalette(0);
                GameState.sprites[31].drawFrame(GameState.graphics, 25, Layout2.lockIconX + (int) (Layout2.scaleX * 20.0f), Layout2.lockIconY + (int) (Layout2.scaleY * 30.0f), 0);
            }
            if (tabMode == 0) {
                // Tab 0 always draws all five slots. The selected slot gets a white four-bar frame
                // and icon column 1; others use palette 1 and column 5, raised 3 px.
                for (int i = 0; i < 5; i++) {
                    lvlId = GameState.gridOffsets[side][i + 7];
                    int bufferSlot = GameState.bonusTable[lvlId][1];
                    drawPanel(panelTop - Layout2.slotOffsetX, Layout2.slotY - Layout2.slotOffsetY, Layout2.slotWidth - Layout2.slotOffsetY, Layout2.slotHeight, 0, 0, 0, 0, GameState.bonusTable[lvlId][4], GameState.bonusTable[lvlId][3], 0);
                    if (selectedIndex == i) {
                        GameState.graphics.setColor(16777215);
                        GameState.graphics.fillRect(panelTop - Layout2.highlightSideOffsetX, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightThickness, Layout2.highlightHeight);
                        GameState.graphics.fillRect(panelTop - Layout2.highlightTopOffsetX, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightWidth, Layout2.highlightThickness);
                        GameState.graphics.fillRect(panelTop - Layout2.highlightSideOffsetX + Layout2.highlightRightShift, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightThickness, Layout2.highlightHeight);
                        GameState.graphics.fillRect(panelTop - Layout2.highlightTopOffsetX, Layout2.slotY - Layout2.highlightOffsetY + Layout2.highlightBottomShift, Layout2.highlightWidth, Layout2.highlightThickness);
                        GameState.sprites[31].setPalette(0);
                        GameState.sprites[31].drawFrame(GameState.graphics, bufferSlot, panelTop, Layout2.slotY, 0);
                    } else {
                        GameState.sprites[31].setPalette(1);
                        GameState.sprites[31].drawFrame(GameState.graphics, GameState.bonusTable[lvlId][5], panelTop, Layout2.slotY - 3, 0);
                    }
                    // Frame 25 marks each rowCodes-0 slot on the marker row.
                    if (GameState.rowCodes[side][i] == 0) {
                        GameState.sprites[31].setPalette(0);
                        GameState.sprites[31].drawFrame(GameState.graphics, 25, panelTop, Layout2.markerRowY, 0);
                    }
                    panelTop += Layout2.slotWidth;
                }
            } else if (tabMode == 1) {
                // Tab 1 draws only the window cacheRowX..cacheRowY. i stays the absolute entry
                // index, so selectedIndex must be absolute too, while panelTop restarts at the
                // first visible slot.
                for (int i = cacheRowX; i < cacheRowY; i++) {
                    lvlId = GameState.boardLayout[side][i + 5];
                    int bufferSlot = GameState.bonusTable[lvlId][5];
                    drawPanel(panelTop - Layout2.slotOffsetX, Layout2.slotY - Layout2.slotOffsetY, Layout2.slotWidth - Layout2.slotOffsetY, Layout2.slotHeight, 0, 0, 0, 0, GameState.bonusTable[lvlId][4], GameState.bonusTable[lvlId][3], 0);
                    if (selectedIndex == i) {
                        GameState.graphics.setColor(16777215);
                        GameState.graphics.fillRect(panelTop - Layout2.highlightSideOffsetX, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightThickness, Layout2.highlightHeight);
                        GameState.graphics.fillRect(panelTop - Layout2.highlightTopOffsetX, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightWidth, Layout2.highlightThickness);
                        GameState.graphics.fillRect(panelTop - Layout2.highlightSideOffsetX + Layout2.highlightRightShift, Layout2.slotY - Layout2.highlightOffsetY, Layout2.highlightThickness, Layout2.highlightHeight);
                        GameState.graphics.fillRect(panelTop - Layout2.highlightTopOffsetX, Layout2.slotY - Layout2.highlightOffsetY + Layout2.highlightBottomShift, Layout2.highlightWidth, Layout2.highlightThickness);
                        GameState.sprites[31].setPalette(0);
                        bufferSlot = GameState.bonusTable[lvlId][1];
                    } else {
                        GameState.sprites[31].setPalette(1);
                    }
                    GameState.sprites[31].drawFrame(GameState.graphics, bufferSlot, panelTop, Layout2.slotY - 2, 0);
                    panelTop += Layout2.slotWidth;
                }
            }
            // A tab-0 entry with rowCodes 0 shows the constant 362 in place of its bonusTable
            // cost.
            int costVal = 0;
            if (tabMode == 0) {
                lvlId = GameState.gridOffsets[side][selectedIndex + 7];
                costVal = GameState.rowCodes[side][selectedIndex] == 0 ? 362 : GameState.bonusTable[lvlId][0];
            } else if (tabMode == 1) {
                lvlId = GameState.boardLayout[side][selectedIndex + 5];
                costVal = GameState.bonusTable[lvlId][0];
            }
            GameState.menuSprites[1].setPalette(0);
            GameState.drawImageLabel(costVal, 1, Layout2.portraitX + 132, Layout2.costY + absIdx, 17, false);
            if (tabMode == 0) {
                // Star slots use frame 3 for filled and frame 2 for empty, spaced by the frame
                // width plus 2.
                for (int i = 0; i < 3; i++) {
                    if (GameState.solvedMap[side][selectedIndex] == 0) {
                        GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout2.starsX + i * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.starsY, 0);
                        continue;
                    }
                    if (GameState.solvedMap[side][selectedIndex] == 1 && i < 2) {
                        GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout2.starsX + i * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.starsY, 0);
                        continue;
                    }
                    if (GameState.solvedMap[side][selectedIndex] == 2 && i < 1) {
                        GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout2.starsX + i * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.starsY, 0);
                        continue;
                    }
                    GameState.sprites[46].drawFrame(GameState.graphics, 2, Layout2.starsX + i * (GameState.sprites[46].getFrameWidth(2) + 2), Layout2.starsY, 0);
                }
                // Clears the info rows to black before drawing new text so the previous entry's
                // text does not show through.
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, Layout2.infoRowY - 2, 240, 4 + Layout2.lineHeight + GameState.sprites[46].getFrameHeight(2) + 4 + 5);
                // An entry with non-zero rowCodes shows the comparison row (buyMode 0 only) and
                // clears confirmPending. Otherwise it shows string 393 plus the unlock
                // requirement, wrapped to 240 px.
                if (GameState.rowCodes[side][selectedIndex] != 0) {
                    if (buyMode == 0) {
                        drawComparisonRow(side, selectedIndex, Layout2.infoRowY, Layout2.infoTextY, Resources.getString(levelTable[levelData[side][selectedIndex][0]][1]), Resources.getString(levelTable[levelData[side][selectedIndex][1]][1]), GameState.bonusFlags[side][selectedIndex][0], GameState.bonusFlags[side][selectedIndex][1], true, Layout2.lineHeight);
                    }
                    GameState.confirmPending = false;
                } else {
                    String str = Resources.getString(393) + requirementFor(costTable2[side][selectedIndex]);
                    GameState.menuSprites[0].setPalette(0);
                    GameState.menuSprites[0].setPalette(1);
                    drawTextBlock(wrapText(str, 0, 240), 0, Layout2.infoTextX, Layout2.infoTextY - 5, 24);
                }
            }
            // Because selectedIndex >= 0 holds for any valid entry, this part runs on every
            // rebuild with a valid selection, whatever the flags.
            if (inactive || dirtyFlags[0] || selectedIndex >= 0) {
                int lvlIdx = currentSide[0];
                int frameCnt = GameState.menuTable[lvlIdx][2];
                GameState.sprites[frameCnt].setPalette(GameState.boardCells[lvlIdx][0]);
                // Tab 1 centers the character at x 120; tab 0 uses the Layout2 character position.
                if (tabMode == 1) {
                    GameState.sprites[frameCnt].drawFrame(GameState.graphics, 0, 120, Layout2.characterY, 0);
                } else {
                    GameState.sprites[frameCnt].drawFrame(GameState.graphics, 0, Layout2.characterX, Layout2.characterY, 0);
                }
                if (GameState.menuTable[lvlIdx][5] > 0) {
                    // The accessory is placed from the character frame's own offsets so it stays
                    // aligned with that frame.
                    int yOff = GameState.sprites[frameCnt].offsetY(0, 0);
                    int xOff = GameState.sprites[frameCnt].offsetX(0, 0);
                    GameState.sprites[8].setPalette(GameState.boardCells[lvlIdx][1]);
                    if (tabMode == 1) {
                        GameState.sprites[8].drawFrame(GameState.graphics, GameState.menuTable[lvlIdx][5], xOff + 120 + Layout2.accessoryOffsetX + 8, Layout2.characterY + yOff, 0);
                    } else {
                        GameState.sprites[8].drawFrame(GameState.graphics, GameState.menuTable[lvlIdx][5], Layout2.characterX + xOff + Layout2.accessoryOffsetX + 8, Layout2.characterY + yOff, 0);
                    }
                }
                if (buyMode != 1) {
                    GameState.sprites[46].drawFrame(GameState.graphics, 8, Layout2.counterIconX, Layout2.counterIconY - (GameState.sprites[46].getFrameHeight(8) >> 2) - 15, 0);
                    GameState.menuSprites[1].setPalette(1);
                    // The counter shows levelStars(side) out of a fixed 25.
                    drawLabel(levelStars(side) + "/25", 1, Layout2.counterIconX + Layout2.counterTextGap + GameState.sprites[46].getFrameWidth(8), Layout2.counterIconY - 15, 20);
                }
            }
            GameState.menuSprites[0].setPalette(1);
            if (tabMode == 0) {
                GameState.drawImageLabel(GameState.itemTable[GameState.gridOffsets[side][selectedIndex + 2]][1], 0, 132, Layout2.titleY, 17, false);
            } else if (tabMode == 1) {
                GameState.drawImageLabel(GameState.boardLayout[side][1], 0, Layout2.titleX - 15, Layout2.titleY + absIdx - 10, 20, false);
            }
            // Writes the selection back for other screens. Index 6 always comes from gridOffsets,
            // even in tab 1, and index 7 holds the selected entry's bonus id set just above.
            GameState.currentSide[6] = (byte) GameState.gridOffsets[side][selectedIndex + 2];
            GameState.currentSide[2] = (byte) selectedIndex;
            GameState.currentSide[7] = (byte) lvlId;
            // Screen 33 leaves the flag clear. Other screens mark it dirty so the blit step below
            // draws the fresh image once.
            if (screenId == 33) {
                dirtyFlags[activeIndex] = false;
            } else {
                dirtyFlags[activeIndex] = true;
            }
            MenuScreens.restoreBuffer();
        }
        // Screen 33 swaps buffers instead of blitting. Elsewhere the image is blitted when dirty
        // (the flag is then cleared) or on every frame while busy.
        if (screenId == 33) {
            MenuScreens.swapBuffers();
        } else if (dirtyFlags[activeIndex] || busy) {
            dirtyFlags[activeIndex] = false;
            MenuScreens.drawBufferImage();
        }
        // While confirmPending holds (other than on screen 62), only the back key is offered.
        if (GameState.confirmPending && (screenId != 62 || screenId == 33)) {
            GameState.drawButtons("back", null);
        } else {
            GameState.drawButtons("back", "ok");
        }
        int startX = Layout2.listStartX;
        if (tabMode == 0) {
            // The marker row is re-blitted each frame before the badges, so a badge vanishes in
            // the off half of its blink.
            GameLoop.setClipRect(Layout2.listStartX - 10, Layout2.markerRowY, 240 - Layout2.listStartX, 9);
            MenuScreens.drawBufferImage();
            GameLoop.setClipRect(0, 0, 240, 320);
            for (int i = 0; i < 5; i++) {
                // A rowCodes-1 badge shows for 5 frames out of every 10.
                if (GameState.rowCodes[side][i] == 1 && frameCount % 10 < 5) {
                    GameState.sprites[30].drawFrame(GameState.graphics, 22, startX + Layout2.badgeOffsetX, Layout2.markerRowY, 0);
                }
                startX += Layout2.slotWidth;
            }
        }
    }

    static void drawSummary() {
        // Uses the same column and row choice as updateInfoLines.
        int col = useCursor ? cursorX3 : currentSide[1];
        int row = useCursor ? cursorY2 : currentSide[2];
        if (inactive || dirtyFlags[activeIndex]) {
            MenuScreens.swapBuffers();
            MenuScreens.drawScreenFrame(graphics, Resources.getString(303), 13, true, false);
            drawPanel(Layout2.summaryPanelX, Layout2.summaryPanelY, Layout2.summaryPanelWidth, Layout2.summaryPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            // String 401 is the default result label; with hasBonus it becomes 400 and moves down
            // to the lower text row.
            int resultStr = 401;
            int resultY = Layout.resultTextY;
            if (GameState.hasBonus) {
                resultStr = 400;
                // Outside phase 5 the box shows 435 + buttonFocus; in phase 5 it shows the
                // constant 356.
                if (GameState.phase != 5) {
                    int levelIdx = GameState.buttonFocus;
                    GameState.menuSprites[2].getFrameWidth(levelIdx + 2);
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(120 - (Layout2.resultBoxWidth >> 1), Layout.resultBoxY + 2, Layout2.resultBoxWidth, Layout2.resultBoxHeight);
                    GameState.menuSprites[1].setPalette(0);
                    GameState.drawImageLabel(levelIdx + 435, 1, 120, Layout.resultBoxY, 17, false);
                    resultY = Layout.resultTextLowY;
                } else {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(120 - (Layout2.resultBoxWidth >> 1), Layout.resultBoxY + 2, Layout2.resultBoxWidth, Layout2.resultBoxHeight);
                    GameState.menuSprites[1].setPalette(0);
                    GameState.drawImageLabel(356, 1, 120, Layout.resultBoxY, 17, false);
                    resultY = Layout.resultTextLowY;
                }
            }
            GameState.menuSprites[1].setPalette(1);
            drawLabel(Resources.getString(resultStr), 1, 120, resultY, 17);
            // The flag is cleared after the rebuild; afterwards the stored image is blitted every
            // frame unless on screen 33.
            dirtyFlags[activeIndex] = false;
            MenuScreens.restoreBuffer();
        }
        if (screenId == 33) {
            MenuScreens.swapBuffers();
        } else {
            MenuScreens.drawBufferImage();
        }
        // Frame 4 + buttonFocus is drawn centered under the panel.
        GameState.sprites[46].drawFrame(GameState.graphics, 4 + GameState.buttonFocus, 120, Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 13.0f), 1);
        if (GameState.buyMode == 0) {
            // Unlike the list view, the comparison row here always gets zero bonus flags.
            drawComparisonRow(col, row, Layout2.infoRowY, Layout2.infoTextY, Resources.getString(levelTable[levelData[col][row][0]][1]), Resources.getString(levelTable[levelData[col][row][1]][1]), (byte) 0, (byte) 0, true, Layout2.lineHeight);
        }
        int lvlIdx = currentSide[0];
        int frameCnt = GameState.menuTable[lvlIdx][2];
        GameState.sprites[frameCnt].setPalette(GameState.boardCells[lvlIdx][0]);
        GameState.sprites[frameCnt].drawFrame(GameState.graphics, 0, Layout2.characterX, Layout2.characterY, 0);
        if (GameState.menuTable[lvlIdx][5] > 0) {
            int yOff = GameState.sprites[frameCnt].offsetY(0, 0);
            int xOff = GameState.sprites[frameCnt].offsetX(0, 0);
            GameState.sprites[8].setPalette(GameState.boardCells[lvlIdx][1]);
            GameState.sprites[8].drawFrame(GameState.graphics, GameState.menuTable[lvlIdx][5], Layout2.characterX + xOff + Layout2.accessoryOffsetX + 8, Layout2.characterY + yOff, 0);
        }
        // Holds the width of star frame 3. E.g. width 10 and offset 0 give leftX 100 for the
        // five-star lower row and rightX 110 for the three-star upper row.
        int starCount = GameState.sprites[46].getFrameWidth(3);
        int leftX = 120 - (starCount << 1) + Layout2.summaryStarsOffsetX;
        int rightX = 120 - starCount + Layout2.summaryStarsOffsetX;
        // The three empty stars are drawn first; the filled ones below overwrite them at the same
        // positions.
        for (int i = 0; i < 3; i++) {
            GameState.sprites[46].drawFrame(GameState.graphics, 2, rightX + i * (GameState.sprites[46].getFrameWidth(2) + 2), Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 2.0f), 1);
        }
        // buttonFocus 0, 1 or 2 fills 3, 2 or 1 stars in both rows and any other value fills none.
        // The loop breaks with starIdx equal to the number filled.
        int starIdx = 0;
        while (starIdx < 3) {
            if (GameState.buttonFocus == 0) {
                GameState.sprites[46].drawFrame(GameState.graphics, 3, rightX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 2.0f), 1);
                GameState.sprites[46].drawFrame(GameState.graphics, 3, leftX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
            } else if (GameState.buttonFocus == 1 && starIdx < 2) {
                GameState.sprites[46].drawFrame(GameState.graphics, 3, rightX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 2.0f), 1);
                GameState.sprites[46].drawFrame(GameState.graphics, 3, leftX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
            } else {
                if (GameState.buttonFocus != 2 || starIdx >= 1) break;
                GameState.sprites[46].drawFrame(GameState.graphics, 3, rightX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), Layout2.summaryPanelY + Layout2.summaryPanelHeight + (int) (Layout2.scaleY * 2.0f), 1);
                GameState.sprites[46].drawFrame(GameState.graphics, 3, leftX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
            }
            ++starIdx;
        }
        int filledLeft = 0;
        // Each marker set to 1 adds one filled star to the lower row and a star beside its info
        // line. E.g. buttonFocus 1 with markers {1,0} ends at starIdx 3.
        while (starIdx < 5 && filledLeft < 2) {
            if (GameState.dataBuffer[filledLeft] == 1) {
                GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout2.bonusStarX + GameState.marginOffset - 6, Layout2.infoRowY + filledLeft * Layout2.lineHeight + 1, 0);
                GameState.sprites[46].drawFrame(GameState.graphics, 3, leftX + starIdx * (GameState.sprites[46].getFrameWidth(3) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
                ++starIdx;
            }
            ++filledLeft;
        }
        // Remaining lower-row positions up to five are drawn empty.
        while (starIdx < 5) {
            GameState.sprites[46].drawFrame(GameState.graphics, 2, leftX + starIdx * (GameState.sprites[46].getFrameWidth(2) + 2), 320 - (int) (Layout2.scaleY * 13.0f), 1);
            ++starIdx;
        }
        // A negative state at key index 15, 19 or 6 changes to screen 36.
        if (keyState[15] < 0 || keyState[19] < 0 || keyState[6] < 0) {
            GameState.setState(36);
        }
    }
}
