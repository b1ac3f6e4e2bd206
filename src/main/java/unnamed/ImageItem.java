/*
 * A rectangle that draws either a fixed image or a frame its FrameSource scales to the current
 * graphics scale, starting at a source offset read with its bounds. When a paint finds it not
 * visible, it sets pendingRedraw instead of drawing.
 */
package unnamed;

public final class ImageItem extends Rect
{
	public int itemId = 0;
	private short offsetX, offsetY;
	private Document owner;
	private javax.microedition.lcdui.Image image;

	public FrameSource frameSource = null;
	public boolean pendingRedraw = false;

	public ImageItem(Document d)
	{
		owner = d;
		image = null;
		addFlags(0x0008);
	}

	public ImageItem(Document d, short x, short y, javax.microedition.lcdui.Image frame)
	{
		owner = d;
		image = frame;
		frameSource = null;
		addFlags(0x0008);
		setX(x);
		setY(y);
		if (image == null)
			return;
		setWidth(image.getWidth());
		setHeight(image.getHeight());
		offsetX = offsetY = 0;
	}

	public final void paint(ScaledGraphics g)
	{
		if (frameSource == null && image == null)
			return;

		boolean visible = g.visible;

		// A frame already scaled to this scale is drawn regardless of g.visible, and a source with
		// pad 1 follows g.active instead.
		if (frameSource != null && frameSource.data != null && frameSource.scale == g.scale)
			visible = true;
		if (frameSource != null && frameSource.pad == 1)
			visible = g.active;

		if (visible)
		{
			pendingRedraw = false;
			if (frameSource != null)
				image = frameSource.getScaled(g.scale);
			if (image == null)
				return;
			Rect2 rx = new Rect2(getX(), getY(), getWidth(), getHeight());
			// rx starts at the item's own position, so rw and rh equal the offsets into the image.
			int rw = offsetX + rx.x - getX();
			int rh = offsetY + rx.y - getY();
			// extend the height when scaling the parts loses a row
			if (rh == 0 && rx.height < g.toLogical(image.getHeight()))
			{
				int y1 = g.toDevice(rx.y), y2 = g.toDevice(rx.height);
				int y3 = g.toDevice(rx.y + rx.height);
				if (y1 + y2 < y3)
					rx.height += (g.scale >> 4);
			}
			try
			{
				// Width and height are cut to what the image holds past the offset.
				g.drawRegion(image, rx.x, rx.y,
					Math.min(rx.width, g.toLogical(image.getWidth()) - rw),
					Math.min(rx.height, g.toLogical(image.getHeight()) - rh),
					rw, rh);
			}
			catch (Exception ex)
			{ }
			// A source's scaled frame is dropped after drawing and fetched again on the next
			// paint.
			if (frameSource != null)
				image = null;
		}
		else
		{
			pendingRedraw = true;
		}
	}

	public final void load(java.io.DataInputStream reader) throws java.io.EOFException, java.io.IOException
	{
		// The leading int and the two trailing shorts are read and ignored.
		reader.readInt();
		itemId = reader.readInt();
		setX(reader.readShort());
		setY(reader.readShort());
		setWidth(reader.readShort());
		setHeight(reader.readShort());
		offsetX = reader.readShort();
		offsetY = reader.readShort();
		reader.readShort();
		reader.readShort();
		owner.attachImage(this);
	}

	public final void destroy()
	{
		image = null;

		owner = null;
		release();
	}
}
