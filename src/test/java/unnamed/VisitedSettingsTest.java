/*
 * Runs the started app through the Phone helpers: tests open addresses, give numbered commands and
 * press keys, then check the current screen's document, the stored visited sites and typed input,
 * and Util's static settings. All tests share the one app started in start() and Util's statics.
 * JUnit does not fix the order of the tests, so several of them end by putting visits or settings
 * back for the ones that follow.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 12 to 15: visited sites, the start page's lists, settings, account and info. */
public class VisitedSettingsTest {
    /**
     * Set once before any test and shared by all of them.
     */
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.started();
        Phone.keys(AppContext.KEY_DOWN);
        // Seeds the visited sites, so the lists that later tests read are not empty.
        visit();
    }

    /** Three pages on two hosts. */
    private static void visit() throws InterruptedException {
        // Two of the three visits are on news.example, which lets a list show one host grouping
        // more than one page.
        Phone.open("http://news.example/");
        Phone.open("http://forms.example/");
        Phone.open("http://news.example/story.html");
    }

    /**
     * Joins the text of every entry, each followed by '|', so a test can look for "Name|" or for a
     * run of names in order. An empty list gives an empty string, and any entry that is not a
     * LinkItem throws ClassCastException.
     */
    private static String labels() {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < Phone.entries().size(); i++)
            all.append(((LinkItem) Phone.entries().elementAt(i)).text).append('|');
        return all.toString();
    }

    private static boolean shows(String text) {
        // Looks only at the siblings directly under the document's first child and stops at the
        // first Word that contains the text. Words with null text are skipped.
        for (Element e = app.caret.document.getFirstChild().getFirstChild(); e != null; e = e.getNext())
            if (e instanceof Word && ((Word) e).text != null && ((Word) e).text.indexOf(text) != -1)
                return true;
        return false;
    }

    @Test
    public void visitedSitesAreGroupedSortedAndDeleted() throws Exception {
        // Visits again, so at least three entries exist even if an earlier test deleted some.
        visit();
        // one visit at noon yesterday, one ten days back, one now
        Calendar noon = Calendar.getInstance();
        // Only the hour is set, so minutes and seconds stay those of the current time. For
        // example, 15:20 today becomes 12:20 yesterday for entry 0, then 12:20 ten days back for
        // entry 1, while entry 2 keeps its time.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.add(Calendar.DATE, -1);
        ((AutoFillEntry) Phone.midlet().getAutoUrl().entries.elementAt(0)).lastUsed = noon.getTime().getTime();
        noon.add(Calendar.DATE, -9);
        ((AutoFillEntry) Phone.midlet().getAutoUrl().entries.elementAt(1)).lastUsed = noon.getTime().getTime();
        Phone.command(23);
        assertEquals(3, app.caret.type);
        assertTrue(shows(Util.strings[78]));
        assertTrue(shows(Util.strings[79]));
        assertTrue(shows(Util.strings[80]));

        // Pressing 6 twice must change the order. Either of the two orders may be the alphabetical
        // one, so the test does not depend on which comes first.
        Phone.keys(Canvas.KEY_NUM6);
        String byName = labels();
        Phone.keys(Canvas.KEY_NUM6);
        String flipped = labels();
        assertFalse(byName.equals(flipped));
        assertTrue(flipped, flipped.startsWith("Bridge opens|Daily News|Order form|") || byName.startsWith("Bridge opens|Daily News|Order form|"));
        // After 5, the labels must carry the host in brackets.
        Phone.keys(Canvas.KEY_NUM5);
        assertTrue(labels().indexOf("(news.example)") != -1);

        Phone.focus((Rect) Phone.entries().elementAt(0));
        // Deleting the focused entry must shrink both the screen list and the stored visited sites
        // from 3 to 2.
        Phone.keys(Canvas.KEY_STAR);
        assertEquals(2, Phone.entries().size());
        assertEquals(2, Phone.midlet().getAutoUrl().entries.size());
        // Adds a visit back after the delete.
        Phone.open("http://news.example/story.html");
    }

    @Test
    public void aTypedAddressIsCompletedFromTheVisitedSites() throws Exception {
        Phone.open("http://forms.example/");
        Phone.command(0);
        // Four clears empty the address field before typing.
        Phone.keys(AppContext.KEY_CLEAR, AppContext.KEY_CLEAR, AppContext.KEY_CLEAR, AppContext.KEY_CLEAR);
        Phone.type("forms");
        // The hint is the rest of the visited address: "forms" typed plus ".example/" gives
        // "forms.example/".
        assertEquals(".example/", app.editor.hint);
        // Leaves the editor, so the next test does not start inside it.
        Phone.keys(AppContext.KEY_BACK);
    }

    @Test
    public void theStartPageListsTopBookmarksAndVisitedSites() throws Exception {
        // Saved so the start page reads the new bookmark. It stays in the list after this test.
        Util.getItems(false).addElement(new Bookmark("Mail", "http://mail.example/", 0, 0));
        Util.saveItems(false);
        Phone.open("https://news.example/weather.html");
        Phone.command(20);
        assertEquals(0, app.caret.type);
        String all = labels();
        assertTrue(all, all.indexOf("Mail|") != -1 && all.indexOf("Bridge opens|") != -1);
        // a visited secure address opens from the list
        for (int i = 0; i < Phone.entries().size(); i++)
            if ("Weekend weather".equals(((LinkItem) Phone.entries().elementAt(i)).text))
                Phone.focus((Rect) Phone.entries().elementAt(i));
        Phone.keys(AppContext.KEY_SELECT);
        // The page that opens is expected under the http form of the address, although the visit
        // was to the https one.
        Phone.page("http://news.example/weather.html", app.getScreen().activeTab);
    }

    @Test
    public void settingsAreSavedAndKept() throws Exception {
        // Kept so the value can be set back before Util.init() reloads the saved one.
        boolean loadImages = Util.loadImages;
        Phone.command(34);
        assertEquals(5, app.caret.type);
        Document.InputCallback first = (Document.InputCallback) app.caret.document.controls.elementAt(0);
        Phone.focus(first);
        // The checks below expect this first control to flip loadImages.
        Phone.keys(AppContext.KEY_SELECT);
        // large fonts lay the screens out again
        int small = app.getFont(0).getHeight();
        Phone.focus((Rect) app.caret.document.controls.elementAt(2));
        Phone.keys(AppContext.KEY_SELECT);
        Document.InputCallback profile = (Document.InputCallback) app.caret.document.controls.elementAt(7);
        profile.setOptionIndex(2);
        // Saves the settings.
        Phone.keys(AppContext.SOFT_RIGHT);
        assertEquals(!loadImages, Util.loadImages);
        assertEquals(2, Util.selectedProfile);
        assertTrue(Util.largeFonts);
        assertTrue(app.getFont(0).getHeight() > small);
        // Puts the in-memory values back, so that init() can only restore the flipped ones from
        // what was saved.
        Util.loadImages = loadImages;
        Util.selectedProfile = 0;
        Util.init();
        assertEquals(!loadImages, Util.loadImages);
        assertEquals(2, Util.selectedProfile);
        app.getToast().hide();
        assertTrue(app.caret != null && app.caret.type != 5);
        // Turns large fonts off and lays the screen out again at the same size, so later tests get
        // the small font. loadImages and the profile stay as saved here.
        Util.largeFonts = false;
        app.sizeChanged(app.getWidth(), app.getHeight());
    }

    @Test
    public void withoutLoadImagesAndRememberVisitedSitesPagesComeBareAndAreNotKept() throws Exception {
        // Both are set true first, so selecting controls 0 and 6 turns them off whatever an
        // earlier test left.
        Util.loadImages = Util.rememberVisited = true;
        Phone.command(34);
        java.util.Vector controls = app.caret.document.controls;
        Phone.focus((Rect) controls.elementAt(0));
        Phone.keys(AppContext.KEY_SELECT);
        Phone.focus((Rect) controls.elementAt(6));
        Phone.keys(AppContext.KEY_SELECT);
        Phone.keys(AppContext.SOFT_RIGHT);
        try {
            // no page in the tabs holds the image any more
            Phone.open("http://forms.example/");
            Phone.midlet().collectMemory(-1);
            int visited = Phone.midlet().getAutoUrl().entries.size();
            Document page = Phone.open("http://news.example/");
            // With images off, the image item after the first element arrives without data.
            assertNull(((ImageItem) page.getFirstChild().getFirstChild().getNext()).frameSource.data);
            Phone.open("http://news.example/weather.html");
            // The count must not grow, because visits are no longer remembered.
            assertEquals(visited, Phone.midlet().getAutoUrl().entries.size());
        } finally {
            // Runs even when an assertion fails.
            Util.loadImages = Util.rememberVisited = true;
        }
    }

    @Test
    public void clearingPrivateDataForgetsVisitedSitesAndTypedInput() throws Exception {
        Phone.open("http://news.example/");
        // Puts an entry in each list, so that clearing has something to remove.
        Phone.midlet().getAutoInput().remember("typed");
        Phone.command(34);
        java.util.Vector controls = app.caret.document.controls;
        // The last control on the settings screen clears private data.
        Phone.focus((Rect) controls.elementAt(controls.size() - 1));
        Phone.keys(AppContext.KEY_SELECT);
        assertEquals(0, Phone.midlet().getAutoUrl().entries.size());
        assertEquals(0, Phone.midlet().getAutoInput().entries.size());
        assertTrue(Util.clearPrivate);
        // Refills the visited sites for the tests that follow.
        visit();
    }

    @Test
    public void theAccountIsSentToTheSignIn() throws Exception {
        app.showScreen(Util.createScreen((byte) 6), true, false);
        ((Document.InputCallback) app.caret.document.controls.elementAt(0)).setValue("ann");
        ((Document.InputCallback) app.caret.document.controls.elementAt(1)).setValue("pw");
        Phone.keys(AppContext.SOFT_RIGHT);
        Document answer = Phone.page("msg://account", app.getScreen().activeTab);
        assertEquals("Account", answer.title);
        assertEquals("ann", Util.accountName);
    }

    @Test
    public void infoShowsThePageAndResetsTheTrafficCounter() throws Exception {
        Phone.open("http://news.example/story.html");
        // Loading the page must have added to the traffic counter.
        assertTrue(Util.cacheBytes > 0);
        Phone.command(33);
        assertEquals(9, app.caret.type);
        assertTrue(shows("Bridge opens"));
        assertTrue(shows("news.example"));
        // Signal 10 must zero the counter and redraw the screen, which then shows "0 KBytes".
        app.caret.onSignal(10);
        assertEquals(0, Util.cacheBytes);
        assertTrue(shows("0 KBytes"));
    }
}
