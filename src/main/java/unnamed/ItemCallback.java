/*
 * Menu calls this on opening or focusing, so the owner sets the item states.
 */
package unnamed;

public interface ItemCallback
{
	void updateItemStates(Menu menu);
}
