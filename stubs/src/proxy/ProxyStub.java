package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the rendering proxy, which can't be had here: a plain Java SE server on
 * 127.0.0.1 that answers the phone's requests in the program's own format (see
 * unnamed.NetworkRequest). Registration gives each phone the next user id.
 */
public final class ProxyStub {
    private final HttpServer server;
    private int lastUserId = 1000;
    /** The stand-in's pages: a page's host and path name its file below this folder. */
    static Path pages = Paths.get(System.getProperty("proxy.pages", "stubs/pages"));

    public ProxyStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        try {
            byte op = in.readByte();
            in.readInt();
            int width = in.readShort() - 4;
            in.readShort();
            boolean images = in.readBoolean();
            String url = normalize(in.readUTF());
            ByteArrayOutputStream document = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(document);
            if (op == 5) {
                synchronized (this) {
                    out.writeInt(++lastUserId);
                }
                answer(exchange, document.toByteArray(), new byte[0]);
                return;
            }
            if (op == 0) {
                answer(exchange, page(url, width, ""), knownImages(in, images));
                return;
            }
            if (op == 1) {
                int control = in.readInt();
                Map<Integer, String> sent = new HashMap<>();
                for (int n = in.readInt(); n > 0; n--)
                    sent.put(in.readInt(), in.readUTF());
                answer(exchange, post(url, width, control, sent), knownImages(in, images));
                return;
            }
            if (op == 2) {
                String login = in.readUTF() + "@" + in.readUTF();
                in.readShort();
                String user = in.readUTF(), password = in.readUTF();
                answer(exchange, message("auth://" + login, width, password.isEmpty() ? "Sign-in failed"
                        : "Signed in", password.isEmpty() ? "No password was given for " + login + "."
                        : "Signed in to " + login + " as " + user + "."), knownImages(in, images));
                return;
            }
            if (op == 3) {
                answer(exchange, new byte[0], new byte[0]);
                return;
            }
            if (op == 4) {
                String name = in.readUTF(), password = in.readUTF();
                boolean remember = in.readBoolean();
                answer(exchange, message("msg://account", width, name.isEmpty() || password.isEmpty()
                        ? "Sign-in failed" : "Account", name.isEmpty() || password.isEmpty() ? "Name and password are needed."
                        : "Signed in as " + name + (remember ? ", remembered on this phone." : ".")), knownImages(in, images));
                return;
            }
            exchange.sendResponseHeaders(404, -1);
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** The images the phone has, or null when it asked for pages without images. */
    private static List<Integer> knownImages(DataInputStream in, boolean images) throws IOException {
        List<Integer> ids = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--)
            ids.add(in.readInt());
        return images ? ids : null;
    }

    private static void answer(HttpExchange exchange, PageLayout page, List<Integer> known) throws IOException {
        byte[] images = known == null ? new byte[0] : page.images(known);
        int size = page.document(0).length + images.length;
        answer(exchange, page.document(size), images);
    }

    /** The address with its scheme, and a path of at least "/". */
    static String normalize(String url) {
        if (!url.contains("://"))
            url = "http://" + url;
        return url.indexOf('/', url.indexOf("://") + 3) == -1 ? url + "/" : url;
    }

    static PageLayout message(String url, int width, String title, String text) throws IOException {
        PageLayout page = new PageLayout(url, width);
        page.html("<title>" + title + "</title><h1>" + title + "</h1><p>" + text + "</p>", pages);
        return page;
    }

    /**
     * A form post: the page of the pressed control's form action, headed by the values of that
     * form as the phone sent them (the phone sends only the controls that changed: the others keep
     * their page values).
     */
    static PageLayout post(String url, int width, int control, Map<Integer, String> sent) throws IOException {
        PageLayout form = page(url, width, "");
        PageLayout.Field pressed = form.fields.get(control);
        if (pressed == null)
            for (Map.Entry<Integer, String> e : sent.entrySet())
                if (form.fields.containsKey(e.getKey()) && form.fields.get(e.getKey()).type.equals("select"))
                    pressed = form.fields.get(e.getKey());
        String action = pressed == null ? url : pressed.action;
        Map<String, String> values = new LinkedHashMap<>();
        java.util.Set<String> chosen = new java.util.HashSet<>();
        for (Map.Entry<Integer, String> e : sent.entrySet())
            if (form.fields.containsKey(e.getKey()) && "1".equals(e.getValue()))
                chosen.add(form.fields.get(e.getKey()).name);
        for (Map.Entry<Integer, PageLayout.Field> e : form.fields.entrySet()) {
            PageLayout.Field f = e.getValue();
            String value = sent.get(e.getKey());
            if (!action.equals(f.action) || f.type.equals("submit") || f.type.equals("reset"))
                continue;
            if (f.type.equals("radio")) {
                if ("1".equals(value) || value == null && f.checked && !chosen.contains(f.name))
                    values.put(f.name, f.value);
                else
                    values.putIfAbsent(f.name, "(none)");
            } else if (f.type.equals("checkbox"))
                values.put(f.name, (value == null ? f.checked : value.equals("1")) ? "on" : "off");
            else if (f.type.equals("select"))
                values.put(f.name, f.options.get(value == null ? f.selected : Integer.parseInt(value)));
            else
                values.put(f.name, value == null || value.isEmpty() ? "(empty)" : value);
        }
        StringBuilder html = new StringBuilder("<h2>Received</h2>");
        for (Map.Entry<String, String> v : values.entrySet())
            html.append("<p>").append(v.getKey()).append(": ").append(v.getValue()).append("</p>");
        return page(action, width, html.toString());
    }

    /** A search, a page from the pages folder, or the error page for an address with no file. */
    static PageLayout page(String url, int width, String before) throws IOException {
        PageLayout page = new PageLayout(url, width);
        String query = query(url);
        if (query != null) {
            page.html(search(query), pages);
            return page;
        }
        Path file = file(url);
        if (url.startsWith(FEEDS)) {
            page.html(feed(file(url.substring(FEEDS.length()))), pages);
            return page;
        }
        if (file != null && url.endsWith(".jar")) {
            page = new PageLayout("msg://download", width);
            page.html("<meta name=\"login\" content=\"" + url + "\"><title>Download</title><h1>Download</h1><p>"
                    + url + "</p><input type=\"submit\" value=\"OK\" data-action=\"download:ok\">", pages);
            return page;
        }
        if (file == null) {
            page.html("<title>Page not found</title><h1>Page not found</h1><p>There is no page at "
                    + url + ".</p>", pages);
            return page;
        }
        String html = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        int body = html.indexOf("<body>");
        page.html(body == -1 ? before + html : html.substring(0, body + 6) + before + html.substring(body + 6), file.getParent());
        return page;
    }

    static Path file(String url) {
        String address = url.replaceFirst("^https?://", "");
        int hash = address.indexOf('#');
        if (hash != -1)
            address = address.substring(0, hash);
        if (address.indexOf('/') == -1)
            address += "/";
        if (address.endsWith("/"))
            address += "index.html";
        Path file = pages.resolve(address).normalize();
        return file.startsWith(pages.normalize()) && Files.isRegularFile(file) ? file : null;
    }

    /** The feed service's address; the feed's own address follows it. */
    static final String FEEDS = "http://feeds.browser.example:8080/pcgi-bin/feed.cgi?url=";

    /** A page listing the items of an RSS file as links. */
    static String feed(Path file) throws IOException {
        if (file == null)
            return "<title>Feed not found</title><h1>Feed not found</h1>";
        String rss = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        java.util.regex.Matcher title = java.util.regex.Pattern.compile("<title>([^<]*)</title>").matcher(rss);
        String name = title.find() ? title.group(1) : "Feed";
        StringBuilder html = new StringBuilder("<title>" + name + "</title><h1>" + name + "</h1>");
        java.util.regex.Matcher item = java.util.regex.Pattern.compile("<item><title>([^<]*)</title><link>([^<]*)</link>").matcher(rss);
        while (item.find())
            html.append("<p><a href=\"").append(item.group(2)).append("\">").append(item.group(1)).append("</a></p>");
        return html.toString();
    }

    /** The words searched for: the value of q, p or search in the address. */
    static String query(String url) {
        int start = url.indexOf('?');
        if (start == -1)
            return null;
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            if (eq != -1 && (name.equals("q") || name.equals("p") || name.equals("search")))
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IOException e) {
                    return null;
                }
        }
        return null;
    }

    /** A page listing the stand-in's pages that hold every word of the query. */
    static String search(String query) throws IOException {
        StringBuilder html = new StringBuilder("<title>Search: " + query + "</title><h1>Results for " + query + "</h1>");
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        int found = 0;
        try (Stream<Path> files = Files.walk(pages)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".html")).sorted()::iterator) {
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                String plain = text.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words)
                    all &= plain.contains(word);
                if (!all)
                    continue;
                String address = "http://" + pages.relativize(file).toString().replace('\\', '/');
                PageLayout titled = new PageLayout(address, 1000);
                titled.html(text, file.getParent());
                html.append("<p><a href=\"").append(address).append("\">")
                    .append(titled.title.isEmpty() ? address : titled.title).append("</a></p>");
                found++;
            }
        }
        if (found == 0)
            html.append("<p>No pages found.</p>");
        return html.toString();
    }

    private static void answer(HttpExchange exchange, byte[] document, byte[] images) throws IOException {
        exchange.getResponseHeaders().add("X-CGI-Document-length", String.valueOf(document.length));
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, document.length + images.length);
        OutputStream body = exchange.getResponseBody();
        body.write(document);
        body.write(images);
        body.close();
    }

    public static void main(String[] args) throws IOException {
        int port = new ProxyStub(args.length > 0 ? Integer.parseInt(args[0]) : 8077).start();
        System.out.println("proxy stand-in listening on 127.0.0.1:" + port);
    }
}
