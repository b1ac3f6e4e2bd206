/*
 * Wraps a Graphics and converts every coordinate and size from logical to device units, where
 * scale 16 means one to one and larger scales shrink the output; scale 32 halves it. setZoom picks
 * the scale from a zoom level, and toDevice and toLogical convert each way. setPosition moves the
 * Graphics origin, and the getters read position and clip back in logical units. Colour and font
 * calls pass straight through.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScaledGraphics {
    public boolean active = true;
    /**
     * Device units are logical units times 16 divided by this value; only 16 skips the arithmetic.
     */
    public int scale = 16;
    public boolean visible = true;
    public int zoomLevel = 1;

    /**
     * Last position set, kept in device units.
     */
    private int posX;
    private int posY;

    public Graphics graphics;

    public ScaledGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Levels 1 to 3 give scales 16, 32 and 64, and level 4 is computed from the tab. Any other
     * level stores zoomLevel and keeps the current scale.
     */
    public final void setZoom(int level)
    {
        zoomLevel = level;
        TabScreen _tabScreen;
        int scale2;
        switch (zoomLevel) {
            case 1:
                scale = 16;
                break;
            case 2:
                scale = 32;
                break;
            case 3:
                scale = 64;
                break;
            case 4:
                // Fit the page width into the tab, rounded up to the next whole step
                _tabScreen = AppContext.getInstance().getScreen();
                if (_tabScreen.document != null) {
                    // Page width times 16 over the usable height, stepped to the next multiple of
                    // 16 above it. Width 300 and tab height 164 give 4800 / 160 = 30, then ((30 >>
                    // 4) + 1) << 4 = 32; a quotient of exactly 32 would give 48. Tabs under 200
                    // high cap this at 96, taller tabs fall back to 64 when it exceeds 64, and a
                    // missing document always gives 64.
                    scale = _tabScreen.document.width << 4;

                    scale2 = scale / (_tabScreen.height - 4);
                    scale = (scale2 >> 4) + 1 << 4;
                    if (_tabScreen.height < 200) {
                        if (scale > 96) {
                            scale = 96;
                        }
                        break;
                    }
                    if (scale <= 64) {
                        break;
                    }
                }
                scale = 64;
                break;
        }
    }

    public final int toDevice(int logical)
    {
        if (scale == 16) {
            return logical;
        } else {
            // Integer division truncates: at scale 32, logical 100 and 101 both become 50.
            return (logical << 4) / scale;
        }
    }

    public final int toLogical(int device)
    {
        if (scale == 16) {
            return device;
        } else {
            // Inverse of toDevice, so at scale 32 device 50 becomes 100; a value truncated on the
            // way in is not recovered.
            return device * scale >> 4;
        }
    }

    public final boolean isScaled()
    {
        // Any scale from 16 to 31 counts as unscaled; setZoom only produces multiples of 16.
        return (scale >> 4) != 1;
    }

    public final void setPosition(int x, int y)
    {
        this.posX = toDevice(x);
        this.posY = toDevice(y);

        int deviceX = this.posX;
        int deviceY = this.posY;
        Graphics _graphic = this.graphics;
        // Graphics.translate is relative, so subtracting the current translation leaves the origin
        // exactly at the converted point.
        x = deviceX - _graphic.getTranslateX();
        y = deviceY - _graphic.getTranslateY();

        _graphic.translate(x, y);
    }

    public final int getX()
    {
        return toLogical(posX);
    }

    public final int getY()
    {
        return toLogical(posY);
    }

    public final int getOffsetX()
    {
        // Read live from the Graphics, so these also reflect translate and clip calls made on it
        // directly.
        return toLogical(graphics.getTranslateX());
    }

    public final int getOffsetY()
    {
        return toLogical(graphics.getTranslateY());
    }

    public final int getClipX()
    {
        return toLogical(graphics.getClipX());
    }

    public final int getClipY()
    {
        return toLogical(graphics.getClipY());
    }

    public final int getClipWidth()
    {
        return toLogical(graphics.getClipWidth());
    }

    public final int getClipHeight()
    {
        return toLogical(graphics.getClipHeight());
    }

    public final void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(toDevice(x), toDevice(y), toDevice(width), toDevice(height));
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        graphics.drawArc(toDevice(x), toDevice(y), toDevice(width), toDevice(height), startAngle, arcAngle);
    }

    public final void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, toDevice(x), toDevice(y), anchor);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(toDevice(x1), toDevice(y1), toDevice(x2), toDevice(y2));
    }

    public final void drawRect(int x, int y, int width, int height)
    {
        // Width and height grow by scale/16 − 1 logical units before conversion. At scale 64 a
        // width of 10 becomes 3 device pixels instead of 2, and at scale 16 nothing is added.
        graphics.drawRect(toDevice(x), toDevice(y), toDevice(width + (scale >> 4) - 1), toDevice(height + (scale >> 4) - 1));
    }

    public final void drawString(String text, int x, int y, int anchor)
    {
        graphics.drawString(text, toDevice(x), toDevice(y), anchor);
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        graphics.fillArc(toDevice(x), toDevice(y), toDevice(width), toDevice(height), startAngle, arcAngle);
    }

    public final void fillRect(int x, int y, int width, int height)
    {
        // Same widening as drawRect.
        graphics.fillRect(toDevice(x), toDevice(y), toDevice(width + (scale >> 4) - 1), toDevice(height + (scale >> 4) - 1));
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(toDevice(x1), toDevice(y1), toDevice(x2), toDevice(y2), toDevice(x3), toDevice(y3));
    }

    public final void drawRegion(Image image, int x_dest, int y_dest, int width, int height, int x_src, int y_src)
    {
        // Source position, size and destination are all converted, with no transform and anchor 0,
        // which MIDP treats as top-left.
        graphics.drawRegion(image, toDevice(x_src), toDevice(y_src), toDevice(width), toDevice(height), Sprite.TRANS_NONE, toDevice(x_dest), toDevice(y_dest), 0);
    }

    public final void setColor(int rgb)
    {
        // Colours are not coordinates, so they pass through unconverted.
        graphics.setColor(rgb);
    }

    public final void setColorRgb(int red, int green, int blue)
    {
        graphics.setColor(red, green, blue);
    }

    public final int getColor()
    {
        return graphics.getColor();
    }

    public final void setFont(Font font)
    {
        graphics.setFont(font);
    }
}
