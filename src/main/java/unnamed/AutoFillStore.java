/*
 * Keeps a Vector of AutoFillEntry objects in memory and stores it as one record named "autofill"
 * plus the kind byte, so each kind has its own record. Entries change only in memory until save
 * runs, and load first drops whatever the list held. remember adds an entry or refreshes one by
 * exact address, suggest scans them all for the newest prefix match, and clear empties the list
 * and saves it at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Remembered texts for completion, kept in the record store: visited addresses (kind 0) or
 * typed input (kind 1).
 */
public final class AutoFillStore {
    public Vector entries = new Vector();
    private byte kind;

    public AutoFillStore(byte kind) {
        this.kind = kind;
    }

    public final void load() {
        entries.removeAllElements();
        // No record yet leaves the list empty.
        byte[] record = Util.readRecord("autofill" + kind);
        if (record == null)
            return;
        // Record layout is an int count, then per entry label, address and host as UTF, a long
        // lastUsed and an int key; a read error keeps the entries fully read before it.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int n = in.readInt(); n > 0; n--) {
                AutoFillEntry entry = new AutoFillEntry();
                entry.label = in.readUTF();
                entry.address = in.readUTF();
                entry.host = in.readUTF();
                entry.lastUsed = in.readLong();
                entry.key = in.readInt();
                entries.addElement(entry);
            }
        } catch (Exception e) {
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order must match load exactly, or later reads shift and fail.
            out.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                AutoFillEntry entry = (AutoFillEntry) entries.elementAt(i);
                out.writeUTF(entry.label);
                out.writeUTF(entry.address);
                out.writeUTF(entry.host);
                out.writeLong(entry.lastUsed);
                out.writeInt(entry.key);
            }
            Util.writeRecord("autofill" + kind, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public final void remember(String text) {
        // Typed input has no title, so the text doubles as its label.
        remember(text, text);
    }

    /**
     * Adds the text (a visited address with its page's title as label), or marks an entry that has
     * it as used now.
     */
    public final void remember(String text, String label) {
        // typed input (kind 1) is not kept while forgetTypedText is set
        if (text == null || text.length() == 0 || kind == 1 && Util.forgetTypedText)
            return;
        // A duplicate address only refreshes lastUsed; its label, host and key stay as they were.
        for (int i = 0; i < entries.size(); i++) {
            AutoFillEntry entry = (AutoFillEntry) entries.elementAt(i);
            if (entry.address.equals(text)) {
                entry.lastUsed = System.currentTimeMillis();
                return;
            }
        }
        AutoFillEntry entry = new AutoFillEntry();
        entry.address = text;
        entry.label = label == null || label.length() == 0 ? text : label;
        String domain = entry.getDomain();
        entry.host = domain.indexOf('/') == -1 ? domain : domain.substring(0, domain.indexOf('/'));
        entry.lastUsed = System.currentTimeMillis();
        entries.addElement(entry);
    }

    /**
     * The most recently used entry that starts with the text, with or without its scheme and
     * "www." before it; null when none does.
     */
    public final String suggest(String text) {
        if (text == null || text.length() == 0 || kind == 1 && Util.forgetTypedText)
            return null;
        AutoFillEntry best = null;
        String result = null;
        for (int i = 0; i < entries.size(); i++) {
            AutoFillEntry entry = (AutoFillEntry) entries.elementAt(i);
            String candidate = entry.address;
            for (int pass = 0; pass < 3 && candidate != null; pass++) {
                if (candidate.startsWith(text)) {
                    // The strict comparison keeps the earlier entry when lastUsed times are equal.
                    if (best == null || entry.lastUsed > best.lastUsed) {
                        best = entry;
                        result = candidate;
                    }
                    break;
                }
                candidate = pass == 0 ? entry.getDomain() : (candidate.startsWith("www.") ? candidate.substring(4) : null);
            }
        }
        return result;
    }

    public final void clear() {
        entries.removeAllElements();
        // Also overwrites the stored record with the empty list.
        save();
    }
}
