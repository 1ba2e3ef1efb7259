/*
 * Shared static helpers for the game canvas: animation frames, rectangle and triangle fills
 * clipped to the screen, text labels drawn through font sheets, record store closing, event-driven
 * flow changes and key mapping for two device model prefixes. Every draw helper paints through the
 * static graphics field, so that field must be set before any of them is called. Triangle filling
 * runs clipTriangleEdge once along x and once along y with the coordinates swapped, using
 * triangleBuffer and listOffset as a shared queue of clipped pieces. applyEvent and
 * drawProgressBar share the slider and pending fields: events clamp and set them, and the bar
 * repaints only when its shown values lag behind.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable {

    static final int[] softKeyCodes = {
            277, 279,
            286, 289,
            280
    };

    /**
     * Read by drawProgressBar, whose full-bar blink uses the low nine bits of this counter.
     */
    static long tickCounter;
    /**
     * applyEvent leaves the pending fields alone while this is 2 or 3.
     */
    static int phase;

    static final int levelCount;
    static Graphics graphics;
    /**
     * applyEvent clamps this to at most 100 after every event.
     */
    static int volume;

    static int currentOffset;
    static int sliderMax;
    static int sliderTarget;
    static int sliderShownMax;
    static int sliderShownValue;
    /**
     * Kept at or below 4096 by applyEvent; drawProgressBar treats exactly 4096 as a full bar.
     */
    static int scrollLimit;
    /**
     * Set to 16384 by applyEvent when a new pending target is accepted; a value of zero or less
     * lets any event replace the target.
     */
    static int pendingLimit;
    static int pendingTarget;
    /**
     * Written only by event 15, as a time span scaled by 1024/100.
     */
    private static int cacheTicks;
    static SpriteSheet[] sprites;
    /**
     * Holds one x,y byte pair per frame for each animation, read by drawFrame at index frame*2 and
     * frame*2+1.
     */
    static byte[][] frameOffsets;
    static Image[][] frameImages;
    static SpriteSheet[] fonts;
    static int stageTime;
    static Format player;
    static int bonus;
    /**
     * Queue of clipped triangles, six ints (x1,y1,x2,y2,x3,y3) per entry, filled by
     * addTriangleEdge.
     */
    private static int[] triangleBuffer;
    /**
     * Number of triangles queued in triangleBuffer; fillTriangleClipped resets it to zero before
     * each triangle.
     */
    private static int listOffset;
    static RecordStore recordStore;
    private static String deviceModel;
    /**
     * Clip rectangle used by fillClipRect; it is separate from the clip set on graphics.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    // Draws the animation frame for progress p (0..4096) and returns the frame index.
    static int drawFrame(int t, int p, int x, int y, int anchor,
                                       int clipX, int clipY, int clipW, int clipH) {
        Image[] images;

        int totalFrames = (images = frameImages[t]).length;

        p = (p > 4096) ? 4096 : p;
        // Progress is fixed point with 4096 as the end, so the frame is p*frames/4096 rounded down
        // after subtracting one: with 8 frames, p=4096 gives 32767>>12 = 7 and p=2048 gives
        // 16383>>12 = 3.
        int currentFrame = (p * totalFrames - 1) >> 12;

        byte[] coords = frameOffsets[t];
        // Each frame carries its own offset so that frames of different sizes line up around the
        // same anchor point.
        x += coords[currentFrame << 1];
        y += coords[(currentFrame << 1) + 1];

        Image image;
        int width = (image = images[currentFrame]).getWidth();
        int height = image.getHeight();

        // Skips the draw when the frame lies wholly left of or above the clip area, but still
        // reports the frame so callers can track the animation.
        if ((x < clipX && x + (width) < clipX) || (y + (height) < clipY && y < clipY)) {
            return currentFrame;
        }

        // Likewise skips frames that start past the right or bottom edge of the clip area.
        if (x > clipX + clipW || y > clipY + clipH) {
            return currentFrame;
        }

        drawRegion(graphics, image, 0, 0, width, height, SpriteSheet.transforms[0], x, y, 0);
        return currentFrame;
    }

    /**
     * Fills the part of the rectangle that falls inside the clipX/clipY/clipWidth/clipHeight area.
     * For example, with clip 0..240 in x, x=-10 and w=50 becomes x=0 and w=40.
     */
    static void fillClipRect(int x, int y, int w, int h) {
        int x2 = clipX + clipWidth;
        int y2 = clipY + clipHeight;
        // Returns without drawing when the rectangle misses the clip area entirely, so the
        // trimming below never sees a rectangle that lies wholly outside.
        if (x >= clipX + clipWidth || x + w < clipX || y >= clipY + clipHeight || y + h < clipY) {
            return;
        } else {
            if (x < clipX) {
                w -= clipX - x;
                x = clipX;
            }
            
            // Trims the right edge to end at x2; a width of 300 at x=0 with x2=240 becomes 240.
            if (x + w >= x2) {
                w -= (x + w) - x2;
            }
            
            if (y < clipY) {
                h -= clipY - y;
                y = clipY;
            }
            
            if (y + h >= y2) {
                h -= (y + h) - y2;
            }
            graphics.fillRect(x, y, w, h);
            return;
        }
    }

    /**
     * Appends one triangle to the queue; when swap is true the caller passed y values as x, so
     * each pair is swapped back and the queue always holds real x,y order.
     */
    private static void addTriangleEdge(int x1, int y1, int x2, int y2, int x3, int y3, boolean swap) {
        int offset = listOffset * 6;
        if (!swap) {
            triangleBuffer[offset] = x1;
            triangleBuffer[offset + 1] = y1;
            triangleBuffer[offset + 2] = x2;
            triangleBuffer[offset + 3] = y2;
            triangleBuffer[offset + 4] = x3;
            triangleBuffer[offset + 5] = y3;
        } else {
            triangleBuffer[offset] = y1;
            triangleBuffer[offset + 1] = x1;
            triangleBuffer[offset + 2] = y2;
            triangleBuffer[offset + 3] = x2;
            triangleBuffer[offset + 4] = y3;
            triangleBuffer[offset + 5] = x3;
        }

        listOffset++;
    }

    // Returns true when all x values lie in [0, max); otherwise queues the clipped pieces and returns false.
    private static boolean clipTriangleEdge(int x1, int y1, int x2, int y2, int x3, int y3, int min, int max, boolean swap) {
        // In range on this axis: the caller may go on to test the other axis or draw as is.
        boolean outOfRange = !(x1 >= 0 && x2 >= 0 && x3 >= 0 && x1 < max && x2 < max && x3 < max);
        if (!outOfRange) {
            return true;
        }
        int tmp;
        // These three compare-and-swap steps sort the vertices by x in falling order, so x1 >= x2
        // >= x3 afterwards, with each y moving with its x.
        if (x3 > x2) {
            tmp = x3;
            x3 = x2;
            x2 = tmp;
            tmp = y3;
            y3 = y2;
            y2 = tmp;
        }
        if (x2 > x1) {
            tmp = x2;
            x2 = x1;
            x1 = tmp;
            tmp = y2;
            y2 = y1;
            y1 = tmp;
        }
        if (x3 > x2) {
            tmp = x3;
            x3 = x2;
            x2 = tmp;
            tmp = y3;
            y3 = y2;
            y2 = tmp;
        }
        // A zero-width triangle, or one wholly below 0 or wholly at or past max, queues nothing
        // and returns false, so nothing is drawn for it.
        if (x1 == x3 || x1 < 0 || x3 >= max) {
            return false;
        }
        int intersect1 = -1;
        int intersect2 = -1;
        int intersect3 = -1;
        // Finds where the edges cross x=0 by linear interpolation; edge 1-3 always crosses, and
        // either 1-2 or 2-3 crosses depending on which side x2 lies.
        if (x3 < 0) {
            intersect2 = y1 + ((y3 - y1) * (0 - x1)) / (x3 - x1);
            if (x2 < 0) {
                intersect1 = y1 + ((y2 - y1) * (0 - x1)) / (x2 - x1);
            } else {
                intersect3 = y2 + ((y3 - y2) * (0 - x2)) / (x3 - x2);
            }
        }
        int intersect4 = -1;
        int intersect5 = -1;
        int intersect6 = -1;
        // Crossings with the right boundary max-1 in the same way, used when the largest x runs
        // past the range.
        if (x1 >= max) {
            intersect5 = y1 + ((y3 - y1) * (max - x1 - 1)) / (x3 - x1);
            if (x2 >= max) {
                intersect6 = y2 + ((y3 - y2) * (max - 1 - x2)) / (x3 - x2);
            } else {
                intersect4 = y1 + ((y2 - y1) * (max - 1 - x1)) / (x2 - x1);
            }
        }
        // Splits the visible part into one to three triangles, depending on which bounds are
        // crossed and on which side the middle vertex falls.
        if (x3 < 0) {
            if (x1 >= max) {
                if (x2 < 0) {
                        addTriangleEdge(0, intersect1, 0, intersect2, max, intersect4, swap);
                        addTriangleEdge(max, intersect5, 0, intersect2, max, intersect4, swap);
                } else if (x2 >= max) {
                        addTriangleEdge(0, intersect3, 0, intersect2, max, intersect6, swap);
                        addTriangleEdge(0, intersect2, max, intersect5, max, intersect6, swap);
                } else {
                        addTriangleEdge(x2, y2, 0, intersect3, max, intersect4, swap);
                        addTriangleEdge(0, intersect3, 0, intersect2, max, intersect4, swap);
                        addTriangleEdge(0, intersect2, max, intersect5, max, intersect4, swap);
                }
            } else if (x2 < 0) {
                    addTriangleEdge(0, intersect1, 0, intersect2, x1, y1, swap);
            } else {
                    addTriangleEdge(0, intersect3, 0, intersect2, x1, y1, swap);
                    addTriangleEdge(0, intersect3, x2, y2, x1, y1, swap);
            }
        } else if (x1 >= max) {
            if (x2 >= max) {
                    addTriangleEdge(max, intersect6, max, intersect5, x3, y3, swap);
            } else {
                    addTriangleEdge(max, intersect5, max, intersect4, x3, y3, swap);
                    addTriangleEdge(max, intersect4, x2, y2, x3, y3, swap);
            }
        }
        return false;
    }

    /**
     * Fills a triangle limited to 0..239 in x and 0..319 in y. The x pass runs first; each piece
     * it produces then goes through the y pass, and pieces that need y clipping are appended to
     * the same queue behind the first count entries.
     */
    static void fillTriangleClipped(int x1, int y1, int x2, int y2, int x3, int y3) {
        int count = 0;
        int offset = 0;
        listOffset = 0;
        // Both passes succeed only when no vertex is out of range, so the triangle is drawn
        // directly and count stays zero.
        if (clipTriangleEdge(x1, y1, x2, y2, x3, y3, 0, 239, false)) {
            // The arguments are swapped so the same routine clips along y; swap=true stores the
            // resulting pieces in normal x,y order.
            if (clipTriangleEdge(y1, x1, y2, x2, y3, x3, 0, 320, true)) {
                graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
            }
        } else {
            // Only the pieces from the x pass are looped over here; pieces added by the y pass
            // inside the loop sit after count and are drawn by the loop below.
            count = listOffset;
            for (int i = 0; i < count; i++) {
                int tx1 = triangleBuffer[offset];
                int ty1 = triangleBuffer[offset + 1];
                int tx2 = triangleBuffer[offset + 2];
                int ty2 = triangleBuffer[offset + 3];
                int tx3 = triangleBuffer[offset + 4];
                int ty3 = triangleBuffer[offset + 5];
                offset += 6;
                // A piece already inside the y range is drawn at once; otherwise its y-clipped
                // parts are queued.
                if (clipTriangleEdge(ty1, tx1, ty2, tx2, ty3, tx3, 0, 320, true)) {
                    graphics.fillTriangle(tx1, ty1, tx2, ty2, tx3, ty3);
                }
            }
        }
        // Draw the pieces queued by the last clipping pass
        int i = count * 6;
        for (int n = count; n < listOffset; n++) {
            int a1 = triangleBuffer[i];
            int b1 = triangleBuffer[i + 1];
            int a2 = triangleBuffer[i + 2];
            int b2 = triangleBuffer[i + 3];
            int a3 = triangleBuffer[i + 4];
            int b3 = triangleBuffer[i + 5];
            i += 6;
            graphics.fillTriangle(a1, b1, a2, b2, a3, b3);
        }
    }

    /**
     * Inserts line breaks where FlowControl.findBreak says a line must end, starting each search
     * just after the previous break.
     */
    static final String wrapText(String str, int maxWidth, int lineCount) {
        int i = str.length();
        // Each break replaces one character with a newline, so result keeps the length of str and
        // positions found in str stay valid in result.
        String result = new String(str);
        int j = 0;
        
        for (int l = 0; l < i;) {
            // A break position equal to the start means no usable break, unless it is an existing
            // newline; then j is set to the end, which stops the loop without changing the text.
            if ((j = FlowControl.findBreak(str, maxWidth, l, lineCount)) == l && str.charAt(j) != '\n') {
                j = i;
            }
            int next = j + 1;
            if (j < i) {
                result = new StringBuffer().append(result.substring(0, j)).append('\n').append(result.substring(next)).toString();
            }
            l = next;
        }
        return result;
    }

    /**
     * Draws localized text looked up by id through Resources.getString with the font sheet at imgIdx.
     */
    static final void drawImageLabel(int id, int imgIdx, int x, int y, int anchor, boolean wrap) {
        fonts[imgIdx].drawString(graphics, Resources.getString(id), x, y, anchor);
    }

    static final void drawLabel(String txt, int imgIdx, int x, int y, int anchor) {
        fonts[imgIdx].drawString(graphics, txt, x, y, anchor);
    }

    static final void drawLabelFlagged(String txt, int imgIdx, int x, int y, int anchor, boolean wrap) {
        fonts[imgIdx].drawString(graphics, txt, x, y, anchor);
    }

    /**
     * An unsupported encoding or a drawing failure is swallowed, so nothing is drawn in that case.
     */
    static final void drawUtf8Label(byte[] bytes, int imgIdx, int x, int y, int anchor) {
        try {
            fonts[imgIdx].drawString(graphics, new String(bytes, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
        }
    }

    static final int measureLabel(String str, int fontId, int x, int y, int anchor) {
        return fonts[fontId].drawString(graphics, str, x, y, anchor);
    }

    static void closeRecords() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // Cleared even when closing throws, so later calls return early instead of retrying.
        recordStore = null;
    }

    /**
     * Maps a game event to a FlowControl.enter call, then clamps shared values and may replace the
     * pending target. Events with no case (such as 5 or 9) still go through the clamps and pending
     * logic.
     */
    static void applyEvent(int eventType) {
        switch (eventType) {
            case 0:
                FlowControl.enter(2, 0, 10, 5, 6, false);
                break;
            case 1:
                FlowControl.enter(3, 0, 20, 7, 8, false);
                break;
            case 2:
                if (player.doorKey != -1) {
                    FlowControl.enter(1, 2, 25, 13, -1, false);
                }
                break;
            case 3:
                // Event 3 does nothing unless the score is over 227555.
                if (player.score > 227555) {
                    FlowControl.enter(3, 2, 512, 11, 12, false);
                }
                break;
            case 4:
                FlowControl.enter(3, 0, 16, 9, 10, false);
                break;
            case 6:
                FlowControl.enter(5, 2, 85, 3, 4, false);
                break;
            case 7:
            case 12:
                FlowControl.enter(4, 5, 51, 3, 4, false);
                break;
            case 8:
            case 10:
            case 14:
                FlowControl.enter(6, 5, 256, 3, 4, true);
                break;
            case 11:
                FlowControl.enter(1, 5, 256, 3, 4, true);
                break;
            case 13:
                FlowControl.enter(6, 5, 256, 3, 4, true);
                break;
            case 15:
                if (player.stage >= 2) {
                    return;
                }
                // Time span scaled by 1024/100: a span of 50 gives 51200/100 = 512. For stage 2
                // and up the method returns before the clamps and pending update below.
                cacheTicks = stageTime - player.startTime + bonus;
                cacheTicks <<= 10;
                cacheTicks /= 100;
                break;
            case 16:
            case 20:
                FlowControl.enter(7, 15, 1536, 1, 2, true);
                break;
            case 17:
                FlowControl.enter(8, 20, 2048, 1, 2, true);
                break;
            case 18:
                FlowControl.enter(8, 20, 1536, 1, 2, true);
                break;
            case 19:
                FlowControl.enter(7, 15, 768, 1, 2, true);
                break;
        }
        if (volume > 100) {
            volume = 100;
        }
        if (scrollLimit > 4096) {
            scrollLimit = 4096;
        }
        // Events 16 to 18 always set their own target, which also makes the following test pass,
        // so they replace the pending entry unless phase is 2 or 3.
        if (eventType == 17 || eventType == 18 || eventType == 16) {
            pendingTarget = eventType + 85;
        }
        // Other events replace the pending entry only when it has run out or when their value
        // eventType+85 is at least the current target; equal values re-arm the limit to 16384.
        if (pendingLimit <= 0 || eventType + 85 >= pendingTarget) {
            if (phase != 3 && phase != 2) {
                pendingTarget = eventType + 85;
                pendingLimit = 16384;
            }
        }
    }

    /**
     * Replaces any sheet already in that slot with the one returned by Draw.loadImage.
     */
    static void loadSprite(int spriteId, boolean flag) {
        sprites[spriteId] = Draw.loadImage(spriteId, flag, 0, -1);
    }

    /**
     * Draws the bar from sprite sheet 25 at 61,15. It repaints only when the shown value or max
     * differ from sliderTarget or sliderMax, so calling it every frame costs little.
     */
    static void drawProgressBar() {
        if (scrollLimit == 4096) {
            // Full bar blinks between two frames
            if ((tickCounter & 0x1ffL) <= 255L) {
                sprites[25].drawFrame(graphics, 20, 61, 15, 0);
                return;
            }
            sprites[25].drawFrame(graphics, 21, 61, 15, 0);
            return;
        }
        if (sliderShownValue != sliderTarget || sliderShownMax != sliderMax) {
            // Bar positions are fixed point with 4096 as the whole scale: currentOffset 2048 with
            // barScale 100 gives 50 pixels, so x = 111 + barOffset.
            int valueX = (currentOffset * Layout.barScale >> 12) + 61 + Layout.barOffset;
            int targetX = (sliderTarget * Layout.barScale >> 12) + 61 + Layout.barOffset;
            // Once the offset has reached the max but not the target, the split is drawn at the
            // target instead of the current value.
            if (currentOffset == sliderMax && currentOffset != sliderTarget) {
                graphics.setClip(61, 15, targetX - 61, 21);
                sprites[25].drawFrame(graphics, 20, 61, 15, 0);
                graphics.setClip(targetX, 15, 118, 21);
                sprites[25].drawFrame(graphics, 22, 61, 15, 0);
            } else {
                // The filled frame 20 is clipped to the left of the split and the empty frame 22
                // to its right, so two full frames make one partly filled bar.
                graphics.setClip(61, 15, valueX - 61, 21);
                sprites[25].drawFrame(graphics, 20, 61, 15, 0);
                graphics.setClip(valueX, 15, 118, 21);
                sprites[25].drawFrame(graphics, 22, 61, 15, 0);
            }
            // Records what was painted, so the next call skips the repaint until the target or max
            // changes.
            sliderShownValue = sliderTarget;
            sliderShownMax = sliderMax;
        }
    }
}
