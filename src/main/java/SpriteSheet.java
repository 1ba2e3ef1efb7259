/*
 * A sprite: frames made of pieces, palettes and fonts.
 *
 * A sprite entry (big-endian, every number a 16-bit short unless said otherwise):
 *   paletteCount, colorCount, then paletteCount x colorCount ARGB ints (4 bytes each);
 *   moduleCount, then per module: width, height, width x height bytes of color indices, by rows;
 *   frameCount, then per frame: pieceCount, then per piece: module, x offset, y offset;
 *   animCount, then per animation: length, then that many frame indices.
 * A module is one image piece; a frame lays pieces out at offsets from its anchor point; an
 * animation is a list of frames. A font is a sprite whose frame n is glyph n, reached through
 * charMap, and whose fontMetrics row sets the spacing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    /** MIDP Sprite transform for each draw flag value: bit 0 mirrors across x, bit 1 across y. */
    static final int[] transforms = {0, 2, 1, 3};
    /** Width of the widest line drawString last drew, or of the string measureString measured. */
    static int lastWidth;
    /** When not -1, drawString draws only the characters from drawRangeStart to drawRangeEnd. */
    static int drawRangeStart = -1;
    static int drawRangeEnd = -1;

    /** ARGB colors of each palette, by color index; alpha 0 is transparent. */
    int[][] palettes;
    /** The palette frames are drawn in. */
    int paletteIndex;
    /** The entry bytes, whose pixels build module images; null once dropEntryData() is called. */
    byte[] frameData;
    int moduleCount;
    /** Module images built for each palette: [palette][module]. */
    Image[][] moduleImages;
    /** Font: glyph frame of each character code. */
    short[] charMap;
    /** Font: [0] pixels after each character, [1] line height, [3] gap menus leave after a label. */
    short[] fontMetrics;
    private short[] moduleWidths;
    private short[] moduleHeights;
    /** Offset in frameData of each module's pixels; -1 for a module whose pixels are not kept. */
    private int[] modulePixels;
    /** Per frame: module, x, y of each piece. */
    private short[][] frames;
    /** Per animation: its frames. */
    private short[][] anims;
    private int readAt;

    /**
     * Reads the sprite entry at offset in data. Only modules firstModule to lastModule (-1: to
     * the last) keep their pixels; the others draw nothing.
     */
    void loadSpriteData(byte[] data, int offset, int firstModule, int lastModule) {
        frameData = data;
        readAt = offset;
        palettes = new int[read()][read()];
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = (read() << 16) | (read() & 0xFFFF);
            }
        }
        moduleImages = new Image[palettes.length][];
        moduleCount = read();
        moduleWidths = new short[moduleCount];
        moduleHeights = new short[moduleCount];
        modulePixels = new int[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidths[m] = (short) read();
            moduleHeights[m] = (short) read();
            boolean kept = m >= firstModule && (lastModule < 0 || m <= lastModule);
            modulePixels[m] = kept ? readAt : -1;
            readAt += moduleWidths[m] * moduleHeights[m];
        }
        frames = readLists(3);
        anims = readLists(1);
    }

    private int read() {
        readAt += 2;
        return (short) ((frameData[readAt - 2] << 8) | (frameData[readAt - 1] & 0xFF));
    }

    private short[][] readLists(int itemSize) {
        short[][] lists = new short[read()][];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new short[read() * itemSize];
            for (int j = 0; j < lists[i].length; j++) {
                lists[i][j] = (short) read();
            }
        }
        return lists;
    }

    /**
     * Builds the images of modules firstModule to lastModule (-1: to the last) in palette; when
     * copyPalette is not -1, that palette draws with the same images.
     */
    void buildPalette(int palette, int firstModule, int lastModule, int copyPalette) {
        if (lastModule < 0) {
            lastModule = moduleCount - 1;
        }
        if (moduleImages[palette] == null) {
            moduleImages[palette] = new Image[moduleCount];
        }
        int[] colors = palettes[palette];
        for (int m = firstModule; m <= lastModule; m++) {
            if (modulePixels[m] >= 0) {
                int[] argb = new int[moduleWidths[m] * moduleHeights[m]];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = colors[frameData[modulePixels[m] + i] & 0xFF];
                }
                moduleImages[palette][m] = Image.createRGBImage(argb, moduleWidths[m], moduleHeights[m], true);
            }
        }
        if (copyPalette >= 0) {
            moduleImages[copyPalette] = moduleImages[palette];
        }
    }

    /** Drops the entry bytes: the images built so far are kept, and no more are built. */
    void dropEntryData() {
        frameData = null;
    }

    void setPalette(int palette) {
        paletteIndex = palette;
    }

    /**
     * Draws frame with its anchor point at x, y; flags mirror it as transforms says. A module with
     * no image in the current palette is built first while the entry bytes are still held.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        short[] pieces = frames[frame];
        for (int i = 0; i < pieces.length; i += 3) {
            int m = pieces[i];
            Image[] images = moduleImages[paletteIndex];
            if ((images == null || images[m] == null) && frameData != null) {
                buildPalette(paletteIndex, m, m, -1);
                images = moduleImages[paletteIndex];
            }
            if (images != null && images[m] != null) {
                int px = (flags & 1) != 0 ? x - pieces[i + 1] - moduleWidths[m] : x + pieces[i + 1];
                int py = (flags & 2) != 0 ? y - pieces[i + 2] - moduleHeights[m] : y + pieces[i + 2];
                g.drawRegion(images[m], 0, 0, moduleWidths[m], moduleHeights[m], transforms[flags & 3], px, py,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void drawAnimFrame(Graphics g, int anim, int index, int x, int y, int flags) {
        drawFrame(g, anims[anim][index], x, y, flags);
    }

    int getAnimFrameCount(int anim) {
        return anims[anim].length;
    }

    int getAnimFrame(int anim, int index) {
        return anims[anim][index];
    }

    int getFrameModuleCount(int frame) {
        return frames[frame].length / 3;
    }

    int getFrameModule(int frame, int piece) {
        return frames[frame][piece * 3];
    }

    int offsetX(int frame, int piece) {
        return frames[frame][piece * 3 + 1];
    }

    int offsetY(int frame, int piece) {
        return frames[frame][piece * 3 + 2];
    }

    int getFrameWidth(int frame) {
        return extent(frame, 1, moduleWidths);
    }

    int getFrameHeight(int frame) {
        return extent(frame, 2, moduleHeights);
    }

    /** Span of the frame's pieces along one axis: offsets at axis, module sizes in sizes. */
    private int extent(int frame, int axis, short[] sizes) {
        short[] pieces = frames[frame];
        int low = 0;
        int high = 0;
        for (int i = 0; i < pieces.length; i += 3) {
            int start = pieces[i + axis];
            int end = start + sizes[pieces[i]];
            if (i == 0 || start < low) {
                low = start;
            }
            if (i == 0 || end > high) {
                high = end;
            }
        }
        return high - low;
    }

    /**
     * Draws frame of sprite at x, y (its top-left) as a wipe from the top: time of duration
     * shows that share of its height.
     */
    static void drawWipe(SpriteSheet sprite, int frame, int x, int y, int time, int duration) {
        Graphics g = GameState.graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, sprite.getFrameWidth(frame), sprite.getFrameHeight(frame) * time / duration);
        sprite.drawFrame(g, frame, x, y, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Sets lastWidth to the width of the font's characters from to end (exclusive) of s. */
    int measureString(String s, int from, int end) {
        int width = 0;
        for (int i = from; i < end; i++) {
            width += getFrameWidth(charMap[s.charAt(i)]) + fontMetrics[0];
        }
        return lastWidth = width;
    }

    /**
     * Draws s (its highlight range, when set) with this font, a line per '\n', a glyph's height
     * and fontMetrics[1] apart; anchor places the lines as Graphics anchors do. Returns the widest
     * line's width.
     */
    int drawString(Graphics g, String s, int x, int y, int anchor) {
        int from = drawRangeStart < 0 ? 0 : drawRangeStart;
        int to = drawRangeEnd < 0 ? s.length() : drawRangeEnd;
        int lines = 1;
        int lineHeight = getFrameHeight(0) + fontMetrics[1];
        for (int i = from; i < to; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * lineHeight;
        }
        int widest = 0;
        for (int start = from; start <= to; start++) {
            int end = s.indexOf('\n', start);
            if (end < 0 || end > to) {
                end = to;
            }
            int width = measureString(s, start, end);
            widest = Math.max(widest, width);
            int cx = (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
            for (; start < end; start++) {
                int glyph = charMap[s.charAt(start)];
                // The character table has no space: a space takes a glyph's room and draws nothing.
                if (s.charAt(start) != ' ') {
                    drawFrame(g, glyph, cx, y, 0);
                }
                cx += getFrameWidth(glyph) + fontMetrics[0];
            }
            y += lineHeight;
        }
        return lastWidth = widest;
    }
}
