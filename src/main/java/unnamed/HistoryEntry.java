package unnamed;

/**
 * One back/forward step of a tab: the page's url and login, and the page itself while it is kept.
 */
public final class HistoryEntry {
    public String url;
    public String login;
    public Document document;
    public short scrollX;
    public short scrollY;

    /**
     * Keeps the view's scroll position when the view shows this entry's page.
     */
    public final void keepScroll(Caret view) {
        // Compared by identity, so a view showing any other page leaves the stored position
        // unchanged.
        if (document == view.document) {
            scrollX = view.scrollX;
            scrollY = view.scrollY;
        }
    }
}
