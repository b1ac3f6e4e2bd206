/*
 * Tests the page tools, each opened by a menu command or a digit key: find in page, picking text
 * or a phone number with the cursor, the zoom cycle and key help. Tests share the AppContext from
 * start(). A tool opens an EditorScreen as app.editor whose mode tells which tool it is, and most
 * tests close it with BACK. Selections are read back from the shown page's Word elements.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 16 to 19: find in page, picking text and numbers, zoom, key help and the tools menu. */
public class ToolsTest {
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.started();
        Phone.keys(AppContext.KEY_DOWN);
    }

    /** The word showing a selection, as "text[start..end]", or null. */
    private static String selected() {
        // Reports the first word with a selection; start and end are character positions in the
        // word, both included, so "The" matched at its start gives [0..2].
        for (Element e = app.caret.document.getFirstChild().getFirstChild(); e != null; e = e.getNext())
            if (e instanceof Word && ((Word) e).getSelStart() != -1)
                return ((Word) e).text + "[" + ((Word) e).getSelStart() + ".." + ((Word) e).getSelEnd() + "]";
        return null;
    }

    /**
     * The first word whose whole text equals text; one Word can hold several words, as "Wind force
     * 4" shows.
     */
    private static Word word(String text) {
        for (Element e = app.caret.document.getFirstChild().getFirstChild(); e != null; e = e.getNext())
            if (e instanceof Word && text.equals(((Word) e).text))
                return (Word) e;
        return null;
    }

    /** The editor's text, trimmed, once the selection gathered into it has min to max characters. */
    private static String editorText(final int min, final int max) throws InterruptedException {
        // Polls because the selection reaches the editor on a timer; a range of 0 to 0 waits for
        // an emptied editor.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return app.editor.text.trim().length() >= min && app.editor.text.trim().length() <= max;
            }
        }, 3000));
        return app.editor.text.trim();
    }

    private static void find(String text) throws Exception {
        Phone.command(31);
        assertEquals(1, app.editor.mode);
        Phone.type(text);
        // the search runs on the editor's timer once typing pauses, and has ended when it is no longer busy
        final java.lang.reflect.Field busy = EditorScreen.class.getDeclaredField("busy");
        busy.setAccessible(true);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                try {
                    // Done once a match is selected or the not-found tooltip shows, and the search
                    // has stopped running.
                    return (selected() != null || app.getToast().visible) && !busy.getBoolean(app.editor);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, 3000));
    }

    @Test
    public void findStepsThroughMatchesAndWrapsAround() throws Exception {
        Phone.open("http://news.example/story.html");
        find("the");
        String first = selected();
        assertEquals("The new harbour bridge[0..2]", first);
        // SOFT_RIGHT moves to the next match and SOFT_LEFT to the previous one.
        Phone.keys(AppContext.SOFT_RIGHT);
        String second = selected();
        assertFalse(first.equals(second));
        Phone.keys(AppContext.SOFT_LEFT);
        assertEquals(first, selected());
        // Previous from the first match wraps to the last one, and takes a word's later match first
        Phone.keys(AppContext.SOFT_LEFT);
        assertFalse(first.equals(String.valueOf(selected())));
        // At most 12 presses, so a missing match fails the assertion instead of looping forever.
        for (int i = 0; i < 12 && !String.valueOf(selected()).startsWith("towers"); i++)
            Phone.keys(AppContext.SOFT_LEFT);
        assertEquals("towers are the tallest in the[26..28]", selected());
        Phone.keys(AppContext.SOFT_LEFT);
        assertEquals("towers are the tallest in the[11..13]", selected());
        // Forward until the first match comes round again; one more step must then give the
        // second, so Next wraps too.
        for (int i = 0; i < 12 && !first.equals(selected()); i++)
            Phone.keys(AppContext.SOFT_RIGHT);
        Phone.keys(AppContext.SOFT_RIGHT);
        assertEquals(second, selected());
        Phone.keys(AppContext.KEY_BACK);
        assertNull(app.editor);
    }

    @Test
    public void aMissingWordIsReported() throws Exception {
        Phone.open("http://news.example/story.html");
        app.getToast().hide();
        find("zebra");
        assertNull(selected());
        assertEquals(Util.strings[57], Phone.toast());
        Phone.keys(AppContext.KEY_BACK);
    }

    @Test
    public void pickedTextIsSearchedWithTheProfilesPrefix() throws Exception {
        // a one-letter word at the end of a line is picked
        Phone.open("http://news.example/weather.html");
        // Command 101 starts text picking; the cursor 2 pixels inside the right edge of "Wind
        // force 4" picks only its last character.
        Phone.command(101);
        Word wind = word("Wind force 4");
        app.cursor.setCursor((short) (wind.getX() + wind.getWidth() - 2), (short) (wind.getY() + 4));
        Phone.keys(AppContext.KEY_SELECT);
        assertEquals("4", editorText(1, 99));
        Phone.keys(AppContext.KEY_BACK);

        Phone.open("http://news.example/story.html");
        Phone.command(101);
        assertEquals(4, app.editor.mode);
        Word line = word("region.");
        app.cursor.setCursor((short) (line.getX() + 5), (short) (line.getY() + 4));
        // leaving at once, before the selection is gathered, leaves no error on the timer thread
        Phone.keys(AppContext.KEY_SELECT);
        // printed() captures the host's output during BACK and the timers after it;
        // TimerCallbackTask in it would mean an exception on the gathering timer.
        assertFalse(Phone.printed(AppContext.KEY_BACK).contains("TimerCallbackTask"));
        assertNull(app.editor);
        Phone.command(101);
        app.cursor.setCursor((short) (line.getX() + 5), (short) (line.getY() + 4));
        Phone.keys(AppContext.KEY_SELECT);
        assertEquals("region.", editorText(1, 99));
        // SELECT searches the picked text; the awaited address keeps the trailing space after
        // "region.", which editorText's trim hides.
        Phone.keys(AppContext.KEY_SELECT);
        Phone.page(Util.profileUrls[Util.selectedProfile] + "region. ", app.getScreen().activeTab);
    }

    @Test
    public void aPickedPhoneNumberIsDialled() throws Exception {
        Phone.open("http://news.example/story.html");
        Phone.command(104);
        assertEquals(5, app.editor.mode);
        Word line = word("Desk: +44 20 7946 0000");
        // a selection stretched over digits and back leaves an empty number, the caret at its start
        app.cursor.setCursor((short) (line.getX() + 5), (short) (line.getY() + 4));
        Phone.keys(AppContext.KEY_SELECT);
        // Eight RIGHT presses stretch the selection to at least two characters; eight LEFT presses
        // shrink it back past its start.
        for (int i = 0; i < 8; i++)
            Phone.keys(AppContext.KEY_RIGHT, -101);
        editorText(2, 99);
        for (int i = 0; i < 8; i++)
            Phone.keys(AppContext.KEY_LEFT, -101);
        editorText(0, 0);
        assertEquals(0, app.editor.caret);
        Phone.keys(AppContext.KEY_BACK);
        Phone.command(104);
        // Sixty pixels into the line starts the selection at the number, not at Desk:.
        app.cursor.setCursor((short) (line.getX() + 60), (short) (line.getY() + 4));
        Phone.keys(AppContext.KEY_SELECT);
        // the selection starts at the number and the arrows stretch it over the rest
        for (int i = 0; i < 12; i++)
            Phone.keys(AppContext.KEY_RIGHT, -101);
        // The spaces of "+44 20 7946 0000" are dropped from the number; SELECT then hands tel:
        // with it to the platform and closes the editor.
        assertEquals("+442079460000", editorText(5, 99));
        assertTrue(Phone.printed(AppContext.KEY_SELECT).contains("tel:+442079460000"));
        assertNull(app.editor);
    }

    @Test
    public void zoomGoesThroughFourLevelsAndBack() throws Exception {
        Phone.open("http://forms.example/");
        // Each # press moves to the next zoom level: scales 32, then 64, then one from 16 to 64,
        // then 16, and the fourth press is back at level 1.
        int[] scales = new int[4];
        for (int i = 0; i < 4; i++) {
            Phone.keys('#');
            scales[i] = app.input.scale;
        }
        assertEquals(32, scales[0]);
        assertEquals(64, scales[1]);
        assertTrue(scales[2] >= 16 && scales[2] <= 64);
        assertEquals(16, scales[3]);
        assertEquals(1, app.input.zoomLevel);
    }

    @Test
    public void leavingZoomShowsWhatTheZoomBoxCovered() throws Exception {
        Phone.open("http://news.example/");
        Phone.keys('#');
        assertEquals(2, app.input.zoomLevel);
        // the box as drawn: its left and top edges are the leftmost and topmost dark pixels
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(app.getWidth(), app.getHeight());
        javax.microedition.lcdui.Graphics g = shot.getGraphics();
        g.setColor(0);
        app.cursor.paint(g);
        int[] pixels = new int[app.getWidth() * app.getHeight()];
        shot.getRGB(pixels, 0, app.getWidth(), 0, 0, app.getWidth(), app.getHeight());
        int left = app.getWidth(), top = app.getHeight();
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
                left = Math.min(left, i % app.getWidth());
                top = Math.min(top, i / app.getWidth());
            }
        // Screen pixels become page coordinates as scroll position plus toLogical of the offset
        // from the view's origin; leaving zoom must scroll to exactly this corner.
        int x = app.caret.scrollX + app.caret.toLogical(left - app.caret.screenX);
        int y = app.caret.scrollY + app.caret.toLogical(top - app.caret.screenY);
        // Three more presses finish the four-level cycle back at level 1.
        Phone.keys('#', '#', '#');
        assertEquals(1, app.input.zoomLevel);
        assertEquals(x, app.caret.scrollX);
        assertEquals(y, app.caret.scrollY);
    }

    @Test
    public void keyHelpAndTheToolsMenuOpenFromTheirKeys() throws Exception {
        Phone.open("http://news.example/");
        app.getToast().hide();
        // 0 shows the current screen's label as key help; 1 opens the tools menu and a second 1
        // closes it.
        Phone.keys('0');
        assertEquals(app.caret.getLabel(), Phone.toast());
        Phone.keys('1');
        assertTrue(app.menuHost.isMenuOpen());
        Phone.keys('1');
        assertFalse(app.menuHost.isMenuOpen());
        // the start page has no key help, and shows none
        Phone.command(20);
        app.caret.document.clear();
        app.getToast().hide();
        Phone.keys('0');
        assertNull(Phone.toast());
    }

    @Test
    public void theToolsMenuOpensTheFocusedLinkInTheOtherTab() throws Exception {
        Document page = Phone.open("http://news.example/");
        int other = 1 - app.getScreen().activeTab;
        Phone.focus((Rect) page.controls.elementAt(0));
        // The news page's first control is the story link; 1 opens the tools menu and SELECT takes
        // the item it opens on, which loads the link in the tab that was not active.
        Phone.keys('1', AppContext.KEY_SELECT);
        Phone.page("http://news.example/story.html", other);
    }
}
