/*
 * Implements a one-line text editor drawn into an offscreen image at fixed bounds, driven by key
 * codes from the application and by soft-key and menu actions routed back into it. Number keys
 * work multi-tap: a one-second timer commits the pending character, and a separate 500 ms timer
 * blinks the caret. The mode byte selects the behaviour. Mode 0 types a URL with suggestions, mode
 * 1 searches the page's Word elements as the user types, mode 2 edits a form value through
 * editorInfo, mode 3 edits a URL with a profile prefix, and modes 4 and 5 build text from a
 * selection made with the page cursor. text, caret, scrollOffset and hint are shared by every
 * editing and drawing step, and close() stops both timers and detaches the editor from the
 * application.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import evdenix.EvdeNix;

/**
 * One object receives its own timer ticks through timerCallback, menu and soft-key actions through
 * onCommand and forwardCommand, and native TextBox commands through commandAction.
 */
public final class EditorScreen implements ByteCallback, TimerCallback, ItemCallback, IntFilter, CommandListener
{
	// number of characters each number key cycles through
	private byte[] keyCharCounts = {2, 24, 4, 4, 4, 4, 4, 5, 4, 5};
	// characters produced by the number keys 0..9
	private byte[][] keyChars = {{32, 48}, {46, 47, 49, 44, 63, 33, 58, 59, 45, 43, 35, 42, 40, 41, 34, 39, 95, 64, 38, 36, 37, 60, 62, 61},
		{97, 98, 99, 50}, {100, 101, 102, 51}, {103, 104, 105, 52}, {106, 107, 108, 53}, {109, 110, 111, 54}, {112, 113, 114, 115, 55}, 
		{116, 117, 118, 56}, {119, 120, 121, 122, 57}};
	public String text;
	/**
	 * Key of the last press whose character is still pending; reset to -1 on commit so the next
	 * press of the same digit starts a new character.
	 */
	private int lastKey = -1;
	private byte charIndex = -1;
	/**
	 * Fires id 101 one second after the most recent key press.
	 */
	private Timer commitTimer = null;
	/**
	 * Fires id 102 every 500 ms while blinking is on.
	 */
	private Timer blinkTimer = null;
	private boolean cursorVisible = true;
	/**
	 * Index in text where the next character goes, from 0 to text.length(); drawing and overflow
	 * checks take text.substring(scrollOffset, caret), so it must not fall below scrollOffset.
	 */
	public short caret = 0;
	/**
	 * Suggested continuation drawn after the text; it becomes part of text only when KEY_RIGHT
	 * pulls characters from it, or when mode 0 submits it.
	 */
	public String hint;
	/**
	 * Index of the first character of text that is drawn; the characters before it are scrolled
	 * off to the left.
	 */
	private short scrollOffset = 0;
	public MenuBar menuBar;
	private Image buffer;
	private Graphics bufferGraphics;
	public Menu menu;
	private TextBox textBox;
	private Command okCommand;
	private Command cancelCommand;
	/**
	 * Form item that receives the text when a mode 2 edit is confirmed.
	 */
	public Document.InputCallback editorInfo = null;
	private Rect2 bounds;
	public byte mode;
	public AutoFillStore predictor;
	/**
	 * Word holding the current find match as an inclusive selection range; matchWord clears the
	 * previous one, so only one word carries a match.
	 */
	private Word currentWord;
	/**
	 * Text at the last find step, used to tell a one-character deletion apart from a new query.
	 */
	private String lastText;
	/**
	 * Search direction read by matchWord, selectInNodes and selectFrom.
	 */
	private boolean forward = false;
	/**
	 * Blocks re-entry into the find step while one is running.
	 */
	private boolean busy = false;
	private boolean readOnly = false;
	/**
	 * Mode 4 uses 101 for the profile URL; other values index typePrefixes and altTypePrefixes at
	 * type - 102.
	 */
	private int type = -1;

	/**
	 * Modes 4 and 5 ignore the given text and put the page cursor into free picking mode, while
	 * the other modes hide the page cursor. The menu always gets items 5 and 6, item 8 for modes
	 * 0, 3 and 4, and item 7 for mode 1. The caret starts at the end of the text.
	 */
	public EditorScreen(int x, int y, int width, int height, byte mode, String text, int type)
	{
		AppContext app = AppContext.getInstance();
		this.type = type;

		if (mode == 4 || mode == 5)
		{
			text = "";

			CursorController cursor = app.cursor;
			cursor.autoMove = true;
			cursor.setMode(0, cursor.cursorX, cursor.cursorY, 1, 1);
			AppContext.getInstance().getToast().show(Util.strings[44], null, 2500, true, null);
		}
		else
		{
			app.cursor.hidden = true;
		}

		this.mode = mode;
		this.text = text;
		this.lastText = this.text;
		// Starts scrolled far enough that the end of the text fits in the width less 24 px.
		this.scrollOffset = Util.textOffsetFor(this.text, app.getFont(0), width - 24);
		this.bounds = new Rect2(x, y, width, height);
		this.menuBar = new MenuBar();
		this.menuBar.setVisible(true);
		this.menuBar.owner = this;
		this.readOnly = (this.mode == 4 || this.mode == 5);
		this.menu = new Menu(this, null);
		this.menu.addItem(new MenuItem(Util.strings[25], this, this.menu, 5));

		if (mode == 0 || mode == 3 || mode == 4)
		{
			// Item 8 submits to the tab other than the active one, so its label follows the active
			// tab.
			String modeLabel = (app.getScreen().activeTab == 0) ? Util.strings[46] : Util.strings[45];
			this.menu.addItem(new MenuItem(modeLabel, this, this.menu, 8));
		}
		else if (mode == 1)
		{
			this.menu.addItem(new MenuItem(Util.strings[49], this, this.menu, 7));
		}

		this.menu.addItem(new MenuItem(Util.strings[1], this, this.menu, 6));
		// Mode 0 draws suggestions from the URL store and every other mode from the general input
		// store.
		this.predictor = (mode == 0) ? EvdeNix.instance().getAutoUrl() : EvdeNix.instance().getAutoInput();
		this.caret = (short) this.text.length();

		// The modes that work on the page itself clear the current document before editing starts.
		if (this.mode == 1 || this.mode == 4 || this.mode == 5)
		{
			app.caret.document.clear();
		}

		setCursorBlink(true);
		updateSoftKeys();

		// With showOnStart set, the native full-screen TextBox opens at once through command 5.
		if (Util.showOnStart)
		{
			onCommand(5);
		}
	}

	public static int getLineHeight()
	{
		AppContext app = AppContext.getInstance();
		// Font height plus 8 px of padding.
		return app.getFont(0).getHeight() + 8;
	}

	/**
	 * Clears the text and shows the argument only as a hint, with the caret at the start.
	 */
	public final void setText(String hint)
	{
		this.text = "";
		this.hint = hint;
		this.caret = 0;
	}

	/**
	 * The buffer is redrawn on every paint, then copied to the editor bounds with the menu bar on
	 * top of it.
	 */
	public final void paint(Graphics graphics)
	{
		updateBuffer();

		AppContext app = AppContext.getInstance();
		graphics.getClipY();

		app.refreshLayout();

		short screenHeight = (short) app.getScreenHeight();
		short x = this.bounds.x;
		short y = this.bounds.y;
		Util.drawImageClipped(graphics, this.buffer, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), x, y);
		this.menuBar.paint(graphics);

		if (this.menu.open)
		{
			graphics.setFont(AppContext.getInstance().getFont(0));
			// The open menu sits just above the menu bar; for example, screen height 320, bar 30
			// and menu 100 place it at y 190.
			int menuY = screenHeight - this.menuBar.height - this.menu.getHeight();
			this.menu.setPosition(0, menuY);
			this.menu.paint(graphics);
		}
	}

	/**
	 * Creates the buffer lazily at the size of the bounds; close() drops it, so it is rebuilt on
	 * the next paint.
	 */
	private void updateBuffer()
	{
		if (this.buffer == null)
		{
			this.buffer = Util.createImage(this.bounds.width, this.bounds.height, -1);
			this.bufferGraphics = this.buffer.getGraphics();
		}

		AppContext app = AppContext.getInstance();
		Font font = app.getFont(0);
		this.bufferGraphics.setFont(font);
		Util.applyClip(this.bufferGraphics, 1, 0, this.bounds.width - 3, this.bounds.height - 1);
		// True when the box is taller than two font lines: the text then sits 2 px from the top.
		// Otherwise it is centred, for example height 20 with font height 14 gives y = (20 - 14) /
		// 2 - 2 = 1.
		boolean isSingleLine = this.bounds.height > font.getHeight() * 2;
		int y = isSingleLine ? 2 : (this.bounds.height - font.getHeight()) / 2 - 2;
		// Leaves a 4 px margin on each side so that text scrolled past the left edge is cut off.
		this.bufferGraphics.setClip(4, 0, this.bounds.width - 8, this.bounds.height);
		String visibleText = this.text;
		this.bufferGraphics.setColor(128);

		if (this.scrollOffset != 0)
		{
			visibleText = this.text.substring(this.scrollOffset);
		}
		this.bufferGraphics.drawString(visibleText, 4, y, 20);

		if (this.hint != null && this.hint.length() > 0)
		{
			this.bufferGraphics.setColor(11184810);
			// The hint starts after the visible text.
			int hintX = font.stringWidth(visibleText) + 4;
			this.bufferGraphics.drawString(this.hint, hintX, y, 20);
		}

		if (this.cursorVisible)
		{
			int cursorX;

			// The caret line sits one pixel right of the width of the visible text before it; for
			// example, scrollOffset 2, caret 5 and an 18 px run give x = 23.
			if (this.caret == 0)
			{
				cursorX = 5;
			}
			else
			{
				int width = this.bufferGraphics.getFont().stringWidth(this.text.substring(this.scrollOffset, this.caret));
				cursorX = width + 4 + 1;
			}

			int cursorY = isSingleLine ? 2 : 4;
			int cursorHeight = isSingleLine ? font.getHeight() - 4 : this.bounds.height - 8;
			this.bufferGraphics.setColor(128);
			this.bufferGraphics.drawLine(cursorX, cursorY, cursorX, cursorY + cursorHeight);
			this.bufferGraphics.setColor(8421504);
			this.bufferGraphics.drawLine(cursorX + 1, cursorY, cursorX + 1, cursorY + cursorHeight);
		}
	}

	/**
	 * Routes the key by mode and returns whether it was consumed.
	 */
	public final boolean handleKey(int key)
	{
		boolean consumed = false;

		switch (this.mode)
		{
		case 1: // find text in page
			if (this.menu.open)
			{
				consumed = handleCommonKey(key);
			}
			else if (key == AppContext.SOFT_LEFT)
			{
				onCommand(7);
				consumed = true;
			}
			else if (key == AppContext.SOFT_RIGHT)
			{
				onSelect();
				consumed = true;
			}
			else
			{
				consumed = handleCommonKey(key);
			}

			break;

		case 2: // ItemEditor
			consumed = handleCommonKey(key);

			// In mode 2 an unhandled soft key is passed on to the page cursor, and the editor then
			// closes and keeps the edited text.
			if (!consumed && (key == AppContext.SOFT_LEFT || key == AppContext.SOFT_RIGHT))
			{
				AppContext.getInstance().cursor.handleKey(key);
				consumed = true;
				close(false);
			}
			break;

		case 4: // text taken from the page selection
		case 5: // phone number taken from the page selection
			if (this.menu.open)
			{
				consumed = handleCommonKey(key);
			}
			else if (AppContext.getInstance().cursor.mode != 3 && (consumed = AppContext.getInstance().cursor.handleKey(key)))
			{
				// handled by cursor
			}
			else
			{
				consumed = handleCommonKey(key);
			}
			break;

		default:
			consumed = handleCommonKey(key);
		}

		return consumed;
	}

	/**
	 * Order matters: an open menu takes keys first, then the menu bar's soft keys, and only then
	 * text editing.
	 */
	private boolean handleCommonKey(int key)
	{
		if (this.menu.open && this.menu.handleKey(key))
		{
			return true;
		}

		if (this.menuBar.handleKey(key))
		{
			return true;
		}

		return handleEditKey(key);
	}

	/**
	 * Returns true, after repainting the editor area, for every key it acts on; any other key of
	 * code 32 or below is refused.
	 */
	private boolean handleEditKey(int key)
	{
		boolean repaintNeeded = true;

		if (key == 8 || key == AppContext.KEY_CLEAR)
		{
			deleteChar();

			if (this.text.length() == 0)
			{
				updateSoftKeys();
			}

			// After a deletion the hint is recomputed, and reloadText reruns the find step or the
			// selection rebuild for the current mode.
			updateHint();
			reloadText();
		}
		else if (key == AppContext.KEY_BACK)
		{
			close(true);
		}
		else if (key == AppContext.KEY_RIGHT)
		{
			// At the end of the text, right accepts one character of the hint; for example, text
			// "exa" with hint "mple" becomes "exam" with hint "ple" and the caret at 4.
			if (this.caret + 1 > this.text.length())
			{
				if (this.hint != null && this.hint.length() > 0)
				{
					this.text += this.hint.charAt(0);
					if (this.hint.length() == 1)
					{
						this.hint = null;
					}
					else
					{
						this.hint = this.hint.substring(1);
					}
					this.caret++;
				}
			}
			else
			{
				this.caret++;
			}

			// A length of exactly 1 means the text has just become non-empty, so the soft keys
			// change.
			if (this.text.length() == 1)
			{
				updateSoftKeys();
			}
			if (textOverflows())
			{
				this.scrollOffset = (short) (this.scrollOffset + 1);
			}
		}
		else if (key == AppContext.KEY_LEFT)
		{
			// Moving left past the first visible character scrolls back by one.
			if (this.caret == this.scrollOffset && this.scrollOffset > 0)
			{
				this.scrollOffset = (short) (this.scrollOffset - 1);
			}
			this.caret = (short) (this.caret - 1 >= 0 ? this.caret - 1 : 0);
		}
		else if (key > 32)
		{
			// Every press restarts the one-second commit timer, and the caret is hidden and stops
			// blinking while the character is pending.
			if (this.commitTimer != null)
			{
				this.commitTimer.cancel();
			}

			this.commitTimer = null;
			this.commitTimer = new Timer();
			this.commitTimer.schedule(new TimerCallbackTask(this, 101), 1000L);
			setCursorBlink(false);

			// Pressing the same digit again replaces the pending character with the next one in
			// its row and wraps at the end; for example, charIndex 3 on key 50 with count 4 goes
			// back to 0.
			if (key == this.lastKey && key >= 48 && key <= 57)
			{
				this.charIndex = (byte) (this.charIndex + 1 >= this.keyCharCounts[key - 48] ? 0 : this.charIndex + 1);
				insertChar(key, true);
			}
			else
			{
				// Any other key starts a new character at index 0; keys that are not digits are
				// inserted as their own code.
				this.charIndex = 0;
				insertChar(key, false);
			}

			this.lastKey = key;

			if (this.text.length() == 1)
			{
				updateSoftKeys();
			}
			updateHint();
		}
		else
		{
			repaintNeeded = false;
		}

		if (repaintNeeded)
		{
			repaint();
		}

		return repaintNeeded;
	}

	/**
	 * Maps the action ids set by updateSoftKeys: 2 deletes a character, 1 and 5 open and close the
	 * menu, 4 selects, and 3 closes and discards.
	 */
	public final void forwardCommand(byte action)
	{
		if (action == 2)
		{
			handleKey(8);
		}
		else if (action == 1)
		{
			this.menu.setVisible(true);
			this.menu.setActive(true);
			updateSoftKeys();
			Util.repaint();
		}
		else if (action == 5)
		{
			this.menu.setVisible(false);
			this.menu.setActive(false);
			updateSoftKeys();
			Util.repaint();
		}
		else if (action == 4)
		{
			onSelect();
		}
		else if (action == 3)
		{
			close(true);
		}
	}

	public final void timerCallback(int id)
	{
		// The commit runs the mode's reload step, forgets the last key so the next press of the
		// same digit starts a new character, and resumes blinking.
		if (id == 101)
		{
			reloadText();
			this.lastKey = -1;
			setCursorBlink(true);
			repaint();
		}
		else if (id == 102)
		{
			this.cursorVisible = !this.cursorVisible;
			repaint();
		}
	}

	private void repaint()
	{
		Util.repaintRegion(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
	}

	/**
	 * Read-only modes never blink. Passing true makes the caret visible and restarts the repeating
	 * timer; passing false hides the caret and stops the timer.
	 */
	private void setCursorBlink(boolean visible)
	{
		if (this.readOnly)
		{
			return;
		}

		this.cursorVisible = visible;

		if (this.blinkTimer != null)
		{
			this.blinkTimer.cancel();
		}

		this.blinkTimer = null;

		if (visible)
		{
			this.blinkTimer = new Timer();
			this.blinkTimer.schedule(new TimerCallbackTask(this, 102), 500L, 500L);
		}
	}

	/**
	 * With replace set, the pending character before the caret is removed first, so a multi-tap
	 * cycle keeps one character in place.
	 */
	private void insertChar(int key, boolean replace)
	{
		char ch = (char) key;

		if (key < 58 && key >= 48)
		{
			// Digit keys are mapped through the multi-tap table instead of being inserted as they
			// are.
			ch = (char) this.keyChars[key - 48][this.charIndex];
		}

		if (replace)
		{
			deleteChar();
		}

		if (this.caret != this.text.length())
		{
			if (this.caret == 0)
			{
				this.text = ch + this.text;
			}
			else
			{
				this.text = this.text.substring(0, this.caret) + ch + this.text.substring(this.caret);
			}
		}
		else
		{
			this.text += ch;
		}

		// If the text before the caret no longer fits, the view scrolls by at least the width of
		// the new character.
		this.caret = (short) (this.caret + 1);

		if (textOverflows())
		{
			AppContext app = AppContext.getInstance();
			int charWidth = app.getFont(0).charWidth(ch);
			advanceScroll(charWidth);
		}
	}

	/**
	 * Drops leading characters from view until their widths add up to the given width; for
	 * example, 7 px with 4 px characters drops two (7 - 4 = 3, then 3 - 4 = -1). It stops at the
	 * end of the text.
	 */
	private void advanceScroll(int widthToAdvance)
	{
		Font font = AppContext.getInstance().getFont(0);

		while (widthToAdvance > 0)
		{
			int charWidth = font.stringWidth(this.text.substring(this.scrollOffset, this.scrollOffset + 1));
			widthToAdvance -= charWidth;
			this.scrollOffset = (short) (this.scrollOffset + 1);
			if (this.scrollOffset >= this.text.length())
			{
				break;
			}
		}
	}

	/**
	 * Removes the character before the caret and does nothing at caret 0 or on empty text.
	 */
	private void deleteChar()
	{
		if (this.text.length() != 0 && this.caret != 0)
		{
			if (this.caret == this.text.length())
			{
				this.text = this.text.substring(0, this.text.length() - 1);
			}
			else if (this.caret > 0)
			{
				this.text = this.text.substring(0, this.caret - 1) + this.text.substring(this.caret);
			}

			this.caret = (short) (this.caret - 1);
			// Each deletion also scrolls back by one, clamped at 0, so earlier text comes back
			// into view.
			this.scrollOffset = (short) (this.scrollOffset - 1);

			if (this.scrollOffset < 0)
			{
				this.scrollOffset = 0;
			}
		}
	}

	/**
	 * Measures only the visible part up to the caret, against the box width less 16 px.
	 */
	private boolean textOverflows()
	{
		AppContext app = AppContext.getInstance();
		Font font = app.getFont(0);
		int visibleWidth = font.stringWidth(this.text.substring(this.scrollOffset, this.caret));
		return visibleWidth >= this.bounds.width - 16;
	}

	public final void updateItemStates(Menu source)
	{
	}

	/**
	 * Returns false for ids it does not handle.
	 */
	public final boolean onCommand(int id)
	{
		if (id == 5)
		{
			if (this.mode == 4 || this.mode == 5)
			{
				CursorController cursor = AppContext.getInstance().cursor;
				cursor.setMode(3, cursor.cursorX, cursor.cursorY, 1, 1);
			}

			// The TextBox is built once and reused, with room for at least 1024 characters or the
			// whole text.
			if (this.textBox == null)
			{
				this.textBox = new TextBox(Util.strings[50], this.text, Math.max(1024, this.text.length()), 0);
				this.okCommand = new Command(Util.strings[51], 1, 0);
				this.cancelCommand = new Command(Util.strings[1], 3, 0);
				this.textBox.addCommand(this.cancelCommand);
				this.textBox.addCommand(this.okCommand);
				this.textBox.setCommandListener(this);
			}

			this.menu.setVisible(false);
			this.menu.setActive(false);
			updateSoftKeys();
			this.textBox.setString(this.text);
			Util.setCurrent(this.textBox);

			return true;
		}

		if (id == 6)
		{
			close(true);
			return true;
		}

		if (id == 7)
		{
			this.forward = false;
			selectFrom(this.currentWord);
			return true;
		}

		if (id == 8)
		{
			// 1 - activeTab sends to the other tab when the tabs are numbered 0 and 1.
			return submit(1 - AppContext.getInstance().getScreen().activeTab);
		}

		return false;
	}

	/**
	 * Builds the request URL from a prefix, the text and, in mode 0 only, the hint, then sends it
	 * to the given tab and closes the editor as confirmed.
	 */
	private boolean submit(int target)
	{
		String prefix = "";

		if (this.mode == 4)
		{
			// For example, type 103 takes typePrefixes[1], while type 101 takes the URL of the
			// selected profile.
			prefix = (this.type == 101) ? Util.profileUrls[Util.selectedProfile] : Util.typePrefixes[this.type - 102];
		}
		else if (this.mode == 3)
		{
			prefix = Util.profileUrls[Util.selectedProfile];
		}

		String urlToSend = prefix + this.text + (this.hint != null && this.mode == 0 ? this.hint : "");
		NetworkRequest request = new NetworkRequest((byte) 0);
		request.tabIndex = target;
		request.sendUrl(urlToSend);
		close(false);

		return true;
	}

	/**
	 * The action ids given here are the ones forwardCommand receives back. -127 with an empty
	 * label leaves a soft key without an action.
	 */
	private void updateSoftKeys()
	{
		if (this.menu.open)
		{
			this.menuBar.setCommands(Util.strings[0], (byte) 1, "", (byte) -127, Util.strings[1], (byte) 5);
		}
		else
		{
			boolean isEmpty = this.text.length() == 0;
			int leftKey = isEmpty ? -127 : 2;
			String rightLabel = isEmpty ? "" : Util.strings[52];

			// Read-only modes put close (action 3) on that key in place of delete, and hide the
			// caret.
			if (this.readOnly)
			{
				leftKey = 3;
				rightLabel = Util.strings[1];
				this.cursorVisible = false;
			}

			this.menuBar.setCommands(Util.strings[0], (byte) 1, getSoftKeyLabel(), (byte) 4, rightLabel, (byte) leftKey);
		}
	}

	/**
	 * OK copies the TextBox string back, reruns the mode's reload step, scrolls to the end, places
	 * the caret at the end and clears the hint. Both commands return the display to the
	 * application.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == this.okCommand)
		{
			TextBox textBox = (TextBox) displayable;

			if (this.text != textBox.getString())
			{
				this.text = textBox.getString();
				reloadText();
				this.scrollOffset = Util.textOffsetFor(this.text, AppContext.getInstance().getFont(0), this.bounds.width - 24);
			}

			this.caret = (short) this.text.length();
			this.hint = "";
			updateSoftKeys();
		}
		Util.setCurrent(AppContext.getInstance());
		AppContext.getInstance().caret.repaint();
	}

	/**
	 * Runs the teardown for the current mode, then the common cleanup. The cancelled flag decides
	 * whether mode 2 keeps the text and whether modes 2 and 3 record it for suggestions.
	 */
	private void close(boolean cancelled)
	{
		AppContext app = AppContext.getInstance();
		CursorController cursor = app.cursor;

		switch (this.mode)
		{
		case 1: // find text in page
			cursor.hidden = false;
			if (this.currentWord != null)
			{
				Caret caret = app.caret;
				Document document = caret.document;
				Rect2 bounds = caret.getCursorRect();

				// When the view extends past the document's right or bottom edge, it is scrolled
				// back so its edge lines up; for example, document width 500 and view width 240
				// give scrollX 260.
				if (bounds.getBottom() > document.height || bounds.getRight() > document.width)
				{
					short scrollX = (bounds.getRight() > document.width) 
					? (short) (document.width - caret.toLogical(caret.getWidthPx())) 
					: (short) ((int) caret.scrollX);

					short scrollY = (bounds.getBottom() > document.height) 
					? (short) (document.height - caret.toLogical(caret.getHeightPx())) 
					: (short) ((int) caret.scrollY);

					cursor.scrollTo(scrollX, scrollY, false);
				}

				// The page cursor lands at the start of the match, and the match highlight is then
				// removed.
				cursor.setCursor(this.currentWord.getSelX(true), this.currentWord.getY());
				this.currentWord.setSelection((byte) -1, (byte) -1, true);
				if ((this.currentWord.getFlags() & 32) == 32)
				{
					cursor.tryMove((byte) 4);
				}
			}

			break;

		case 2: // ItemEditor
			cursor.hidden = false;
			if (this.editorInfo != null)
			{
				if (!cancelled)
				{
					this.editorInfo.setValue(this.text);
				}
				else
				{
					// On cancel, the item's area is repainted so its old value shows again.
					app.caret.paintClipped(this.editorInfo.getX(), this.editorInfo.getY(), this.editorInfo.getWidth(), this.editorInfo.getHeight());
				}
			}

			if (!cancelled)
			{
				EvdeNix.instance().getAutoInput().remember(this.text);
			}
			break;

		case 3: // UrlEdit
			if (!cancelled)
			{
				EvdeNix.instance().getAutoInput().remember(this.text);
			}
			break;

		case 4: // text taken from the page selection
		case 5: // phone number taken from the page selection
			// The page cursor returns to mode 1 with no selection box.
			app.cursor.autoMove = false;
			cursor.setMode(1, -1, -1, -1, -1);
		}

		this.menu.setVisible(false);

		if (this.commitTimer != null)
		{
			this.commitTimer.cancel();
		}
		if (this.blinkTimer != null)
		{
			this.blinkTimer.cancel();
		}

		this.editorInfo = null;
		app.setEditor(null);
		this.buffer = null;
		this.bufferGraphics = null;
		Util.repaint();
	}

	/**
	 * Find mode shows no suggestions. In the other modes the hint is the part of the suggestion
	 * beyond the typed length; for example, text "ab" with suggestion "abcd" gives "cd". A
	 * suggestion no longer than the text gives no hint.
	 */
	private void updateHint()
	{
		switch (this.mode)
		{
		case 1: // find text in page
			return;

		default:
		{
			this.hint = this.predictor.suggest(this.text);
			if (this.hint != null && this.hint.length() > 0)
			{
				if (this.hint.length() <= this.text.length())
				{
					this.hint = null;
					return;
				}
				this.hint = this.hint.substring(this.text.length());
			}
		}
		}
	}

	/**
	 * In find mode it advances the incremental search by one typing step. In modes 4 and 5 it
	 * rebuilds the text from the page selection while the cursor is in mode 2.
	 */
	public final void reloadText()
	{
		switch (this.mode)
		{
		case 1: // find text in page
		{
			if (this.busy)
			{
				return;
			}

			this.busy = true;

			try
			{
				// Exactly one character removed from the end shrinks the current match by one
				// instead of searching again.
				if (this.text.length() == this.lastText.length() - 1
						&& this.lastText.startsWith(this.text)
						&& this.currentWord != null)
				{
					// An end equal to the start means only one character was matched, so deleting
					// it clears the range.
					if (this.currentWord.getSelEnd() == this.currentWord.getSelStart())
					{
						this.currentWord.setSelection((byte) -1, (byte) -1, true);
					}
					else
					{
						this.currentWord.setSelection(this.currentWord.getSelStart(), (byte) (this.currentWord.getSelEnd() - 1), true);
					}
				}
				else if (this.text.length() == 1)
				{
					findAndSelect(this.text);
				}
				else if (this.currentWord != null)
				{
					// When the character after the current match equals the last typed character,
					// the match grows in place; for example, "hello" matched 0..1 for "he" grows
					// to 0..2 for "hel". Any other change searches from the view again.
					Word word = this.currentWord;

					if (word.text.length() > word.getSelEnd() + 1
							&& word.text.substring(word.getSelEnd() + 1).charAt(0) == this.text.charAt(this.text.length() - 1))
					{
						word.setSelection(word.getSelStart(), (byte) (word.getSelEnd() + 1), true);
					}
					else
					{
						findAndSelect(this.text);
					}
				}
				else
				{
					findAndSelect(this.text);
				}
			}
			catch (Exception ex)
			{
			}

			// Also reached when the search throws, so the next step compares against this text.
			this.lastText = this.text;
			this.busy = false;
			break;
		}

		case 4: // text taken from the page selection
		case 5: // phone number taken from the page selection
		{
			AppContext app = AppContext.getInstance();
			CursorController cursor = app.cursor;

			if (cursor.mode == 2)
			{
				this.scrollOffset = 0;
				this.caret = 0;
				this.text = "";

				// Joins the selected range of each selected word with a trailing space, skipping
				// words for which Util.findSpillover returns a Word.
				if (cursor.selectedItems != null)
				{
					for (int i = 0; i < cursor.selectedItems.size(); i++)
					{
						Word word = (Word) cursor.selectedItems.elementAt(i);

						if (Util.findSpillover(word) == null)
						{
							byte start = word.getSelStart();
							int end = word.getSelEnd() + 1;

							if (start != -1 && end != -1)
							{
								this.text = this.text + word.text.substring(start, end) + " ";
							}
						}
					}
				}

				// Mode 5 keeps only digits and '+', so "Call +1 555-01" becomes "+155501".
				if (this.mode == 5)
				{
					String digits = "";

					for (int i = 0; i < this.text.length(); i++)
					{
						char ch = this.text.charAt(i);

						if (Character.isDigit(ch) || ch == '+')
						{
							digits += ch;
						}
					}

					this.text = digits;
				}

				if (this.text.length() > 0)
				{
					// The caret is placed on the last character, not after it.
					this.caret = (short) (this.text.length() - 1);
					this.scrollOffset = Util.textOffsetFor(this.text, app.getFont(0), this.bounds.width - 24);
				}

				repaint();
			}
		}
		}
	}

	/**
	 * Mode 0 checks the URL with the hint included before submitting. Find mode moves to the next
	 * match. Modes 4 and 5 work in two presses: the first turns the cursor position into a
	 * selection, and the second submits or dials.
	 */
	private void onSelect()
	{
		AppContext app = AppContext.getInstance();

		switch (this.mode)
		{
		case 0: // UrlTyping
		{
			String text = this.text + (this.hint == null ? "" : this.hint);
			if (!Util.isValidUrl(text))
			{
				AppContext.getInstance().getToast().show("Invalid url!", null, 2500, true, null);
				return;
			}

			submit(app.getScreen().activeTab);
			break;
		}

		case 1: // find text in page
			this.forward = true;
			selectFrom(this.currentWord);
			break;

		case 3: // UrlEdit
			submit(app.getScreen().activeTab);
			break;

		case 2: // ItemEditor
			close(false);
			break;

		case 4: // text taken from the page selection
		case 5: // phone number taken from the page selection
		{
			CursorController cursor = app.cursor;
			Document document = app.caret.document;

			if (cursor.mode == 0)
			{
				// Takes the word under the cursor; mode 4 then selects a range from the cursor,
				// and mode 5 selects the word at it.
				Word word = (Word) document.findControlAt(cursor.cursorX, cursor.cursorY, 2, (short) 16);
				short selectStart = -1;

				if (word != null)
				{
					if (this.mode == 4)
					{
						word.selectWordRange(cursor.cursorX, cursor.cursorY, 1, 1);
					}
					else
					{
						word.selectWordAt(cursor.cursorX, cursor.cursorY);
					}

					if (word.getSelStart() != -1 && word.getSelEnd() != -1)
					{
						selectStart = word.getSelX(true);
						cursor.setMode(2, selectStart, word.getY(), word.getSelX(false) - selectStart - 1, word.getHeight());
						cursor.setCursor(cursor.selection.x, cursor.selection.y);
					}
				}

				// With no word or no range, a 2 by 2 selection box is used at the cursor instead.
				if (selectStart == -1)
				{
					cursor.setMode(2, cursor.cursorX, cursor.cursorY, 2, 2);
				}

				cursor.hoverTarget = word;
				cursor.moveCursor((byte) 4);
				updateSoftKeys();
			}
			else if (this.mode == 4)
			{
				submit(app.getScreen().activeTab);
			}
			else
			{
				EvdeNix.instance().openNativeApp("tel:" + this.text);
				close(false);
			}
		}
		}
	}

	/**
	 * Label for the middle soft key. Modes 4 and 5 show a picking label while the cursor is in
	 * mode 0, and the action label after that.
	 */
	private String getSoftKeyLabel()
	{
		switch (this.mode)
		{
		case 0: // UrlTyping
			return Util.strings[53];

		case 1: // find text in page
			return Util.strings[56];

		case 2: // ItemEditor
			return Util.strings[55];

		case 3: // UrlEdit
			return Util.labels[Util.selectedProfile];

		case 4: // text taken from the page selection
		{
			if (AppContext.getInstance().cursor.mode == 0)
			{
				return Util.strings[54];
			}

			if (this.type == 101)
			{
				return Util.labels[Util.selectedProfile];
			}

			return Util.altTypePrefixes[this.type - 102];
		}

		case 5: // phone number taken from the page selection
		{
			if (AppContext.getInstance().cursor.mode == 0)
			{
				return Util.strings[54];
			}

			return Util.strings[145];
		}
		}

		return "";
	}

	/**
	 * Starts a new search from the current view. Top-level children with flag 4 are scanned, and
	 * containers outside the view are skipped until the first visible word is found. Scanning
	 * starts at that word and goes on through the later containers from their first child. If
	 * nothing matches, selectFrom searches the whole document with wrap-around.
	 */
	private boolean findAndSelect(String query)
	{
		this.forward = true;
		boolean found = false;
		Caret caret = AppContext.getInstance().caret;
		Document document = caret.document;
		Rect2 viewBounds = caret.getCursorRect();
		clearSelection();

		for (Element container = document.getFirstChild(); container != null; container = container.getNext())
		{
			if ((container.getFlags() & 4) != 4)
			{
				continue;
			}

			Container wc = (Container) container;

			if (!found && !wc.intersects(viewBounds.x, viewBounds.y, viewBounds.width, viewBounds.height))
			{
				continue;
			}

			Element element = wc.getFirstChild();

			if (!found)
			{
				// start from the first word that is visible or lies before the view's bottom-right corner
				for (Element el = container.getFirstChild(); el != null; el = el.getNext())
				{
					if ((el.getFlags() & 16) == 16)
					{
						Word word = (Word) el;

						boolean intersects = Util.overlaps(viewBounds.x, viewBounds.y, viewBounds.width, viewBounds.height, word.getX(), word.getY(), word.getWidth(), word.getHeight());

						// A word also qualifies when it lies above and to the left of the view's
						// bottom-right corner.
						if (intersects || word.getX() <= viewBounds.getRight() && word.getY() <= viewBounds.getBottom())
						{
							element = word;
							found = true;
							break;
						}
					}
				}
			}

			if (selectInNodes(query, element))
			{
				return true;
			}
		}

		if (document.getFirstChild() != null)
		{
			return selectFrom(document.getFirstChild().getFirstChild());
		}

		// Reached only when the document has no children.
		AppContext.getInstance().getToast().show(Util.strings[57], null, 4000, true, null);
		return false;
	}

	/**
	 * Searches the siblings from start on, then each node after start.registry in the search
	 * direction, then wraps from the other end of the document. Shows a toast when nothing
	 * matches.
	 */
	private boolean selectFrom(Element start)
	{
		if (start == null)
		{
			return false;
		}

		if (selectInNodes(this.text, start))
		{
			return true;
		}

		for (Element nextNode = this.forward ? start.registry.getNext() : start.registry.getPrevious(); nextNode != null; nextNode = this.forward ? nextNode.getNext() : nextNode.getPrevious())
		{
			if (selectInNodes(this.text, this.forward ? nextNode.getFirstChild() : nextNode.getFirstDescendant()))
			{
				return true;
			}
		}

		// wrap around from the document's other end up to the starting node
		Document document = AppContext.getInstance().caret.document;
		Element node = this.forward ? document.getFirstChild() : document.getLastChild();
		// The wrap stops where the second loop began, so start's own node is scanned again from
		// its beginning and covers the part before start.
		Element stopNode = this.forward ? start.registry.getNext() : start.registry.getPrevious();

		while (node != stopNode)
		{
			if (selectInNodes(this.text, this.forward ? node.getFirstChild() : node.getFirstDescendant()))
			{
				return true;
			}
			node = this.forward ? node.getNext() : node.getPrevious();
		}

		AppContext.getInstance().getToast().show(Util.strings[57], null, 4000, true, null);
		return false;
	}

	/**
	 * Walks siblings in the search direction from start and tests every element with flag 16 as a
	 * Word; the first accepted match centres the view on itself.
	 */
	private boolean selectInNodes(String query, Element start)
	{
		if (start == null || query == null || query.length() == 0)
		{
			return false;
		}

		for (Element node = start; node != null; node = this.forward ? node.getNext() : node.getPrevious())
		{
			if ((node.getFlags() & 16) == 16)
			{
				Word word = (Word) node;
				Word previousWord = this.currentWord;

				if (matchWord(query, word))
				{
					if (this.forward)
					{
						// A match found going forward is moved onto the Word that
						// Util.findSpillover returns for it, when there is one.
						Word spillover = Util.findSpillover(this.currentWord);

						if (spillover != null)
						{
							spillover.setSelection(this.currentWord.getSelStart(), this.currentWord.getSelEnd(), true);
							this.currentWord.setSelection((byte) -1, (byte) -1, true);
							this.currentWord = spillover;
						}

						scrollTo(this.currentWord.getSelX(true), this.currentWord.getY());
						return true;
					}

					// With no earlier match, any backward hit is accepted.
					if (previousWord == null)
					{
						scrollTo(word.getSelX(true), word.getY());
						return true;
					}

					// Going backward, if the match landed in another piece on the same rectangle
					// as before, it is the same spot; the range is cleared and the scan goes on to
					// the previous element. An earlier match in the same word is a new spot.
					if (previousWord != word && previousWord.getX() == this.currentWord.getX()
							&& previousWord.getY() == this.currentWord.getY()
							&& previousWord.getWidth() == this.currentWord.getWidth()
							&& previousWord.getHeight() == this.currentWord.getHeight())
					{
						this.currentWord.setSelection((byte) -1, (byte) -1, true);
					}
					else
					{
						scrollTo(word.getSelX(true), word.getY());
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Case-insensitive substring search inside one word; a match is stored as an inclusive
	 * start..end range on the word and that word becomes currentWord. When searching the current
	 * word again, forward search starts after its last match and backward search takes the last
	 * match before its start, so repeated Next/Previous steps through several matches in the same
	 * word.
	 */
	private boolean matchWord(String query, Word word)
	{
		String wordText = word.text.toLowerCase();


		query = query.toLowerCase();

		short startChar = 0;
		short endChar = (short) wordText.length();
		int queryLength = query.length(), matchEnd = -1;

		// Searching the current match's word again limits the scan; for example, going forward
		// after a match at 2..4 starts at 5.
		if (word == this.currentWord)
		{
			if (this.forward)
			{
				startChar = (short) (this.currentWord.getSelEnd() + 1);
			}
			else
			{
				endChar = (short) this.currentWord.getSelStart();
			}
		}

		while (startChar < endChar)
		{
			char chStart = wordText.charAt(startChar++);

			if (chStart == query.charAt(0))
			{
				short queryIndex = 1;

				while (startChar < endChar && queryIndex < queryLength 
						&& wordText.charAt(startChar) == query.charAt(queryIndex))
				{
					startChar++;
					queryIndex++;
				}

				// Forward the first hit counts; backward the scan goes on to the last one.
				if (queryIndex == queryLength)
				{
					matchEnd = startChar;
					if (this.forward)
					{
						break;
					}
				}
			}
		}

		if (matchEnd != -1)
		{
			if (this.currentWord != null)
			{
				// Clearing the old highlight keeps at most one word selected.
				this.currentWord.setSelection((byte) -1, (byte) -1, true);
			}

			// matchEnd is one past the last matched char, so for a 3-char query ending at
			// index 7 the range is 5..7.
			word.setSelection((byte) (matchEnd - queryLength), (byte) (matchEnd - 1), true);
			this.currentWord = word;
			return true;
		}

		return false;
	}

	/**
	 * Removes the match highlight and forgets the matched word, so the next search starts fresh.
	 */
	private void clearSelection()
	{
		if (this.currentWord != null)
		{
			this.currentWord.setSelection((byte) -1, (byte) -1, true);
		}

		this.currentWord = null;
	}

	/**
	 * Centres the view on the point, clamped at 0; for example, x 400 with a view 240 wide scrolls
	 * to 280.
	 */
	private static void scrollTo(short x, short y)
	{
		Caret caret = AppContext.getInstance().caret;
		short targetX = (short) Math.max(0, x - caret.toLogical(caret.getWidthPx()) / 2);
		short targetY = (short) Math.max(0, y - caret.toLogical(caret.getHeightPx()) / 2);
		AppContext.getInstance().cursor.scrollTo(targetX, targetY, true);
	}
}
