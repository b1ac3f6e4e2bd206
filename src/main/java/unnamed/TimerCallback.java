/*
 * Receives the step codes that EvdeNix schedules through its startup timers.
 */
package unnamed;

public interface TimerCallback
{
	void timerCallback(int id);
}
