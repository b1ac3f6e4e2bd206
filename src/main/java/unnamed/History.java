/*
 * Keeps a back/forward list of visited pages as HistoryEntry records with a cursor index, and
 * frees page memory from the oldest end. push replaces the current entry when its URL is visited
 * again; otherwise it drops the forward entries and appends. The page being left has its images
 * notified and its scroll stored. popCount, findRenderable and totalSize walk the entries from
 * oldest to newest and skip those whose document was already freed.
 */
package unnamed;

import java.util.Vector;

public final class History {
    
    public Vector items;
    /**
     * Position of the current entry, -1 while nothing has been pushed. clear resets it, and
     * addEntry appends without moving it.
     */
    public int index = -1;

    public History() {
        items = new Vector();
    }
    
    /**
     * True only when index + delta is an existing position: with 3 entries and index 2, a delta of
     * 1 gives 3 and is refused.
     */
    public final boolean canMoveBy(int delta) {
        int index;
        if ((index = this.index + delta) <= items.size() - 1 && index >= 0)
            return true;
        else
            return false;
    }
    
    public final void push(Document page) {
        if (page == null || page.url == null)
            return;
        // Revisiting the current URL swaps in a fresh entry at the same position instead of
        // growing the list.
        if (index != -1) {
            HistoryEntry entry = (HistoryEntry) items.elementAt(index);
            if (entry.url.compareTo(page.url) == 0) {
                items.elementAt(index);
                items.removeElementAt(index);
                items.insertElementAt(makeEntry(page), index);
                return;
            }
        }
        // Pushing from the middle of the list drops every forward entry, so index is the last
        // position when pushNew appends.
        if (index < items.size() - 1) {
            for (int i = items.size() - 1; i > index; i--)
                items.removeElementAt(i);
        }
        pushNew(page);
    }
    
    public final void clear() {
        index = -1;
        items.removeAllElements();
    }
    
    public final void addEntry(String url, String login, Document document) {
        HistoryEntry entry = new HistoryEntry();
        entry.url = url;
        entry.login = login;
        entry.document = document;
        items.addElement(entry);
    }
    
    private void pushNew(Document document) {
        if (document.url == null)
            return;
        if (index != -1) {
            HistoryEntry entry = (HistoryEntry) items.elementAt(index);
            if (entry.document != null)
                entry.document.imageMemory(true);
            // The page being left keeps the scroll position it is shown at.
            entry.keepScroll(document.canvas);
        }
        items.addElement(makeEntry(document));
        // index moves onto the appended entry, which is now the last one.
        index++;
    }
    
    private HistoryEntry makeEntry(Document frame) {
        HistoryEntry entry = new HistoryEntry();
        entry.login = frame.login;
        entry.url = frame.url;
        entry.document = frame;
        entry.scrollX = frame.canvas.scrollX;
        entry.scrollY = frame.canvas.scrollY;
        return entry;
    }
    
    /**
     * Frees the oldest entry still holding a document and returns its pageId. If that document is
     * the one the browser view shows, it returns 0 without trying later entries.
     */
    public final int popCount() {
        for (int index = 0; index < items.size(); index++) {
            HistoryEntry entry = (HistoryEntry) items.elementAt(index);
            if (entry.document != null) {
                if (entry.document != AppContext.getInstance().getScreen().document) {
                    // The value returned is the document's pageId, the same figure totalSize adds
                    // up. Scroll is reset because the entry no longer holds a document.
                    int size = entry.document.pageId;
                    entry.document.destroy();
                    entry.document = null;
                    entry.scrollX = 0;
                    entry.scrollY = 0;
                    return size;
                }
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Returns the first FrameSource that a held document finds for id, searching from the oldest
     * entry, or null.
     */
    public final FrameSource findRenderable(int id) {
        for (int index = 0; index < items.size(); index++) {
            HistoryEntry entry = (HistoryEntry) items.elementAt(index);
            if (entry.document != null) {
                FrameSource frameSource = entry.document.findImageById(id);
                if (frameSource != null)
                    return frameSource;
            }
        }
        return null;
    }
    
    /**
     * Adds up pageId over entries that still hold a document, so freed entries count as zero.
     */
    public final int totalSize() {
        int total = 0;
        for (int index = 0; index < items.size(); index++) {
            HistoryEntry entry = (HistoryEntry) items.elementAt(index);
            if (entry.document != null)
                total += entry.document.pageId;
        }
        return total;
    }
    
}
