/*
 * Exercises loading and moving between pages: typed addresses, searches sent with the selected
 * profile's prefix, page content and links, per-tab history, reloads and low memory. It also
 * covers how load failures and malformed documents are reported. Tests share the AppContext from
 * start() and usually begin with Phone.open, which waits until the loader is idle and the page
 * shows in the active tab. The failure cases build NetworkRequest objects directly and feed them
 * progress, a stopped proxy, a short answer or a hand-written payload.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 4, 5 and 7: open, search, read and follow pages, tabs and their history. */
public class PagesTest {
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.started();
    }

    /**
     * DOWN then SOFT_LEFT opens the main menu, as StartTest checks; downs moves on from its first
     * item, Go to, so 0 opens the go-to editor and 1 the search editor.
     */
    private static void mainMenuItem(int downs) {
        Phone.keys(AppContext.KEY_DOWN, AppContext.SOFT_LEFT);
        for (int i = 0; i < downs; i++)
            Phone.keys(AppContext.KEY_DOWN);
        Phone.keys(AppContext.KEY_SELECT);
    }

    /**
     * The first LinkItem whose url equals url, or null when none matches.
     */
    private static LinkItem link(Document page, String url) {
        for (int i = 0; i < page.controls.size(); i++)
            if (page.controls.elementAt(i) instanceof LinkItem && url.equals(((LinkItem) page.controls.elementAt(i)).url))
                return (LinkItem) page.controls.elementAt(i);
        return null;
    }

    @Test
    public void goToOpensTheTypedAddressAndRejectsAnInvalidOne() throws Exception {
        Phone.open("http://www.webbrowser.example/");
        Document shown = Phone.open("http://news.example/story.html");
        mainMenuItem(0);
        assertNotNull(app.editor);
        Phone.keys(AppContext.KEY_CLEAR, AppContext.KEY_CLEAR, AppContext.KEY_CLEAR, AppContext.KEY_CLEAR);
        // a key the empty editor leaves does not go back under it
        Phone.keys(AppContext.SOFT_RIGHT);
        assertNotNull(app.editor);
        assertSame(shown, app.caret.document);
        Phone.type("nope");
        Phone.keys(AppContext.KEY_SELECT);
        assertEquals("Invalid url!", Phone.toast());
        assertNotNull(app.editor);
        Phone.keys(AppContext.KEY_CLEAR, AppContext.KEY_CLEAR, AppContext.KEY_CLEAR, AppContext.KEY_CLEAR);
        Phone.type("news.example");
        // completion from the visited sites may add to the address
        String hint = app.editor.hint == null ? "/" : app.editor.hint;
        Phone.keys(AppContext.KEY_SELECT);
        Document page = Phone.page("http://news.example" + hint, app.getScreen().activeTab);
        assertTrue(page.title.length() > 0);
        assertNull(app.editor);
    }

    @Test
    public void searchListsThePagesHoldingTheWords() throws Exception {
        mainMenuItem(1);
        Phone.type("forty");
        // Typed through handleKey, 0 between the words gives the space seen in the awaited
        // address.
        Phone.keys('0');
        Phone.type("lorries");
        Phone.keys(AppContext.KEY_SELECT);
        Phone.page(Util.profileUrls[Util.selectedProfile] + "forty lorries", app.getScreen().activeTab);
    }

    @Test
    public void theStartPagesSearchBoxSearches() throws Exception {
        Phone.command(20);
        Phone.focus((Rect) app.caret.document.controls.elementAt(0));
        Phone.keys('2');
        // Pressing 2 on the focused search box opens an editor in mode 2; SELECT sends its text
        // after the profile's search prefix.
        assertEquals(2, app.editor.mode);
        Phone.type("harbour");
        Phone.keys(AppContext.KEY_SELECT);
        Phone.page(Util.profileUrls[Util.selectedProfile] + "harbour", app.getScreen().activeTab);
    }

    @Test
    public void aPageShowsItsTextImageAndLinksAndALinkIsFollowed() throws Exception {
        Document page = Phone.open("http://news.example/");
        ImageItem image = (ImageItem) page.getFirstChild().getFirstChild().getNext();
        assertEquals(64, image.getWidth());
        assertNotNull(image.frameSource.data);
        // a reduction that leaves no pixel gives no image, also when it is asked for again
        assertNull(image.frameSource.getScaled(16 * 65));
        assertNull(image.frameSource.getScaled(16 * 65));
        // The vertical bar shows exactly when the page is taller than the view.
        assertTrue(app.caret.vertical.visible == page.height > app.caret.getHeightPx());

        // From (10, 100) one DOWN press lands on the story link, and SELECT follows it.
        app.cursor.setCursor((short) 10, (short) 100);
        Phone.keys(AppContext.KEY_DOWN);
        assertSame(link(page, "http://news.example/story.html"), page.focusedControl);
        Phone.keys(AppContext.KEY_SELECT);
        assertEquals("Bridge opens", Phone.page("http://news.example/story.html", app.getScreen().activeTab).title);
    }

    @Test
    public void eachTabGoesBackAndForwardInItsOwnHistory() throws Exception {
        TabScreen tabs = app.getScreen();
        app.openTab(0);
        Phone.open("http://news.example/story.html");
        // Scrolling the story by 30 gives a position that going back must restore from its history
        // entry.
        app.cursor.scrollTo((short) 0, (short) 30, false);
        short scrolled = tabs.scrollY;
        assertTrue(scrolled > 0);
        Phone.open("http://www.webbrowser.example/");
        app.cursor.setCursor((short) 10, (short) 10);
        // SOFT_RIGHT goes back to the story with its scroll restored, and 6 goes forward again.
        Phone.keys(AppContext.SOFT_RIGHT);
        assertEquals("http://news.example/story.html", tabs.document.url);
        assertEquals(scrolled, tabs.scrollY);
        Phone.keys('6');
        assertEquals("http://www.webbrowser.example/", tabs.document.url);
        Phone.keys('4');

        // command 8 of the go-to editor opens the address in the other tab
        int other = 1 - tabs.activeTab;
        // With tabs 0 and 1, one minus the active tab is the other one, where the page is awaited.
        mainMenuItem(0);
        Phone.type("webbrowser.example");
        Phone.onHost(() -> app.editor.onCommand(8));
        Phone.page("http://www.webbrowser.example/", other);
        // Library > Tabs shows the first tab's own page
        Phone.command(24);
        assertEquals("http://news.example/story.html", tabs.document.url);
        assertEquals(scrolled, tabs.scrollY);
    }

    @Test
    public void reloadReplacesTheEntryAndTheOpenTabsLinkShowsTheBrowser() throws Exception {
        Phone.open("http://news.example/");
        History history = app.getScreen().tabs[app.getScreen().activeTab];
        // A reload must replace the current entry and not add one, as History.push does for the
        // same address, so the size stays the same.
        int size = history.items.size();
        Document before = app.getScreen().document;
        Phone.command(30);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // A new Document object shows the page was fetched again, and the idle loader
                // shows nothing is still loading.
                return app.getScreen().document != before && !Phone.midlet().m_networkController.busy;
            }
        }, 5000));
        assertEquals(size, history.items.size());

        Phone.command(20);
        // The start page's history: link; selecting it must make the browser view the active
        // screen again.
        LinkItem tabs = link(app.caret.document, "history:");
        Phone.focus(tabs);
        Phone.keys(AppContext.KEY_SELECT);
        assertSame(app.getScreen(), app.caret);
    }

    @Test
    public void helpAndAMissingPageAreAnswered() throws Exception {
        Phone.open("http://news.example/");
        Phone.keys(AppContext.SOFT_LEFT, AppContext.KEY_DOWN, AppContext.KEY_DOWN, AppContext.KEY_RIGHT);
        for (int i = 0; i < 5; i++)
            Phone.keys(AppContext.KEY_DOWN);
        Phone.keys(AppContext.KEY_SELECT);
        assertEquals("Help", Phone.page("http://www.webbrowser.example/help.html", app.getScreen().activeTab).title);
        assertEquals("Page not found", Phone.open("http://news.example/nothing.html").title);
    }

    @Test
    public void lowMemoryFreesTheOldestPagesButNotTheShownOne() throws Exception {
        Phone.open("http://news.example/");
        Phone.open("http://news.example/story.html");
        // memory runs low while a list screen shows
        Phone.command(20);
        // collectMemory(-1) runs while the browser view is hidden; the previous entry loses its
        // document, and going back must fetch it again, so it has controls.
        Phone.midlet().collectMemory(-1);
        History history = app.getScreen().tabs[app.getScreen().activeTab];
        assertNull(((HistoryEntry) history.items.elementAt(history.index - 1)).document);
        app.goBack();
        assertTrue(app.getScreen().document.controls.size() > 0);
    }

    /** The tooltip's message once the loader is idle with the tooltip showing. */
    private static String toastOnceIdle() throws Exception {
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return app.getToast().visible && !Phone.midlet().m_networkController.busy;
            }
        }, 10000));
        return Phone.toast();
    }

    @Test
    public void aFailedRequestSaysSoInTheTooltip() throws Exception {
        // The port is kept so the finally block can start a new proxy on it, where the midlet's
        // configured address still points.
        int port = Phone.proxy.port();
        Phone.proxy.stop();
        try {
            new NetworkRequest((byte) 0).sendUrl("http://news.example/");
            assertEquals(Util.strings[128], toastOnceIdle());
        } finally {
            Phone.proxy = new proxy.ProxyStub(port);
            Phone.proxy.start();
        }

        // an answer that ends before the document length it declares fails too
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An ephemeral local server declares 1000 bytes in X-CGI-Document-length but sends 10;
        // request.url points the request at it.
        cut.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("X-CGI-Document-length", "1000");
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        cut.start();
        try {
            // Hiding the tooltip first stops the earlier failure message from satisfying
            // toastOnceIdle.
            app.getToast().hide();
            NetworkRequest request = new NetworkRequest((byte) 0);
            request.url = "http://127.0.0.1:" + cut.getAddress().getPort() + "/";
            request.sendUrl("http://news.example/");
            assertEquals(Util.strings[128], toastOnceIdle());
        } finally {
            cut.stop(0);
        }
    }

    @Test
    public void aCancelledLoadShowsNoMoreProgress() throws Exception {
        NetworkRequest request = new NetworkRequest((byte) 0);
        // 600 of the 2000 given first is the 30% shown.
        request.onProgress(2000);
        request.onProgress(600);
        assertEquals("30%", Phone.toast());
        // what the loader does for the Cancel button
        request.responseReady = true;
        request.complete((byte) 3);
        // Progress reported after complete must not bring the tooltip back.
        request.onProgress(600);
        assertNull(Phone.toast());
    }

    private static byte[] document(int elementKind, boolean whole) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF("Broken");
        out.writeShort(100);
        out.writeShort(100);
        out.writeUTF("http://broken.example/");
        out.writeUTF("");
        out.writeByte(0);
        out.writeInt(1);
        out.writeInt(0);
        out.writeLong(0);
        out.writeInt(1);
        out.writeByte(elementKind);
        if (whole) {
            out.writeInt(0);
            out.writeLong(0);
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }

    @Test
    public void anUnknownOrShortElementFailsTheRequest() throws Exception {
        NetworkRequest request = new NetworkRequest((byte) 0);
        request.payload = document(99, true);
        try {
            // Kind 99 is unknown and must end the read with an IOException.
            request.setDocumentLoaded(true);
            fail("unknown element read");
        } catch (IOException expected) {
        }
        // A RECT element with its fields missing ends the stream early, which must also throw.
        request.payload = document(NetworkRequest.KIND_RECT, false);
        try {
            request.setDocumentLoaded(true);
            fail("short element read");
        } catch (IOException expected) {
        }
        // Neither broken payload may have become the shown document.
        assertFalse("http://broken.example/".equals(app.getScreen().document == null ? null : app.getScreen().document.url));
    }
}
