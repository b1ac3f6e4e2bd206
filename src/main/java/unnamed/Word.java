/*
 * Draws one run of text at a position in a chosen font kind, with an optional highlighted
 * selection. styleFlags packs four bytes: font kind in bits 24-31, the baseline offset in bits
 * 16-23, and selection start and inclusive end in bits 8-15 and 0-7. Selection offsets are one
 * byte each, and 127 is stored for "none". Width, height and baseline always come from the font,
 * whether the word is built by setup or read by load. selectWordRange and selectWordAt map screen
 * areas to character offsets by measuring space-separated words.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Word extends Rect {
    
    /**
     * The starting value 0xffff leaves font kind and baseline at 0, and both selection bytes at
     * 0xff; those bytes read back as -1, meaning no selection.
     */
    private int styleFlags = 0xffff;
    public String text;

    public Word() {
        addFlags(16);
    }
    
    public Word(int x, int y, int color, int fontKind, String text) {
        setup((short) x, (short) y, color, (short) fontKind, text);
    }
    
    /**
     * Centres the text across width: x 10, width 100 and text 40 px wide give x 40. y comes in as
     * a top edge; setup takes it as a baseline and subtracts the baseline again.
     */
    public Word(int x, int y, int width, int color, int fontKind, String text) {
        Font font = AppContext.getInstance().getFont(fontKind);
        setup((short) (x + (width / 2 - font.stringWidth(text) / 2)),
              (short) (y + font.getBaselinePosition()), color,
              (short) fontKind, text);
    }

    /**
     * y is taken as the baseline and stored as the top edge. Width is set only when text is
     * non-null.
     */
    public final void setup(short x, short y, int color, short fontKind, String text) {
        addFlags(16);
        this.color = color;
        this.text = text;
        setFontKind((byte) fontKind);
        Font font;
        byte baseline = (byte) (font = AppContext.getInstance().getFont(fontKind)).getBaselinePosition();
        setBaseline(baseline);
        setX(x);
        setY((short) (y - baseline));
        if (this.text != null)
            setWidth((short) font.stringWidth(this.text));
        setHeight((short) font.getHeight());
    }
    
    public final void setFontKind(byte kind) {
        // The mask clears the old top byte before the new kind is added.
        styleFlags = (styleFlags & 0xffffff) + (kind << 24);
    }
    
    public final byte getFontKind() {
        return (byte) ((styleFlags & 0xff000000) >> 24);
    }
    
    public final void setBaseline(byte baseline) {
        // The baseline is the offset from the top edge down to the text baseline. paint adds it
        // back to y.
        styleFlags = (styleFlags & 0xff00ffff) + (baseline << 16);
    }
    
    public final byte getBaseline() {
        return (byte) ((styleFlags & 0xff0000) >> 16);
    }
    
    /**
     * At zoom 1 the text is drawn with the real font, split into prefix, highlighted selection and
     * suffix. At other zoom levels Util.drawText draws it without any selection.
     */
    public void paint(ScaledGraphics graphics) {
        int zoomLevel = graphics.zoomLevel;
        int savedColor = graphics.getColor();
        graphics.setColor(color);
        if (zoomLevel == 1) {
            byte selStart = getSelStart();
            byte selEnd = getSelEnd();
            byte fontKind = getFontKind();
            byte baseline = getBaseline();
            if (fontKind != 0)
                graphics.setFont(AppContext.getInstance().getFont(fontKind));
            // selEnd is inclusive, so the selected text is substring(selStart, selEnd + 1). For
            // "hello world" with a selection from 6 to 10, the prefix is "hello " and "world" is
            // highlighted.
            if (selStart != -1 && selEnd != -1) {
                Font font = AppContext.getInstance().getFont(fontKind);
                short prefixWidth = 0;
                if (selStart > 0)
                    prefixWidth = (short) font.stringWidth(text.substring(0, selStart));
                short selWidth = (short) font.stringWidth(text.substring(selStart, selEnd + 1));
                int textColor = graphics.getColor();
                if (selStart > 0)
                    graphics.drawString(text.substring(0, selStart), getX(), getY() + baseline,
                                 Graphics.LEFT | Graphics.BASELINE);
                // The selection is drawn in white on a blue box, then the caller's text colour is
                // restored for the suffix.
                graphics.setColor(0xff0000ff);
                graphics.fillRect(getX() + prefixWidth, getY(), selWidth, getHeight());
                graphics.setColor(0xffffffff);
                graphics.drawString(text.substring(selStart, selEnd + 1), getX() + prefixWidth,
                              getY() + baseline, Graphics.LEFT | Graphics.BASELINE);
                graphics.setColor(textColor);
                // When selEnd is the last index, the suffix drawn is empty.
                if (selEnd < text.length())
                    graphics.drawString(text.substring(selEnd + 1, text.length()),
                                  getX() + prefixWidth + selWidth, getY() + baseline,
                                  Graphics.LEFT | Graphics.BASELINE);
            } else
                graphics.drawString(text, getX(), getY() + baseline, Graphics.LEFT | Graphics.BASELINE);
            // Goes back to font kind Font.FACE_SYSTEM, whose value is 0, the kind that is never
            // swapped in.
            if (fontKind != 0)
                graphics.setFont(AppContext.getInstance().getFont(Font.FACE_SYSTEM));
        } else
            Util.drawText(graphics, text, getX(), getY(), getWidth(), getBaseline());
        graphics.setColor(savedColor);
    }
    
    /**
     * Reads and discards an int, then x, y as a baseline, a font code and UTF text. Codes 1-3 are
     * kept and any other code becomes 0. Size and baseline come from the font, and y is then moved
     * up to the top edge.
     */
    public void load(DataInputStream dis) throws EOFException, IOException {
        dis.readInt();
        setX(dis.readShort());
        setY(dis.readShort());
        short readShort = dis.readShort();
        int fontKind = 0;
        if (readShort == 1)
            fontKind = 1;
        else if (readShort == 2)
            fontKind = 2;
        else if (readShort == 3)
            fontKind = 3;
        setFontKind((byte) fontKind);
        text = dis.readUTF();
        Font font = AppContext.getInstance().getFont(fontKind);
        setWidth((short) font.stringWidth(text));
        setHeight((short) font.getHeight());
        setBaseline((byte) font.getBaselinePosition());
        setY(getY() - getBaseline());
    }
    
    /**
     * A 1x1 hit through selectWordRange gives the starting range. It then grows left and right
     * over digits and Util.wordChars; the start skips spaces and the end backs up to a digit.
     */
    public final void selectWordAt(int x, int y) {
        selectWordRange(x, y, 1, 1);
        int selStart = getSelStart();
        int selEnd = getSelEnd();
        int length = text.length();
        if (selStart != -1 && selEnd != -1) {
            for (int pass = 0; pass < 2; pass++) {
                int index;
                for (index = pass == 0 ? selStart - 1 : selEnd + 1; index >= 0 && index < length;
                     index = pass == 0 ? index - 1 : index + 1) {
                    boolean keep;
                    char ch;
                    if (!(keep = Character.isDigit(ch = text.charAt(index)))) {
                        for (int k = 0; k < Util.wordChars.length; k++) {
                            if (ch == Util.wordChars[k]) {
                                keep = true;
                                break;
                            }
                        }
                    }
                    if (!keep)
                        break;
                }
                // index is the first character that does not qualify, or -1 when the text start is
                // reached. The start moves past it and past any spaces.
                if (pass == 0) {
                    for (selStart = index + 1; selStart < text.length() &&
                         text.charAt(selStart) == ' '; selStart++)
                        ;
                } else {
                    for (selEnd = index - 1; selEnd >= 0 && !Character.isDigit(text.charAt(selEnd));
                         selEnd--)
                        ;
                }
            }
            // Only a span of at least two characters is stored and repainted. Otherwise the range
            // set by selectWordRange stays.
            if (selStart < selEnd)
                setSelection((byte) selStart, (byte) selEnd, true);
        }
    }
    
    /**
     * Walks space-separated words from x, moving by word width plus one space width, and marks the
     * words that overlap the area. It stops at the first miss after a hit. For "ab cd" with the
     * area over "cd", the start is 3 and the end 5; 5 equals the length and is stored as 4.
     */
    public final void selectWordRange(int areaX, int areaY, int areaW, int areaH) {
        if (text == null || text.length() == 0)
            return;
        int x = getX();
        short y = getY();
        short h = getHeight();
        int first = -1;
        int last = -1;
        int length = text.length();
        Font font;
        int charWidth = (font = AppContext.getInstance().getFont(getFontKind())).charWidth(' ');
        int end;
        for (int start = 0; start < length; start = end + 1) {
            for (end = start; end < length && text.charAt(end) != ' '; end++)
                ;
            int stringWidth = font.stringWidth(text.substring(start, end));
            if (Util.overlaps(areaX, areaY, areaW, areaH, x, y, stringWidth, h)) {
                if (first == -1)
                    first = start;
                last = end;
            } else if (first != -1)
                break;
            x += stringWidth + charWidth;
        }
        if (first != -1) {
            byte startByte = (byte) (first == -1 ? 127 : first);
            int endIdx = last == -1 ? 127 : last == text.length() ? last - 1 : last;
            styleFlags = (styleFlags & 0xffff0000) + ((startByte & 0xff) << 8) + (endIdx & 0xff);
        }
    }
    
    /**
     * Rejects a start below -1 or after end, and stores -1 as 127. With notify set, the word's box
     * is repainted through the caret.
     */
    public final void setSelection(byte start, byte end, boolean notify) {
        if (start < -1 || start > end)
            return;
        byte startFlag = start == -1 ? (byte) 127 : start;
        byte endFlag = end == -1 ? (byte) 127 : end;
        styleFlags = (styleFlags & 0xffff0000) + ((startFlag & 0xff) << 8) + (endFlag & 0xff);
        if (notify)
            AppContext.getInstance().caret.paintClipped(getX(), getY(), getWidth(), getHeight());
    }
    
    public final byte getSelStart() {
        byte start;
        if ((start = (byte) ((styleFlags & 0xff00) >> 8)) == 127)
            return -1;
        return start;
    }
    
    public final byte getSelEnd() {
        byte end;
        if ((end = (byte) (styleFlags & 0xff)) == 127)
            return -1;
        return end;
    }
    
    /**
     * Gives the pixel x of the selection's left edge, or with atStart false, just past its last
     * character. When nothing is selected, it gives the word's own x.
     */
    public final short getSelX(boolean atStart) {
        byte selStart = getSelStart();
        byte selEnd = getSelEnd();
        if (selStart == -1 || selEnd == -1)
            return getX();
        Font font = AppContext.getInstance().getFont(getFontKind());
        return (short) (getX() + font.stringWidth(text.substring(0, atStart ? selStart : selEnd + 1)));
    }
    
    public void reset() {
        text = null;
        clearBounds();
    }
    
}
