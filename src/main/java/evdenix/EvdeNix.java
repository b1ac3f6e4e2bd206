/*
 * Starts the MIDlet and walks it through startup as a chain of one-shot timers, each task calling
 * timerCallback with a step code. Code 0 sends a registration request and then polls with code 1
 * every 500 ms, code 2 builds the tab screen and first screen, and code 3 shuts down;
 * continueProcessing lets outside code end polling early. The class also keeps lazily loaded
 * autofill stores and bookmarks, frees memory on request, and routes native text and list editors
 * back to a pending Document.InputCallback through commandAction.
 */
package evdenix;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

import unnamed.Document;
import unnamed.AppContext;
import unnamed.TimerCallback;

public class EvdeNix extends MIDlet implements TimerCallback, CommandListener
{
	public static String m_version = "EvdeNix Beta 0.9/MIDP2.0 CLDC1.0";
	public static int m_buildId = 411;

	/**
	 * Set by the first startApp call; any later startApp returns at once, so startup runs only
	 * once.
	 */
	private static EvdeNix instance = null;
	private AppContext mainCanvas;

	private unnamed.AutoFillStore autoUrl = null, autoInput = null;
	private java.util.Vector topBookmarks = null;
	private javax.microedition.lcdui.Image blankPageIcon;

	public unnamed.HttpLoader m_networkController;
	private java.util.Timer timer;

	public byte[] m_lastDocumentData = null;
	/**
	 * 512 bytes kept allocated so collectMemory can release them before reclaiming more; it
	 * rebuilds them on each of its exits.
	 */
	public static byte[] reserveBuffer = null;
	private byte initStep = 0;

	private javax.microedition.lcdui.Command okCommand, selectCommand, cancelCommand;
	private Document.InputCallback pendingListener;

	public void startApp()
	{
		if (instance != null)
			return;

		instance = this;

		m_networkController = new unnamed.HttpLoader();

		// Read before Util.init(); when it returns true the first task uses code 2 and skips
		// registration, otherwise code 0.
		boolean fullInit = unnamed.Util.isSetUp();

		unnamed.Util.init();

		mainCanvas = new unnamed.AppContext();

		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(mainCanvas);

		mainCanvas.setFullScreenMode(true);

		reserveBuffer = new byte[512];

		timer = new java.util.Timer();
		timer.schedule(new unnamed.TimerCallbackTask(this, fullInit ? 2 : 0), 1200);
	}

	public synchronized void continueProcessing(int type)
	{
		// Type 1 skips any remaining polls and builds the screens now.
		if (type == 1)
		{
			// The start page follows at once, and timerCallback cancels the polling timer: the
			// first task of a new timer may never run in MicroEmulator, whose timer thread can miss
			// the wake-up of a task scheduled as it starts.
			timerCallback(2);
		}
		else
		{
			// With initStep at 100, the direct call below increments it to 101 and takes the
			// failure branch, which terminates 2 s later.
			initStep = 100;
			timerCallback(1);
		}
	}

	public synchronized void timerCallback(int code)
	{
		// The Timer that fired is cancelled and dropped; each branch that continues creates a new
		// Timer for its single task.
		timer.cancel();
		timer = null;

		try
		{
			switch (code)
			{
			case 0:
				// full init: send the request, then poll
				mainCanvas.showProgress("Initializing...", 0, 0);
				(new unnamed.NetworkRequest((byte)1)).sendRegistration();
				timer = new java.util.Timer();
				timer.schedule(new unnamed.TimerCallbackTask(this, 1), 500);
				break;
			case 1:
				// Steps 1 to 99 update the progress display; the 100th poll, about 50 s after the
				// request was sent, gives up.
				++initStep;
				if (initStep < 100)
				{
					mainCanvas.showProgress("Initializing...", initStep, 0);
					timer = new java.util.Timer();
					timer.schedule(new unnamed.TimerCallbackTask(this, 1), 500);
				}
				else
				{
					mainCanvas.showProgress("Failed! Please, try again later.", 0, 0);
					timer = new java.util.Timer();
					timer.schedule(new unnamed.TimerCallbackTask(this, 3), 2000);
				}
				break;
			case 2:
				// quick init
				mainCanvas.initScreen();
				mainCanvas.tabScreen = new unnamed.TabScreen((short)0, (short)0, (short)mainCanvas.getScreenWidth(), (short)mainCanvas.getScreenHeight());
				mainCanvas.tabScreen.initialize();
				mainCanvas.top = mainCanvas.tabScreen.getTop();
				mainCanvas.bottom = mainCanvas.tabScreen.getBottom();
				unnamed.Util.prepare();
				mainCanvas.showScreen(unnamed.Util.createScreen((byte)0), true, false);
				break;
			case 3:
				// terminate
				destroyApp(false);
				notifyDestroyed();
				break;
			default:
				break;
			}
			unnamed.Util.flushView();
		}
		catch (Exception e)
		{ }
	}

	public void destroyApp(boolean unconditional)
	{
		unnamed.Util.saveSettings();
		unnamed.Util.shutdown();
		if (autoUrl != null)
			autoUrl.save();
		if (autoInput != null)
			autoInput.save();
	}

	public void pauseApp()
	{
	}

	public void openNativeApp(String path)
	{
		try
		{
			pauseApp();
			notifyPaused();
			try
			{
				// Under MIDP a true result means the request is handled only after this MIDlet
				// exits, so it is destroyed; otherwise it asks to resume.
				if (platformRequest(path))
				{
					destroyApp(true);
					notifyDestroyed();
					return;
				}
			}
			catch (Exception e)
			{ }
			resumeRequest();
		}
		catch (Exception e)
		{ }
	}

	public static EvdeNix instance()
	{
		return instance;
	}

	public unnamed.AutoFillStore getAutoUrl()
	{
		if (autoUrl == null)
		{
			autoUrl = new unnamed.AutoFillStore((byte)0);
			autoUrl.load();
		}
		return autoUrl;
	}

	public unnamed.AutoFillStore getAutoInput()
	{
		if (autoInput == null)
		{
			autoInput = new unnamed.AutoFillStore((byte)1);
			autoInput.load();
		}
		return autoInput;
	}

	public void setTopBookmarks()
	{
		if (topBookmarks == null)
			topBookmarks = new java.util.Vector(5);
		topBookmarks.removeAllElements();
		java.util.Vector list = unnamed.Util.getItems(false);
		for (int i = 0; i < list.size() && i < 5; ++i)
			topBookmarks.addElement(list.elementAt(i));
	}

	public java.util.Vector getTopBookmarks()
	{
		if (topBookmarks == null)
		{
			topBookmarks = new java.util.Vector(5);
			setTopBookmarks();
			unnamed.Util.reset();
		}
		return topBookmarks;
	}

	public javax.microedition.lcdui.Image getBlankPageIcon()
	{
		if (blankPageIcon == null)
		{
			try
			{
				blankPageIcon = javax.microedition.lcdui.Image.createImage("/evdenix/res/blankpage_icon.png");
			}
			catch (Exception ex)
			{ }
		}
		return blankPageIcon;
	}

	public String getErrorMessage(byte error)
	{
		String text = null;
		// Codes 2, 3, 4 and 6 have their own string, with 3 and 4 mapping to 130 and 129; any
		// other code, including 1 and 5, gets entry 132.
		switch (error)
		{
		case 2:
			text = unnamed.Util.strings[128];
			break;
		case 3:
			text = unnamed.Util.strings[130];
			break;
		case 4:
			text = unnamed.Util.strings[129];
			break;
		case 6:
			text = unnamed.Util.strings[131];
			break;
		default:
			text = unnamed.Util.strings[132];
			break;
		}
		return text;
	}

	/**
	 * Drops the reserve buffer and the last document data, crediting that data's length against
	 * desired, then pops entries from tabs[0] and, once it reports 0, from tabs[1] until the
	 * summed sizes exceed desired; -1 pops until both report 0. Example: desired 10000 less 4000
	 * of document data leaves 6000, and pops of 3000 and 4000 reach 7000 and stop. The reserve is
	 * rebuilt on every exit; gc runs only after the target is reached.
	 */
	public void collectMemory(int desired)
	{
		int freeSize = 0;
		if (reserveBuffer != null)
			reserveBuffer = null;
		System.out.println("free we have: " + Runtime.getRuntime().freeMemory());
		System.out.println("free needed: " + desired);
		if (m_lastDocumentData != null)
		{
			if (desired != -1)
				desired -= m_lastDocumentData.length;
			m_lastDocumentData = null;
		}
		if (mainCanvas.getScreen().document == null)
		{
			reserveBuffer = new byte[512];
			return;
		}
		// A request smaller than the document's image memory returns without popping anything.
		if (desired != -1 && desired < mainCanvas.getScreen().document.imageMemory(true))
		{
			reserveBuffer = new byte[512];
			return;
		}
		// -1 means free as much as possible
		while (true)
		{
			int size = mainCanvas.getScreen().tabs[0].popCount();
			if (size == 0)
			{
				size = mainCanvas.getScreen().tabs[1].popCount();
				if (size == 0)
				{
					reserveBuffer = new byte[512];
					return;
				}
			}
			System.out.println("freeing this much: " + size);
			System.out.println("free we have: " + Runtime.getRuntime().freeMemory());
			freeSize += size;
			if (desired < freeSize && desired != -1)
				break;
		}
		reserveBuffer = new byte[512];
		Runtime.getRuntime().gc();
	}

	public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d)
	{
		// The line editor's OK is matched by identity and the list's select command by its OK
		// type; Cancel matches neither, so the callback gets no value and stays pending. Every
		// path returns to the main canvas.
		if (c == okCommand)
		{
			javax.microedition.lcdui.TextBox obj = (javax.microedition.lcdui.TextBox)d;
			pendingListener.setValue(obj.getString());
			pendingListener = null;
		}
		else if (c.getCommandType() == javax.microedition.lcdui.Command.OK)
		{
			javax.microedition.lcdui.List obj = (javax.microedition.lcdui.List)d;
			pendingListener.setOptionIndex(obj.getSelectedIndex());
			pendingListener = null;
		}
		unnamed.Util.setCurrent(unnamed.AppContext.getInstance());
	}

	public javax.microedition.lcdui.TextBox getLineEdit(Document.InputCallback listener)
	{
		pendingListener = listener;
		// The editor accepts up to 2048 characters with no input constraint, so a longer current
		// value is cut to its first 2048.
		javax.microedition.lcdui.TextBox prompt = new javax.microedition.lcdui.TextBox(unnamed.Util.strings[137], "", 2048, 0);
		String text = listener.value;
		if (text != null)
			prompt.setString(text.length() < 2048 ? text : text.substring(0, 2048));
		okCommand = new javax.microedition.lcdui.Command(unnamed.Util.strings[51], javax.microedition.lcdui.Command.SCREEN, 0);
		cancelCommand = new javax.microedition.lcdui.Command(unnamed.Util.strings[1], javax.microedition.lcdui.Command.CANCEL, 0);
		prompt.addCommand(cancelCommand);
		prompt.addCommand(okCommand);
		prompt.setCommandListener(this);
		return prompt;
	}

	public javax.microedition.lcdui.List getListBox(Document.InputCallback listener)
	{
		pendingListener = listener;
		javax.microedition.lcdui.List list = new javax.microedition.lcdui.List(unnamed.Util.strings[133], javax.microedition.lcdui.List.EXCLUSIVE, listener.options, null);
		selectCommand = new javax.microedition.lcdui.Command(unnamed.Util.strings[51], javax.microedition.lcdui.Command.OK, 0);
		cancelCommand = new javax.microedition.lcdui.Command(unnamed.Util.strings[1], javax.microedition.lcdui.Command.CANCEL, 0);
		list.addCommand(cancelCommand);
		list.addCommand(selectCommand);
		list.setCommandListener(this);
		return list;
	}
}
