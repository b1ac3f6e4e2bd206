/*
 * A link with a caption, url, icon index and a tag bitmask; NetworkRequest builds feeds from it.
 */
package unnamed;

public final class Bookmark {
	
    public String label;
    public String url;
    public int iconIndex;
    public int tagMask = 0;
    
    public Bookmark() {}
    
    public Bookmark(String name, String value, int kind, int flags) {
        this.label = name;
        this.url = value;
        this.iconIndex = kind;
        this.tagMask = flags;
    }
    
    public final int getTagCount() {
        // Masks 0 and 1 are their own count; otherwise the set bits among the low eight are
        // counted, so 6 gives 2.
        if (tagMask <= 1)
            return tagMask;
        int count = 0;
        for (int bit = 0; bit < 8; bit++) {
            if ((tagMask >> bit & 1) == 1)
                count++;
        }
        return count;
    }
	
}
