/*
 * Base node kept in an ItemList registry, which links siblings through the index packed into the
 * low half of flags. destroy destroys descendants, stepping via getPrevious from
 * getFirstDescendant, and then releases itself.
 */
package unnamed;

public abstract class Element
{
	public ItemList registry;
	// upper 16 bits: flags, lower 16 bits: index in the registry
	private int flags = 0;

	public Element()
	{
		registry = null;
	}

	public final void release()
	{
		if (registry == null)
			return;
		registry.removeItem(getIndex());
	}

	public final Element getPrevious()
	{
		if (registry == null)
			return null;
		return registry.getPrevious(getIndex());
	}

	public final Element getNext()
	{
		if (registry == null)
			return null;
		return registry.getNext(getIndex());
	}

	public Element getFirstChild()
	{
		return null;
	}

	public Element getFirstDescendant()
	{
		return null;
	}

	public final void addFlags(int flags)
	{
		// getFlags already shifts the flag half down, so it is merged and shifted back while the
		// index half is kept; with 0x00040003, adding 0x20 gives 0x00240003.
		this.flags = ((getFlags() | flags) << 16) + (this.flags & 0xFFFF);
	}

	public final void removeFlags(int flags)
	{
		this.flags = ((getFlags() & ~flags) << 16) + (this.flags & 0xFFFF);
	}

	public final int getFlags()
	{
		return flags >> 16;
	}

	public final void setIndex(int index)
	{
		// The index is added, not masked, so it must fit in 16 bits.
		flags = (flags & ~0xFFFF) + index;
	}

	public final int getIndex()
	{
		return flags & 0xFFFF;
	}

	public abstract void load(java.io.DataInputStream reader) throws java.io.EOFException, java.io.IOException;

	public void destroy()
	{
		Element e = getFirstDescendant();
		while (e != null)
		{
			e.destroy();
			e = e.getPrevious();
		}
		release();
	}

	public final boolean isMarked()
	{
		if ((getFlags() & 0x40) == 0x40)
			return true;
		return false;
	}
}
