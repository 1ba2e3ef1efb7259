import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the game's screens as one state machine. update() runs once per frame; it advances the
 * state in GameState.screenId, draws that screen and handles its keys. Every state keeps its progress
 * in GameState fields between frames. A step that must span frames is split across several calls
 * by counters such as alertState, loadStep, countdownStep and frameCount2.
 */
public final class GameLoop2 {

    // Per-frame update of the game's state machine.
    static void update() {
        // After an interruption the real frame time can be huge, so a fixed step stands in for it.
        // 273 in these units is about 67 ms, so timers do not jump ahead after a resume.
        if (GameState.busy) {
            GameState.tickDelta = 273;
        } else {
            // tickDelta is frame time in fixed point, where 4096 is one second. For example, a 50
            // ms frame gives (50 << 12) / 1000 = 204. All the timers below count in these units,
            // so 8192 is two seconds and 6144 is one and a half.
            GameState.tickDelta = (GameState.frameDelta << 12) / 1000;
        }
        // Only the racing states (49, 50, 52, 53, 59) can be paused. A finished race is never
        // paused, so the result flow is not cut off. An interruption pauses exactly like a press
        // of key 18.
        if ((GameState.screenId == 49 || GameState.screenId == 59 || GameState.screenId == 50 || GameState.screenId == 53
                || GameState.screenId == 52) && !GameState.legacyDevice
                && (GameState.busy || GameState.keyState[18] == 1)) {
            // Stopping channel 0 before the pause screen keeps race music from carrying on under
            // the menu.
            if (Resources.isPlaying(0)) {
                Resources.stopSound(0);
            }
            // focusIndex is where state 44 returns to when the pause ends. It must be set before
            // setState, because setState replaces GameState.screenId.
            GameState.focusIndex = GameState.screenId;
            GameState.setState(45);
            GameState.resetTimer();
        }
        // The label lets the tutorial cases in the nested switch leave the whole state switch at
        // once.
        stateSwitch: switch (GameState.screenId) {
            case 0:
                // Boot state 0 runs over several frames: first clear the screen and load sounds,
                // then clear keys, then wait for channel 0 to go quiet. Only then does it go to
                // state -1.
                if (GameState.alertState == 0) {
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect(0, 0, 240, 320);
                    // A value of 16 or more in currentSounds[0] is treated as "sounds not loaded
                    // yet". Below 16, the load is skipped so a second entry into this state does
                    // not load twice.
                    if (Resources.currentSounds[0] < 16) {
                        Resources.loadSounds();
                    }
                    GameState.alertState++;
                    break;
                }
                if (GameState.alertState == 1) {
                    GameState.clearKeys();
                    GameState.alertState++;
                    break;
                }
                if (GameState.alertState == 2) {
                    // This step blocks until channel 0 stops playing. If a sound never reports
                    // stopped, boot stays here.
                    if (!Resources.isPlaying(0)) {
                        GameState.alertState++;
                    }
                    break;
                }
                GameState.setState(-1);
                break;
            case 1:
                // The screen is cleared every frame of state 1, and the sprite loads only on the
                // frame where alertState is 1. The frame where alertState is 0 just shows a black screen
                // first, so that frame is drawn before the pack load stalls.
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, 0, 240, 320);
                if (GameState.alertState == 1) {
                    GameState.initGraphics();
                    Resources.openPack("/3");
                    // The new SpriteSheet object is replaced right away by the loaded sprite. Only the
                    // loadSprite result is used afterwards.
                    GameState.splashSprite = new SpriteSheet();
                    GameState.splashSprite = GameLoop.loadSprite(0, false, 0, -1);
                    // The pack opened above must be closed before any other openPack call. The
                    // load steps below always pair them: one open per close.
                    Resources.closePack();
                    GameState.loadTimer = 0;
                    GameState.loadDone = true;
                    GameState.setState(2);
                }
                GameState.alertState++;
                break;
            case 2:
                // The splash is drawn again only on a resume or a repaint request. Between those,
                // the loading steps do not touch the screen.
                if (GameState.busy || GameState.dirty) {
                    GameLoop.setClipRect(0, 0, 240, 320);
                    GameState.graphics.setColor(0);
                    GameState.fillRect(0, 0, 240, 320);
                    GameState.splashSprite.drawFrame(GameState.graphics, 0, 120, 160, 0);
                    GameState.dirty = false;
                }
                // Each loadStep does one piece of loading per frame, so the splash stays
                // responsive. Steps that open a pack close it in a later step (2 opens and 4
                // closes; 5 opens and 6 closes; 8 opens and nothing in this list closes). The
                // order of steps must keep each read inside its pack.
                switch (GameState.loadStep) {
                    case 1:
                        {
                            // By default the plain menu list is used. It is swapped for the
                            // support list only when the URL-SUPPORT property is present and not
                            // "0".
                            GameState.pressedKeys = GameState.menuIndexes;
                            // The property is upper-cased so the later indexOf("ON") check ignores
                            // case. When the property is missing, "OFF" is stored so
                            // errorText is never null for the checks in states 4, 17 and 46.
                            if ((GameState.errorText = ((MIDlet) GloftASP6.app)
                                    .getAppProperty("more_games_status")) != null) {
                                GameState.errorText = GameState.errorText.toUpperCase();
                                GameState.infoText = ((MIDlet) GloftASP6.app).getAppProperty("more_games_url");
                            } else {
                                GameState.errorText = "OFF";
                                GameState.infoText = null;
                            }
                            if ((GameState.helpText = ((MIDlet) GloftASP6.app)
                                    .getAppProperty("URL-SUPPORT")) != null
                                    && !GameState.helpText.equals("0")) {
                                GameState.pressedKeys = GameState.supportMenuItems;
                                GameState.supportEnabled = true;
                                GameState.statusText = ((MIDlet) GloftASP6.app).getAppProperty("URL-SUPPORT");
                            }
                            // Platform support gets the fixed 240x320 screen size that the rest of
                            // this file draws to.
                            PlatformSupport.init(GloftASP6.app, GloftASP6.display, 240, 320);
                            GameState.initMenus();
                            GameState.menuTimer = 0;
                            break;
                        }
                    case 2:
                        {
                            Resources.openPack("/0");
                            break;
                        }
                    case 3:
                        Resources.openSection(0);
                        break;
                    case 4:
                        GameLoop.loadGameData();
                        Resources.closePack();
                        break;
                    case 5:
                        {
                            // The language is picked on first launch only. A detected language
                            // ends first launch. If detection fails (a negative result), index 0
                            // is used and firstRun stays true, so state 11's language menu is
                            // shown later.
                            if (GameState.firstRun && GameState.languageIndex < 0) {
                                if ((GameState.languageIndex = GameState.detectLanguage()) >= 0) {
                                    GameState.firstRun = false;
                                } else {
                                    GameState.firstRun = true;
                                    GameState.languageIndex = 0;
                                }
                            } else if (GameState.firstRun) {
                                if ((GameState.languageIndex = GameState.detectLanguage()) >= 0) {
                                    GameState.firstRun = false;
                                } else {
                                    GameState.languageIndex = 0;
                                }
                            }
                            // The text pack name is "/2_" plus the language code. languageIndex
                            // must already be a valid index into languageCodes, and the code above
                            // makes sure it is never negative here.
                            Resources.openPack(new StringBuffer().append("/2_")
                                    .append(GameState.languageCodes[GameState.languageIndex]).toString());
                            break;
                        }
                    case 6:
                        Resources.loadStrings(0, 0);
                        Resources.closePack();
                        break;
                    case 7:
                        // The off-screen buffer matches the 240x320 screen. State 20 makes it
                        // again if it was freed.
                        GameState.offscreenGraphics = (GameState.background = Image.createImage(240, 320)).getGraphics();
                        break;
                    case 8:
                        {
                            Resources.openPack("/4");
                            break;
                        }
                    case 9:
                        GameLoop.createLayer(0, 0);
                        // Font 0 gets a single palette (0). Font 1 below gets palettes 0 and 1,
                        // and the menus switch between them for selected and unselected rows.
                        GameState.menuSprites[0].buildPalette(0, 0, -1, -1);
                        GameState.menuSprites[0].prepare();
                        break;
                    case 10:
                        GameLoop.createLayer(1, 1);
                        GameState.menuSprites[1].buildPalette(0, 0, -1, -1);
                        GameState.menuSprites[1].buildPalette(1, 0, -1, -1);
                        GameState.menuSprites[1].prepare();
                        break;
                    case 11:
                        ScreenRenderer.loadMenuAssets();
                        break;
                    case 12:
                        {
                            Resources.openPack("/6");
                            Resources.queueEntry(16);
                            Resources.closePack();
                            break;
                        }
                    default:
                        break;
                }
                // loadTimer counts up on every frame, including the frames where work is done.
                // This sets a minimum time on the splash screen.
                GameState.loadTimer += GameState.tickDelta;
                // loadStep keeps counting past the last step (12) until it passes 13. The extra
                // steps hit the default branch and do nothing.
                if (GameState.loadStep <= 13) {
                    GameState.loadStep++;
                    break;
                }
                // 12288 is three seconds in tickDelta units, so the splash lasts at least that
                // long even when loading finishes sooner.
                if (GameState.loadTimer > 12288) {
                    GameState.titleText = Resources.getString(2);
                    // On first launch the transition goes to the language menu (state 11) with the
                    // full loading screen. Otherwise it goes straight to state 14.
                    if (GameState.firstRun) {
                        GameState.quickTransition = false;
                        GameState.changeState(12, 11);
                    } else {
                        GameState.changeState(12, 14);
                    }
                    // The splash sprite is dropped once it is no longer drawn, freeing its memory
                    // before the menus load.
                    GameState.splashSprite = null;
                }
                break;
            case 4:
            case 7:
                {
                    // States 4 and 7 hand control to the platform screens (more games / support).
                    // The music is stopped first so it does not play over them.
                    if (Resources.isPlaying(0)) {
                        Resources.stopSound(0);
                    }
                    (GameState.inputBuffer = new byte[20])[0] = 0;
                    GameState.inputBuffer[11] = 21;
                    GameState.inputBuffer[12] = 32;
                    GameState.inputBuffer[13] = 23;
                    GameState.inputBuffer[14] = 24;
                    GameState.inputBuffer[15] = 25;
                    GameState.inputBuffer[3] = 21;
                    GameState.inputBuffer[5] = 23;
                    GameState.inputBuffer[6] = 25;
                    GameState.inputBuffer[7] = 24;
                    GameState.inputBuffer[9] = 32;
                    GameState.inputBuffer[16] = 0;
                    GameState.inputBuffer[18] = 25;
                    GameState.inputBuffer[19] = 26;
                    String s = Resources.getString(302);
                    // Game resources are freed only on the more-games path (state 4). The support
                    // path (state 7) keeps them.
                    if (GameState.screenId != 7) {
                        GameLoop.releaseLevelData();
                    }
                    int nextState;
                    if (GameState.screenId == 4) {
                        // When the more-games status contains "ON" and a URL is set, the URL is
                        // opened through platformRequest. Any exception from that call is ignored,
                        // and the flow still moves on to state 6. Without "ON", the built-in
                        // more-games screen is started with the loaded string and language.
                        if (GameState.errorText.indexOf("ON") != -1) {
                            if (GameState.infoText != null) {
                                GameState.clearKeys();
                                try {
                                    ((MIDlet) GloftASP6.app).platformRequest(GameState.infoText);
                                } catch (Exception e1) {}
                            }
                        } else {
                            PlatformSupport.launchMoreGames(s, GameState.languageIndex);
                        }
                        nextState = 6;
                        GameState.promoShown = false;
                        GameState.clearKeys();
                    } else {
                        PlatformSupport.launchSupport();
                        nextState = 8;
                    }
                    GameState.setState(nextState);
                    break;
                }
            case 6:
            case 8:
                {
                    // Only one action code is sent per frame. When several keys are down, the one
                    // with the highest index wins, because later matches overwrite b.
                    byte b = 0;
                    // The loop runs over inputBuffer's length (20). It assumes keyState has at
                    // least that many entries.
                    for (int i2 = 0; i2 != GameState.inputBuffer.length; i2++) {
                        if (GameState.keyState[i2] == 1) {
                            b = GameState.inputBuffer[i2];
                        }
                    }
                    PlatformSupport.paint(GameState.graphics);
                    boolean handled;
                    // Once the platform screen reports the key as handled, the mapping is dropped.
                    // The support path goes straight to the menu (16). The more-games path goes
                    // through the loading transition, because state 4 freed resources.
                    if (handled = PlatformSupport.handleKey(b)) {
                        GameState.inputBuffer = null;
                        if (GameState.screenId == 8) {
                            GameState.setState(16);
                            break;
                        }
                        GameState.changeState(12, 16);
                    }
                    break;
                }
            case 11:
                {
                    // This centres the language list vertically on y = 160. The list height is
                    // half the entry count times the row height, made a half-row shorter when the
                    // count is even. For example, 6 languages with a 20 px row give 3*20 - 10 =
                    // 50, so the list starts at 160 - 25 = 135.
                    int i2 = (GameState.numericKeyCodes.length >> 1) * UiConstants.languageRowHeight;
                    if (GameState.numericKeyCodes.length % 2 == 0) {
                        i2 -= UiConstants.languageRowHeight >> 1;
                    }
                    int i3 = 160 - i2 / 2;
                    // The full screen is rebuilt only on entry or resume. On later frames only the
                    // rows are redrawn.
                    if (GameState.inactive || GameState.busy) {
                        GameState.optionCount = (byte) GameState.numericKeyCodes.length;
                        // itemOffsets is only made here on first launch. Later visits reuse the
                        // array that already exists. It is sized for the option rows too, which
                        // state 18 gives an offset each.
                        if (GameState.firstRun) {
                            GameState.itemOffsets = new int[Math.max(GameState.optionCount, GameState.moveKeyCodes.length)];
                        }
                        // After an interruption the old highlight is kept. A fresh entry resets it
                        // to the first language.
                        if (!GameState.busy) {
                            GameState.pageOrder[1] = 0;
                        }
                        ScreenRenderer.beginOffscreen();
                        GameState.graphics.setColor(0);
                        GameState.fillRect(0, 0, 240, 320);
                        GameLoop.setClipRect(0, 0, 240, 320);
                        String s;
                        // On first launch there is no left soft-key label, so the player cannot
                        // back out before choosing a language.
                        if (GameState.firstRun) {
                            s = null;
                        } else {
                            s = Resources.getString(2);
                        }
                        ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(506), 12, s,
                                Resources.getString(1), false, false);
                        ScreenRenderer.endOffscreen();
                        GameState.dirty = false;
                        GameState.redrawAll = true;
                        GameState.dirtyFlags[1] = true;
                        ScreenRenderer.flushOffscreen();
                    }
                    GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW, Layout.menuPanelH + 50,
                            Layout.menuPanelX + 10, Layout.menuPanelY + 10, Layout.menuPanelW - 20,
                            Layout.menuPanelH + 50 - 20, 0, 294843, 8974079);
                    if (GameState.dirtyFlags[1]) {
                        for (int i4 = 0; i4 < GameState.numericKeyCodes.length; i4++) {
                            GameState.drawLanguageOption(i3, i4, GameState.pageOrder[1] == i4);
                            i3 += Layout.listRowHeight;
                        }
                    }
                    // Once a language is confirmed, its text pack is loaded, and the title text is
                    // read again in the new language.
                    if (GameState.checkHit(1, GameState.optionCount, 11, 12, true)) {
                        GameState.languageIndex = GameState.pageOrder[1];
                        Resources.openPack(new StringBuffer().append("/2_")
                                .append(GameState.languageCodes[GameState.languageIndex]).toString());
                        Resources.loadStrings(0, 0);
                        GameState.titleText = Resources.getString(302);
                        Resources.closePack();
                        GameState.redrawAll = true;
                        // First launch continues to the sound question (14). Later visits return
                        // to the options screen (18) through the loading transition.
                        if (GameState.firstRun) {
                            GameState.setState(14);
                        } else {
                            GameState.changeState(12, 18);
                        }
                        // firstRun is cleared after the branch above has read it.
                        GameState.firstRun = false;
                        GameState.clearKeys();
                    }
                    // Backing out with key 19 is allowed only once a language has already been
                    // chosen.
                    if (!GameState.firstRun && GameState.keyState[19] == 1) {
                        GameState.redrawAll = true;
                        GameState.changeState(12, 18);
                    }
                    break;
                }
            // State 12 is the loading transition used by changeState. It runs in sub-steps:
            // pick a path, load menu assets if needed, then wait for isLoaded. After that it
            // starts the music that fits selectedItem and enters it.
            case 12:
                // On resume the first menu item is selected again, and the loading screen is
                // redrawn unless this is a quick transition.
                if (GameState.busy) {
                    GameState.pageOrder[0] = 0;
                    if (!GameState.quickTransition) {
                        ScreenRenderer.updateLoading();
                    }
                }
                if (GameState.alertState == 0) {
                    // With no level data loaded, the menu assets must be loaded first (sub-step
                    // 1). Otherwise that step is skipped.
                    if (GameState.activeSprite == null) {
                        GameState.alertState = 1;
                        break;
                    }
                    if (!GameState.quickTransition) {
                        ScreenRenderer.updateLoading();
                    }
                    GameState.alertState = 2;
                    break;
                }
                if (GameState.alertState == 1) {
                    if (GameState.activeSprite == null) {
                        Resources.openPack("/4");
                        ScreenRenderer.loadMenuAssets();
                        Resources.closePack();
                    }
                    if (!GameState.quickTransition) {
                        ScreenRenderer.updateLoading();
                    }
                    GameState.loadProgress = 0;
                    GameState.alertState++;
                    break;
                }
                if (GameState.alertState == 2) {
                    if (!GameState.quickTransition) {
                        ScreenRenderer.drawLoadingBar(Layout.loadingBarX, Layout.loadingBarY, GameState.loadStep, 39);
                    }
                    // A quick transition shows no loading bar and waits only for the transition
                    // effect to finish.
                    if (GameState.quickTransition) {
                        if (GameLoop.loadStepSimple()) {
                            GameState.resetTimer();
                            GameState.enterTargetState();
                        }
                        break;
                    }
                    if (GameLoop.loadStep()) {
                        // The music set-up below is skipped when selectedItem is 37, because state
                        // 37 picks its own tracks.
                        if (GameState.selectedItem != 37) {
                            if (GameState.selectedItem == 36) {
                                if (GameState.hasSound) {
                                    // The repeat count of 1 plays the track once here, while the
                                    // menu music elsewhere uses -1. Going by the other calls, -1
                                    // appears to mean looping.
                                    Resources.playSound(0, 0, 1);
                                    GameState.musicStarted = true;
                                }
                            } else if (GameState.selectedItem == 25) {
                                // For selectedItem 25 (and 22 below) the code sets up its own next
                                // state. That is why enterTargetState is skipped for both at the
                                // end of this step.
                                resetLevel();
                            } else if (GameState.selectedItem == 22) {
                                if (Resources.currentSounds[0] < 16) {
                                    Resources.loadSounds();
                                }
                                GameState.setState(16);
                                // Quick races skip the game-list confirm. Otherwise the message
                                // depends on whether a game list exists and whether it has new
                                // games.
                                if (!GameState.useCursor) {
                                    if (PlatformSupport.hasGameList() && PlatformSupport.hasNewGames()) {
                                        ScreenRenderer.setConfirmMessage(26);
                                    } else if (PlatformSupport.hasGameList()) {
                                        ScreenRenderer.setConfirmMessage(0);
                                    } else {
                                        ScreenRenderer.setConfirmMessage(25);
                                    }
                                    ScreenRenderer.showConfirm(1);
                                }
                            } else if (GameState.selectedItem != 14 && GameState.selectedItem != 18
                                    && GameState.hasSound) {
                                // Coming back from the more-games screen (6) to the menu, the menu
                                // music is not restarted. musicStarted is still set, so later
                                // checks treat it as handled.
                                if (GameState.selectedItem == 16 && GameState.selectedIndex == 6) {
                                    GameState.skipMenuMusic = true;
                                } else {
                                    GameState.skipMenuMusic = false;
                                }
                                if (GameState.hasSound) {
                                    if (!GameState.skipMenuMusic) {
                                        Resources.playSound(0, 0, -1);
                                    }
                                    GameState.musicStarted = true;
                                }
                            }
                        }
                        // Soft keys are hidden only on the sound question (14), which draws its
                        // own choices.
                        if (GameState.selectedItem != 14) {
                            GameState.softKeysVisible = true;
                        }
                        GameState.resetTimer();
                        if (GameState.selectedItem != 25 && GameState.selectedItem != 22) {
                            GameState.enterTargetState();
                        }
                    }
                }
                break;
            case 13:
                if (GameState.alertState == 1) {
                    GameLoop.releaseLevelData();
                    GameState.enterTargetState();
                    break;
                }
                if (!Resources.isPlaying(0)) {
                    GameState.alertState++;
                }
                break;
            case 14:
                // The sound-choice screen: the panel is built off-screen once, on entry or resume.
                // On later frames only the two option rows are redrawn.
                if (GameState.busy || GameState.inactive) {
                    if (GameState.inactive || GameState.busy) {
                        GameState.pageOrder[0] = 0;
                    }
                    ScreenRenderer.beginOffscreen();
                    GameState.graphics.setColor(0);
                    GameState.fillRect(0, 0, 240, 320);
                    GameState.graphics.setColor(1399159);
                    GameState.graphics.fillRect(Layout.soundPanelX, Layout.soundPanelY, Layout.soundPanelW,
                            Layout.soundPanelH);
                    GameState.menuSprites[1].paletteIndex = 1;
                    GameState.drawLabel(GameState.wrapText(Resources.getString(15), 1, 240), 1, 120,
                            Layout.soundTitleY, 3);
                    GameState.graphics.setColor(294843);
                    GameState.graphics.fillRoundRect(Layout.soundBoxX, Layout.soundBoxY, Layout.soundBoxW + 1,
                            Layout.soundBoxH + 1, 6, 6);
                    GameState.graphics.setColor(8974079);
                    GameState.graphics.drawRoundRect(Layout.soundBoxX, Layout.soundBoxY, Layout.soundBoxW,
                            Layout.soundBoxH, 6, 6);
                    showMessage(-1, 1, 0);
                    ScreenRenderer.endOffscreen();
                    GameState.dirtyFlags[0] = true;
                    ScreenRenderer.flushOffscreen();
                }
                // On frames after entry, the clipped flush first restores the box background,
                // wiping the old highlight, and then the rows are drawn over it.
                if (GameState.dirtyFlags[0]) {
                    if (!GameState.inactive) {
                        GameLoop.setClipRect(Layout.soundBoxX, Layout.soundBoxY, Layout.soundBoxW, Layout.soundBoxH);
                        ScreenRenderer.flushOffscreen();
                        GameLoop.setClipRect(0, 0, 240, 320);
                    }
                    // The two rows are text ids 16 and 17, and selection 0 is the first. Picking
                    // row 0 turns all sound on, and picking row 1 turns it all off.
                    for (int i2 = 0; i2 < 2; i2++) {
                        int i3 = Layout.soundOptionY + i2 * Layout.soundOptionSpacing;
                        if (i2 == GameState.pageOrder[0]) {
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRect(Layout.highlightX, i3 + Layout.highlightOffset,
                                    Layout.highlightW, Layout.highlightH);
                            GameState.menuSprites[1].setPalette(0);
                        } else {
                            GameState.menuSprites[1].setPalette(1);
                        }
                        GameState.drawImageLabel(i2 + 16, 1, Layout.soundOptionX, i3, 3, false);
                    }
                    GameState.dirtyFlags[0] = false;
                }
                if (GameState.checkHit(0, 2, 11, 12, true)) {
                    if (GameState.pageOrder[0] == 0) {
                        GameState.sfxOn = true;
                        GameState.musicOn = true;
                        GameState.hasSound = true;
                    } else {
                        GameState.sfxOn = false;
                        GameState.musicOn = false;
                        GameState.hasSound = false;
                    }
                    if (GameState.hasSound) {
                        // A confirm sound plays only when nothing else is playing. An exception
                        // from the player is ignored, so the screen still moves on.
                        try {
                            if (!Resources.isPlaying(0) && GameState.hasSound) {
                                Resources.playSound(16, 0, 1);
                            }
                        } catch (Exception e1) {}
                    }
                    GameState.softKeysVisible = true;
                    GameState.changeState(12, 15);
                    GameState.quickTransition = false;
                }
                break;
            case 15:
                if (GameState.dirty) {
                    GameState.dirty = false;
                }
                if (!GameState.busy && !GameState.inactive) {
                    GameLoop.setClipRect(0, Layout.pressKeyY - Layout.pressKeyMargin, 240, Layout.pressKeyHeight);
                    ScreenRenderer.flushOffscreen();
                    GameLoop.setClipRect(0, 0, 240, 320);
                } else {
                    GameLoop.setClipRect(0, 0, 240, 320);
                    ScreenRenderer.flushOffscreen();
                }
                // 0x2ff keeps the low 8 bits plus bit 9. The result is at most 255 only while bit
                // 9 is clear, so the prompt shows for 512 ticks out of every 1024 and blinks.
                if ((GameState.tickCounter & 0x2ffL) <= 255L) {
                    GameState.menuSprites[0].paletteIndex = 4;
                    GameState.drawBlinkingText(6, Layout.pressKeyY, 4, 1);
                }
                // Only keys 15 and 6 leave the title screen.
                if (GameState.keyState[15] != 1 && GameState.keyState[6] != 1) {
                    break;
                }
                GameState.setState(16);
                break;
            case 16:
                if (GameState.busy && GameState.inactive) {
                    GameState.pageOrder[0] = 0;
                }
                // Entering the main menu always resets to game mode 0. State 61 is where mode 1 is
                // set.
                GameState.gameMode = 0;
                if (GameState.pendingDialog != null) {
                    GameState.pendingDialog = null;
                }
                // Coming from the title (15) or a loading transition (12), the menu music is
                // restarted if it has stopped. From anywhere else, music still playing is stopped.
                if (GameState.selectedIndex != 15 && GameState.selectedIndex != 12) {
                    if (Resources.isPlaying(0) && GameState.musicOn) {
                        Resources.stopSound(0);
                    }
                } else if (!Resources.isPlaying(0) && GameState.musicOn) {
                    Resources.stopSound(0);
                    if (!GameState.skipMenuMusic) {
                        Resources.playSound(0, 0, -1);
                    }
                    GameState.musicStarted = true;
                }
                runItemListScreen();
                break;
            case 17:
                if (ScreenRenderer.updateConfirm(1)) {
                    ScreenRenderer.showConfirm(GameState.pageOrder[1]);
                }
                // The back key leaves this confirm screen only when more-games is on. Otherwise
                // the confirm must be answered.
                if (GameState.screenId == 17 && GameState.errorText.indexOf("ON") != -1
                        && GameState.keyState[19] == 1) {
                    GameState.setState(16);
                }
                break;
            case 18:
                {
                    // State 18 is shared. Coming from anything but the pause screen (45) it is the
                    // options menu. Coming back from pause it draws the in-race options over the
                    // frozen race scene (further below).
                    if (GameState.selectedIndex != 45) {
                        int textX = Layout.optionsTextX;
                        int textY = Layout.optionsTextY;
                        GameState.optionCount = (byte) GameState.moveKeyCodes.length;
                        int highlightOffset;
                        int i2;
                        // With no saved records and no usable player name, the last option is
                        // dropped and the list moves to the short layout offset.
                        if (GameState.countSavedRecords() <= 0
                                && (GameState.nameText == null || GameState.nameText.trim().equals(""))) {
                            GameState.optionCount--;
                            highlightOffset = Layout.optionsShortOffset;
                            i2 = textY + Layout.optionsShortOffset;
                        } else {
                            highlightOffset = Layout.optionsLongOffset;
                            i2 = textY + Layout.optionsLongOffset;
                        }
                        if (GameState.busy || GameState.inactive) {
                            if (!GameState.busy) {
                                GameState.pageOrder[1] = 0;
                            }
                            ScreenRenderer.beginOffscreen();
                            GameState.graphics.setColor(16777215);
                            GameState.fillRect(0, 0, 240, 320);
                            GameLoop.setClipRect(0, 0, 240, 320);
                            ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(297), 12,
                                    Resources.getString(2), Resources.getString(1), false, false);
                            GameState.drawTitleBar(Layout.titleBarX, Layout.titleBarY);
                            GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW,
                                    Layout.menuPanelH + 40, Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW,
                                    Layout.menuInnerH + 40, 0, 294843, 8974079);
                            GameState.menuSprites[1].paletteIndex = 1;
                            GameState.drawImageLabel(297, 1, Layout.optionsTitleX, Layout.optionsTitleY, 3, false);
                            GameState.drawButtons(Resources.getString(2), Resources.getString(1));
                            ScreenRenderer.endOffscreen();
                            GameState.dirty = false;
                            GameState.dirtyFlags[1] = true;
                            ScreenRenderer.flushOffscreen();
                        }
                        if (GameState.dirtyFlags[1]) {
                            if (!GameState.inactive) {
                                GameLoop.setClipRect(Layout.menuPanelX, Layout.menuInnerY, Layout.menuPanelW,
                                        Layout.menuInnerH + 40);
                                ScreenRenderer.flushOffscreen();
                                GameLoop.setClipRect(0, 0, 240, 320);
                            }
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRect(Layout.listHighlightX,
                                    GameState.pageOrder[1] * Layout.optionsSpacing + Layout.optionsHighlightY
                                            + highlightOffset,
                                    Layout.listHighlightW, Layout.listRowHeight);
                            // The first pass draws the labels of rows 3 and up, and records each
                            // label's width plus font spacing in itemOffsets. The first three rows
                            // get offset 0, because the second pass draws their whole "label
                            // value" string itself.
                            for (int i3 = 0; i3 < GameState.optionCount; i3++) {
                                if (GameState.pageOrder[1] == i3) {
                                    GameState.menuSprites[1].setPalette(0);
                                } else {
                                    GameState.menuSprites[1].setPalette(1);
                                }
                                if (i3 != 0 && i3 != 1 && i3 != 2) {
                                    GameState.drawImageLabel(GameState.moveKeyCodes[i3], 1, textX,
                                            i2 + i3 * Layout.optionsSpacing, 6, false);
                                    GameState.itemOffsets[i3] = SpriteSheet.lastWidth + GameState.menuSprites[1].fontMetrics[3];
                                } else {
                                    GameState.itemOffsets[i3] = 0;
                                }
                            }
                            for (int i3 = 0; i3 < GameState.optionCount; i3++) {
                                if (GameState.pageOrder[1] == i3) {
                                    GameState.menuSprites[1].setPalette(0);
                                } else {
                                    GameState.menuSprites[1].setPalette(1);
                                }
                                String s = "";
                                if (i3 == 0) {
                                    s = new StringBuffer().append(Resources.getString(18)).append(" ")
                                            .append(GameState.sfxOn ? Resources.getString(21)
                                                    : Resources.getString(22))
                                            .toString();
                                } else if (i3 == 1) {
                                    s = new StringBuffer().append(Resources.getString(20)).append(" ")
                                            .append(GameState.musicOn ? Resources.getString(21)
                                                    : Resources.getString(22))
                                            .toString();
                                } else if (i3 == 2) {
                                    s = new StringBuffer().append(Resources.getString(29)).append(" ")
                                            .append(GameState.useMetric ? Resources.getString(23)
                                                    : Resources.getString(24))
                                            .toString();
                                }
                                if (i3 == 0 || i3 == 1 || i3 == 2) {
                                    GameState.drawLabel(s, 1, textX + GameState.itemOffsets[i3],
                                            i2 + i3 * Layout.optionsSpacing, 6);
                                }
                            }
                            GameState.dirtyFlags[1] = false;
                        }
                        // animateSelection decides whether the menu must be redrawn next frame.
                        // That keeps the highlight animation going without rebuilding the whole
                        // panel.
                        GameState.dirtyFlags[1] = ScreenRenderer.animateSelection(GameState.pageOrder[1]);
                        if (GameState.checkHit(1, GameState.optionCount, 11, 12, true)) {
                            GameState.clearKeys();
                            // Row 5 goes to the reset-progress confirm (34), row 3 to the language
                            // menu, and row 4 to the help menu (58). Rows 0 to 2 do nothing here.
                            if (GameState.pageOrder[1] == 5) {
                                GameState.setState(34);
                            } else if (GameState.pageOrder[1] == 3) {
                                GameState.setState(11);
                            } else if (GameState.pageOrder[1] == 4) {
                                GameState.pageOrder[1] = 0;
                                GameState.setState(58);
                            }
                        }
                        if (GameState.keyState[19] == 1) {
                            // The back sound takes over channel 0 only if the current sound's
                            // priority is at least as high as sound 15's. Otherwise the back sound
                            // is skipped, since channel 0 stays busy.
                            if (Resources.isPlaying(0)
                                    && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[15]) {
                                Resources.stopSound(0);
                            }
                            if (!Resources.isPlaying(0) && GameState.hasSound) {
                                Resources.playSound(15, 0, 1);
                            }
                            ScreenRenderer.goBack();
                        }
                        break;
                    }
                    // This is the in-race options layout, reached from the pause screen. The race
                    // scene behind it is redrawn only on repaint or resume.
                    if (GameState.dirty || GameState.busy) {
                        GameState.graphics.setColor(GameState.backgroundColor);
                        GameLoop.resetClip();
                        GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                        GameState.renderRoad();
                        if (GameState.tutorialMode) {
                            if (GameState.frameCount2 < 8) {
                                GameState.drawOverlay();
                            } else {
                                GameLoop.drawHud();
                            }
                        } else {
                            GameLoop.drawHud();
                        }
                        if (!GameState.busy) {
                            GameState.pageOrder[1] = 0;
                        }
                        GameState.dirty = false;
                    }
                    GameLoop.setClipRect(0, 0, 240, 320);
                    int titleBottom;
                    // Rows start below the title bar. drawTitle returns its bottom edge, and a row
                    // height plus a gap is added to that.
                    int i2 = (titleBottom = GameLoop.drawDialog(4, 0, 2, 1))
                            + (UiConstants.pauseRowHeight + UiConstants.pauseTitleGap);
                    GameState.menuSprites[1].setPalette(1);
                    GameState.drawImageLabel(GameState.pressedKeys[GameState.pageOrder[0]], 1, 120, i2, 3, false);
                    int i3 = i2 + (UiConstants.pauseRowHeight << 1);
                    int panelWidth = UiConstants.pausePanelWidth;
                    // This centres the pause panel on the 240 px width.
                    int i4 = (240 - UiConstants.pausePanelWidth) / 2;
                    GameState.optionCount = (byte) GameState.actionKeyCodes.length;
                    for (int i5 = 0; i5 < GameState.optionCount; i5++) {
                        if (i5 == GameState.pageOrder[1]) {
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRect(i4 + 10 + 1,
                                    i3 + Layout.pauseRowOffset + UiConstants.pauseRowHeight * i5, panelWidth - 20,
                                    Layout.highlightRowHeight);
                            GameState.menuSprites[1].setPalette(0);
                        } else {
                            GameState.menuSprites[1].setPalette(1);
                        }
                        if (i5 != 0 && i5 != 1 && i5 != 2) {
                            GameState.drawImageLabel(GameState.actionKeyCodes[i5], 1, Layout.pauseTextX + 10,
                                    i3 + UiConstants.pauseRowHeight * i5, 6, false);
                            GameState.itemOffsets[i5] = SpriteSheet.lastWidth + GameState.menuSprites[1].fontMetrics[3];
                        } else {
                            GameState.itemOffsets[i5] = 0;
                        }
                    }
                    for (int i5 = 0; i5 < GameState.optionCount; i5++) {
                        if (GameState.pageOrder[1] == i5) {
                            GameState.menuSprites[1].setPalette(0);
                        } else {
                            GameState.menuSprites[1].setPalette(1);
                        }
                        String s = "";
                        if (i5 == 0) {
                            s = new StringBuffer().append(Resources.getString(14)).append(" ")
                                    .append(GameState.sfxOn ? Resources.getString(17) : Resources.getString(16))
                                    .toString();
                        } else if (i5 == 1) {
                            s = new StringBuffer().append(Resources.getString(18)).append(" ")
                                    .append(GameState.musicOn ? Resources.getString(17) : Resources.getString(16))
                                    .toString();
                        } else if (i5 == 2) {
                            s = new StringBuffer().append(Resources.getString(19)).append(" ")
                                    .append(GameState.useMetric ? Resources.getString(36) : Resources.getString(37))
                                    .toString();
                        }
                        if (i5 == 0 || i5 == 1 || i5 == 2) {
                            GameState.drawLabel(s, 1, Layout.pauseTextX + GameState.itemOffsets[i5] + 10,
                                    i3 + i5 * UiConstants.pauseRowHeight, 6);
                        }
                    }
                    GameState.dirtyFlags[1] = ScreenRenderer.animateSelection(GameState.pageOrder[1]);
                    // Back returns to the pause screen (45) instead of going through goBack.
                    if (GameState.keyState[19] == 1) {
                        if (Resources.isPlaying(0)
                                && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[15]) {
                            Resources.stopSound(0);
                        }
                        if (!Resources.isPlaying(0) && GameState.hasSound) {
                            Resources.playSound(15, 0, 1);
                        }
                        GameState.setState(45);
                        break;
                    }
                    if (GameState.checkHit(1, GameState.optionCount, 11, 12, true)) {
                        // Only row 3 leads anywhere (the hint pages, 48). Rows 0 to 2 are
                        // presumably toggled by checkHit, since nothing here acts on
                        // them.
                        if (GameState.pageOrder[1] == 3) {
                            GameState.setState(48);
                        }
                        GameState.clearKeys();
                    }
                    break;
                }
            case 19:
                {
                    if (GameState.busy || GameState.dirty) {
                        GameState.dirty = false;
                        GameLoop.setClipRect(0, 0, 240, 320);
                        GameState.redrawAll = false;
                    }
                    if (GameState.busy || GameState.inactive) {
                        ScreenRenderer.beginOffscreen();
                        GameLoop.setClipRect(0, 0, 240, 320);
                        GameState.graphics.setColor(0);
                        GameState.graphics.fillRect(0, 0, 240, 320);
                        ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(298), 26,
                                Resources.getString(2), null, false, false);
                        GameState.drawPanel(Layout.helpPanelX, Layout.helpPanelY, Layout.helpPanelW, Layout.helpPanelH,
                                Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW, Layout.helpInnerH, 0, 294843,
                                8974079);
                        ScreenRenderer.endOffscreen();
                        GameState.dirtyFlags[0] = true;
                        ScreenRenderer.flushOffscreen();
                    }
                    if (GameState.dirtyFlags[0]) {
                        if (!GameState.inactive) {
                            GameLoop.setClipRect(Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW, Layout.helpInnerH);
                            ScreenRenderer.flushOffscreen();
                            GameLoop.setClipRect(0, 0, 240, 320);
                        }
                        int textY = Layout.helpTextY;
                        GameState.menuSprites[0].paletteIndex = 3;
                        // Pages 427 to 433 each have a title line, which moves the body text down
                        // to helpTitledTextY. Any other page id uses the default text position.
                        switch (GameState.gameKeyCodes[GameState.pageOrder[0]]) {
                            case 427:
                                GameState.drawLabel(Resources.getString(366), 0, 120, Layout.helpTitleY, 17);
                                textY = Layout.helpTitledTextY;
                                break;
                            case 428:
                                GameState.drawLabel(Resources.getString(367), 0, 120, Layout.helpTitleY, 17);
                                textY = Layout.helpTitledTextY;
                                break;
                            case 429:
                                GameState.drawLabel(Resources.getString(370), 0, 120, Layout.helpTitleY, 17);
                                textY = Layout.helpTitledTextY;
                                break;
                            case 430:
                                GameState.drawLabel(Resources.getString(368), 0, 120, Layout.helpTitleY, 17);
                                textY = Layout.helpTitledTextY;
                                break;
                            case 431:
                                GameState.drawLabel(Resources.getString(369), 0, 120, Layout.helpTitleY, 17);
                                textY = Layout.helpTitledTextY;
                                break;
                            case 432:
                                GameState.drawLabel(Resources.getString(371), 0, 120, Layout.helpTitleY, 17);
                                textY = Layout.helpTitledTextY;
                                break;
                            case 433:
                                GameState.drawLabel(Resources.getString(372), 0, 120, Layout.helpTitleY, 17);
                                textY = Layout.helpTitledTextY;
                                break;
                            default:
                                break;
                        }
                        GameState.menuSprites[0].paletteIndex = 1;
                        // On entry the first page is forced, before its body text is read.
                        if (GameState.inactive) {
                            GameState.pageOrder[0] = 0;
                        }
                        GameState.drawLabel(GameState.wrapText(
                                Resources.getString(GameState.gameKeyCodes[GameState.pageOrder[0]]), 0,
                                Layout.helpTextWidth), 0, 120, textY, 3);
                        GameState.dirtyFlags[0] = false;
                    }
                    GameState.graphics.setColor(294843);
                    GameState.fillRect(Layout.helpPagerX, Layout.helpPagerY, Layout.helpPagerW, Layout.helpPagerH);
                    GameState.menuSprites[0].paletteIndex = 1;
                    String s;
                    // The page counter is 1-based, for example "3/7" when selection index 2 is
                    // shown out of 7 pages.
                    GameState.drawLabel(s = new StringBuffer().append("").append(GameState.pageOrder[0] + 1)
                            .append("/").append(GameState.gameKeyCodes.length).toString(), 0, 120, Layout.helpPagerTextY,
                            3);
                    if (GameState.pageOrder[0] != 0) {
                        drawArrowButton(false, Layout.helpArrowLeftX, Layout.helpArrowY, true);
                    }
                    if (GameState.pageOrder[0] != GameState.gameKeyCodes.length - 1) {
                        drawArrowButton(true, Layout.helpArrowRightX, Layout.helpArrowY, true);
                    }
                    GameState.checkHit(0, GameState.gameKeyCodes.length, 13, 14, false);
                    if (GameState.keyState[19] == 1) {
                        GameState.redrawAll = true;
                        if (Resources.isPlaying(0)
                                && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[15]) {
                            Resources.stopSound(0);
                        }
                        if (!Resources.isPlaying(0) && GameState.hasSound) {
                            Resources.playSound(15, 0, 1);
                        }
                        GameState.pageOrder[1] = 0;
                        GameState.setState(58);
                    }
                    break;
                }
            case 20:
                {
                    // The credits start the menu music again if it has stopped.
                    if (!Resources.isPlaying(0) && GameState.musicOn) {
                        Resources.playSound(0, 0, -1);
                    }
                    // The credits scroll through background. The buffer is made again if
                    // something freed it.
                    if (GameState.offscreenGraphics == null) {
                        GameState.offscreenGraphics = (GameState.background = Image.createImage(240, 320)).getGraphics();
                    }
                    if (GameState.dirty) {
                        GameLoop.setClipRect(0, 0, 240, 320);
                        GameState.graphics.setColor(294843);
                        GameState.fillRect(0, 0, 240, 320);
                        // When the credits are reached from the boot flow, only the right soft key
                        // is shown. From the menu, only the left one is.
                        if (GameState.autoAdvance) {
                            ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(299), 13, null,
                                    Resources.getString(1), false, false);
                        } else {
                            ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(299), 13,
                                    Resources.getString(2), null, false, false);
                        }
                        GameState.drawPanel(Layout.creditsPanelX, Layout.creditsPanelY, Layout.creditsPanelW,
                                Layout.creditsPanelH, Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW,
                                Layout.creditsInnerH, 0, 294843, 8974079);
                        GameState.menuSprites[1].setPalette(1);
                        GameState.dirty = false;
                        if (GameState.inactive) {
                            ScreenRenderer.beginOffscreen();
                            GameLoop.setClipRect(0, 0, 240, 320);
                            GameState.graphics.setColor(294843);
                            GameState.fillRect(0, 0, 240, 320);
                            ScreenRenderer.endOffscreen();
                            // A scroll of -1 makes the first frame seem to cross a line boundary,
                            // so line 0 of the buffer gets drawn right away. Credits text starts
                            // at string 33.
                            GameState.creditsScroll = -1;
                            GameState.creditsLine = 33;
                            GameState.creditsChar = 0;
                            GameState.creditsText = Resources.getString(GameState.creditsLine);
                            // A missing or empty MIDlet-Version property is shown as "0.0.0", so
                            // the version line never adds null.
                            if ((GameState.midletVersion = ((MIDlet) GloftASP6.app)
                                    .getAppProperty("MIDlet-Version")) == null
                                    || GameState.midletVersion.length() == 0) {
                                GameState.midletVersion = "0.0.0";
                            }
                        }
                    }
                    int i2;
                    // Holding key 12 or 9 speeds the scroll from 2 to 6 pixels per frame. The
                    // position wraps at 315 pixels, which is 21 rows of 15 px.
                    if (GameState.keyState[12] <= 0 && GameState.keyState[9] <= 0) {
                        i2 = (GameState.creditsScroll + 2) % 315;
                    } else {
                        i2 = (GameState.creditsScroll + 6) % 315;
                    }
                    int i3 = i2 / 15;
                    // A new text row is drawn only when the scroll crosses into another 15 px row
                    // band.
                    if (GameState.creditsScroll / 15 != i3) {
                        // A new string is fetched once the current one has been fully laid out
                        // across rows. Credits strings run from 33 to 291. String 34 has the
                        // MIDlet version appended.
                        if (GameState.creditsChar >= GameState.creditsText.length()) {
                            if (++GameState.creditsLine <= 291) {
                                GameState.creditsText = null;
                                String s = Resources.getString(GameState.creditsLine);
                                if (GameState.creditsLine == 34) {
                                    s = new StringBuffer().append(s).append(GameState.midletVersion).toString();
                                }
                                GameState.creditsText = s;
                                GameState.creditsChar = 0;
                            } else if (GameState.creditsLine > 312) {
                                GameState.creditsScroll = -1;
                                GameState.creditsLine = 33;
                                GameState.creditsChar = 0;
                                GameState.creditsText = Resources.getString(GameState.creditsLine);
                            }
                        }
                        ScreenRenderer.beginOffscreen();
                        int i4 = i3 * 15;
                        GameState.fillRect(0, i4, 240, 15);
                        // Leading spaces are skipped, and at most 230 px of text is fitted on a
                        // row. creditsChar moves to the row end, so a long string takes up several
                        // rows.
                        if (GameState.creditsText.length() != 0 && GameState.creditsLine <= 291) {
                            int start;
                            for (start = GameState.creditsChar; start < GameState.creditsText.length()
                                    && GameState.creditsText.charAt(start) == ' '; start++) {}
                            GameState.creditsChar = GameState.findBreak(GameState.creditsText, 0, start, 230);
                            SpriteSheet.highlightFrom = start;
                            SpriteSheet.highlightTo = GameState.creditsChar;
                            GameState.menuSprites[0].setPalette(1);
                            // A first character of '¥' or '$' picks palette 3 or 2 for the whole
                            // string. The highlight range then starts at 1, so that marker
                            // character is not drawn.
                            if (GameState.creditsText.charAt(0) == '\u00a5') {
                                GameState.menuSprites[0].setPalette(3);
                                if (SpriteSheet.highlightFrom == 0) {
                                    SpriteSheet.highlightFrom++;
                                }
                            } else if (GameState.creditsText.charAt(0) == '$') {
                                GameState.menuSprites[0].setPalette(2);
                                if (SpriteSheet.highlightFrom == 0) {
                                    SpriteSheet.highlightFrom++;
                                }
                            }
                            GameState.drawLabel(GameState.creditsText, 0, 120, i4 + GameState.menuSprites[0].fontMetrics[1], 17);
                            // The highlight range is reset, so later string draws elsewhere show
                            // in full.
                            SpriteSheet.highlightFrom = -1;
                            SpriteSheet.highlightTo = -1;
                            GameState.creditsChar++;
                        }
                        ScreenRenderer.endOffscreen();
                    }
                    GameState.creditsScroll = i2;
                    // The buffer is a ring of 315 px and the window shows 210 px of it. The first
                    // draw shows the part before the wrap point, and the second draws the wrapped
                    // part below it.
                    if (i2 < 210) {
                        GameLoop.setClipRect(15, Layout.creditsTop, 210, 210 - i2);
                        GameState.graphics.drawImage(GameState.background, 0, Layout.creditsTop - i2 - 105, 0);
                    }
                    int min = Math.min(i2, 210);
                    GameLoop.setClipRect(15, Layout.creditsTop + 210 - min, 210, min);
                    GameState.graphics.drawImage(GameState.background, 0, Layout.creditsTop + 210 - i2, 0);
                    if (GameState.autoAdvance) {
                        // From the boot flow, a confirm key leaves the credits. The route goes
                        // through the promo screen (56) when one exists, and otherwise to the
                        // menu.
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break;
                        }
                        GameState.autoAdvance = false;
                        if (PlatformSupport.hasPromo()) {
                            GameState.setState(56);
                            break;
                        }
                        GameState.setState(16);
                        break;
                    }
                    if (GameState.keyState[19] == 1) {
                        if (Resources.isPlaying(0)
                                && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[15]) {
                            Resources.stopSound(0);
                        }
                        if (!Resources.isPlaying(0) && GameState.hasSound) {
                            Resources.playSound(15, 0, 1);
                        }
                        ScreenRenderer.goBack();
                    }
                    break;
                }
            case 21:
                updateNameEntry();
                break;
            case 22:
                runOptions();
                break;
            case 23:
                drawStats();
                break;
            case 25:
                drawSelection(0);
                break;
            case 26:
                // The menu track is played again only when arriving from state 39.
                if (GameState.hasSound && GameState.selectedIndex == 39) {
                    Resources.playSound(0, 0, 1);
                    GameState.musicStarted = true;
                }
                openMenu(0);
                break;
            case 27:
                runPurchaseScreen();
                break;
            case 29:
                handleMenuInput();
                break;
            case 30:
                drawTravelScreen();
                break;
            case 31:
                drawResultScreen();
                break;
            case 33:
                drawStageSelect();
                break;
            case 34:
                if (ScreenRenderer.updateConfirm(2)) {
                    // Only "yes" (selection 0) clears and saves progress and shows the
                    // confirmation (35). Any other answer returns to the options.
                    if (GameState.pageOrder[2] == 0) {
                        GameState.resetProgress();
                        GameState.saveState();
                        GameState.clearKeys();
                        GameState.setState(35);
                        break;
                    }
                    GameState.setState(18);
                }
                break;
            case 35:
                {
                    if (GameState.busy || GameState.inactive) {
                        ScreenRenderer.beginOffscreen();
                        GameLoop.setClipRect(0, 0, 240, 320);
                        ScreenRenderer.drawBaseScreen(false, false);
                        ScreenRenderer.drawBackdrop();
                        GameState.drawTitleBar(Layout.titleBarX, Layout.titleBarY);
                        showMessage(-1, 1, 0);
                        ScreenRenderer.endOffscreen();
                        ScreenRenderer.flushOffscreen();
                    }
                    GameState.graphics.setColor(1399159);
                    GameState.graphics.fillRect(Layout.soundPanelX, Layout.menuPanelY, Layout.soundPanelW,
                            Layout.menuPanelH);
                    GameState.menuSprites[1].setPalette(1);
                    GameState.drawTextBlock(Resources.getString(380), 1, Layout.deleteTextX, 160, 3);
                    if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1 && GameState.keyState[6] != 1) {
                        break;
                    }
                    GameState.setState(18);
                    if (GameState.hasSound) {
                        GameState.tryLockSlot(16, 0, 1);
                    }
                    break;
                }
            case 36:
                runCredits();
                break;
            case 37:
                if (GameState.inactive) {
                    GameState.victoryMusicStarted = false;
                    GameState.musicStarted = false;
                }
                // The victory jingle (22) plays once when the screen is entered. Sounds of lower
                // priority, other than the jingle itself, are stopped first.
                if (!GameState.musicStarted && !GameState.victoryMusicStarted) {
                    if (Resources.isPlaying(0)
                            && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[22]
                            && Resources.currentSounds[0] != 22) {
                        Resources.stopSound(0);
                    }
                    if (!Resources.isPlaying(0) && GameState.hasSound) {
                        Resources.playSound(22, 0, 1);
                        GameState.victoryMusicStarted = true;
                    }
                } else if (GameState.victoryMusicStarted && !Resources.isPlaying(0)) {
                    if (GameState.hasSound) {
                        Resources.playSound(0, 0, 1);
                        GameState.musicStarted = true;
                    } else if (GameState.musicOn) {
                        Resources.playSound(0, 0, -1);
                        GameState.musicStarted = true;
                    }
                }
                updateFinishScreen();
                break;
            case 38:
                runHighScores();
                break;
            case 39:
                drawPages();
                break;
            case 40:
                // State 40 sets up a random quick race. currentSide[1] stores the cup,
                // currentSide[2] the race, and currentSide[7] the race's objective type, read from
                // gridOffsets column 7 + race.
                GameState.useCursor = true;
                GameState.optionCount = 0;
                GameState.cursorX3 = GameState.pickRandomCup();
                GameState.currentSide[1] = (byte) GameState.cursorX3;
                GameState.cursorY2 = GameState.pickRandomRace();
                GameState.currentSide[7] = (byte) GameState.gridOffsets[GameState.cursorX3][7 + GameState.cursorY2];
                GameState.currentSide[2] = (byte) GameState.cursorY2;
                // A race status of 1 is raised to 2 when the race is picked. Other statuses are
                // left unchanged.
                if (GameState.rowCodes[GameState.cursorX3][GameState.cursorY2] == 1) {
                    GameState.rowCodes[GameState.cursorX3][GameState.cursorY2] = 2;
                }
                if (GameState.nameText == null || GameState.nameText.trim().equals("")) {
                    GameState.nameText = GameState.userType;
                }
                // An objective type of 5 leads to confirm screen 1 instead of 0.
                if (GameState.gridOffsets[GameState.cursorX3][7 + GameState.cursorY2] == 5) {
                    ScreenRenderer.showConfirm(1);
                    break;
                }
                ScreenRenderer.showConfirm(0);
                break;
            case 41:
                // Race setup. The track index i2 and race index i3 come from gridOffsets for quick
                // races, and from currentSide otherwise. The tutorial always uses track 4, race 5.
                // Any exception during setup is ignored, and the transition to state 42 still
                // starts.
                try {
                    int i2 = GameState.useCursor ? GameState.gridOffsets[GameState.cursorX3][2 + GameState.cursorY2]
                            : (int) GameState.currentSide[6];
                    int i3 = GameState.useCursor ? GameState.gridOffsets[GameState.cursorX3][7 + GameState.cursorY2]
                            : (int) GameState.currentSide[7];
                    if (GameState.tutorialMode) {
                        i2 = 4;
                        i3 = 5;
                    }
                    // Arcade mode (1) reads the track and race from currentSide[1] and [2] instead
                    // of [6] and [7].
                    if (GameState.gameMode == 1) {
                        i2 = GameState.useCursor ? GameState.gridOffsets[GameState.cursorX3][2 + GameState.cursorY2]
                                : (int) GameState.currentSide[1];
                        i3 = GameState.useCursor ? GameState.gridOffsets[GameState.cursorX3][7 + GameState.cursorY2]
                                : (int) GameState.currentSide[2];
                    }
                    // The menu track (0) is stopped before the race loads, so currentSide[5] can
                    // start the race music later.
                    if (Resources.currentSounds[0] == 0 && Resources.isPlaying(0) && GameState.musicOn) {
                        Resources.stopSound(0);
                    }
                    // currentSide[5] and [8] are the race's two sound ids: the music played when
                    // music is on, and the track used when only effects are on (see states 49 and
                    // 59). Career and arcade read them from different columns of their track
                    // tables.
                    if (GameState.gameMode == 0) {
                        GameState.currentSide[5] = (byte) GameState.itemTable[i2][11];
                        GameState.currentSide[8] = (byte) GameState.itemTable[i2][13];
                    } else if (GameState.gameMode == 1 || GameState.tutorialMode) {
                        GameState.currentSide[5] = (byte) GameState.boardLayout[i2][14];
                        GameState.currentSide[8] = (byte) GameState.boardLayout[i2][16];
                    }
                    GameState.phase = GameState.waveValues[i2][i3][0];
                    GameState.raceTargets[0] = GameState.waveValues[i2][i3][6];
                    GameState.raceTargets[1] = GameState.waveValues[i2][i3][7];
                    GameState.raceTargets[2] = GameState.waveValues[i2][i3][8];
                    GameState.maxDepth = GameState.waveValues[i2][i3][9];
                    int i4 = 0;
                    // The hint pages are always the eight text ids 25 to 32. State 48 pages
                    // through this array.
                    GameState.hintTextIds = new byte[8];
                    for (byte b = 25; b <= 32; b++) {
                        GameState.hintTextIds[i4] = b;
                        i4++;
                    }
                    GameState.trackVariant = GameState.waveValues[i2][i3][5];
                    ScreenRenderer.loadTrackAssets();
                    if (GameState.gameMode == 0) {
                        GameState.setupCareerRace();
                    }
                    ScreenRenderer.updateLoading();
                    GameState.loadProgress = 0;
                } catch (Exception e1) {}
                GameState.changeState(13, 42);
                break;
            case 42:
                if (GameState.busy) {
                    ScreenRenderer.updateLoading();
                }
                // Sub-step 0 waits until loadProgress is 0. It then redraws the loading screen
                // once and moves on to polling isRaceReady.
                if (GameState.alertState == 0) {
                    if (GameState.loadProgress == 0) {
                        ScreenRenderer.updateLoading();
                        GameState.alertState++;
                        GameState.loadProgress = 0;
                    }
                    break;
                }
                ScreenRenderer.drawLoadingBar(Layout.loadingBarX, Layout.loadingBarY, GameState.loadStep, 28);
                if (GameLoop.loadStageStep()) {
                    if (GameState.tutorialMode) {
                        GameState.setState(59);
                        break;
                    }
                    GameState.setState(52);
                }
                break;
            case 43:
                if (GameState.busy) {
                    ScreenRenderer.updateLoading();
                }
                ScreenRenderer.updateLoading();
                // Outside the tutorial, unloading waits on sub-step 1, and the sub-step only
                // advances once channel 0 is quiet. A sound still playing therefore holds this
                // state. The tutorial unloads at once.
                if (GameState.alertState != 1 && !GameState.tutorialMode) {
                    if (!Resources.isPlaying(0)) {
                        GameState.alertState++;
                    }
                    break;
                }
                GameLoop.unloadLevel();
                GameState.hintTextIds = null;
                if (GameState.gameMode == 0) {
                    // In career mode, a race left before it finished returns to the main menu with
                    // the menu cursor reset. The tutorial flags are cleared too.
                    if (!GameState.legacyDevice) {
                        if (GameState.tutorialMode) {
                            GameState.tutorialMode = false;
                            GameState.frameActive = false;
                            if (GameState.tutorialFromOptions) {
                                GameState.tutorialFromOptions = false;
                            }
                        }
                        GameState.changeState(12, 16);
                        GameState.activeIndex = 0;
                        GameState.currentMenu = 0;
                        GameState.menuStack[0] = 0;
                        break;
                    }
                    // A tutorial that ran to its end goes back to the options (22) when it was
                    // started there. Otherwise it returns to the help menu (58).
                    if (GameState.tutorialMode) {
                        GameState.tutorialMode = false;
                        if (GameState.tutorialFromOptions) {
                            GameState.tutorialFromOptions = false;
                            GameState.changeState(12, 22);
                            break;
                        }
                        GameState.frameActive = false;
                        GameState.changeState(12, 58);
                        GameState.activeIndex = 1;
                        GameState.currentMenu = GameState.menuStack[GameState.activeIndex];
                        break;
                    }
                    // A won career race shows the finish screen (37). A lost one returns to the
                    // career menu (25).
                    if (GameState.hasBonus) {
                        GameState.changeState(12, 37);
                        break;
                    }
                    GameState.changeState(12, 25);
                    break;
                }
                // In arcade mode a win leads to state 36 with menu cursor 27 preset. A loss goes
                // back to the main menu.
                if (GameState.gameMode == 1) {
                    if (GameState.hasBonus) {
                        GameState.changeState(12, 36);
                        GameState.activeIndex = 1;
                        GameState.currentMenu = 27;
                        break;
                    }
                    GameState.changeState(12, 16);
                    GameState.activeIndex = 0;
                    GameState.currentMenu = 0;
                    GameState.menuStack[0] = 0;
                }
                break;
            case 44:
                {
                    // State 44 resumes from pause. Another interruption here goes straight back to
                    // the pause screen.
                    if (GameState.busy) {
                        GameState.setState(45);
                        GameState.resetTimer();
                        break;
                    }
                    // Within the first two seconds of the finish (finishTimer from 1 to 8191), the
                    // win (28) or lose (2) jingle is prefetched and then played again instead of
                    // the race music.
                    if (GameState.finishTimer > 0L && GameState.finishTimer < 8192L) {
                        Resources.prefetchSound(GameState.hasBonus ? 28 : 2, 0);
                    }
                    boolean z = true;
                    if (Resources.isPlaying(0)) {
                        Resources.stopSound(0);
                    }
                    if (!Resources.isPlaying(0) && GameState.hasSound) {
                        if (GameState.finishTimer > 0L && GameState.finishTimer < 8192L) {
                            if (GameState.musicOn) {
                                z = Resources.playSound(GameState.hasBonus ? 28 : 2, 0, 1);
                            }
                        } else if (!GameState.legacyDevice && (GameState.focusIndex == 49 || GameState.focusIndex == 50)
                                && GameState.musicOn) {
                            z = Resources.playSound(GameState.currentSide[5], 0, 0);
                        }
                    }
                    // The race resumes only once the sound start has succeeded. z starts true, so
                    // when nothing needs playing the resume happens at once. A failed playSound
                    // keeps this state, and it tries again next frame.
                    if (z) {
                        GameState.setState(GameState.focusIndex);
                        GameState.resetTimer();
                    }
                    break;
                }
            case 45:
                GameState.musicStarted = false;
                // The pause screen silences channel 0 except for menu sounds 14, 15 and 16, so its
                // own navigation sounds are not cut off.
                if (Resources.isPlaying(0) && Resources.currentSounds[0] != 16 && Resources.currentSounds[0] != 14
                        && Resources.currentSounds[0] != 15) {
                    Resources.stopSound(0);
                }
                runGameOver();
                break;
            case 46:
                {
                    int i2;
                    // compactLayout holds only when the chosen pause item is text id 12 and
                    // more-games is on. In that case the dialog's second option is labelled 11
                    // instead of 24, and it opens the URL.
                    GameState.compactLayout = (i2 = GameState.pressedKeys[GameState.pageOrder[0]]) == 12
                            && GameState.errorText.indexOf("ON") != -1;
                    if (GameState.dirty || GameState.busy) {
                        GameState.graphics.setColor(145510);
                        GameLoop.setClipRect(0, 0, 240, 320);
                        GameState.fillRect(0, 0, 240, 320);
                        // A redraw defaults the highlight to the second option (1), not the first.
                        GameState.pageOrder[1] = 1;
                        GameState.dirtyFlags[1] = true;
                        GameState.dirty = false;
                    }
                    if (GameState.dirtyFlags[1]) {
                        GameState.graphics.setColor(294843);
                        GameState.fillRect(0, Layout.dialogBandY, 240, Layout.dialogBandH);
                        GameState.graphics.setColor(8974079);
                        GameState.graphics.drawRoundRect(Layout.dialogBoxX, Layout.dialogBoxY, Layout.dialogBoxW,
                                Layout.dialogBoxH, 6, 6);
                        if (GameState.compactLayout) {
                            showMessage(2, 1, 0);
                        } else {
                            showMessage(-1, 1, 0);
                        }
                        GameState.menuSprites[0].setPalette(1);
                        GameState.drawImageLabel(i2, 0, Layout.dialogCenterX, Layout.dialogTitleY, 3, false);
                        GameState.menuSprites[1].setPalette(1);
                        GameState.drawImageLabel(22, 1, Layout.dialogCenterX, Layout.dialogMessageY, 3, false);
                        for (int i3 = 0; i3 < 2; i3++) {
                            if (i3 == GameState.pageOrder[1]) {
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRect(Layout.dialogBoxX + 1,
                                        Layout.dialogOptionY + i3 * Layout.dialogOptionSpacing
                                                + Layout.dialogHighlightOffset,
                                        Layout.dialogBoxW, Layout.highlightRowHeight);
                                GameState.menuSprites[1].setPalette(0);
                            } else {
                                GameState.menuSprites[1].setPalette(1);
                            }
                            if (GameState.compactLayout) {
                                if (i3 == 1) {
                                    GameState.menuSprites[1].setPalette(0);
                                }
                                GameState.drawImageLabel(i3 == 0 ? 23 : 11, 1, 120,
                                        Layout.dialogOptionY + i3 * Layout.dialogOptionSpacing, 3, false);
                            } else {
                                GameState.drawImageLabel(i3 == 0 ? 23 : 24, 1, 120,
                                        Layout.dialogOptionY + i3 * Layout.dialogOptionSpacing, 3, false);
                            }
                        }
                        GameState.dirtyFlags[1] = false;
                    }
                    // The menu sound is played on entry only when channel 0 is idle and its state
                    // is neither 2 nor 0.
                    if (GameState.inactive) {
                        GameState.soundPending = true;
                        if (!Resources.isPlaying(0) && Resources.soundStates[0] != 2 && Resources.soundStates[0] != 0) {
                            GameState.menuSoundPending = true;
                        }
                        if (GameState.hasSound && GameState.menuSoundPending) {
                            GameState.tryLockSlot(24, 0, 1);
                            GameState.soundPending = false;
                            GameState.menuSoundPending = false;
                        }
                    }
                    // Soft keys are hidden only while the third pause item (index 2) is active and
                    // the second option is highlighted.
                    if (GameState.pageOrder[0] == 2 && GameState.pageOrder[1] != 0) {
                        GameState.softKeysVisible = false;
                    } else {
                        GameState.softKeysVisible = true;
                    }
                    if (GameState.checkHit(1, 2, 11, 12, true)) {
                        GameState.softKeysVisible = true;
                        if (GameState.pageOrder[1] == 1) {
                            if (GameState.compactLayout) {
                                try {
                                    ((MIDlet) GloftASP6.app).platformRequest(GameState.infoText);
                                } catch (Exception e1) {}
                            } else {
                                GameState.setState(45);
                            }
                            if (GameState.hasSound) {
                                GameState.tryLockSlot(15, 0, 1);
                            }
                        } else {
                            GameState.hasBonus = false;
                            GameState.legacyDevice = false;
                            GameState.headerFormat.damage = 0;
                            // With the support menu active, the menu list has one more entry, so
                            // the same actions sit one index further on. Without support,
                            // pageOrder[0] + 1 equal to 4, 5 and 2 gives indexes 3, 4 and 1.
                            // With support, the indexes are 4, 5 and 2. The actions are: quit the
                            // race (43), go to boot (0), or restart (52, or 59 in the tutorial).
                            if (!GameState.supportEnabled) {
                                if (GameState.pageOrder[0] + 1 == 4) {
                                    GameState.setState(43);
                                } else if (GameState.pageOrder[0] + 1 == 5) {
                                    GameState.setState(0);
                                } else if (GameState.pageOrder[0] + 1 == 2) {
                                    ScreenRenderer.prepareRace();
                                    if (GameState.tutorialMode) {
                                        GameState.setState(59);
                                    } else {
                                        GameState.setState(52);
                                    }
                                }
                            } else if (GameState.pageOrder[0] == 4) {
                                GameState.setState(43);
                            } else if (GameState.pageOrder[0] == 5) {
                                GameState.setState(0);
                            } else if (GameState.pageOrder[0] == 2) {
                                ScreenRenderer.prepareRace();
                                if (GameState.tutorialMode) {
                                    GameState.setState(59);
                                } else {
                                    GameState.setState(52);
                                }
                            }
                        }
                    }
                    if (GameState.keyState[19] == 1 && GameState.compactLayout) {
                        GameState.setState(45);
                    }
                    break;
                }
            case 47:
                // The lose jingle plays once on entry, and only when both sound and music are on.
                if (GameState.inactive && GameState.hasSound && GameState.musicOn) {
                    GameState.tryLockSlot(2, 0, 1);
                }
                if (GameState.busy || GameState.dirty) {
                    GameState.graphics.setColor(GameState.backgroundColor);
                    GameLoop.resetClip();
                    GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.raceViewHeight);
                    GameState.renderRoad();
                    GameLoop.drawHud();
                    GameState.pageOrder[1] = 0;
                    GameState.dirtyFlags[1] = true;
                    GameState.dirty = false;
                }
                if (GameState.dirtyFlags[1]) {
                    GameState.graphics.setColor(8991361);
                    // The dark band grows upward by 38 px scaled to the screen, to make room for
                    // the objective line above the dialog.
                    GameState.fillRect(0, Layout.dialogBandY - (int) (Layout.scale * 38.0F), 240,
                            Layout.dialogBandH + (int) (Layout.scale * 38.0F));
                    GameState.graphics.setColor(294843);
                    GameState.graphics.fillRoundRect(Layout.dialogBoxX, Layout.dialogBoxY, Layout.dialogBoxW + 1,
                            Layout.dialogBoxH + 1, 6, 6);
                    GameState.graphics.setColor(8974079);
                    GameState.graphics.drawRoundRect(Layout.dialogBoxX, Layout.dialogBoxY, Layout.dialogBoxW,
                            Layout.dialogBoxH, 6, 6);
                    GameState.graphics.setColor(GameState.backgroundColor);
                    GameState.fillRect(0, StatLabels.hudBottom, 240, 320 - StatLabels.hudBottom);
                    showMessage(-1, 1, 0);
                    GameState.menuSprites[1].setPalette(0);
                    GameState.drawImageLabel(74, 1, 120, UiConstants.raceDialogTitleY, 3, false);
                    GameState.menuSprites[0].setPalette(1);
                    // The objective line sits 1.75 font-1 rows below the dialog title: height * 7
                    // / 4. For example, a 16 px frame gives 28.
                    int i2 = GameState.menuSprites[1].getFrameHeight(0) * 7 >> 2;
                    // Each objective type fills its message with a different value: the rank shown
                    // 1-based, the collected count, the elimination round or the first target.
                    // Types 2, 3 and 5 use no value.
                    switch (GameState.currentSide[7]) {
                        case 0:
                            {
                                GameState.drawTextBlock(GameState.wrapText(Resources.format(
                                        Resources.getString(GameState.bonusTable[GameState.currentSide[7]][6]),
                                        String.valueOf(GameState.buttonFocus + 1)), 0, 240), 0, 120,
                                        UiConstants.raceDialogTitleY + i2, 3);
                                break;
                            }
                        case 1:
                            {
                                // The count uses the next string id (singular form) when at most
                                // one item was collected, and the plural one above that.
                                GameState.drawTextBlock(GameState.collected > 1
                                        ? GameState.wrapText(Resources.format(
                                                Resources.getString(GameState.bonusTable[GameState.currentSide[7]][6]),
                                                String.valueOf(GameState.collected)), 0, 240)
                                        : GameState.wrapText(Resources.format(
                                                Resources.getString(
                                                        GameState.bonusTable[GameState.currentSide[7]][6] + 1),
                                                String.valueOf(GameState.collected)), 0, 240),
                                        0, 120, UiConstants.raceDialogTitleY + i2, 3);
                                break;
                            }
                        case 2:
                            {
                                GameState.drawTextBlock(GameState.wrapText(Resources.format(
                                        Resources.getString(GameState.bonusTable[GameState.currentSide[7]][6]), ""),
                                        0, 240), 0, 120, UiConstants.raceDialogTitleY + i2, 3);
                                break;
                            }
                        case 3:
                            {
                                GameState.drawTextBlock(GameState.wrapText(Resources.format(
                                        Resources.getString(GameState.bonusTable[GameState.currentSide[7]][6]), ""),
                                        0, 240), 0, 120, UiConstants.raceDialogTitleY + i2, 3);
                                break;
                            }
                        case 4:
                            {
                                GameState.drawTextBlock(GameState.wrapText(Resources.format(
                                        Resources.getString(GameState.bonusTable[GameState.currentSide[7]][6]),
                                        String.valueOf(GameState.eliminationRound)), 0, 240), 0, 120,
                                        UiConstants.raceDialogTitleY + i2, 3);
                                break;
                            }
                        case 5:
                            {
                                GameState.drawTextBlock(GameState.wrapText(Resources.format(
                                        Resources.getString(GameState.bonusTable[GameState.currentSide[7]][6]), ""),
                                        0, 240), 0, 120, UiConstants.raceDialogTitleY + i2, 3);
                                break;
                            }
                        case 6:
                            {
                                GameState.drawTextBlock(GameState.wrapText(Resources.format(
                                        Resources.getString(GameState.bonusTable[GameState.currentSide[7]][6]),
                                        String.valueOf(GameState.raceTargets[0])), 0, 240), 0, 120,
                                        UiConstants.raceDialogTitleY + i2, 3);
                                break;
                            }
                        default:
                            break;
                    }
                    GameState.menuSprites[1].setPalette(1);
                    GameState.drawLabel(GameState.wrapText(Resources.getString(35), 1, 240), 1, Layout.dialogCenterX,
                            Layout.dialogMessageY, 3);
                    for (int i3 = 0; i3 < 2; i3++) {
                        if (i3 == GameState.pageOrder[1]) {
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRect(Layout.dialogBoxX + 1,
                                    Layout.dialogOptionY + i3 * Layout.dialogOptionSpacing + Layout.dialogHighlightOffset,
                                    Layout.dialogBoxW - 1, Layout.highlightRowHeight);
                            GameState.menuSprites[1].setPalette(0);
                        } else {
                            GameState.menuSprites[1].setPalette(1);
                        }
                        if (GameState.compactLayout) {
                            if (i3 == 1) {
                                GameState.menuSprites[1].setPalette(0);
                            }
                            GameState.drawImageLabel(i3 == 0 ? 23 : 11, 1, 120,
                                    Layout.dialogOptionY + i3 * Layout.dialogOptionSpacing, 3, false);
                        } else {
                            GameState.drawImageLabel(i3 == 0 ? 23 : 24, 1, 120,
                                    Layout.dialogOptionY + i3 * Layout.dialogOptionSpacing, 3, false);
                        }
                    }
                    GameState.dirtyFlags[1] = false;
                }
                // Soft keys stay visible only while "retry" (option 0) is highlighted.
                GameState.softKeysVisible = GameState.pageOrder[1] == 0;
                if (GameState.checkHit(1, 2, 11, 12, true)) {
                    GameState.softKeysVisible = true;
                    // Option 1 leaves the race through unloading (43). Option 0 sets up the same
                    // race again and restarts its countdown (52).
                    if (GameState.pageOrder[1] == 1) {
                        if (Resources.isPlaying(0)) {
                            Resources.stopSound(0);
                        }
                        GameState.setState(43);
                        break;
                    }
                    ScreenRenderer.prepareRace();
                    GameState.setState(52);
                }
                break;
            case 48:
                {
                    if (GameState.dirty || GameState.busy) {
                        if (GameState.inactive) {
                            GameState.pageOrder[1] = 0;
                        }
                        GameState.graphics.setColor(GameState.backgroundColor);
                        GameLoop.resetClip();
                        GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                        GameState.renderRoad();
                        if (GameState.tutorialMode) {
                            if (GameState.frameCount2 < 8) {
                                GameState.drawOverlay();
                            } else {
                                GameLoop.drawHud();
                            }
                        } else {
                            GameLoop.drawHud();
                        }
                        GameState.dirtyFlags[1] = true;
                        GameState.dirty = false;
                    }
                    if (GameState.dirtyFlags[1] || GameState.busy) {
                        // The hint text is wrapped before the panel is drawn, so hintTextIds must
                        // be set (state 41 fills it). The selection must also be in range 0 to 7.
                        String bs = GameState.wrapText(
                                Resources.getString(GameState.hintTextIds[GameState.pageOrder[1]]), 0,
                                Layout.hintTextWidth);
                        GameState.dirty = false;
                        GameLoop.setClipRect(0, 0, 240, 320);
                        GameState.graphics.setColor(0);
                        // The black strip under the panel depends on the view. In the crash view
                        // it is the crash bar at the bottom of the screen; otherwise it is
                        // everything below the HUD.
                        if (GameState.isPaused) {
                            GameState.fillRect(0, 320 - UiConstants.crashBarHeight, 240, UiConstants.crashBarHeight);
                        } else {
                            GameState.fillRect(0, StatLabels.hudBottom, 240, 320 - StatLabels.hudBottom);
                        }
                        GameState.drawPanel(Layout.hintPanelX, Layout.hintPanelY, Layout.hintPanelW,
                                Layout.hintPanelH + Layout.hintPanelExtra, Layout.hintPanelX + 10,
                                Layout.hintPanelY + 10, Layout.hintPanelW - 20, Layout.hintPanelH - 20, 0, 294843,
                                8974079);
                        GameState.graphics.setColor(GameState.textColor);
                        showMessage(2, -1, 0);
                        GameState.menuSprites[1].setPalette(1);
                        GameState.drawImageLabel(6, 1, 120, Layout.hintTitleY, 3, false);
                        GameState.menuSprites[0].setPalette(1);
                        GameState.drawLabel(bs, 0, 115, 160, 3);
                        GameState.dirtyFlags[1] = false;
                    }
                    // The arrow offset cycles through -3 to 2 with the animation tick. Its
                    // absolute value (0 to 3 px) makes the arrows bob outward.
                    int i2 = GameState.frameCount % 6 - 3;
                    int spriteHeight = GameState.sprites[44].getFrameHeight(7);
                    int spriteWidth = GameState.sprites[44].getFrameWidth(7);
                    int i3 = i2 > 0 ? i2 : -i2;
                    GameState.graphics.setColor(294843);
                    if (GameState.pageOrder[1] > 0) {
                        GameState.graphics.fillRect(Layout.hintArrowLeftX - (spriteWidth << 1),
                                Layout.hintArrowY - (spriteHeight >> 1), spriteWidth << 1, spriteHeight << 1);
                        GameState.sprites[44].drawFrame(GameState.graphics, 7, Layout.hintArrowLeftX - i3,
                                Layout.hintArrowY, 1);
                    }
                    if (GameState.pageOrder[1] < GameState.hintTextIds.length - 1) {
                        GameState.graphics.fillRect(Layout.hintArrowRightX, Layout.hintArrowY - (spriteHeight >> 1),
                                spriteWidth << 1, spriteHeight << 1);
                        GameState.sprites[44].drawFrame(GameState.graphics, 7, Layout.hintArrowRightX + i3,
                                Layout.hintArrowY, 0);
                    }
                    GameState.menuSprites[0].setPalette(1);
                    GameState.drawLabel(new StringBuffer().append(GameState.pageOrder[1] + 1).append("/")
                            .append(GameState.hintTextIds.length).toString(), 0, 120, Layout.hintPagerY, 17);
                    // A value below 0 in keyState is taken as a fresh press here, unlike the == 1
                    // checks elsewhere. The selection is kept within 0 to length-1 by these
                    // bounds.
                    if ((GameState.keyState[13] < 0 || GameState.keyState[5] < 0) && GameState.pageOrder[1] > 0) {
                        if (GameState.hasSound) {
                            GameState.tryLockSlot(14, 0, 1);
                        }
                        GameState.pageOrder[1]--;
                        GameState.dirtyFlags[1] = true;
                    }
                    if ((GameState.keyState[14] < 0 || GameState.keyState[7] < 0)
                            && GameState.pageOrder[1] < GameState.hintTextIds.length - 1) {
                        if (GameState.hasSound) {
                            GameState.tryLockSlot(14, 0, 1);
                        }
                        GameState.pageOrder[1]++;
                        GameState.dirtyFlags[1] = true;
                    }
                    if (GameState.keyState[19] == 1) {
                        if (Resources.isPlaying(0)
                                && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[15]) {
                            Resources.stopSound(0);
                        }
                        if (!Resources.isPlaying(0) && GameState.hasSound) {
                            Resources.playSound(15, 0, 1);
                        }
                        // selectedIndex is forced to 45 after closing, so state 18 draws its
                        // in-race layout on return.
                        GameState.closeHints();
                        GameState.selectedIndex = 45;
                    }
                    break;
                }
            case 49:
                {
                    // State 49 is the live race. The race music starts again whenever it has
                    // stopped and music is on.
                    if (GameState.musicOn && !Resources.isPlaying(0)) {
                        Resources.playSound(GameState.currentSide[5], 0, 0);
                    }
                    // Just after the countdown (previous state 52), the race audio is chosen:
                    // music when enabled, otherwise the effects track. The effects track is
                    // skipped when coming from the respawn fade (53).
                    if (GameState.inactive && GameState.selectedIndex == 52) {
                        GameState.soundPending = true;
                        if (GameState.sfxOn) {
                            if (Resources.currentSounds[0] != 13 && !Resources.isPlaying(0)
                                    && Resources.soundStates[0] != 2 && Resources.soundStates[0] != 0) {
                                GameState.engineSoundActive = false;
                                if (GameState.musicOn) {
                                    Resources.prefetchSound(GameState.currentSide[5], 0);
                                } else if (GameState.sfxOn) {
                                    Resources.prefetchSound(GameState.currentSide[8], 0);
                                }
                            }
                        } else {
                            GameState.engineSoundActive = false;
                            if (GameState.musicOn) {
                                Resources.prefetchSound(GameState.currentSide[5], 0);
                            }
                        }
                        if (!GameState.engineSoundActive) {
                            if (GameState.musicOn) {
                                Resources.playSound(GameState.currentSide[5], 0, 0);
                            } else if (GameState.sfxOn && GameState.selectedIndex != 53) {
                                Resources.playSound(GameState.currentSide[8], 0, 1);
                            }
                            GameState.soundPending = false;
                        }
                    }
                    GameState.graphics.setColor(GameState.backgroundColor);
                    GameLoop.resetClip();
                    GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.raceViewHeight);
                    // The finish rule depends on the race type. Types 2 and 6 end on time or on
                    // reaching target [2] in their stat. Type 1 ends on time or on collecting
                    // target [0]. Other types end past the lap limit, or for type 4 at elimination
                    // round 3.
                    if (GameState.phase != 2 && GameState.phase != 6) {
                        if (GameState.phase == 1) {
                            GameState.legacyDevice = GameState.distanceTravelled <= 0
                                    || GameState.collected >= GameState.raceTargets[0];
                        } else {
                            GameState.legacyDevice = GameState.headerFormat.lap > GameState.maxDepth
                                    || GameState.phase == 4 && GameState.eliminationRound == 3;
                        }
                    } else {
                        GameState.legacyDevice = GameState.distanceTravelled <= 0
                                || GameState.phase == 2 && GameState.raceStats[8] >= GameState.raceTargets[2]
                                || GameState.phase == 6 && GameState.raceStats[2] >= GameState.raceTargets[2];
                    }
                    // The race clock only runs while the race is live and the car's drive mode is
                    // not -1. Types 3, 4 and 5 count time up, and types 1, 2 and 6 count it down
                    // from their limit. The clock uses milliseconds, not tickDelta units.
                    if (!GameState.legacyDevice && GameState.headerFormat.raceState != -1) {
                        if (GameState.phase != 3 && GameState.phase != 4 && GameState.phase != 5) {
                            if (GameState.phase == 2 || GameState.phase == 6 || GameState.phase == 1) {
                                GameState.distanceTravelled -= GameState.frameDelta;
                            }
                        } else {
                            GameState.distanceTravelled += GameState.frameDelta;
                        }
                    }
                    if (GameState.nextSpawnTimer >= 0) {
                        GameState.nextSpawnTimer -= GameState.tickDelta;
                    }
                    // While the slow-motion timer runs, tickDelta is cut to a third for the rest
                    // of this frame. Every update below runs slower. When the timer ends, a full
                    // repaint is requested.
                    if (GameState.shakeTimer > 0) {
                        if ((GameState.shakeTimer -= GameState.tickDelta) > 0 && !GameState.legacyDevice) {
                            GameState.tickDelta /= 3;
                            GameState.isShaking = true;
                        } else {
                            GameState.shakeTimer = 0;
                            GameState.dirty = true;
                            GameState.isShaking = false;
                        }
                    }
                    GameState.updateRaceClock();
                    // When the combo window closes, the combo is scored against the first
                    // threshold not below comboValue, capped at the last entry. The difference is
                    // added, and the full threshold is added again when the bonus car is active.
                    if (GameState.comboTimer > 0 && (GameState.comboTimer -= GameState.tickDelta) <= 0) {
                        int i2 = 0;
                        boolean bonusActive = GameState.messageBox.active;
                        // The bounds check comes second here, so the array is read at index i2
                        // before the cap applies. i2 stops at length-1 at the latest.
                        for (; GameState.comboValue > GameState.comboThresholds[i2]
                                && i2 < GameState.comboThresholds.length - 1; i2++) {}
                        GameState.hudScore += GameState.comboThresholds[i2] - GameState.comboValue;
                        GameState.statistics[13] += GameState.comboThresholds[i2] - GameState.comboValue;
                        if (bonusActive) {
                            GameState.hudScore += GameState.comboThresholds[i2];
                            GameState.statistics[13] += GameState.comboThresholds[i2];
                        }
                        GameState.achievementFlags |= 0x40;
                        GameState.addScore(i2, bonusActive);
                        GameState.comboCount = 0;
                        GameState.comboValue = 0;
                    }
                    if (!GameState.isShaking && GameState.boostTimer > 0) {
                        GameState.boostTimer -= GameState.tickDelta;
                    }
                    if (GameState.horizonOffset > 0
                            && (GameState.horizonOffset -= StatLabels.shakeDecay * GameState.tickDelta >> 12) < 0) {
                        GameState.horizonOffset = 0;
                    }
                    // The cup and race indexes for the objective tables come from the quick-race
                    // picks or from currentSide, as in state 41.
                    int i2 = GameState.useCursor ? GameState.cursorX3 : (int) GameState.currentSide[1];
                    int i3 = GameState.useCursor ? GameState.cursorY2 : (int) GameState.currentSide[2];
                    if (GameState.gameMode == 0) {
                        // Career objectives compare a chosen race stat with a target. Stat 8 is
                        // divided by 1000 first. Stat 5 is scaled by 1609/1000 when imperial units
                        // are shown, for example 100 becomes 160. Stat 6 is a "lower is better"
                        // stat, checked only once the race has finished.
                        int i4 = GameState.raceStats[GameState.levelData[i2][i3][0]];
                        if (GameState.levelData[i2][i3][0] == 8) {
                            i4 /= 1000;
                        }
                        if (GameState.levelData[i2][i3][0] == 5 && !GameState.useMetric) {
                            i4 = i4 * 1609 / 1000;
                        }
                        if (GameState.levelData[i2][i3][0] != 6) {
                            if (i4 >= GameState.levelData[i2][i3][2] && GameState.dataBuffer[0] == -1) {
                                GameState.dataBuffer[0] = 1;
                                // The bonus score is given only when this objective was never
                                // recorded before (record -1). Replays earn no second bonus.
                                if (GameState.bonusFlags[i2][i3][0] == -1) {
                                    GameState.addScore(1111, false);
                                }
                            }
                        } else if (i4 <= GameState.levelData[i2][i3][2] && GameState.legacyDevice
                                && GameState.dataBuffer[0] == -1) {
                            GameState.dataBuffer[0] = 1;
                            if (GameState.bonusFlags[i2][i3][0] == -1) {
                                GameState.addScore(1111, false);
                            }
                        }
                        int i5 = GameState.raceStats[GameState.levelData[i2][i3][1]];
                        if (GameState.levelData[i2][i3][1] == 8) {
                            i5 /= 1000;
                        }
                        if (GameState.levelData[i2][i3][1] == 5 && !GameState.useMetric) {
                            i5 = i5 * 1609 / 1000;
                        }
                        if (GameState.levelData[i2][i3][1] != 6) {
                            if (i5 >= GameState.levelData[i2][i3][3] && GameState.dataBuffer[1] == -1) {
                                GameState.dataBuffer[1] = 1;
                                if (GameState.bonusFlags[i2][i3][1] == -1) {
                                    GameState.addScore(2222, false);
                                }
                            }
                        } else if (i5 <= GameState.levelData[i2][i3][3] && GameState.legacyDevice
                                && GameState.dataBuffer[1] == -1) {
                            GameState.dataBuffer[1] = 1;
                            if (GameState.bonusFlags[i2][i3][1] == -1) {
                                GameState.addScore(2222, false);
                            }
                        }
                    }
                    GameLoop.updatePlayer(GameState.tickDelta);
                    GameLoop.updateOpponents(GameState.tickDelta);
                    randomizeTable();
                    // At the finish, all three nitro gauges snap to the real level.
                    if (GameState.legacyDevice) {
                        GameState.currentOffset = GameState.scrollLimit;
                        GameState.sliderMax = GameState.scrollLimit;
                        GameState.sliderTarget = GameState.scrollLimit;
                    } else if (!GameState.isShaking && Format.nitroDuration <= 0) {
                        // A full gauge (4096) plays its sound once. The flag is cleared again when
                        // the level drops below full, so the sound can play on the next fill.
                        if (GameState.scrollLimit == 4096 && !GameState.nitroFullPlayed) {
                            if (Resources.isPlaying(0)
                                    && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[30]) {
                                Resources.stopSound(0);
                            }
                            if (!Resources.isPlaying(0)) {
                                if (GameState.hasSound) {
                                    Resources.playSound(30, 0, 1);
                                }
                                GameState.nitroFullPlayed = true;
                            }
                        } else if (GameState.scrollLimit < 4096) {
                            GameState.nitroFullPlayed = false;
                        }
                        if (GameState.headerFormat.raceState == 0) {
                            GameState.scrollLimit = GameState.sliderTarget;
                        }
                        if (GameState.currentOffset != GameState.scrollLimit) {
                            GameState.currentOffset = GameState.scrollLimit;
                        } else {
                            GameState.sliderMax = GameState.currentOffset;
                        }
                        GameState.sliderTarget = GameState.currentOffset;
                    } else {
                        GameState.currentOffset = GameState.scrollLimit;
                        if (GameState.headerFormat.raceState == 0) {
                            GameState.scrollLimit = GameState.sliderTarget;
                        }
                        // In slow motion, sliderMax moves toward the display value in proportion
                        // to the frame time over the remaining slow-motion time, so it arrives as
                        // slow motion ends. It is clamped so it never passes the display value.
                        if (GameState.isShaking) {
                            int i4;
                            if ((i4 = GameState.currentOffset - GameState.sliderMax) > 0) {
                                GameState.sliderMax += GameState.tickDelta * i4 / GameState.shakeTimer;
                            }
                            if (GameState.sliderMax > GameState.currentOffset) {
                                GameState.sliderMax = GameState.currentOffset;
                            }
                        } else {
                            GameState.sliderMax = GameState.currentOffset;
                        }
                        // While nitro is burning, sliderTarget drains to the display value over
                        // the nitro duration. The rate is the gap per second of duration, for
                        // example a gap of 2048 over a duration of 8192 gives 1024 per second.
                        if (Format.nitroDuration > 0) {
                            int i4;
                            if ((i4 = GameState.sliderTarget - GameState.currentOffset) > 0) {
                                int i5 = (i4 << 12) / Format.nitroDuration;
                                GameState.sliderTarget -= i5 * GameState.tickDelta >> 12;
                            }
                            if (GameState.sliderTarget < GameState.currentOffset) {
                                GameState.sliderTarget = GameState.currentOffset;
                            }
                        } else if (GameState.headerFormat.raceState != 0) {
                            GameState.sliderTarget = GameState.currentOffset;
                        }
                    }
                    GameState.renderRoad();
                    GameLoop.drawHud();
                    // The camera blends toward the preset for the current drive mode over 6144
                    // units (1.5 s). Each value is the preset plus the remaining share of the old
                    // offset, timer/6144, so at timer 3072 half the offset is left.
                    if (GameState.fadeTimer > 0) {
                        if ((GameState.fadeTimer -= GameState.tickDelta) < 0) {
                            GameState.fadeTimer = 0;
                        }
                        int i4;
                        GameState.cameraDistance = (i4 = GameState.targetPanX[GameState.headerFormat.raceState])
                                + (GameState.cameraDistance - i4) * GameState.fadeTimer / 6144;
                        int i5;
                        GameState.cameraHeight = (i5 = GameState.targetPanY[GameState.headerFormat.raceState])
                                + (GameState.cameraHeight - i5) * GameState.fadeTimer / 6144;
                        int i6;
                        GameState.cameraPitch = (i6 = GameState.targetTilt[GameState.headerFormat.raceState])
                                + (GameState.cameraPitch - i6) * GameState.fadeTimer / 6144;
                    }
                    if (GameState.legacyDevice) {
                        GameState.hasBonus = false;
                        // The win rule depends on the race type. Type 5 needs first place, type 1
                        // needs target [2] collected, and type 0 a top-3 rank. Type 4 needs fewer
                        // than 3 eliminations, and that round becomes the rank. Types 2, 3 and 6
                        // need rank below 3.
                        if (GameState.phase == 5) {
                            GameState.hasBonus = GameState.buttonFocus == 0;
                        } else if (GameState.phase == 1) {
                            GameState.hasBonus = GameState.collected >= GameState.raceTargets[2];
                        } else if (GameState.phase == 0) {
                            GameState.hasBonus = GameState.buttonFocus <= 2;
                        } else if (GameState.phase == 4) {
                            if (GameState.hasBonus = GameState.eliminationRound < 3) {
                                GameState.buttonFocus = GameState.eliminationRound;
                            }
                        } else if (GameState.phase == 3) {
                            GameState.lapRecordTime = 0L;
                            GameState.hasBonus = GameState.buttonFocus < 3;
                        } else if (GameState.phase == 2 || GameState.phase == 6) {
                            GameState.hasBonus = GameState.buttonFocus < 3;
                        }
                        GameLoop.resetClip();
                        // Objective results are copied to the saved records only on a career win,
                        // and only into slots still unset (-1).
                        if (GameState.hasBonus && GameState.gameMode != 1) {
                            if (GameState.bonusFlags[i2][i3][0] == -1) {
                                GameState.bonusFlags[i2][i3][0] = GameState.dataBuffer[0];
                            }
                            if (GameState.bonusFlags[i2][i3][1] == -1) {
                                GameState.bonusFlags[i2][i3][1] = GameState.dataBuffer[1];
                            }
                        }
                        // The finish sequence starts only once the car has stopped. The first
                        // stopped frame (finishTimer 0) plays the finish sound. After two seconds
                        // (8192), a win goes to the results (54) and a loss to the retry dialog
                        // (47).
                        if (GameState.headerFormat.speed == 0) {
                            if (GameState.finishTimer == 0L && GameState.sfxOn) {
                                Resources.playSound(28, 0, 1);
                            }
                            if (!Resources.isPlaying(0) && GameState.finishTimer > 8192L
                                    || GameState.finishTimer > 8192L) {
                                if (GameState.hasBonus) {
                                    GameState.resultsSaved = false;
                                    GameState.setState(54);
                                    break;
                                }
                                GameState.setState(47);
                                break;
                            }
                            GameState.finishTimer += (long) GameState.tickDelta;
                        }
                    }
                    GameState.dirty = false;
                    if ((GameState.frameCount & 7) == 0) {}
                    break;
                }
            case 50:
                GameLoop.updateRespawn();
                GameState.graphics.setColor(GameState.backgroundColor);
                GameLoop.resetClip();
                GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                GameState.renderRoad();
                GameLoop.drawHud();
                // When the respawn timer runs out, the crash is cleared and the respawn fade (53)
                // starts, which then returns to the race (49). In elimination races (type 4) a
                // crash costs a round instead of resetting the checkpoint.
                if ((GameState.respawnTimer -= GameState.tickDelta) <= 0) {
                    GameState.keyState[15] = 0;
                    if (GameState.phase != 4) {
                        GameState.checkpointIndex = 0;
                    } else {
                        GameState.eliminationRound++;
                    }
                    Format.resetCarState();
                    Format.resetParticles();
                    GameState.labelFormat.active = false;
                    GameState.isPaused = false;
                    GameState.fadeStep = 819;
                    GameState.changeState(53, 49);
                    int penalty;
                    // The crash costs a quarter of the score when currentSide[4] is 0, and half
                    // otherwise. For example, a score of 1000 loses 250 or 500.
                    if (GameState.currentSide[4] == 0) {
                        penalty = GameState.hudScore / 4;
                    } else {
                        penalty = GameState.hudScore / 2;
                    }
                    GameState.addScore(-penalty, GameState.messageBox.active);
                    GameState.hudScore -= penalty;
                    GameState.statistics[14] -= penalty;
                    GameState.statistics[15]++;
                }
                break;
            case 52:
                {
                    GameState.musicStarted = false;
                    if (GameState.inactive && (GameState.hasSound || GameState.sfxOn)) {
                        Resources.prefetchSound(13, 0);
                    }
                    GameState.graphics.setColor(GameState.backgroundColor);
                    GameLoop.resetClip();
                    GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.raceViewHeight);
                    // State 52 is the start countdown. The HUD shows only from step 5, and the
                    // countdown timer runs only from step 3.
                    if (GameState.countdownStep >= 5) {
                        GameLoop.drawHud();
                    }
                    if (GameState.countdownStep >= 3) {
                        GameState.countdownTimer += GameState.tickDelta;
                    }
                    Format.updateCountdown(GameState.tickDelta);
                    int i2 = -1;
                    GameState.nextSpawnTimer = 0;
                    int raceType = GameState.phase;
                    GameState.headerFormat.throttle = 200;
                    // In these race types the car is held still during steps 5 to 7, so the player
                    // can rev but cannot roll forward.
                    if ((GameState.phase == 2 || GameState.phase == 3 || GameState.phase == 6
                            || GameState.phase == 1) && GameState.countdownStep > 4 && GameState.countdownStep <= 7) {
                        GameState.headerFormat.speed = 0;
                    }
                    countdown: {
                        switch (GameState.countdownStep) {
                            case 0:
                                GameState.nextSpawnTimer = 0;
                                GameState.countdownStep++;
                                GameState.fovScale = 1024;
                                break countdown;
                            case 1:
                                GameState.countdownMusicStarted = false;
                                GameState.countdownStep++;
                                break countdown;
                            case 2:
                                GameState.countdownStep++;
                                GameState.countdownTimer = 0;
                                break countdown;
                            case 3:
                                {
                                    GameState.cameraDistance = StatLabels.baseCameraDistance;
                                    int i3;
                                    // Step 3 eases the camera in over 1.5 s. t goes from 0 to
                                    // 4096, and (1 - t)² scales an extra 300 on top of the base
                                    // distance. For example, at countdownTimer 3072, t is 2048,
                                    // the squared term is 1024, and 75 is added.
                                    if ((i3 = (GameState.countdownTimer << 12) / 6144) > 4096) {
                                        i3 = 4096;
                                    }
                                    int i4;
                                    int i5 = (i4 = 4096 - i3) * i4 >> 12;
                                    if ((GameState.cameraDistance += i5 * 300 >> 12) < StatLabels.baseCameraDistance) {
                                        GameState.cameraDistance = StatLabels.baseCameraDistance;
                                    }
                                    if (GameState.headerFormat.raceState != -1) {
                                        GameState.headerFormat.raceState = 0;
                                    }
                                    if (GameState.countdownTimer > 6144) {
                                        // When currentSide[4] is 1, the nitro gauge starts full
                                        // once the intro ends.
                                        if (GameState.currentSide[4] == 1) {
                                            GameState.sliderMax = 4096;
                                            GameState.scrollLimit = 4096;
                                        }
                                        GameState.countdownTimer = 0;
                                        GameState.countdownStep++;
                                    }
                                    break countdown;
                                }
                            case 4:
                                GameState.cameraDistance = StatLabels.baseCameraDistance;
                                // A car with drive mode -1 waits until it reaches the
                                // second-to-last segment. Otherwise the step ends after 2457
                                // units, about 0.6 s.
                                if (GameState.headerFormat.raceState == -1
                                        && GameState.headerFormat.segment == GameState.baseValue - 2) {
                                    GameState.countdownTimer = 0;
                                    GameState.headerFormat.speed = 0;
                                    GameState.countdownStep++;
                                    break countdown;
                                }
                                if (GameState.headerFormat.raceState != -1 && GameState.countdownTimer > 2457) {
                                    GameState.countdownTimer = 0;
                                    GameState.countdownStep++;
                                }
                                break countdown;
                            case 5:
                                GameState.cameraDistance = StatLabels.baseCameraDistance;
                                if (GameState.currentSide[4] == 1) {
                                    if (GameState.launchTimer > 4096) {
                                        if (Resources.isPlaying(0) && Resources.currentSounds[0] != 13) {
                                            Resources.stopSound(0);
                                        }
                                        if (GameState.hasSound && GameState.musicOn && !Resources.isPlaying(0)
                                                && !GameState.countdownMusicStarted) {
                                            GameState.countdownMusicStarted = true;
                                            Resources.playSound(13, 0, 1);
                                        }
                                    }
                                } else {
                                    if (Resources.isPlaying(0) && Resources.currentSounds[0] != 13) {
                                        Resources.stopSound(0);
                                    }
                                    if (GameState.hasSound && GameState.musicOn && !Resources.isPlaying(0)
                                            && !GameState.countdownMusicStarted) {
                                        GameState.countdownMusicStarted = true;
                                        Resources.playSound(13, 0, 1);
                                    }
                                }
                                // The frame number shown here (12, 13, 14) picks the countdown
                                // sprite frame for each step. -1 hides the sprite.
                                i2 = 12;
                                // When currentSide[4] is 1, the countdown pauses until launchTimer
                                // reaches 4096. The timer is held at 0, and the nitro display
                                // fills at half the frame rate.
                                if (GameState.currentSide[4] == 1 && GameState.launchTimer < 4096) {
                                    i2 = -1;
                                    GameState.countdownTimer = 0;
                                    if (GameState.currentOffset < GameState.sliderMax) {
                                        GameState.countdownTimer = 0;
                                        if ((GameState.currentOffset += GameState.tickDelta >> 1) > GameState.sliderMax) {
                                            GameState.currentOffset = GameState.sliderMax;
                                        }
                                        GameState.sliderTarget = GameState.currentOffset;
                                    }
                                    GameState.launchTimer += GameState.tickDelta >> 1;
                                }
                                if (GameState.countdownTimer > 6144) {
                                    GameState.countdownTimer = 0;
                                    GameState.countdownStep++;
                                }
                                break countdown;
                            case 6:
                                GameState.cameraDistance = StatLabels.baseCameraDistance;
                                i2 = 13;
                                if (GameState.countdownTimer > 6144) {
                                    GameState.countdownTimer = 0;
                                    GameState.countdownStep++;
                                    // This plain break leaves only the inner switch, so it runs
                                    // into the shared block below with frame 14 and the timer just
                                    // reset. Step 7 reaches that block too.
                                    break;
                                }
                                break countdown;
                            case 7:
                                break;
                            case 8:
                                {
                                    i2 = -1;
                                    GameState.headerFormat.raceState = 1;
                                    GameState.headerFormat.speed = 0;
                                    GameState.nextSpawnTimer = 3000;
                                    int i3;
                                    // A launch counts as perfect when launchRpm is at least 1536:
                                    // (1536 - 1024) << 12 / 512 = 4096. A perfect launch switches
                                    // the car to drive mode 6.
                                    if ((i3 = (GameState.launchRpm - 1024 << 12) / 512) >= 4096) {
                                        GameState.headerFormat.raceState = 6;
                                        GameState.headerFormat.setDriveMode(6);
                                    }
                                    // The countdown sound (13) is always stopped, along with any
                                    // sound whose priority is at least that of the launch sound,
                                    // before the launch sound plays.
                                    if (Resources.isPlaying(0)
                                            && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[17]
                                            && Resources.currentSounds[0] != 17 || Resources.currentSounds[0] == 13) {
                                        Resources.stopSound(0);
                                    }
                                    if (!Resources.isPlaying(0) && GameState.sfxOn) {
                                        Resources.playSound(17, 0, 1);
                                        GameState.engineSoundActive = true;
                                    }
                                    GameState.setState(49);
                                    GameState.achievementFlags |= 0x40000;
                                    break countdown;
                                }
                            default:
                                break countdown;
                        }
                        i2 = 14;
                        if (GameState.countdownTimer > 6144) {
                            GameState.countdownTimer = 0;
                            GameState.countdownStep++;
                            i2 = -1;
                        }
                    }
                    if (GameState.phase == 6 || GameState.phase == 1 || GameState.phase == 2
                            || GameState.phase == 3) {
                        GameLoop.updatePlayer(GameState.tickDelta);
                    }
                    GameState.renderRoad();
                    GameLoop.drawHud();
                    GameLoop.resetClip();
                    if (i2 != -1) {
                        GameState.bigSprite.drawFrame(GameState.graphics, i2, 120, 160, 0);
                    }
                    // With no throttle key held, the field of view eases back to 1024. Holding one
                    // revs the engine and eases it toward 1792. The step is min(3 * tickDelta,
                    // 4096) / 4096 of the gap, so at tickDelta 204 it moves about 15% of the gap
                    // per frame.
                    if (GameState.keyState[15] <= 0 && GameState.keyState[11] <= 0 && GameState.keyState[6] <= 0
                            && GameState.keyState[3] <= 0) {
                        GameState.fovScale += Math.min(Math.max(GameState.tickDelta * 3, 0), 4096)
                                * (1024 - GameState.fovScale) >> 12;
                        break;
                    }
                    if (GameState.keyState[15] == 1 || GameState.keyState[11] == 1 || GameState.keyState[6] == 1
                            || GameState.keyState[3] == 1) {
                        Format.addEffect(18, 4096, false, 10);
                    }
                    GameState.headerFormat.rev(GameState.tickDelta);
                    GameState.fovScale += Math.min(Math.max(GameState.tickDelta * 3, 0), 4096)
                            * (1792 - GameState.fovScale) >> 12;
                    break;
                }
            case 53:
                GameState.graphics.setColor(0);
                GameLoop.setClipRect(0, 0, 240, 320);
                GameState.graphics.fillRect(0, 0, 240, 320);
                // After the 0.2 s black fade (819), the car is placed at its last lap, segment and
                // offset. It then moves past any segments whose flags mark them as 0x8000 in the
                // high nibble, so it does not respawn on one of those.
                if ((GameState.fadeStep -= GameState.tickDelta) < 0) {
                    GameState.headerFormat.placeAt(GameState.headerFormat.lap, GameState.headerFormat.segment,
                            GameState.headerFormat.segmentOffset, 0);
                    while ((GameState.spriteOffsetY[GameState.headerFormat.segment] & 0xf000) == 32768) {
                        GameState.headerFormat.advance(1024);
                    }
                    GameState.savedThrottle = GameState.headerFormat.throttle;
                    GameState.headerFormat.airborne = false;
                    GameState.headerFormat.crashed = false;
                    GameState.headerFormat.collisionTimer = 0;
                    Format.nitroDuration = 0;
                    Format.effectIndex = -1;
                    Format.resetEffects();
                    // The rival car is moved just ahead of the player, at offset 9216. This is
                    // skipped in race types 2 and 3.
                    if (GameState.phase != 2 && GameState.phase != 3 && GameState.bodyFormat.active) {
                        GameState.bodyFormat.placeAt(GameState.headerFormat.lap, GameState.headerFormat.segment,
                                GameState.headerFormat.segmentOffset, 9216);
                        GameState.bodyFormat.speed = 0;
                        GameState.bodyFormat.throttle = 0;
                        GameState.bodyFormat.steering = 0;
                        GameState.bodyFormat.reset();
                    }
                    // Type 5 races give 30 bonus seconds for a respawn before lap 2.
                    if (GameState.phase == 5 && GameState.headerFormat.lap < 2) {
                        GameState.bonusSeconds += 30;
                        GameState.showTimeBonus(15);
                    }
                    if (GameState.phase != 2 && GameState.phase != 3) {
                        GameState.positionTimer.active = false;
                    }
                    // After a respawn the car is protected for 16384 units, four seconds.
                    GameState.invulnerableTimer = 16384;
                    GameState.resetTimer();
                    if (GameState.tutorialMode) {
                        GameState.setState(59);
                        break;
                    }
                    GameState.enterTargetState();
                }
                break;
            case 54:
                // On entry the result screen is set up and the results music flag cleared, so the
                // results jingle (1) plays once. Race music (ids 3 to 12) is stopped first.
                if (GameState.inactive) {
                    prepareResultScreen();
                    GameState.resultMusicStarted = false;
                }
                if (!GameState.resultMusicStarted) {
                    if (Resources.currentSounds[0] > 2 && Resources.currentSounds[0] < 13 && Resources.isPlaying(0)
                            && GameState.musicOn) {
                        Resources.stopSound(0);
                    }
                    if (!Resources.isPlaying(0) && Resources.soundStates[0] != 0 && GameState.hasSound
                            && GameState.musicOn) {
                        Resources.playSound(1, 0, 1);
                        GameState.resultMusicStarted = true;
                    }
                }
                // Results are saved once per visit. resultsSaved is cleared on entry from state
                // 49.
                if (!GameState.resultsSaved) {
                    if (GameState.gameMode == 0) {
                        int i2 = GameState.useCursor ? GameState.cursorX3 : (int) GameState.currentSide[1];
                        int i3 = GameState.useCursor ? GameState.cursorY2 : (int) GameState.currentSide[2];
                        // Best results keep the highest value for types 1, 2 and 6, and the lowest
                        // race time for types 0, 3, 4 and 5. -1 marks an empty slot.
                        if (GameState.phase != 0 && GameState.phase != 4 && GameState.phase != 3
                                && GameState.phase != 5) {
                            if (GameState.phase == 2) {
                                if (GameState.gridCounts[i2][i3] == -1
                                        || GameState.raceStats[8] > GameState.gridCounts[i2][i3]) {
                                    GameState.gridCounts[i2][i3] = GameState.raceStats[8];
                                }
                            } else if (GameState.phase == 6) {
                                if (GameState.gridCounts[i2][i3] == -1
                                        || GameState.raceStats[2] > GameState.gridCounts[i2][i3]) {
                                    GameState.gridCounts[i2][i3] = GameState.raceStats[2];
                                }
                            } else if (GameState.phase == 1 && (GameState.gridCounts[i2][i3] == -1
                                    || GameState.collected > GameState.gridCounts[i2][i3])) {
                                GameState.gridCounts[i2][i3] = GameState.collected;
                            }
                        } else if (GameState.gridCounts[i2][i3] == -1
                                || GameState.distanceTravelled < GameState.gridCounts[i2][i3]) {
                            GameState.gridCounts[i2][i3] = GameState.distanceTravelled;
                        }
                        if (GameState.phase == 5) {
                            GameState.hudScore += GameState.prices[GameState.currentSide[3]] << 1;
                            GameState.resultValues[9][1] = GameState.prices[GameState.currentSide[3]] << 1;
                        } else if (GameState.phase == 1) {
                            // For collect races, the rank comes from which of the three targets
                            // was reached. Target [0] is the highest bar.
                            if (GameState.collected >= GameState.raceTargets[0]) {
                                GameState.buttonFocus = 0;
                            } else if (GameState.collected >= GameState.raceTargets[1]) {
                                GameState.buttonFocus = 1;
                            } else if (GameState.collected >= GameState.raceTargets[2]) {
                                GameState.buttonFocus = 2;
                            }
                        } else if (GameState.phase == 0) {
                            if (GameState.buttonFocus < 3) {}
                        } else if (GameState.phase == 4 && GameState.hasBonus) {
                            GameState.buttonFocus = GameState.eliminationRound;
                        }
                        GameState.statistics[16] = GameState.hudScore;
                        // A first completion of a race gives 2 career points and stores the rank.
                        // Later runs only ever improve (lower) the stored rank.
                        if (GameState.solvedMap[i2][i3] == -1) {
                            GameState.careerPoints += 2;
                            GameState.solvedMap[i2][i3] = (byte) GameState.buttonFocus;
                        } else if (GameState.solvedMap[i2][i3] > (byte) GameState.buttonFocus) {
                            GameState.solvedMap[i2][i3] = (byte) GameState.buttonFocus;
                        }
                        advanceScore();
                    } else if (GameState.gameMode == 1 && GameState.phase == 5) {
                        GameState.hudScore += GameState.prices[GameState.currentSide[3]] << 1;
                        GameState.resultValues[9][1] = GameState.prices[GameState.currentSide[3]] << 1;
                    }
                    accumulateScore();
                    GameState.clearKeys();
                    GameState.resultsSaved = true;
                }
                GameState.drawSummary();
                if ((GameState.tickCounter & 0x2ffL) <= 255L) {
                    GameState.menuSprites[0].setPalette(1);
                    GameState.drawBlinkingText(149, UiConstants.resultsPromptY, 1, 4);
                }
                if (GameState.keyState[15] != 1 && GameState.keyState[6] != 1) {
                    break;
                }
                if (Resources.isPlaying(0)) {
                    Resources.stopSound(0);
                }
                GameState.setState(43);
                break;
            case 55:
                // On frames after entry, only the blinking prompt band is restored from the
                // buffer. The full splash is built off-screen once.
                if (!GameState.busy && !GameState.inactive) {
                    GameLoop.setClipRect(0, UiConstants.resultsPromptY - Layout.pressKeyMargin, 240, Layout.pressKeyHeight);
                    ScreenRenderer.flushOffscreen();
                    GameLoop.setClipRect(0, 0, 240, 320);
                } else {
                    // Setting autoAdvance sends the credits that follow into the boot layout
                    // and exit path.
                    GameState.autoAdvance = true;
                    ScreenRenderer.beginOffscreen();
                    GameLoop.setClipRect(0, 0, 240, 320);
                    GameState.graphics.setColor(296898);
                    GameState.fillRect(0, 0, 240, 320);
                    GameState.menuSprites[1].paletteIndex = 1;
                    GameState.drawImageLabel(503, 1, Layout.splashTitleX, Layout.splashTitleY, 17, false);
                    GameState.menuSprites[1].paletteIndex = 0;
                    GameState.drawImageLabel(415, 1, Layout.splashSubtitleX, Layout.splashSubtitleY, 17, false);
                    GameState.sprites[46].drawFrame(GameState.graphics, 4, Layout.splashLogoX, Layout.splashLogoY, 0);
                    GameState.sprites[GameState.items[0][1]].setPalette(0);
                    GameState.sprites[GameState.items[0][1]].drawFrame(GameState.graphics, 1, -210,
                            Layout.splashCarY, 0);
                    GameState.sprites[GameState.items[1][1]].setPalette(0);
                    GameState.sprites[GameState.items[1][1]].drawFrame(GameState.graphics, 0, Layout.splashCarX,
                            Layout.splashCarY, 0);
                    GameState.sprites[GameState.items[2][1]].setPalette(0);
                    GameState.sprites[GameState.items[2][1]].drawFrame(GameState.graphics, 1, 220,
                            Layout.splashCarY, 0);
                    ScreenRenderer.endOffscreen();
                    ScreenRenderer.flushOffscreen();
                }
                if ((GameState.tickCounter & 0x2ffL) <= 255L) {
                    GameState.menuSprites[0].setPalette(1);
                    GameState.drawBlinkingText(6, UiConstants.resultsPromptY, 1, 4);
                }
                if (GameState.keyState[15] != 1 && GameState.keyState[6] != 1) {
                    break;
                }
                GameState.setState(20);
                break;
            case 56:
                if (GameState.busy || GameState.inactive) {
                    ScreenRenderer.beginOffscreen();
                    GameLoop.setClipRect(0, 0, 240, 320);
                    GameState.graphics.setColor(294843);
                    GameState.fillRect(0, 0, 240, 320);
                    GameState.drawPanel(Layout.creditsPanelX, Layout.creditsPanelY, Layout.creditsPanelW,
                            Layout.creditsPanelH, Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW,
                            Layout.creditsInnerH, 0, 294843, 8974079);
                    GameState.menuSprites[0].paletteIndex = 1;
                    GameState.drawLabel(GameState.wrapText(Resources.getString(504), 0, Layout.helpTextWidth), 0, 120,
                            Layout.helpTitledTextY, 3);
                    GameState.drawButtons(null, Resources.getString(1));
                    ScreenRenderer.endOffscreen();
                    ScreenRenderer.flushOffscreen();
                }
                // A confirm key moves from the promo screen on to the more-games flow (4).
                if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1 && GameState.keyState[6] != 1) {
                    break;
                }
                GameState.pendingDialog = null;
                GameState.setState(4);
                break;
            case 58:
                {
                    int listX = Layout.helpMenuX;
                    int listY = Layout.helpMenuY;
                    if (GameState.busy || GameState.inactive) {
                        ScreenRenderer.beginOffscreen();
                        GameLoop.setClipRect(0, 0, 240, 320);
                        ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(298), 26,
                                Resources.getString(2), null, false, false);
                        GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW, Layout.menuPanelH,
                                Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW, Layout.menuInnerH, 0, 294843,
                                8974079);
                        GameState.menuSprites[1].paletteIndex = 1;
                        GameState.drawImageLabel(298, 1, Layout.helpTitleX, Layout.helpTitleY, 3, false);
                        GameState.drawButtons(Resources.getString(2), Resources.getString(1));
                        ScreenRenderer.endOffscreen();
                        GameState.dirty = false;
                        GameState.dirtyFlags[1] = true;
                        ScreenRenderer.flushOffscreen();
                    }
                    if (GameState.dirtyFlags[1]) {
                        if (!GameState.inactive) {
                            GameLoop.setClipRect(Layout.menuPanelX, Layout.menuInnerY, Layout.menuPanelW, Layout.menuInnerH);
                            ScreenRenderer.flushOffscreen();
                            GameLoop.setClipRect(0, 0, 240, 320);
                        }
                        GameState.graphics.setColor(16777215);
                        GameState.graphics.fillRect(Layout.listHighlightX,
                                GameState.pageOrder[1] * Layout.helpMenuSpacing + Layout.helpMenuHighlightY,
                                Layout.listHighlightW, Layout.listRowHeight);
                        for (int i2 = 0; i2 < GameState.menuKeyCodes.length; i2++) {
                            if (GameState.pageOrder[1] == i2) {
                                GameState.menuSprites[1].setPalette(0);
                            } else {
                                GameState.menuSprites[1].setPalette(1);
                            }
                            GameState.drawImageLabel(GameState.menuKeyCodes[i2], 1, listX,
                                    listY + i2 * Layout.helpMenuSpacing, 6, false);
                        }
                        GameState.dirtyFlags[1] = false;
                    }
                    // Help menu row 0 opens the help pages (19). Row 1 starts the tutorial race
                    // through race setup (41).
                    if (GameState.checkHit(1, GameState.menuKeyCodes.length, 11, 12, true)) {
                        if (GameState.pageOrder[1] == 0) {
                            GameState.setState(19);
                        }
                        if (GameState.pageOrder[1] == 1) {
                            GameState.tutorialMode = true;
                            GameState.setState(41);
                        }
                    }
                    if (GameState.keyState[19] == 1) {
                        if (Resources.isPlaying(0)
                                && GameState.charWidths[Resources.currentSounds[0]] >= GameState.charWidths[15]) {
                            Resources.stopSound(0);
                        }
                        if (!Resources.isPlaying(0) && GameState.hasSound) {
                            Resources.playSound(15, 0, 1);
                        }
                        GameState.setState(18);
                    }
                    break;
                }
            case 59:
                // The race audio starts on entry. The effects track is skipped when returning from
                // the respawn fade (53) or from the pause resume (44), since those paths handle it
                // themselves.
                if (GameState.inactive) {
                    if (GameState.musicOn) {
                        Resources.playSound(GameState.currentSide[5], 0, 0);
                    } else if (GameState.sfxOn && GameState.selectedIndex != 53 && GameState.selectedIndex != 44) {
                        Resources.playSound(GameState.currentSide[8], 0, 1);
                    }
                }
                // Steps 0 to 7 are text-only over a static scene, and they redraw the tutorial
                // backdrop each frame.
                if (GameState.frameCount2 < 8 || GameState.inactive) {
                    GameState.cameraDistance = StatLabels.baseCameraDistance;
                    GameState.drawOverlay();
                }
                if (GameState.inactive || GameState.busy) {
                    GameState.tutorialRedraw = true;
                }
                // Once the tutorial is running, any channel 0 sound other than the effects track
                // and the menu sounds 14 to 16 is stopped.
                if (!GameState.inactive && !GameState.tutorialRedraw && GameState.sfxOn
                        && Resources.isPlaying(0) && Resources.currentSounds[0] != GameState.currentSide[8]
                        && Resources.currentSounds[0] != 16 && Resources.currentSounds[0] != 14
                        && Resources.currentSounds[0] != 15) {
                    Resources.stopSound(0);
                }
                // Each even tutorial step shows a message until a confirm key (15, 18 or 6) is
                // pressed. The timed steps run the race until a goal or a timeout. Reaching the
                // goal early skips two steps, past the "try again" message. A timeout moves one
                // step on, to a message that steps back by one to retry.
                switch (GameState.frameCount2) {
                    case 0:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameState.drawBanner(121, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 1:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameState.drawBanner(122, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 2:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameState.drawBanner(123, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 3:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameState.drawBanner(124, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 4:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameState.drawBanner(125, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 5:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameState.drawBanner(126, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 6:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameState.drawBanner(127, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 7:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameState.drawBanner(128, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 8:
                        runTutorialRace();
                        // Step 8 just lets the player drive for 5 seconds before the next message.
                        if (System.currentTimeMillis() - GameState.tutorialTimer > 5000L) {
                            GameState.frameCount2++;
                        }
                        break stateSwitch;
                    case 9:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(129, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 10:
                        runTutorialRace();
                        // Stopping the car within 5 seconds passes this step. Otherwise, after 5
                        // seconds, the retry message (step 11) shows and sends the player back to
                        // step 10.
                        if (GameState.headerFormat.speed == 0
                                && System.currentTimeMillis() - GameState.tutorialTimer < 5000L) {
                            GameState.frameCount2 += 2;
                            break stateSwitch;
                        }
                        if (System.currentTimeMillis() - GameState.tutorialTimer > 5000L) {
                            GameState.frameCount2++;
                        }
                        break stateSwitch;
                    case 11:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(130, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2--;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 12:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(131, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 13:
                        runTutorialRace();
                        if (System.currentTimeMillis() - GameState.tutorialTimer > 7000L) {
                            GameState.frameCount2++;
                        }
                        break stateSwitch;
                    case 14:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(132, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 15:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(133, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 16:
                        runTutorialRace();
                        // Reaching 5000 on stat 8 within 8 seconds passes. A timeout leads to the
                        // retry message at step 17.
                        if (GameState.raceStats[8] >= 5000
                                && System.currentTimeMillis() - GameState.tutorialTimer < 8000L) {
                            GameState.frameCount2 += 2;
                            break stateSwitch;
                        }
                        if (System.currentTimeMillis() - GameState.tutorialTimer > 8000L) {
                            GameState.frameCount2++;
                        }
                        break stateSwitch;
                    case 17:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(144, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2--;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 18:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(134, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 19:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(135, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 20:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(136, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 21:
                        runTutorialRace();
                        if (System.currentTimeMillis() - GameState.tutorialTimer > 7000L) {
                            GameState.frameCount2++;
                        }
                        break stateSwitch;
                    case 22:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(137, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 23:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(138, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 24:
                        runTutorialRace();
                        // Here a confirm key pressed within 5 seconds passes. Doing nothing for 5
                        // seconds leads to the retry message.
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1 && GameState.keyState[6] != 1
                                || System.currentTimeMillis() - GameState.tutorialTimer >= 5000L) {
                            if (System.currentTimeMillis() - GameState.tutorialTimer > 5000L) {
                                GameState.frameCount2++;
                            }
                            break stateSwitch;
                        }
                        GameState.frameCount2 += 2;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        break stateSwitch;
                    case 25:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(145, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2--;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 26:
                        runTutorialRace();
                        if (System.currentTimeMillis() - GameState.tutorialTimer > 5000L) {
                            GameState.frameCount2++;
                        }
                        break stateSwitch;
                    case 27:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(139, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 28:
                        runTutorialRace();
                        // Filling the nitro gauge (4096) within 6 seconds passes.
                        if (GameState.scrollLimit == 4096
                                && System.currentTimeMillis() - GameState.tutorialTimer < 6000L) {
                            GameState.frameCount2 += 2;
                            break stateSwitch;
                        }
                        if (System.currentTimeMillis() - GameState.tutorialTimer > 6000L) {
                            GameState.frameCount2++;
                        }
                        break stateSwitch;
                    case 29:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(146, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2--;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 30:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(140, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 31:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(141, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 32:
                        runTutorialRace();
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1 && GameState.keyState[6] != 1
                                || System.currentTimeMillis() - GameState.tutorialTimer >= 6000L) {
                            if (System.currentTimeMillis() - GameState.tutorialTimer > 6000L) {
                                GameState.frameCount2++;
                            }
                            break stateSwitch;
                        }
                        GameState.frameCount2 += 2;
                        break stateSwitch;
                    case 33:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(147, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2--;
                        GameState.tutorialTimer = System.currentTimeMillis();
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 34:
                        runTutorialRace();
                        if (System.currentTimeMillis() - GameState.tutorialTimer > 6000L) {
                            GameState.frameCount2++;
                        }
                        break stateSwitch;
                    case 35:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(142, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.frameCount2++;
                        GameState.tutorialRedraw = true;
                        break stateSwitch;
                    case 36:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(143, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        // The last messages mark the race as finished before leaving. State 43
                        // then takes the tutorial exit route instead of the abandoned-race one.
                        GameState.legacyDevice = true;
                        GameState.setState(43);
                        break stateSwitch;
                    case 37:
                        if (GameState.tutorialRedraw) {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameLoop.resetClip();
                            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
                            GameState.renderRoad();
                            GameLoop.drawHud();
                            GameState.drawBanner(148, true);
                            GameState.tutorialRedraw = false;
                        }
                        if (GameState.keyState[15] != 1 && GameState.keyState[18] != 1
                                && GameState.keyState[6] != 1) {
                            break stateSwitch;
                        }
                        GameState.legacyDevice = true;
                        GameState.setState(43);
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
            case 60:
                // Answering yes starts the tutorial from the options, so it returns there.
                // Answering no moves on to confirm screen 0.
                if (ScreenRenderer.updateConfirm(1)) {
                    if (GameState.pageOrder[1] == 0) {
                        GameState.tutorialMode = true;
                        GameState.tutorialFromOptions = true;
                        GameState.frameActive = false;
                        GameState.clearKeys();
                        GameState.setState(41);
                        break;
                    }
                    GameState.frameActive = false;
                    GameState.clearKeys();
                    ScreenRenderer.showConfirm(0);
                }
                break;
            case 61:
                // Arcade selection sets game mode 1 before drawing, and state 16 sets it back to
                // 0.
                GameState.gameMode = 1;
                drawSelection(1);
                break;
            case 62:
                openMenu(1);
                break;
            case 63:
                runPurchaseScreen();
                break;
            default:
                break;
        }
        // This counts every call, whichever state ran.
        GameState.frameCounter++;
    }

    // State 22, the career hub: the entries of its menu row (text ids backKeyCodes), one per
    // child row. A confirmed entry opens that child; back goes up the menu stack.
    static void runOptions() {
        int level = GameState.activeIndex;
        if (GameState.busy || GameState.inactive) {
            ScreenRenderer.beginOffscreen();
            GameLoop.setClipRect(0, 0, 240, 320);
            ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(277), 12, Resources.getString(2),
                    null, false, false);
            ScreenRenderer.endOffscreen();
            GameState.dirtyFlags[level] = true;
        }
        if (GameState.dirtyFlags[level]) {
            ScreenRenderer.flushOffscreen();
            for (int i = 0; i < GameState.backKeyCodes.length; i++) {
                int y = Layout.itemListY + i * Layout.itemRowHeight;
                if (i == GameState.pageOrder[level]) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(Layout.itemListX - 20, y - 14, Layout.menuItemWidth + 15, 24);
                    GameState.menuSprites[1].setPalette(0);
                } else {
                    GameState.menuSprites[1].setPalette(1);
                }
                GameState.drawImageLabel(GameState.backKeyCodes[i], 1, Layout.itemListX, y, 6, false);
            }
            GameState.dirtyFlags[level] = false;
        }
        if (GameState.checkHit(level, GameState.backKeyCodes.length, 11, 12, true)) {
            ScreenRenderer.showConfirm(GameState.pageOrder[level]);
        }
        if (GameState.keyState[19] == 1) {
            ScreenRenderer.goBack();
        }
    }

    // State 36, the reward after a won race: the money it earned (resultBreakdown[0][1]) under
    // the frame's money bar. A confirm key opens the screen of the menu row preset for the return
    // (currentMenu; 27, the arcade selection, after an arcade win).
    static void runCredits() {
        if (GameState.busy || GameState.inactive) {
            ScreenRenderer.beginOffscreen();
            GameLoop.setClipRect(0, 0, 240, 320);
            ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(303), 13, null,
                    Resources.getString(1), true, false);
            GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW, Layout.menuPanelH,
                    Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW, Layout.menuInnerH, 0, 294843, 8974079);
            GameState.menuSprites[1].setPalette(1);
            GameState.drawLabel(formatMoney(GameState.resultValues[0][1]), 1, 120,
                    Layout.menuPanelY + (Layout.menuPanelH >> 1), 3);
            ScreenRenderer.endOffscreen();
            ScreenRenderer.flushOffscreen();
        }
        if (GameState.keyState[15] == 1 || GameState.keyState[18] == 1 || GameState.keyState[6] == 1) {
            GameState.setState(GameState.itemDefinitions[GameState.currentMenu][0]);
        }
    }

    // State 37, the career finish: on entry the rank is worked out from the points, then the
    // frame's rank bar fills up to them. Once it has, a confirm key goes on to the unlock pages
    // (39).
    static void updateFinishScreen() {
        if (GameState.inactive) {
            updateProgress();
        }
        boolean filled = advanceAnimation();
        ScreenRenderer.beginOffscreen();
        GameLoop.setClipRect(0, 0, 240, 320);
        ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(322), 13, null,
                filled ? Resources.getString(1) : null, true, false);
        ScreenRenderer.endOffscreen();
        ScreenRenderer.flushOffscreen();
        if (filled && (GameState.keyState[15] == 1 || GameState.keyState[18] == 1 || GameState.keyState[6] == 1)) {
            GameState.setState(39);
        }
    }

    // State 38: the best result of each race of the cup (currentSide[1]), a time for the race
    // types that keep the lowest time, else the value reached, "-" where there is none.
    static void runHighScores() {
        if (GameState.busy || GameState.inactive) {
            int cup = GameState.currentSide[1];
            ScreenRenderer.beginOffscreen();
            GameLoop.setClipRect(0, 0, 240, 320);
            ScreenRenderer.drawMenuFrame(GameState.graphics, Resources.getString(303), 13, null,
                    Resources.getString(1), true, false);
            GameState.drawPanel(Layout.menuPanelX, Layout.menuPanelY, Layout.menuPanelW, Layout.menuPanelH,
                    Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW, Layout.menuInnerH, 0, 294843, 8974079);
            GameState.menuSprites[1].setPalette(1);
            for (int race = 0; race < 5; race++) {
                int y = Layout.optionsTextY + race * Layout.optionsSpacing;
                int track = GameState.gridOffsets[cup][2 + race];
                int type = GameState.waveValues[track][GameState.gridOffsets[cup][7 + race]][0];
                int best = GameState.gridCounts[cup][race];
                String value;
                if (best == -1) {
                    value = "-";
                } else if (type == 1 || type == 2 || type == 6) {
                    value = String.valueOf(best);
                } else {
                    value = formatTime(best, 7);
                }
                GameState.drawImageLabel(GameState.itemTable[track][1], 1, Layout.optionsTextX, y, 6, false);
                GameState.drawLabel(value, 1, 240 - Layout.optionsTextX, y, 10);
            }
            ScreenRenderer.endOffscreen();
            ScreenRenderer.flushOffscreen();
        }
        if (GameState.keyState[15] == 1 || GameState.keyState[18] == 1 || GameState.keyState[6] == 1) {
            ScreenRenderer.goBack();
        }
    }

    // State 45, the pause screen over the frozen race: the pause items (pressedKeys) in two
    // columns of three. Item 0 resumes (44), the options item (after the support entry when there
    // is one) opens the in-race options (18), the others ask for a confirm (46); back resumes.
    static void runGameOver() {
        if (GameState.dirty || GameState.busy || GameState.inactive) {
            GameState.graphics.setColor(GameState.backgroundColor);
            GameLoop.resetClip();
            GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.viewHeight);
            GameState.renderRoad();
            if (GameState.tutorialMode && GameState.frameCount2 < 8) {
                GameState.drawOverlay();
            } else {
                GameLoop.drawHud();
            }
            GameState.dirtyFlags[0] = true;
            GameState.dirty = false;
        }
        int top = 27 + (TextMetrics.headerHeight + 15);
        if (GameState.dirtyFlags[0]) {
            GameLoop.setClipRect(0, 0, 240, 320);
            GameState.drawPanel(10, 27, 220, top - 27 + 4 * TextMetrics.lineHeight + 26, 0, 0, 0, 0, 8974079, 294843,
                    0);
            int rowY = top + (TextMetrics.lineHeight + TextMetrics.lineGap);
            for (int i = 0; i < GameState.pressedKeys.length; i++) {
                int x = i < 3 ? 15 : 128;
                int y = rowY + (i % 3) * TextMetrics.lineHeight + 12;
                if (i == GameState.pageOrder[0]) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(x, y, 97, 26);
                    GameState.menuSprites[1].setPalette(0);
                } else {
                    GameState.menuSprites[1].setPalette(1);
                }
                GameState.drawImageLabel(GameState.pressedKeys[i], 1, x + 48, y + 13, 3, false);
            }
            GameState.dirtyFlags[0] = false;
        }
        if (GameState.checkHit(0, GameState.pressedKeys.length, 11, 12, true)) {
            int item = GameState.supportEnabled ? GameState.pageOrder[0] - 1 : GameState.pageOrder[0];
            if (GameState.pageOrder[0] == 0) {
                GameState.setState(44);
            } else if (item == 2) {
                GameState.setState(18);
            } else {
                GameState.setState(46);
            }
        } else if (GameState.keyState[19] == 1) {
            GameState.setState(44);
        }
    }

    // One driving frame of the tutorial's timed steps: the race frame of state 49 without its
    // clock, objectives and finish. The car and traffic move, the nitro gauge shows its level and
    // the scene and HUD are drawn; frameActive hands touch input to the driving controls.
    static void runTutorialRace() {
        GameState.frameActive = true;
        GameState.graphics.setColor(GameState.backgroundColor);
        GameLoop.resetClip();
        GameState.graphics.fillRect(0, StatLabels.viewTop, 240, StatLabels.raceViewHeight);
        GameLoop.updatePlayer(GameState.tickDelta);
        GameLoop.updateOpponents(GameState.tickDelta);
        GameState.currentOffset = GameState.scrollLimit;
        GameState.sliderMax = GameState.scrollLimit;
        GameState.sliderTarget = GameState.scrollLimit;
        GameState.renderRoad();
        GameLoop.drawHud();
    }

    // Entry of the results (54): the result rows of the last race are cleared before this race's
    // rewards fill them ([0][1] the money for the rank, [9][1] the race-type bonus).
    static void prepareResultScreen() {
        for (int row = 0; row < GameState.resultValues.length; row++) {
            GameState.resultValues[row][0] = 0;
            GameState.resultValues[row][1] = 0;
        }
    }
}
