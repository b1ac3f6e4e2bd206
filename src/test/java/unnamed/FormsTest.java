/*
 * Drives the form pages through the headless midlet. Each test opens a page with Phone.open and
 * reaches its controls by their index in page.controls. It then sends keys on the host's event
 * thread and checks field values, the focus, or the page the submit button loads. Every test
 * shares the one AppContext set in start(), so an editor or list left open by one test is still
 * there for the next.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 and 6: moving the cursor over a page, and filling in and posting its forms. */
public class FormsTest {
    /**
     * Set once by start() and shared by every test; Phone.started() returns only after the start
     * page has its controls.
     */
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.started();
    }

    /**
     * On the forms page the assertions use index 0 for the name, 1 for the code, 2 for a checkbox,
     * 3 and 4 for a radio pair, 5 for a choice list and 6 for submit.
     */
    private static Document.InputCallback field(Document page, int index) {
        return (Document.InputCallback) page.controls.elementAt(index);
    }

    private static void focus(Rect control) {
        Phone.focus(control);
    }

    /** The screen the midlet shows once it is of the given class. */
    private static Object shown(final Class<?> type) throws InterruptedException {
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return type.isInstance(Display.getDisplay(Phone.midlet()).getCurrent());
            }
        }, 5000));
        return Display.getDisplay(Phone.midlet()).getCurrent();
    }

    /**
     * Joins the text of each Word under the page's first child, each followed by '|', so a check
     * for "name: bm|" matches a whole word and not the start of a longer one.
     */
    private static String text(Document page) {
        StringBuilder all = new StringBuilder();
        for (Element e = page.getFirstChild().getFirstChild(); e != null; e = e.getNext())
            if (e instanceof Word)
                all.append(((Word) e).text).append('|');
        return all.toString();
    }

    @Test
    public void arrowsMoveTheCursorAndTheFocusBetweenControls() throws Exception {
        Document page = Phone.open("http://forms.example/");
        focus(field(page, 0));
        // the arrow closes the field's open editor, keeping what was typed, and moves the focus on
        Phone.keys('2', '2');
        Phone.keys(AppContext.KEY_DOWN, -101);
        assertNull(app.editor);
        assertEquals("a", field(page, 0).value);
        assertSame(field(page, 1), page.focusedControl);
        Phone.keys(AppContext.KEY_UP, -101);
        assertSame(field(page, 0), page.focusedControl);
        // The cursor height with the first field focused; two more UP presses must both drop the
        // focus and move the cursor above it.
        short y = app.cursor.cursorY;
        Phone.keys(AppContext.KEY_UP, -101, AppContext.KEY_UP, -101);
        assertNull(page.focusedControl);
        assertTrue(app.cursor.cursorY < y);
    }

    @Test
    public void crossingFocusBoxesGetTheirWholeOutline() throws Exception {
        Phone.open("http://forms.example/");
        RegionOutline outline = new RegionOutline();
        outline.addRect(20, 40, 60, 10);
        outline.addRect(40, 20, 10, 60);
        // The probe is logical point (38, 70): the upright box starts at x 40, less 2 of padding,
        // and y 70 lies below the crossing box, which spans y 40 to 50. It becomes a pixel as
        // screen origin plus toDevice of its offset from the scroll position.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(app.getWidth(), app.getHeight());
        outline.paint(shot.getGraphics());
        // the upright box's left side below the crossing box, the boxes padded by 2
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, app.caret.screenX + app.caret.toDevice(38 - app.caret.scrollX),
                app.caret.screenY + app.caret.toDevice(70 - app.caret.scrollY), 1, 1);
        assertEquals(1744639, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aKeyAtTheBottomSlidesThePage() throws Exception {
        Phone.open("http://forms.example/");
        // Ten pixels above the bottom of the view, so the DOWN presses carry the cursor past the
        // edge; the slide runs over time, hence the wait on scrollY.
        app.cursor.setCursor((short) 60, (short) (app.caret.getHeightPx() - 10));
        Phone.keys(AppContext.KEY_DOWN, AppContext.KEY_DOWN);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return app.caret.scrollY > 0;
            }
        }, 3000));
        Phone.keys(-101);
    }

    @Test
    public void multiTapCyclesThroughTheKeysCharacters() throws Exception {
        Document page = Phone.open("http://forms.example/");
        focus(field(page, 0));
        // Six presses end on a again, so the key's characters wrap around; elsewhere two presses
        // leave a and three leave b.
        Phone.keys('2', '2', '2', '2', '2', '2');
        assertEquals("a", app.editor.text);
        // SOFT_RIGHT empties the editor but leaves it open; BACK then closes it.
        Phone.keys(AppContext.SOFT_RIGHT);
        assertEquals("", app.editor.text);
        Phone.keys(AppContext.KEY_BACK);
        assertNull(app.editor);
    }

    @Test
    public void aFilledFormIsPostedAndReadBack() throws Exception {
        Document page = Phone.open("http://forms.example/");
        // inline editor: multi-tap 2 2 gives b, 6 after a pause gives m
        focus(field(page, 0));
        Phone.keys('2', '2', '2');
        Thread.sleep(1100);
        Phone.keys('6', AppContext.KEY_SELECT);
        assertEquals("bm", field(page, 0).value);
        // full-screen text box, confirmed with the midlet's own OK command
        focus(field(page, 1));
        Phone.keys(AppContext.KEY_SELECT);
        // The TextBox replaces the page on the display, so shown() waits for it; commandAction
        // goes through onHost so it runs on the event thread like a real press.
        TextBox box = (TextBox) shown(TextBox.class);
        box.setString("s3cret");
        java.lang.reflect.Field ok = Phone.midlet().getClass().getDeclaredField("okCommand");
        ok.setAccessible(true);
        Command okCommand = (Command) ok.get(Phone.midlet());
        Phone.onHost(() -> Phone.midlet().commandAction(okCommand, box));
        assertEquals("s3cret", field(page, 1).value);
        focus(field(page, 2));
        Phone.keys(AppContext.KEY_SELECT);
        assertEquals("1", field(page, 2).value);
        // Selecting the second radio sets it to 1 and its partner at index 3 to 0, so the pair
        // keeps a single choice.
        focus(field(page, 4));
        Phone.keys(AppContext.KEY_SELECT);
        assertEquals("1", field(page, 4).value);
        assertEquals("0", field(page, 3).value);
        focus(field(page, 5));
        Phone.keys(AppContext.KEY_SELECT);
        List list = (List) shown(List.class);
        // Choosing index 2 and sending an OK command stores that index in the field; the result
        // page shows it as day: Friday.
        list.setSelectedIndex(2, true);
        Phone.onHost(() -> Phone.midlet().commandAction(new Command("OK", Command.OK, 0), list));
        assertEquals(2, field(page, 5).optionIndex);

        focus(field(page, 6));
        Phone.keys(AppContext.KEY_SELECT);
        String answer = text(Phone.page("http://forms.example/result.html", app.getScreen().activeTab));
        assertTrue(answer, answer.contains("name: bm|") && answer.contains("code: s3cret|") && answer.contains("news: on|")
                && answer.contains("seat: aisle|") && answer.contains("day: Friday|"));
    }

    @Test
    public void anUntouchedRadioGroupKeepsItsChoice() throws Exception {
        Document page = Phone.open("http://forms.example/");
        focus(field(page, 6));
        Phone.keys(AppContext.KEY_SELECT);
        String answer = text(Phone.page("http://forms.example/result.html", app.getScreen().activeTab));
        assertTrue(answer, answer.contains("seat: window|"));
    }

    @Test
    public void aDownloadIsHandedToThePhone() throws Exception {
        new NetworkRequest((byte) 0).sendUrl("http://files.example/app.jar");
        Document page = Phone.page("msg://download", app.getScreen().activeTab);
        focus(field(page, 0));
        assertTrue(Phone.printed(AppContext.KEY_SELECT).contains("http://files.example/app.jar"));
    }

    @Test
    public void loginSendsTheUserAndPassword() throws Exception {
        Document page = Phone.open("http://mail.example/");
        field(page, 0).setValue("ann");
        field(page, 1).setValue("pw");
        focus(field(page, 2));
        Phone.keys(AppContext.KEY_SELECT);
        String answer = text(Phone.page("auth://guest@mail.example", app.getScreen().activeTab));
        assertTrue(answer, answer.contains("as ann."));
    }
}
