/*
 * Draws one frame of a pseudo-3D road scene on a 240 by 320 view. renderRoad first walks eight
 * road segments ahead of the camera and fills per-slot tables with camera-relative positions and
 * projected screen trapezoids. It then paints the road surface, side strips and bands front to
 * back, shrinking a free view rectangle and recording it per slot. Next it fills the sky,
 * background and scenery into what remains and passes the HUD objects and player to
 * MenuScreens.insertSorted. Last it draws walls, shape objects, boxes, sprites and overlay lines
 * back to front, clipped by the recorded rectangles, so the passes must run in this order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so renderRoad and any code that sets up track and camera data share one
 * copy of the state; the per-slot tables are rewritten on every call.
 */
public final class GameState extends Canvas implements Runnable {
    static final int[] codeTable = {277, 279, 286, 289, 280};
    static Graphics graphics;
    static int phase;
    static boolean hasStarted;
    /**
     * Focal length of the projection: a point at depth d gets scale (lookAtY << 12) / d in 4.12
     * fixed point, e.g. lookAtY 200 at depth 800 gives 1024, a quarter size.
     */
    static int lookAtY;
    static int cameraHeight;
    static int horizonOffset;
    static int headingAngle;
    static int roadOffsetX;
    /**
     * Segment under the camera; the projection walk starts here and wraps to 0 at baseValue.
     */
    static int segmentIndex;
    static int cameraPitch;
    static int cameraRoll;
    static int cameraDepth;
    /**
     * Vertical projection origin: a height z at scale s lands on row horizonY - (z * s >> 12), so
     * larger heights go up the screen.
     */
    static int horizonY;
    static Image backgroundImage;
    static SpriteSheet scenery;
    static int backgroundOffsetX;
    static int backgroundY;
    static int sceneryOffsetX;
    static int sceneryY;
    static int starOffsetY;
    static int skyColor;
    static int groundColor;
    static int farColor;
    static int fogColor;
    /**
     * Depth at which fog starts; fog rises linearly from 0 here to 256 at depth 8192 and is used
     * as the blend weight toward the fog colours.
     */
    static int fogStart;
    static Image[] roadsideSprites;
    static int roadColorA;
    static int roadColorB;
    /**
     * Half the road width in world units; the road spans posX - columnX to posX + columnX, and box
     * objects sit columnX + sideOffset from the centre line.
     */
    static int columnX;
    static int sunColor;
    static int moonColor;
    static int bottomColor;
    /**
     * Number of lanes the road width is split into when segmentFlags cut lanes away; a sum of cut
     * lanes at or above this hides the whole surface.
     */
    static byte laneCount;
    /**
     * Per road sprite frame, the pixel width of one lane, used to skip cut lanes when copying a
     * scanline.
     */
    static short[] spriteOffsets;
    /**
     * Number of segments in the track; every segment index wraps to 0 when it reaches this value.
     */
    static int baseValue;
    /**
     * Heading change added when the walk enters a segment, so the heading accumulates along the
     * eight slots.
     */
    static int[] curvature;
    /**
     * Per-segment pitch angle; roadOffsetX is subtracted before use, and angles are masked to 11
     * bits, a full turn of 2048 steps.
     */
    static int[] roadHeights;
    /**
     * Bits 2-3 give the lanes cut from the left, bits 4-5 the lanes cut from the right.
     */
    static byte[] segmentFlags;
    static byte[] objectCounts;
    static short[][][] objectShapes;
    static int[] bandWidths;
    static int[][] bandColorIndex;
    static byte[] bandFlags;
    static int[] heightTable;
    static byte[] spriteIndex;
    static short[] spriteOffsetX;
    static short[] objectTypes;
    /**
     * Top two bits choose the roadside style: 0x80 a side strip with sides in bits 0 and 1, 0x40 a
     * band whose index is the low nibble, 0xC0 an enclosed wall section with a gate when bit 0x10
     * is set. Bit 0x20 ends the current strip or band run.
     */
    static byte[] segmentStyles;
    /**
     * The tables from here to segmentDy are indexed by slot 0 to 8, not by segment: segmentY holds
     * the lateral coordinate, segmentZ the depth, and segmentDepths the height of each slot's
     * start point.
     */
    static int[] segmentIds;
    static int[] segmentY;
    static int[] segmentZ;
    static int[] segmentDepths;
    static int[] segmentSlopes;
    static int[] segmentDx;
    static int[] segmentDy;
    /**
     * Zero marks a slot whose boundary was not projected; every later pass tests it before
     * dividing or drawing.
     */
    static int[] projectionScales;
    /**
     * The clip tables hold the free view area as it was before each slot was painted front to
     * back; the back-to-front pass clips that slot's objects to it so they cannot cover nearer
     * road.
     */
    static int[] clipBottoms;
    static int[] clipLefts;
    static int[] clipWidths;
    /**
     * farLineCount counts the entries of nearSprites and nearCounts counts those of farSprites;
     * both are zeroed for each slot during the projection walk.
     */
    static short[] farLineCount;
    static Format[][] nearSprites;
    static short[] nearCounts;
    static Format[][] farSprites;
    /**
     * Top row of the area already painted by road scanlines; rows from here down are covered.
     * Reset to 320 each call and lowered as the road is drawn.
     */
    static int titleX;
    /**
     * Projected left edge, row and width of each slot boundary; a width of 0 means the boundary is
     * not visible.
     */
    static int[] screenX;
    static int[] screenY;
    static int[] screenWidths;
    static int sideOffset;
    /**
     * paletteA and paletteB darken the front and shaded side of box objects toward black, detailX
     * lightens the lit side toward white.
     */
    static int paletteA;
    static int paletteB;
    static int detailX;
    static int[] objectPalette;
    static short[] objectWidths;
    static short[] objectHeights;
    static int grassColorA;
    static int grassColorB;
    static int grassColorAltA;
    static int grassColorAltB;
    static int treeColor;
    /**
     * Gate posts are (right - left) * treeWidthScale / 1024 wide and rise by treeHeightNum /
     * treeHeightDen of the wall height; treeHeightDen is also the wall height above the road.
     */
    static int treeWidthScale;
    static int treeHeightNum;
    static int treeHeightDen;
    static int shoulderColorA;
    static int shoulderColorB;
    static Format player;
    static Format lapCounter;
    static Format messageBox;
    static Format positionTimer;
    static Format speedometer;
    static Format[] hudObjects;
    static boolean isPaused;
    /**
     * Row k holds an angle and a length term for the k-th overlay line; five rows are read.
     */
    static int[][] highScores;
    /**
     * A tenth of the lateral drift between slot 0 and slot 3, which shifts the outer end of each
     * overlay line.
     */
    static int sunSpacing;
    static int frameCounter;
    /**
     * Screen shift applied to every full-width fill, so the view can be offset horizontally and
     * vertically.
     */
    static int cameraShiftX;
    static int horizonShift;
    /**
     * True when a wall slot has been drawn and the next nearer wall slot should join it with
     * ceiling and side walls.
     */
    static boolean hasPrevSegment;
    /**
     * Triples of x, y and distance from the screen bottom, indexed via directionMap, which lists
     * for each of 8 animation frames the triples to draw.
     */
    private static int[] menuCoords;
    private static int[][] directionMap;
    /**
     * Clip rectangle captured the first time the sprite lists are drawn; once clipSaved is set it
     * is not captured again here.
     */
    public static boolean clipSaved;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    /**
     * The slot tables need at least 9 entries, since the walk leaves slot 8 as the closing
     * boundary and the drawing passes read slot + 1.
     */
    static void renderRoad() {
        int nextX = 0;
        int nextY = 0;
        int nextZ = 0;
        int segment = segmentIndex;
        int heading = headingAngle;
        // Angles use 2048 steps per turn; sinTable[512 - a & 0x7ff] is the cosine of a because 512
        // is a quarter turn, and table values carry 12 fraction bits.
        int pitch = roadHeights[segment] - roadOffsetX;
        // Camera offsets are negated so every position below is relative to the camera.
        int posX = -cameraRoll;
        int posY = -cameraPitch;
        int camHeight = -cameraHeight;
        // Bobbing of the player on the slope of its own segment
        int bob = player.bounce * Resources.sinTable[512 - (roadHeights[player.segment] - roadOffsetX) & 0x7ff] >> 12;
        // When the camera segment differs from the player's, its slope term is added as well,
        // scaled as if bounce were 1024.
        if (player.segment != segmentIndex) {
            bob += Resources.sinTable[512 - (roadHeights[segmentIndex] - roadOffsetX) & 0x7ff] << 10 >> 12;
        }
        int posZ = camHeight - (bob + cameraDepth);
        int roadWidth = columnX << 1;
        int dirY = 0;
        int seg;
        // Walk the next 8 segments and project their boundaries to the screen
        for (seg = 0; seg < 8; seg++) {
            farLineCount[seg] = 0;
            nearCounts[seg] = 0;
            // Direction of travel for this segment: dirX from the heading, dirY mixes heading and
            // pitch into forward depth, dirZ is the vertical part.
            int dirX = -Resources.sinTable[512 - heading & 0x7ff];
            dirY = Resources.sinTable[heading & 0x7ff] * Resources.sinTable[pitch & 0x7ff] >> 12;
            short dirZ = Resources.sinTable[512 - pitch & 0x7ff];
            // Store segment parameter table for scanline rendering pass
            segmentIds[seg] = segment;
            segmentY[seg] = posX;
            segmentZ[seg] = posY;
            segmentDepths[seg] = posZ;
            segmentSlopes[seg] = dirX;
            segmentDx[seg] = dirY;
            segmentDy[seg] = dirZ;
            // Start point of this segment's left road edge, before advancing.
            int prevX = posX - columnX;
            int prevY = posY;
            int prevZ = posZ;
            // Each segment advances a quarter of the direction vector, so the end point is the
            // next slot's start.
            posX += dirX >> 2;
            posY += dirY >> 2;
            posZ += dirZ >> 2;
            nextX = posX - columnX;
            nextY = posY;
            nextZ = posZ;
            // Cleared first so a slot whose end lies behind the near plane stays marked as
            // invisible.
            screenWidths[seg] = 0;
            projectionScales[seg] = 0;
            if (nextY >= FixedMath.nearZ) {
                // Clip the segment start against the near plane
                if (prevY < FixedMath.nearZ) {
                    // Linear interpolation to the near plane, e.g. prevY = nearZ - 10 and nextY =
                    // nearZ + 30 moves the start a quarter of the way toward the end.
                    prevX = (nextX - prevX) * (FixedMath.nearZ - prevY) / (nextY - prevY) + prevX;
                    prevZ = (nextZ - prevZ) * (FixedMath.nearZ - prevY) / (nextY - prevY) + prevZ;
                    prevY = FixedMath.nearZ;
                }
                // Example: lookAtY 200, prevY 800 gives scale 1024 (0.25), so a lateral offset of
                // 400 lands 100 pixels right of the centre column 120.
                int scale = (lookAtY << 12) / prevY;
                int top = horizonY - (prevZ * scale >> 12);
                int left = 120 + (prevX * scale >> 12);
                int width;
                // The 22-pixel floor keeps the sprite frame index (width - 22) >> 1 in the
                // scanline loop from going negative; the strip stays centred, e.g. width 10 shifts
                // left by -6 and becomes 22.
                if ((width = roadWidth * scale >> 12) < 22) {
                    left += width - 22 >> 1;
                    width = 22;
                } else if (width > 1000) {
                    int excess = width - 1000;
                    left += (excess >> 1) + excess * cameraRoll / (columnX << 1);
                    width = 1000;
                }
                screenX[seg] = left;
                screenY[seg] = top;
                screenWidths[seg] = width;
                projectionScales[seg] = scale;
            }
            segment++;
            if (segment >= baseValue) {
                segment = 0;
            }
            // Heading accumulates curvature while pitch is taken fresh from the next segment's
            // height entry.
            heading += curvature[segment];
            pitch = roadHeights[segment] - roadOffsetX;
        }

        // Slot 8 closes the last trapezoid; it is projected only when its end is past the near
        // plane and the road still leads away, with no clipping or upper width cap.
        screenWidths[seg] = 0;
        projectionScales[seg] = 0;
        if (nextY >= FixedMath.nearZ && dirY > 0) {
            int scale = (lookAtY << 12) / nextY;
            int top = horizonY - (nextZ * scale >> 12);
            int left = 120 + (nextX * scale >> 12);
            int width = roadWidth * scale >> 12;
            segmentY[seg] = posX;
            segmentZ[seg] = posY;
            segmentDepths[seg] = posZ;
            if (width < 22) {
                left += width - 22 >> 1;
                width = 22;
            }
            screenX[seg] = left;
            screenY[seg] = top;
            screenWidths[seg] = width;
            projectionScales[seg] = scale;
        }

        Draw.resetClip();
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int stripActive = 0;
        int leftSide = 0;
        int rightSide = 0;
        // roadSegment advances with col so segment styles and flags match each slot.
        int roadSegment = segmentIndex;

        // Everything starts free: full width shifted by cameraShiftX and down to row 320.
        titleX = 320;
        int viewBottom = 320;
        int viewLeft = 0 - cameraShiftX;
        int viewWidth = 240;
        int viewRight = viewLeft + 240;
        graphics.setColor(0xff0000);
        Draw.resetClip();

        // Draw the road front to back, narrowing the free view area as it goes
        for (int col = 0; col < 8; col++) {
            int leftDone = 0;
            int rightDone = 0;
            // A trapezoid needs both its near and far boundary projected; otherwise the slot is
            // skipped but the segment index still advances.
            if (screenWidths[col] != 0 && screenWidths[col + 1] != 0) {
                // Records the free area before this slot narrows it; the back-to-front pass clips
                // this slot's objects to it.
                clipBottoms[col] = viewBottom;
                clipLefts[col] = viewLeft;
                clipWidths[col] = viewWidth;

                int nearX = screenX[col];
                int nearY = screenY[col];
                int nearW = screenWidths[col];
                int farX = screenX[col + 1];
                int farY = screenY[col + 1];
                int farW = screenWidths[col + 1];
                int leftLanes = segmentFlags[roadSegment] >> 2 & 3;
                int rightLanes = segmentFlags[roadSegment] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearWidth;
                int farWidth;
                // Cut lanes narrow the trapezoid; if every lane is cut it collapses to zero width
                // at the road's middle.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearWidth = nearW;
                    farWidth = farW;
                } else if (leftLanes + rightLanes >= laneCount) {
                    // All lanes cut away
                    nearLeft = nearX + (nearW >> 1);
                    farLeft = farX + (farW >> 1);
                    nearWidth = 0;
                    farWidth = 0;
                } else {
                    // Example: nearW 120, laneCount 4, one left lane cut: lane 30, nearLeft =
                    // nearX + 30, nearWidth 90.
                    int nearLane = nearW / laneCount;
                    int farLane = farW / laneCount;
                    int nearCut = nearLane * leftLanes;
                    int farCut = farLane * leftLanes;
                    nearLeft = nearX + nearCut;
                    nearWidth = nearW - (nearCut + nearLane * rightLanes);
                    farLeft = farX + farCut;
                    farWidth = farW - (farCut + farLane * rightLanes);
                }
                // A change in lane layout restarts the strip or band run so its sides and edges
                // are recomputed.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    stripActive = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte style = segmentStyles[roadSegment];

                // Only trapezoids that reach onto the 320-row screen are painted.
                if (nearY >= 0 && farY <= 320) {
                    int depth;
                    int fog;
                    // Example: fogStart 4096 and depth 6144 give (2048 << 8) / 4096 = 128, a half
                    // blend toward the fog colour.
                    if ((depth = segmentZ[col]) > fogStart) {
                        fog = (depth - fogStart << 8) / (8192 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // Render road side strip
                    if ((style & 0xc0) == 128) {
                        // Strip sides are read from the style only at the start of a run and kept
                        // for the rest of it.
                        if (stripActive == 0) {
                            leftSide = (style & 1) != 0 ? 1 : 0;
                            rightSide = (style & 2) != 0 ? 1 : 0;
                        }
                        int shoulder = (roadSegment & 1) == 0 ? shoulderColorA : shoulderColorB;
                        int color = Draw.blend(fogColor, shoulder, fog);
                        graphics.setColor(color);
                        // The strip is filled from row 0 down to the rows already painted.
                        int fillHeight = titleX;
                        if (leftSide != 0) {
                            int from;
                            int to;
                            // The left strip runs from the view's left edge to the road's left
                            // edge; when the edge moves left going away, the slot's recorded clip
                            // is narrowed to start at the nearer edge.
                            if (nearLeft < farLeft) {
                                from = nearLeft;
                                to = farLeft;
                            } else {
                                from = farLeft;
                                to = nearLeft;
                                if (nearLeft > viewLeft) {
                                    clipWidths[col] += clipLefts[col] - to;
                                    clipLefts[col] = to;
                                }
                            }
                            if (to > viewRight) {
                                to = viewRight;
                            }
                            if (to > viewLeft) {
                                // At a run start or in the nearest slot the strip begins at the
                                // screen's left edge, then is clamped to the free area.
                                if (stripActive == 0 || col == 0) {
                                    from = 0 - cameraShiftX;
                                }
                                if (from < viewLeft) {
                                    from = viewLeft;
                                }
                                graphics.fillRect(from, 0, to - from, fillHeight);
                                // The free area now starts right of the strip, so farther slots
                                // cannot draw over it.
                                viewWidth += viewLeft - to;
                                viewLeft = to;
                            }
                            leftDone = 1;
                        }
                        // Mirror of the left strip: from the road's right edge to the view's right
                        // edge, narrowing the recorded clip and the free area from the right.
                        if (rightSide != 0) {
                            int to = nearLeft + nearWidth;
                            int from;
                            if ((from = farLeft + farWidth) > to) {
                                int swap = to;
                                to = from;
                                from = swap;
                                if (swap < viewRight) {
                                    clipWidths[col] = from - clipLefts[col];
                                }
                            }
                            if (from < viewLeft) {
                                from = viewLeft;
                            }
                            if (from < viewRight) {
                                if (stripActive == 0 || col == 0) {
                                    to = 240 - cameraShiftX;
                                }
                                if (to > viewRight) {
                                    to = viewRight;
                                }
                                graphics.fillRect(from, 0, to - from, fillHeight);
                                viewWidth = from - viewLeft;
                            }
                            rightDone = 1;
                        }
                        stripActive = 1;
                    }
                    // viewRight is rebuilt after both sides may have moved viewLeft or viewWidth.
                    viewRight = viewLeft + viewWidth;

                    // When the far boundary projects below the near one the segment faces away, as
                    // past a crest; nothing is painted and the bottom of the free area rises to
                    // the near row.
                    if (nearY < farY) {
                        if (nearY < viewBottom) {
                            viewBottom = nearY + 1;
                        }
                        clipBottoms[col] = viewBottom;
                    } else if (nearY >= farY) {
                        // Scanlines start at the near row but never below the painted area or the
                        // last screen row.
                        int row = nearY;
                        if (nearY >= titleX) {
                            row = titleX - 1;
                        } else if (row >= 320) {
                            row = 319;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        // The surface needs at least one row and some recorded clip width.
                        if (row >= farY && clipWidths[col] > 0) {
                            int road = (roadSegment & 1) == 0 ? roadColorA : roadColorB;
                            int roadColor = Draw.blend(farColor, road, fog);
                            // Coloured band beside the road
                            if ((style & 0xc0) == 64) {
                                // The band index selects width, colour pair and sides; the colour
                                // alternates with segment parity.
                                int band = style & 0xf;
                                int bandBase = bandColorIndex[band][roadSegment & 1];
                                int bandColor = Draw.blend(fogColor, bandBase, fog);
                                int bandWidth = bandWidths[band];
                                int farScale = projectionScales[col + 1];
                                // Band edges are seeded from the near boundary at the start of a
                                // run; after that each slot's far edge becomes the next slot's
                                // near edge through oldEdge.
                                if (stripActive == 0) {
                                    leftSide = 0;
                                    rightSide = 0;
                                    byte sides = bandFlags[band];
                                    int nearBand = bandWidth * projectionScales[col] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftEdge = nearLeft - nearBand;
                                        leftSide = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdge = nearLeft + nearWidth + nearBand;
                                        rightSide = 1;
                                    }
                                    stripActive = 1;
                                }
                                int farBand = bandWidth * farScale >> 12;
                                int leftLimit = 0;
                                if (leftSide != 0) {
                                    // The left band is a trapezoid from oldEdge at the bottom to
                                    // newEdge at the top; a slanted edge that crosses viewLeft is
                                    // cut there, e.g. top 100, bottom 140, topEdge 50, bottomEdge
                                    // 10, limit 20 gives cutY 131.
                                    int oldEdge = leftEdge;
                                    int newEdge;
                                    leftEdge = newEdge = farLeft - farBand;
                                    int bandFill = bandColor;
                                    int roadFill = roadColor;
                                    int limit = viewLeft;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farInner = farLeft + 1;
                                    int nearInner = nearLeft + 1;
                                    int topEdge = newEdge;
                                    int bottomEdge = oldEdge;
                                    int cutY = bottom;
                                    int cornerX;
                                    int cornerY;
                                    int outerX;
                                    if (topEdge > bottomEdge) {
                                        if (bottomEdge < limit) {
                                            cutY = top + (bottom - top) * (limit - topEdge) / (bottomEdge - topEdge) + 1;
                                            bottomEdge = limit;
                                        }
                                        cornerX = bottomEdge;
                                        cornerY = top;
                                        outerX = topEdge;
                                    } else {
                                        if (topEdge < limit) {
                                            topEdge = limit;
                                        }
                                        cornerX = topEdge;
                                        cornerY = bottom;
                                        outerX = bottomEdge;
                                    }
                                    int max;
                                    // Inside the free area: road colour from the corner to the
                                    // road edge, the band's slanted triangle, then solid band from
                                    // the view edge to the corner.
                                    if ((max = Math.max(nearInner, farInner)) > limit) {
                                        if (max > outerX) {
                                            graphics.setColor(roadFill);
                                            graphics.fillRect(cornerX, top, max - cornerX, bottom - top);
                                        }
                                        graphics.setColor(bandFill);
                                        if (outerX > limit) {
                                            graphics.fillTriangle(bottomEdge, cutY, topEdge, top, cornerX, cornerY);
                                        }
                                        if (cornerX > limit) {
                                            graphics.fillRect(limit, top, cornerX - limit, bottom - top);
                                        }
                                    }
                                    leftDone = 1;
                                    // Keeps the right side's road fill from starting left of the
                                    // left band's inner edge.
                                    leftLimit = Math.max(nearLeft, farLeft);
                                }
                                // Mirror of the left band against viewRight, with edges measured
                                // from the road's right side.
                                if (rightSide != 0) {
                                    int oldEdge = rightEdge;
                                    int newEdge;
                                    rightEdge = newEdge = farLeft + farWidth + farBand;
                                    int bandFill = bandColor;
                                    int roadFill = roadColor;
                                    int limit = viewRight;
                                    int minLeft = leftLimit;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farInner = farLeft + farWidth - 1;
                                    int nearInner = nearLeft + nearWidth - 1;
                                    int topEdge = newEdge;
                                    int bottomEdge = oldEdge;
                                    int cutY = bottom;
                                    int cornerX;
                                    int outerX;
                                    int cornerY;
                                    if (topEdge < bottomEdge) {
                                        if (bottomEdge > limit) {
                                            cutY = top + (bottom - top) * (limit - topEdge) / (bottomEdge - topEdge) + 1;
                                            bottomEdge = limit;
                                        }
                                        cornerX = bottomEdge;
                                        outerX = topEdge;
                                        cornerY = top;
                                    } else {
                                        if (topEdge > limit) {
                                            topEdge = limit;
                                        }
                                        cornerX = topEdge;
                                        outerX = bottomEdge;
                                        cornerY = bottom;
                                    }
                                    int min;
                                    if ((min = Math.min(nearInner, farInner)) < limit) {
                                        if (min < outerX) {
                                            graphics.setColor(roadFill);
                                            if (min < minLeft) {
                                                min = minLeft;
                                            }
                                            graphics.fillRect(min, top, cornerX - min, bottom - top);
                                        }
                                        graphics.setColor(bandFill);
                                        if (outerX < limit) {
                                            graphics.fillTriangle(bottomEdge, cutY, topEdge, top, cornerX, cornerY);
                                        }
                                        if (cornerX < limit) {
                                            graphics.fillRect(cornerX, top, limit - cornerX, bottom - top);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }
                            // With no band on this side, the fogged road colour fills from the
                            // view edge to the road's edge under the scanlines drawn next.
                            if (leftDone == 0) {
                                int min = Math.min(Math.max(nearLeft, farLeft) + 1, viewRight);
                                if (viewLeft < min) {
                                    graphics.setColor(roadColor);
                                    graphics.fillRect(viewLeft, farY, min - viewLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int max = Math.max(Math.min(nearLeft + nearWidth, farLeft + farWidth) - 1, viewLeft);
                                if (viewRight > max) {
                                    graphics.setColor(roadColor);
                                    graphics.fillRect(max, farY, viewRight - max, nearY - farY);
                                }
                            }
                            // Fixed point (16.16) steps per scanline
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            // Starts the interpolation at the clamped row, which may lie above
                            // nearY.
                            int lineX = (nearX << 16) + (row - nearY) * stepX;
                            int lineW = (nearW << 16) + (row - nearY) * stepW;
                            // With all lanes cut no scanlines are drawn and the painted area ends
                            // at the far row.
                            if (leftLanes + rightLanes < laneCount) {
                                int plainMode = 0;
                                Image[] sprites;
                                if (player.stage == 5) {
                                    sprites = roadsideSprites;
                                    plainMode = 1;
                                } else {
                                    sprites = roadsideSprites;
                                }
                                // Draw the road surface one scanline at a time, bottom to top
                                while (row >= farY) {
                                    int lineWidth;
                                    // Each sprite frame covers two widths: a 60-pixel line uses
                                    // frame 19; the sprite is centred on the line even when wider
                                    // than it.
                                    int fullLineWidth = lineWidth = lineW >> 16;
                                    lineWidth -= 22;
                                    int frame = lineWidth >> 1;
                                    int width;
                                    int x = (lineX >> 16) - ((width = sprites[frame].getWidth()) - fullLineWidth >> 1);
                                    // Cut lanes are skipped by moving the source start right and
                                    // shortening the copy by the lane pixels on both sides.
                                    int srcX = spriteOffsets[frame] * leftLanes;
                                    int destX = x + srcX;
                                    int drawWidth = width - (srcX + spriteOffsets[frame] * rightLanes);
                                    int overLeft;
                                    // Scanlines are clipped to this slot's recorded free area,
                                    // shifting the source start by the part cut off on the left.
                                    if ((overLeft = destX - clipLefts[col]) < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = clipLefts[col];
                                    }
                                    int overRight;
                                    if ((overRight = clipLefts[col] + clipWidths[col] - (destX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (drawWidth > 0) {
                                        if (plainMode == 0) {
                                            // Anchor 20 is TOP | LEFT in MIDP; the source slice is
                                            // one pixel tall.
                                            drawRegion(graphics, sprites[frame], srcX, 0, drawWidth, 1, 0, destX, row, 20);
                                        } else {
                                            // Stage 5 draws flat rows instead, with light stripes
                                            // 1/18 of the frame width at both edges and the
                                            // centre, e.g. a 180-pixel frame gives 10-pixel
                                            // stripes and a centre stripe from 85.
                                            int spriteWidth;
                                            int stripe;
                                            int halfStripe = (stripe = (spriteWidth = sprites[frame].getWidth()) / 18) / 2;
                                            int center = spriteWidth / 2;
                                            graphics.setColor(8654271);
                                            graphics.fillRect(destX, row, drawWidth, 1);
                                            graphics.setColor(15789042);
                                            // Edge stripes are shortened by whatever part was cut
                                            // off by lane cuts or clipping.
                                            if (srcX == 0) {
                                                graphics.fillRect(destX, row, stripe, 1);
                                            } else if (srcX <= stripe) {
                                                graphics.fillRect(destX, row, stripe - srcX, 1);
                                            }
                                            int rightRest;
                                            if ((rightRest = spriteWidth - srcX - drawWidth) <= stripe) {
                                                int visible = stripe - rightRest;
                                                graphics.fillRect(destX + (drawWidth - visible), row, visible, 1);
                                            }
                                            graphics.fillRect(destX - srcX + center - halfStripe, row, stripe, 1);
                                        }
                                    }
                                    row--;
                                    lineX -= stepX;
                                    lineW -= stepW;
                                }
                                // Records the highest row drawn so farther slots and the
                                // background stop above it.
                                titleX = row + 1;
                            } else {
                                titleX = farY;
                            }
                        }
                    }
                }
                roadSegment++;
                if (roadSegment >= baseValue) {
                    roadSegment = 0;
                }
                // End of segment
                if ((style & 0x20) != 0) {
                    stripActive = 0;
                }
            } else {
                roadSegment++;
                if (roadSegment >= baseValue) {
                    roadSegment = 0;
                }
            }
        }

        // Remaining view area for background and scenery
        clipLefts[8] = viewLeft;
        clipWidths[8] = viewWidth;
        Draw.resetClip();
        // Scenery is cut off where the painted road begins.
        int sceneryHeight = scenery.getFrameHeight(0);
        int sceneryBottom;
        if ((sceneryBottom = sceneryY + sceneryHeight) > titleX) {
            sceneryHeight = titleX - sceneryY;
            sceneryBottom = titleX;
        }
        if (clipWidths[8] > 0) {
            Draw.resetClip();
            // A vertical shift exposes a band above or below the view, filled with sky or bottom
            // colour.
            if (horizonShift > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - cameraShiftX, 0 - horizonShift, 240, horizonShift);
            } else if (horizonShift < 0) {
                graphics.setColor(bottomColor);
                graphics.fillRect(0 - cameraShiftX, 320, 240, -horizonShift);
            }
            // Sky, background and scenery are clipped to the free area left after the road pass.
            graphics.clipRect(clipLefts[8], 0, clipWidths[8], 320);
            int height = backgroundImage.getHeight();
            int backgroundBottom;
            if ((backgroundBottom = backgroundY + height) > titleX) {
                height = titleX - backgroundY;
                backgroundBottom = titleX;
            }
            // Sky above the background image, never past the painted road.
            if (backgroundY > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - cameraShiftX, 0, 240, Math.min(backgroundY, titleX));
            }
            // Ground colour fills between the background and the scenery bottom; otherwise the
            // background is cut to end at the scenery bottom.
            if (backgroundBottom < sceneryBottom) {
                graphics.setColor(groundColor);
                FlowControl.fillBox(0 - cameraShiftX, backgroundBottom, 240, sceneryBottom - backgroundBottom);
            } else {
                height = sceneryBottom - backgroundY;
            }
            // Background image scrolls and wraps around horizontally
            if (height > 0) {
                // Two copies wrap a 240-wide image: offset 40 draws source columns 0-199 at x 40
                // and columns 200-239 at x 0.
                drawRegion(graphics, backgroundImage, 0, 0, 240 - backgroundOffsetX, height, 0,
                        backgroundOffsetX - cameraShiftX, backgroundY, 0);
                drawRegion(graphics, backgroundImage, 240 - backgroundOffsetX, 0, backgroundOffsetX, height, 0,
                        -cameraShiftX, backgroundY, 0);
            }
            // Scenery is drawn at sceneryOffsetX and again 240 pixels left of it, each under its
            // own clip limited to the free area and the screen.
            if (sceneryHeight > 0) {
                int left;
                int width;
                if (cameraShiftX + 240 < clipLefts[8]) {
                    left = clipLefts[8];
                    width = 0;
                } else {
                    left = Math.max(clipLefts[8], sceneryOffsetX - cameraShiftX);
                    width = Math.min(clipLefts[8] + clipWidths[8], cameraShiftX + 240) - left;
                }
                // A scenery top above row 0 is clipped to row 0 and the height reduced by the
                // hidden part.
                graphics.setClip(left, sceneryY < 0 ? 0 : sceneryY, width,
                        sceneryY < 0 ? sceneryHeight - (0 - sceneryY) : sceneryHeight);
                if (width > 0) {
                    scenery.drawFrame(graphics, 0, sceneryOffsetX - cameraShiftX, sceneryY, 0);
                }
                int wrapLeft;
                int wrapWidth;
                if (sceneryOffsetX - cameraShiftX < clipLefts[8]) {
                    wrapLeft = clipLefts[8];
                    wrapWidth = 0;
                } else {
                    wrapLeft = Math.max(clipLefts[8], -cameraShiftX);
                    wrapWidth = Math.min(clipLefts[8] + clipWidths[8], sceneryOffsetX - cameraShiftX) - wrapLeft;
                }
                // Any exception from the wrapped copy is printed and drawing continues.
                try {
                    graphics.setClip(wrapLeft, sceneryY < 0 ? 0 : sceneryY, wrapWidth,
                            sceneryY < 0 ? sceneryHeight - (0 - sceneryY) : sceneryHeight);
                    if (wrapWidth > 0) {
                        scenery.drawFrame(graphics, 0, -240 + sceneryOffsetX - cameraShiftX, sceneryY, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reset the clip to the remaining view area
                graphics.setClip(clipLefts[8], 0, clipWidths[8], 320);
            }
            // Sky fills any rows between the scenery bottom and the painted road.
            if (sceneryBottom < titleX) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - cameraShiftX, sceneryBottom, 240, titleX - sceneryBottom);
            }
        }
        // HUD objects are passed to MenuScreens.insertSorted only when not paused; the four panels
        // are skipped in phases 2 and 3, while the player is passed on every call.
        if (!isPaused) {
            for (int k = 0; k < hudObjects.length; k++) {
                MenuScreens.insertSorted(hudObjects[k]);
            }
        }
        if ((phase != 2) && (phase != 3)) {
            MenuScreens.insertSorted(speedometer);
        }
        if ((phase != 2) && (phase != 3)) {
            MenuScreens.insertSorted(lapCounter);
        }
        if ((phase != 2) && (phase != 3)) {
            MenuScreens.insertSorted(positionTimer);
        }
        if ((phase != 2) && (phase != 3)) {
            MenuScreens.insertSorted(messageBox);
        }
        MenuScreens.insertSorted(player);

        // prevLeft, prevRight and prevTop describe the opening of the last wall slot drawn,
        // farther away, so the next nearer one can join it.
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        hasPrevSegment = false;
        sunSpacing = (segmentY[3] - segmentY[0]) / 10;
        // Draw walls, objects and sprites back to front
        for (int slot = 7; slot >= 0; slot--) {
            // Each slot is clipped to the free area recorded for it, so its objects stay behind
            // nearer road and strips.
            Draw.resetClip();
            graphics.clipRect(clipLefts[slot], 0, clipWidths[slot], clipBottoms[slot]);
            int segId = segmentIds[slot];
            int baseX = segmentY[slot];
            int depth = segmentZ[slot];
            int baseZ = segmentDepths[slot];
            int scale = projectionScales[slot];
            int fog;
            if (depth > fogStart) {
                fog = (depth - fogStart << 8) / (8192 - fogStart);
            } else {
                fog = 0;
            }
            byte style;
            // Style 0xC0 encloses the road: slot 0 opens to the full screen, other slots open at
            // the road edges up to treeHeightDen above the road.
            if ((style = segmentStyles[segId]) != 0 && (style & 0xc0) == 192) {
                int left;
                int right;
                int top;
                if (slot == 0) {
                    left = 0 - cameraShiftX;
                    right = 240 - cameraShiftX;
                    top = 0;
                } else {
                    right = (left = screenX[slot]) + screenWidths[slot];
                    top = horizonY - ((baseZ + treeHeightDen) * scale >> 12);
                }
                // Joins this slot to the farther one: ceiling between the two tops and walls from
                // the farther opening's sides down to the next slot's road row, colours
                // alternating with segment parity.
                if (hasPrevSegment) {
                    int wallColor;
                    int ceilingColor;
                    if ((segId & 1) == 0) {
                        wallColor = grassColorA;
                        ceilingColor = grassColorB;
                    } else {
                        wallColor = grassColorAltA;
                        ceilingColor = grassColorAltB;
                    }
                    if (fog > 0) {
                        wallColor = Draw.blend(fogColor, wallColor, fog);
                        ceilingColor = Draw.blend(fogColor, ceilingColor, fog);
                    }
                    int nextTop = screenY[slot + 1];
                    graphics.setColor(ceilingColor);
                    fillRectClipped(left, top, right - left + 2, prevTop - top);
                    graphics.setColor(wallColor);
                    fillRectClipped(left, prevTop, prevLeft - left, nextTop - prevTop);
                    fillRectClipped(prevRight, prevTop, right - prevRight, nextTop - prevTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrevSegment = true;
                // A gate draws two posts and a lintel above the opening, e.g. bottom 200, top 150
                // and ratio 1/2 put gateTop at 125; the join flag is cleared so no wall connects
                // across the gate.
                if ((style & 0x10) != 0) {
                    int sideWidth = (right - left) * treeWidthScale >> 10;
                    int bottom = screenY[slot];
                    int gateTop = top - (bottom - top) * treeHeightNum / treeHeightDen;
                    int color = treeColor;
                    if (fog > 0) {
                        color = Draw.blend(fogColor, color, fog);
                    }
                    graphics.setColor(color);
                    fillRectClipped(left - sideWidth, gateTop, sideWidth, bottom - gateTop);
                    fillRectClipped(right, gateTop, sideWidth, bottom - gateTop);
                    FlowControl.fillBox(left, gateTop, right - left, top - gateTop);
                    hasPrevSegment = false;
                }
            }
            short object;
            // The top nibble of the object word picks its kind, bit 0x800 mirrors it to the other
            // side and the low 11 bits index its data; nothing is drawn at or before the near
            // plane.
            if ((object = objectTypes[segId]) != 0 && depth > FixedMath.nearZ) {
                // Objects built from shape commands
                if ((object & 0xf000) == 12288 && slot != 0 && slot < 15) {
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int shape = object & 0x7ff;
                    int color = 0;
                    for (int part = 0; part < objectCounts[shape]; part++) {
                        short[] command;
                        // Command 0 sets the colour from three bytes, e.g. 1, 2, 3 gives 0x010203,
                        // fogged like the road.
                        if ((command = objectShapes[shape][part])[0] == 0) {
                            color = command[3] + (command[2] << 8) + (command[1] << 16);
                            if (fog != 0) {
                                color = Draw.blend(fogColor, color, fog);
                            }
                        } else if (command[0] == 1) {
                            // Command 1 is an upright rectangle in this slot's frame; mirroring
                            // negates the lateral offset and extends the width to the left.
                            int x1;
                            int x0;
                            if (mirrored != 0) {
                                x0 = (x1 = -command[1] + baseX) - command[3];
                            } else {
                                x1 = (x0 = command[1] + baseX) + command[3];
                            }
                            int z0;
                            int z1 = (z0 = command[2] + baseZ) + command[4];
                            int screenX0 = 120 + (x0 * scale >> 12);
                            int screenX1 = 120 + (x1 * scale >> 12);
                            int screenY0 = horizonY - (z1 * scale >> 12);
                            int screenY1 = horizonY - (z0 * scale >> 12);
                            graphics.setColor(color);
                            if (Math.abs(screenX1 - screenX0 * screenY1 - screenY0) > -1) {
                                fillRectClipped(screenX0, screenY0, screenX1 - screenX0, screenY1 - screenY0);
                            }
                        } else if (command[0] == 2) {
                            // Command 2 is a triangle whose corners may sit on other slots: each z
                            // word shifted right by 14 adds a slot offset, its low 13 bits are the
                            // height, and all three slots must be projected.
                            int slotA = slot + (command[2] >> 14);
                            int slotB = slot + (command[4] >> 14);
                            int slotC = slot + (command[6] >> 14);
                            if (slotA < 8 && slotB < 8 && slotC < 8) {
                                int scaleA = projectionScales[slotA];
                                int scaleB = projectionScales[slotB];
                                int scaleC = projectionScales[slotC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int zA = (command[2] & 0x1fff) + segmentDepths[slotA];
                                    int zB = (command[4] & 0x1fff) + segmentDepths[slotB];
                                    int zC = (command[6] & 0x1fff) + segmentDepths[slotC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -command[1] + segmentY[slotA];
                                        xB = -command[3] + segmentY[slotB];
                                        xC = -command[5] + segmentY[slotC];
                                    } else {
                                        xA = command[1] + segmentY[slotA];
                                        xB = command[3] + segmentY[slotB];
                                        xC = command[5] + segmentY[slotC];
                                    }
                                    int screenXA = 120 + (xA * scaleA >> 12);
                                    int screenXB = 120 + (xB * scaleB >> 12);
                                    int screenXC = 120 + (xC * scaleC >> 12);
                                    int screenYA = horizonY - (zA * scaleA >> 12);
                                    int screenYB = horizonY - (zB * scaleB >> 12);
                                    int screenYC = horizonY - (zC * scaleC >> 12);
                                    graphics.setColor(color);
                                    if (Math.abs(screenXB - screenXA * screenYB - screenYA) > -1) {
                                        FlowControl.fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                    }
                                }
                            }
                        } else if (command[0] == 3) {
                            // Command 3 draws a line the same way with two points and may reach
                            // slot 8, the closing boundary.
                            int slotA = slot + (command[2] >> 14);
                            int slotB = slot + (command[4] >> 14);
                            if (slotA <= 8 && slotB <= 8) {
                                int scaleA = projectionScales[slotA];
                                int scaleB = projectionScales[slotB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int zA = (command[2] & 0x1fff) + segmentDepths[slotA];
                                    int zB = (command[4] & 0x1fff) + segmentDepths[slotB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -command[1] + segmentY[slotA];
                                        xB = -command[3] + segmentY[slotB];
                                    } else {
                                        xA = command[1] + segmentY[slotA];
                                        xB = command[3] + segmentY[slotB];
                                    }
                                    int screenXA = 120 + (xA * scaleA >> 12);
                                    int screenXB = 120 + (xB * scaleB >> 12);
                                    int screenYA = horizonY - (zA * scaleA >> 12);
                                    int screenYB = horizonY - (zB * scaleB >> 12);
                                    graphics.setColor(color);
                                    graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                // Box objects
                if ((object & 0xf000) == 8192) {
                    // Slot 7 is skipped because the box's back face is read from slot + 1.
                    if (slot >= 7) {
                        continue;
                    }
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int shape = object & 0x7ff;
                    // Boxes stand columnX + sideOffset from the centre line; mirroring puts the
                    // near side that far to the left instead.
                    int nearOffset = columnX + sideOffset;
                    short boxWidth = objectWidths[shape];
                    if (mirrored != 0) {
                        nearOffset = -nearOffset - boxWidth;
                    }
                    int farOffset = nearOffset + boxWidth;
                    int x0 = 120 + ((baseX + nearOffset) * scale >> 12);
                    int x1 = 120 + ((baseX + farOffset) * scale >> 12);
                    int y0 = horizonY - ((baseZ + objectHeights[shape]) * scale >> 12);
                    int y1 = horizonY - (baseZ * scale >> 12);
                    int nextScale = projectionScales[slot + 1];
                    int nextZ2 = segmentDepths[slot + 1];
                    int nextY0 = horizonY - ((nextZ2 + objectHeights[shape]) * nextScale >> 12);
                    int nextY1 = horizonY - (nextZ2 * nextScale >> 12);
                    // The front face is darkened by paletteA; whichever side face shows is chosen
                    // by whether the far right edge projects right of the near one, lit by detailX
                    // toward white or shaded by paletteB toward black.
                    int front = Draw.blend(objectPalette[shape], 0, paletteA);
                    if (fog != 0) {
                        front = Draw.blend(fogColor, front, fog);
                    }
                    graphics.setColor(front);
                    fillRectClipped(x0, y0, x1 - x0, y1 - y0);
                    int nextX1 = 120 + ((segmentY[slot + 1] + farOffset) * nextScale >> 12);
                    int nextX0 = 120 + ((segmentY[slot + 1] + nearOffset) * nextScale >> 12);
                    if (nextX1 > x1) {
                        int side = Draw.blend(objectPalette[shape], 16777215, detailX);
                        if (fog != 0) {
                            side = Draw.blend(fogColor, side, fog);
                        }
                        graphics.setColor(side);
                        FlowControl.fillTriangle(x1, y0, nextX1, nextY0, x1, y1);
                        FlowControl.fillTriangle(nextX1, nextY0, x1, y1, nextX1, nextY1);
                    } else {
                        int side = Draw.blend(objectPalette[shape], 0, paletteB);
                        if (fog != 0) {
                            side = Draw.blend(fogColor, side, fog);
                        }
                        graphics.setColor(side);
                        FlowControl.fillTriangle(nextX0, nextY0, x0, y0, nextX0, nextY1);
                        FlowControl.fillTriangle(x0, y0, nextX0, nextY1, x0, y1);
                    }
                }
                // Billboarded sprites
                if ((object & 0xf000) == 4096) {
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int sprite = object & 0x7ff;
                    short offsetX = spriteOffsetX[sprite];
                    // The sprite id is read unsigned and drawn as id + 10, scaled by (viewDistance
                    // + horizonOffset) over depth and capped at 4096, which is 1.0 in 4.12.
                    int spriteId = spriteIndex[sprite] & 0xff;
                    int x = offsetX + baseX;
                    int z = heightTable[spriteId] + baseZ;
                    FlowControl.drawSprite(spriteId + 10, Math.min(4096, (FixedMath.viewDistance + horizonOffset << 12) / depth),
                            120 + (x * scale >> 12), horizonY - (z * scale >> 12), mirrored != 0 ? 1 : 0);
                }
            }
            if (slot <= 12) {
                // farSprites entries are drawn with draw() up to nearCounts, nearSprites entries
                // with drawShape() up to farLineCount; both counts were zeroed during the
                // projection walk.
                Format[] far = farSprites[slot];
                short count = nearCounts[slot];
                // The clip in effect at the first call is stored once and kept afterwards.
                if (!clipSaved) {
                    clipX = graphics.getClipX();
                    clipY = graphics.getClipY();
                    clipWidth = graphics.getClipWidth();
                    clipHeight = graphics.getClipHeight();
                    clipSaved = true;
                }
                for (int k = 0; k < count; k++) {
                    boolean started = hasStarted;
                    far[k].draw();
                }
                Format[] near = nearSprites[slot];
                short nearCount = farLineCount[slot];
                for (int k = 0; k < nearCount; k++) {
                    near[k].drawShape();
                }
            }
        }
        Draw.resetClip();

        // Overlay lines are drawn only when not paused and the player's stage is above 1, inside a
        // one-pixel inset of the shifted view.
        if (!isPaused && player.stage > 1) {
            Draw.resetClip();
            int areaHeight = 318;
            int areaWidth = 238;
            int areaX = 1;
            int areaY = 1;
            graphics.clipRect(areaX - cameraShiftX, areaY - horizonShift, areaWidth, areaHeight);
            for (int k = 0; k < 5; k++) {
                // Each line points along the angle in highScores[k][0], starting 20 units out and
                // ending at (60 - starOffsetY + highScores[k][1]) / 10 units, shifted by
                // sunSpacing; angles from 624 to 1416 use sunColor.
                int dx = Resources.sinTable[512 - highScores[k][0] & 0x7ff] << 4;
                int dy = Resources.sinTable[highScores[k][0] & 0x7ff] << 4;
                int length = (60 - starOffsetY + highScores[k][1]) / 10;
                if (highScores[k][0] >= 624 && highScores[k][0] <= 1416) {
                    graphics.setColor(sunColor);
                } else {
                    graphics.setColor(moonColor);
                }
                graphics.drawLine(120 + (dx * 20 >> 12), FixedMath.horizonBase + starOffsetY + (dy * 20 >> 12),
                        120 + sunSpacing + (dx * length >> 12), FixedMath.horizonBase + starOffsetY + (dy * length >> 12));
            }
            if (player.stage > 2) {
                // The frame changes every second tick and cycles through 8 entries of
                // directionMap.
                int frame = frameCounter >> 1 & 7;
                int[] lines = directionMap[frame];
                int vanishY = Layout.vanishY;
                for (int k = 0; k < lines.length; k++) {
                    int base = lines[k] * 3;
                    // Each line starts at a menuCoords point moved with the player and its lean,
                    // and ends at a fixed row found by aiming at the vanishing point (120,
                    // vanishY).
                    int x0 = menuCoords[base] + player.posX - player.lean * 15;
                    int y0 = menuCoords[base + 1] + player.posY;
                    int y1 = 320 - menuCoords[base + 2];
                    int x1;
                    if (y0 == vanishY) {
                        x1 = x0;
                    } else {
                        // Example: x0 60, y0 200, vanishY 100, y1 300 gives x1 = 120 - 119 = 1,
                        // continuing the line from the vanishing point through the start; the
                        // equal-row guard avoids a division by zero.
                        x1 = 120 - ((120 - x0 << 12) / (vanishY - y0) * (vanishY - y1) >> 12);
                    }
                    if (player.stage == 5) {
                        graphics.setColor(12527295);
                    } else {
                        graphics.setColor(16777215);
                    }
                    graphics.drawLine(x0, y0, x1, y1);
                }
            }
        }
    }
}
