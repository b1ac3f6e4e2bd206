package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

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

    public ProxyStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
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
            in.readShort();
            in.readShort();
            in.readUTF();
            ByteArrayOutputStream document = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(document);
            if (op == 5) {
                synchronized (this) {
                    out.writeInt(++lastUserId);
                }
                answer(exchange, document.toByteArray(), new byte[0]);
                return;
            }
            exchange.sendResponseHeaders(404, -1);
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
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
