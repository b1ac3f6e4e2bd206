package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import evdenix.EvdeNix;

/**
 * One request to the rendering proxy, run by HttpLoader, and the page format it answers with.
 *
 * The request is a POST of: byte operation (OP_*), int user id, short screen width and height,
 * boolean load images (the answer leaves the images out when false), UTF url, then per
 * operation: an item post adds int control id and the form state (Document.writeState); a login
 * adds Document.writeLogin; an account sync adds UTF name, UTF password and boolean remember; a
 * registration adds UTF version and int build. Page requests end with the ids of the images the
 * tab already has (Document.writeImageIds).
 *
 * The answer's first X-CGI-Document-length bytes are the document: for a registration the int
 * user id; otherwise Document.load's header, int region count, and for each region Region.load,
 * int element count and each element as a byte kind (KIND_*) followed by what its load reads (a
 * link's int group comes before);
 * then int count of (int id, UTF string) pairs for the variable store and int count of (UTF label,
 * UTF url) feeds. The images after the document are read by Document.readImages.
 */
public final class NetworkRequest implements TabListener
{
	/**
	 * Operation codes are the request's first byte and are sent by value, so their numbers must
	 * stay as they are.
	 */
	public static final byte OP_URL = 0, OP_ITEM = 1, OP_AUTH = 2, OP_PING = 3, OP_SYNC = 4, OP_REGISTER = 5;
	/**
	 * Element kinds as readElement switches on them; any other byte ends loading with an
	 * IOException.
	 */
	public static final byte KIND_RECT = 1, KIND_WORD = 2, KIND_LINK = 3, KIND_INPUT = 4, KIND_CHOICE = 5, KIND_IMAGE = 6, KIND_INT = 7;

	public String url;
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Once this is true, onProgress shows nothing more.
	 */
	public boolean responseReady = false;
	public byte[] payload;
	/**
	 * -1 loads the page into whichever tab is active when it arrives.
	 */
	public int tabIndex = -1;

	private byte type;
	private byte operation;
	private String target;
	private int itemId;
	private Document page;
	private boolean remember;
	private Document result;
	/**
	 * total stays 0 until the first onProgress call stores the whole length; received sums the
	 * later calls.
	 */
	private long total, received;
	private boolean progressShown = false;

	/**
	 * Type 0 asks for a page, type 1 registers the program with the proxy.
	 */
	public NetworkRequest(byte type)
	{
		this.type = type;
		// Every request goes to the proxy; the page address travels in the body as target.
		url = EvdeNix.instance().getAppProperty("EvdeNix-Proxy");
	}

	public final void sendUrl(String address)
	{
		send(OP_URL, address, null);
	}

	public final void sendItem(int controlId, Document document)
	{
		// Kept in a field because prepare writes it later, when the controller runs the request.
		itemId = controlId;
		send(OP_ITEM, document.url, document);
	}

	public final void sendAuth(String address, Document document)
	{
		send(OP_AUTH, address, document);
	}

	public final void sendPing()
	{
		send(OP_PING, "", null);
	}

	public final void sendSync(boolean save)
	{
		remember = save;
		send(OP_SYNC, "", null);
	}

	public final void sendRegistration()
	{
		send(OP_REGISTER, "", null);
	}

	private void send(byte op, String address, Document document)
	{
		// prepare runs after submit and reads these fields, so they must be set first.
		operation = op;
		target = address;
		page = document;
		EvdeNix.instance().m_networkController.submit(this);
	}

	public final void prepare() throws java.io.IOException
	{
		AppContext app = AppContext.getInstance();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeByte(operation);
		// 0 until a registration stores the id the proxy returned.
		out.writeInt(Util.userId);
		out.writeShort(app.getScreenWidth());
		out.writeShort(app.getScreenHeight());
		out.writeBoolean(Util.loadImages);
		// writeUTF takes at most 65535 encoded bytes; a longer address makes prepare throw.
		out.writeUTF(target);
		if (operation == OP_ITEM)
		{
			out.writeInt(itemId);
			// OP_ITEM and OP_AUTH need a document; the other operations pass null.
			page.writeState(out);
		}
		else if (operation == OP_AUTH)
			page.writeLogin(out);
		else if (operation == OP_SYNC)
		{
			out.writeUTF(Util.accountName);
			out.writeUTF(Util.accountPassword);
			out.writeBoolean(Util.rememberPassword);
		}
		else if (operation == OP_REGISTER)
		{
			out.writeUTF(EvdeNix.m_version);
			out.writeInt(EvdeNix.m_buildId);
		}
		// Only page requests end with image ids; with no document on screen a zero count is sent.
		if (type == 0)
		{
			Document current = app.getScreen() == null ? null : app.getScreen().document;
			if (current != null)
				current.writeImageIds(out);
			else
				out.writeInt(0);
		}
		out.flush();
	}

	/**
	 * The first call gives the whole length, later calls the bytes read since the last one. A
	 * page's progress shows in the tooltip, whose button cancels the request; a finished or
	 * cancelled request shows no more.
	 */
	public final void onProgress(long bytes)
	{
		// A first call of 0 leaves total at 0, so the next call is taken as the whole length.
		if (total == 0)
			total = bytes;
		else
			received += bytes;
		// Registrations and an unknown or non-positive length show no progress.
		if (type != 0 || total <= 0 || responseReady)
			return;
		Tooltip toast = AppContext.getInstance().getToast();
		// The cancel button is set once; later calls only change the percentage.
		if (!progressShown)
			toast.setButtons("", (byte) -127, "", (byte) -127, Util.strings[1], (byte) 100);
		progressShown = true;
		// The longs keep received * 100 from overflowing. With 2000 announced and 500 read this
		// shows "25%"; more than announced still shows 100%.
		toast.show(Math.min(100, received * 100 / total) + "%", null, -1, false, this);
	}

	public final void onCommand(byte code)
	{
		// 100 is the code of the cancel button set in onProgress; complete shows no error for 3.
		if (code == 100)
			EvdeNix.instance().m_networkController.finishRequest((byte) 3);
	}

	public final void onDismiss()
	{
	}

	public final void setDocumentLoaded(boolean loaded) throws java.io.IOException
	{
		// A registration answer holds a user id, not a page; complete reads it.
		if (!loaded || type != 0 || payload == null)
			return;
		AppContext app = AppContext.getInstance();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		Document document = new Document(app.getScreen());
		document.load(in);
		// The read order must match the answer: header, regions with their elements, variable
		// store, then feeds.
		for (int regions = in.readInt(); regions > 0; regions--)
		{
			Region region = new Region();
			region.load(in);
			document.add(region);
			for (int n = in.readInt(); n > 0; n--)
			{
				// For a link, readElement has already read the group int before load.
				Element element = readElement(in.readByte(), document, in);
				element.load(in);
				region.add(element);
			}
		}
		document.variableStore = new ObjectLayer();
		for (int n = in.readInt(); n > 0; n--)
			document.variableStore.put(in.readInt(), in.readUTF());
		int feeds = in.readInt();
		if (feeds > 0)
			document.feeds = new FeedList();
		for (; feeds > 0; feeds--)
			document.feeds.add(new Bookmark(in.readUTF(), in.readUTF(), 0, 0));
		// Kept so that loadResources can read the images that follow the document into it.
		result = document;
		TabScreen screen = app.getScreen();
		// An explicit tabIndex also makes that tab the active one.
		int tab = tabIndex == -1 ? screen.activeTab : tabIndex;
		screen.tabs[tab].push(document);
		screen.activeTab = tab;
		app.currentTab = tab;
		screen.setDocument(document);
		// Message pages are kept out of the visited list.
		if (Util.rememberVisited && !document.isMessageUrl())
			EvdeNix.instance().getAutoUrl().remember(document.url, document.title);
		app.showScreen(screen, true, false);
	}

	private static Element readElement(byte kind, Document document, DataInputStream in) throws java.io.IOException
	{
		switch (kind)
		{
		case KIND_RECT:
			return new Rect();
		case KIND_WORD:
			return new Word();
		case KIND_LINK:
			// a link's group comes first; the empty icon data leaves page links without an icon
			return new LinkItem(document, 0, 0, 0, 0, "", "", new byte[0], in.readInt());
		case KIND_INPUT:
			return new Document.InputCallback(document);
		case KIND_CHOICE:
			Document.InputCallback choice = new Document.InputCallback(document);
			choice.kind = Document.InputCallback.KIND_CHOICE;
			return choice;
		case KIND_IMAGE:
			return new ImageItem(document);
		case KIND_INT:
			return new IntItem();
		default:
			throw new java.io.IOException("unknown element " + kind);
		}
	}

	public final void loadResources(InputStream stream) throws java.io.IOException
	{
		// Without a built document, for example after a registration, the images are not read.
		if (result != null)
			result.readImages(new DataInputStream(stream));
	}

	/**
	 * 1 is success; any other code shows EvdeNix.getErrorMessage(code) in the tooltip.
	 */
	public final void complete(byte error)
	{
		EvdeNix midlet = EvdeNix.instance();
		if (type == 1)
		{
			try
			{
				// Any failure, including a missing or short payload, continues with 0 and keeps
				// the old user id.
				if (error != 1)
					throw new java.io.IOException();
				Util.userId = new DataInputStream(new ByteArrayInputStream(payload)).readInt();
				Util.saveSettings();
				midlet.continueProcessing(1);
			}
			catch (Exception e)
			{
				midlet.continueProcessing(0);
			}
			return;
		}
		Tooltip toast = AppContext.getInstance().getToast();
		if (progressShown)
			toast.hide();
		// 3 is a cancel from the tooltip button and shows no error.
		if (error != 1 && error != 3)
			toast.show(midlet.getErrorMessage(error), null, 2500, true, null);
		// the wait cursor gives way
		Util.repaint();
	}
}
