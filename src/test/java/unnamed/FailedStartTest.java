package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1's failure: with no proxy the program says so and ends. */
public class FailedStartTest {

    @Test
    public void noProxyEndsTheProgramUnregistered() throws Exception {
        Phone.start(false);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // The MIDlet object exists but is no longer current in the emulator, so it has
                // ended.
                return Phone.midlet() != null && MIDletBridge.getCurrentMIDlet() != Phone.midlet();
            }
        }, 10000));
        // It ended before any screen was shown.
        assertNull(AppContext.getInstance().caret);
        assertFalse(Util.isSetUp());
    }
}
