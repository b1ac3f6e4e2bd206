package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The browser view: two tabs, each with its own back and forward History; the page of the
 * active tab is shown.
 */
public final class TabScreen extends Caret {
    /**
     * Always two tabs; activeTab and tabIndex index this array.
     */
    public History[] tabs = { new History(), new History() };
    public int activeTab = 0;

    public TabScreen(short x, short y, short width, short height) {
        super(x, y, width, height, (byte) 4);
    }

    /**
     * A tab starts with an empty page, whose fields say that nothing is loaded yet.
     */
    public final void initialize() {
        document = new Document(this);
        menuBar = new MenuBar();
        // 98 is the back code that forwardCommand handles.
        menuBar.setCommands(Util.strings[0], (byte) -127, "", (byte) -127, Util.strings[12], (byte) 98);
        menuBar.owner = this;
        menuBar.setVisible(true);
        updateScrollBars();
    }

    public final short getTop() {
        return screenY;
    }

    public final short getBottom() {
        // The page area ends above the menu bar.
        return (short) (screenY + height - menuBar.height);
    }

    /**
     * Repaints the page after images arrived for it.
     */
    public final void flush() {
        repaint();
    }

    /**
     * The right soft key goes back in the active tab, or to the last list screen.
     */
    public final void forwardCommand(byte code) {
        // With nothing to go back to in this tab, the view leaves to the previous screen.
        if (code == 98 && !move(-1)) {
            app.goBack();
        }
    }

    /**
     * Steps back (-1) or forward (1) in the active tab, or shows its current page (0), at the
     * scroll position it was left at; a page that was freed is asked for again.
     */
    final boolean move(int delta) {
        History history = tabs[activeTab];
        if (!history.canMoveBy(delta)) {
            return false;
        }
        ((HistoryEntry) history.items.elementAt(history.index)).keepScroll(this);
        history.index += delta;
        HistoryEntry entry = (HistoryEntry) history.items.elementAt(history.index);
        if (entry.document == null) {
            // tabIndex keeps the reloaded page in this tab even if another tab is active when it
            // arrives.
            NetworkRequest request = new NetworkRequest((byte) 0);
            request.tabIndex = activeTab;
            request.sendUrl(entry.url);
        } else {
            setDocument(entry.document);
            setScroll(entry.scrollX, entry.scrollY);
            // The scaled graphics move opposite to the scroll.
            getScaled().setPosition(-scrollX, -scrollY);
            repaint();
        }
        return true;
    }

    /**
     * 4 goes back and 6 forward in the active tab.
     */
    public final boolean handleCommand(int key) {
        if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
            // The key counts as handled even when there is nowhere to move.
            move(key == Canvas.KEY_NUM4 ? -1 : 1);
            return true;
        }
        return false;
    }

    public final String getLabel() {
        return " 4: " + Util.strings[12] + "\n 6: Forward\n";
    }
}
