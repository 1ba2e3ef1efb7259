import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLoop2
{

	/**
	 * Draws the statistics screen, recounting the totals it shows from the grid and
	 * flag arrays, and goes back to the previous screen when button 19 is pressed.
	 */
	private static void drawStats()
	{
		// Counts are rebuilt only on the first frame or when showStats is set; other frames redraw
		// the cached buffer.
		if (Game.showStats || (Game.isOver == true))
		{
			for (int i = 0; i < Game.statCounts.length; i++)
				Game.statCounts[i] = 0;
			for (int i = 0; i < Game.cellGrid.length; i++)
				for (int j = 0; j < Game.cellGrid[i].length; j++)
				{
					// Grid cells outside 0..2 are not counted.
					if (Game.cellGrid[i][j] == 0)
						Game.statCounts[0]++;
					else if (Game.cellGrid[i][j] == 1)
						Game.statCounts[1]++;
					else if (Game.cellGrid[i][j] == 2)
						Game.statCounts[2]++;
				}
			for (int i = 0; i < Game.flags.length; i++)
				if (Game.flags[i] == 2)
					Game.statCounts[3]++;
			for (int i = 0; i < Game.flags2.length; i++)
				if (Game.flags2[i] != 0)
					Game.statCounts[4]++;
			MenuScreens.swapBuffers();
			MenuScreens.drawScreenFrame(Game.canvas, Resources.getString(319), 13, true, false);
			Game.drawPanel(Layout.statsPanelX, Layout.statsPanelY, Layout.statsPanelWidth, Layout.statsPanelHeight, Layout.statsInnerX, Layout.statsInnerY, Layout.statsInnerWidth, Layout.statsInnerHeight, 0, 294843, 8974079);
			if (Game.nameBuffer != null)
			{
				Game.fonts[1].setPalette(Font.STYLE_BOLD);
				Game.drawText(Game.nameBuffer, 1, Layout.statsNameX, Layout.statsNameY, 17);
			}
			Game.canvas.setColor(16777215);
			Game.canvas.fillRect(Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxWidth, Layout.statsBoxHeight);
			Game.fonts[1].setPalette(Font.STYLE_PLAIN);
			GameActions.drawLabel(443 + Game.xOffset, 1, Layout.statsLabelX, Layout.statsLabelY, 17);
			Game.fonts[0].setPalette(Font.STYLE_BOLD);
			// getScore is out of 200, so halving gives a percentage: 150 shows 75%.
			Game.drawText((Game.getScore() / 2) + "%", 0, Layout.statsPercentX, Layout.statsPercentY, 20);
			Game.drawText(Resources.getString(322), 0, Layout.statsCompletedX, Layout.statsCompletedY, 20);
			Game.fonts[0].setPalette(Font.STYLE_BOLD);
			int x1 = 0;
			// The first three counts fill row 1, then x1 resets so the two flag counts and the
			// level count fill row 2 in columns 0, 1 and 2.
			for (int i = 0; i < 5; i++)
			{
				String s = String.valueOf(Game.statCounts[i]);
				if (i == 3)
					s += "/11";
				else if (i == 4)
					s += "/3";
				if (i < 3)
				{
					Game.drawText(s, 0, Layout.statsColumnX + x1, Layout.statsRow1Y, 17);
					x1 += Layout.statsColumnStep;
					if (i == 2)
						x1 = 0;
				}
				else
				{
					Game.drawText(s, 0, Layout.statsColumnX + x1, Layout.statsRow2Y, 17);
					x1 += Layout.statsColumnStep;
				}
			}
			Game.drawText(Game.getLevelCount() + "/21", 0, Layout.statsColumnX + x1, Layout.statsRow2Y, 17);
			Game.sprites[46].drawFrame(Game.canvas, 3, Layout.statsColumnX - 3, Layout.statsIconRowY, 0);
			Game.sprites[46].drawFrame(Game.canvas, 3, Layout.statsColumnX - (int)(Layout.scaleX * 4.0f), Layout.statsIconRowY + (int)(Layout.scaleY * 2.0f), 0);
			Game.sprites[46].drawFrame(Game.canvas, 3, Layout.statsColumnX - (int)(Layout.scaleX * 8.0f), Layout.statsIconRowY + (int)(Layout.scaleY * 4.0f), 0);
			Game.fonts[0].setPalette(Font.STYLE_ITALIC);
			Game.drawText(formatMoney(Game.money), 0, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsRow3Y, 17);
			Game.fonts[0].setPalette(Font.STYLE_BOLD);
			Game.drawText(Game.getScore() + "/200", 0, Layout.statsColumnX, Layout.statsRow3Y, 17);
			Game.drawText(Game.getCoins() + "/40", 0, 120 - (Layout.statsTitleWidth >> 1), Layout.statsRow3Y, 17);
			Game.fonts[1].setPalette(Font.STYLE_PLAIN);
			Game.drawText("$$$", 1, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsRow4Y, 17);
			Game.sprites[46].drawFrame(Game.canvas, 4, Layout.statsColumnX, Layout.statsIconRow2Y, 0);
			Game.sprites[46].drawFrame(Game.canvas, 5, 120, Layout.statsIconRow2Y, 0);
			Game.sprites[46].drawFrame(Game.canvas, 6, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsIconRow2Y, 0);
			Game.sprites[30].drawFrame(Game.canvas, 5, Layout.statsColumnX + Layout.statsIconOffsetX, Layout.statsIconRow3Y, 0);
			Game.sprites[30].drawFrame(Game.canvas, 10, 120 + Layout.statsIconOffsetX, Layout.statsIconRow3Y, 0);
			Game.sprites[30].drawFrame(Game.canvas, 12, Layout.statsColumnX + 2 * Layout.statsColumnStep + Layout.statsIconOffsetX, Layout.statsIconRow3Y, 0);
			Game.drawTitle(120 - Layout.statsTitleWidth, Layout.statsTitleY, 15, 0, 3);
			MenuScreens.restoreBuffer();
			MenuScreens.drawBufferImage();
		}
		if (Game.buttons[19] == 1)
		{
			if (Game.soundOn)
				Game.playSound(15, 0, 1);
			MenuScreens.goBack();
		}
	}

	/**
	 * Runs the name entry screen, where the number keys cycle through the letters
	 * of their row of the name table.
	 */
	private static void updateNameEntry()
	{
		// On the first frame a stored non-empty name skips entry and leaves at once; otherwise the
		// background is drawn into the buffer a single time and later frames only redraw it.
		if (Game.isOver)
		{
			Game.nameRow = -1;
			Game.nameCol = -1;
			Game.nameCooldown = 0;
			if ((Game.nameBuffer != null) && (Game.nameBuffer.length() > 0))
			{
				if (Game.state == 16)
				{
					if (Game.hasLoggedIn)
						GameActions.resetTo(60);
					else
						MenuScreens.openMenuItem(0);
				}
				else
					MenuScreens.goBack();
				return;
			}
			Game.nameBuffer = new String();
			MenuScreens.swapBuffers();
			Game.nameTable.drawFrame(Game.canvas, 2, Layout.nameTableX, Layout.nameTableY, 0);
			Game.nameTableAlt.drawFrame(Game.canvas, 1, Layout.nameTableAltX, Layout.nameTableAltY, 0);
			MenuScreens.drawOverlay();
			Game.drawPanel(Layout.namePanelX, Layout.namePanelY, Layout.namePanelWidth, Layout.namePanelHeight, Layout.nameInnerX, Layout.nameInnerY, Layout.nameInnerWidth, Layout.nameInnerHeight, 0, 294843, 8974079);
			Game.fonts[1].setPalette(Font.STYLE_BOLD);
			Game.drawTextCentered(Game.loadText(Resources.getString(316), 1, 240 - (int)(Layout.scaleX * 10.0f)), 1, Layout.namePromptX, Layout.namePromptY, 3);
			Game.canvas.setColor(16777215);
			Game.canvas.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxWidth, Layout.nameBoxHeight);
			Game.fonts[1].setPalette(Font.STYLE_BOLD);
			String s = 
				Resources.getString(451);
			Game.drawTextCentered(Game.loadText(s, 1, Layout.namePanelWidth - (int)(Layout.scaleX * 5.0f)), 1, Layout.nameLabelX, Layout.nameLabelY, Graphics.HCENTER | Graphics.VCENTER);
			MenuScreens.restoreBuffer();
		}
		MenuScreens.drawBufferImage();
		if (Game.nameBuffer.length() > 0)
		{
			Game.fonts[1].measureString(Game.nameBuffer, 0, Game.nameBuffer.length());
			Game.fonts[1].setPalette(Font.STYLE_PLAIN);
			int x1 = ((240 - SpriteSheet.lastWidth) >> 1) + Layout.nameTextOffsetX;
			String s = Game.nameBuffer.substring(0, Game.nameBuffer.length() - 1);
			// While the last letter can still change, it blinks every 5 frames of a 10-frame cycle
			// by drawing the name without it.
			if ((Game.nameCooldown > 0) && ((Game.frameCounter % 10) < 5))
			{
				if (s.length() > 0)
					Game.drawText(s, 1, x1, Layout.nameTextY, 20);
			}
			else
				Game.drawText(Game.nameBuffer, 1, x1, Layout.nameTextY, 20);
		}
		// The underscore cursor blinks on the same cycle and is hidden once five letters are
		// fixed.
		if (((Game.nameBuffer.length() < 5) || (Game.nameCooldown > 0)) && ((Game.frameCounter % 10) < 5))
		{
			Game.fonts[1].measureString(Game.nameBuffer, 0, Game.nameBuffer.length());
			int ch = SpriteSheet.lastWidth;
			int x1 = 240;
			x1 = ((x1 - ch) >> 1) + ch;
			// nameCooldown is only set after a letter is added, so the length is at least 1 here
			// and the division cannot be by zero.
			if (Game.nameCooldown > 0)
				x1 -= ch / Game.nameBuffer.length();
			int y1 = 20;
			if (ch <= 0)
			{
				x1 = 120;
				y1 = 17;
			}
			Game.fonts[1].setPalette(Font.STYLE_PLAIN);

			Game.drawText("_", 1, x1, Layout.nameTextY + 3, y1);
		}
		Game.drawKeyHint(Resources.getString(2), (Game.nameBuffer.length() > 0) ? Resources.getString(1) : null);
		if (Game.nameCooldown > 0)
			Game.nameCooldown--;
		if ((Game.buttons[18] == 1) && (Game.nameBuffer.length() > 0))
		{
			try
			{
				// A failed save is ignored and the screen still leaves.
				GameActions.saveEntry();
			}
			catch (Exception _e)
			{
			}
			if (Game.hasLoggedIn)
				GameActions.resetTo(60);
			else
				MenuScreens.openMenuItem(0);
		}
		for (int i = 0; i < 9; i++)
			if (Game.buttons[i + 2] == 1)
			{
				try
				{
					if (!Resources.isPlaying(1) && Game.soundOn)
						Resources.playSound(14, 0, 1);
				}
				catch (Exception _e)
				{
				}
				// Pressing the same key again while the cooldown runs replaces the last letter
				// with the next one in that row, wrapping at the row's end; any other key starts
				// its row at column 0.
				if ((i == Game.nameRow) && (Game.nameCooldown > 0))
				{
					Game.nameCol = (Game.nameCol + 1) % Game.nameTable2[Game.nameRow].length;
					Game.nameBuffer = Game.nameBuffer.substring(0, Game.nameBuffer.length() - 1);
				}
				else if (Game.nameBuffer.length() < 5)
				{
					Game.nameRow = i;
					Game.nameCol = 0;
				}
				// With five letters already held, a new key is ignored, but a repeat press still
				// cycles because the last letter was just removed.
				if (Game.nameBuffer.length() < 5)
				{
					Game.nameBuffer += Game.nameTable2[Game.nameRow][Game.nameCol];
					// The 27-frame cooldown is the window in which a repeat press cycles the
					// letter instead of adding one.
					Game.nameCooldown = 27;
				}
				break;
			}
		// Backspace drops the last letter and ends the cooldown, so the next key starts a fresh
		// letter rather than cycling.
		if ((Game.buttons[13] < 0) && (Game.buttons[5] >= 0))
			if (Game.nameBuffer.length() > 0)
			{
				Game.nameBuffer = Game.nameBuffer.substring(0, Game.nameBuffer.length() - 1);
				Game.nameCooldown = 0;
			}
		if (Game.buttons[19] == 1)
		{
			if (Resources.isPlaying(0) && (Game.scores[Resources.currentSounds[0]] >= Game.scores[15]))
				Resources.stopSound(0);
			if (!Resources.isPlaying(0) && Game.soundOn)
				Resources.playSound(15, 0, 1);
			MenuScreens.goBack();
			// Clearing the name makes the next visit start empty.
			Game.nameBuffer = null;
		}
	}

	/**
	 * Formats a time in milliseconds from minute, second and fraction parts chosen
	 * by the bits of i1; 0 gives the raw value.
	 */
	public static String formatTime(long l1, int i1)
	{
		// For 125430 ms: n1 2, n2 5, n3 125, n6 430, n7 43, n8 4.
		int n1 = (int)(l1 / 60000);
		int n2 = (int)((l1 % 60000) / 1000);
		int n3 = (int)(l1 / 1000);
		// The int cast comes before the division, so values over the int range wrap.
		int n4 = (int)l1 / 10;
		int n5 = (int)l1 / 100;
		int n6 = (int)(l1 % 1000);
		int n7 = n6 / 10;
		int n8 = n6 / 100;
		String s = "";
		if (i1 == 0)
			s += l1;
		else
		{
			// Bit 1 gives zero-padded minutes, bit 2 seconds (or whole seconds alone), and bits 4,
			// 8 and 16 give three, two or one fraction digits, checked in that order; mask 7 on
			// 125430 gives "02:05.430".
			if ((i1 & 1) != 0)
				s = ((n1 < 10)?"0":"") + n1;
			if ((i1 & 2) != 0)
				if ((i1 & 1) != 0)
					s += ":" + (((n2 < 10)?"0":"") + n2);
				else
					s = "" + n3;
			if ((i1 & 4) != 0)
			{
				if ((i1 & 2) != 0)
					s += "." + (((n6 < 10)?"00":(n6 < 100)?"0":"") + n6);
				else
					s = "" + l1;
			}
			else if ((i1 & 8) != 0)
			{
				if ((i1 & 2) != 0)
					s += "." + (((n7 < 10)?"0":"") + n7);
				else
					s = "" + n4;
			}
			else if ((i1 & 16) != 0)
				if ((i1 & 2) != 0)
					s += "." + n8;
				else
					s = "" + n5;
		}
		return s;
	}

	/**
	 * Shows a message made from two text ids; a negative id stands for no text.
	 */
	static void showMessage(int x1, int y1, int z1)
	{
		// Any failure to load the strings or icons is ignored.
		try
		{
			Game.loadIcons((x1 < 0)?null:Resources.getString(x1), (y1 < 0)?null:Resources.getString(y1));
		}
		catch (Exception ex1)
		{
		}
	}

	/**
	 *	Adds the step for the current stage and slot to the running score,
	 *	caps it at the target and unlocks the entries whose thresholds are reached.
	 */
	private static void advanceScore()
	{
		int i1 = Game.scoreSoFar;
		Game.scoreStep = 0;
		Game.bonusStep = 0;
		// Once scoreSoFar equals the target, scoreStep and bonusStep stay zero for the frame and
		// nothing new is unlocked.
		if (i1 < Game.levelTargets[29])
		{
			if (Game.stage == 5)
			{
				if (Game.slot == 0)
					Game.scoreStep = Game.bonusTable[Game.stage][Game.slot];
			}
			else
				if (Game.slot < 3)
					Game.scoreStep = Game.bonusTable[Game.stage][Game.slot];
			// The bonus is a fifth of the base step before power-ups, so a step of 50 gives 10
			// whatever n2 adds.
			if (Game.pressed[4] == 2)
				Game.bonusStep = Game.scoreStep / 5;
			int n2 = 0;
			if (Game.powerups[0] == 1)
				n2 += 10;
			if (Game.powerups[1] == 1)
				n2 += 10;
			Game.scoreStep += n2;
			Game.scoreSoFar += Game.scoreStep;
			// The bonus is added inside the comparison, so the cap test sees step plus bonus; on
			// reaching the target the total is clamped to it and levelsCleared rises once, since
			// later calls skip the whole block.
			if ((Game.scoreSoFar += Game.bonusStep) >= Game.levelTargets[29])
			{
				Game.levelsCleared++;
				Game.scoreSoFar = Game.levelTargets[29];
			}
			for (int i2 = 0; i2 < Game.unlocked.length; i2++)
				for (int i3 = 0; i3 < Game.unlocked[i2].length; i3++)
					if ((Game.scoreSoFar >= Game.thresholds[i2][i3]) && (Game.unlocked[i2][i3] == 0))
					{
						Game.unlocked[i2][i3] = 1;
						// The id packs the row into the high 16 bits and the column into the low
						// bits, so row 2, column 3 gives 131075; a row's column 0 also adds a row
						// entry of kind 0.
						addEntry(1, (i2 << 16) + i3);
						if (i3 == 0)
							addEntry(0, i2);
					}
		}
	}

	/**
	 * Unlocks each flags2 entry once, when totalPoints reaches column 3 of its rewardData row; an
	 * entry already set stays set, so each unlock counts toward levelsCleared only once.
	 */
	private static void checkUnlocks2()
	{
		for (int i = 0; i < Game.flags2.length; i++)
		{
			if ((Game.flags2[i] == 0) && (Game.totalPoints >= Rewards.rewardData[i][3]))
			{
				Game.flags2[i] = 1;
				addEntry(4, i);
				Game.levelsCleared++;
			}
		}
	}

	private static void resetLevel()
	{
		MenuScreens.resetMenuTo(3);
		Game.currentMode = 3;
		Game.menuOrder[0] = 0;
		Game.menuOrder[1] = 14;
		Game.menuOrder[2] = 15;
		Game.pendingNext = Game.startMode;
		GameActions.resetTo(25);
		// currentMode is set just above, so this stores the press state under mode 3.
		Game.lastValue[Game.currentMode] = Game.pressed[1];
		MenuScreens.openMenuItem(0);
	}
}
