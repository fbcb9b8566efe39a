/*
 * Follows a GPX share from the button in MainActivity to the chooser intent, then reads the shared
 * content URI back through the ContentResolver, comparing the bytes and the reported name and
 * size. The other tests call GpxShareProvider directly. createShare must reject text that is not
 * the expected GPX. A provider set up under AUTHORITY must refuse writes, other authorities, extra
 * path segments and names it never handed out. Each new share must remove share files over a day
 * old.
 */
package market.torgoviy.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class GpxShareProviderTest {
    /**
     * Exactly what shareGpx formats for Start.fix(55.75, 37.62): seven decimals and the fix's
     * fixed time. The byte comparison therefore also checks the number formatting.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"Torgoviy Navigator\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<wpt lat=\"55.7500000\" lon=\"37.6200000\"><time>2026-12-01T09:00:00Z</time></wpt>\n</gpx>\n";

    @Test
    public void shareButtonSharesTheFixAsReadableGpx() throws IOException {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<TextView> lines = Start.lines(activity);
        // Index 3 is the button and index 4 the share status line. Before any fix, a click only
        // sets the status and starts nothing.
        lines.get(3).performClick();
        assertEquals("No position fix yet", lines.get(4).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(Start.fix(55.75, 37.62));
        shadowOf(Looper.getMainLooper()).idle();
        lines.get(3).performClick();
        // The started activity is the chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals(GPX, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The display name is the URI's last segment. The size equals GPX.length() because the
            // text is all ASCII, one byte per character.
            assertEquals(uri.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(GPX.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void createShareRejectsWhatIsNotGpx() {
        // Replacing every "gpx" renames the root element. The second text has a gpx root with
        // neither namespace nor waypoint. Both must throw.
        assertThrows(IOException.class, () -> GpxShareProvider.createShare(getApplication(), GPX.replace("gpx", "kml")));
        assertThrows(IOException.class, () -> GpxShareProvider.createShare(getApplication(),
                "<?xml version=\"1.0\"?><gpx version=\"1.1\"></gpx>"));
    }

    @Test
    public void providerServesOnlyReadsOfSharedNames() throws IOException {
        Uri shared = GpxShareProvider.createShare(getApplication(), GPX);
        GpxShareProvider provider = Robolectric.setupContentProvider(GpxShareProvider.class, GpxShareProvider.AUTHORITY);
        // Even a name that was shared cannot be opened for writing.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(shared, "rw"));
        // Each of these must give a null cursor and FileNotFoundException: another authority, a
        // path one segment too long, and a name createShare never produced.
        for (Uri bad : List.of(shared.buildUpon().authority("market.torgoviy.mobile.other").build(),
                shared.buildUpon().appendPath("x").build(),
                Uri.parse("content://" + GpxShareProvider.AUTHORITY + "/tg-secret.gpx"))) {
            assertNull(provider.query(bad, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> provider.openFile(bad, "r"));
        }
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(shared, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(shared, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(shared, null, null));
    }

    @Test
    public void aShareOlderThanADayIsPrunedByTheNext() throws IOException {
        Uri old = GpxShareProvider.createShare(getApplication(), GPX);
        File file = new File(new File(getApplication().getCacheDir(), "shared-gpx"), old.getLastPathSegment());
        // Backdates the file by 25 hours, past the one-day limit, so the next createShare deletes
        // it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        GpxShareProvider.createShare(getApplication(), GPX);
        assertFalse(file.exists());
    }
}
