/*
 * Callbacks for a listener that is dismissed or handed a byte command code.
 */
package unnamed;

public interface TabListener
{
	void onDismiss();

	void onCommand(byte code);
}
