package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the proxy stand-in: lays a small HTML page out for the phone's screen width and writes
 * it in the program's page format (see unnamed.NetworkRequest). Text is measured with estimated
 * character widths of the phone's small font.
 */
final class PageLayout {
    static final int LINE = 18, BASELINE = 9, MARGIN = 4;
    private static final Pattern TOKEN = Pattern.compile("<(/?)(\\w+)([^>]*)>|([^<]+)");
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)(?:\\s*=\\s*\"([^\"]*)\")?");

    final String url;
    final int width;
    String title = "", login = "";
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private int count, x = MARGIN, y = MARGIN, nextGroup = 1;
    final Map<Integer, String> variables = new LinkedHashMap<>();
    final List<String[]> feeds = new ArrayList<>();
    /** The form controls by id: name, type, value, the form's action and, for a choice, its options. */
    final Map<Integer, Field> fields = new LinkedHashMap<>();
    private final Map<String, Integer> radioGroups = new LinkedHashMap<>();
    private String form, choice;
    private Field select;

    static final class Field {
        String name, type, value, action;
        List<String> options = new ArrayList<>();
        int selected;
        boolean checked;
    }
    /** id, file of each image on the page */
    final Map<Integer, Path> images = new LinkedHashMap<>();

    PageLayout(String url, int width) {
        this.url = url;
        this.width = width;
    }

    static int textWidth(String text, boolean bold) {
        int w = 0;
        for (char c : text.toCharArray())
            w += c == ' ' ? 3 : (Character.isUpperCase(c) || c == 'm' || c == 'w') ? 8 : 6;
        return bold ? w + text.length() / 2 : w;
    }

    /** Lays out the HTML; img sources are looked up beside the page's file, in dir. */
    void html(String html, Path dir) throws IOException {
        Matcher m = TOKEN.matcher(html);
        boolean bold = false, inTitle = false;
        String link = null;
        int group = 0;
        while (m.find()) {
            if (m.group(4) != null) {
                String text = m.group(4).replaceAll("\\s+", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
                if (inTitle)
                    title += text.trim();
                else if (choice != null) {
                    select.options.add(text.trim());
                    choice = null;
                }
                else if (text.trim().length() > 0 || x > MARGIN)
                    text(text, bold, link, group);
                continue;
            }
            boolean close = m.group(1).length() > 0;
            String tag = m.group(2).toLowerCase();
            Map<String, String> attrs = attributes(m.group(3));
            switch (tag) {
                case "title": inTitle = !close; break;
                case "h1": case "h2": case "h3": case "b": case "strong":
                    bold = !close;
                    if (tag.startsWith("h")) newLine(!close);
                    break;
                case "p": case "div": case "ul": newLine(true); break;
                case "br": case "li": newLine(false); if (tag.equals("li") && !close) text("- ", false, null, 0); break;
                case "a":
                    link = close ? null : absolute(attrs.get("href"));
                    group = close ? 0 : nextGroup++;
                    break;
                case "meta": if ("login".equals(attrs.get("name"))) login = attrs.get("content"); break;
                case "form": form = close ? null : absolute(attrs.getOrDefault("action", url)); break;
                case "input": input(attrs); break;
                case "select":
                    if (close) { choice(select); select = null; }
                    else { select = field(attrs.get("name"), "select", ""); }
                    break;
                case "option": if (!close && select != null) { choice = ""; if (attrs.containsKey("selected")) select.selected = select.options.size(); } break;
                case "img": if (attrs.containsKey("src")) image(dir.resolve(attrs.get("src"))); break;
                case "link":
                    if ("application/rss+xml".equals(attrs.get("type")))
                        feeds.add(new String[] { attrs.getOrDefault("title", "Feed"), absolute(attrs.get("href")) });
                    break;
                default: break;
            }
        }
    }

    private Field field(String name, String type, String value) {
        Field f = new Field();
        f.name = name;
        f.type = type;
        f.value = value;
        f.action = form;
        return f;
    }

    /** A form control: radios of one name share the upper 16 bits of their ids, others have their own. */
    private void input(Map<String, String> attrs) throws IOException {
        String type = attrs.getOrDefault("type", "text");
        String name = attrs.getOrDefault("name", "");
        if (type.equals("hidden"))
            return;
        Field f = field(name, type, attrs.getOrDefault("value", ""));
        f.checked = attrs.containsKey("checked");
        int id;
        if (type.equals("radio")) {
            Integer group = radioGroups.get(name);
            if (group == null)
                radioGroups.put(name, group = fields.size() + 1);
            id = group << 16 | (fields.size() + 1);
        } else
            id = (fields.size() + 1) << 16;
        fields.put(id, f);
        int kind, w, h = 16;
        String shown = f.value;
        switch (type) {
            case "password": kind = 1; w = 100; break;
            case "url": kind = 15; w = 120; break;
            case "checkbox": case "radio":
                kind = type.equals("radio") ? 4 : 3;
                w = h = 12;
                shown = attrs.containsKey("checked") ? "1" : "0";
                break;
            case "submit": case "reset":
                kind = attrs.containsKey("data-action") ? 14 : type.equals("reset") ? 7 : 5;
                if (attrs.containsKey("data-action"))
                    variables.put(id, attrs.get("data-action"));
                w = textWidth(f.value, false) + 12;
                break;
            default: kind = 0; w = 100; break;
        }
        w = Math.min(w, width - 2 * MARGIN);
        if (x + w > width - MARGIN)
            newLine(false);
        out.writeByte(4);
        out.writeInt(0);
        out.writeInt(id);
        out.writeByte(kind);
        control(w, h);
        out.writeUTF(shown);
    }

    private void control(int w, int h) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        x += w + 4;
        count++;
    }

    private void choice(Field f) throws IOException {
        int id = (fields.size() + 1) << 16;
        fields.put(id, f);
        int w = 24;
        for (String option : f.options)
            w = Math.max(w, textWidth(option, false) + 24);
        if (x + w > width - MARGIN)
            newLine(false);
        out.writeByte(5);
        out.writeInt(0);
        out.writeInt(id);
        control(Math.min(w, width - 2 * MARGIN), 16);
        out.writeShort(f.options.size());
        for (String option : f.options)
            out.writeUTF(option);
        out.writeShort(f.selected);
        out.writeByte(0);
    }

    static Map<String, String> attributes(String s) {
        Map<String, String> attrs = new LinkedHashMap<>();
        Matcher a = ATTR.matcher(s);
        while (a.find())
            attrs.put(a.group(1).toLowerCase(), a.group(2) == null ? "" : a.group(2));
        return attrs;
    }

    String absolute(String href) {
        if (href == null || href.startsWith("http://") || href.startsWith("https://"))
            return href;
        if (href.startsWith("/")) {
            int slash = url.indexOf('/', 7);
            return (slash == -1 ? url : url.substring(0, slash)) + href;
        }
        return url.substring(0, url.lastIndexOf('/') + 1) + href;
    }

    void newLine(boolean gap) {
        if (x > MARGIN || gap)
            y += x > MARGIN ? LINE : 0;
        if (gap && y > MARGIN)
            y += LINE / 2;
        x = MARGIN;
    }

    /** Flows the text word by word; each piece on a line becomes one Word or link. */
    void text(String text, boolean bold, String link, int group) {
        StringBuilder line = new StringBuilder();
        int start = x;
        for (String word : text.split("(?<= )")) {
            int w = textWidth(word.trim(), bold);
            if (x + w > width - MARGIN && x > MARGIN) {
                piece(line.toString(), start, bold, link, group);
                line.setLength(0);
                y += LINE;
                x = start = MARGIN;
                if (word.trim().isEmpty())
                    continue;
            }
            line.append(word);
            x += textWidth(word, bold);
        }
        piece(line.toString(), start, bold, link, group);
    }

    private void piece(String text, int px, boolean bold, String link, int group) {
        if (text.trim().isEmpty())
            return;
        try {
            out.writeByte(link == null ? 2 : 3);
            if (link != null)
                out.writeInt(group);
            out.writeInt(0);
            out.writeShort(px);
            out.writeShort(y + BASELINE);
            out.writeShort(bold ? 1 : (link != null ? 3 : 0));
            out.writeUTF(text.replaceAll(" +$", ""));
            if (link != null) {
                out.writeUTF(link);
                out.writeInt(0);
            }
            count++;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void image(Path file) throws IOException {
        if (!Files.exists(file))
            return;
        byte[] png = Files.readAllBytes(file);
        int w = readInt(png, 16), h = readInt(png, 20);
        newLine(false);
        int id = file.toString().hashCode() & 0x7FFFFFFF;
        images.put(id, file);
        out.writeByte(6);
        out.writeInt(0);
        out.writeInt(id);
        out.writeShort(MARGIN);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        count++;
        y += h + 2;
    }

    static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }

    /** The whole document: header, one region holding every element, variables and feeds. */
    byte[] document(int pageId) throws IOException {
        newLine(false);
        int height = y + MARGIN;
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(doc);
        d.writeInt(pageId);
        d.writeUTF(title);
        d.writeShort(width);
        d.writeShort(height);
        d.writeUTF(url);
        d.writeUTF(login);
        d.writeByte(url.startsWith("https://") ? 1 : 0);
        d.writeInt(1);
        d.writeInt(0);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(width);
        d.writeShort(height);
        d.writeInt(count);
        d.write(bytes.toByteArray());
        d.writeInt(variables.size());
        for (Map.Entry<Integer, String> v : variables.entrySet()) {
            d.writeInt(v.getKey());
            d.writeUTF(v.getValue());
        }
        d.writeInt(feeds.size());
        for (String[] feed : feeds) {
            d.writeUTF(feed[0]);
            d.writeUTF(feed[1]);
        }
        return doc.toByteArray();
    }

    /** The images section, less the ones the phone has: entries of id, length, pad, bytes, padding length. */
    byte[] images(List<Integer> known) throws IOException {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(entries);
        int total = 0;
        for (Map.Entry<Integer, Path> image : images.entrySet()) {
            if (known.contains(image.getKey()))
                continue;
            byte[] png = Files.readAllBytes(image.getValue());
            e.writeInt(image.getKey());
            e.writeInt(png.length);
            e.writeShort(0);
            e.write(png);
            e.writeInt(0);
            total += 10 + png.length;
        }
        if (total == 0)
            return new byte[0];
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        new DataOutputStream(all).writeInt(total);
        all.write(entries.toByteArray());
        return all.toByteArray();
    }
}
