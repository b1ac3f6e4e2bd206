/*
 * Holds three captions and three action codes, which setCommands replaces together before
 * repainting only the bar's strip at the bottom of the screen. handleKey maps SOFT_LEFT,
 * KEY_SELECT and SOFT_RIGHT to slots 0, 1 and 2 and passes that slot's code to owner. height is
 * the bold font's height plus 4, worked out again by layout or reset. paint does not check
 * visible, so callers decide whether the bar is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
   The soft-key bar at the bottom of the screen: three labelled keys (left soft key, select
   and right soft key), each sending its action code to the owner. -127 marks an unused key.
**/
public final class MenuBar {
    public ByteCallback owner    = null;
    public boolean      visible  = false;
    public short        height;

    private boolean  active    = false;
    private String[] captions  = { "", "", "" };
    private byte[]   actions   = { -127, -127, -127 };

    public MenuBar() {
        layout();
    }

    /**
     * Uses font 1, whose size follows Util.largeFonts, plus two pixels above and below the text.
     */
    public static int getBarHeight() {
        return AppContext.getInstance().getFont( 1 ).getHeight() + 4;
    }

    public final void layout() {
        height = (short) getBarHeight();
    }

    /**
     * Call this after the fonts change so the bar takes the new font height.
     */
    public final void reset() {
        layout();
    }

    public final void setVisible( boolean state ) {
        visible = state;
    }

    public final void setActive( boolean state ) {
        active = state;
    }

    public final void setCommands( String caption0, byte key0, String caption1, byte key1, String caption2, byte key2 ) {
        captions[0] = caption0;
        captions[1] = caption1;
        captions[2] = caption2;
        actions[0]  = key0;
        actions[1]  = key1;
        actions[2]  = key2;
        // The repaint covers the bottom strip of the current height, which the constructor has
        // already set.
        Util.repaintRegion( 0, AppContext.getInstance().getHeight() - height, AppContext.getInstance().getWidth(), height );
    }

    public final boolean handleKey( int keyCode ) {
        // Keys are handled while either visible or active is set.
        if( !visible && !active ) return false;

        int slot = (keyCode == AppContext.SOFT_LEFT) ? 0 :
                   (keyCode == AppContext.KEY_SELECT) ? 1 :
                   (keyCode == AppContext.SOFT_RIGHT) ? 2 : -1;
        // A key outside the three slots, an unused slot or a missing owner returns false, so the
        // key goes on to other handlers.
        if( slot == -1 || actions[slot] == -127 || owner == null ) {
            return false;
        }
        owner.forwardCommand( actions[slot] );
        return true;
    }

    public final void paint( Graphics g ) {
        AppContext app = AppContext.getInstance();
        int w = app.getWidth();
        int y = app.getHeight() - height;
        Font f = app.getFont( 1 );

        g.setColor( 0x2F657C );
        g.fillRect( 0, y, w, height );
        g.setColor( 0xFFFFFF );
        g.setFont( f );
        // Centers the text vertically; with height equal to font height plus 4, ty works out to y
        // + 2.
        int ty = y + (height - f.getHeight()) / 2;
        g.drawString( captions[0], 2, ty, Graphics.TOP | Graphics.LEFT );
        g.drawString( captions[1], w / 2, ty, Graphics.TOP | Graphics.HCENTER );
        g.drawString( captions[2], w - 2, ty, Graphics.TOP | Graphics.RIGHT );
    }
}
