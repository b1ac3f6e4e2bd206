package unnamed;

/**
 * One remembered text: a visited address with the page's title as label, or a typed input, which
 * is its own label; host is the address's host and key the icon index.
 */
public final class AutoFillEntry {
    public String label;
    public String host;
    public long lastUsed;
    public int key;
    String address;

    /**
     * The address without its scheme.
     */
    public final String getDomain() {
        return address.indexOf("://") == -1 ? address : address.substring(address.indexOf("://") + 3);
    }
}
