/*
 * Checks without the emulator the ordering rules the browser builds on: ItemList indices, how
 * History drops forward entries and replaces a reload, and the Bookmark tag count.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The first commit's own rules that the pages and the tabs rest on. */
public class RulesTest {

    @Test
    public void itemListKeepsIndicesInStepOnInsertAndRemove() {
        ItemList list = new ItemList();
        Rect a = new Rect(), b = new Rect(), c = new Rect(), d = new Rect();
        list.add(a);
        list.add(c);
        // After add a, add c, insertAfter(b, a) and insertBefore(d, a) the order is d, a, b, c
        // with indices 0 to 3; releasing b renumbers c to 2 and links a to c.
        list.insertAfter(b, a);
        list.insertBefore(d, a);
        assertEquals(0, d.getIndex());
        assertEquals(1, a.getIndex());
        assertEquals(2, b.getIndex());
        assertEquals(3, c.getIndex());
        assertSame(b, a.getNext());
        b.release();
        assertEquals(2, c.getIndex());
        assertSame(c, a.getNext());
        assertSame(a, c.getPrevious());
    }

    private static Document page(String url) {
        Document document = new Document(new TabScreen((short) 0, (short) 0, (short) 176, (short) 220));
        document.url = url;
        return document;
    }

    @Test
    public void historyPushDropsForwardEntriesAndReplacesAReload() {
        History history = new History();
        history.push(page("http://a/"));
        history.push(page("http://b/"));
        history.push(page("http://c/"));
        // Back at index 0, pushing d drops b and c, leaving a, d at index 1 with nothing ahead;
        // pushing d again replaces that entry.
        history.index = 0;
        assertTrue(history.canMoveBy(2));
        history.push(page("http://d/"));
        assertEquals(2, history.items.size());
        assertEquals(1, history.index);
        assertFalse(history.canMoveBy(1));

        Document reload = page("http://d/");
        history.push(reload);
        assertEquals(2, history.items.size());
        assertSame(reload, ((HistoryEntry) history.items.elementAt(1)).document);
    }

    @Test
    public void tagCountCountsTheLowEightBits() {
        // 0x10B has low byte 0x0B, binary 1011, so three tags; the 0x100 bit is not counted.
        assertEquals(3, new Bookmark("a", "http://a/", 0, 0x10B).getTagCount());
        assertEquals(1, new Bookmark("a", "http://a/", 0, 1).getTagCount());
    }
}
