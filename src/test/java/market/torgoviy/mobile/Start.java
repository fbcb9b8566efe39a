/*
 * main runs the Host test through JUnitCore, so the app runs under Robolectric outside the test
 * suite. Host grants location permission and adds a rotation-vector sensor and a GPS fix before
 * creating MainActivity. It then sends one reading a second later and prints the screen once the
 * update thread has filled it. The static helpers also serve the tests: fixes at a fixed time,
 * rotation-vector readings for a chosen heading, the screen's lines in order, and a wait for the
 * update results.
 */
package market.torgoviy.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the app with Robolectric as its host and prints the screen. Not a test: run it as
 * mvn -B -q test-compile exec:java (the README says how, with the update server stand-in).
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits with 0 only when Host passed, after printing each failure's stack trace to
        // standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: permission, one rotation-vector reading and one GPS fix. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void launch() throws InterruptedException {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            SensorManager sensors = app.getSystemService(SensorManager.class);
            Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
            shadowOf(sensors).addSensor(rotation);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(55.75, 37.62));
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // Advancing the clock a full second keeps the reading from falling inside the bridge's
            // interval between headings.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(sensors).sendSensorEventToListeners(reading(rotation, 90f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH));
            System.out.println(awaitUpdates(activity));
        }
    }

    static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A fixed time keeps the GPX output and the declination identical on every run.
        fix.setTime(Instant.parse("2026-12-01T09:00:00Z").toEpochMilli());
        return fix;
    }

    /** A rotation-vector reading of a device lying flat, its top towards this magnetic heading. */
    static SensorEvent reading(Sensor sensor, float heading, int accuracy) {
        // Builds a unit quaternion for a rotation about z by minus the heading. For 90, half is
        // -45 degrees and the values are (0, 0, -0.7071, 0.7071), the last being the cosine. The
        // angle is negated because a heading turns clockwise seen from above, while a positive
        // rotation about z turns counterclockwise.
        double half = Math.toRadians(-heading) / 2;
        return SensorEventBuilder.newBuilder().setSensor(sensor).setAccuracy(accuracy)
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build();
    }

    /** The lines of the screen, top to bottom. */
    static List<TextView> lines(Activity activity) {
        // android.R.id.content holds the view given to setContentView, here the LinearLayout.
        // Every child is cast to TextView, which holds for the button too because Button extends
        // TextView.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<TextView> lines = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) lines.add((TextView) root.getChildAt(i));
        return lines;
    }

    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView line : lines(activity)) text.append(line.getText()).append('\n');
        return text.toString();
    }

    /** Lets the main looper run until the update checks have reached the screen, 30 s at most. */
    static String awaitUpdates(Activity activity) throws InterruptedException {
        // 1500 rounds of 20 ms give the 30 s. Both placeholders begin with "Checking", and idling
        // the main looper runs the tasks posted with runOnUiThread. On timeout the screen is
        // returned as it stands, without an error.
        for (int i = 0; i < 1500 && screen(activity).contains("Checking"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen(activity);
    }
}
