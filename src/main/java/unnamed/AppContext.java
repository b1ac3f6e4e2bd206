package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's Canvas: it holds the current view (caret) over the page buffer, the menus, the
 * one-line editor, the tooltip and the page cursor, paints them in that order and hands the keys
 * to them.
 */
public final class AppContext extends Canvas
{
	/**
	 * Values mapKey returns for the game actions; the codes from SOFT_LEFT to KEY_BACK pass
	 * through mapKey unchanged.
	 */
	public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_SELECT = -5;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_CLEAR = -8, KEY_BACK = -11;
	public static final int KEY_ZOOM = Canvas.KEY_POUND, KEY_HELP = Canvas.KEY_NUM0, KEY_TOOLS = Canvas.KEY_NUM1;

	/**
	 * Set by the constructor, so getInstance returns null until the Canvas is built.
	 */
	private static AppContext instance = null;

	public Caret caret = null;
	public CursorController cursor;
	public ScaledGraphics input;
	public MenuScreen menuHost;
	public EditorScreen editor = null;
	// the browser view and the rows it covers
	public TabScreen tabScreen = null;
	public int top, bottom;
	public int currentTab = -1;
	// the blank page shown where a view has no page
	public FrameSource blankPage = new FrameSource(0);

	private Tooltip toast;
	private Image buffer;
	/**
	 * Cached per kind 0 to 3, and dropped by sizeChanged so the size setting is read again.
	 */
	private Font[] fonts = new Font[4];
	private Vector screens = new Vector();
	private String progressText = null;
	private int progressValue;

	public AppContext()
	{
		instance = this;
		toast = new Tooltip();
		cursor = new CursorController();
		menuHost = new MenuScreen();
	}

	public static AppContext getInstance()
	{
		return instance;
	}

	public Font getFont(int kind)
	{
		// A kind outside 0 to 3 falls back to the plain font.
		if (kind < 0 || kind > 3)
			kind = 0;
		if (fonts[kind] == null)
		{
			int style = kind == 1 ? Font.STYLE_BOLD : kind == 2 ? Font.STYLE_ITALIC : kind == 3 ? Font.STYLE_UNDERLINED : Font.STYLE_PLAIN;
			fonts[kind] = Font.getFont(Font.FACE_SYSTEM, style, Util.largeFonts ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
		}
		return fonts[kind];
	}

	public int getScreenWidth()
	{
		return getWidth();
	}

	public int getScreenHeight()
	{
		return getHeight();
	}

	public Tooltip getToast()
	{
		return toast;
	}

	public TabScreen getScreen()
	{
		return tabScreen;
	}

	/**
	 * Makes the page buffer for the current screen size; the views draw their pages into it.
	 */
	public void initScreen()
	{
		// Clearing the text ends the progress screen, so paint draws the view from now on.
		progressText = null;
		// The zoom scale carries over to the new graphics; 16 on the first call, when none exists
		// yet.
		int scale = input == null ? 16 : input.scale;
		buffer = Image.createImage(getWidth(), getHeight());
		input = new ScaledGraphics(buffer.getGraphics());
		input.scale = scale;
	}

	/**
	 * A full-screen message with a progress bar, shown before the first view.
	 */
	public void showProgress(String text, int value, int mode)
	{
		progressText = text;
		progressValue = value;
		// serviceRepaints makes the message paint now, before the calling thread goes on with its
		// work.
		Util.repaint();
		serviceRepaints();
	}

	/**
	 * Shows a view. With remember the view on screen now is kept for goBack; keep adds it to the
	 * views already kept, otherwise it replaces them.
	 */
	public void showScreen(Caret next, boolean remember, boolean keep)
	{
		closeMenu();
		if (editor != null)
			setEditor(null);
		// The old view is deactivated before the new one is activated; showing the view already on
		// screen keeps nothing.
		Caret previous = caret;
		if (!keep)
			screens.removeAllElements();
		if (previous != null && previous != next)
		{
			previous.setActive(false);
			if (remember)
				screens.addElement(previous);
		}
		activate(next);
	}

	private void activate(Caret next)
	{
		caret = next;
		cursor.view = next;
		// Moves the buffer's origin by the view's scroll, so page coordinates land in the buffer.
		input.setPosition(-next.scrollX, -next.scrollY);
		next.setActive(true);
		next.repaint();
		Util.repaint();
	}

	/**
	 * Returns to the view shown before; with none kept, to the browser view.
	 */
	public void goBack()
	{
		// With no kept view this is the browser view.
		Caret previous = tabScreen;
		if (screens.size() > 0)
		{
			previous = (Caret) screens.lastElement();
			screens.removeElementAt(screens.size() - 1);
		}
		closeMenu();
		if (caret != null && caret != previous)
			caret.setActive(false);
		activate(previous);
	}

	public void resetNavigation()
	{
		screens.removeAllElements();
	}

	public void openTab(int index)
	{
		currentTab = index;
		tabScreen.activeTab = index;
		// the tab's own page, or an empty one while the tab has none
		if (!tabScreen.move(0))
			tabScreen.setDocument(new Document(tabScreen));
		// remember true, keep false: afterwards the history holds only the view just left.
		showScreen(tabScreen, true, false);
	}

	public void closeMenu()
	{
		menuHost.forwardCommand((byte) 2);
	}

	public void setEditor(EditorScreen screen)
	{
		editor = screen;
		Util.repaint();
	}

	/**
	 * Event 100 asks for the blank page where a view has no page to paint.
	 */
	public void postEvent(Object source, int event, int arg)
	{
		// Fills the current view's area of the buffer with white; other events are ignored.
		if (event == 100 && caret != null)
		{
			Graphics g = buffer.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, caret.getWidthPx(), caret.getHeightPx());
		}
	}

	/**
	 * Lays the views out again when the screen size changed since the last layout.
	 */
	public void refreshLayout()
	{
		// A null buffer means initScreen has not run, so there is nothing to lay out yet.
		if (buffer != null && (buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()))
			sizeChanged(getWidth(), getHeight());
	}

	public void updateView()
	{
		refreshLayout();
	}

	public void sizeChanged(int w, int h)
	{
		if (buffer == null)
			return;
		// The fonts are dropped before initScreen so every later getFont picks them again.
		fonts = new Font[4];
		initScreen();
		toast.invalidate((short) w, (short) h);
		menuHost.refreshMenu(w, h);
		// The browser view is resized even when another view is on screen; activate then reapplies
		// the scroll origin.
		if (tabScreen != null)
			tabScreen.setSize((short) w, (short) h);
		if (caret != null && caret != tabScreen)
			caret.setSize((short) w, (short) h);
		if (caret != null)
			activate(caret);
	}

	protected void paint(Graphics g)
	{
		if (caret == null || progressText != null)
		{
			paintProgress(g);
			return;
		}
		// Later layers paint over earlier ones: buffer, view, cursor, menu, editor, tooltip.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		Util.drawImageClipped(g, buffer, 0, 0, caret.getWidthPx(), caret.getHeightPx(), caret.screenX, caret.screenY);
		caret.paint(g);
		cursor.paint(g);
		if (menuHost.isMenuOpen())
			menuHost.paint(g);
		if (editor != null)
			editor.paint(g);
		toast.paint(g);
	}

	private void paintProgress(Graphics g)
	{
		int w = getWidth(), h = getHeight();
		g.setColor(0x2F657C);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(getFont(1));
		if (progressText != null)
			g.drawString(progressText, w / 2, h / 2 - getFont(1).getHeight(), Graphics.TOP | Graphics.HCENTER);
		g.drawRect(10, h / 2 + 4, w - 21, 6);
		// Example: width 240 at value 50 fills 110 of the 220 pixels; values above 100 show a full
		// bar.
		g.fillRect(10, h / 2 + 4, (w - 20) * Math.min(progressValue, 100) / 100, 7);
	}

	protected void keyPressed(int code)
	{
		handleKey(mapKey(code));
	}

	protected void keyRepeated(int code)
	{
		handleKey(mapKey(code));
	}

	protected void keyReleased(int code)
	{
		// Every release becomes -101, whatever the key, and only the page cursor gets it.
		handleKey(-101);
	}

	private int mapKey(int code)
	{
		// Printable ASCII and these codes are kept as they are, so digits and '#' never turn into
		// game actions.
		if ((code >= 32 && code < 128) || code == SOFT_LEFT || code == SOFT_RIGHT || code == KEY_CLEAR || code == KEY_BACK)
			return code;
		try
		{
			switch (getGameAction(code))
			{
			case UP:
				return KEY_UP;
			case DOWN:
				return KEY_DOWN;
			case LEFT:
				return KEY_LEFT;
			case RIGHT:
				return KEY_RIGHT;
			case FIRE:
				return KEY_SELECT;
			default:
				break;
			}
		}
		catch (Exception e)
		{ }
		return code;
	}

	/**
	 * Keys go to the tooltip's buttons, the editor or the open menu, then to the view; what the
	 * view leaves opens the main menu (left soft key) or moves the page cursor.
	 */
	public void handleKey(int key)
	{
		if (caret == null)
			return;
		if (key == -101)
		{
			cursor.handleKey(key);
			return;
		}
		if (toast.handleKey(key))
			return;
		if (editor != null)
		{
			// only the inline editor (mode 2) leaves keys to the page: an arrow closes it and moves
			// the focus on
			if (editor.handleKey(key) || editor != null && editor.mode != 2)
				return;
			// editor is tested again because handleKey may have closed it through setEditor(null).
			if (editor != null && (key == KEY_UP || key == KEY_DOWN))
				editor.forwardCommand((byte) 4);
		}
		else if (menuHost.isMenuOpen())
		{
			menuHost.handleKey(key);
			return;
		}
		// Kept so a new editor opened by the view's onKey can be told apart.
		EditorScreen open = editor;
		// a key that opened a control's editor is taken by it
		if (caret.onKey(key) || editor != open)
			return;
		// When openMenu returns false, the soft key falls through to the page cursor.
		if (key == SOFT_LEFT && menuHost.openMenu(false))
			return;
		if (key == KEY_TOOLS && menuHost.openMenu(true))
			return;
		if (key == KEY_HELP)
		{
			// a screen without key help shows nothing
			if (caret.getLabel().length() > 0)
				toast.show(caret.getLabel(), null, 4000, false, null);
		}
		else if (key == KEY_ZOOM && caret == tabScreen)
			zoom();
		else
			cursor.handleKey(key);
	}

	/**
	 * The next zoom level of the browser view, 4 (the page's width) back to 1. Zoomed out, the
	 * cursor is a box of what level 1 shows, and leaving zoom shows what the box covers.
	 */
	private void zoom()
	{
		// Cycles 1, 2, 3, 4, 1; for example level 4 gives 4 % 4 + 1 = 1.
		int level = input.zoomLevel % 4 + 1;
		Rect2 box = cursor.cursorBounds;
		if (level == 2)
			box.setBounds(caret.scrollX, caret.scrollY, 0, 0);
		// The zoom is set before the cursor is moved and scrolled, so both work in the new scale.
		input.setZoom(level);
		if (level > 1)
			cursor.moveTo(caret.getWidthPx(), caret.getHeightPx());
		short x = level == 1 ? box.x : caret.scrollX, y = level == 1 ? box.y : caret.scrollY;
		cursor.scrollTo(x, y, false);
		input.setPosition(-caret.scrollX, -caret.scrollY);
		caret.updateScrollBars();
		caret.repaint();
		Util.repaint();
	}
}
