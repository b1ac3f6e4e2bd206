/*
 * Forwards each Timer firing to its callback with the id given at construction.
 */
package unnamed;

import java.util.TimerTask;

import evdenix.EvdeNix;

public final class TimerCallbackTask extends TimerTask {
    private TimerCallback callback;
    private int id;

    public TimerCallbackTask(TimerCallback callback, int id) {
        this.callback = callback;
        this.id = id;
    }

    public final void run() {
        // Failures are caught so they do not escape run, which would end the Timer's thread; out
        // of memory triggers collectMemory(-1).
        try {
            this.callback.timerCallback(this.id);
        } catch (OutOfMemoryError e) {
            EvdeNix.instance().collectMemory(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
