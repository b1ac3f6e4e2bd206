package unnamed;

public interface Selectable
{
	boolean handleInput(int deviceX, int deviceY, boolean longPress, int command);

	boolean isFocusable();

	boolean isActive();

	int getGroup();

	boolean isPressed();
}
