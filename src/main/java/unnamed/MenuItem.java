package unnamed;

import javax.microedition.lcdui.Graphics;

/**
   Represents a menu item. Can act as a popup anchor for child menus.
**/
public final class MenuItem {
    public Menu popup    = null;
    private Menu owner    = null;
    public String caption;
    private int index;
    private IntFilter parent;

    public boolean disabled = false;

    private boolean selected = false;
    private short x;
    private short y;

    public final void setSelected( boolean state ) {
        // An unchanged state returns early and does not repaint.
        if( state == selected ) return;

        selected = state;
        if( popup != null ) {
            // Deselecting deactivates the popup before unfocusing it. Selecting only focuses it,
            // and does not activate it.
            if( !state ) {
                popup.setActive( state );
            }
            popup.setFocused( state );
            Util.repaintRegion( popup.x, popup.y, popup.width, popup.getHeight() );
        }
    }

    public final void setPosition( short newx, short newy ) {
        x = newx;
        y = newy;

        if( popup != null ) {
            short ph = (short) popup.getHeight();

            // The popup's bottom sits 10 below the owner's bottom, and its left edge sits 5 inside
            // the owner's right edge.
            short py = (short) (owner.y + y + owner.height + 10 - ph);      // Y is relative to owner
            short px = (short) (owner.x + owner.width  - 5);

            // Keep the popup on screen
            short dy = (short) (AppContext.getInstance().getHeight() - (py + ph ));
            if( dy < 0 ) {
                py += dy;
            }
            // The popup's own width gives its right edge. With screen width 240, owner x 100, owner
            // width 150 and popup width 100, px goes from 245 to 140.
            short dx = (short) (AppContext.getInstance().getWidth() - (px + popup.width));

            if( dx < 0 ) {
                px += dx;
            }
            popup.setPosition( px, py );
        }
    }

    public MenuItem( String _caption, IntFilter _parent, Menu _owner, int _index ) {
        caption = _caption;
        index    = _index;
        parent    = _parent;
        owner    = _owner;
    }

    // Returns true if the item handled the key
    public final boolean handleKey( int keyCode ) {
        boolean r = false;

        // Only an enabled, selected item takes keys, and its popup gets the first chance.
        if( disabled || !selected ) return false;

        if( popup != null ) {
            r = popup.handleKey( keyCode );
            if( r ) {
                return true;
            }
            if( keyCode == AppContext.KEY_RIGHT || keyCode == AppContext.KEY_LEFT ) {
                // Left/right opens or closes the popup depending on its direction
                r = (popup.opensUp && keyCode == AppContext.KEY_LEFT) || (!popup.opensUp && keyCode == AppContext.KEY_RIGHT);
                if( r ) {
                    // RIGHT activates and focuses the popup. LEFT only reaches here for a popup
                    // that opens up, and it deactivates it.
                    popup.setActive( keyCode == AppContext.KEY_RIGHT );
                    popup.setFocused( keyCode == AppContext.KEY_RIGHT );
                }
                Util.repaintRegion( popup.x, popup.y, popup.width, popup.getHeight() );
                return r;
            }
        }
        else if( keyCode == AppContext.KEY_SELECT ) {
            parent.onCommand( index );
        }
        // SELECT is reported as handled whether or not this item has a popup.
        return keyCode == AppContext.KEY_SELECT;
    }

    public final void paint( Graphics g ) {
        g.setFont( AppContext.getInstance().getFont(selected ? 1 : 0) );

        int x = this.x + 1;
        short y = this.y;
        // w is the item's right edge. The popup arrow is drawn 10 pixels inside it.
        int w = x + owner.width - 3;        // Right edge of the item
        int h = owner.height;

        if( selected ) {
            // Selection indicator is a filled, outlined rect
            g.setColor( 0xA01C1A );
            g.fillRect( x + 2, y + 1, owner.width - 3 - 6, h - 1 );
            g.setColor( 0x000000 );
            g.drawRect( x + 2, y + 1, owner.width - 3 - 6, h - 1 );
        }

        // Text
        g.setColor( disabled ? 0x999999 : (selected ? 0xFFFFFF : 0x000000) );

        // The bottom-anchored text is centred vertically. With h 20 and a 14 high font, ty is y
        // plus 17.
        int ty = y + (h / 2 + g.getFont().getHeight() / 2);
        g.drawString( caption, x + 10, ty, Graphics.BOTTOM | Graphics.LEFT );

        // Menu item arrow
        if( popup != null ) {
            g.setColor( disabled ? 0x999999 : (selected ? 0xFFFFFF : 0x000000) );
            int tx = w - 10;
            ty = y + (h / 2) - 4;
            g.fillTriangle( tx, ty, tx + 4, ty + 4, tx, ty + 8 );
        }
    }

    public final void paintPopup( Graphics g ) {
        if( popup != null ) {
            popup.paint( g );
        }
    }
}
