/*
 * addRect pads each rectangle by two pixels on every side, ignores one already stored, and
 * discards the cached edges. paint rebuilds the edges on demand through buildEdges, which clips
 * each rectangle's four sides against the other rectangles and keeps the pieces left uncovered.
 * The fields startX to endY carry a segment into traceAgainst and its clipped ends back out, so
 * segments are traced one at a time. Painting offsets every edge by the view's scrolled screen
 * origin, draws the hatch first, and then draws the lines over it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Builds a merged outline of several padded rectangles and paints it, with a hatch inside, over
 * the current view.
 */
public final class RegionOutline {
    /**
     * Padded rectangles in insertion order; a position in this Vector is what traceEdges skips as
     * a segment's own rectangle.
     */
    private Vector rects = new Vector(3);
    /**
     * Cached edge list. Empty means it must be rebuilt, so any change to rects empties it.
     */
    private Vector edges = new Vector(12);

    /**
     * Scratch end points of the segment being traced: traceEdges writes them, traceAgainst clips
     * them, and traceEdges reads them back.
     */
    public int startX,startY,endX,endY;

    public RegionOutline()
    {
        new Rect2();
    }

    /**
     * The flag is true for a constant-y segment. Returns 1 when the segment crosses the
     * rectangle's interior, 2 when it only lies in the rectangle's band of rows or columns, and 0
     * otherwise. Take y=5 against x 5..15, y 0..10: x 0..20 gives 1 and x 30..40 gives 2. Against
     * y 5..15 the same y=5 gives 2, since it sits on the top edge.
     */
    private static byte classify(int x1, int y1, int x2, int y2, Rect2 rect, boolean vertical)
    {
        byte result = 0;
        result = (byte) (vertical?
                (x2 >= rect.x && x1 <= rect.getRight() && y1 > rect.y && y1 < rect.getBottom()? 1: 0) :
                (y2 >= rect.y && y1 <= rect.getBottom() && x1 > rect.x && x1 < rect.getRight()? 1: 0));

        if (result == 0 && (vertical? (y1 >= rect.y && y1 <= rect.getBottom()):
            (x1 >= rect.x && x1 <= rect.getRight())))
        {
            result = 2;
        }

        return result;
    }

    /**
     * Clips the scratch segment and reports how. 0 means not crossed and 1 means lying wholly
     * within the rectangle. 2 means the start moved to the far side because the tail sticks out. 3
     * and 4 mean the end moved to the near side, with 3 when rect.contains accepts the original
     * end. Only a classify result of 1 is acted on, so a segment on the border returns 0.
     */
    private byte traceAgainst(Rect2 rect)
    {
        byte result = 0;
        // Constant y means the segment runs along x, so the x coordinates are the ones clipped.
        boolean vertical = startY == endY;

        byte classification = classify(startX, startY, endX, endY, rect, vertical);
        if (classification == 1) {
            if (vertical) {
                // The start lies before the rectangle, and classify already ensured the end
                // reaches at least its near side; e.g. x 0..20 against x 5..15 ends at 5.
                if (startX < rect.x) {
                    result = (byte) (rect.contains(endX, endY)? 3: 4);
                    endX = rect.x;
                    return result;
                }

                if (startX != rect.x) {
                    if (endX > rect.getRight()) {
                        startX = (short) (rect.getRight());
                        return 2;
                    }
                    return 1;
                }

                if (endX > rect.getRight()) {
                    startX = (short) rect.getRight();
                    result = 2;

                    return result;
                }
                return 1;
            }

            if (startY < rect.y) {
                result = (byte) (rect.contains(endX, endY)? 3: 4);
                endY = rect.y;
                return result;
            }

            if (startY != rect.y) {
                if (endY > rect.getBottom()) {
                    startY = (short) (rect.getBottom());
                    return 2;
                }
                return 1;
            }

            if (endY > rect.getBottom()) {
                startY = (short) (rect.getBottom());
                result = 2;

                return result;
            }
            return 1;
        }
        return result;
    }

    /**
     * Traces one side of rectangle ignoreIndex against every other rectangle in turn, each pass
     * starting from the piece the previous pass left.
     */
    private void traceEdges(int x1, int y1, int x2, int y2, short ignoreIndex)
    {
        boolean vertical = y1 == y2;
        // Kept so a segment that runs through a rectangle can resume from the far side to where it
        // first ended.
        int originalX2 = x2;
        int originalY2 = y2;
        // Set once a piece has been stored; after that, rectangles that leave the segment alone
        // add no further copy.
        boolean traceAll = false;

        for (int i = 0; i < rects.size(); i++) {
            Rect2 rect = (Rect2) rects.elementAt(i);
            // Skipping the segment's own rectangle stops it from covering its own sides.
            if (i != ignoreIndex) {
                this.startX = x1;
                this.startY = y1;
                this.endX = x2;
                this.endY = y2;
                byte traceResult = traceAgainst(rect);
                x1 = this.startX;
                y1 = this.startY;
                x2 = this.endX;
                y2 = this.endY;

                if (traceResult > 0) {
                    // A copy stored before this rectangle clipped the segment still shares its
                    // unclipped start or end, so edges of the same orientation matching either
                    // point are dropped. The j-- keeps the scan from skipping the element that
                    // slides into the removed slot.
                    for (int j = 0; j < edges.size(); j++) {
                        OutlineEdge edge = (OutlineEdge) edges.elementAt(j);
                        if ((edge.x1 == x1 && edge.y1 == y1
                                || edge.x2 == x2 && edge.y2 == y2) && edge.vertical
                                == vertical) {
                            edges.removeElementAt(j--);
                        }
                    }

                    // Result 1 means this rectangle covers the rest of the segment, so nothing
                    // more is stored and later rectangles are not tried.
                    if (traceResult <= 1) {
                        return;
                    }

                    edges.addElement(new OutlineEdge(this, x1, y1, x2,
                            y2, vertical));
                    // The segment passed through the rectangle: the stored piece ends at its near
                    // side and the rest, from its far side to the original end, is stored too;
                    // tracing resumes with that rest, which a later rectangle may clip.
                    if (traceResult == 4) {
                        if (vertical) {
                            x1 = (short) rect.getRight();
                            x2 = originalX2;
                        } else {
                            y1 = (short) rect.getBottom();
                            y2 = originalY2;
                        }

                        edges.addElement(new OutlineEdge(this, x1, y1,
                                x2, y2, vertical));
                        traceAll = true;
                    }
                } else if (!traceAll) {
                    // The first untouched pass stores the segment whole, and a later clipping pass
                    // removes that copy through the matching loop above.
                    traceAll = true;
                    edges.addElement(new OutlineEdge(this, x1, y1, x2, y2,
                            vertical));
                }
            }
        }

    }

    private void buildEdges()
    {
        // With a single rectangle, traceEdges would skip it as the segment's own and store
        // nothing, so its four sides are stored directly. The flag is true for the top and bottom
        // sides.
        if (rects.size() == 1) {
            Rect2 rect = (Rect2) rects.elementAt(0);
            edges.addElement(new OutlineEdge(this, rect.x, rect.y,
                    rect.getRight(), rect.y, true));
            edges.addElement(new OutlineEdge(this, rect.x, rect.getBottom(),
                    rect.getRight(), rect.getBottom(), true));
            edges.addElement(new OutlineEdge(this, rect.x, rect.y, rect.x,
                    rect.getBottom(), false));
            edges.addElement(new OutlineEdge(this, rect.getRight(), rect.y,
                    rect.getRight(), rect.getBottom(), false));
            return;
        }
        // Each side is traced with its rectangle's own index so it is never clipped by itself.
        for (short i = 0; i < rects.size(); i++) {
            Rect2 rect = (Rect2) rects.elementAt(i);
            traceEdges(rect.x, rect.y, rect.getRight(), rect.y,
                    i);
            traceEdges(rect.x, rect.getBottom(), rect.getRight(),
                    rect.getBottom(), i);
            traceEdges(rect.x, rect.y, rect.x, rect.getBottom(),
                    i);
            traceEdges(rect.getRight(), rect.y,
                    rect.getRight(), rect.getBottom(), i);
        }
    }

    public final void addRect(int x, int y, int width, int height)
    {
        // A rectangle whose padded bounds match one already stored is ignored, leaving the edge
        // cache intact.
        for (int i = 0; i < rects.size(); ) {
            Rect2 rect = (Rect2) rects.elementAt(i);

            if (rect.equalsBounds(x - 2, y - 2, width + 4,
                    height + 4)) {
                return;
            }
            i++;
        }

        // Stored grown by two on each side: addRect(10, 10, 20, 8) stores x 8, y 8, width 24,
        // height 12, each cast to short.
        Rect2 rect = new Rect2();
        rect.x = (short) (x - 2);
        rect.y = (short) (y - 2);
        rect.width = (short) (width + 4);
        rect.height = (short) (height + 4);

        rects.addElement(rect);
        // Emptying the cache makes the next paint rebuild edges that include the new rectangle.
        if (!edges.isEmpty()) {
            edges.removeAllElements();
        }
    }

    public final void paint(Graphics graphics)
    {
        if (rects.isEmpty()) {
            return;
        }

        // Edges are built lazily here, after addRect or clear has emptied them.
        if (edges.isEmpty()) {
            buildEdges();
        }

        // The hatch is drawn only when the blank page has no image. Running out of memory while
        // drawing it still lets the outline be drawn.
        if (AppContext.getInstance().blankPage.image == null) {
            try {
                paintHatch(graphics);
            } catch (OutOfMemoryError e) {
            }
        }

        Caret view = AppContext.getInstance().caret;
        // updateView runs before the caret's fields are read. The scroll offset goes through
        // toDevice, while screenX and screenY are added as they are.
        AppContext.getInstance().updateView();
        int originX = view.screenX + view.toDevice(-view.scrollX);
        int originY = view.screenY + view.toDevice(-view.scrollY);
        graphics.setColor(4473924);

        short lineX1;
        short lineY1;
        short lineX2;
        short lineY2;
        // Dark lines on both sides of each edge
        for (int index = 0; index < edges.size(); index++) {
            OutlineEdge edge = (OutlineEdge) edges.elementAt(index);
            lineX1 = (short) (originX + edge.x1);
            lineY1 = (short) (originY + edge.y1);
            lineX2 = (short) (originX + edge.x2);
            lineY2 = (short) (originY + edge.y2);
            // An edge spanning x gets its two dark copies one pixel above and below it; any other
            // edge gets them one pixel left and right.
            boolean spansX = lineX1 != lineX2;

            Util.drawLine(graphics, lineX1 + (spansX? 0: 1), lineY1 + (spansX? 1: 0), lineX2 + (spansX? 0: 1), lineY2 + (spansX? 1: 0));
            Util.drawLine(graphics, lineX1 - (spansX? 0: 1), lineY1 - (spansX? 1: 0), lineX2 - (spansX? 0: 1), lineY2 - (spansX? 1: 0));
        }

        // The centre lines are drawn after all dark lines, so each sits on top between its pair.
        graphics.setColor(1744639);

        for (int index = 0; index < edges.size(); index++) {
            OutlineEdge edge = (OutlineEdge) edges.elementAt(index);
            lineX1 = (short) (originX + edge.x1);
            lineY1 = (short) (originY + edge.y1);
            lineX2 = (short) (originX + edge.x2);
            lineY2 = (short) (originY + edge.y2);

            Util.drawLine(graphics, lineX1, lineY1, lineX2, lineY2);
        }
    }

    public final void clear()
    {
        rects.removeAllElements();
        edges.removeAllElements();
    }

    /**
     * Tiles each small rectangle with a 4 by 4 image inside a clip set to that rectangle, then
     * restores the caller's clip.
     */
    private synchronized void paintHatch(Graphics graphics)
    {
        Caret view = AppContext.getInstance().caret;
        AppContext.getInstance().updateView();
        int originX = view.screenX + view.toDevice(-view.scrollX);
        int originY = view.screenY + view.toDevice(-view.scrollY);

        // The caller's clip is saved because each rectangle replaces it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        try {
            // 4x4 tile of translucent grey
            int[] tile = new int[16];

            for (int k = 0; k < tile.length; k++) {
                tile[k] = 1355599052;
            }

            for (int index = 0; index < rects.size(); index++) {
                Rect2 rect;
                // Rectangles over 20000 square pixels are not hatched: 150 by 130 (19500) is
                // hatched, while 150 by 140 (21000) is not.
                if ((rect = (Rect2) rects.elementAt(index)).width * rect.height <= 20000) {
                    short left = (short) (originX + rect.x);
                    short top = (short) (originY + rect.y);

                    graphics.setClip(left, top, rect.width, rect.height);

                    // Tiles run four pixels past the right and bottom edges so a partial last tile
                    // still covers them, and the clip trims the overflow; e.g. a width of 26 draws
                    // 8 tiles over 32 pixels.
                    for (int y = top; y < top + rect.height + 4; y += 4) {
                        for (int x = left; x < left + rect.width + 4; x += 4) {
                            // Scan length 4 reads the tile row by row, and true makes drawRGB
                            // blend using the alpha channel.
                            graphics.drawRGB(tile, 0, 4, x, y, 4, 4, true);
                        }
                    }
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        // Reached after the catches as well, so a failure while hatching still leaves the caller's
        // clip in place.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
