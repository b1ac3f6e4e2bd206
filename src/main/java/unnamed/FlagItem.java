package unnamed;

public final class FlagItem {
	
    public String name;
    public String value;
    public int kind;
    public int flags = 0;
    
    public FlagItem() {}
    
    public FlagItem(String name, String value, int kind, int flags) {
        this.name = name;
        this.value = value;
        this.kind = kind;
        this.flags = flags;
    }
    
    /**
     * Counts set bits in the low 8 bits only. Values up to 1, including negatives, are returned
     * unchanged. Example: 0x0B gives 3.
     */
    public final int bitCount() {
        if (flags <= 1)
            return flags;
        int count = 0;
        for (int bit = 0; bit < 8; bit++) {
            if ((flags >> bit & 1) == 1)
                count++;
        }
        return count;
    }
	
}
