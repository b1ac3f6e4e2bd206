/*
 * An element flagged 4096 whose load consumes one four-byte int from the stream and keeps nothing
 * of it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class IntItem extends Element {
    public IntItem() {
        this.addFlags(4096);
    }

    public final void load(DataInputStream stream) throws EOFException, IOException
    {
        stream.readInt();
    }
}
