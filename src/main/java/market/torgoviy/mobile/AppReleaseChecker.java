/*
 * Fetches a small JSON release index, checks that it is well formed, and reports a newer app build
 * when the index's version code is above the installed one. check sends an uncached request and
 * rejects non-200 replies, non-JSON types and oversized bodies. It then validates the schema,
 * package, version fields, APK path and hash, and builds a Release whose download address is the
 * origin plus that path.
 */
package market.torgoviy.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class AppReleaseChecker {
    // One setting points both update clients at another server, such as a local stand-in.
    static final String ORIGIN = System.getProperty("market.torgoviy.mobile.origin", "https://updates.example");
    /**
     * Built once when the class loads, so the origin property must be set before the class is
     * first used.
     */
    static final String INDEX = ORIGIN + "/navigator-assets/app-version.json";
    /**
     * An index of exactly 8192 bytes is accepted; one more byte aborts the read.
     */
    static final int MAX_MANIFEST_BYTES = 8 * 1024;

    /**
     * Holds only values that passed check's validation, and downloadUrl always starts with ORIGIN.
     */
    static final class Release {
        final int code;
        final String name;
        final String downloadUrl;
        final String sha256;
        Release(int code, String name, String downloadUrl, String sha256) {
            this.code = code;
            this.name = name;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
        }
    }

    static Release check(int installedCode) throws IOException {
        // The millisecond timestamp makes each URL unique, so an intermediate cache cannot answer
        // with a stale index.
        HttpURLConnection c = (HttpURLConnection)new URL(INDEX + "?v=" + System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(7000);
        c.setReadTimeout(10000);
        c.setUseCaches(false);
        // Without redirects, a 3xx answer gives a code other than 200 and is rejected below.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Cache-Control", "no-cache, no-store");
        try {
            if (c.getResponseCode() != 200) throw new IOException("Release index unavailable");
            String type = c.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new IOException("Unexpected release index type");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[2048]; int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked before writing: with 8000 bytes buffered, a 2048-byte read exceeds
                    // the 192 bytes left and fails.
                    if (n > MAX_MANIFEST_BYTES - out.size()) throw new IOException("Oversize release index");
                    out.write(buf, 0, n);
                }
            }
            JSONObject m = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            if (m.getInt("schema") != 1 || !"market.torgoviy.mobile".equals(m.getString("package"))) {
                throw new IOException("Unrecognized release index");
            }
            int code = m.getInt("version_code");
            String name = m.getString("version_name");
            String apk = m.getString("apk_path");
            String sha = m.getString("apk_sha256");
            // For example, code 57 with name "1.4.2" or "1.4.2-test" passes, but "1.4" does not,
            // and the hash must be lowercase hex.
            if (code < 1 || code > 999999 || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-test)?")
                    || !apk.matches("/navigator-assets/TG-Mobile-Navigator-[A-Za-z0-9._-]+\\.apk")
                    || !sha.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid release metadata");
            }
            // Equal or older builds return null, so installedCode 57 against index code 57 means
            // no update.
            if (code <= installedCode) return null;
            return new Release(code, name, ORIGIN + apk, sha);
        } catch (JSONException e) {
            throw new IOException("Invalid release JSON", e);
        } finally {
            c.disconnect();
        }
    }
}
