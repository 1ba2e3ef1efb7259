/*
 * Builds a small sprite entry byte by byte in the layout that loadSpriteData reads. It draws the
 * entry onto lcdui images and compares the pixels as text. The sheet helper writes a two-colour
 * palette, solid red modules and one frame per module. The pixels helper renders an image row by
 * row. The tests check a frame's size, its placement and its mirroring, and the font path that
 * uses charMap and fontMetrics set on the built sheet.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Sprite entries drawn onto an image; lcdui images need the emulator, so the MIDlet is started. */
public class SpriteSheetTest {

    /**
     * Opaque red as getRGB returns it; pixels() marks only this value.
     */
    static final int RED = 0xFFFF0000;

    /**
     * An entry with palette {transparent, red}, red modules of the given sizes, and frame n
     * holding module n at (pieceX, pieceY).
     */
    static SpriteSheet sheet(int pieceX, int pieceY, int... sizes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        // Palette of two colours: index 0 holds zero, index 1 holds RED.
        out.writeShort(2);
        out.writeInt(0);
        out.writeInt(RED);
        out.writeShort(sizes.length / 2);
        for (int i = 0; i < sizes.length; i += 2) {
            out.writeShort(sizes[i]);
            out.writeShort(sizes[i + 1]);
            for (int p = 0; p < sizes[i] * sizes[i + 1]; p++) {
                // Each pixel is palette index 1, so every module is solid red.
                out.writeByte(1);
            }
        }
        out.writeShort(sizes.length / 2);
        for (int i = 0; i < sizes.length / 2; i++) {
            // Each frame has one piece: module i at (pieceX, pieceY).
            out.writeShort(1);
            out.writeShort(i);
            out.writeShort(pieceX);
            out.writeShort(pieceY);
        }
        out.writeShort(0);
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadSpriteData(bytes.toByteArray(), 0, 0, -1);
        return sheet;
    }

    /** The pixels of image as a string, '#' for red and '.' for anything else. */
    static String pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < argb.length; i++) {
            // A slash starts each row after the first.
            s.append(i > 0 && i % image.getWidth() == 0 ? "/" : "").append(argb[i] == RED ? '#' : '.');
        }
        return s.toString();
    }

    @Test
    public void drawsFrameOfItsSizeAtItsPlaceAndMirrored() throws Exception {
        GameStartTest.startGame();
        SpriteSheet sheet = sheet(1, 1, 3, 2);
        assertEquals(3, sheet.getFrameWidth(0));
        assertEquals(2, sheet.getFrameHeight(0));
        Image image = Image.createImage(8, 4);
        // Frame 0 is 3x2 with its piece at (1,1), so drawn at (2,0) it fills columns 3 to 5 of
        // rows 1 and 2.
        sheet.drawFrame(image.getGraphics(), 0, 2, 0, 0);
        assertEquals("......../...###../...###../........", pixels(image));
        image = Image.createImage(8, 4);
        // Flag 3 flips both axes: 5-1-3 = 1 and 4-1-2 = 1, so the frame covers columns 1 to 3 of
        // rows 1 and 2.
        sheet.drawFrame(image.getGraphics(), 0, 5, 4, 3);
        assertEquals("......../.###..../.###..../........", pixels(image));
    }

    @Test
    public void fontMeasuresAndDrawsString() throws Exception {
        GameStartTest.startGame();
        SpriteSheet font = sheet(0, 0, 1, 2, 2, 2);
        font.charMap = new short[128];
        // Only 'B' maps to frame 1; 'A' keeps 0 and draws the 1x2 module.
        font.charMap['B'] = 1;
        font.fontMetrics = new short[] {1, 1, 0, 0};
        assertEquals(5, font.measureString("AB", 0, 2));
        Image image = Image.createImage(8, 6);
        // Each line is centred on x = 4 by itself: "AB" starts at column 2 and the lone "B" at
        // column 3. The lines sit three rows apart.
        font.drawString(image.getGraphics(), "AB\nB", 4, 6, Graphics.HCENTER | Graphics.BOTTOM);
        assertEquals("..#.##../..#.##../......../...##.../...##.../........", pixels(image));
        // After both lines are drawn, lastWidth holds 5, the measure of "AB".
        assertEquals(5, SpriteSheet.lastWidth);
    }
}
