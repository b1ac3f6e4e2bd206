package unnamed;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertTrue;

import evdenix.EvdeNix;
import proxy.ProxyStub;

/** Starts the MIDlet headless in MicroEmulator against the proxy stand-in, as the host does. */
final class Phone {
    static ProxyStub proxy;

    /** With proxyUp false, the property points at a port where nothing listens. */
    static void start(boolean proxyUp) throws Exception {
        // Port 0 lets the system pick a free port, which start returns.
        proxy = new ProxyStub(0);
        int port = proxy.start();
        if (!proxyUp)
            proxy.stop();
        File jad = File.createTempFile("evdenix", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("EvdeNix-Proxy: http://127.0.0.1:" + port + "/\n");
        out.close();
        // A record store held in memory, so nothing is kept between runs.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", jad.getPath(), "evdenix.EvdeNix" });
    }

    interface Condition { boolean holds(); }

    static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        // Polls every 50 ms, then checks once more so a condition true at the deadline still
        // counts.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            if (condition.holds())
                return true;
        return condition.holds();
    }

    static AppContext app() {
        return AppContext.getInstance();
    }

    /** Starts the MIDlet against the stand-in and waits for the start page. */
    static AppContext started() throws Exception {
        start(true);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return app() != null && app().caret != null && app().caret.type == 0 && app().caret.document.controls != null;
            }
        }, 10000));
        return app();
    }

    /** Runs a key's or command's work as the host does: on its event thread, between paints; an error comes back here. */
    static void onHost(final Runnable work) {
        final Throwable[] failed = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // Runs on the display's event thread, like real input; the latch waits up to 10 s.
        javax.microedition.lcdui.Display.getDisplay(midlet()).callSerially(() -> {
            try {
                work.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
            done.countDown();
        });
        try {
            assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // An error on the event thread is rethrown here, so the test fails on its own thread.
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
    }

    static void keys(int... codes) {
        // Each key runs to its end before the next is sent.
        for (int code : codes)
            onHost(() -> app().handleKey(code));
    }

    static void type(String text) {
        for (char c : text.toCharArray())
            onHost(() -> app().handleKey(c));
    }

    /** A menu command, as the menu hands it on. */
    static void command(int id) {
        onHost(() -> app().menuHost.onCommand(id));
    }

    /** Waits until the browser view shows the page with that address in the given tab, and no slide runs. */
    static Document page(final String url, final int tab) throws InterruptedException {
        assertTrue("no page " + url, waitFor(new Condition() {
            public boolean holds() {
                TabScreen screen = app().getScreen();
                // The document must belong to the given tab, with no load and no slide still
                // running.
                return app().caret == screen && screen.activeTab == tab && screen.document != null
                        && url.equals(screen.document.url) && !midlet().m_networkController.busy
                        && app().cursor.moveTimer == null;
            }
        }, 10000));
        return app().getScreen().document;
    }

    static Document open(String url) throws InterruptedException {
        new NetworkRequest((byte) 0).sendUrl(url);
        return page(url, app().getScreen().activeTab);
    }

    /** Puts the cursor on the control, which takes the focus. */
    static void focus(Rect control) {
        // 3 px inside the control's corner, so the cursor lands on it.
        app().cursor.setCursor((short) (control.getX() + 3), (short) (control.getY() + 3));
        app().cursor.tryMove((byte) 4);
        // Fails if the control did not take the focus.
        assertTrue(control == app().caret.document.focusedControl);
    }

    /** The list screen's entry links: not folders, tag buttons or decorations. */
    static java.util.Vector entries() {
        java.util.Vector links = new java.util.Vector();
        Document page = app().caret.document;
        for (int i = 0; page.controls != null && i < page.controls.size(); i++) {
            Object c = page.controls.elementAt(i);
            // Only http addresses count, so internal links such as "history:" are left out.
            if (c instanceof LinkItem && !((LinkItem) c).folder && ((LinkItem) c).tagIndex == -1 && ((LinkItem) c).url != null
                    && ((LinkItem) c).url.startsWith("http"))
                links.addElement(c);
        }
        return links;
    }

    /**
     * What the host prints while the keys are handled and their timers run, such as a platform
     * request it is handed or an exception on a timer thread.
     */
    static String printed(int... codes) throws InterruptedException {
        java.io.PrintStream out = System.out, err = System.err;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        // Errors are sent to the same buffer as output.
        System.setErr(System.out);
        try {
            keys(codes);
            // Time for the keys' timers to run and print.
            Thread.sleep(800);
        } finally {
            // Restored even when a key fails.
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    /** The tooltip's message while it shows, else null. */
    static String toast() throws Exception {
        // The message is a private field, read by reflection.
        java.lang.reflect.Field text = Tooltip.class.getDeclaredField("text");
        text.setAccessible(true);
        return app().getToast().visible ? (String) text.get(app().getToast()) : null;
    }

    static EvdeNix midlet() {
        return EvdeNix.instance();
    }
}
