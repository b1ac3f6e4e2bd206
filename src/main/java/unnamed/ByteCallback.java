/*
 * Receives one-byte command codes, such as MenuBar's soft-key actions.
 */
package unnamed;

public interface ByteCallback
{
	void forwardCommand(byte code);
}
