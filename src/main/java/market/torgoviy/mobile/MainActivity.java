/*
 * Builds a one-column screen in code and wires two inputs to it. CompassBridge reports headings
 * into the first line. GPS fixes go through onFix into both the compass and the `fix` field that
 * shareGpx reads. onCreate creates the views and the compass and asks for location permission;
 * onResume starts the compass and location updates, and onPause stops both, so sensors and GPS run
 * only while the screen is in front. At launch a background thread checks for a newer release and
 * then updates the offline map, posting each result to its line with runOnUiThread.
 */
package market.torgoviy.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** The start: compass heading, update checks at launch and GPX sharing. Views are built in code, since R holds none. */
public final class MainActivity extends Activity {
    /**
     * Kept as one object so that onPause removes the very listener that onResume registered; each
     * evaluation of a method reference may create a new object, which removeUpdates would not
     * recognise.
     */
    private final LocationListener onFix = this::onFix;
    private TextView heading;
    private TextView release;
    private TextView map;
    private TextView share;
    private CompassBridge compass;
    private LocationManager locations;
    // The newest fix, for the compass and for sharing.
    private Location fix;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The order of the children is fixed: heading 0, release 1, map 2, button 3, share status
        // 4. The tests look lines up by these indexes.
        heading = line(root);
        release = line(root);
        map = line(root);
        Button button = new Button(this);
        button.setText("Share GPX");
        button.setOnClickListener(v -> shareGpx());
        root.addView(button);
        share = line(root);
        setContentView(root);
        // The heading is rounded before the modulo, so 359.6 rounds to 360 and is shown as 0.
        compass = new CompassBridge(this, h -> heading.setText("Heading " + Math.round(h) % 360 + "°"));
        heading.setText(compass.available() ? "Heading unknown" : "This device has no compass");
        release.setText("Checking for a new release…");
        map.setText("Checking the offline map…");
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asked once here, not in onResume: the permission dialog itself pauses and resumes us.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // The release check and the map update run one after the other on this thread, keeping
        // network and file work off the UI thread.
        new Thread(this::checkUpdates, "update-check").start();
    }

    private TextView line(LinearLayout root) {
        TextView view = new TextView(this);
        root.addView(view);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The last known fix fills `fix` at once instead of waiting for the first update; when
            // it is null, onFix ignores it. Updates are then requested every second with no
            // minimum distance.
            onFix(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, onFix);
        }
    }

    @Override
    protected void onPause() {
        compass.stop();
        locations.removeUpdates(onFix);
        super.onPause();
    }

    private void onFix(Location location) {
        // A null location keeps the previous fix instead of clearing it.
        if (location == null) return;
        fix = location;
        compass.setLocation(location);
    }

    /** Runs on a background thread; the results reach the screen on the UI thread. */
    private void checkUpdates() {
        try {
            // The installed versionCode goes to the check, which returns null when the published
            // release is not newer. Whatever the outcome, including a failure whose message is
            // shown instead, the map update below still runs.
            AppReleaseChecker.Release found = AppReleaseChecker.check(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            runOnUiThread(() -> offer(found));
        } catch (IOException | PackageManager.NameNotFoundException e) {
            runOnUiThread(() -> release.setText(e.getMessage()));
        }
        String text = updateMap();
        runOnUiThread(() -> map.setText(text));
    }

    private void offer(AppReleaseChecker.Release found) {
        if (found == null) {
            release.setText("The app is up to date");
            return;
        }
        release.setText("Version " + found.name + " is available: tap to download");
        // The release line becomes tappable only once a release is offered, and it opens the
        // download URL with whichever app handles ACTION_VIEW.
        release.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(found.downloadUrl))));
    }

    private String updateMap() {
        // The app bundles no map.
        MapRevisionUpdater updater = new MapRevisionUpdater(getFilesDir(), MapRevisionUpdater::sha256, null);
        String status;
        try {
            // "installed" is shown when install reports a change and "is current" when the
            // installed map already matches the manifest. A failed check or install leaves the
            // exception's message as the status.
            MapRevisionUpdater.Manifest manifest = updater.checkVersion();
            status = "Map " + manifest.label() + (updater.install(manifest).changed ? " installed" : " is current");
        } catch (IOException e) {
            status = e.getMessage();
        }
        // Whatever came of the update, the installed map is what the app opens.
        try (InputStream in = updater.openCached()) {
            // openCached gives null when no map has ever been installed.
            if (in == null) return status + "\nNo offline map is installed";
            // The \A delimiter makes the whole stream one token, so next() returns the full
            // document. A missing array raises JSONException, and its message is shown after the
            // status.
            JSONObject m = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            return status + "\n" + m.getJSONArray("factual_polygons").length() + " areas, "
                    + m.getJSONArray("factual_polylines").length() + " lines, "
                    + m.getJSONArray("pois").length() + " places";
        } catch (IOException | JSONException e) {
            return status + "\n" + e.getMessage();
        }
    }

    private void shareGpx() {
        if (fix == null) {
            share.setText("No position fix yet");
            return;
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the device's locale, so 55.75
        // is written as 55.7500000. Instant's string form is UTC ISO-8601 ending in Z.
        String gpx = String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"Torgoviy Navigator\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<wpt lat=\"%.7f\" lon=\"%.7f\"><time>%s</time></wpt>\n</gpx>\n",
                fix.getLatitude(), fix.getLongitude(), Instant.ofEpochMilli(fix.getTime()));
        try {
            // createShare stores the text and returns a content URI. It throws IOException for
            // text it will not accept, and that message is shown on the share line. The grant flag
            // lets the receiving app read the URI.
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
                    .putExtra(Intent.EXTRA_STREAM, GpxShareProvider.createShare(this, gpx))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setText("");
            // The chooser carries the send intent as its EXTRA_INTENT, which is where the tests
            // find it.
            startActivity(Intent.createChooser(send, "Share GPX"));
        } catch (IOException e) {
            share.setText(e.getMessage());
        }
    }
}
