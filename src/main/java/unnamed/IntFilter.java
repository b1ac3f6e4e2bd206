/*
 * Hands an int command to a handler, which answers with a boolean.
 */
package unnamed;

public interface IntFilter
{
	boolean onCommand(int command);
}
