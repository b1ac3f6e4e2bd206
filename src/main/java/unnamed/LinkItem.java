/*
 * Builds the list and form screens of the browser out of clickable rows that are laid out top to
 * bottom. LinkItem is one row. When clicked it either requests an http(s) URL or opens an internal
 * view chosen by a URL prefix. In folder mode it is instead a small gradient tag button that
 * slides up or down when toggled. NavigationScreen picks its content by its inherited type, and
 * initialize must run before buildItems so that the document, region, menu and header exist.
 * setActive(true) rebuilds the items and setActive(false) saves them. Tag buttons report back
 * through onTagToggled, which rebuilds the list under a new tag filter mask kept in the screen,
 * while the stored lists and settings live in Util statics.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import evdenix.EvdeNix;
import unnamed.Document.InputCallback;

/**
 * A clickable row or tag button inside a Document. The inherited count is reused: list rows built
 * by NavigationScreen hold the index of their entry in the backing vector, while folder buttons
 * and separators hold a tick value.
 */
public final class LinkItem extends CountedItem implements TimerCallback {

	/**
	 * Per-channel increment that paint adds to the colour on every line of a folder button. It
	 * stays -1 for ordinary links, which never read it.
	 */
	public int fadeStep = -1;
	public String url;

	/**
	 * Filled only by load, and only when the stream announces a positive length.
	 */
	private byte[]    pageData;
	private Image    icon;	
	/**
	 * Owning screen, set only for rows built by NavigationScreen. When present it gets the first
	 * say on focus changes and tag clicks.
	 */
	public NavigationScreen screen = null;
	/**
	 * True only for buttons made by the second constructor; paint, handleInput and focusGained all
	 * branch on it.
	 */
	public boolean folder = false;
	/**
	 * Whether a tag button is raised. Clicking toggles it, and buildItems and rebuildTagItems
	 * preset it from the relevant tag mask.
	 */
	public boolean expanded = false;
	/**
	 * Replaced on every toggle; timerCallback cancels and clears it once animTarget is reached.
	 */
	private Timer    animTimer;  // 20 ms
	/**
	 * Y coordinate where the slide stops: 10 pixels above the click-time Y when expanding, 10
	 * below when collapsing.
	 */
	private short    animTarget;
	/**
	 * Bit index into a tag mask. The value -1 marks a non-tag row, and getSelectedItem only
	 * returns rows whose value is -1.
	 */
	public byte tagIndex = -1;
	
	/**
	 * Ordinary row with a label, optional icon bytes and a target URL. key becomes count.
	 */
	public LinkItem (final Document doc, final int x, final int y, final int color, final int style, 
		final String label, final String url, final byte[] data, final int key) {
		            
		super(doc);		
		setup((short) x, (short) y, color, (short) style, label);
		this.url = url;
		this.count = key;
		// image
		Image img = null;
		// Icon data is decoded when given, otherwise the shared blank-page icon is used.
		if (data != null) img = Util.decodeImage(data, 0, data.length, -1);
		else img = EvdeNix.instance().getBlankPageIcon();
		// setIcon shifts X right by the icon width, so the icon ends up 5 pixels to the left of
		// the x passed in. For example, x 10 with a 16 px icon gives X 26 and an icon drawn at 5.
		if (img != null) setIcon(img);
		// items without a link can not be selected
		if (url == null) {
			// Removing the row from the document's controls and clearing 48 (bits 0x10 and 0x20)
			// keeps the cursor from stopping on a row that has nowhere to go. 0x20 is the bit that
			// clearItems, deleteItem and saveEntry later test.
			doc.removeControl(this);
			removeFlags(48);
		}
		// Both constructors set 0x800, and the screen code checks this bit before casting an
		// element to LinkItem.
		addFlags(2048);
	}

	/**
	 * Tag button or gradient bar with an explicit size. step is the per-line colour increment and
	 * tagIndex is the bit it controls.
	 */
	public LinkItem (final Document doc, final int color, final int step, final int x, final int y, 
		final int width, final int height, final String label, final int tagIndex) {

		super(doc);
		setup((short) x, (short) y, color, (short) 0, label);
		setX(x);
		setY(y);
		setHeight(height);
		setWidth(width);
		this.fadeStep = step;
		this.tagIndex = (byte) tagIndex;
		// A tick value, not a list index, so these buttons never collide with entry indices.
		this.count = Util.getTick();
		// The label doubles as url so that focusGained can show the tag name as a toast.
		this.url = label;
		folder = true;
		// With tagIndex -1 (header bar, tag editor swatches) the button is only decoration and is
		// made unselectable.
		if (this.tagIndex == -1) {
			doc.removeControl(this);
			removeFlags(48);
		}
		addFlags(2048);
	}

	/**
	 * Returns true for any hit inside the item's bounds and false otherwise. A folder button only
	 * toggles and animates. Any other row first lets the owning screen handle it, then resets
	 * navigation, closes the menu and dispatches on the URL prefix.
	 */
	final public boolean handleInput (int x, int y, final boolean click, final int tabIndex) {

		short iconY = getY();
		if ( Util.hitTest(getX(), iconY, getWidth(), getHeight(), x, y) ) {
			if (folder) {
				expanded = !expanded;
				// Example: at Y 100, expanding sets the target to 90. timerCallback moves 2 pixels
				// every 20 ms, so the slide takes five ticks.
				animTarget = (short) (expanded ? iconY - 10 : iconY + 10);
				// A running animation is cancelled first, so two quick clicks never leave two
				// timers moving the same button.
				if (animTimer != null) animTimer.cancel();
				animTimer = new Timer();
				animTimer.scheduleAtFixedRate( new TimerCallbackTask(this, 0), 0L, 20L);
				return true;
			}
			if (screen != null && screen.onTagToggled(this)) return true;
			final AppContext app = AppContext.getInstance();
			app.resetNavigation();
			app.closeMenu();
			// The current caret decides how the URL is routed. Its type selects feed handling and
			// the tags view mode, and its document is cleared once a request has been sent.
			final Caret parent = app.caret;
			// Only URLs that start with "http:" or "https:" are fetched over the network. Every
			// other scheme is a prefix that picks an internal view.
			if (url.indexOf("http:") == 0 || url.indexOf("https:") == 0) {
				final NetworkRequest req = new NetworkRequest((byte) 0);
				// The request carries the tab index the caller passed in.
				req.tabIndex = tabIndex;
				String _url = url;
				// feeds are opened through the feed service
				if (parent.type == 2) _url = "http://feeds.browser.example:8080/pcgi-bin/" + "feed.cgi?url=" + _url;
				req.sendUrl(_url);					
				parent.document.clear();
			} else {
				if (url.indexOf("bookmark:") == 0) {
					// The internal prefixes open a screen built by Util.createScreen or switch
					// tabs. An unknown prefix does nothing but still counts as handled.
					app.showScreen(Util.createScreen((byte) 1), true, false);
				} else if (url.indexOf("visited:") == 0) {
					app.showScreen(Util.createScreen((byte) 3), true, false);
				} else if (url.indexOf("history:") == 0) {
					app.openTab(0);
				} else if (url.indexOf("custom:") == 0) {
					// custom: rows return whatever the owning screen answers, and true when there
					// is no screen.
					if (screen != null) return screen.onTagToggled(this);
				} else if (url.indexOf("tags:") == 0) {
					// The third argument is true only when the current caret is the bookmark
					// editor (type 7).
					app.showScreen(Util.createScreen((byte) 10), true, parent.type == 7);
				}
			}
			return true;
		}
		return false;
	} // handleInput()

	
	/**
	 * Folder buttons show their tag name for two seconds and skip the inherited focus handling.
	 * Other rows use it.
	 */
	final public boolean focusGained() {

		// the owning screen may take the focus change over
		if (screen != null && screen.onItemAction(true, this)) return true;
		if (folder) {
			if (url != null && url.length() > 0) AppContext.getInstance().getToast().show(url, null, 2000, true, null);
			return true;					
		} else return super.focusGained(); 
	}

	
	/**
	 * The owning screen sees the focus loss first and may consume it.
	 */
	final public boolean focusLost () {

		// the owning screen may take the focus change over
		if (screen != null && screen.onItemAction(false, this)) return true;
		return super.focusLost();		
	}

	
	/**
	 * Fields must be read in the order they were written: the inherited state, then a UTF url,
	 * then an int length and that many bytes.
	 */
	final public void load (final DataInputStream in) throws EOFException, IOException {

		super.load(in);
		url = in.readUTF();
		int len = in.readInt();
		if (len > 0) {
			// len <= 0 leaves pageData unchanged.
			pageData = new byte[len];
			in.readFully(pageData);
		}
	}
	

	/**
	 * Folder buttons are painted as a vertical gradient over a white fill. Other rows draw the
	 * inherited text and then the icon to their left.
	 */
	final public void paint (final ScaledGraphics g) {

		final short iconX = getX();
		final short iconY = getY();
		short iconWidth = getWidth();
		final short height = getHeight();

		if (folder) {
			// vertical gradient from the item color, adding the step on every line
			int r = (color & 0xFF0000) >> 16;
			int gg = (color & 0x00FF00) >> 8;
			int b = color & 0x0000FF;
			final int targetR = (fadeStep & 0xFF0000) >> 16;
			final int targetG = (fadeStep & 0x00FF00) >> 8;
			final int targetB = fadeStep & 0x0000FF;

			g.setColor(0xFFFFFF);
			g.fillRect(iconX, iconY, iconWidth, height);
			g.setColorRgb(r, gg, b);
			for (int y = iconY; y < iconY + height; y++) {
				g.drawLine(iconX, y, iconX + iconWidth, y);
				r += targetR;
				gg += targetG;
				b += targetB;
				r = Math.max(0, Math.min(255, r));
				gg = Math.max(0, Math.min(255, gg));
				b = Math.max(0, Math.min(255, b));
				// Once the colour reaches white the remaining lines already match the white
				// fillRect, so drawing stops early.
				if (r == 255 && gg == 255 && b == 255) return;
				g.setColorRgb(r, gg, b);
			}
		} else {		
			super.paint(g);
			// The icon is centred vertically on the row and placed 5 pixels left of X.
			if (icon != null) g.drawImage(icon, iconX - icon.getWidth() - 5, iconY + (height / 2 - icon.getHeight() / 2), 0);
		}
	} // paint()

	
	/**
	 * Keeps the text clear of the icon by moving X by the difference in icon widths: an icon being
	 * added adds its width, one being removed subtracts it, and a swap applies both.
	 */
	final public void setIcon (final Image icon) {

		int newX = getX();
		if (this.icon != null && icon == null) newX -= this.icon.getWidth(); // sub
		else if (this.icon == null && icon != null) newX += icon.getWidth(); // add
		else if (this.icon != null && icon != null) newX = newX - this.icon.getWidth() + icon.getWidth();
		this.icon = icon;
		setX(newX);
	}


	/**
	 * Only link rows with a target get a focus outline; tag buttons and URL-less separators do
	 * not.
	 */
	public final boolean hasFocusOutline () {
		return folder == false && url != null;
	}


	// support for animations
	public final void timerCallback (final int id) {

		// Finishes when the button reaches its target in the current direction. The owning screen
		// is told so it can rebuild under the new tag mask; without a screen only the final area
		// is repainted.
		if ( expanded && getY() <= animTarget || !expanded && getY() >= animTarget ) {
			animTimer.cancel();
			animTimer = null;
			if (screen != null) {
				screen.onTagToggled(this);
				return;
			}
			// The clip starts 5 pixels above Y, taking in the strip just above the button.
			AppContext.getInstance().caret.paintClipped(getX(), getY() - 5, getWidth() + 2, getHeight());
			return;
		}
		if (!expanded) {
			// When collapsing, the repaint happens before the move so that the taller area the
			// button leaves is cleared. When expanding, the grown area is painted after the move.
			AppContext.getInstance().caret.paintClipped(getX(), getY() - 5, getWidth() + 2, getHeight());
		}
		// Y and height change by 2 in opposite directions, so the bottom edge stays put while the
		// top slides.
		setY(getY() + (expanded ? -2 : 2));
		setHeight(getHeight() + (expanded ? 2 : -2));
		if (expanded) {
			AppContext.getInstance().caret.paintClipped(getX(), getY(), getWidth() + 2, getHeight());
		}
	} // timerCallback()


	/**
	 * Drops the text, data, icon and URL references before the inherited release.
	 */
	public final void destroy () {
		text = null;
		pageData = null;
		icon = null;
		url = null;
		release();
	}



	/**
	 * A screen whose content and commands depend on its inherited type. It holds a header
	 * (background, title bar, clock, separator bar, image, title) followed by type-specific rows,
	 * all in itemList.
	 */
	public final static class NavigationScreen extends Caret implements TimerCallback, TabListener {

		/**
		 * Region holding every drawn element. The first child must be the background Rect and the
		 * second the title bar Rect, because finishLayout resizes them by position.
		 */
		public Region itemList;
		/**
		 * Last element of the header; clearItems releases everything after it and keeps the
		 * header.
		 */
		public Rect titleLabel = null;
		/**
		 * Set by edits to bookmarks, feeds or visited entries; setActive(false) calls saveChanges
		 * only when it is true.
		 */
		public boolean dirty = false;
		public Menu commandMenu;
		public String title;
		private Timer clockTimer;
		private String clockText;
		private Word clockLabel;
		/**
		 * Tag filter for the bookmark list. A bookmark is listed only if its own mask contains
		 * every bit set here, so 0 shows all of them.
		 */
		private int tagMask = 0;
		/**
		 * Running Y position while rows are added; it ends up as the document height.
		 */
		public short layoutY = 0;
		/**
		 * The bookmark being edited on the editor screen (type 7): the stored object when editing,
		 * or a fresh one for a new entry.
		 */
		private Bookmark editedEntry = null;
		private int entryIndex = -1;
		/**
		 * First input of a form. The save methods and tag-field scans walk forward from it with
		 * getNext, so they depend on the order in which buildItems adds fields.
		 */
		private InputCallback firstField = null;
		/**
		 * The "tags" row of the editor; rebuildTagItems inserts the tag buttons right after it.
		 */
		private LinkItem anchorItem;
		private AutoFillStore autoUrl;
		/**
		 * Permutation of indices into autoUrl.entries filled by Util.sortVisited. It is read front
		 * to back when ascending and back to front otherwise.
		 */
		private int[] displayOrder = null;
		public Image feedsIcon = null;
		private byte rowHeight;


		/**
		 * The clock label is created by buildHeader, so initialize must run before the first clock
		 * tick.
		 */
		public NavigationScreen (final short x, final short y, final short width, final short height, 
			final String title, final byte dialog) {
	
			super(x, y, width, height, dialog);
	
			this.title = title;
			clockTimer = new Timer();
			// The clock first ticks after 20 s, then every 10 s. It is cancelled in release and
			// when the screen is hidden.
			clockTimer.schedule( new TimerCallbackTask(this, 0), 20000L, 10000L);
			// Only the visited list (type 3) keeps the auto-fill store; buildItems case 3,
			// deleteAutoUrl and updateItemStates read it.
			if (type == 3) autoUrl = EvdeNix.instance().getAutoUrl();
		}


		/**
		 * 
		 * @param editing - -1 for a new entry, or the index of the edited bookmark.
		 */
		public NavigationScreen (final short x, final short y, final short width, final short height, 
				final String title, final int editing, final String name, final String url) {
	
			// Bookmark editor (type 7). editing is -1 for a new bookmark or the index into the
			// saved list.
			super(x, y, width, height, (byte) 7);
	
			this.title = title;
			clockTimer = new Timer();
			clockTimer.schedule( new TimerCallbackTask(this, 0), 20000L, 10000L);
			if (editing != -1) editedEntry = (Bookmark) Util.getItems(false).elementAt(editing);
			else editedEntry = new Bookmark((name == null) ? Util.strings[62] : name, 
				(url == null) ? "www." : url, 0, 0);
			this.entryIndex = editing;
		}


		/**
		 * Rebuilds the menu bar, a new Document and Region, the command menu and the header.
		 * Callers run it before buildItems, because a rebuild starts from an empty tree.
		 */
		public final void initialize () {

			// Rows are the font height plus 4, with a minimum of 20: a 14 px font gives 20 and a
			// 22 px font gives 26.
			rowHeight = (byte) Math.max( AppContext.getInstance().getFont(0).getHeight() + 4, 20);
			leftKey.enabled = rightKey.enabled = false;
			menuBar = new MenuBar(); 
			menuBar.setCommands(Util.strings[0], (byte) -127, "", (byte) -127, 
				Util.strings[12], (byte) 98);
			menuBar.owner = this;
			menuBar.setVisible(true);
			document = new Document(this);
			itemList = new Region(0, 0, width, height);
			document.add(itemList);
			buildMenu();
			buildHeader(title);
		}


		/**
		 * Cancels the clock timer and drops references before the inherited release; it expects
		 * clockTimer still to be non-null.
		 */
		public final void release () {
			itemList = null;
			titleLabel = null;
			title = null;
			clockText = null;
			clockTimer.cancel();
			clockTimer = null;
			itemList = null;
			clockLabel = null;
			editedEntry = null;
			firstField = null;
			anchorItem = null;
			autoUrl = null;
			displayOrder = null;
			feedsIcon = null;
			super.release();
		}


		/**
		 * Command 98 goes back, 97 saves, 96 saves the account and 99 shows the current screen;
		 * forwardCommand handles them. MenuItem ids are delivered to onSignal. Types 5, 6 and 7
		 * get an empty command menu and rely on soft-key commands only.
		 */
		private void buildMenu () {
			
			final MenuScreen controller = AppContext.getInstance().menuHost;
			Menu m;
			MenuItem sort;
			switch (type) {
			case 0:
				menuBar.setCommands(Util.strings[0], (byte) -127, "", (byte) -127, Util.strings[2], (byte) 99);
			return;

			case 1:
				commandMenu = new Menu(controller, null);				
				commandMenu.addItem( new MenuItem(Util.strings[23], controller, commandMenu, 0) );
				commandMenu.addItem( new MenuItem(Util.strings[24], controller, commandMenu, 1) );
				commandMenu.addItem( new MenuItem(Util.strings[25], controller, commandMenu, 2) );

				// The sort entry opens a submenu whose ids 30 and 31 move the selected bookmark up
				// or down in onSignal.
				sort = new MenuItem(Util.strings[26], controller, commandMenu, 3); 
				commandMenu.addItem(sort);
				m = new Menu(controller, sort);
				m.addItem ( new MenuItem(Util.strings[27], controller, m, 30) );
				m.addItem ( new MenuItem(Util.strings[28], controller, m, 31) );
				sort.popup = m;
	
				commandMenu.addItem( new MenuItem(Util.strings[29], controller, commandMenu, 4) );
			return;
	
			case 2:
				commandMenu = new Menu(controller, null);				
				commandMenu.addItem( new MenuItem(Util.strings[31], controller, commandMenu, 0) );
				commandMenu.addItem( new MenuItem(Util.strings[32], controller, commandMenu, 4) );
			return;

			case 3:
				commandMenu = new Menu(controller, null);				
				// Submenu ids 12, 11 and 10 are turned by onSignal into the 4, 5 and 6 keys, which
				// choose sort modes 12, 11 and 10.
				sort = new MenuItem(Util.strings[33], controller, commandMenu, 0);
				commandMenu.addItem(sort);
				m = new Menu(controller, sort);
				m.addItem ( new MenuItem(Util.strings[34], controller, m, 12) );
				m.addItem ( new MenuItem(Util.strings[35], controller, m, 11) );
				m.addItem ( new MenuItem(Util.strings[36], controller, m, 10) );
				sort.popup = m;
	
				commandMenu.addItem( new MenuItem(Util.strings[24], controller, commandMenu, 1) );
			return;

			case 5:
				commandMenu = new Menu(null, null);
				menuBar.setCommands(Util.strings[1], (byte) 98, "", (byte) -127, 
					Util.strings[30], (byte) 97);
			return;

			case 6:
				commandMenu = new Menu(null, null);
				menuBar.setCommands(Util.strings[1], (byte) 98, "", (byte) -127, 
					Util.strings[29], (byte) 96);
			return;

			case 7:
				commandMenu = new Menu(null, null);
				menuBar.setCommands(Util.strings[1], (byte) 98, "", (byte) -127, 
					Util.strings[30], (byte) 97);
			return;

			case 9:
				commandMenu = new Menu(controller, null);
				commandMenu.addItem( new MenuItem(Util.strings[21], controller, commandMenu, 10) );
				commandMenu.addItem( new MenuItem(Util.strings[22], controller, commandMenu, 11) );
			return;

			case 10:
				commandMenu = new Menu(controller, null);
				commandMenu.addItem( new MenuItem(Util.strings[139], controller, commandMenu, 0) );
				commandMenu.addItem( new MenuItem(Util.strings[138], controller, commandMenu, 1) );
				commandMenu.addItem( new MenuItem(Util.strings[1], controller, commandMenu, 2) );
				menuBar.setCommands(Util.strings[0], (byte) -127, "", (byte) -127, 
					Util.strings[30], (byte) 97);
			break;

			default:
			break;
		} // switch			
	} // buildMenu()


	/**
	 * Adds the header elements in a fixed order and leaves layoutY just below the header.
	 * finishLayout and clearItems rely on that order.
	 */
	private void buildHeader (final String title) {

		layoutY = 0;
		final short width = this.width;
		final short height = this.height;
		final Font font = AppContext.getInstance().getFont(0);
		int labelTop = 4;
		// When the font's descent exceeds a third of its height, the labels are moved down.
		// Example: height 18 with baseline 11 gives a descent of 7, which exceeds 6, so labelTop
		// is 7/2+2 = 5; baseline 14 keeps the default of 4.
		if (font.getHeight() - font.getBaselinePosition() > (font.getHeight() / 3)) {
			labelTop = (font.getHeight() - font.getBaselinePosition()) / 2 + 2;
		}
		itemList.add( new Rect(0xFDFDFD, 0, 0, width, height));
		itemList.add( new Rect(0x2F657C, 0, 0, width, rowHeight));		
		// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 16 are
		// HH:mm.
		clockText = new Date().toString();
		clockText = clockText.substring(11, 16);
		clockLabel = new Word(width / 2 - font.stringWidth(clockText) / 2, labelTop, 
			font.stringWidth(clockText), 0x00FFFFFF, 0, clockText);		
		itemList.add(clockLabel);
		short y = (short) rowHeight;
		// A 3 pixel gradient bar under the title bar. Its tagIndex -1 makes it unselectable.
		itemList.add( new LinkItem(document, 0x111111, 0x444444, 0, y, width, 3, null, -1) );
		Image icon = null;		
		try {icon = Image.createImage("/evdenix/res/dorsalfin_icon.png");} catch (final Exception e) {}		
		itemList.add( new ImageItem(document, (short) (width - icon.getWidth()), (short) 0, icon));
		y += 3;
		titleLabel = new Word(5, (short) labelTop, font.stringWidth(title), 
			0x00FFFFFF, 1, title);
		itemList.add(titleLabel);
		y += rowHeight;
		// The header takes two rows plus the 3 pixel bar; with rowHeight 20, layoutY becomes 43.
		layoutY = y;
	} // buildHeader()

	
	/**
	 * Clears the old rows through prepareItems, adds the rows for the current type, and finishes
	 * with finishLayout. Only the empty visited list calls finishLayout early and returns.
	 */
	private void buildItems () {

		prepareItems();
		final short width = this.width;
		final short height = this.height;
		switch (type) {

		case 0: {
			final Font font = AppContext.getInstance().getFont(1);
			final int baseLine = font.getBaselinePosition();
			// The input's top is set one baseline above layoutY. It is prefilled with the selected
			// profile's label and URL.
			itemList.add( new InputCallback(document, 20, layoutY - baseLine, width - 40, rowHeight, (byte) 13, 
				Util.labels[Util.selectedProfile] + " " + Util.strings[20], Util.profileUrls[Util.selectedProfile]) );
			layoutY += rowHeight + 5;

			String label = Util.strings[9];
			Image icon = null;
			try {icon = Image.createImage("/evdenix/res/separator_icon.png");} catch (final Exception e) {}
			// Separator row that opens the bookmark list through the "bookmark:" prefix.
			LinkItem link = new LinkItem(document, 10, layoutY + 2, 0, 1, label, "bookmark:", null, Util.getTick());
			link.setIcon(icon);
			itemList.add(link);
			layoutY += rowHeight + 4;
			
			final Vector vc = EvdeNix.instance().getTopBookmarks();	
			// At most five top bookmarks are listed.
			for (int i = 0; i < vc.size() && i < 5; i++) {
				final Bookmark bookmark = (Bookmark) vc.elementAt(i);
				itemList.add( new LinkItem(document, 20, layoutY, 0x800000, 0, 
					bookmark.label, bookmark.url, Util.getFeedIcon(bookmark.iconIndex), Util.getTick()) );
				layoutY += rowHeight;
			}

			label = Util.strings[75];
			link = new LinkItem(document, 10, layoutY + 2, 0, 1, label, "visited:", null, Util.getTick());
			link.setIcon(icon);
			itemList.add(link);
			layoutY += rowHeight + 4;

			final TabScreen ts = AppContext.getInstance().getScreen();
			// Counts the items of both tabs; the history row only appears when there is at least
			// one.
			int n = ts.tabs[0].items.size() + ts.tabs[1].items.size();
			if (n > 0) {
				label = AppContext.getInstance().currentTab == -1 ? Util.strings[142] 
					: Util.strings[5];
				label = "[" + label + ": " + n + " " + Util.strings[143] + "]";
				link = new LinkItem(document, 20, layoutY, 128, 1, label, "history:", null, Util.getTick());
				link.setIcon(null);
				itemList.add(link);
				layoutY += rowHeight;
			}
						
			final AutoFillStore autoUrl = EvdeNix.instance().getAutoUrl();
			// Room for the rows left on screen plus one, with a minimum of 3. Example: height 320,
			// layoutY 200 and rowHeight 20 give 6+1 = 7.
			n = (byte) Math.max((height - layoutY) / rowHeight + 1, 3);  // space for three rows, at least
			if (autoUrl.entries.size() > 0) {
				n = Math.min(n, autoUrl.entries.size());  // limit
				displayOrder = new int[autoUrl.entries.size()];				
				Util.sortVisited(displayOrder);				
				for (int i = 0; i < n; i++) {
					// The same index arithmetic lists the entries in either direction of the
					// current sort.
					final AutoFillEntry entry = (AutoFillEntry) autoUrl.entries.elementAt(displayOrder[Util.ascending ? i : displayOrder.length - i - 1]);
					itemList.add( new LinkItem(document, 20, layoutY, 0x800000, 0, 
						entry.label, "http://" + entry.getDomain(), Util.getFeedIcon(entry.key), Util.getTick()) );
					layoutY += rowHeight;
				}
			}
			
			// override layoutY to fit the content
			if (n == 3 && (layoutY - rowHeight) > height) layoutY -= rowHeight / 2;			
			else layoutY -= rowHeight;

			// The start page does not keep the ordering, because deleteAutoUrl only runs on the
			// visited list.
			displayOrder = null;
		break;
		}
		
		case 1:
		case 2: {
			final Font font = AppContext.getInstance().getFont(0);
			// The argument is true for the feed list (type 2) and false for the bookmark list
			// (type 1).
			final Vector v = Util.getItems(type == 2);

			// An empty list shows a message, and finishLayout still runs after the switch.
			if (v.size() == 0) {
				itemList.add( new Word(10, layoutY, 0, 0, Util.strings[74]));
				layoutY += rowHeight;
				break;
			}
			final String folderTitle = Util.strings[60] + ": ";
			final int titleWidth = font.stringWidth(folderTitle);
			// Tag buttons are half the font height tall and a quarter wide: a 16 px font gives 8
			// by 4 pixels, spaced 8 pixels apart.
			final int bh = font.getHeight() / 2;
			final int bw = bh / 2;
			if (type == 1) {
				final LinkItem folderButton = new LinkItem(document, 10, layoutY, 
						128, 0, folderTitle, "tags:", null, Util.getTick());
				// Setting tagIndex away from -1 stops getSelectedItem from returning this header
				// row, so delete, move and edit ignore it.
				folderButton.tagIndex = 1;
				folderButton.setIcon(null);
				itemList.add(folderButton);
				int count = 0;
				for (int i = 0; i < Util.tagNames.length; i++) {
					final String name = Util.tagNames[i];
					if (name.length() > 0) {
						// Positions use the running count, not i, so unused tag slots leave no
						// gaps between buttons.
						final LinkItem tagButton = new LinkItem(document, Util.tagColors[i], Util.tagColorSteps[i], 
							10 + titleWidth + count * 2 * bw + 5, layoutY - font.getBaselinePosition() + font.getHeight() / 2 - bh / 2, bw, bh, name, i);
						tagButton.screen = this;
						// Tags already in the filter start raised, matching the state the slide
						// animation would leave: 10 pixels higher and 10 taller.
						if ((tagMask >> i & 1) == 1) {
							tagButton.expanded = true;
							tagButton.setY(tagButton.getY() - 10);
							tagButton.setHeight(tagButton.getHeight() + 10);
						}
						itemList.add(tagButton);
						count++;
					}
				}
				itemList.add( new Rect(0x111111, 0, layoutY + 10, width, 2));
				layoutY += rowHeight + 10;
			}
				
			for (int i = 0; i < v.size(); i++) {
				final Bookmark bookmark = (Bookmark) v.elementAt(i);
				// Listed only if the bookmark has every tag in the filter.
				if ((bookmark.tagMask & tagMask) == tagMask) {
					// Each of the bookmark's tags reserves 12 pixels, and 35 more are kept for
					// margins and the icon.
					final String title = Util.truncate(bookmark.label, font, (short) (width - bookmark.getTagCount() * 12 - 35));
					// count is the bookmark's index in v; deleteItem, moveItem and openEntry use
					// it as a vector index.
					final LinkItem link = new LinkItem(document, 10, layoutY, 0x800000, 16, title, bookmark.url, Util.getFeedIcon(bookmark.iconIndex), i);
					// Tag buttons start 10 pixels after the end of the row's text.
					final int x = link.getX() + link.getWidth() + 10;
					itemList.add(link);
					link.screen = this;
					if (type == 1) {
						int tagCount = 0;
						for (int k = 0; k < Util.tagNames.length && bookmark.tagMask != 0; k++) {
							if ((bookmark.tagMask >> k & 1) == 1) {
								final LinkItem tagButton = new LinkItem(document, Util.tagColors[k], Util.tagColorSteps[k],
									x + tagCount * 2 * bw, layoutY - font.getBaselinePosition() + font.getHeight() / 2 - bh / 2, bw, bh, Util.tagNames[k], k);
								tagButton.screen = this;
								if ((tagMask >> k & 1) == 1) {
									tagButton.expanded = true;
									tagButton.setY(tagButton.getY() - 10);
									tagButton.setHeight(tagButton.getHeight() + 10);
								}
								itemList.add(tagButton);
								tagCount++;
							}
						}
					} else link.setIcon(feedsIcon);
					layoutY += rowHeight;						
				}
			}
		break;
		}
		
		case 3: {
			displayOrder = null;
			// displayOrder stays null only when the store is empty, which selects the "nothing
			// visited" message.
			if (autoUrl.entries.size() > 0) {
				displayOrder = new int[autoUrl.entries.size()];				
				Util.sortVisited(displayOrder);				
			}
			if (displayOrder == null) {
				itemList.add( new Word(30, 55, 0, 16, Util.strings[77]));
				finishLayout();
				return;
			}
			
			// locate today
			final Date today = new Date();	
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(today);
			final long now = today.getTime();
			final Calendar tempCalendar = Calendar.getInstance();

			final byte sortMode = Util.sortMode;
			// The start value lies outside the 0..7 day gaps, so the first entry always opens a
			// group in either direction.
			byte groupValue = (byte) (Util.ascending ? 8 : -1);
			// Without day grouping, the first row is simply pushed down by rowHeight-3.
			layoutY += (sortMode == 12) ? 0 : rowHeight - 3;
			for (int iterator = 0; iterator < autoUrl.entries.size(); iterator++) {

				final int idx = displayOrder[Util.ascending ? iterator : displayOrder.length - iterator - 1];
				final AutoFillEntry entry = (AutoFillEntry) autoUrl.entries.elementAt(idx);

				// group the entries by day
				if (sortMode == 12) {
					final Font font = AppContext.getInstance().getFont(1);
					String folderTitle = null;
					final long dt = now - entry.lastUsed;
					tempCalendar.setTime(new Date(entry.lastUsed));
					final int itemDay = tempCalendar.get(Calendar.DAY_OF_WEEK);
					final int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
					int dayGap;
					// Entries less than 24 hours old that fall on the same weekday count as today.
					// Otherwise dayGap is the number of weekdays back, using Calendar's 1..7
					// DAY_OF_WEEK wrapping from Saturday to Sunday. Anything older or unmatched
					// falls into 7.
					if (dt >= 86400000L || itemDay != currentDay) {
						dayGap = 7;
						for (int n = 1; n < 7; n++) {
							// Example: an entry from a Friday (6) seen on a Sunday (1) within
							// three days gives n = 2, because (6+2-1)%7+1 = 1.
							if (dt < (n + 1) * 86400000 && (itemDay + n - 1) % 7 + 1 == currentDay) {
								dayGap = n;
								break;
							}
						}
					} else dayGap = 0; // today
					// A group header is emitted only when the entry's day gap moves past the
					// current group in the sort direction. Newest-first needs a larger gap and
					// oldest-first a smaller one, so each group gets exactly one header.
					if (dayGap == 0 && (!Util.ascending && groupValue == -1 || Util.ascending && groupValue > 0)) {
						folderTitle = Util.strings[78];
						groupValue = 0; 
					} else if (dayGap == 1 && (!Util.ascending && groupValue < 1 || Util.ascending && groupValue > 1)) { // yesterday
						// Groups after the first get an extra third of a row above their header.
						layoutY += groupValue != -1 && groupValue != 8 ? rowHeight / 3 : 0;
						folderTitle = Util.strings[79]; 
						groupValue = 1; 
					} else if (dayGap > 1 && (!Util.ascending && groupValue < dayGap || Util.ascending && groupValue > dayGap)) {
						layoutY += groupValue != -1 && groupValue != 8 ? rowHeight / 3 : 0;
						// A gap of 7 uses the catch-all label; other gaps show the number followed
						// by a suffix string.
						folderTitle = dayGap == 7 ? Util.strings[80] : dayGap + Util.strings[81];
						groupValue = (byte) dayGap;						
					}
					if (folderTitle != null) {
						Image icon = null;
						try {icon = Image.createImage("/evdenix/res/separator_icon.png");} catch (final Exception e) {}
						final LinkItem folderButton = new LinkItem(document, 10, layoutY, 
								0, 1, folderTitle, null, null, Util.getTick());
						folderButton.setIcon(icon);
						itemList.add(folderButton);
						layoutY += rowHeight + 3;
					}					
				}
				final LinkItem link = new LinkItem(document, 20, layoutY, 0x800000, 16, 
						getLabelFor(entry),	"http://" + entry.getDomain(), Util.getFeedIcon(entry.key), idx);
				itemList.add(link);
				layoutY += rowHeight;				
			} // for
			// A toast names the active sort mode: 10, 11 or the default.
			final String msg = (sortMode == 10) ? 
				Util.strings[36] : ((sortMode == 11) ? 
					Util.strings[83] : Util.strings[82]);
			app.getToast().show(msg, null, 2000, true, null);
		break;
		}
		
		// Each checkbox is followed by its Word label, and saveChanges moves two elements at a
		// time, so this order must stay in step with it.
		case 5: {
			firstField = new InputCallback(document, 10, layoutY, 12, 12, (byte) 3, Util.loadImages ? "1" : "0", "");
			itemList.add(firstField);
			itemList.add( new Word(30, layoutY + 10, 0, 0, Util.strings[37]));
			layoutY += rowHeight;

			// The box reads "Remember typed text": checked means forgetTypedText is false.
			itemList.add( new InputCallback(document, 10, layoutY, 12, 12, (byte) 3, Util.forgetTypedText ? "0" : "1", ""));
			itemList.add( new Word(30, layoutY + 10, 0, 0, Util.strings[38]));
			layoutY += rowHeight;

			itemList.add( new InputCallback(document, 10, layoutY, 12, 12, (byte) 3, Util.largeFonts ? "1" : "0", ""));
			itemList.add( new Word(30, layoutY + 10, 0, 0, Util.strings[39]));
			layoutY += rowHeight;

			itemList.add( new InputCallback(document, 10, layoutY, 12, 12, (byte) 3, Util.smoothScrolling ? "1" : "0", ""));
			itemList.add( new Word(30, layoutY + 10, 0, 0, Util.strings[40]));
			layoutY += rowHeight;

			itemList.add( new InputCallback(document, 10, layoutY, 12, 12, (byte) 3, Util.snapToLinks ? "1" : "0", ""));
			itemList.add( new Word(30, layoutY + 10, 0, 0, Util.strings[41]));
			layoutY += rowHeight;

			itemList.add( new InputCallback(document, 10, layoutY, 12, 12, (byte) 3, Util.linksInOtherTab ? "1" : "0", ""));
			itemList.add( new Word(30, layoutY + 10, 0, 0, Util.strings[147]));
			layoutY += rowHeight;

			itemList.add( new InputCallback(document, 10, layoutY, 12, 12, (byte) 3, Util.rememberVisited ? "1" : "0", ""));
			itemList.add( new Word(30, layoutY + 10, 0, 0, Util.strings[76]));
			layoutY += rowHeight + 5;

			final Font font = AppContext.getInstance().getFont(0);
			// The width of a fixed sample string sizes the profile choice button.
			int n = font.stringWidth("Google");
			final InputCallback choicesButton = new InputCallback(document, 10, layoutY, n + rowHeight + 10, rowHeight, Util.labels);
			itemList.add(choicesButton);
			choicesButton.setOptionIndex(Util.selectedProfile);
			itemList.add( new Word(n + rowHeight + 30, layoutY, font.stringWidth(Util.strings[42]), 0, 0, Util.strings[42]));
			layoutY += 2 * rowHeight;			

			n = font.stringWidth(Util.strings[43]);
			itemList.add( new InputCallback(document, 10, layoutY, n + 10, rowHeight,
					(byte) 14, Util.strings[43], "action:clear_private"));
			layoutY += rowHeight;
		break;
		}

		case 6: {
			// Name, password and the checkbox follow each other with no element between them;
			// saveAccount reads them as firstField, next and next-next.
			firstField = new InputCallback(document, 10, layoutY, (short) (width - 20), rowHeight, (byte) 0, Util.accountName, null);
			itemList.add(firstField);
			layoutY += 10 + rowHeight;
			itemList.add( new InputCallback(document, 10, layoutY, (short) (width - 20), rowHeight, (byte) 1, Util.accountPassword, null));
			layoutY += 10 + rowHeight;
			itemList.add( new InputCallback(document, 10, layoutY, 10, 10, (byte) 3, "1", ""));
			itemList.add( new Word(30, (short) (layoutY + 10), 0, 0, Util.strings[66]));
			layoutY += 10 + rowHeight;
			itemList.add( new Word(10, layoutY, 0, 1, Util.strings[67]));
			layoutY += rowHeight;
			// count -1 keeps the sign-up link away from any list index.
			final LinkItem link = new LinkItem(document, 10, layoutY, 0x800000, 1, Util.strings[68], "http://www.browser.example/app/create", null, -1);
			link.setIcon(null);
			itemList.add(link);
			layoutY += rowHeight;
			itemList.add( new Word(10, layoutY, 0, 1, Util.strings[69] + " www.browser.example"));
			layoutY += rowHeight;
		break;
		}

		case 7: {
			firstField = new InputCallback(document, 10, layoutY, (short) (width - 20), rowHeight, (byte) 0, editedEntry.label, null);
			// Both fields use this screen as validator, so validateField checks them.
			firstField.validator = this;
			itemList.add(firstField);
			layoutY += 10 + rowHeight;
			final InputCallback urlField = new InputCallback(document, 10, layoutY, (short) (width - 20), rowHeight, (byte) 15, editedEntry.url, null);
			urlField.validator = this;
			itemList.add(urlField);
			layoutY += 10 + 2 * rowHeight;
			final String folderTitle = Util.strings[60] + ": ";
			// The "tags" row keeps tagIndex -1 and a non-null URL, so it stays selectable;
			// rebuildTagItems puts the tag buttons after it.
			anchorItem = new LinkItem(document, 10, layoutY, 128, 0, folderTitle, "tags:", null, -1);
			anchorItem.setIcon(null);
			itemList.add(anchorItem);
			layoutY += rowHeight;
			rebuildTagItems();
		break;
		}

		case 9: {
			final Font font = AppContext.getInstance().getFont(1);
			final Vector txtLines = Util.wrapText(buildDebugInfo(), font, 
				(short) (width - 20), true);
			for (int i = 0; i < txtLines.size(); i++) {
				String txt = (String) txtLines.elementAt(i);
				// Each wrapped line is split at its first colon: the prefix is drawn in a second
				// style and the rest is placed after it. For example, "Size: 12 KBytes" shows
				// "Size:" styled.
				final int n1 = txt.indexOf(":");
				int x = 0;
				if (n1 > -1) {
					x = font.stringWidth(txt.substring(0, n1 + 1));
					itemList.add( new Word(10, layoutY, 128, 1, txt.substring(0, n1 + 1)));
					txt = txt.substring(n1 + 1);
				}
				itemList.add( new Word(10 + x, layoutY, 0, 0, txt));
				layoutY += rowHeight;
			}		
		break;
		}

		case 10: {
			final short tw = (short) (width - 40 - rowHeight);
			for (int i = 0; i < Util.tagNames.length; i++) {
				// Each tag row is a colour swatch, a name field and a checkbox. onSignal reaches
				// the name from a checkbox with getPrevious.
				itemList.add( new LinkItem(document, Util.tagColors[i], Util.tagColorSteps[i], 10, layoutY + rowHeight / 4, rowHeight / 4, rowHeight / 2, null, -1) );
				// form fields
				final InputCallback textInput = new InputCallback(document, 30, layoutY, tw, rowHeight, (byte) 0, Util.tagNames[i], null);
				textInput.validator = this;
				itemList.add(textInput);
				// The first name field becomes firstField, where saveChanges and
				// getSelectedTagFields start walking.
				if (firstField == null) firstField = textInput;
				// add a checkbox
				itemList.add( new InputCallback(document, width - 10 - rowHeight / 2, layoutY + rowHeight / 4, rowHeight / 2, rowHeight / 2, (byte) 3, "0", ""));
				layoutY += 10 + rowHeight;
			}
		break;
		}
		
		default:
		break;
		} // switch (type)
	
		finishLayout();
	} // buildItems()

	

	/**
	 * Persists the screen's edits by type: the bookmark and feed lists, the settings form, the
	 * edited bookmark, or the renamed tags.
	 */
	private void saveChanges () {

		switch (type) {

		case 1:
		case 2:
			// -- bookmarks
			Util.saveItems(type == 2);
		return;
		
		case 5: {
			// -- settings
			final boolean oldLargeFonts = Util.largeFonts;
			InputCallback field = firstField;
			// Fields are read in the order buildItems case 5 added them, stepping over each Word
			// label.
			Util.loadImages = field.value == "1";
			field = (InputCallback) field.getNext().getNext();
			Util.forgetTypedText = field.value != "1";
			field = (InputCallback) field.getNext().getNext();
			Util.largeFonts = field.value == "1";
			field = (InputCallback) field.getNext().getNext();
			Util.smoothScrolling = field.value == "1";
			field = (InputCallback) field.getNext().getNext();
			Util.snapToLinks = field.value == "1";
			field = (InputCallback) field.getNext().getNext();
			Util.linksInOtherTab = field.value == "1";
			field = (InputCallback) field.getNext().getNext();
			Util.rememberVisited = field.value == "1";
			field = (InputCallback) field.getNext().getNext();
			// After the last checkbox and its label comes the profile choice button, whose option
			// index is stored.
			Util.selectedProfile = (byte) field.optionIndex;			
			Util.saveSettings();
			final AppContext context = AppContext.getInstance();
			context.getToast().show(Util.strings[84], null, 1000, true, this);
			// Changing the font size triggers a size change so that every screen lays itself out
			// again.
			if (oldLargeFonts != Util.largeFonts) context.sizeChanged(context.getWidth(), context.getHeight());
		return;
		}
		
		case 7:
			saveEntry(true);
		return;

		case 10: { // add & edit tags

			int count = 0;
			int mask = 0;
			final String[] temp = new String[Util.tagColors.length];
			// New names are collected in row order. A bit is set in mask only for a non-empty
			// name, and at most tagNames.length fields are read.
			for (Element field = firstField; field != null && count < Util.tagNames.length; field = field.getNext()) {
				if ((field.getFlags() & 0x40) == 64 && ((InputCallback) field).kind == 0) {
					final String tag = ((InputCallback) field).value;
					if (tag.length() > 0) mask |= (1 << count);
					temp[count++] = tag;
				}
			}

			// regenerate tag indexes for existing bookmarks
			final int[] tempIndexes = new int[Util.tagNames.length];
			// Maps each old tag index to the index its name has now, or -1 to drop it. Example:
			// old [A,B] and new [B,A] give [1,0], so a bookmark mask of 0b01 becomes 0b10.
			for (int i = 0; i < Util.tagNames.length; i++) {
				tempIndexes[i] = -1;  // request delete
				for (int k = 0; k < temp.length; k++) {
					if (Util.tagNames[i] == temp[k] && temp[k].length() > 0) { // reuse
						tempIndexes[i] = k;
						break;
					}
				}
			}

			final Vector bookmarks = Util.getItems(false);
			boolean changed = false;
			final int n = bookmarks.size();
			for (int i = 0; i < n; i++) {
				final Bookmark bookmark = (Bookmark) bookmarks.elementAt(i);
				// Untagged bookmarks are left alone; only changed masks cause a save.
				if (bookmark.tagMask != 0) {
					int value = 0;
					for (int k = 0; k < Util.tagNames.length; k++) {
						int index;
						if ((bookmark.tagMask >> k & 1) == 1 && (index = tempIndexes[k]) != -1) value |= (1 << index);
					}
					if (bookmark.tagMask != value) {
						changed = true;
						bookmark.tagMask = value;
						bookmarks.setElementAt(bookmark, i);
					}
				}
			}
			if (changed) Util.saveItems(false);

			// The names are replaced only after remapping, because the remap compares the old
			// names against temp.
			Util.tagMaskSaved = mask;
			Util.tagNames = null;
			Util.tagNames = temp;
			AppContext.getInstance().goBack();
		break;
		}
	
		default:
		break;
		} // switch (type)
	} // saveChanges()


	/**
	 * Empties the list below the header, then adds the type's leading rows: the feed list gets a
	 * section of feeds from the current page, and the editor loads the bookmark's stored tags.
	 */
	private void prepareItems () {

		clearItems();
		switch (type) {

		case 2: {
			try {
				if (feedsIcon == null) feedsIcon = Image.createImage("/evdenix/res/feeds_icon.png");
			} catch (final Exception e) {}
			final Font font = AppContext.getInstance().getFont(1);
			final short width = this.width;
			final TabScreen ts = AppContext.getInstance().getScreen();
			final String title = Util.truncate(ts.document.title, font, 
				(short) (width - font.stringWidth(Util.strings[85]) - 40));
			String label = Util.strings[85] + (title.length() > 0 ? " " + title : "");
			Image icon = null;
			try {icon = Image.createImage("/evdenix/res/separator_icon.png");} catch (final Exception e) {}
			LinkItem link = new LinkItem(document, 10, layoutY + 2, 0, 1, label, null, null, Util.getTick());
			link.setIcon(icon);
			itemList.add(link);
			layoutY += rowHeight + 4;
			// New feed rows get counts starting at the saved list's size, which lets isNewItem and
			// onSignal tell them from saved feeds.
			final int offset = Util.getItems(true).size();
			final FeedList feeds = ts.document.feeds;
			final String feedService = "http://feeds.browser.example:8080/pcgi-bin/feed.cgi?url=";
			if (feeds != null) {
				// feeds found on the current page
				for (int i = 0; i < feeds.getCount(); i++) {
					final Bookmark feed = feeds.getItem(i);
					// Feeds already saved are not offered again.
					if (!hasUrl(feed.url)) {
						link = new LinkItem(document, 10, layoutY, 0, 0, feed.label, feed.url, Util.getFeedIcon(feed.iconIndex), offset + i);
						link.setIcon(feedsIcon);
						itemList.add(link);
						layoutY += rowHeight;
					}
				}
			} else if (ts.document.url != null && ts.document.url.startsWith(feedService)) {
				// the current page is a feed itself
				final String url = ts.document.url.substring(feedService.length());
				if (!hasUrl(url)) {
					link = new LinkItem(document, 10, layoutY, 0, 0, ts.document.title, url, null, offset);
					link.setIcon(feedsIcon);
					itemList.add(link);
					layoutY += rowHeight;
				}
			} else {
				itemList.add( new Word(10, layoutY, 0, 0, Util.strings[86]));
				layoutY += rowHeight;
			}
			label = Util.strings[87];
			link = new LinkItem(document, 10, layoutY + 2, 0, 1, label, null, null, Util.getTick());
			link.setIcon(icon);
			itemList.add(link);
			layoutY += rowHeight + 4;
		break;
		}

		case 7: {
			int mask = 0;
			// A new entry starts with no tags.
			if (entryIndex != -1) mask = ((Bookmark) Util.getItems(false).elementAt(entryIndex)).tagMask;
			editedEntry.tagMask = mask;
		break;
		}

		default:
		break;
		}
		Util.cleanup();
	} // prepareItems()
	
	
	/**
	 * Sets the document size from layoutY. When the content is taller than the region, it grows
	 * the region and the two header Rects and narrows everything by 4 pixels. It then resets
	 * scroll, menu and cursor.
	 */
	private void finishLayout () {
		
		document.height = layoutY;
		document.width = itemList.width;
		if (layoutY > itemList.height) {
			itemList.setHeight(layoutY);
			document.width -= 4;
			itemList.setWidth(document.width);			
			((Rect) itemList.getFirstChild()).setWidth(document.width);			
			((Rect) itemList.getFirstChild()).setHeight(document.height);
			((Rect) itemList.getFirstChild().getNext()).setWidth(document.width);
		}
		document.title = title;
		app.cursor.scrollTo((short) 0, (short) 0, false);
		setScroll((short) 0, (short) 0);
	
		AppContext.getInstance().menuHost.setCurrentMenu(commandMenu);
		repaint();		
		// Reset so that a later buildItems run without buildHeader (as setActive does) starts
		// below the header.
		layoutY = (short) (2 * rowHeight + 2); // reset
		final CursorController cursor = AppContext.getInstance().cursor;
		final int cellX = toLogical((int) width);
		final int cellY = toLogical((int) height);
		// A cursor outside the screen is wrapped back in with modulo. Example: a logical width of
		// 40 with cursorX 50 gives 10.
		if ((cursor.cursorX > cellX) || (cursor.cursorY > cellY)) {
			cursor.setCursor( (short) (cursor.cursorX % cellX), (short) (cursor.cursorY % cellY));
		}
		cursor.tryMove((byte) 4);
	} // finishLayout()


	/**
	 * Keeps the header and releases everything after titleLabel. Selectable elements (flag 0x20)
	 * are also removed from the document's controls so that focus cannot land on released rows.
	 */
	private void clearItems () {
		if (document != null) document.clear();

		Element next, e = titleLabel.getNext();
		while (e != null) {
			// The next element is read before release, because release may unlink the current one.
			next = e.getNext();
			e.release();
			if ((e.getFlags() & 0x20) == 32) {
				document.removeControl( (Selectable) e);
			}
			e = next;
		}
	}


	/**
	 * A size change rebuilds the whole screen for the new dimensions.
	 */
	public final void setSize(final short width, final short height) {

		super.setSize(width, height);
		initialize();
		buildItems();
	}


	public final void setActive (final boolean show) {

		if (show) {
			buildItems();
			// The cursor goes to the first form field or, on list screens, to the first row after
			// the header.
			final Rect rect = (Rect) (firstField != null ? firstField
				: (titleLabel.getNext() != null ? titleLabel.getNext() : null));
			if (rect != null) {
				final CursorController cursor = AppContext.getInstance().cursor;
				cursor.setCursor(rect.getX(), rect.getY());
				cursor.tryMove((byte) 4);
			}
		} else {
			if (clockTimer != null) clockTimer.cancel();
			AppContext.getInstance().menuHost.setCurrentMenu(null);
			// The editor is not marked dirty, so on hide it still copies its field values into
			// editedEntry without storing them.
			if (dirty) saveChanges();
			else if (type == 7) saveEntry(false);
			Util.editingItem = null;
			Util.reset();
		}
		super.setActive(show);
	} // setActive()


	/**
	 * On the bookmark list, focusing a row shows its title. It returns false so the row's normal
	 * focus handling still runs.
	 */
	final public boolean onItemAction (final boolean select, final LinkItem ref) {
		
		if (type == 1 && select) {
			AppContext.getInstance().getToast().show(Util.getTitleFor(ref.url), null, 2000, true, null);
		}
		return false;
	}


	/**
	 * Updates the tag filter when a tag button is toggled.
	 */
	final public boolean onTagToggled (final LinkItem ref) {
		
		if (type == 1 && ref.folder) {
			if (ref.expanded) tagMask |= (1 << ref.tagIndex);
			else tagMask &= ~(1 << ref.tagIndex);
			initialize();
			buildItems();
			repaint();
			return true;
		}
		return false;
	}

	
	/**
	 * Moves the cursor vertically by the given amount and lets it re-settle; 0 just re-settles it
	 * after rows change.
	 */
	private void scrollBy (final short by) {
		final CursorController cursor = app.cursor;
		cursor.setCursor(cursor.cursorX, (short) (cursor.cursorY + by));
		cursor.tryMove((byte) 4);
	}


	/**
	 * Soft-key commands set up in buildMenu; anything else goes to the inherited handler.
	 */
	final public void forwardCommand (final byte code) {
		
		if (code == 97) {
			saveChanges();
			return;
		}
		if (code == 98) {
			app.goBack();
			return;
		}
		if (code == 99) {
			app.showScreen(AppContext.getInstance().getScreen(), true, false);			
			return;
		}
		if (code == 96) {
			saveAccount();
			return;
		}
		super.forwardCommand(code);
	}


	final public boolean onKey (final int code) {

		if (super.onKey(code)) return true;	
		// The right soft key acts as back when the inherited handler has not used it.
		if (code == AppContext.SOFT_RIGHT) {
			forwardCommand((byte) 98);
			return true;
		}
		return false;
	}


	/**
	 * Number-key shortcuts: the bookmark list maps keys to delete, move, edit, add and clear
	 * filter; the feed list maps * to add or remove; the visited list maps * to delete and 4, 5
	 * and 6 to sort modes 12, 11 and 10.
	 */
	public final boolean handleCommand (final int code) {
		
		switch (type) {

		case 1:
			switch (code) {			
			case Canvas.KEY_STAR:
				deleteItem();
			return true;

			case Canvas.KEY_NUM2:
				moveItem(true);
			return true;
			
			case Canvas.KEY_NUM3: // clear tags
				// Clearing the filter needs a full rebuild, since the rows depend on tagMask.
				tagMask = 0;
				initialize();
				buildItems();
				repaint();
			return true;

			case Canvas.KEY_NUM4: {
				final LinkItem link = getSelectedItem();
				if (link != null) openEntry(link.count);
			return true;
			}
			
			case Canvas.KEY_NUM6: // add
				openEntry(-1);
			return true;

			case Canvas.KEY_NUM8:
				moveItem(false);
			return true;

			default:
			return false;
			}
		
		case 2:
			if (code == Canvas.KEY_STAR) {
				onSignal(0);
				return true;
			}
		break;
		
		case 3: {
			boolean handled = false;
			final byte prev = Util.sortMode;
			int value = 0;
			switch (code) {			
			case Canvas.KEY_STAR:
				deleteAutoUrl();
			return true;

			case Canvas.KEY_NUM4:
				value = 12;
				handled = true;
			break;
			
			case Canvas.KEY_NUM5:
				value = 11;
				handled = true;
			break;

			case Canvas.KEY_NUM6:
				value = 10;
				handled = true;
			break;

			default:
			break;
			}

			// Pressing the key of the active sort flips direction; another key switches mode and
			// re-sorts.
			if (handled) {
				if (prev != value) {
					Util.sortMode = (byte) value;
					Util.sortVisited(displayOrder);
				} else Util.ascending = !Util.ascending; // flip
				initialize();
				buildItems();
				repaint();
			}
			return handled;
		}

		default:
		break;
		} // switch

		return false;
	}
	

	/**
	 * Key hints for the list screens, one per line, matching handleCommand.
	 */
	public final String getLabel () {
		
		switch (type) {
		case 1:
			return " 2/8: " + Util.strings[88] + "\n 3: " + Util.strings[89] + 
				"\n 4: " + Util.strings[25] + "\n 6: " + Util.strings[90] + 
				"\n *: " + Util.strings[24] + "\n";

		case 2:
			return " *: " + Util.strings[31] + "\n";

		case 3:
			return " 4: " + Util.strings[82] + "\n 5: " + Util.strings[83] + 
				"\n 6: " + Util.strings[36] + "\n *: " + Util.strings[24] + "\n";

		default:
			return "";
		}
	}


	/**
	 * Enables or disables command menu entries for the current selection, and only answers for
	 * this screen's own command menu.
	 */
	public final boolean updateItemStates (final Menu eventSource) {

		if (eventSource != commandMenu) return false;
		final LinkItem link = getSelectedItem();
		switch (type) {
		case 1:
			eventSource.getItem(1).disabled = (link == null);
			eventSource.getItem(2).disabled = (link == null);
			eventSource.getItem(3).disabled = (link == null);
			return true;

		case 2:
			eventSource.getItem(0).disabled = (link == null);
			return true;

		case 3:	
			eventSource.getItem(1).disabled = (link == null);
			eventSource.getItem(0).disabled = autoUrl.entries.size() == 0;
			return true;
		
		case 10: {
			final Vector fields = getSelectedTagFields();
			// Swapping needs exactly two checked tags, and clearing needs at least one.
			eventSource.getItem(0).disabled = (fields.size() != 2);
			eventSource.getItem(1).disabled = (fields.size() == 0);
			// The temporary vector is emptied after use.
			fields.removeAllElements();
			return true;
		}

		default:
			return false;
		} // switch
	}


	/**
	 * Runs command menu ids built in buildMenu for the current type; true means the id was
	 * handled.
	 */
	final public boolean onSignal (final int commandId) {

		switch (type) {
		case 1:
			switch (commandId) {
			case 0:
				openEntry(-1);
			return true;

			case 1:
				deleteItem();
			return true;

			case 2: {
				final LinkItem link = getSelectedItem();
				if (link != null) openEntry(link.count);
			return true;
			}

			case 4:
				openCreatePage();
			return true;

			case 30:
				moveItem(true);
			return true;

			case 31:
				moveItem(false);
			return true;

			default:
			return false;
			}

		case 2:
			switch (commandId) {
			case 0: {
				final LinkItem link = getSelectedItem();
				if (link == null) return true;
				final Vector recent = Util.getItems(true);
				// a feed page offers itself, and has no feed list: its link is the feed
				final FeedList feeds = AppContext.getInstance().getScreen().document.feeds;
				// A new feed row is added to the saved list and a saved row is removed, then the
				// screen is rebuilt.
				if (isNewItem(link)) 
					recent.addElement(feeds == null ? new Bookmark(link.text, link.url, 0, 0) : feeds.getItem(
							link.count - recent.size()));
				else recent.removeElementAt(link.count);
				dirty = true;
				initialize();
				buildItems();
				repaint();
			return true;
			}

			case 4:
				openCreatePage();
			return true;

			default:
			return false;
			}

		case 3:
			switch (commandId) {
			case 1:
				deleteAutoUrl();
			return true;

			case 10:
				handleCommand(Canvas.KEY_NUM6);
			return true;

			case 11:
				handleCommand(Canvas.KEY_NUM5);
			return true;

			case 12:
				handleCommand(Canvas.KEY_NUM4);
			return true;

			default:
			return false;
			}

		case 9:
			switch (commandId) {
			case 10:
				Util.cacheBytes = 0L;
				initialize();
				buildItems();
				repaint();
			return true;

			case 11: {
				final String msg;
				// Chooses between two messages by the parity of the tick.
				if (Util.getTick() % 2 == 0) 
					msg = "\n      " + Util.strings[91] + "      \n\n";
				else msg = "\n      " + Util.strings[92] + "      \n\n";
				AppContext.getInstance().getToast().show(msg, 
					null, 1000, false, null);
			return true;
			}

			default:
			return false;
			}

		case 10: {
			final Vector fields = getSelectedTagFields();
			final int size = fields.size();
			
			switch (commandId) {			
			case 0: {
				// swap the names of the two selected tags
				if (size != 2) return false;
				final InputCallback f1 = (InputCallback) fields.elementAt(0);
				final InputCallback f2 = (InputCallback) fields.elementAt(1);
				// The checkboxes are cleared first; the name fields just before them are then
				// swapped.
				f1.value = "0";
				f2.value = "0";
				final InputCallback name1 = (InputCallback) f1.getPrevious();
				final InputCallback name2 = (InputCallback) f2.getPrevious();
				if (name1 != null && name2 != null) {
					final String temp = name1.value;
					name1.value = name2.value;
					name2.value = temp;
					repaint();
					break;
				}
				return false;
			}
			
			case 1:
				// clear the names of the selected tags
				for (int i = 0; i < size; i++) {
					final InputCallback f1 = (InputCallback) fields.elementAt(i);
					f1.value = "0";
					((InputCallback) f1.getPrevious()).value = "";
				}
				repaint();
			break;

			case 2:
				app.goBack();			
			break;

			default:
			break;
			}
			fields.removeAllElements();
			return true;
		}

		default:
		break;
		} // switch
		return false;
	}


	/**
	 * Clock tick: repaints only the clock label, and only when the HH:mm text has changed.
	 */
	public final void timerCallback (final int id) {
		
		// clock timer
		final Date date = new Date();        
		String time = date.toString();
		time = time.substring(11, 16);
		if (!time.equals(clockText)) {
			clockLabel.text = time;
			paintClipped(clockLabel.getX(), clockLabel.getY(), clockLabel.getWidth(), clockLabel.getHeight());
		}
		clockText = time;
	} // timerCallback()


	/**
	 * Builds the text of the info screen. gc runs first so that the free and total memory figures
	 * reflect collected garbage.
	 */
	private static String buildDebugInfo () {
		Runtime.getRuntime().gc();
		String message = "";
		final Caret screen = AppContext.getInstance().getScreen();
		message += Util.strings[61] + " ";
		message += screen.document.title == null ? Util.strings[63] : screen.document.title;
		message += "\n" + Util.strings[93];
		message += screen.document.url == null ? Util.strings[94] : screen.document.url;
		message += "\n" + Util.strings[95];
		if (screen.document.pageId == -1) message += Util.strings[94];
		else message += (screen.document.pageId / 1024) + " KBytes";

		message += "\n\n" + Util.strings[96];
		// Above 1024 KB the cache size shows one decimal in megabytes: 1536 KB gives 1 and
		// 512*10/1024 = 5, that is "1.5 MBytes".
		final long kbytes = Util.cacheBytes / 1024L; // whole kbytes
		if (kbytes >= 1024L) {
			final long mb =  kbytes / 1024L;
			final long decimal = kbytes % 1024L * 10L / 1024L;
			message += mb + "." + decimal + " MBytes";
		} else {
			message += kbytes + " KBytes";
		}
		message += " (" + Util.cacheBytes + " bytes)"; 

		message += "\n" + Util.strings[97];
		message += EvdeNix.instance().m_version + " (" + Util.strings[98];
		message += EvdeNix.instance().m_buildId + ")";
		message += "\n" + Util.strings[99];
		message += Runtime.getRuntime().freeMemory() / 1024L;
		message += " KBytes";
		message += Util.strings[100];
		message += Runtime.getRuntime().totalMemory() / 1024L;
		message += " KBytes";
		return message;
	}

	
	/**
	 * Reads the account form in its built order (name, password, remember checkbox) and then sends
	 * a sync request.
	 */
	final private void saveAccount () {
		
		Util.accountName = firstField.value;
		Util.accountPassword = ((InputCallback) firstField.getNext()).value;
		Util.rememberPassword = ((InputCallback) firstField.getNext().getNext()).value == "1";		
		final NetworkRequest req = new NetworkRequest((byte) 0);
		req.sendSync(false);				
	}	


	/**
	 * The page is initialized before it is shown, because showScreen does not build it.
	 */
	private static void openCreatePage () {
		final Caret createPage = Util.createScreen((byte) 6);
		createPage.initialize();
		AppContext.getInstance().showScreen(createPage, true, false);
	}
	
	
	/**
	 * The settings screen passes itself as the listener of its "saved" toast, so dismissing that
	 * toast goes back.
	 */
	public final void onDismiss () {
		if (type == 5) AppContext.getInstance().goBack();			
	}

	
	/**
	 * Any command hides the toast first; 100 finishes the network request and 101 goes back.
	 */
	public final void onCommand (final byte code) {
	
		final Tooltip toast = AppContext.getInstance().getToast();
		toast.hide();
		if (code == 100) {
			EvdeNix.instance().m_networkController.finishRequest((byte) 3);
			return;
		}
		if (code == 101) {
			AppContext.getInstance().goBack();
		}
	}	


	/**
	 * Removes the selected bookmark from the list and the screen without a rebuild. The row's tag
	 * buttons go with it, later rows move up by one row, and higher counts are decremented.
	 */
	private boolean deleteItem () {
		final LinkItem link = getSelectedItem();
		if (link == null) return false;
		dirty = true;
		final Vector bookmarks = Util.getItems(false);
		bookmarks.elementAt(link.count);
		bookmarks.removeElementAt(link.count);
		document.clear();
		Container next = (Container) link.getNext();
		link.release();
		// delete the tag buttons of the item
		while (next != null && (next.getFlags() & 0x800) == 2048 && ((LinkItem) next).folder) {
			final Container toBeDeleted = next;
			next = (Container) next.getNext();
			toBeDeleted.release();
		}
		document.removeControl(link);
		// Every later element with flag 0x100 moves up by one row.
		for (Container ref = next; ref != null; ref = (Container) ref.getNext()) {
			if ((ref.getFlags() & 0x100) == 256) 
				((Rect) ref).setY(((Rect) ref).getY() - rowHeight);
		}

		// Keeps row counts in line with the shrunken vector. Example: deleting index 2 turns
		// counts 3 and 4 into 2 and 3.
		for (Element ref = itemList.getFirstChild(); ref != null; ref = ref.getNext()) {
			if ((ref.getFlags() & 0x20) == 32 && ((LinkItem) ref).count > link.count) {
				((LinkItem) ref).count--;
			}
		}
		scrollBy((short) 0);
		repaint();
		return true;
	}


	/**
	 * Swaps the selected bookmark with its neighbour above or below, both in itemList (tag buttons
	 * included) and in the saved vector, without a rebuild.
	 */
	private boolean moveItem (final boolean up) {
		final LinkItem current = getSelectedItem();
		if (current == null) return false;

		LinkItem link = current;
		LinkItem adjacent = neighbor(current, !up);
		if (adjacent == null) return false;
		// When moving down, the lower row is treated as the one moving up, so the code below only
		// handles upward moves.
		if (!up) {
			link = adjacent;
			adjacent = current;
		}

		dirty = true;
		document.clear();
		// find the last tag button of the moved item
		LinkItem parent = null;
		// Finds the last tag button of the row that moves up.
		for (Element e = link.getNext(); e != null && (e.getFlags() & 0x800) == 2048 && ((LinkItem) e).folder; e = e.getNext()) {
			parent = (LinkItem) e;
		}
		if (parent != null) {
			// drag the tag buttons along
			LinkItem after = adjacent;
			LinkItem next2;
			// Walks back from the last tag button, reinserting each button in front of the adjacent
			// item and the buttons already moved, so their order is kept. When it reaches the link
			// itself, the link is reinserted in front of them.
			for (; parent.folder; parent = next2) {
				next2 = (LinkItem) parent.getPrevious();
				parent.setY(parent.getY() - rowHeight);
				parent.release();
				itemList.insertBefore(parent, after);
				after = parent;
				if (!next2.folder) {
					next2.release();
					itemList.insertBefore(next2, parent);
				}
			}
		} else {
			link.release();
			itemList.insertBefore(link, adjacent);
		}
		link.setY(link.getY() - rowHeight);
		adjacent.setY(adjacent.getY() + rowHeight);
		// The tag buttons of the row that moved down are shifted down with it.
		for (Element next2 = adjacent.getNext(); next2 != null && (next2.getFlags() & 0x800) == 2048 && ((LinkItem) next2).folder; next2 = next2.getNext()) {
			((Rect) next2).setY(((Rect) next2).getY() + rowHeight);
		}
		
		int id1 = link.count;
		int id2 = adjacent.count;
		if (!up) {
			id1 = adjacent.count;
			id2 = link.count;
		}
		final Vector bookmarks = Util.getItems(false);
		// Example: moving index 3 up below index 2 removes 3 and inserts it at 2. Moving 3 down
		// takes 3 out and inserts it at 4.
		final Object saved = bookmarks.elementAt(id1);
		bookmarks.removeElementAt(id1);
		bookmarks.insertElementAt(saved, id2);
		// swap the order value
		final int temp = link.count;
		link.count = adjacent.count;
		adjacent.count = temp;

		// The cursor follows the moved row.
		scrollBy( (short) (up ? -rowHeight : (int) rowHeight) );
		paintClipped(0, link.getY() - 10, width, link.getHeight() + 20);
		paintClipped(0, adjacent.getY() - 10, width, adjacent.getHeight() + 20);
		return true;
	}


	/**
	 * Steps over tag buttons to the next or previous row. It returns null at either end or when
	 * the element reached is not a LinkItem.
	 */
	private static LinkItem neighbor (final LinkItem ofItem, final boolean next) {

		Element e = null;
		e = next ? ofItem.getNext() : ofItem.getPrevious();
		while (e != null && (e.getFlags() & 0x800) == 2048 && ((LinkItem) e).folder) {
			e = next ? e.getNext() : e.getPrevious();
		}
		if (e != null) return (LinkItem) ((e.getFlags() & 0x800) == 2048 ? e : null);
		return null;
	}


	/**
	 * 
	 * @param editing - -1 for a new entry, or the index of the edited bookmark.
	 */
	private void openEntry (final int editing) {
		
		// The editor is titled for a new or an existing bookmark and initialized before being
		// shown.
		final NavigationScreen view = new NavigationScreen((short) 0, (short) 0, width, height,
				editing == -1 ? Util.strings[17] : Util.strings[58], editing, null, null);
		view.initialize();
		AppContext.getInstance().showScreen(view, true, false);
	}
	

	/**
	 * Copies the form into editedEntry and collects the raised tag buttons into its mask. With
	 * save true it also checks for blanks, adds a scheme if missing, stores the entry and goes
	 * back.
	 */
	private void saveEntry (final boolean save) {

		editedEntry.label = firstField.value;
		editedEntry.url = ((InputCallback) firstField.getNext()).value;
		editedEntry.tagMask = 0; // zero out
		
		if (save && (editedEntry.label == null || editedEntry.label.length() == 0 || 
				editedEntry.url == null || editedEntry.url.length() == 0)) {
			AppContext.getInstance().getToast().show("Blank entry is not allowed!", null, 2000, true, null);
			return;
		}
		
		// collect the selected tags
		for (Element e = anchorItem.getNext(); e != null && (e.getFlags() & 0x20) == 32; e = e.getNext()) {
			// Collection stops at the first element after the anchor without flag 0x20, which is
			// the placeholder Word when there are no tags.
			if (((LinkItem) e).expanded) editedEntry.tagMask |= (1 << ((LinkItem) e).tagIndex);
		}

		if (save) {
			if (!editedEntry.url.startsWith("http://") && !editedEntry.url.startsWith("https://")) 
				editedEntry.url = "http://" + editedEntry.url;
			final Vector bookmarks = Util.getItems(false);
			// New bookmarks go to the front of the list; edited ones stay at their index.
			if (entryIndex == -1) bookmarks.insertElementAt(editedEntry, 0);
			else bookmarks.setElementAt(editedEntry, entryIndex);
			Util.saveItems(false);
			AppContext.getInstance().getToast().show(Util.strings[73], null, 1000, true, null);
			AppContext.getInstance().goBack();
		}
	} // saveEntry()


	private static boolean isNewItem(final LinkItem link) {
		
			// Page feed rows are numbered from the saved size upward, so any count at or above it
			// is unsaved.
			return (link.count >= Util.getItems(true).size());
	}
	
	
	/**
	 * Exact string match against the saved feed URLs.
	 */
	private static boolean hasUrl(final String url) {

		final Vector bookmarks = Util.getItems(true);
		for (int i = 0; i < bookmarks.size(); i++) {
			final Bookmark bookmark = (Bookmark) bookmarks.elementAt(i);
			if (bookmark.url.compareTo(url) == 0) return true;
		}
		return false;
	}


	/**
	 * Only sort mode 11 adds the host to the label; the other modes use the plain label.
	 */
	private static String getLabelFor (final AutoFillEntry entry) {

		String label;
		switch (Util.sortMode) {
		case 10:
			label = entry.label;
		break;
		
		case 11:
			label = entry.label + " - (" + entry.host + ")";
		break; 

		case 12:
			label = entry.label;
		break;
		
		default:
			label = entry.label;
		}
		return label;
	}
	
	
	/**
	 * Removes the selected visited entry and renumbers displayOrder and the row counts to match.
	 * Example: order [2,0,1] with entry 1 deleted becomes [1,0].
	 */
	private void deleteAutoUrl () {
		final LinkItem link = getSelectedItem();
		if (link == null) return; 
		dirty = true;
		autoUrl.entries.removeElementAt(link.count);
		if (displayOrder.length > 1) {	
			final int[] temp = new int[displayOrder.length - 1];				
			int k = 0;
			for (int i = 0; i < displayOrder.length; i++) {
				if (displayOrder[i] != link.count) {
					if (displayOrder[i] > link.count) displayOrder[i]--;
					temp[k++] = displayOrder[i];
				}
			}
			displayOrder = temp;
		} else displayOrder = null;
		document.clear();
		Element next = link.getNext();
		link.release();
		document.removeControl(link);
		while (next != null) {
			// Later elements with flag 0x100 move up by one row, as in deleteItem.
			if ((next.getFlags() & 0x100) == 256) 
				((Rect) next).setY(((Rect) next).getY() - rowHeight);
			next = next.getNext();
		}
		for (Element ref = itemList.getFirstChild(); ref != null; ref = ref.getNext()) {
			if ((ref.getFlags() & 0x20) == 32 && ((LinkItem) ref).count > link.count) {
				((LinkItem) ref).count--;
			}
		}
		scrollBy((short) 0);
		repaint();
	}

	
	// to support deleteItem() and editing of bookmarks
	private LinkItem getSelectedItem () {

		// Only a focused plain link row counts; tag buttons, the tags header row and anything not
		// flagged 0x800 give null.
		final Element item = (Element) document.focusedControl;
		if (item != null && 
			(item.getFlags() & 0x800) == 2048 && 
			((LinkItem) item).folder == false && ((LinkItem) item).tagIndex == -1) {
			return (LinkItem) item;
		} 
		return null;
	}


	/**
	 * Replaces the tag buttons after anchorItem with one button per non-empty tag name, raised
	 * when editedEntry has the bit, or with a placeholder text when no tag has a name.
	 */
	private void rebuildTagItems () {

		// clear up old items
		Element next = anchorItem.getNext();
		// Old elements are removed up to the first element carrying flag 0x40.
		while (next != null && (next.getFlags() & 0x40) != 64) {
			final Element toBeDeleted = next;
			next = next.getNext(); 
			if ((toBeDeleted.getFlags() & 0x20) == 32) document.removeControl((Selectable) toBeDeleted);
			toBeDeleted.release();
		}

		final Font font = AppContext.getInstance().getFont(0);
		final short titleWidth = (short) font.stringWidth(Util.strings[60] + ": ");
		boolean hasTags = false;
		LinkItem _prev = anchorItem;
		final int bh = font.getHeight() / 2;
		final int bw = bh / 2;
		final short y = (short) (anchorItem.getY() + font.getHeight() / 2 - bh / 2);
		byte n_1 = 0;
		for (int i = 0; i < Util.tagNames.length; i++) {
			final String name = Util.tagNames[i];
			if (name.length() > 0) {
				hasTags = true;
				final LinkItem tagButton = new LinkItem(document, Util.tagColors[i], Util.tagColorSteps[i], 
					10 + titleWidth + 5 + n_1 * 2 * bw, y, bw, bh, name, i);
				if ((editedEntry.tagMask >> i & 1) == 1) {
					tagButton.expanded = true;
					tagButton.setY(tagButton.getY() - 10);
					tagButton.setHeight(tagButton.getHeight() + 10);
				}
				// Inserting after the previous button keeps the buttons in tag order right behind
				// the anchor.
				itemList.insertAfter(tagButton, _prev);
				_prev = tagButton;
				n_1++;
			} // if
		} // for
		if (hasTags == false) {
			itemList.insertAfter(new Word(10 + titleWidth + 4, anchorItem.getY() + font.getBaselinePosition(), 0, 1, Util.strings[70]), _prev);
		}
	} // rebuildTagItems()
	

	/**
	 * Collects the checked checkboxes (kind 3) of the tag editor in row order.
	 */
	private Vector getSelectedTagFields () {
	
		final Vector list = new Vector();
		for (Element field = firstField; field != null; field = field.getNext()) {
			if ((field.getFlags() & 0x40) == 64 && ((InputCallback) field).kind == 3 && ((InputCallback) field).value == "1") {
				list.addElement(field);
			}			
		}
		return list;
	}


	/**
	 * Blocks a tag name already used by another field and returns false with a toast. In the
	 * editor an empty field only shows a warning and is still accepted.
	 */
	public final boolean validateField(final InputCallback ref, final String text) {
		if (type == 10 && ref.kind == 0 && text.length() > 0) {
			for (Element field = firstField; field != null; field = field.getNext()) {
				if ((field.getFlags() & 0x40) == 64 && ((InputCallback) field).kind == 0) {
					final String value = ((InputCallback) field).value;
					// don't match the same field
					if (ref != field && value.equals(text)) {
						AppContext.getInstance().getToast().show(Util.strings[140], null, 2000, true, null);
						return false;
					}
				} //if
			} //for
		} else if (type == 7 && (text == null || text.length() == 0)) {
			AppContext.getInstance().getToast().show(Util.strings[148], null, 2000, true, null);			
		}
		return true;
	} //validateField()

	} // class NavigationScreen


} // class LinkItem
