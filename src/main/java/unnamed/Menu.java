package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
   A vertical list of MenuItems. Item positions are relative to the menu; an item's popup
   menu is shown beside it while the item is selected.
**/
public final class Menu {
    public Vector   items    = new Vector();
    public boolean  open     = false;
    public boolean  opensUp  = false;
    public short    x;
    public short    y;
    public short    width;
    // Row height
    public short    height;

    private ItemCallback callback;
    private MenuItem anchor;
    private boolean  active   = false;
    private boolean  focused  = false;
    private int      selected = -1;

    public Menu( ItemCallback _callback, MenuItem _anchor ) {
        callback = _callback;
        anchor   = _anchor;
        // Each row is the font height plus 6 pixels, and the width starts at a 40 pixel minimum.
        height   = (short) (AppContext.getInstance().getFont( 1 ).getHeight() + 6);
        width    = 40;
    }

    public final void addItem( MenuItem item ) {
        items.addElement( item );
        Font f = AppContext.getInstance().getFont( 1 );
        // Room for the 10 pixel text inset and the popup arrow on the right
        width = (short) Math.max( width, f.stringWidth( item.caption ) + 30 );
        // Laying the items out again gives the new item its row offset.
        setPosition( x, y );
    }

    public final MenuItem getItem( int index ) {
        return (MenuItem) items.elementAt( index );
    }

    // Height of the whole menu
    public final int getHeight() {
        // The 2 extra pixels are the one pixel border above and below the rows, so 3 rows of 20
        // give 62.
        return items.size() * height + 2;
    }

    public final void setPosition( int _x, int _y ) {
        x = (short) _x;
        y = (short) _y;
        for( int i = 0; i < items.size(); i++ ) {
            // Rows start one pixel down, inside the top border.
            getItem( i ).setPosition( (short) 0, (short) (i * height + 1) );
        }
    }

    // Opening asks the callback for the item states and selects the first item
    public final void setOpen( boolean state ) {
        // Opening a menu that is already open neither refreshes the item states nor resets the
        // selection.
        if( state && !open ) {
            if( callback != null ) {
                callback.updateItemStates( this );
            }
            select( 0 );
        }
        else if( !state ) {
            select( -1 );
        }
        open = state;
        // Closing also deactivates the menu, so handleKey ignores keys afterwards.
        active = state;
    }

    public final void setVisible( boolean state ) {
        setOpen( state );
    }

    public final void setActive( boolean state ) {
        active = state;
        if( state && selected == -1 ) {
            select( 0 );
        }
    }

    // A focused popup is shown beside its selected anchor item
    public final void setFocused( boolean state ) {
        if( state && !focused && callback != null ) {
            callback.updateItemStates( this );
        }
        focused = state;
        if( !state ) {
            // Losing focus clears the selection but leaves open as it was.
            active = false;
            select( -1 );
        }
    }

    private void select( int index ) {
        // Deselection is skipped when the stored index is no longer inside the list.
        if( selected != -1 && selected < items.size() ) {
            getItem( selected ).setSelected( false );
        }
        // Any index past the end becomes -1 (nothing selected), including 0 on an empty menu.
        selected = (index < items.size()) ? index : -1;
        if( selected != -1 ) {
            getItem( selected ).setSelected( true );
        }
    }

    public final boolean handleKey( int keyCode ) {
        if( !active || selected == -1 ) return false;

        // The selected item gets the key first, and only keys it leaves unhandled move the
        // selection.
        if( getItem( selected ).handleKey( keyCode ) ) {
            return true;
        }
        if( keyCode == AppContext.KEY_UP || keyCode == AppContext.KEY_DOWN ) {
            int n = items.size();
            // Adding n - 1 steps back without a negative remainder: with 4 items, UP from 0
            // selects 3 and DOWN from 3 selects 0.
            select( (selected + (keyCode == AppContext.KEY_UP ? n - 1 : 1)) % n );
            Util.repaint();
            return true;
        }
        // LEFT leaves a popup and hands the keys back to its owner
        if( keyCode == AppContext.KEY_LEFT && anchor != null && !opensUp ) {
            setActive( false );
            Util.repaint();
            return true;
        }
        return false;
    }

    public final void paint( Graphics g ) {
        if( !open && !focused ) return;

        int h = getHeight();
        g.setColor( 0xFFFFFF );
        g.fillRect( x, y, width, h );
        g.setColor( 0x000000 );
        g.drawRect( x, y, width - 1, h - 1 );

        // Rows paint relative to the menu, while popups paint in screen coordinates after all rows
        // so they lie on top.
        g.translate( x, y );
        for( int i = 0; i < items.size(); i++ ) {
            getItem( i ).paint( g );
        }
        g.translate( -x, -y );
        for( int i = 0; i < items.size(); i++ ) {
            getItem( i ).paintPopup( g );
        }
    }
}
