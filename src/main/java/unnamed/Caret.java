package unnamed;

import javax.microedition.lcdui.Graphics;

/**
   A Caret displays a Document and associated scroll bars and menu bar.
**/
public abstract class Caret implements ByteCallback {
    // Associations
    public AppContext       app      = null;
    public Document         document      = null;

    // Properties
    public byte    type      = -1;
    public short           scrollX;
    public short           scrollY;

    // Bounds
    public short           screenX;
    public short           screenY;
    public short           width;
    public short           height;

    // Scroll bars
    public Slider horizontal  = null;
    public Slider vertical    = null;

    // Menu bar
    public MenuBar menuBar      = null;

    private Rect2          clipRgn;

    // Left and right key states; the list screens switch them off
    public static final class Key { public boolean enabled = true; }
    public final Key leftKey = new Key(), rightKey = new Key();

    public abstract void initialize();

    /**
     * Expects a document to be set. After this the caret holds no document, scroll bars or menu bar
     * until new ones are assigned.
     */
    public void release() {
        document.destroy();
        document     = null;
        horizontal = null;
        vertical   = null;
        menuBar    = null;
        clipRgn    = null;
    }

    /**
     * The 4 removed matches the horizontal bar height that updateScrollBars lays out. With height
     * 100, a visible bar and a 20 high menu bar this gives 76.
     */
    public final short getHeightPx() {
        short h = height;

        if( horizontal.visible ) {
            h -= 4;
        }
        if( menuBar != null ) {
            h -= menuBar.height;
        }
        return h;
    }

    /**
     * The 4 removed matches the vertical bar width that updateScrollBars lays out, so content
     * never runs under the bar.
     */
    public final short getWidthPx() {
        short w = width;
        if( vertical.visible ) {
            w -= 4;
        }
        return w;
    }

    public Caret( short _left, short _top, short _width, short _height, byte _kind ) {
        this.app = AppContext.getInstance();
        screenX   = _left;
        screenY    = _top;
        width  = _width;
        height = _height;
        type   = _kind;

        horizontal = new Slider( true );
        vertical = new Slider( false );
        clipRgn    = new Rect2();
    }

    /**
     * Only the stored scroll and the slider values change here. The viewport position is left as
     * it is.
     */
    public final void setScroll( short _x, short _y ) {
        scrollX = _x;
        scrollY = _y;
        vertical.setValue( scrollY );
        horizontal.setValue( scrollX );
    }

    public final int toLogical( int v ) {
        return getScaled().toLogical( v );
    }

    public final int toDevice( int v ) {
        return getScaled().toDevice( v );
    }

    public final Rect2 getCursorRect() {
        // The clip starts at the scroll position and is sized by the content area passed through
        // toLogical, so it is in the same space as scrollX and scrollY.
        clipRgn.setBounds( scrollX, scrollY, toLogical(getWidthPx()), toLogical(getHeightPx()) );
        return clipRgn;
    }

    public final short getCenterX() {
        return (short) (scrollX + toLogical(getWidthPx()) / 2);
    }

    public final short getCenterY() {
        return (short) (scrollY + toLogical(getHeightPx()) / 2);
    }

    public void setSize( short w, short h ) {
        width  = w;
        height = h;
        updateScrollBars();
    }

    public void setActive( boolean active ) {
        if( !active ) {
            if( document != null ) {
                document.clear();
            }
        }
        if( menuBar != null ) {
            menuBar.setActive( active );
        }
    }

    public boolean onSignal( int code ) {
        return false;
    }

    // Called when a key is pressed. Returns true if the key was handled
    public boolean onKey( int keyCode ) {
        // Toolbar and menu bar get first shot at key handling
        if( menuBar != null && menuBar.visible ) {
            if( menuBar.handleKey( keyCode ) ) {
                return true;
            }
        }

        // The listed keys are never handled here and always return false, so the caller can still
        // act on them.
        if( keyCode != -102 && keyCode != -101 && AppContext.KEY_UP != keyCode &&
            AppContext.KEY_DOWN != keyCode && keyCode != AppContext.KEY_LEFT && AppContext.KEY_RIGHT != keyCode &&
            keyCode != AppContext.KEY_ZOOM && keyCode != AppContext.KEY_HELP  && keyCode != AppContext.KEY_TOOLS ) {

            // Text input controls take the key
            if( document != null && document.focusedControl != null &&
                (((Rect)document.focusedControl).getFlags() & 0x40) == 0x40 &&
                ((Document.InputCallback)document.focusedControl).isTextInput() ) {
                // Any key taps the control, but only SELECT counts as a press down.
                activate( keyCode == AppContext.KEY_SELECT, -1 );

                AppContext context = AppContext.getInstance();
                // Other keys go on to the application menu bar, and its answer is returned. SELECT
                // is always reported as handled.
                if( context.menuHost != null && keyCode != AppContext.KEY_SELECT ) {
                    return context.menuHost.handleKey( keyCode );
                }
                return true;
            }

            // Otherwise, go to shortcut handler
            if( handleCommand( keyCode ) ) {
                return true;
            }

            if( keyCode == AppContext.KEY_SELECT ) {
                activate( true, -1 );
                return true;
            }
            return false;
        }
        return false;
    }

    public abstract boolean handleCommand( int key );

    public boolean updateItemStates( Menu menu ) {
        return false;
    }

    public void onTick(long ms) {
        // Both bars stay hidden until updateScrollBars runs again.
        horizontal.visible = vertical.visible = false;          // Hide the scroll bars
    }

    public void onStateChange( byte state ) {
        updateScrollBars();
        Util.flushView();
    }

    public void forwardCommand( byte state ) {
    }

    public abstract String getLabel();

    // Repaints the rectangle with the specified co-ordinates, in virtual screen space. Does not flush the display
    public final void repaintArea( int rgnx, int rgny, int rgnw, int rgnh ) {
        // Shifts the region by the scroll offset, converts it with toDevice, then offsets it by the
        // caret origin. With screenX 10, scrollX 50 and rgnx 60, x is 10 plus toDevice(10).
        int x = screenX + toDevice(-scrollX + rgnx);
        int y = screenY + toDevice(-scrollY + rgny);
        int w = toDevice( rgnw );
        int h = toDevice( rgnh );

        Util.repaintRegion( x, y, w, h );
    }

    // Paints the scroll bars and the menu bar.
    public final void paint( Graphics g ) {
        horizontal.paint( g );
        vertical.paint( g );
        if( menuBar != null ) {
            menuBar.paint( g );
        }
    }

    public final ScaledGraphics getScaled() {
        return app.input;
    }

    public final void refresh() {
        updateScrollBars();
    }

    // Repaints the visible contents of the caret into the viewport, and flushes the display
    public final void repaint() {
        ScaledGraphics viewport = getScaled();

        // The origin is the negated viewport offset, and the size is the content area passed
        // through toLogical.
        paintClipped( -viewport.getOffsetX(), -viewport.getOffsetY(), toLogical(getWidthPx()), toLogical(getHeightPx()) );
        Util.flushView();
    }

    public final void applyClip( Rect2 rgn ) {
        paintClipped( rgn.x, rgn.y, rgn.width, rgn.height );
    }

    public final void paintClipped( int x, int y, int w, int h ) {
        int i;

        try {
            if( document != null && document.getFirstChild() != null ) {
                document.paintFrames( getScaled(), x, y, w, h );             // Paints the given region
            } else {
                // With no page there is nothing to paint, so event 100 is posted instead. Its
                // argument is 0 on even ticks and 2 on odd ones.
                i = ((Util.getTick() % 2) == 0 ) ? 0 : 2;
                AppContext.getInstance().postEvent( null, 100, i );
            }
        } catch( OutOfMemoryError oome ) {
            // Ignore
        } catch( Exception ex ) {
            // Ignore
        }

        horizontal.repaintBounds();
        vertical.repaintBounds();
        repaintArea( x, y, w, h );
    }

    // Triggers a tap at the co-ordinates of the focused control
    public final boolean activate( boolean down, int relativeViewIndex ) {
        Rect itemBeingEdited = null;
        boolean r;

        // -1 means the current page of the app screen; a page's links open in the other tab with
        // linksInOtherTab on.
        if( relativeViewIndex == -1 ) {
            relativeViewIndex = Util.linksInOtherTab && this == app.getScreen() ? 1 - app.getScreen().activeTab : app.getScreen().activeTab;
        }

        if( document != null && document.focusedControl != null ) {
            itemBeingEdited = (Rect)document.focusedControl;

            // The tap lands at the control's centre. With x 10 and width 30 it lands at 25.
            r = document.handleInput( itemBeingEdited.getX() + ((itemBeingEdited.getWidth() / 2)), itemBeingEdited.getY() + ((itemBeingEdited.getHeight() / 2)), down, relativeViewIndex );
            if( !r ) {
                String url;
                NetworkRequest nr   = new NetworkRequest( (byte) 0 );
                nr.tabIndex = relativeViewIndex;
                if( document.variableStore != null ) {
                    // A group with no stored value ends here as handled, and no request is sent.
                    if( (url = document.variableStore.getString( document.focusedControl.getGroup() )) == null ) {
                        return true;
                    }

                    // A "click:" value sends the control's group, anything else is sent as is
                    if( url.startsWith( "click:" ) ) {
                        nr.sendItem( document.focusedControl.getGroup(), document );
                    }
                    else {
                        nr.sendUrl( url );
                    }

                    document.clear();
                    Util.flushView();
                }
            }
        }
        else {
            return false;
        }

        return true;
    }

    /** Applies the given Document to this caret. **/
    public void setDocument( Document f ) {
        boolean reloadOfSameFrame = false;

        System.gc();
        // Only type 4 keeps its scroll position. That happens when the new document has the same url
        // as a current one that is not a message url.
        if( type == 4 && f != null && document != null && !document.isMessageUrl() ) {
            reloadOfSameFrame = document.url != null && document.url.equals( f.url );
        }

        document = f;
        ScaledGraphics viewport = getScaled();

        // Any other document starts at the top left, and the viewport is moved to match.
        if( !reloadOfSameFrame ) {
            scrollX = scrollY = 0;
            viewport.setPosition( -scrollX, -scrollY );
        }

        updateScrollBars();

        // Reposition the cursor if it lies outside the content area
        CursorController cursor = app.cursor;

        // A cursor at or beyond the scaled content size is pulled back into view.
        if( cursor.cursorX >= toLogical( getWidthPx() ) || cursor.cursorY >= toLogical( getHeightPx() ) ) {
            cursor.syncToView();
        }
    }

    public final void updateScrollBars() {
        // Both bars are hidden first, so with no document they stay hidden.
        horizontal.visible = vertical.visible = false;
        if( document == null ) {
            return;
        }

        short w = getWidthPx();
        short h = getHeightPx();

        short x = screenX;
        short y = screenY;      

        // A bar shows only when the document is larger than the scaled content area along that axis.
        horizontal.visible = document.width > toLogical( w );
        vertical.visible  = document.height > toLogical( h );

        // When both bars show, each is shortened by 4 so they do not overlap in the corner. With a
        // width of 100 the horizontal bar is 96 wide.
        if( horizontal.visible && vertical.visible ) {
            horizontal.bounds.setBounds( x, y + h - 4, w - 4, 4 );
            horizontal.setRange(toLogical(w) - 4, document.width);
            horizontal.setValue(scrollX);

            vertical.bounds.setBounds( x + w - 4, y, 4, h - 4 );
            vertical.setRange(toLogical(h) - 4, document.height);
            vertical.setValue(scrollY);
       }
        else if( horizontal.visible ) {
            horizontal.bounds.setBounds( x, y + h - 4, w, 4 );
            horizontal.setRange(toLogical(w), document.width);
            horizontal.setValue(scrollX);
        } 
        else if( vertical.visible ) {
            vertical.bounds.setBounds( x + w - 4, y, 4, h );
            vertical.setRange(toLogical(h), document.height);
            vertical.setValue(scrollY);
        }
   }
}
