/*
 * Holds child elements, painting each whose bounds meet the clip and searching them for the next
 * focus target. findNearestTarget scans children flagged 0x0020 that overlap a search rectangle
 * and returns the one nearest (px, py) by weighted squared distance, skipping any not ahead of the
 * focused control or sharing its group.
 */
package unnamed;

public class Container extends Element
{
	public Container()
	{
		addFlags(0x0004);
	}

	public void paint(ScaledGraphics g)
	{
		int rx = g.getClipX(), ry = g.getClipY(), rw = g.getClipWidth(), rh = g.getClipHeight();
		// Every child is cast to Container, so any other child type would fail here.
		Container element = (Container)getFirstChild();
		while (element != null)
		{
			if (element.intersects(rx, ry, rw, rh))
				element.paint(g);
			element = (Container)element.getNext();
		}
	}

	public void load(java.io.DataInputStream reader) throws java.io.EOFException, java.io.IOException
	{
		reader.skipBytes(reader.readInt());
	}

	public boolean intersects(int ox, int oy, int ow, int oh)
	{
		return true;
	}

	public final Selectable findNearestTarget(int px, int py, int rx, int ry, int rw, int rh, byte flags)
	{
		if ((getFlags() & 0x0400) != 0x0400)
			return null;
		Rect current = (Rect)AppContext.getInstance().caret.document.focusedControl;
		Rect candidate = null, closest = null;
		int distance = -1;
		Element element = getFirstChild();
		while (element != null)
		{
			if ((element.getFlags() & 0x0020) == 0x0020)
			{
				candidate = (Rect)element;
				if (Util.overlaps(candidate.getX(), candidate.getY(), candidate.getWidth(), candidate.getHeight(), rx, ry, rw, rh))
				{
					// (px, py) is clamped into the candidate's box to find its nearest point; with
					// x 10, width 20 and px 50, tarX is 30 and dx is 20, which flags 0 or 1 turn
					// into 80.
					int tarX = px < candidate.getX() + candidate.getWidth() ? px : candidate.getX() + candidate.getWidth();
					tarX = tarX > candidate.getX() ? tarX : candidate.getX();
					int tarY = py < candidate.getY() + candidate.getHeight() ? py : candidate.getY() + candidate.getHeight();
					tarY = tarY > candidate.getY() ? tarY : candidate.getY();
					int dx = px - tarX, dy = py - tarY;
					// offsets across the move direction weigh more
					if (flags == 3 || flags == 2)
						dy <<= 2;
					else if (flags == 0 || flags == 1)
						dx <<= 2;
					int candidateDistance = dx * dx + dy * dy;
					if (distance == -1 || distance > candidateDistance)
					{
						boolean isPreferred = true;
						// The focused control counts only as a fallback and leaves distance at -1,
						// so any later accepted candidate replaces it; another control with
						// identical bounds is skipped.
						if (candidate == current)
						{
							if (distance == -1)
								closest = candidate;
						}
						else if (current == null || current.getX() != candidate.getX() || current.getY() != candidate.getY() ||
								current.getWidth() != candidate.getWidth() || current.getHeight() != candidate.getHeight())
						{
							if (current != null)
							{
								// Flags 2 keeps candidates starting left of the current one, 3
								// those ending right of it, 0 those starting above, 1 those ending
								// below.
								if (flags == 2)
								{
									if (candidate.getX() >= current.getX())
										isPreferred = false;
								}
								else if (flags == 3)
								{
									if (candidate.getX() + candidate.getWidth() <= current.getX() + current.getWidth())
										isPreferred = false;
								}
								if (flags == 0)
								{
									if (candidate.getY() >= current.getY())
										isPreferred = false;
								}
								if (flags == 1)
								{
									if (candidate.getY() + candidate.getHeight() <= current.getY() + current.getHeight())
										isPreferred = false;
								}

								// A candidate in the same group as the focused control, when that
								// group is not -1, is rejected.
								int g1 = ((Selectable)candidate).getGroup();
								if (isPreferred && g1 != -1)
									isPreferred = g1 != ((Selectable)current).getGroup();
							}
							if (isPreferred)
							{
								distance = candidateDistance;
								closest = candidate;
							}
						}
					}
				}
			}
			element = element.getNext();
		}
		return (Selectable)closest;
	}
}
