/*
 * Draws a scroll bar as a grey track with a coloured thumb, whose length and offset are scaled
 * from the visible size, total and value set beforehand through setRange and setValue.
 * repaintBounds only asks for a repaint of the bar's own rectangle while it is visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scroll bar: a track with a thumb sized by the visible part of the content.
 */
public final class Slider {
    public Rect2 bounds = new Rect2();
    public boolean visible = false;
    private boolean horizontal;
    private int visibleSize;
    private int total;
    private int value;

    public Slider(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public final void setRange(int visibleSize, int total) {
        this.visibleSize = visibleSize;
        this.total = total;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    public final void repaintBounds() {
        if (visible) {
            Util.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public final void paint(Graphics g) {
        // A hidden bar or one with no content draws nothing, and this check also keeps the
        // divisions below from dividing by zero.
        if (!visible || total <= 0) {
            return;
        }
        int length = horizontal ? bounds.width : bounds.height;
        // The thumb takes the visible share of the track, at least 4 pixels and at most the whole
        // track: visible 50 of total 200 on a 100-pixel track gives 25.
        int thumb = Math.max(4, Math.min(length, visibleSize * length / total));
        // The offset is clamped so the thumb stays on the track: a value of 180 gives 90, which is
        // cut to 100 - 25 = 75.
        int pos = Math.min(length - thumb, Math.max(0, value * length / total));
        g.setColor(0xDDDDDD);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(0x2F657C);
        if (horizontal) {
            g.fillRect(bounds.x + pos, bounds.y, thumb, bounds.height);
        } else {
            g.fillRect(bounds.x, bounds.y + pos, bounds.width, thumb);
        }
    }
}
