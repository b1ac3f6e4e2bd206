package unnamed;

/**
 * One remembered text: a visited address (label, its host, when it was last used) or a typed
 * input; key is the icon index.
 */
public final class AutoFillEntry {
    public String label;
    public String host;
    public long lastUsed;
    public int key;

    /**
     * The address without its scheme.
     */
    public final String getDomain() {
        return label.startsWith("http://") ? label.substring(7) : label;
    }
}
