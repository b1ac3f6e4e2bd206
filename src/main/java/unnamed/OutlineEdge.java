/*
 * Holds a segment's end points and a flag that RegionOutline sets true when y is constant; owner
 * is not kept.
 */
package unnamed;

public final class OutlineEdge {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public boolean vertical;

    public OutlineEdge(RegionOutline owner, int x1, int y1, int x2, int y2, boolean vertical)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.vertical = vertical;
    }
}
