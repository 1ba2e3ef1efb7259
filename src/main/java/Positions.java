/*
 * Race screen positions: the top HUD strip (rank, meter, medals, map, laps), the bottom panel
 * below StatLabels.groundTop (nitro gauge, money, speed, gear, rev bar), the pause dialog, the
 * results bars and the goal list shown before the start.
 */
interface Positions {
    // top strip: rank group, time, record, map and laps
    int rankX = 4;
    int rankY = 2;
    int rankW = 24;
    int rankH = 24;
    int slashY = 4;
    int racerCountX = 36;
    int racerCountY = 4;
    int racerCountW = 22;
    int racerCountH = 16;
    int timerIconX = 4;
    int timerIconY = 4;
    int timeX = 4;
    int timeY = 36;
    int timeBoxX = timeX;
    int timeBoxY = timeY;
    int timeBoxW = 56;
    int timeBoxH = 14;
    int recordIconX = 184;
    int recordIconY = 4;
    int recordIconAltY = 4;
    int recordX = 200;
    int recordY = 20;
    int mapX = 181;
    int mapAltX = 2;
    int mapY = 2;
    int lapX = 212;
    int lapAltX = 33;
    int lapY = 34;
    int lapW = 20;
    int lapH = 14;
    int medalX = 96;
    int medalY = 1;
    int goalTextY = 38;
    int bonusIconY = 56;
    int bonusTextY = 72;

    // slanted meter in the frame at (61, 15), 100 px of fill
    int hudFrameX = 61;
    int hudFrameY = 15;
    int meterWidth = 100;
    int meterThickness = 9;
    int meterY = 21;
    int meterBarX = 40;
    int meterBarY = meterY;
    int meterBarW = 14;
    int meterBarH = 8;
    int meterTipW = 6;
    int meterTipH = 8;
    int[][] meterColors = {
        {0x303030, 0x383838, 0x404040, 0x484848, 0x505050, 0x484848, 0x404040, 0x383838, 0x303030},
        {0xFF8080, 0xFF6060, 0xFF4040, 0xFF2020, 0xFF0000, 0xE00000, 0xC00000, 0xA00000, 0x800000},
        {0xFFFF80, 0xFFFF60, 0xFFFF40, 0xFFFF20, 0xFFFF00, 0xE0E000, 0xC0C000, 0xA0A000, 0x808000}
    };

    // bottom panel: nitro gauge and money on the left, speedometer on the right
    int panelWidth = 120;
    int gaugeX = 4;
    int gaugeY = 280;
    int nitroClipX = gaugeX;
    int nitroClipY = gaugeY;
    int nitroBarWidth = 100;
    int nitroClipH = 14;
    int moneyX = 236;
    int moneyY = 274;
    int moneyW = 80;
    int moneyH = 14;
    int hudX = 120;
    int hudClipX = 120;
    int hudClipY = 288;
    int hudClipW = 120;
    int hudClipH = 32;
    int speedX = 163;
    int speedY = 290;
    int speedUnitX = 200;
    int speedUnitY = 294;
    int gearX = 226;
    int gearY = 294;
    int needleBase = 180;
    int needleClipX = 130;
    int needleClipY = 312;

    // messages, banner and tip over the road
    int messageY = 130;
    int tipY = 100;
    int bannerX = 0;
    int bannerY = 150;
    int bannerWidth = 200;

    // pause dialog sized from its line count
    int dialogWidth = 200;
    int dialogLineHeight = TextMetrics.lineHeight;
    int dialogPadding = 6;

    // results: black bars sliding in, labels in the bottom bar
    int resultsTopHeight = 40;
    int resultsBottomHeight = 80;
    int resultsTitleY = 12;
    int resultsTextY = 120;
    int resultsTextWidth = 220;
    int resultsIconX = 0;
    int resultsIconOffset = 0;
    int resultsLabelX = 10;
    int resultsValueX = 130;
    int resultsLabelY = 248;
    int resultsBoxX = 8;
    int resultsBoxY = 264;
    int resultsBoxW = 224;
    int resultsBoxH = 2;
    int resultsHintY = 302;

    // goal list before the start
    int introTitleY = 90;
    int introListY = 120;
    int introRowGap = 6;
    int introIconX = 70;
    int introTextX = 92;
    int introTextOffsetY = 2;
    int introShiftCollect = 10;
    int introShiftCash = 0;
    int introShiftTime = 10;
    int introShiftRace = 10;

    // stored horizon values are scaled to this screen height
    float depthFactor = StatLabels.scaleY;
}
