/*
 * Layout of the cup and track list (a row of five slots over a panel with portrait, icon, stars
 * and goal rows) and of the summary screen, in the GameState.5 version of the menus.
 */
interface Layout2 {
    float scaleX = StatLabels.scaleX;
    float scaleY = StatLabels.scaleY;

    // soft keys
    int softKeyLeftX = Layout.leftSoftKeyX;
    int softKeyRightX = Layout.rightSoftKeyX;
    int softKeyY = Layout.softKeyY;
    int menuCursorY = Layout.softKeyY;

    // slot row, its highlight frame and markers
    int listStartX = 20;
    int slotY = 60;
    int slotWidth = 40;
    int slotHeight = 36;
    int slotOffsetX = 2;
    int slotOffsetY = 2;
    int highlightThickness = 2;
    int highlightOffsetY = 4;
    int highlightHeight = slotHeight + 4;
    int highlightWidth = slotWidth;
    int highlightSideOffsetX = 4;
    int highlightTopOffsetX = 4;
    int highlightRightShift = highlightWidth - highlightThickness;
    int highlightBottomShift = highlightHeight - highlightThickness;
    int markerRowY = slotY + slotHeight + 2;
    int badgeOffsetX = 24;

    // panel under the slots
    int headerOffset = 8;
    int panelX = 10;
    int panelY = 100;
    int panelWidth = 220;
    int panelHeight = 120;
    int portraitX = 20;
    int portraitY = 104;
    int iconX = 184;
    int iconY = 114;
    int iconFrameOffsetX = 2;
    int iconFrameOffsetY = 2;
    int lockIconX = 40;
    int lockIconY = 110;
    int titleX = 135;
    int titleY = 116;
    int starsX = 150;
    int starsY = 170;
    int costY = 184;
    int characterX = 20;
    int characterY = 150;
    int accessoryOffsetX = 0;
    int counterIconX = 150;
    int counterIconY = 220;
    int counterTextGap = 4;

    // goal rows under the panel
    int infoRowY = 234;
    int infoTextX = 230;
    int infoTextY = 239;
    int lineHeight = Layout.rowSpacing;
    int bonusStarX = 199;

    // summary panel and result box
    int summaryPanelX = 20;
    int summaryPanelY = 60;
    int summaryPanelWidth = 200;
    int summaryPanelHeight = 160;
    int summaryStarsOffsetX = 0;
    int resultBoxWidth = 160;
    int resultBoxHeight = 20;
}
