/*
 * Feeds CompassBridge simulated sensor events and checks the headings it reports, which `headings`
 * collects in order. Most tests create the bridge on a bare Activity and call onSensorChanged
 * directly. The first test goes through MainActivity, where the activity's own resume and pause
 * decide which readings reach the screen. Every test adds its sensors to the shadow SensorManager
 * before the bridge is created. Each test also advances the clock before every event, so the
 * interval between headings never swallows one.
 */
package market.torgoviy.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public final class CompassBridgeTest {
    private static final int HIGH = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    private final SensorManager sensors = getApplication().getSystemService(SensorManager.class);
    private final List<Float> headings = new ArrayList<>();

    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    private CompassBridge started() {
        // A plain Activity is enough for the bridge; start registers it, and the helpers below
        // then hand events to it directly.
        CompassBridge bridge = new CompassBridge(Robolectric.setupActivity(Activity.class), headings::add);
        bridge.start();
        return bridge;
    }

    /** Delivers after the 110 ms between headings has passed. */
    private void later(CompassBridge bridge, Sensor sensor, float... values) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        bridge.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setAccuracy(HIGH).setValues(values).build());
    }

    private void later(CompassBridge bridge, Sensor rotation, float heading, int accuracy) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        bridge.onSensorChanged(Start.reading(rotation, heading, accuracy));
    }

    @Test
    public void screenShowsTrueHeadingOnceFixedAndNoneWhilePaused() {
        // Granted before setup so that onResume requests GPS updates. The simulated location
        // reaches onFix once the main looper is idled, which gives the compass a position for
        // declination.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        Location fix = Start.fix(55.75, 37.62);
        shadowOf(getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(sensors).sendSensorEventToListeners(Start.reading(rotation, 90f, HIGH));
        // The declination at the fix's position and time must exceed one degree, otherwise true
        // and magnetic headings could round alike and the check would prove nothing. The screen
        // should show 90 plus the declination, rounded.
        float declination = new GeomagneticField(55.75f, 37.62f, 0f, fix.getTime()).getDeclination();
        assertTrue(Math.abs(declination) > 1f);
        String shown = "Heading " + Math.round(90f + declination) + "°";
        TextView heading = Start.lines(launched.get()).get(0);
        assertEquals(shown, heading.getText().toString());
        // After pause the compass is stopped, so a 180 reading sent to the listeners leaves the
        // text as it was.
        launched.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(sensors).sendSensorEventToListeners(Start.reading(rotation, 180f, HIGH));
        assertEquals(shown, heading.getText().toString());
    }

    @Test
    public void accelerometerAndMagnetometerGiveTheSameHeading() {
        Sensor gravity = add(Sensor.TYPE_ACCELEROMETER);
        Sensor field = add(Sensor.TYPE_MAGNETIC_FIELD);
        CompassBridge bridge = started();
        later(bridge, gravity, 0f, 0f, 9.81f);
        // Device top to the east: magnetic north lies along the device's -x axis, and down.
        later(bridge, field, -20f, 0f, -40f);
        // The gravity reading alone produces no heading; a heading is reported only once the field
        // reading has also arrived.
        assertEquals(1, headings.size());
        assertEquals(90f, headings.get(0), 0.01f);
    }

    @Test
    public void unreliableAndStoppedReadingsChangeNothing() {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        CompassBridge bridge = started();
        // A reading with unreliable accuracy is dropped and reports nothing.
        later(bridge, rotation, 180f, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertTrue(headings.isEmpty());
        // Not smoothed toward the unreliable reading.
        later(bridge, rotation, 90f, HIGH);
        assertEquals(1, headings.size());
        assertEquals(90f, headings.get(0), 0.01f);
        // After stop, even events handed straight to onSensorChanged are ignored.
        bridge.stop();
        later(bridge, rotation, 45f, HIGH);
        assertEquals(1, headings.size());
    }

    @Test
    public void landscapeDisplayTakesTheOtherAxis() {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        // With the display turned a quarter turn, a device top pointing at 0 reports 270, a shift
        // of 90 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        later(started(), rotation, 0f, HIGH);
        assertEquals(270f, headings.get(0), 0.01f);
    }

    @Test
    public void smoothingMovesPartOfTheShortestGap() {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        CompassBridge bridge = started();
        later(bridge, rotation, 350f, HIGH);
        later(bridge, rotation, 10f, HIGH);
        // The first heading is taken as it is. For the reading 10, the shortest gap from 350 is
        // +20, not -340. The result 357.2 means the heading moved 7.2, which is 36% of that gap.
        assertEquals(350f, headings.get(0), 0.01f);
        assertEquals(357.2f, headings.get(1), 0.01f);
    }
}
