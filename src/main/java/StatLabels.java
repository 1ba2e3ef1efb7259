/**
 * Holds compile-time layout, input and table constants for a 320-pixel-high screen, with no
 * methods. Sizes authored on a 176 by 204 grid are scaled up by scaleX and scaleY and truncated to
 * int. Screen bands are derived from GameConfig's header and footer offsets. Any class that
 * implements the interface can read these fields unqualified.
 */
interface StatLabels
{
    /**
     * 240/176 is about 1.364, so an authored x of 21 becomes (int)28.6 = 28.
     */
    public static final float scaleX        = 240F / 176F;
    /**
     * 320/204 is about 1.569, so the authored 45 in barHeight becomes (int)70.6 = 70.
     */
    public static final float scaleY        = 320F / 204F;
    public static final int   topY          = GameConfig.headerOffset;
    /**
     * The band left between the header and footer; it only stays positive while the two offsets
     * sum to less than 320.
     */
    public static final int   panelHeight    = 320 - topY - GameConfig.footerOffset;
    public static final int   barHeight = (int)(45 * scaleY);
    public static final int   leftX     = topY;
    public static final int   panelBottom    = topY + panelHeight;
    /**
     * Integer division drops the half pixel when panelHeight is odd.
     */
    public static final int   centerY   = topY + (panelHeight / 2);
    /**
     * 160 + (int)15.69 gives 175.
     */
    public static final int   labelY = 160 + (int)(10 * scaleY);
    public static final int   panelTop       = topY;
    /**
     * Works out to 320 - topY - panelHeight, which equals GameConfig.footerOffset.
     */
    public static final int   footerY = 320 - panelBottom;
    public static final int   pageWidth = (int)(280 * scaleY);
    public static final int   listHeight = (int)(128 * scaleY);
    public static final int   trackLength = (int)(600 * scaleY);
    /**
     * Multiplying zero by the scale always gives 0, as it does for fillY and fillZ.
     */
    public static final int   fillX = (int)(0 * scaleY);
    public static final int   fillY = (int)(0 * scaleY);
    public static final int   fillZ = (int)(0 * scaleY);
    public static final int   menuHeight = (int)(200 * scaleY);
    /**
     * 88 scales to (int)138.04 = 138, so hudY is 182.
     */
    public static final int   hudY = 320 - (int)(88 * scaleY);
    public static final int   gaugeLength = (int)(500 * scaleY);
    public static final int   iconSize = (int)(14 * scaleY);
    public static final int[] dpadKeyCodes = {358, 364, 362, 363};
    /**
     * Rows 0 and 1 are empty, so any element read from them throws ArrayIndexOutOfBoundsException.
     * Rows 2 to 6 start with their own index.
     */
    public static final int[][] levelTable = {{},{},
        {2, 25, 5, 4000, 30, 24, 10},
        {3, 30, 7, 5000, 50, 30, 20},
        {4, 60, 10, 6000, 80, 45, 30},
        {5, 200, 13, 7000, 250, 70, 50},
        {6, 0, 0, 3500, 170, 0, 100}
    };
    // left/right point offsets, one pair per entry
    public static final byte[][][] wheelOffsets = {
        {{-18, -1}, {18, -1}},
        {{-12, 6}, {12, 6}},
        {{-15, 0}, {15, 0}},
        {{-18, 3}, {18, 3}},
        {{-17, 3}, {17, 3}},
        {{-18, 1}, {18, 1}},
        {{-17, 0}, {17, 0}},
        {{-17, 0}, {17, 0}},
        {{-19, -2}, {19, -2}},
        {{-17, 1}, {17, 1}},
        {{-18, 0}, {18, 0}}
    };
    // scaled x, y pairs
    public static final int[] trackCoords = {
        (int)(21 * scaleX), (int)(17 * scaleY) - 2, (int)(19 * scaleX), (int)(17 * scaleY) - 2,
        (int)(17 * scaleX), (int)(17 * scaleY) - 2, (int)(15 * scaleX), (int)(17 * scaleY) - 2,
        (int)(13 * scaleX), (int)(17 * scaleY) - 2, (int)(11 * scaleX), (int)(17 * scaleY) - 2,
        (int)(9 * scaleX), (int)(17 * scaleY) - 2, (int)(7 * scaleX), (int)(17 * scaleY) - 2,
        (int)(5 * scaleX), (int)(17 * scaleY) - 2, (int)(3 * scaleX), (int)(15 * scaleY),
        (int)(2 * scaleX), (int)(14 * scaleY), (int)(scaleX), (int)(12 * scaleY),
        (int)scaleX, (int)(10 * scaleY), (int)scaleX, (int)(8 * scaleY),
        (int)scaleX, (int)(6 * scaleY), (int)(2 * scaleX), (int)(4 * scaleY),
        (int)(3 * scaleX), (int)(3 * scaleY), (int)(5 * scaleX), (int)(2 * scaleY),
        (int)(7 * scaleX), (int)scaleY, (int)(9 * scaleX), (int)scaleY,
        (int)(11 * scaleX), (int)scaleY, (int)(13 * scaleX), (int)scaleY,
        (int)(15 * scaleX), (int)scaleY, (int)(17 * scaleX), (int)scaleY,
        (int)(19 * scaleX), (int)scaleY, (int)(21 * scaleX), (int)scaleY,
        (int)(23 * scaleX), (int)scaleY, (int)(25 * scaleX), (int)scaleY,
        (int)(27 * scaleX), (int)scaleY, (int)(29 * scaleX), (int)scaleY,
        (int)(31 * scaleX), (int)scaleY, (int)(33 * scaleX), (int)scaleY,
        (int)(35 * scaleX), (int)scaleY, (int)(37 * scaleX), (int)scaleY,
        (int)(39 * scaleX), (int)(2 * scaleY), (int)(41 * scaleX), (int)(4 * scaleY),
        (int)(42 * scaleX), (int)(6 * scaleY), (int)(42 * scaleX), (int)(8 * scaleY),
        (int)(42 * scaleX), (int)(10 * scaleY), (int)(42 * scaleX), (int)(12 * scaleY),
        (int)(41 * scaleX), (int)(14 * scaleY), (int)(40 * scaleX), (int)(15 * scaleY),
        (int)(38 * scaleX), (int)(17 * scaleY) - 2, (int)(36 * scaleX), (int)(17 * scaleY) - 2,
        (int)(34 * scaleX), (int)(17 * scaleY) - 2, (int)(32 * scaleX), (int)(17 * scaleY) - 2,
        (int)(30 * scaleX), (int)(17 * scaleY) - 2, (int)(28 * scaleX), (int)(17 * scaleY) - 2,
        (int)(26 * scaleX), (int)(17 * scaleY) - 2, (int)(24 * scaleX), (int)(17 * scaleY) - 2
    };
    // race view: sky strip above viewTop, road view down to groundTop, HUD panel below
    public static final int   viewTop = 52;
    public static final int   groundTop = 272;
    /**
     * 272 - 52 gives 220 rows.
     */
    public static final int   viewHeight = groundTop - viewTop;
    /**
     * Runs from viewTop to the bottom of the 320-row screen, which is 268 rows.
     */
    public static final int   raceViewHeight = 320 - viewTop;
    public static final int   hudBottom = groundTop;
    public static final int   horizonOffset = 100;
    // cutscene letterbox bars, the text centred in the lower one
    public static final int   cutsceneTop = 40;
    public static final int   cutsceneBottom = 60;
    /**
     * The lower bar spans rows 260 to 320, and its midpoint 320 - 30 is 290.
     */
    public static final int   cutsceneTextY = 320 - (cutsceneBottom >> 1);
    // camera: focal length 200 (as in renderRoad's example), distance behind the player, shake
    public static final int   baseCameraDistance = 200;
    public static final int   cameraBack = 300;
    public static final int   shakeDecay = 400;
    /**
     * Both fields hold the same value, 200.
     */
    public static final int   presetCameraDistance = baseCameraDistance;
    public static final int   presetCameraHeight = 100;
    // minimap path, stat label text ids, palette pairs per car (11 cars)
    public static final int[] mapPath = trackCoords;
    public static final int[] labelIds = {343, 344, 360, 359};
    /**
     * Each of the 11 entries here and in wheelOffsets mirrors its left x into a positive right x
     * at the same y.
     */
    public static final byte[][][] carPaletteTable = {
        {{0, 1}, {2, 3}}, {{0, 1}, {2, 3}}, {{0, 1}, {2, 3}}, {{0, 1}, {2, 3}},
        {{0, 1}, {2, 3}}, {{0, 1}, {2, 3}}, {{0, 1}, {2, 3}}, {{0, 1}, {2, 3}},
        {{0, 1}, {2, 3}}, {{0, 1}, {2, 3}}, {{0, 1}, {2, 3}}
    };
}
