/*
 * Stand-in for the app's update server, which cannot be reached here: a small HTTP server over a
 * folder, serving what a publisher put there and nothing else.
 * Run: java stubs/UpdateServer.java PORT FOLDER (the tests start it in-process).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

public final class UpdateServer {
    private static final String ASSETS = "/navigator-assets/";

    private UpdateServer() {}

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Update server on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }

    /** Serves folder on the loopback address until the returned server is stopped. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The path alone picks the file; query strings are ignored.
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/map")) {
                send(exchange, folder.resolve("map.json"), "application/json", false);
            } else if (path.equals("/api/map-packed")) {
                send(exchange, folder.resolve("map.json"), "application/gzip", true);
            } else if (path.startsWith(ASSETS) && path.indexOf('/', ASSETS.length()) < 0) {
                String name = path.substring(ASSETS.length());
                send(exchange, folder.resolve(name), name.endsWith(".json") ? "application/json"
                        : "application/octet-stream", false);
            } else {
                send(exchange, null, null, false);
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, Path file, String type, boolean gzip) throws IOException {
        try {
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            if (gzip) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
                    out.write(body);
                }
                body = packed.toByteArray();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
