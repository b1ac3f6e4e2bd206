package unnamed;

/**
 * A Word that is a focusable control of its document; count is its group.
 */
public abstract class CountedItem extends Word implements Selectable {
    public int count;

    public CountedItem(Document doc) {
        // Registers with the document before any focus search runs, and sets flag 0x20.
        doc.addControl(this);
        addFlags(0x20);
    }

    /**
     * Gaining focus repaints the item so its focus outline shows.
     */
    public boolean focusGained() {
        Util.repaintControl(this);
        return false;
    }

    /**
     * Losing focus repaints too, so the outline goes away; neither method reports a change.
     */
    public boolean focusLost() {
        Util.repaintControl(this);
        return false;
    }

    public final int getGroup() {
        return count;
    }
}
