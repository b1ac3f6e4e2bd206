/*
 * Holds a rectangle as four shorts and tests it for overlap with another rectangle through
 * Util.overlaps. The values come from the constructor or from load, and both constructors add the
 * same flags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
   A Region object defines a rectangular area.
**/
public final class Region extends ItemList {
    private short x;
    public short y;
    public short width;
    public short height;

    public Region() {
        // Position and size stay zero until load or the setters fill them.
        addFlags( 384 );
    }

    public Region( int _x, int _y, int _width, int _height ) {
        // The casts keep the low 16 bits, so a value outside the short range wraps.
        x      = (short) _x;
        y      = (short) _y;
        width  = (short) _width;
        height = (short) _height;
        addFlags( 384 );
    }

    public final void load( DataInputStream input ) throws EOFException, IOException {
        // The stream holds an int before the four shorts; it is read and dropped so that x, y,
        // width and height are read in that order.
        input.readInt();
        x      = input.readShort();
        y      = input.readShort();
        width  = input.readShort();
        height = input.readShort();
    }

    public final void setWidth( int v ) {
        width = (short) v;
    }

    public final void setHeight( int v ) {
        height = (short) v;
    }

    public final boolean contains( int rx, int ry, int rw, int rh ) {
        return Util.overlaps( x, y, width, height, rx, ry, rw, rh );
    }
}
