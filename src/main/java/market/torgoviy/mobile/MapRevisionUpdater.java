/*
 * Keeps a downloaded map JSON in an app-private folder and replaces it only with a copy that
 * matches a server manifest the caller accepted. checkVersion fetches and validates the manifest.
 * install takes that manifest, returns early if its source hash is already recorded, and downloads
 * the map, trying gzip first and plain JSON second. It checks the map with the Validator and
 * against the manifest's element counts, re-reads the manifest to confirm the source did not
 * change, then moves in the map file first and the hash marker second. openCached and isInstalled
 * read this stored state, and with no cached map the bundled source hash counts as installed.
 */
package market.torgoviy.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class MapRevisionUpdater {
    interface Validator {
        /**
         * Supplied by the caller; a null or empty result, or any exception, rejects the download,
         * and the value is otherwise unused.
         */
        String fingerprint(byte[] json) throws Exception;
    }

    private static final String HOST = AppReleaseChecker.ORIGIN + "/";
    private static final String VERSION = HOST + "navigator-assets/map-version.json";
    private static final String API = HOST + "api/";
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;
    private static final int MAX_COMPRESSED_BYTES = 4 * 1024 * 1024;
    /**
     * The compressed cap limits what is downloaded, and this cap limits what gzip may expand to in
     * memory.
     */
    private static final int MAX_JSON_BYTES = 12 * 1024 * 1024;

    private final File directory;
    private final File current;
    /**
     * Both .pending files are staging copies that are synced and then moved atomically, so
     * current.json and the marker are each always a complete old or new file.
     */
    private final File pending;
    private final File accepted;
    private final File acceptedPending;
    private final Validator validator;
    private final String bundledSourceSha;

    MapRevisionUpdater(File appPrivateDirectory, Validator validator, String bundledSourceSha) {
        directory = new File(appPrivateDirectory, "map-revisions");
        current = new File(directory, "current.json");
        pending = new File(directory, "incoming.pending");
        accepted = new File(directory, "accepted-source.sha256");
        acceptedPending = new File(directory, "accepted-source.pending");
        this.validator = validator;
        // A null hash is normalized so isInstalled can call equals on it directly.
        this.bundledSourceSha = bundledSourceSha == null ? "" : bundledSourceSha;
    }

    InputStream openCached() throws IOException {
        // A file of 1024 bytes or less counts as no cache and yields null; the caller must close
        // any stream it gets.
        return current.isFile() && current.length() > 1024L ? new FileInputStream(current) : null;
    }

    boolean isInstalled(Manifest manifest) {
        if (!current.isFile() || current.length() < 1024L) {
            // With no usable cached map, a manifest counts as installed only when its hash equals
            // the bundled map's hash.
            return bundledSourceSha.equals(manifest.sourceSha256);
        }
        if (!accepted.isFile()) {
            // A cached map without a marker is treated as unknown, which forces a download.
            return false;
        }
        try {
            // Trimming drops the newline that install writes after the hash.
            String installed = new String(Files.readAllBytes(accepted.toPath()), StandardCharsets.US_ASCII)
                    .trim();
            return installed.equals(manifest.sourceSha256);
        } catch (IOException ignored) {
            return false;
        }
    }

    Manifest checkVersion() throws IOException {
        HttpURLConnection c = open(VERSION + "?check=" + System.currentTimeMillis(),
                "application/json");
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("Map version is unavailable (HTTP " + c.getResponseCode() + ")");
            }
            requireType(c, "application/json");
            byte[] data;
            try (InputStream in = c.getInputStream()) {
                // Fewer than 80 bytes is treated as an incomplete transfer.
                data = readLimited(in, MAX_MANIFEST_BYTES, 80);
            }
            try {
                JSONObject m = new JSONObject(new String(data, StandardCharsets.UTF_8));
                if (m.getInt("schema") != 1) throw new IOException("Unknown map manifest schema");
                String source = m.getString("source_sha256");
                if (!source.matches("[0-9a-f]{64}")) {
                    throw new IOException("Invalid map source revision hash");
                }
                int revision = m.getInt("revision");
                int sourceBytes = m.getInt("source_bytes");
                JSONObject counts = m.getJSONObject("map_counts");
                int areas = counts.getInt("factual_polygons");
                int lines = counts.getInt("factual_polylines");
                int points = counts.getInt("pois");
                // Sanity floors: for example, 99 polygons or a sourceBytes outside 50,000 to
                // 26,214,400 rejects the manifest.
                if (revision <= 0 || areas < 100 || lines < 1 || points < 1
                        || sourceBytes < 50_000 || sourceBytes > 25 * 1024 * 1024) {
                    throw new IOException("Incomplete map manifest");
                }
                return new Manifest(revision, source, areas, lines, points, sourceBytes);
            } catch (JSONException e) {
                throw new IOException("Invalid map manifest", e);
            }
        } finally {
            c.disconnect();
        }
    }

    Result install(Manifest expected) throws IOException {
        if (expected == null) throw new IOException("Missing accepted map revision");
        // Returns changed=false without any network access.
        if (isInstalled(expected)) return new Result(false, expected.sourceSha256);
        byte[] json;
        try {
            json = fetchMap("map-packed", true);
        } catch (IOException compressedFailure) {
            json = fetchMap("map", false);
        }
        try {
            String fingerprint = validator.fingerprint(json);
            if (fingerprint == null || fingerprint.isEmpty()) {
                throw new IOException("Empty map fingerprint");
            }
            JSONObject map = new JSONObject(new String(json, StandardCharsets.UTF_8));
            // Counts must match the accepted manifest exactly.
            if (map.getJSONArray("factual_polygons").length() != expected.polygons
                    || map.getJSONArray("factual_polylines").length() != expected.polylines
                    || map.getJSONArray("pois").length() != expected.pois) {
                throw new IOException("Map revision changed during download; keep the previous map");
            }
        } catch (Exception e) {
            // Validator errors, count mismatches and JSON errors all surface as one IOException,
            // and nothing has been written yet.
            throw new IOException("Downloaded map did not match the accepted version", e);
        }
        // A second manifest read catches a source change during the download, before anything
        // touches disk.
        Manifest latest = checkVersion();
        if (!latest.sourceSha256.equals(expected.sourceSha256)) {
            throw new IOException("Map revision changed during download");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create map cache directory");
        }
        // Clears a leftover from an interrupted earlier run, since the new file is created fresh.
        if (pending.exists() && !pending.delete()) {
            throw new IOException("Unable to clear incomplete map download");
        }
        try {
            try (FileOutputStream out = new FileOutputStream(pending)) {
                out.write(json);
                // Syncing before the move ensures the bytes are on disk before the file becomes
                // current.json.
                out.getFD().sync();
            }
            // The map is moved before the marker, so a crash between them leaves the old hash, the
            // next isInstalled call fails, and the map is reinstalled.
            Files.move(pending.toPath(), current.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            if (acceptedPending.exists() && !acceptedPending.delete()) {
                throw new IOException("Unable to clear incomplete version marker");
            }
            try (FileOutputStream out = new FileOutputStream(acceptedPending)) {
                out.write((expected.sourceSha256 + '\n').getBytes(StandardCharsets.US_ASCII));
                out.getFD().sync();
            }
            Files.move(acceptedPending.toPath(), accepted.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return new Result(true, expected.sourceSha256);
        } finally {
            // On failure this removes staging leftovers; after a successful run both files have
            // already been moved away.
            if (pending.exists()) pending.delete();
            if (acceptedPending.exists()) acceptedPending.delete();
        }
    }

    private static byte[] fetchMap(String endpoint, boolean packed) throws IOException {
        String query = API + endpoint + "?mobile_accepted_map=" + System.currentTimeMillis();
        // Only the packed endpoint expects gzip; the plain endpoint and the manifest expect JSON.
        HttpURLConnection c = open(query, packed ? "application/gzip" : "application/json");
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("Map server returned HTTP " + c.getResponseCode());
            }
            requireType(c, packed ? "application/gzip" : "application/json");
            try (InputStream body = c.getInputStream()) {
                if (packed) {
                    byte[] compressed = readLimited(body, MAX_COMPRESSED_BYTES, 1024);
                    // Decompression works on the already capped compressed bytes held in memory.
                    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                        return readLimited(gzip, MAX_JSON_BYTES, 1024);
                    }
                }
                return readLimited(body, MAX_JSON_BYTES, 1024);
            }
        } finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String address, String accept) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(7000);
        c.setReadTimeout(12000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cache-Control", "no-cache, no-store");
        c.setRequestProperty("Pragma", "no-cache");
        c.setRequestProperty("Accept", accept);
        // Asking for an unencoded body keeps the connection from unzipping it silently, so the
        // limits count the bytes actually sent.
        c.setRequestProperty("Accept-Encoding", "identity");
        return c;
    }

    private static void requireType(HttpURLConnection c, String expected) throws IOException {
        String type = c.getContentType();
        // Matched as a substring, so parameters such as a charset still pass.
        if (type == null || !type.toLowerCase(Locale.ROOT).contains(expected)) {
            throw new IOException("Unexpected map content type: " + type);
        }
    }

    private static byte[] readLimited(InputStream in, int limit, int minimum)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            // Checked before writing, so the buffer never grows past the limit.
            if (n > limit - out.size()) throw new IOException("Map transfer exceeds size limit");
            out.write(buffer, 0, n);
        }
        // The minimum is 80 bytes for the manifest and 1024 for both the map body and the
        // compressed data.
        if (out.size() < minimum) throw new IOException("Incomplete map transfer");
        return out.toByteArray();
    }

    /**
     * Returns 64 lowercase hex digits, the same form the manifest's hashes are checked against.
     */
    static String sha256(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The high nibble comes first, and the shift and mask handle negative bytes, so
                // byte 0xAB becomes "ab".
                out.append(Character.forDigit((b >>> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path only reports a broken
            // runtime.
            throw new IllegalStateException(e);
        }
    }

    static final class Manifest {
        final int revision;
        final String sourceSha256;
        final int polygons;
        final int polylines;
        final int pois;
        final int sourceBytes;

        Manifest(int revision, String sourceSha256, int polygons, int polylines,
                 int pois, int sourceBytes) {
            this.revision = revision;
            this.sourceSha256 = sourceSha256;
            this.polygons = polygons;
            this.polylines = polylines;
            this.pois = pois;
            this.sourceBytes = sourceBytes;
        }

        /**
         * For example, revision 7 gives "r7".
         */
        String label() { return "r" + revision; }
    }

    static final class Result {
        /**
         * False only when install found the hash already recorded.
         */
        final boolean changed;
        final String sourceSha256;

        Result(boolean changed, String sourceSha256) {
            this.changed = changed;
            this.sourceSha256 = sourceSha256;
        }
    }
}
