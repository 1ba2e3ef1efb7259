public final class GameLoop2 {

    /**
     * Draws one frame of the selection screen: mode 0 picks a character and shows its five
     * equipment slots, mode 1 picks a collection entry. Other mode values draw no content but
     * still consume input and buffer state.
     */
    static void drawSelection(int mode) {
        // On entering the collection view, every entry starts locked and is unlocked only if some
        // character's filled slot refers to it through the item table.
        if (Game.justEntered && mode == 1) {
            for (int i = 0; i < Game.collectionTable.length; ++i) {
                Game.collectionLocked[i] = true;
            }
            int i = 0;
            // The scan stops at the first character whose slot 0 is empty, so characters after a
            // gap never unlock entries. It assumes each row of equipSlots is no longer than the
            // item columns of characterTable allow.
            while (i < Game.equipSlots.length && Game.equipSlots[i][0] != 0) {
                for (int slot = 0; slot < Game.equipSlots[i].length; ++slot) {
                    if (Game.equipSlots[i][slot] != 0) {
                        // Slot n maps to characterTable column n + 2, the item id; column 14 of
                        // that item row is its index into collectionLocked.
                        Game.collectionLocked[Game.itemTable[Game.characterTable[i][slot + 2]][14]] = false;
                    }
                }
                ++i;
            }
        }
        // The static content is redrawn only on entry or when the level above the current menu was
        // marked dirty; otherwise the cached buffer is reused.
        if (Game.justEntered || Game.dirtyFlags[Game.menuLevel + 1]) {
            if (mode == 0) {
                if (Game.justEntered) {
                    // Marking the current level dirty makes the indicator frame recomputed further
                    // down for the initial selection.
                    Game.dirtyFlags[Game.menuLevel] = true;
                    // With event 26 the previously remembered character is restored; otherwise the
                    // current character is chosen and remembered for later.
                    if (Game.eventId == 26) {
                        Game.selection[Game.menuLevel] = Game.selectionMemory[1];
                    } else {
                        Game.selection[Game.menuLevel] = Game.currentCharacter();
                        Game.selectionMemory[1] = (byte) Game.selection[Game.menuLevel];
                    }
                }
                MenuScreens.swapBuffers();
                // The confirm label is omitted when the selected character has no first slot
                // filled, matching the rule that such a character cannot be confirmed.
                MenuScreens.drawScreenFrame(Game.graphics, Resources.getString(467), 13, true, true);
                Game.drawPanel(Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH, Layout.panelInnerX, Layout.panelInnerY, Layout.panelInnerW, Layout.panelInnerH, 8974079, 294843, 8974079);
                Game.graphics.setColor(16777215);
                Game.graphics.fillRect(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH);
                Game.graphics.setColor(8982912);
                Game.graphics.fillRect(Layout.barX, Layout.barY, Layout.barW, Layout.barH);
                Game.graphics.setColor(8134024);
                // These strips step leftward from the bar in widths of 10, 5, 5, 5 and 5, giving a
                // colour fade 30 pixels wide to the left of the bar.
                Game.graphics.fillRect(Layout.barX - 10, Layout.barY, 10, Layout.barH);
                Game.graphics.setColor(6239893);
                Game.graphics.fillRect(Layout.barX - 15, Layout.barY, 5, Layout.barH);
                Game.graphics.setColor(5194909);
                Game.graphics.fillRect(Layout.barX - 20, Layout.barY, 5, Layout.barH);
                Game.graphics.setColor(2713264);
                Game.graphics.fillRect(Layout.barX - 25, Layout.barY, 5, Layout.barH);
                Game.graphics.setColor(427457);
                Game.graphics.fillRect(Layout.barX - 30, Layout.barY, 5, Layout.barH);
                int i = 0;
                while (i < Game.characterCount) {
                    Game.uiSprite.drawFrame(Game.graphics, i == Game.selection[Game.menuLevel] ? 4 : 15, Layout.tabX + Layout.tabSpacing * i, Layout.tabY, 0);
                    ++i;
                }
                // The first row holds slots 0 to 2, using item columns 2 to 4 and grade columns 7
                // to 9 of characterTable.
                for (int slot = 0; slot < 3; ++slot) {
                    if (Game.equipSlots[Game.selection[Game.menuLevel]][slot] != 0) {
                        Game.drawPanel(Layout.slotX + Layout.slotSpacing * slot - 2, Layout.slotY - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, Game.gradeTable[Game.characterTable[Game.selection[Game.menuLevel]][slot + 7]][4], Game.gradeTable[Game.characterTable[Game.selection[Game.menuLevel]][slot + 7]][3], 0);
                    } else {
                        Game.drawPanel(Layout.slotX + Layout.slotSpacing * slot - 2, Layout.slotY - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    Game.itemSprite.drawFrame(Game.graphics, Game.itemTable[Game.characterTable[Game.selection[Game.menuLevel]][slot + 2]][2], Layout.slotX + Layout.slotSpacing * slot, Layout.slotY, 0);
                    Game.sprites[31].setPalette(1);
                    // Grade column 1 supplies the badge frame; column 4 and column 3 of the same
                    // grade row colour the slot frame above.
                    Game.sprites[31].drawFrame(Game.graphics, Game.gradeTable[Game.characterTable[Game.selection[Game.menuLevel]][slot + 7]][1], Layout.slotX + Layout.slotSpacing * slot + Layout.gradeOffsetX, Layout.slotY - (Layout.slotRowHeight >> 2) + (int) (Layout.scaleY * 7.0f), 0);
                    if (Game.equipSlots[Game.selection[Game.menuLevel]][slot] == 0) {
                        Game.sprites[31].setPalette(1);
                        // Frame 25 is overlaid on empty slots to mark them as not filled.
                        Game.sprites[31].drawFrame(Game.graphics, 25, Layout.slotX + Layout.slotSpacing * slot + Layout.gradeOffsetX, Layout.slotY, 0);
                    }
                }
                // The second row holds slots 3 and 4, shifted right by half a spacing so it sits
                // centred under the first row; it uses item columns 5 and 6 and grade columns 10
                // and 11.
                for (int slot = 0; slot < 2; ++slot) {
                    if (Game.equipSlots[Game.selection[Game.menuLevel]][slot + 3] != 0) {
                        Game.drawPanel(Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, Game.gradeTable[Game.characterTable[Game.selection[Game.menuLevel]][slot + 10]][4], Game.gradeTable[Game.characterTable[Game.selection[Game.menuLevel]][slot + 10]][3], 0);
                    } else {
                        Game.drawPanel(Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2, Layout.slotFrameW, Layout.slotFrameH, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    Game.itemSprite.drawFrame(Game.graphics, Game.itemTable[Game.characterTable[Game.selection[Game.menuLevel]][slot + 5]][2], Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1), Layout.slotY + Layout.slotRowHeight, 0);
                    Game.sprites[31].setPalette(1);
                    Game.sprites[31].drawFrame(Game.graphics, Game.gradeTable[Game.characterTable[Game.selection[Game.menuLevel]][slot + 10]][1], Layout.slotX + Layout.slotSpacing * slot + Layout.slotSpacing * 7 / 8, Layout.slotY + Layout.slotRowHeight + (int) Layout.scaleY, 0);
                    if (Game.equipSlots[Game.selection[Game.menuLevel]][slot + 3] == 0) {
                        Game.sprites[31].setPalette(1);
                        Game.sprites[31].drawFrame(Game.graphics, 25, Layout.slotX + Layout.slotSpacing * slot + Layout.slotSpacing, Layout.slotY + Layout.slotRowHeight, 0);
                    }
                }
                Game.fonts[1].setPalette(0);
                GameActions.drawText(Game.characterTable[Game.selection[Game.menuLevel]][1], 1, 120, Layout.nameY, 17);
            } else if (mode == 1) {
                if (Game.justEntered) {
                    Game.dirtyFlags[Game.menuLevel] = true;
                    // The collection view reopens on the last entry that was unlocked when the
                    // view was left, or 0.
                    Game.selection[Game.menuLevel] = Game.lastCollection;
                }
                MenuScreens.swapBuffers();
                MenuScreens.drawScreenFrame(Game.graphics, Resources.getString(308), 4, true, true);
                int shiftX = (int) (Layout.scaleX * 10.0f);
                int shiftY = (int) (Layout.scaleY * 14.0f);
                int growW = (int) (Layout.scaleX * 18.0f);
                Game.drawPanel(Layout.panelX - shiftX, Layout.panelY + shiftY, Layout.panelW + growW, Layout.panelH, 0, 0, 0, 0, 8974079, 294843, 8974079);
                Game.uiSprite.drawFrame(Game.graphics, 14, Layout.panelX, Layout.panelY, 0);
            }
            boolean showLocked = false;
            if (mode == 0) {
                showLocked = Game.equipSlots[Game.selection[Game.menuLevel]][0] == 0;
            } else if (mode == 1) {
                showLocked = Game.collectionLocked[Game.selection[Game.menuLevel]];
            }
            // Locked selections show the locked text instead of the name. In mode 0 they also show
            // a stat from characterStats.
            if (showLocked) {
                if (mode == 0) {
                    Game.fonts[1].setPalette(0);
                    Game.drawString(Resources.getString(377), 1, Layout.lockedTextX, Layout.lockedTextY, 17);
                    Game.portraitSprite.drawFrame(Game.graphics, Game.selection[Game.menuLevel], 180, 90, 0);
                    Game.fonts[0].setPalette(1);
                    Game.drawString(new StringBuffer().append(Resources.getString(408)).append(Game.formatNumber(Game.characterStats[Game.selection[Game.menuLevel]][0])).toString(), 0, Layout.infoX, Layout.infoY, 17);
                } else if (mode == 1) {
                    int textShift = (int) (Layout.scaleY * 13.0f);
                    Game.fonts[1].setPalette(0);
                    Game.drawString(Resources.getString(377), 1, Layout.infoX, Layout.infoY + textShift + Layout.infoOffsetY, 17);
                    Game.itemSprite.drawFrame(Game.graphics, Game.collectionTable[Game.selection[Game.menuLevel]][4], 120, 170 + Layout.iconOffsetY, 0);
                }
            } else if (mode == 0) {
                Game.portraitSprite.drawFrame(Game.graphics, Game.selection[Game.menuLevel], Layout.portraitX, Layout.portraitY, 0);
                // Completion is out of 25 collectables; for example 10 collected gives 10 * 100 /
                // 25 = 40 percent. Integer division truncates, so 3 collected shows 12.
                int percent = Game.countCollected(Game.selection[Game.menuLevel]) * 100 / 25;
                Game.fonts[0].setPalette(1);
                Game.drawString(new StringBuffer().append(percent).append("%").toString(), 0, 120, Layout.barY, 17);
            } else if (mode == 1) {
                int textShift = (int) (Layout.scaleY * 13.0f);
                Game.fonts[1].setPalette(0);
                GameActions.drawText(Game.collectionTable[Game.selection[Game.menuLevel]][1], 1, Layout.infoX, Layout.infoY + textShift + Layout.infoOffsetY, 17);
                Game.itemSprite.drawFrame(Game.graphics, Game.collectionTable[Game.selection[Game.menuLevel]][4], 120, 170 + Layout.iconOffsetY, 0);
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
            Game.dirtyFlags[Game.menuLevel + 1] = false;
        }
        if (Game.dirtyFlags[Game.menuLevel]) {
            // Each selectable item owns four consecutive frames starting at 7. For example
            // selection 2 gives (2 << 2) + 7 = 15.
            Game.indicatorFrame = (Game.selection[Game.menuLevel] << 2) + 7;
        }
        Game.dirtyFlags[Game.menuLevel] = false;
        MenuScreens.drawBufferImage();

        if (Game.inputMode == 0) {
            drawArrowButton(false, Layout.leftArrowX, Layout.arrowY + Layout.arrowOffsetY, true);
            drawArrowButton(true, Layout.rightArrowX, Layout.arrowY + Layout.arrowOffsetY, true);
        } else if (Game.inputMode == 1) {
            int iconX = (int) (Layout.scaleX * 23.0f);
            int iconY = (int) (Layout.scaleY * 29.0f);
            int frame = 7;
            // Entry i uses base frame 7 + 4 * i, the same spacing as indicatorFrame. Offset 3
            // draws a locked icon and offset 2 an unlocked one.
            for (int i = 0; i < Game.collectionTable.length; ++i) {
                boolean locked;
                if (locked = Game.collectionLocked[i]) {
                    Game.uiSprite.drawAnimFrame(Game.graphics, frame + 3, 0, iconX, iconY, 0);
                } else {
                    Game.uiSprite.drawAnimFrame(Game.graphics, frame + 2, 0, iconX, iconY, 0);
                }
                frame += 4;
            }
            if (Game.collectionLocked[Game.selection[Game.menuLevel]]) {
                // The indicator alternates between two animation frames on odd and even
                // frameCounter values. The +1 frame is used when the selection is locked.
                Game.uiSprite.drawAnimFrame(Game.graphics, Game.indicatorFrame + 1, Game.frameCounter % 2, iconX, iconY, 0);
            } else {
                Game.uiSprite.drawAnimFrame(Game.graphics, Game.indicatorFrame, Game.frameCounter % 2, iconX, iconY, 0);
            }
            int offsetY = Layout.touchArrowOffsetY;
            int offsetX = Layout.touchArrowOffsetX;
            drawArrowButton(false, Layout.leftArrowX + offsetX, Layout.arrowY + Layout.arrowOffsetY + offsetY, true);
            drawArrowButton(true, Layout.rightArrowX - offsetX, Layout.arrowY + Layout.arrowOffsetY + offsetY, true);
        }
        boolean status = false;
        if (mode == 0) {
            status = Game.equipSlots[Game.selection[Game.menuLevel]][0] != 0;
        } else if (mode == 1) {
            status = Game.collectionLocked[Game.selection[Game.menuLevel]];
            if (status) {
                // Leaving the collection view on a locked entry resets the remembered entry to 0,
                // so it never reopens on a locked one.
                Game.lastCollection = 0;
            } else {
                Game.lastCollection = (byte) Game.selection[Game.menuLevel];
            }
        }
        if (mode == 0) {
            // The list is always navigable, but a confirm only proceeds when the character has its
            // first slot filled (mode 0) or the entry is unlocked (mode 1).
            if (Game.handleListInput(Game.menuLevel, Game.characterTable.length, 13, 14, true) && status) {
                Game.selectionMemory[1] = (byte) Game.selection[Game.menuLevel];
                MenuScreens.openMenuItem(0);
            }
        } else if (mode == 1 && Game.handleListInput(Game.menuLevel, Game.collectionTable.length, 13, 14, true) && !status) {
            Game.selectionMemory[1] = (byte) Game.selection[Game.menuLevel];
            MenuScreens.openMenuItem(0);
        }
        // Any navigation or confirm key forces a full redraw next frame. System.gc() asks the VM
        // to collect garbage after the change.
        if (Game.keyStates[13] == 1 || Game.keyStates[5] == 1 || Game.keyStates[14] == 1 || Game.keyStates[7] == 1) {
            Game.dirtyFlags[Game.menuLevel + 1] = true;
            System.gc();
        }
        if (Game.keyStates[19] == 1) {
            if (Game.soundEnabled) {
                Game.playSound(15, 0, 1);
            }
            MenuScreens.goBack();
        }
    }

    /**
     * Shows the unlock result pages 0 to 4 one entry at a time. Empty pages are skipped, and
     * leaving page 4 ends the sequence.
     */
    private static void drawPages() {
        if (Game.unlockPages != null && (Game.justEntered || Game.forceRedraw)) {
            MenuScreens.swapBuffers();
            MenuScreens.drawScreenFrame(Game.graphics, Resources.getString(396), 13, true, false);
            Game.drawPanel(Layout.unlockPanelX, Layout.unlockPanelY, Layout.unlockPanelW, Layout.unlockPanelH, 0, 0, 0, 0, 8974079, 294843, 0);
            MenuScreens.restoreBuffer();
            Game.playUnlockSound = true;
        }
        // With nothing unlocked, the sequence ends at once. Stage 200 goes to state 55 and any
        // other stage resets the level.
        if (Game.unlockPages == null) {
            if (Game.getStage() == 200) {
                GameActions.setState(55);
            } else {
                resetLevel();
            }
            return;
        }
        // A page that was never filled advances by one page per frame, so empty pages are passed
        // over without drawing.
        if (Game.unlockPages[Game.unlockPage] == null) {
            if (Game.unlockPage == 4) {
                if (Game.getStage() == 200) {
                    GameActions.setState(55);
                } else {
                    resetLevel();
                }
            } else {
                ++Game.unlockPage;
                Game.unlockScroll = 0;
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
        Game.fonts[1].setPalette(1);
        Game.drawString(Resources.getString(409), 1, 120, Layout.unlockTitleY, 17);
        Game.drawMultiline(Game.wrapText(Resources.getString(410 + Game.unlockPage), 1, 240), 1, 120, Layout.unlockSubtitleY, 17);
        // Pages 2 and 4 draw their own large icon at the highlight position, so the highlight is
        // skipped there.
        if (Game.unlockPage != 2 && Game.unlockPage != 4) {
            Game.drawHighlight(Layout.highlightX, Layout.highlightY);
        }
        int i = 0;
        while (i < Game.unlockPages[Game.unlockPage].length && Game.unlockPages[Game.unlockPage][i] != -1) {
            // only the entry at the current scroll position is drawn
            if (i >= Game.unlockScroll && i < Game.unlockScroll + 1) {
                // each entry packs a category in the high 16 bits and an index in the low 16 bits
                int category = Game.unlockPages[Game.unlockPage][i] >> 16;
                int index = Game.unlockPages[Game.unlockPage][i] & '\uffff';
                if (Game.unlockPage == 0) {
                    title = Resources.getString(Game.characterTable[index][1]);
                    detail = "";
                    spriteIndex = 19;
                    frame = index + 0;
                    textX = 120;
                    textY = Layout.entryTextY;
                    textAnchor = 17;
                    iconX = 120;
                    iconY = Layout.entryPortraitY;
                } else if (Game.unlockPage == 1) {
                    title = Resources.getString(Game.itemTable[Game.characterTable[category][index + 2]][1]);
                    detail = Resources.getString(Game.gradeTable[Game.characterTable[category][index + 7]][0]);
                    textX = 120;
                    textY = Layout.itemTextY + shown * Layout.lineHeight;
                    textAnchor = 20;
                    spriteIndex = 26;
                    frame = Game.itemTable[Game.characterTable[category][index + 2]][3];
                    iconX = Layout.itemIconX;
                    iconY = textY + Layout.itemIconOffsetY;
                } else if (Game.unlockPage == 2) {
                    String wrapped;
                    wrapped = Game.wrapText(Resources.getString(Game.rewardTable[index][3]), 0, Layout.rewardWrapWidth);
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
                    spriteIndex = Game.rewardTable[index][2];
                    frame = 0;
                    iconX = 120;
                    iconY = Layout.highlightY;
                } else if (Game.unlockPage == 3) {
                    title = Resources.getString(Game.categoryNames[category]);
                    detail = Resources.getString(Game.entryNames[category][index]);
                    textX = Layout.categoryTextX;
                    textY = Layout.categoryTextY + shown * Layout.lineHeight;
                    textAnchor = 20;
                    spriteIndex = 31;
                    frame = Game.categoryIcons[category];
                    iconX = Layout.categoryIconX;
                    iconY = textY + Layout.categoryIconOffsetY;
                } else if (Game.unlockPage == 4) {
                    title = Resources.getString(GameData.bonusEntries[index][0]);
                    detail = "";
                    textX = 120;
                    textY = Layout.bonusTextY;
                    textAnchor = 17;
                    spriteIndex = GameData.bonusEntries[index][1];
                    frame = 0;
                    // This centres the sprite in a 240-wide area offset by 64. The shift binds
                    // after the subtraction, so it computes (240 - width) / 2.
                    iconX = 64 + (240 - Game.sprites[spriteIndex].getFrameWidth(0) >> 1);
                    iconY = Layout.bonusIconY;
                }
                Game.fonts[0].setPalette(1);
                Game.fonts[0].setPalette(0);
                // The icon and text are clipped to the content area. The clip is restored to the
                // full 240x320 screen after the entry is drawn.
                GameLoop.setClipRect(0, 0, 240, Layout.contentClipH);
                if (Game.unlockPage == 0) {
                    Game.portraitSprite.drawFrame(Game.graphics, frame, iconX, iconY, 0);
                } else if (Game.unlockPage == 1) {
                    GameLoop.setClipRect(0, 0, 240, Layout.iconClipH);
                    Game.itemSprite.drawFrame(Game.graphics, frame, iconX, iconY, 0);
                } else if (Game.unlockPage == 3) {
                    GameLoop.setClipRect(0, 0, 240, Layout.iconClipH);
                    Game.sprites[spriteIndex].setPalette(1);
                    Game.sprites[spriteIndex].drawFrame(Game.graphics, frame, iconX, iconY, 0);
                } else {
                    GameLoop.setClipRect(0, 0, 240, Layout.iconClipH);
                    Game.sprites[spriteIndex].drawFrame(Game.graphics, frame, iconX, iconY, 0);
                }
                Game.graphics.setColor(16777215);
                Game.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxW, 21);
                Game.fonts[1].setPalette(0);
                Game.drawString(title, 1, 120, Layout.unlockNameY, 17);
                // Reward text uses the larger font and its own white box for the second line.
                // Other pages draw the detail in the small font.
                if (Game.unlockPage == 2 && detail.length() > 0) {
                    Game.graphics.setColor(16777215);
                    Game.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY + Layout.secondLineOffset, Layout.nameBoxW, 21);
                    Game.drawString(detail, 1, textX, textY, textAnchor);
                } else {
                    Game.drawString(detail, 0, textX, textY, textAnchor);
                }
                GameLoop.setClipRect(0, 0, 240, 320);
                ++shown;
            }
            ++total;
            ++i;
        }
        // The sound plays once per page redraw; clearing the flag stops it repeating every frame.
        if (Game.playUnlockSound && Game.soundEnabled) {
            Game.playSound(23, 0, 1);
            Game.playUnlockSound = false;
        }
        if (Game.unlockScroll > 0) {
            Game.sprites[44].drawFrame(Game.graphics, 6, Layout.scrollArrowX, Layout.scrollUpY, 2);
        }
        // total counts every valid entry on the page, so the down arrow appears while entries
        // remain below the shown one.
        if (Game.unlockScroll + 1 < total) {
            Game.sprites[44].drawFrame(Game.graphics, 6, Layout.scrollArrowX, Layout.scrollDownY, 0);
        }
        if (Game.keyStates[15] == 1 || Game.keyStates[18] == 1 || Game.keyStates[6] == 1) {
            // On touch input the last page opens menu state 61 at level 1 with next menu 27,
            // instead of leaving directly.
            if (Game.unlockPage == 4) {
                if (Game.inputMode == 1) {
                    GameActions.setState(61);
                    Game.menuLevel = 1;
                    Game.nextMenu = 27;
                } else if (Game.getStage() == 200) {
                    GameActions.setState(55);
                } else {
                    resetLevel();
                }
            } else {
                ++Game.unlockPage;
                Game.unlockScroll = 0;
            }
        }
        if (Game.keyStates[11] == 1 || Game.keyStates[3] == 1) {
            if (Game.unlockScroll > 0) {
                --Game.unlockScroll;
                return;
            }
        } else if ((Game.keyStates[12] == 1 || Game.keyStates[9] == 1) && Game.unlockScroll + 1 < total) {
            ++Game.unlockScroll;
        }
    }

    /**
     * Gives each of the five sparkles a random value from 0 to 2048 and another from 0 to 50. The
     * ranges are whatever Resources.randomInt takes for its bounds.
     */
    static final void randomizeTable() {
        for (int i = 0; i < 5; ++i) {
            Game.sparkles[i][0] = Resources.randomInt(0, 2048);
            Game.sparkles[i][1] = Resources.randomInt(0, 50);
        }
    }

    /**
     * Queues value onto unlock page page, 0 to 4. Each page is created on first use with 10 slots,
     * and -1 marks a free slot.
     */
    static void addEntry(int page, int value) {
        if (Game.unlockPages == null) {
            Game.unlockPages = new int[5][];
        }
        if (Game.unlockPages[page] == null) {
            Game.unlockPages[page] = new int[10];
            int i = 0;
            while (i < Game.unlockPages[page].length) {
                // -1 is the end marker that drawPages stops on, so -1 itself can never be stored
                // as a value.
                Game.unlockPages[page][i] = -1;
                ++i;
            }
        }
        // store the value in the first free slot; a full page ignores it
        int i = 0;
        while (i < Game.unlockPages[page].length) {
            if (Game.unlockPages[page][i] == -1) {
                Game.unlockPages[page][i] = value;
                return;
            }
            ++i;
        }
    }
}
