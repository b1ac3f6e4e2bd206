/*
 * Implemented by focusable items; findNearestTarget reads getGroup and treats -1 as no group.
 */
package unnamed;

public interface Selectable
{
	boolean handleInput(int deviceX, int deviceY, boolean longPress, int tabIndex);

	boolean focusGained();

	boolean focusLost();

	int getGroup();

	boolean hasFocusOutline();
}
