package unnamed;

import java.util.Hashtable;

/**
 * The strings a page keeps by id, such as the action or URL behind a control's group.
 */
public final class ObjectLayer {
    private Hashtable values = new Hashtable();

    public final void put(int id, String value) {
        // Keys are boxed Integers; a second put with the same id replaces the string.
        values.put(new Integer(id), value);
    }

    public final String getString(int id) {
        return (String) values.get(new Integer(id));
    }
}
