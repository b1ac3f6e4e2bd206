/*
 * A Vector of Bookmark feeds, filled one by one and read back by index.
 */
package unnamed;

import java.util.Vector;

/**
 * The feeds a page links to.
 */
public final class FeedList {
    private Vector items = new Vector();

    public final void add(Bookmark feed) {
        items.addElement(feed);
    }

    public final int getCount() {
        return items.size();
    }

    public final Bookmark getItem(int index) {
        return (Bookmark) items.elementAt(index);
    }
}
