/*
 * Static fixture around stubs.UpdateServer shared by the tests. reset must run first, since folder
 * and server start null; the first reset starts the server on the port taken from
 * AppReleaseChecker.ORIGIN. Later resets remove the overrides that answer added and delete the
 * folder's files. put writes files for the server to serve, and answer makes one path return fixed
 * bytes. release and publishMap build the documents the app fetches. The state lives as long as
 * the JVM, so each test relies on reset to start from an empty site.
 */
package market.torgoviy.mobile;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import stubs.UpdateServer;

/** The update server stand-in, on the port that the build reserved, over a folder that each test fills. */
final class Site {
    /**
     * Not private, so tests can delete a published file such as map.json to make its endpoint
     * answer 404.
     */
    static Path folder;
    private static HttpServer server;
    private static final List<String> answers = new ArrayList<>();

    private Site() {}

    /** Starts the server once (ORIGIN is read once) and empties its folder. */
    static void reset() throws IOException {
        if (server == null) {
            folder = Files.createTempDirectory("site");
            server = UpdateServer.start(URI.create(AppReleaseChecker.ORIGIN).getPort(), folder);
        }
        // Removing contexts by path drops only the answer overrides; the server's own root context
        // stays.
        answers.forEach(server::removeContext);
        answers.clear();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
        }
    }

    static void put(String name, String text) throws IOException {
        Files.write(folder.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers path with these bytes instead of the folder's, until the next reset. */
    static void answer(String path, int status, String type, byte[] body) {
        // HttpServer picks the context with the longest matching prefix, so this one wins over the
        // server's "/" context for its path and anything below it.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer that no body follows, since 0 would mean chunked
            // transfer.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        answers.add(path);
    }

    static String release(int code, String apkPath) {
        // apk_sha256 is 64 hex characters. apk_path is inserted as given, so a test can publish a
        // path outside the assets folder.
        return "{\"schema\":1,\"package\":\"market.torgoviy.mobile\",\"version_code\":" + code
                + ",\"version_name\":\"1.4.2\",\"apk_path\":\"" + apkPath + "\",\"apk_sha256\":\""
                + "ab".repeat(32) + "\"}";
    }

    /** Publishes a map of this many areas and a manifest that declares declaredAreas; returns the map. */
    static String publishMap(int revision, int areas, int declaredAreas) throws IOException {
        // The revision goes into the polyline, so every revision's text, and therefore its hash,
        // differs.
        StringBuilder map = new StringBuilder("{\"factual_polylines\":[[0,0," + revision + ",1]],\"pois\":[[1,1]],\"factual_polygons\":[");
        // Random corners, so that even the packed map holds the 1024 bytes that a transfer needs.
        Random corners = new Random(revision);
        for (int i = 0; i < areas; i++) {
            map.append(i == 0 ? "[" : ",[");
            for (int j = 0; j < 4; j++) map.append(j == 0 ? "" : ",").append(corners.nextInt(1_000_000));
            map.append(']');
        }
        String text = map.append("]}").toString();
        put("map.json", text);
        // source_sha256 always matches the map just written, and source_bytes is a fixed 60000.
        // The polygon count is declaredAreas, which may differ from areas so that the manifest
        // disagrees with the map.
        put("map-version.json", "{\"schema\":1,\"revision\":" + revision + ",\"source_sha256\":\""
                + MapRevisionUpdater.sha256(text.getBytes(StandardCharsets.UTF_8)) + "\",\"source_bytes\":60000,"
                + "\"map_counts\":{\"factual_polygons\":" + declaredAreas + ",\"factual_polylines\":1,\"pois\":1}}");
        return text;
    }
}
