/*
 * A filled rectangle of one color whose bounds are packed two per int, x and width in the upper
 * halves, y and height in the lower, each read back as a signed short. paint fills only the part
 * inside the clip.
 */
package unnamed;

public class Rect extends Container
{
	// each holds two 16-bit values: x/y and width/height
	private int xy, wh;
	public int color;

	public Rect()
	{
		addFlags(0x0100);
	}

	public Rect(int color, int x, int y, int width, int height)
	{
		addFlags(0x0100);
		// The lower value is masked so a negative y does not spill into x; x 5 and y -1 pack to
		// 0x0005FFFF and read back as 5 and -1.
		xy = (x << 16) + (y & 0xFFFF);
		wh = (width << 16) + (height & 0xFFFF);
		this.color = color;
	}

	public final short getX()
	{
		return (short)(xy >> 16);
	}

	public final short getY()
	{
		return (short)(xy & 0xFFFF);
	}

	public final short getWidth()
	{
		return (short)(wh >> 16);
	}

	public final short getHeight()
	{
		return (short)(wh & 0xFFFF);
	}

	public final void setX(int x)
	{
		xy = (x << 16) + (getY() & 0xFFFF);
	}

	public final void setY(int y)
	{
		xy = (xy & ~0xFFFF) + (y & 0x0000FFFF);
	}

	public final void setWidth(int width)
	{
		wh = (width << 16) + getHeight();
	}

	public final void setHeight(int height)
	{
		wh = (wh & ~0xFFFF) + (height & 0x0000FFFF);
	}

	public final void clearBounds()
	{
		xy = wh = 0;
	}

	public void paint(ScaledGraphics g)
	{
		int rx = g.getClipX(), ry = g.getClipY(), rw = g.getClipWidth(), rh = g.getClipHeight();
		int x = getX() > rx ? getX() : rx;
		int y = getY() > ry ? getY() : ry;
		int w = (getX() + getWidth() < rx + rw ? getX() + getWidth() : rx + rw) - x;
		int h = (getY() + getHeight() < ry + rh ? getY() + getHeight() : ry + rh) - y;
		// An empty overlap zeroes everything so fillRect draws nothing; bounds 0 to 100 with a
		// clip of 50 to 80 give x 50 and w 30.
		if (x >= x + w || y >= y + h)
			x = y = w = h = 0;
		int prevColor = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(prevColor);
	}

	public final boolean intersects(int x, int y, int w, int h)
	{
		return Util.overlaps(getX(), getY(), getWidth(), getHeight(), x, y, w, h);
	}

	public void load(java.io.DataInputStream reader) throws java.io.EOFException, java.io.IOException
	{
		reader.readInt();
		xy = (reader.readShort() << 16) + (reader.readShort() & 0xFFFF);
		wh = (reader.readShort() << 16) + (reader.readShort() & 0xFFFF);
		color = reader.readInt();
	}
}
