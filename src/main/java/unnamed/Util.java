package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import evdenix.EvdeNix;
import unnamed.LinkItem.NavigationScreen;

/**
 * Static helpers: the string table, the settings and the stored lists (bookmarks, feeds, tags),
 * kept in the record store, and the drawing and geometry helpers the views share.
 */
public final class Util
{
	/**
	 * One slot per line of strings.txt; lines past 150 are dropped, and init turns missing slots
	 * into "" so lookups never give null.
	 */
	public static String[] strings = new String[150];
	// search profiles: names and URL prefixes
	public static String[] labels = {"Google", "Yahoo", "Wikipedia"};
	public static String[] profileUrls = {"http://www.google.com/search?q=", "http://search.yahoo.com/search?p=",
		"http://en.wikipedia.org/wiki/Special:Search?search="};
	public static byte selectedProfile = 0;
	// prefixes for the picked text (tools menu 102, 103) and their soft-key labels
	public static String[] typePrefixes = {"http://en.wikipedia.org/wiki/Special:Search?search=", "http://www.google.com/search?q=define:"};
	public static String[] altTypePrefixes = {"Wikipedia", "Define"};
	// characters of a phone number besides the digits
	public static char[] wordChars = {'+', '-', ' ', '(', ')', '/', '.'};

	/**
	 * Eight tags, matching tagColors and tagColorSteps by index; the settings record stores all
	 * eight names.
	 */
	public static String[] tagNames = {"", "", "", "", "", "", "", ""};
	// tag colours and their gradient steps
	public static int[] tagColors = {0xC00000, 0x00A000, 0x0000C0, 0xC0A000, 0xA000A0, 0x00A0A0, 0x606060, 0xC06000};
	public static int[] tagColorSteps = {0x0A0A0A, 0x0A0A0A, 0x0A0A0A, 0x0A0A0A, 0x0A0A0A, 0x0A0A0A, 0x0A0A0A, 0x0A0A0A};
	public static int tagMaskSaved = 0;

	public static boolean loadImages = true, forgetTypedText = false, largeFonts = false, smoothScrolling = true;
	public static boolean snapToLinks = true, linksInOtherTab = false, rememberVisited = true;
	public static String accountName = "", accountPassword = "";
	public static boolean rememberPassword = true;
	public static String usernameField = "username", passwordField = "password";
	public static boolean clearPrivate = false;
	public static long cacheBytes = 0L;
	public static int userId = 0;

	public static byte sortMode = 12;
	public static boolean ascending = false;
	public static Object editingItem = null;
	public static boolean showOnStart = false;
	public static boolean lineEditOpen = false;

	private static Vector bookmarks = null, feeds = null;
	private static int tick = 0x10000;
	/**
	 * Ids are handed out in increasing order and repeat only once the int wraps.
	 */
	private static int controlId = 0x10000000;

	private Util()
	{
	}

	/**
	 * True once the program has registered with the proxy: the settings hold a user id.
	 */
	public static boolean isSetUp()
	{
		byte[] record = readRecord("settings");
		// The settings record begins with userId as a big-endian int, so any non-zero byte among
		// the first four means a non-zero id.
		return record != null && record.length >= 4 && (record[0] | record[1] | record[2] | record[3]) != 0;
	}

	public static void init()
	{
		try
		{
			InputStream in = Util.class.getResourceAsStream("/evdenix/res/strings.txt");
			DataInputStream data = new DataInputStream(in);
			// The whole resource is read at once, sized by available().
			byte[] buf = new byte[in.available()];
			data.readFully(buf);
			in.close();
			String text = new String(buf, "UTF-8");
			int index = 0;
			// Lines split at '\n' only; a '\r' before it stays in the string, and a final newline
			// adds no empty slot.
			for (int start = 0; start < text.length() && index < strings.length; index++)
			{
				int end = text.indexOf('\n', start);
				if (end == -1)
					end = text.length();
				strings[index] = text.substring(start, end);
				start = end + 1;
			}
		}
		catch (Exception e)
		{ }
		for (int i = 0; i < strings.length; i++)
			if (strings[i] == null)
				strings[i] = "";
		// A missing resource still loads the settings, because the exception is swallowed above.
		loadSettings();
	}

	public static void prepare()
	{
		AppContext.getInstance().input.setZoom(1);
	}

	private static void loadSettings()
	{
		byte[] record = readRecord("settings");
		if (record == null)
			return;
		try
		{
			// The read order must match saveSettings field for field. A short or older record
			// keeps what it read and the defaults for the rest.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			userId = in.readInt();
			selectedProfile = in.readByte();
			loadImages = in.readBoolean();
			forgetTypedText = in.readBoolean();
			largeFonts = in.readBoolean();
			smoothScrolling = in.readBoolean();
			snapToLinks = in.readBoolean();
			linksInOtherTab = in.readBoolean();
			rememberVisited = in.readBoolean();
			sortMode = in.readByte();
			ascending = in.readBoolean();
			for (int i = 0; i < tagNames.length; i++)
				tagNames[i] = in.readUTF();
			tagMaskSaved = in.readInt();
			accountName = in.readUTF();
			accountPassword = in.readUTF();
			rememberPassword = in.readBoolean();
			cacheBytes = in.readLong();
		}
		catch (Exception e)
		{ }
	}

	public static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(userId);
			out.writeByte(selectedProfile);
			out.writeBoolean(loadImages);
			out.writeBoolean(forgetTypedText);
			out.writeBoolean(largeFonts);
			out.writeBoolean(smoothScrolling);
			out.writeBoolean(snapToLinks);
			out.writeBoolean(linksInOtherTab);
			out.writeBoolean(rememberVisited);
			out.writeByte(sortMode);
			out.writeBoolean(ascending);
			for (int i = 0; i < tagNames.length; i++)
				out.writeUTF(tagNames[i]);
			out.writeInt(tagMaskSaved);
			out.writeUTF(accountName);
			// the password is kept only when the account says so
			out.writeUTF(rememberPassword ? accountPassword : "");
			out.writeBoolean(rememberPassword);
			out.writeLong(cacheBytes);
			writeRecord("settings", bytes.toByteArray());
		}
		catch (Exception e)
		{ }
	}

	public static void shutdown()
	{
		// Only lists that were loaded are written; the others stay as stored.
		if (bookmarks != null)
			saveItems(false);
		if (feeds != null)
			saveItems(true);
		reset();
	}

	/**
	 * The stored bookmarks, or with feeds the subscribed feeds, loaded on first use.
	 */
	public static Vector getItems(boolean feedList)
	{
		// Loaded once and then shared; changes to the Vector reach the store only through
		// saveItems.
		Vector list = feedList ? feeds : bookmarks;
		if (list != null)
			return list;
		list = new Vector();
		byte[] record = readRecord(feedList ? "feeds" : "bookmarks");
		if (record != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				// A damaged record keeps the items read before the failure.
				for (int n = in.readInt(); n > 0; n--)
					list.addElement(new Bookmark(in.readUTF(), in.readUTF(), in.readInt(), in.readInt()));
			}
			catch (Exception e)
			{ }
		}
		if (feedList)
			feeds = list;
		else
			bookmarks = list;
		return list;
	}

	public static void saveItems(boolean feedList)
	{
		// Saving a list that was never loaded rewrites it as read.
		Vector list = getItems(feedList);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(list.size());
			for (int i = 0; i < list.size(); i++)
			{
				Bookmark item = (Bookmark) list.elementAt(i);
				out.writeUTF(item.label);
				out.writeUTF(item.url);
				out.writeInt(item.iconIndex);
				out.writeInt(item.tagMask);
			}
			writeRecord(feedList ? "feeds" : "bookmarks", bytes.toByteArray());
		}
		catch (Exception e)
		{ }
		// The bookmark list also feeds the top bookmarks, so these are refreshed.
		if (!feedList)
			EvdeNix.instance().setTopBookmarks();
	}

	/**
	 * Drops the loaded lists; the next getItems reads them from the record store again.
	 */
	public static void reset()
	{
		bookmarks = null;
		feeds = null;
	}

	public static void cleanup()
	{
		System.gc();
	}

	static byte[] readRecord(String name)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			// Each store holds a single record with id 1.
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			close(store);
		}
	}

	static void writeRecord(String name, byte[] data)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			// The first write adds record 1; later writes overwrite it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		}
		catch (Exception e)
		{ }
		// Runs after a failed write too, because the catch swallows it.
		close(store);
	}

	private static void close(RecordStore store)
	{
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e)
		{ }
	}

	public static String getTitleFor(String url)
	{
		Vector list = getItems(false);
		for (int i = 0; i < list.size(); i++)
		{
			Bookmark item = (Bookmark) list.elementAt(i);
			if (item.url.equals(url))
				return item.label;
		}
		return url;
	}

	/**
	 * Icon bytes for an icon index; no icons are stored, so links get the blank page icon.
	 */
	public static byte[] getFeedIcon(int index)
	{
		return null;
	}

	/**
	 * Fills order with the indices of the visited URLs sorted by sortMode: 10 by name, 11 by host
	 * and 12 by date of last use.
	 */
	public static void sortVisited(int[] order)
	{
		if (order == null)
			return;
		Vector entries = EvdeNix.instance().getAutoUrl().entries;
		// Insertion sort: order[0..i-1] is sorted and index i is placed into it. Strict > keeps
		// equal entries in their original order. order must not be longer than the entry list.
		for (int i = 0; i < order.length; i++)
		{
			int k = i;
			for (; k > 0 && compare((AutoFillEntry) entries.elementAt(order[k - 1]), (AutoFillEntry) entries.elementAt(i)) > 0; k--)
				order[k] = order[k - 1];
			order[k] = i;
		}
	}

	private static int compare(AutoFillEntry a, AutoFillEntry b)
	{
		if (sortMode == 10)
			return a.label.toLowerCase().compareTo(b.label.toLowerCase());
		if (sortMode == 11)
			return a.host.compareTo(b.host);
		// Mode 12, and any mode other than 10 or 11, sorts by lastUsed, oldest first.
		return a.lastUsed < b.lastUsed ? -1 : (a.lastUsed > b.lastUsed ? 1 : 0);
	}

	public static Caret createScreen(byte type)
	{
		AppContext app = AppContext.getInstance();
		// Maps the screen type to a title string index; unlisted types get 60.
		int title = type == 0 ? 8 : type == 1 ? 9 : type == 2 ? 10 : type == 3 ? 11 : type == 5 ? 19 : type == 6 ? 32 : type == 9 ? 18 : 60;
		NavigationScreen screen = new NavigationScreen((short) 0, (short) 0, (short) app.getScreenWidth(), (short) app.getScreenHeight(), strings[title], type);
		screen.initialize();
		return screen;
	}

	public static int getTick()
	{
		return tick++;
	}

	public static int nextControlId()
	{
		return controlId++;
	}

	public static boolean isValidUrl(String url)
	{
		if (url == null || url.indexOf(' ') != -1)
			return false;
		int start = url.indexOf("://");
		// Only http and https may be named; an address without a scheme passes.
		if (start != -1 && !url.startsWith("http://") && !url.startsWith("https://"))
			return false;
		// Needs a dot that is not last, with at least one character before it after "://" and at
		// least three with no scheme. "abc.de" passes and "ab.de" does not.
		int dot = url.indexOf('.', start + 1);
		return dot > start + 3 && dot < url.length() - 1;
	}

	public static String normalizeUrl(String url)
	{
		if (url.startsWith("http://"))
			url = url.substring(7);
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * Edges count: a zero-sized area on a rectangle's border or inside it overlaps it.
	 */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Areas touching at an edge count: (0,0,10,10) and (10,0,5,5) overlap.
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}

	public static boolean hitTest(int x, int y, int w, int h, int px, int py)
	{
		// The right and bottom edges are outside, as in Rect2.contains.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/**
	 * The probe area w long and h across, ahead of the point in direction dir (0 up, 1 down, 2
	 * left, 3 right); any other direction centres it on the point.
	 */
	public static Rect2 getTarget(short x, short y, short w, short h, byte dir)
	{
		switch (dir)
		{
		case 0:
			// Up and down swap the sides: the area is h wide and w tall. w 20 and h 10 at (50, 50)
			// going up gives (45, 30, 10, 20).
			return new Rect2(x - h / 2, y - w, h, w);
		case 1:
			return new Rect2(x - h / 2, y, h, w);
		case 2:
			return new Rect2(x - w, y - h / 2, w, h);
		case 3:
			return new Rect2(x, y - h / 2, w, h);
		default:
			return new Rect2(x - w / 2, y - h / 2, w, h);
		}
	}

	/**
	 * True while the point keeps a margin from the edge of the view it moves toward: 84 ahead, or
	 * 20 without ahead.
	 */
	public static boolean checkDirection(byte dir, short x, short y, boolean ahead)
	{
		Caret view = AppContext.getInstance().caret;
		int margin = ahead ? 84 : 20;
		// The margins are measured against the cursor rectangle of the current view.
		Rect2 r = view.getCursorRect();
		switch (dir)
		{
		case 0:
			return y - margin >= r.y;
		case 1:
			return y + margin < r.getBottom();
		case 2:
			return x - margin >= r.x;
		case 3:
			return x + margin < r.getRight();
		default:
			return true;
		}
	}

	/**
	 * The first control of the same group, when the focused one is a later part of it.
	 */
	public static Rect findFocusTarget(Rect control)
	{
		Vector controls = AppContext.getInstance().caret.document.controls;
		for (int i = 0; controls != null && i < controls.size(); i++)
		{
			Selectable s = (Selectable) controls.elementAt(i);
			// Finds the first control of the group in document order; null when the given control
			// is that first one.
			if (s.getGroup() == ((Selectable) control).getGroup())
				return s == control ? null : (Rect) s;
		}
		return null;
	}

	/**
	 * The word's spillover: a copy drawn over it (the same text at the same place), which then
	 * carries the selection; null when there is none.
	 */
	public static Word findSpillover(Word word)
	{
		Element next = word.getNext();
		if (next != null && (next.getFlags() & 0x10) == 0x10)
		{
			Word copy = (Word) next;
			// A spillover is the next element, flagged 0x10, at the same position with the same
			// text.
			if (copy.getX() == word.getX() && copy.getY() == word.getY() && word.text.equals(copy.text))
				return copy;
		}
		return null;
	}

	public static void repaintControl(Rect control)
	{
		// Grown by 4 on each side: (10, 10, 20, 8) repaints (6, 6, 28, 16).
		AppContext.getInstance().caret.repaintArea(control.getX() - 4, control.getY() - 4, control.getWidth() + 8, control.getHeight() + 8);
	}

	public static void setCurrent(Displayable d)
	{
		// Set on every switch, so it stays true only while a TextBox is shown.
		lineEditOpen = d instanceof TextBox;
		Display.getDisplay(EvdeNix.instance()).setCurrent(d);
	}

	public static void repaint()
	{
		repaintRegion(0, 0, AppContext.getInstance().getWidth(), AppContext.getInstance().getHeight());
	}

	/**
	 * MicroEmulator's event queue can fail a paint request with a NullPointerException when two
	 * threads ask at once; the request is then made again.
	 */
	public static void repaintRegion(int x, int y, int w, int h)
	{
		try
		{
			AppContext.getInstance().repaint(x, y, w, h);
		}
		catch (NullPointerException e)
		{
			AppContext.getInstance().repaint(x, y, w, h);
		}
	}

	public static void flushView()
	{
		AppContext.getInstance().serviceRepaints();
	}

	public static Image decodeImage(byte[] data, int offset, int length, int needed)
	{
		try
		{
			return Image.createImage(data, offset, length);
		}
		catch (OutOfMemoryError e)
		{
			// Out of memory asks for the needed bytes to be freed for a later try; this call still
			// returns null.
			if (needed > 0)
				EvdeNix.instance().collectMemory(needed);
		}
		catch (Exception e)
		{ }
		return null;
	}

	public static Image createImage(int w, int h, int color)
	{
		// Image.createImage needs a positive size, so each side is at least 1.
		Image image = Image.createImage(Math.max(1, w), Math.max(1, h));
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return image;
	}

	/**
	 * Copies a part of the page buffer within itself, in device pixels of the viewport.
	 */
	public static void copyArea(int x, int y, int w, int h, int dx, int dy, boolean scaled)
	{
		Graphics g = AppContext.getInstance().input.graphics;
		int tx = g.getTranslateX(), ty = g.getTranslateY();
		// The translation is removed so the coordinates are device pixels, and restored after; the
		// clip stays set to the full screen.
		g.translate(-tx, -ty);
		g.setClip(0, 0, AppContext.getInstance().getWidth(), AppContext.getInstance().getHeight());
		try
		{
			g.copyArea(x, y, w, h, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception e)
		{ }
		g.translate(tx, ty);
	}

	public static void drawImageClipped(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy)
	{
		// Cut to the image so drawRegion is never given a source region outside it, which it
		// rejects.
		w = Math.min(w, image.getWidth() - sx);
		h = Math.min(h, image.getHeight() - sy);
		if (w > 0 && h > 0)
			g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h)
	{
		g.drawRect(x, y, w, h);
	}

	/**
	 * A white box with a rounded border of the given thickness.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int border)
	{
		g.setColor(0x2F657C);
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0xFFFFFF);
		g.fillRoundRect(x + border, y + border, w - 2 * border, h - 2 * border, 6, 6);
	}

	/**
	 * Clears the area to white inside a grey border and clips drawing to it.
	 */
	public static void applyClip(Graphics g, int x, int y, int w, int h)
	{
		// drawRect covers w + 1 by h + 1 pixels, so the clip is one larger.
		g.setClip(x, y, w + 1, h + 1);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(0x808080);
		g.drawRect(x, y, w, h);
	}

	public static void drawBackground(ScaledGraphics g, int x, int y, int w, int h)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(0x808088);
		g.drawRect(x, y, w, h);
	}

	public static void fillBox(ScaledGraphics g, int x, int y, int w, int h, int border)
	{
		g.setColor(0xCACACA);
		g.fillRect(x, y, w, h);
		g.setColor(0x6F6F6F);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Text on a zoomed page: the fonts do not scale, so the line is drawn as a bar in the text
	 * colour over the space the text takes.
	 */
	public static void drawText(ScaledGraphics g, String text, int x, int y, int w, int baseline)
	{
		if (text == null || text.length() == 0)
			return;
		// With a baseline of 12 the bar starts 4 below y and is 6 high.
		g.fillRect(x, y + baseline / 3, w, Math.max(1, baseline / 2));
	}

	/**
	 * The first index from which the rest of the text fits in width.
	 */
	public static short textOffsetFor(String text, Font font, int width)
	{
		if (text == null)
			return 0;
		int offset = 0;
		// Returns 0 when the whole text fits, and the text length when no part of it fits.
		while (offset < text.length() && font.stringWidth(text.substring(offset)) > width)
			offset++;
		return (short) offset;
	}

	public static String truncate(String text, Font font, short width)
	{
		if (text == null)
			return "";
		if (font.stringWidth(text) <= width)
			return text;
		int n = text.length();
		// Can shrink all the way to "..." on its own.
		while (n > 0 && font.stringWidth(text.substring(0, n) + "...") > width)
			n--;
		return text.substring(0, n) + "...";
	}

	/**
	 * Splits the text at line breaks and, with wrap, at the last space that fits in width.
	 */
	public static Vector wrapText(String text, Font font, int width, boolean wrap)
	{
		Vector lines = new Vector();
		int start = 0;
		// The <= gives a final empty line after a trailing newline, and a single empty line for
		// empty text.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String line = text.substring(start, end);
			while (wrap && font.stringWidth(line) > width)
			{
				int cut = line.length();
				// At least one character per line, so the loop always progresses.
				while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width)
					cut--;
				int space = line.lastIndexOf(' ', cut);
				// A break at a space keeps words whole; with no space after the start, the word is
				// cut.
				if (space > 0)
					cut = space;
				lines.addElement(line.substring(0, cut));
				line = line.substring(cut).trim();
			}
			lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}
}
