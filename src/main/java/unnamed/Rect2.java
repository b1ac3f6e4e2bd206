package unnamed;

/**
 * A plain rectangle of shorts used for clips, the cursor box and selections.
 */
public final class Rect2 {
    public short x;
    public short y;
    public short width;
    public short height;

    public Rect2() {
    }

    public Rect2(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public final void setBounds(int x, int y, int width, int height) {
        // Values are cast to short and wrap outside -32768..32767; for example, 40000 becomes
        // -25536.
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }

    /**
     * Spans the two corners in either order.
     */
    public final void setFromCorners(int x1, int y1, int x2, int y2) {
        // (10, 5, 4, 2) gives x 4, y 2, width 6 and height 3.
        setBounds(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public final int getRight() {
        return x + width;
    }

    public final int getBottom() {
        return y + height;
    }

    public final boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public final boolean contains(int px, int py) {
        // The right and bottom edges are outside: a point at x + width does not hit.
        return px >= x && px < getRight() && py >= y && py < getBottom();
    }

    public final boolean equalsBounds(int x, int y, int width, int height) {
        return this.x == x && this.y == y && this.width == width && this.height == height;
    }

    /**
     * Grows to cover the given area too; an empty rectangle takes the area as it is.
     */
    public final void union(int ux, int uy, int uw, int uh) {
        // An empty rectangle takes the area as given, even if that area is empty too.
        if (isEmpty()) {
            setBounds(ux, uy, uw, uh);
            return;
        }
        int right = Math.max(getRight(), ux + uw);
        int bottom = Math.max(getBottom(), uy + uh);
        setBounds(Math.min(x, ux), Math.min(y, uy), right - Math.min(x, ux), bottom - Math.min(y, uy));
    }

    /**
     * Shrinks to the overlap with the given area; no overlap leaves an empty rectangle.
     */
    public final void intersect(int ix, int iy, int iw, int ih) {
        int left = Math.max(x, ix);
        int top = Math.max(y, iy);
        int right = Math.min(getRight(), ix + iw);
        int bottom = Math.min(getBottom(), iy + ih);
        // Clamped at zero, so no overlap leaves a rectangle that isEmpty reports.
        setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }
}
