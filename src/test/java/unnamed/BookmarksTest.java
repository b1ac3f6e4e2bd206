/*
 * Drives the running app through the Phone helpers and checks both the screens and the stored
 * lists. It checks the screens through caret type, entry links and row order, and the lists
 * through Util.getItems. One app is started for the whole class, and the record store keeps its
 * lists between tests. Tests therefore clear the list, compare sizes taken before the action, or
 * add their own items at the end. Calling Util.reset before getItems forces a fresh read from the
 * record store, and that is how each test proves a change was saved.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 to 11: bookmarks, the bookmark editor, tags and feeds, kept in the record store. */
public class BookmarksTest {
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        // The shared app is started once, before any test in the class runs.
        app = Phone.started();
        Phone.keys(AppContext.KEY_DOWN);
    }

    /**
     * Reads the controls vector of the current screen by position, so adding or reordering
     * controls on a screen changes which field each test fills.
     */
    private static Document.InputCallback field(int index) {
        return (Document.InputCallback) app.caret.document.controls.elementAt(index);
    }

    private static void bookmarks() {
        // Command 21 must lead to the bookmark list, whose screen type is 1.
        Phone.command(21);
        assertEquals(1, app.caret.type);
    }

    /** From the list, key 6 adds (or with an entry focused, key 4 edits) and the right soft key saves. */
    private static void save(int key, String name, String url) {
        Phone.keys(key);
        // Type 7 is the bookmark editor. Field 0 takes the name and field 1 takes the address.
        assertEquals(7, app.caret.type);
        field(0).setValue(name);
        field(1).setValue(url);
        Phone.keys(AppContext.SOFT_RIGHT);
    }

    /** The entry link that stands for the stored bookmark at that index. */
    private static Rect entry(int index) {
        // Matches on the link's count, which is the stored index, not its place in the entry list.
        // It returns null when no link has that count.
        for (int i = 0; i < Phone.entries().size(); i++)
            if (((LinkItem) Phone.entries().elementAt(i)).count == index)
                return (Rect) Phone.entries().elementAt(i);
        return null;
    }

    private static String label(int index) {
        return ((Bookmark) Util.getItems(false).elementAt(index)).label;
    }

    @Test
    public void bookmarksAreAddedEditedMovedDeletedAndKept() throws Exception {
        bookmarks();
        save(Canvas.KEY_NUM6, "Forms", "forms.example");
        save(Canvas.KEY_NUM6, "News", "http://news.example/");
        assertEquals(1, app.caret.type);
        assertEquals("News", label(0));
        assertEquals("http://forms.example", ((Bookmark) Util.getItems(false).elementAt(1)).url);

        Phone.focus(entry(1));
        // Key 2 moves the focused entry up one place, and the focus follows it to count 0.
        Phone.keys(Canvas.KEY_NUM2);
        assertEquals("Forms", label(0));
        assertEquals(0, ((LinkItem) app.caret.document.focusedControl).count);

        Phone.focus(entry(0));
        // Key 4 edits the focused entry in place, so the size stays at 2.
        save(Canvas.KEY_NUM4, "Order form", "https://forms.example/");
        assertEquals("Order form", label(0));
        assertEquals(2, Util.getItems(false).size());
        // a secure address opens as a plain one does
        Phone.focus(entry(0));
        Phone.keys(AppContext.KEY_SELECT);
        Phone.page("https://forms.example/", app.getScreen().activeTab);
        bookmarks();

        Phone.focus(entry(0));
        // The star key deletes the focused entry, and the single link left is renumbered to count
        // 0.
        Phone.keys(Canvas.KEY_STAR);
        assertEquals(1, Phone.entries().size());
        assertEquals(0, ((LinkItem) Phone.entries().elementAt(0)).count);
        app.goBack();
        // Reloading the list from the record store shows that the deletion was written to it.
        Util.reset();
        assertEquals("News", label(0));
        assertEquals(1, Util.getItems(false).size());
    }

    /** The list's rows in element order: each entry's label, a # for each tag button after it (not the filter's). */
    private static String rows() {
        StringBuilder rows = new StringBuilder();
        int y = -1;
        for (Element e = app.caret.document.getFirstChild().getFirstChild(); e != null; e = e.getNext()) {
            // Links with neither an address nor a tag index are not rows and are skipped. Entry
            // rows must lie further down the page one after another.
            if (!(e instanceof LinkItem) || ((LinkItem) e).url == null && ((LinkItem) e).tagIndex == -1)
                continue;
            LinkItem link = (LinkItem) e;
            if (link.tagIndex == -1) {
                assertTrue(link.getY() > y);
                y = link.getY();
            }
            // A # is added only once a row exists, so the filter's tag buttons above the first
            // entry are not counted. C, with tag mask 1, reads |C#.
            rows.append(link.tagIndex == -1 ? "|" + link.text : rows.length() > 0 ? "#" : "");
        }
        return rows.toString();
    }

    @Test
    public void entriesMovedTwiceInARowKeepTheListAndTheStoreInStep() throws Exception {
        // The list is rebuilt so that the indices here do not depend on other tests. Only C
        // carries a tag.
        Util.getItems(false).removeAllElements();
        Util.getItems(false).addElement(new Bookmark("A", "http://a.example/", 0, 0));
        Util.getItems(false).addElement(new Bookmark("B", "http://b.example/", 0, 0));
        Util.getItems(false).addElement(new Bookmark("C", "http://c.example/", 0, 1));
        Util.saveItems(false);
        bookmarks();
        // an entry with a tag button, then one without
        Phone.focus(entry(2));
        // Two presses of key 2 carry C from index 2 to the top.
        Phone.keys(Canvas.KEY_NUM2, Canvas.KEY_NUM2);
        assertEquals("|C#|A|B", rows());
        // Count 2 now belongs to B, so this checks that the counts were renumbered after the first
        // move.
        Phone.focus(entry(2));
        Phone.keys(Canvas.KEY_NUM2, Canvas.KEY_NUM2);
        assertEquals("|B|C#|A", rows());
        app.goBack();
        // The reloaded store must hold the same order as the screen.
        Util.reset();
        assertEquals("B", label(0));
        assertEquals("C", label(1));
        assertEquals("A", label(2));
    }

    @Test
    public void aBlankEntryIsNotSaved() throws Exception {
        bookmarks();
        int before = Util.getItems(false).size();
        save(Canvas.KEY_NUM6, "", "news.example");
        // The blank name keeps the editor open and shows a message.
        assertEquals(7, app.caret.type);
        assertEquals("Blank entry is not allowed!", Phone.toast());
        Phone.keys(AppContext.SOFT_LEFT);
        // Leaving with the left soft key stores nothing.
        assertEquals(before, Util.getItems(false).size());
    }

    @Test
    public void tagsAreNamedSetFilteredAndFollowARename() throws Exception {
        // Both items are added at the end, so size() - 2 is always Tagged, whatever earlier tests
        // left in the list.
        Util.getItems(false).addElement(new Bookmark("Tagged", "http://news.example/", 0, 0));
        Util.getItems(false).addElement(new Bookmark("Plain", "http://forms.example/", 0, 0));
        Util.saveItems(false);
        app.showScreen(Util.createScreen((byte) 10), true, false);
        // On the tag screen (type 10), field 0 names tag 0 and field 2 names tag 1.
        field(0).setValue("work");
        field(2).setValue("home");
        Phone.keys(AppContext.SOFT_RIGHT);
        assertEquals("work", Util.tagNames[0]);
        assertEquals("home", Util.tagNames[1]);

        bookmarks();
        Phone.focus(entry(Util.getItems(false).size() - 2));
        Phone.keys(Canvas.KEY_NUM4);
        LinkItem tag = null;
        for (int i = 0; i < app.caret.document.controls.size(); i++)
            if (app.caret.document.controls.elementAt(i) instanceof LinkItem
                    && ((LinkItem) app.caret.document.controls.elementAt(i)).tagIndex == 1)
                tag = (LinkItem) app.caret.document.controls.elementAt(i);
        // Picks the tag button for tag 1 in the editor, so the saved mask is 2, that is bit 1.
        tag.handleInput(tag.getX() + 1, tag.getY() + 1, true, -1);
        tag.expanded = true;
        Phone.keys(AppContext.SOFT_RIGHT);
        Bookmark tagged = (Bookmark) Util.getItems(false).elementAt(Util.getItems(false).size() - 2);
        assertEquals(2, tagged.tagMask);

        // swapping the two tags' names moves the bookmark's tag bit along
        app.showScreen(Util.createScreen((byte) 10), true, false);
        field(1).value = "1";
        field(3).value = "1";
        // With fields 1 and 3 set to 1, signal 0 swaps the two names, so field 0 now shows home.
        app.caret.onSignal(0);
        assertEquals("home", field(0).value);
        Phone.keys(AppContext.SOFT_RIGHT);
        // The bit follows the name home to tag 0, which gives mask 1.
        assertEquals(1, ((Bookmark) Util.getItems(false).elementAt(Util.getItems(false).size() - 2)).tagMask);

        bookmarks();
        int all = Phone.entries().size();
        app.caret.document.clear();
        ((LinkItem.NavigationScreen) app.caret).onTagToggled(tagButton(0));
        assertEquals(1, Phone.entries().size());
        Phone.keys(Canvas.KEY_NUM3);
        assertEquals(all, Phone.entries().size());
    }

    private static LinkItem tagButton(int tag) {
        for (int i = 0; i < app.caret.document.controls.size(); i++) {
            LinkItem link = (LinkItem) app.caret.document.controls.elementAt(i);
            // Only folder links with the tag index match. The button is marked expanded before it
            // is returned, and null is returned when there is none.
            if (link.folder && link.tagIndex == tag) {
                link.expanded = true;
                return link;
            }
        }
        return null;
    }

    @Test
    public void aPagesFeedIsSubscribedAndOpened() throws Exception {
        Phone.open("http://news.example/");
        Phone.command(22);
        // Command 22 opens the feed list, type 2. Its first entry offers the open page's feed,
        // which the star key subscribes.
        assertEquals(2, app.caret.type);
        Phone.focus((Rect) Phone.entries().elementAt(0));
        Phone.keys(Canvas.KEY_STAR);
        assertEquals("http://news.example/feed.xml", ((Bookmark) Util.getItems(true).elementAt(0)).url);
        Phone.focus((Rect) Phone.entries().elementAt(0));
        Phone.keys(AppContext.KEY_SELECT);
        // The opened page is the proxy's feed address, with the feed's address as the url
        // parameter.
        Phone.page("http://feeds.browser.example:8080/pcgi-bin/feed.cgi?url=http://news.example/feed.xml",
                app.getScreen().activeTab);

        // unsubscribed, the feed page offers itself and is subscribed again
        Phone.command(22);
        Phone.focus((Rect) Phone.entries().elementAt(0));
        // A star on the subscribed feed removes it, and a second star on the offered feed
        // subscribes it again.
        Phone.keys(Canvas.KEY_STAR);
        assertEquals(0, Util.getItems(true).size());
        Phone.focus((Rect) Phone.entries().elementAt(0));
        Phone.keys(Canvas.KEY_STAR);
        assertEquals("http://news.example/feed.xml", ((Bookmark) Util.getItems(true).elementAt(0)).url);
    }
}
