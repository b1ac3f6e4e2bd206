/*
 * Keeps elements in an ordered Vector and has each record this list as its registry along with its
 * own position. Whenever an element is inserted or removed, the stored positions of the later
 * elements are renumbered so that each index follows its slot. Neighbour lookups go by that stored
 * index, and load reads nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class ItemList extends Container {
    private Vector items;

    public ItemList() {
        this.addFlags(1024);
        this.items = new Vector();
    }

    public void load(DataInputStream stream) throws EOFException, IOException
    {
    }

    public final void add(Element item)
    {
        item.registry = this;
        this.items.addElement(item);
        item.setIndex(this.items.size() - 1);
    }

    public final void insertAfter(Element item, Element anchor)
    {
        item.registry = this;
        item.setIndex(anchor.getIndex() + 1);

        // An anchor at the end makes this a plain append with nothing to renumber. Otherwise, with
        // the anchor at 2 in a list of 5, the item goes to slot 3 and the old slots 3 and 4 become
        // 4 and 5.
        if (anchor.getIndex() == this.items.size() - 1) {
            this.items.addElement(item);
            return;
        }
        this.items.insertElementAt(item, anchor.getIndex() + 1);

        int size = this.items.size();
        for (int i = item.getIndex() + 1; i < size; i++) {
            Element following = (Element) this.items.elementAt(i);
            following.setIndex(following.getIndex() + 1);
        }
    }

    public final void insertBefore(Element item, Element anchor)
    {
        item.registry = this;
        // The item takes the anchor's slot, and the loop below then moves the anchor and
        // everything after it up by one.
        item.setIndex(anchor.getIndex());
        this.items.insertElementAt(item, anchor.getIndex());

        int size = this.items.size();
        for (int i = item.getIndex() + 1; i < size; i++) {
            Element following = (Element) this.items.elementAt(i);
            following.setIndex(following.getIndex() + 1);
        }
    }

    public final void removeItem(int index)
    {
        this.items.removeElementAt(index);
        int size = this.items.size();

        // After the removal each later element has slid down one slot, so its stored index drops
        // by one to match. The removed element's own index is left as it was.
        for (int i = index; i < size; i++) {
            Element following = (Element) this.items.elementAt(i);
            following.setIndex(following.getIndex() - 1);
        }
    }

    public final Element getFirstChild()
    {
        return this.items.size() == 0 ? null : (Element) this.items.firstElement();
    }

    public final Element getLastChild()
    {
        return this.items.size() == 0 ? null : (Element) this.items.lastElement();
    }

    /**
     * The last child answers for the list's first descendant too: a backward walk starts there.
     */
    public final Element getFirstDescendant()
    {
        return getLastChild();
    }

    public final Element getPrevious(int index)
    {
        // Index 0 gives null, as does any index past the end.
        --index;
        return index >= 0 && index < this.items.size() ? (Element) this.items.elementAt(index) : null;
    }

    public final Element getNext(int index)
    {
        // An index at or past the last slot gives null. An index of -1 also gives null rather than
        // the first element, because the incremented value 0 is refused.
        ++index;
        return index != 0 && index < this.items.size() ? (Element) this.items.elementAt(index) : null;
    }
}
