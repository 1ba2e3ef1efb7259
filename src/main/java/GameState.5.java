/*
 * Draws the menu screens of a MIDP canvas game. These are a selection list (a side's five fixed
 * entries, or a scrolling five-entry window over bonus entries), a result summary with star rows,
 * the soft-key buttons and animated arrows. Shared static state ties the methods together:
 * currentSide holds the chosen side, row and ids, cursorRows[activeIndex] gives the cursor row,
 * and inactive plus dirtyFlags decide whether the full panel is rebuilt this frame. A rebuild runs
 * between MenuScreens.swapBuffers and restoreBuffer, and is then shown with drawBufferImage.
 * Per-frame parts such as blinking badges, moving arrows and star rows are drawn on top
 * afterwards, so they animate without a rebuild.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas with menu drawing and rendering helpers.
 */
public final class GameState extends Canvas implements Runnable {

    static final int[] softKeyCodes = { 277, 279, 286, 289, 280 };

    static final int[] menuIndexes = { 4, 9, 7, 10, 11 };

    /**
     * One row per side. Index 1 is the text id of the tab-0 title, indexes 2..6 are itemTable ids
     * for the five entries, and indexes 7..11 are bonusTable ids for the same entries.
     */
    static final int[][] gridOffsets;
    static final int kindCount;
    /**
     * Rows read here use index 1 as the number drawn in the tab-0 title and index 3 as the
     * portrait frame.
     */
    static final int[][] itemTable;
    /**
     * One row per side for tab 1. Index 1 is the number drawn in the title, index 3 is the
     * portrait frame, and bonusTable ids start at index 5, one per list entry.
     */
    static final int[][] boardLayout;
    /**
     * Index 0 is the cost number, index 1 the icon frame when selected, index 5 the icon frame
     * otherwise, and indexes 3 and 4 the two colors passed to drawPanel.
     */
    static final int[][] bonusTable;
    /**
     * Length of the tab-1 entry list; it bounds the scrolling window computed in drawUnitList.
     */
    private static int bonusCount2;
    static final int[][] levelTable;
    static final int levelCount;
    /**
     * levelData[col][row] holds two levelTable ids, one per info line. An id of 5 gets an extra
     * suffix string appended.
     */
    static final int[][][] levelData;
    /**
     * Index 2 selects the character sprite in sprites; a positive index 5 is an accessory frame
     * drawn on top of it.
     */
    static final int[][] menuTable;
    static final byte[] charWidths;

    static Graphics graphics;
    /**
     * Per-key bytes; drawSummary treats a negative value at indexes 15, 19 or 6 as the signal to
     * leave the screen.
     */
    static byte[] keyPrevState;
    /**
     * Frame counter used by the arrow oscillation (period 6) and the badge blink (period 10).
     */
    static int frameCount;
    /**
     * Screen 33 swaps buffers instead of blitting, and screens 26 and 30 hide the soft-key
     * sprites.
     */
    static int screenId;
    static boolean busy;
    static boolean inactive;
    static SpriteSheet cursorSprite;
    static SpriteSheet portraitSprite;
    static int[] cursorRows;
    /**
     * Per-index flags; a true flag forces a full rebuild of that index's panel on the next draw.
     */
    static boolean[] dirtyFlags;
    static int activeIndex;
    /**
     * Index 0 selects the menuTable and boardCells row, 1 is the side or column and 2 the row.
     * drawUnitList writes the chosen item id into 6 and the bonus id into 7.
     */
    static byte[] currentSide;
    static int phase;

    static boolean hasBonus;

    /**
     * When true, cursorX3 and cursorY2 replace currentSide[1] and currentSide[2] as column and
     * row.
     */
    static boolean useCursor;
    static int cursorX3;
    static int cursorY2;

    /**
     * Per menuTable row: index 0 is the character's palette and index 1 the accessory's palette.
     */
    static byte[][] boardCells;

    static boolean useMetric;

    /**
     * Per side and entry: 0 shows three filled stars, 1 shows two, 2 shows one, and any other
     * value shows none.
     */
    static byte[][] solvedMap;
    static byte[][][] bonusFlags;
    /**
     * Only entries 0 and 1 are read; a value of 1 adds one more filled star to the summary's lower
     * row.
     */
    static byte[] markers;

    private static int cacheTicks;
    static SpriteSheet[] sprites;
    static SpriteSheet[] fonts;

    static String[] infoLines;

    /**
     * In the summary it picks frame 4 + buttonFocus, the number 435 + buttonFocus, and three, two
     * or one filled stars for 0, 1 or 2.
     */
    static int buttonFocus;
    /**
     * 0 enables the comparison row; 1 hides the "n/25" counter.
     */
    static int buyMode;
    private static int listOffset;
    private static int listStart;
    private static int listEnd;

    static boolean confirmPending;

    /**
     * Both flags are set by drawButtons from whether each label is non-null, even on screens where
     * the sprite is not drawn.
     */
    public static boolean hasRightButton;
    public static boolean backEnabled;
    static int marginOffset;
    public static int lives;
    static final int[][] unlockRequirements;

    /**
     * Per side and entry. 0 draws frame 25 over the slot and shows requirement text instead of
     * stats; 1 makes the slot's badge blink.
     */
    static byte[][] cellState;
    static int infoY;
    static int listTop2;
    static int cellSpan;
    static int checkOffset;
    static int checkY;
    static int listX;
    static int titleX2;
    static int titleY;
    static int itemHeight;
    private static int buttonY;
    private static int pointerX;
    private static int dragIndex;
    private static int dragStartX;
    private static int dragStartY;
    private static int fontSize;
    private static int layoutRow;
    private static int layoutCol;
    static boolean isHighlighted;
    static boolean isSelected;
    private static int holdTimer;
    private static int iconY;
    private static int labelX;

    // Draws a sub-region of an image onto the graphics context, clamping to image bounds.
    static final void drawImageRegion(Graphics g, Image img, int relX, int relY, int w, int h, int destX, int destY, int transform, int anchor) {
        // Trims the width. With a negative relX the width shrinks by that amount and the copy
        // starts at column 0; e.g. relX -5 and w 20 give w 15. With relX 90, w 20 and an image 100
        // wide, w becomes 20 + (100 - 110) = 10.
        int srcX = 0;
        if (relX < 0) {
            w += relX;
        } else {
            if (relX + w >= img.getWidth()) {
                w += img.getWidth() - (relX + w);
            }
            srcX = relX;
        }
        // The source row always starts at 0; only the height is trimmed to the image.
        int srcY = 0;
        if (srcY + h >= img.getHeight()) {
            h += img.getHeight() - (srcY + h);
        }
        // A fully trimmed region returns here, so drawRegion is never called with a zero or
        // negative size.
        if (h <= 0 || w <= 0) {
            return;
        }
        g.drawRegion(img, srcX, srcY, w, h, destX, destY, transform, anchor);
    }

    /**
     * Passes the rectangle and flag on to MenuScreens.processKeyState, always with true and false
     * as the last two arguments.
     */
    static boolean checkHit(int x, int y, int width, int height, boolean flag) {
        return MenuScreens.processKeyState(x, y, width, height, flag, true, false);
    }

    static void drawBox(int w, int h, int x, int y, int borderColor, int fillColor) {
        // The fill goes first so the outline lands on top. The outline is skipped for a
        // non-positive width or height, and the color is left as borderColor either way.
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(borderColor);
        if (w <= 0 || h <= 0) {
            return;
        }
        graphics.drawRect(x, y, w, h);
    }

    static void drawButton(int column, int row, int x, int y, int borderColor, int normalFill, int pressedFill) {
        // Buttons are a fixed 64x26. The pressed fill is used while isPointInArea reports the
        // point inside that box at x, y.
        if (GameState.isPointInArea(x, y, 64, 26)) {
            GameState.drawBox(64, 26, x, y, borderColor, pressedFill);
        } else {
            GameState.drawBox(64, 26, x, y, borderColor, normalFill);
        }
    }

    static void updateInfoLines() {
        infoLines[0] = null;
        infoLines[1] = null;
        // Column and row come from the cursor when useCursor is set, else from the current
        // selection.
        int col = useCursor ? cursorX3 : currentSide[1];
        int row = useCursor ? cursorY2 : currentSide[2];
        // Each line is levelData's id mapped through levelTable column 1 to a text id.
        infoLines[0] = Resources.getString(levelTable[levelData[col][row][0]][1]);
        infoLines[1] = Resources.getString(levelTable[levelData[col][row][1]][1]);
        // An id of 5 gets string 24 or 25 appended, chosen by useMetric.
        if (levelData[col][row][0] == 5) {
            int metricIndex = useMetric ? 24 : 25;
            infoLines[0] = infoLines[0] + " " + Resources.getString(metricIndex);
        }
        if (levelData[col][row][1] == 5) {
            int metricIndex2 = useMetric ? 24 : 25;
            infoLines[1] = infoLines[1] + " " + Resources.getString(metricIndex2);
        }
    }

    static void showButtons(String leftLabel, String rightLabel) {
        GameState.drawButtons(leftLabel, rightLabel);
    }

    // Renders the back/ok soft-key buttons at the bottom of the screen.
    static void drawButtons(String leftLabel, String rightLabel) {
        // Only whether each label is null matters; the text itself is never drawn. Both flags are
        // reset first so a null label clears a flag set by an earlier frame.
        backEnabled = false;
        hasRightButton = false;
        if (leftLabel != null) {
            backEnabled = true;
        }
        if (rightLabel != null) {
            hasRightButton = true;
        }
        if (leftLabel != null && screenId != 26 && screenId != 30) {
            // The left key uses frame 2 and the right key frame 0 of sprites[47], at the Layout2
            // soft-key positions.
            GameState.sprites[47].drawFrame(graphics, 2, Layout2.softKeyLeftX, Layout2.softKeyY, 0);
        }
        if (rightLabel != null && screenId != 26 && screenId != 30) {
            GameState.sprites[47].drawFrame(graphics, 0, Layout2.softKeyRightX, Layout2.softKeyY, 0);
        }
    }

    static void drawArrow(boolean isRight, int x, int y) {
        // isHighlighted is checked last, so it overrides isSelected when both are set.
        int frame = isRight ? 17 : 15;
        if (isSelected) {
            frame = isRight ? 18 : 15;
        }
        if (isHighlighted) {
            frame = isRight ? 17 : 16;
        }
        // Gives a bounce of 3,2,1,0,1,2 over six frames. E.g. frameCount 7: 7 % 6 = 1, minus 3 is
        // -2, so the offset is 2.
        int oscillation = frameCount % 6;
        int offset = (oscillation -= 3) > 0 ? oscillation : -oscillation;
        if (isRight) {
            // The right arrow moves right and stops while selected; the left arrow moves left and
            // stops while highlighted.
            if (isSelected) {
                offset = 0;
            }
            GameState.sprites[47].drawFrame(graphics, frame, x + offset, y, 0);
            return;
        }
        if (isHighlighted) {
            offset = 0;
        }
        GameState.sprites[47].drawFrame(graphics, frame, x - offset, y, 0);
    }

    private static void drawMenuBackground(boolean flag) {
        // The cursor frame is drawn between swapBuffers and restoreBuffer, then blitted with
        // drawBufferImage. Each blit is bracketed by a clearRect on the 60x28 strip at (0, 292)
        // and then one on the full 240x320 screen.
        MenuScreens.swapBuffers();
        Draw.clearRect(0, 292, 60, 28);
        cursorSprite.drawFrame(GameState.graphics, 1, 0, Layout2.menuCursorY, 0);
        MenuScreens.restoreBuffer();
        Draw.clearRect(0, 292, 60, 28);
        MenuScreens.drawBufferImage();
        Draw.clearRect(0, 0, 240, 320);
    }

    static void drawFooter(boolean hasBack, boolean hasOk) {
        // Always blits the right-hand strip at (180, 290). The left strip at (0, 292) is blitted
        // as well only when hasBack is set, and each blit ends with a full-screen clearRect.
        Draw.clearRect(180, 290, 60, 30);
        MenuScreens.drawBufferImage();
        Draw.clearRect(0, 0, 240, 320);
        if (hasBack) {
            Draw.clearRect(0, 292, 60, 28);
            MenuScreens.drawBufferImage();
            Draw.clearRect(0, 0, 240, 320);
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
                if (cursorRows[activeIndex] >= 5 && cursorRows[activeIndex] <= bonusCount2) {
                    // E.g. bonusCount2 8: cursor row 6 gives window 3..8. Row 4 with window
                    // already at 3 keeps 3..8. Row 2 falls back to 0..5.
                    listStart = bonusCount2 - 5;
                    listEnd = 5 + listStart;
                } else if (cursorRows[activeIndex] >= bonusCount2 - 5 && listStart == bonusCount2 - 5) {
                    listStart = bonusCount2 - 5;
                    listEnd = 5 + listStart;
                } else {
                    listStart = 0;
                    listEnd = 5;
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
                lvlId = GameState.gridOffsets[side][cursorRows[activeIndex] + 7];
                Draw.clearRect(Layout2.panelX, Layout2.panelY + absIdx, Layout2.panelWidth, Layout2.panelHeight - 7);
                GameState.portraitSprite.drawFrame(GameState.graphics, GameState.itemTable[GameState.gridOffsets[side][selectedIndex + 2]][3], Layout2.portraitX, Layout2.portraitY + absIdx, 0);
                Draw.clearRect(0, 0, 240, 320);
                drawPanel(Layout2.iconX - Layout2.iconFrameOffsetX, Layout2.iconY - Layout2.iconFrameOffsetY + absIdx, Layout2.slotWidth, Layout2.slotHeight, 0, 0, 0, 0, GameState.bonusTable[lvlId][4], GameState.bonusTable[lvlId][3], 0);
                GameState.sprites[31].setPalette(0);
                GameState.sprites[31].drawFrame(GameState.graphics, GameState.bonusTable[GameState.gridOffsets[side][selectedIndex + 7]][1], Layout2.iconX, Layout2.iconY + absIdx, 0);
            } else if (tabMode == 1) {
                lvlId = GameState.boardLayout[side][cursorRows[activeIndex] + 5];
                GameState.portraitSprite.drawFrame(GameState.graphics, GameState.boardLayout[side][3], Layout2.portraitX, Layout2.portraitY + absIdx, 0);
                drawPanel(Layout2.iconX - Layout2.iconFrameOffsetX, Layout2.iconY - Layout2.iconFrameOffsetY + absIdx, Layout2.slotWidth, Layout2.slotHeight, 0, 0, 0, 0, GameState.bonusTable[lvlId][4], GameState.bonusTable[lvlId][3], 0);
                GameState.sprites[31].setPalette(0);
                GameState.sprites[31].drawFrame(GameState.graphics, GameState.bonusTable[GameState.boardLayout[side][selectedIndex + 5]][1], Layout2.iconX, Layout2.iconY + absIdx - 4, 0);
            }
            GameState.graphics.setColor(0);
            // Fills black from the top of the slot row down to the panel's top edge, covering
            // whatever lay between them.
            GameState.graphics.fillRect(0, Layout2.slotY - Layout2.slotOffsetY, 240, Layout2.panelY + absIdx - (Layout2.slotY - Layout2.slotOffsetY));
            // Frame 25 is drawn on the portrait area when the selected tab-0 entry has cellState
            // 0.
            if (tabMode == 0 && GameState.cellState[side][selectedIndex] == 0) {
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
                    // Frame 25 marks each cellState-0 slot on the marker row.
                    if (GameState.cellState[side][i] == 0) {
                        GameState.sprites[31].setPalette(0);
                        GameState.sprites[31].drawFrame(GameState.graphics, 25, panelTop, Layout2.markerRowY, 0);
                    }
                    panelTop += Layout2.slotWidth;
                }
            } else if (tabMode == 1) {
                // Tab 1 draws only the window listStart..listEnd. i stays the absolute entry
                // index, so selectedIndex must be absolute too, while panelTop restarts at the
                // first visible slot.
                for (int i = listStart; i < listEnd; i++) {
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
            // A tab-0 entry with cellState 0 shows the constant 362 in place of its bonusTable
            // cost.
            int costVal = 0;
            if (tabMode == 0) {
                lvlId = GameState.gridOffsets[side][selectedIndex + 7];
                costVal = GameState.cellState[side][selectedIndex] == 0 ? 362 : GameState.bonusTable[lvlId][0];
            } else if (tabMode == 1) {
                lvlId = GameState.boardLayout[side][selectedIndex + 5];
                costVal = GameState.bonusTable[lvlId][0];
            }
            GameState.fonts[1].setPalette(0);
            FlowControl.drawNumber(costVal, 1, Layout2.portraitX + 132, Layout2.costY + absIdx, 17);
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
                // An entry with non-zero cellState shows the comparison row (buyMode 0 only) and
                // clears confirmPending. Otherwise it shows string 393 plus the unlock
                // requirement, wrapped to 240 px.
                if (GameState.cellState[side][selectedIndex] != 0) {
                    if (buyMode == 0) {
                        drawComparisonRow(side, selectedIndex, Layout2.infoRowY, Layout2.infoTextY, Resources.getString(levelTable[levelData[side][selectedIndex][0]][1]), Resources.getString(levelTable[levelData[side][selectedIndex][1]][1]), GameState.bonusFlags[side][selectedIndex][0], GameState.bonusFlags[side][selectedIndex][1], true, Layout2.lineHeight);
                    }
                    GameState.confirmPending = false;
                } else {
                    String str = Resources.getString(393) + requirementFor(unlockRequirements[side][selectedIndex]);
                    GameState.fonts[0].setPalette(0);
                    GameState.fonts[0].setPalette(1);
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
                    GameState.fonts[1].setPalette(1);
                    // The counter shows countMarkedCells(side) out of a fixed 25.
                    drawLabel(countMarkedCells(side) + "/25", 1, Layout2.counterIconX + Layout2.counterTextGap + GameState.sprites[46].getFrameWidth(8), Layout2.counterIconY - 15, 20);
                }
            }
            GameState.fonts[0].setPalette(1);
            if (tabMode == 0) {
                FlowControl.drawNumber(GameState.itemTable[GameState.gridOffsets[side][selectedIndex + 2]][1], 0, 132, Layout2.titleY, 17);
            } else if (tabMode == 1) {
                FlowControl.drawNumber(GameState.boardLayout[side][1], 0, Layout2.titleX - 15, Layout2.titleY + absIdx - 10, 20);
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
            Draw.clearRect(Layout2.listStartX - 10, Layout2.markerRowY, 240 - Layout2.listStartX, 9);
            MenuScreens.drawBufferImage();
            Draw.clearRect(0, 0, 240, 320);
            for (int i = 0; i < 5; i++) {
                // A cellState-1 badge shows for 5 frames out of every 10.
                if (GameState.cellState[side][i] == 1 && frameCount % 10 < 5) {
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
                    GameState.fonts[2].getFrameWidth(levelIdx + 2);
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(120 - (Layout2.resultBoxWidth >> 1), Layout.resultBoxY + 2, Layout2.resultBoxWidth, Layout2.resultBoxHeight);
                    GameState.fonts[1].setPalette(0);
                    FlowControl.drawNumber(levelIdx + 435, 1, 120, Layout.resultBoxY, 17);
                    resultY = Layout.resultTextLowY;
                } else {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(120 - (Layout2.resultBoxWidth >> 1), Layout.resultBoxY + 2, Layout2.resultBoxWidth, Layout2.resultBoxHeight);
                    GameState.fonts[1].setPalette(0);
                    FlowControl.drawNumber(356, 1, 120, Layout.resultBoxY, 17);
                    resultY = Layout.resultTextLowY;
                }
            }
            GameState.fonts[1].setPalette(1);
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
            if (GameState.markers[filledLeft] == 1) {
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
        if (keyPrevState[15] < 0 || keyPrevState[19] < 0 || keyPrevState[6] < 0) {
            FlowControl.changeScreen(36);
        }
    }
}
