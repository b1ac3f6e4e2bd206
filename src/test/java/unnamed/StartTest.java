/*
 * Starts a fresh midlet with the proxy running and checks the first start. Registration gives a
 * user id and sets the set-up flag, the start page lists its links, and the main menu opens and
 * closes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1, 2 and 19: the first start registers, the start page shows, the menu opens. */
public class StartTest {

    private static boolean hasLink(Caret screen, String url) {
        for (int i = 0; i < screen.document.controls.size(); i++) {
            Object control = screen.document.controls.elementAt(i);
            if (control instanceof LinkItem && url.equals(((LinkItem) control).url))
                return true;
        }
        return false;
    }

    @Test
    public void firstStartRegistersAndShowsTheStartPageWithItsMenu() throws Exception {
        Phone.start(true);
        final AppContext[] app = new AppContext[1];
        // The visited: link shows the start page has its controls; the one-element array lets the
        // anonymous class hand the AppContext it found back to the test.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                app[0] = AppContext.getInstance();
                return app[0] != null && app[0].caret != null && app[0].caret.document.controls != null
                        && hasLink(app[0].caret, "visited:");
            }
        }, 10000));
        Caret start = app[0].caret;
        assertEquals(0, start.type);
        assertTrue(Util.userId > 1000);
        assertTrue(Util.isSetUp());
        assertTrue(hasLink(start, "bookmark:"));

        Phone.keys(AppContext.KEY_DOWN, AppContext.SOFT_LEFT);
        assertTrue(app[0].menuHost.isMenuOpen());
        assertEquals("Go to", app[0].menuHost.mainMenu.getItem(0).caption);
        Phone.keys(AppContext.SOFT_RIGHT);
        assertFalse(app[0].menuHost.isMenuOpen());
    }
}
