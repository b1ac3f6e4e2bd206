/*
 * Shows a popup of wrapped text with an optional icon and up to three buttons. show sets the
 * margins and content, and layout renders them into an offscreen image sized and placed from the
 * screen size. paint draws that cached image and the button bar, and rebuilds the image through
 * layout when invalidate, hide or an earlier invisible paint has dropped it. A timer started by
 * show calls timerCallback, which hides the popup. Keys reach the button bar only while a listener
 * is set, and forwardCommand hands commands on to that listener.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tooltip implements TimerCallback, ByteCallback {
    public Rect2            bounds;
    private String          text;
    private TabListener        listener;
    private Timer           timer;
    private Image           image;
    private MenuBar         toolbar;
    public boolean          wrap      = true;
    public boolean          visible   = false;
    private Image           icon       = null;
    private boolean         placeRight;
    private byte  MARGIN    = 20;
    private byte  PADDING    = 10;

    public Tooltip() {
        bounds     = new Rect2();
    }

    public final void invalidate( short width, short height ) {
        image = null;
        if( toolbar != null ) {
            toolbar.reset();
        }
    }

    private void setContent( String t, Image i ) {
        text = t;
        icon = i;
        layout();
    }

    public final void setButtons( String caption0, byte key0, String caption1, byte key1, String caption2, byte key2 ) {
        // A key of -127 in all three slots means no buttons, and any other value builds a new bar.
        if( key0 == -127 && key1 == -127 && key2 == -127 ) {
            toolbar = null;
            return;
        }

        toolbar = new MenuBar();
        toolbar.setActive( true );
        toolbar.setCommands( caption0, key0, caption1, key1, caption2, key2 );
        toolbar.owner = this;
    }

    public final void show( String t, Image i, int duration, boolean top, TabListener to ) {
        if( visible ) {
            // Repaints the old area before the content and position change.
            updatePosition();
        }

        listener = to;

        // Tooltips that appear on right have much smaller internal margins
        if( top && !placeRight ) {
            // Margins start at 20 and 10 with placeRight false, so they switch between 20/10 and
            // 10/5 only when the placement flips; repeated calls with the same flag leave them as
            // they are.
            MARGIN /= 2;
            PADDING /= 2;
        }
        else if( !top && placeRight ) {
            MARGIN *= 2;
            PADDING *= 2;
        }

        if( top ) {
            toolbar = null;
        }
        placeRight = top;
        setContent( t, i );

        // Any earlier timer is cancelled first; a duration of -1 leaves the popup up until hide is
        // called.
        if( timer != null ) {
            timer.cancel();
        }
        timer = null;
        if( duration != -1 ) {
            timer = new Timer();
            timer.schedule( new TimerCallbackTask( this, 0 ), duration );
        }
        updatePosition();
        visible = true;
    }

    public final void hide() {
        if( listener != null ) {
            listener.onDismiss();
        }
        listener = null;
        if( timer != null ) {
            timer.cancel();
        }
        timer = null;
        image = null;
        // Repaints the area the popup covered while bounds still describe it.
        updatePosition();
        visible = false;
    }

    public final boolean handleKey( int keyCode ) {
        if( listener != null && toolbar != null && visible ) {
            return toolbar.handleKey( keyCode );
        }
        return false;
    }

    public final void paint( Graphics g ) {
        // Dropping the image here means the next visible paint lays it out again.
        if( !visible ) {
            image = null;
            return;
        }
        if( image == null ) {
            layout();
        }

        short x = bounds.x;
        short y = bounds.y;
        // Height is cut to the space between bounds.y and the screen bottom.
        int h = Math.min( AppContext.getInstance().getHeight() - bounds.y, bounds.height );

        // read once: the timer thread may drop the image meanwhile
        Image shown = image;
        if( shown != null ) {
            Util.drawImageClipped( g, shown, 0, 0, shown.getWidth(), h, x, y );
        }
        if( toolbar != null ) {
            toolbar.paint( g );
        }
    }

    private void layout() {
        image = null;
        try {
            AppContext ac = AppContext.getInstance();
            Vector lines;
            Font f = AppContext.getInstance().getFont( 0 );
            int h = f.getHeight();
            // w is the horizontal space besides the text, a padding on each side plus the icon and
            // one more padding when there is an icon; tx is where the text starts.
            int w = 2 * PADDING;
            int tx = PADDING;

            if( icon != null ) {
                w  += icon.getWidth() + PADDING;
                tx += icon.getWidth() + PADDING;
            }

            lines = Util.wrapText( text, f, (short) (ac.getWidth() - w - 3), wrap );
            int th = lines.size() * h + 2 * PADDING;

            int ww = 0;
            for( int i = 0; i < lines.size(); i++ ) {
                int lw = f.stringWidth( (String) lines.elementAt( i ) );
                if( lw > ww ) ww = lw;
            }

            // With screen width 240, padding 10, no icon and a widest line of 150, width is
            // min(170, 237) = 170, and x is 240/2 - 85 = 35 at the bottom or 240 - 170 - 15 = 55
            // at the right.
            bounds.width   = (short) Math.min( ww + w, ac.getWidth() - 3 );
            bounds.height  = (short) Math.min(  th, ac.getHeight() );
            bounds.x = (placeRight) ? ((short) (ac.getWidth() - bounds.width - 15)) : ((short) (ac.getWidth() / 2 - bounds.width / 2));
            // A bottom popup sits above the button bar when there is one.
            bounds.y = (placeRight) ? (short) 15 : ((short) (ac.getHeight() - bounds.height - ((toolbar != null) ? MenuBar.getBarHeight() : 0)));

            image    = Util.createImage( bounds.width, bounds.height, 0xFFFFFFFF );
            Graphics g = image.getGraphics();
            g.setFont( f );
            Util.drawFrame( g, 0, 0, image.getWidth(), image.getHeight(), 3 );

            if( icon != null ) {
                g.drawImage( icon, PADDING, PADDING, Graphics.LEFT | Graphics.TOP );
            }

            g.setColor( 0x00000000 );

            // A single line is centred vertically and drawn as the whole text.
            if( lines.size() == 1 ) {
                g.drawString( text, tx, bounds.height / 2 - h / 2, Graphics.LEFT | Graphics.TOP );
                return;
            }

            for( int i = 0; i < lines.size(); i++ ) {
                String line = (String) lines.elementAt( i );

                int ctx = tx;
                int ci = line.indexOf( ":" );

                // Draw a short label before a colon in bold type
                if( ci == 2 || ci == 4 ) {
                    g.setFont( AppContext.getInstance().getFont( 1 ) );
                    g.setColor( 0x880000 );
                    g.drawString( line.substring( 0, ci + 1 ), ctx, i * h + PADDING, Graphics.LEFT| Graphics.TOP );
                    ctx += g.getFont().stringWidth( line.substring( 0, ci + 1 ) );
                    line = line.substring( ci + 1 );
                    g.setColor( 0x00000000 );
                }
                g.setFont( AppContext.getInstance().getFont( 0 ) );
                g.drawString( line, ctx, i * h + PADDING, Graphics.LEFT | Graphics.TOP );
            }
        }
        catch( Exception ex ) {
            // Ignore layout failures
            return;
        }
    }

    private void updatePosition() {
        // With a button bar the repainted area spans the full screen width and adds the bar
        // height.
        Util.repaintRegion( (toolbar != null) ? 0 : bounds.x, bounds.y, (toolbar != null) ? AppContext.getInstance().getWidth() : bounds.width, (toolbar != null) ? bounds.height + MenuBar.getBarHeight() : bounds.height );
    }

    public final void timerCallback( int timerId ) {
        // Every timer id hides the popup.
        hide();
    }

    public final void forwardCommand( byte op ) {
        if( listener != null ) {
            listener.onCommand( op );
        }
    }
}
