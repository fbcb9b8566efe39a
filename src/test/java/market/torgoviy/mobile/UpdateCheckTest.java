/*
 * Exercises the launch-time update path against stubs.UpdateServer, which Site.reset empties
 * before each test. The release tests call AppReleaseChecker.check directly, or launch
 * MainActivity and read its lines. The map tests drive a MapRevisionUpdater built with the same
 * arguments as MainActivity's. checkVersion fetches the manifest, install downloads and verifies
 * the map unless it is already current, and openCached reads what is installed. Site.answer and
 * deleting files from Site.folder make single endpoints misbehave.
 */
package market.torgoviy.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class UpdateCheckTest {
    /**
     * The APK sits directly under /navigator-assets/, the only folder the stub serves files from.
     * A path elsewhere is rejected in releaseCheckRejectsBadAnswers.
     */
    private static final String APK = "/navigator-assets/TG-Mobile-Navigator-1.4.2.apk";
    private MapRevisionUpdater updater;

    @Before
    public void setUp() throws IOException {
        Site.reset();
        updater = new MapRevisionUpdater(getApplication().getFilesDir(), MapRevisionUpdater::sha256, null);
    }

    @Test
    public void launchOffersTheReleaseAndInstallsTheMapOnce() throws Exception {
        Site.put("app-version.json", Site.release(2, APK));
        Site.publishMap(42, 100, 100);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // awaitUpdates returns once no line still says Checking. The release line then offers
        // 1.4.2, and the map line reports 100 areas, 1 line and 1 place.
        String screen = Start.awaitUpdates(activity);
        assertTrue(screen, screen.contains("Version 1.4.2 is available: tap to download\n"
                + "Map r42 installed\n100 areas, 1 lines, 1 places\n"));
        Start.lines(activity).get(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppReleaseChecker.ORIGIN + APK, view.getDataString());

        // A second launch finds the same revision installed, so the counts come from the installed
        // copy.
        screen = Start.awaitUpdates(Robolectric.setupActivity(MainActivity.class));
        assertTrue(screen, screen.contains("Map r42 is current\n100 areas"));
    }

    @Test
    public void releaseAtOrBelowTheInstalledCodeIsNoOffer() throws Exception {
        Site.put("app-version.json", Site.release(2, APK));
        // A release code equal to or below the installed one gives null, not an offer.
        assertNull(AppReleaseChecker.check(2));
        assertNull(AppReleaseChecker.check(3));
    }

    @Test
    public void releaseCheckRejectsBadAnswers() throws Exception {
        String good = Site.release(2, APK);
        // 8192 bytes pass, one more is oversize.
        Site.put("app-version.json", good + " ".repeat(8192 - good.length()));
        assertEquals(2, AppReleaseChecker.check(1).code);
        Site.put("app-version.json", good + " ".repeat(8193 - good.length()));
        assertThrows(IOException.class, () -> AppReleaseChecker.check(1));
        // The check throws IOException in each of these cases: no apk_sha256, an APK path outside
        // the assets folder, a text/plain answer carrying a valid document, or no document at all
        // after a reset.
        Site.put("app-version.json", good.replaceFirst(",\"apk_sha256\":\"[a-f0-9]+\"", ""));
        assertThrows(IOException.class, () -> AppReleaseChecker.check(1));
        Site.put("app-version.json", Site.release(2, "/elsewhere/TG-Mobile-Navigator-1.4.2.apk"));
        assertThrows(IOException.class, () -> AppReleaseChecker.check(1));
        Site.answer("/navigator-assets/app-version.json", 200, "text/plain", good.getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> AppReleaseChecker.check(1));
        Site.reset();
        assertThrows(IOException.class, () -> AppReleaseChecker.check(1));
    }

    @Test
    public void installTakesThePackedMapAndFallsBackToThePlainOne() throws Exception {
        String packedMap = Site.publishMap(1, 100, 100);
        // Nothing is installed before the first install.
        assertNull(updater.openCached());
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
            out.write(packedMap.getBytes(StandardCharsets.UTF_8));
        }
        // The override serves the packed map. With map.json gone, a successful install can only
        // have come from the packed endpoint.
        Site.answer("/api/map-packed", 200, "application/gzip", packed.toByteArray());
        // Without map.json the plain endpoint answers 404.
        Files.delete(Site.folder.resolve("map.json"));
        assertTrue(updater.install(updater.checkVersion()).changed);
        assertEquals(packedMap, read(updater.openCached()));
        Site.reset();
        String map = Site.publishMap(2, 100, 100);
        // 2048 zero bytes are not gzip, so install must fall back to the plain map.json of
        // revision 2.
        Site.answer("/api/map-packed", 200, "application/gzip", new byte[2048]);
        assertTrue(updater.install(updater.checkVersion()).changed);
        assertEquals(map, read(updater.openCached()));
    }

    @Test
    public void installKeepsThePreviousMapUnlessTheRevisionHolds() throws Exception {
        String map = Site.publishMap(1, 100, 100);
        MapRevisionUpdater.Manifest first = updater.checkVersion();
        assertTrue(updater.install(first).changed);
        // With the marker matching, nothing is downloaded: there is nothing to download.
        Files.delete(Site.folder.resolve("map.json"));
        // The installed revision marker matches, so install reports no change; the deleted
        // map.json shows nothing was fetched.
        assertFalse(updater.install(first).changed);
        Site.publishMap(2, 101, 100);
        // 101 areas against a declared 100 are rejected.
        assertThrows(IOException.class, () -> updater.install(updater.checkVersion()));
        Site.publishMap(3, 100, 100);
        MapRevisionUpdater.Manifest third = updater.checkVersion();
        Site.publishMap(4, 100, 100);
        // The manifest was fetched for revision 3, but the server now holds revision 4, whose text
        // and hash differ. The install fails and revision 1 stays installed.
        assertThrows(IOException.class, () -> updater.install(third));
        assertEquals(map, read(updater.openCached()));
    }

    @Test
    public void checkVersionRejectsAnIncompleteManifest() throws Exception {
        Site.publishMap(1, 99, 99);
        // A manifest declaring 99 areas is rejected even though the map holds exactly 99.
        assertThrows(IOException.class, updater::checkVersion);
    }

    private static String read(InputStream in) throws IOException {
        // try (in) closes the stream handed in, whether reading succeeds or not.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
