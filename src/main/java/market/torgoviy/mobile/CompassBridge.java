/*
 * Turns orientation sensor readings into a smoothed map heading in degrees, corrected for screen
 * rotation and magnetic declination, and pushes it to a Listener at most once per 110 ms. It uses
 * the rotation-vector sensor when present and otherwise fuses accelerometer and magnetometer
 * readings. start registers the chosen sensors and stop unregisters them. Each event builds a
 * rotation matrix, projects the screen's up direction and the direction the device's back faces
 * onto the horizontal plane, and blends them into a bearing. setLocation may be called at any time
 * and changes the declination added to later headings.
 */
package market.torgoviy.mobile;

import android.app.Activity;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.Surface;

final class CompassBridge implements SensorEventListener {
    interface Listener {
        void onHeading(float appHeading);
    }

    private final Activity activity;
    private final Listener listener;
    private final SensorManager manager;
    private final Sensor rotationVector;
    private final Sensor accelerometer;
    private final Sensor magnetic;
    /**
     * Row-major 3x3 device-to-world matrix, whose rows are the east, north and up components of
     * the device axes; it is overwritten on each event.
     */
    private final float[] R = new float[9];
    private final float[] gravity = new float[3];
    private final float[] field = new float[3];
    private boolean hasGravity = false;
    private boolean hasField = false;
    private boolean started = false;
    private float declination = 0f;
    /**
     * NaN means no heading yet, so the first valid reading is taken without smoothing.
     */
    private float smoothed = Float.NaN;
    private long lastSent = 0L;

    CompassBridge(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        manager = (SensorManager)activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        rotationVector = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetic = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    boolean available() {
        return rotationVector != null || (accelerometer != null && magnetic != null);
    }

    /**
     * Declination comes from the fix's position, its altitude (0 when absent) and its time; a null
     * fix keeps the previous value, which starts at 0.
     */
    void setLocation(Location loc) {
        if (loc == null) return;
        GeomagneticField field = new GeomagneticField((float)loc.getLatitude(),
                (float)loc.getLongitude(), (float)(loc.hasAltitude() ? loc.getAltitude() : 0d),
                loc.getTime());
        declination = field.getDeclination();
    }

    void start() {
        // Repeated calls are ignored until stop clears the flag.
        if (started || manager == null || !available()) return;
        started = true;
        // Resetting the timestamp lets the first heading after start be sent at once.
        lastSent = 0L;
        if (rotationVector != null) {
            manager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME);
        } else {
            manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            manager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    void stop() {
        started = false;
        if (manager != null) manager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!started || event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return;
        if (rotationVector != null) {
            // When the rotation vector is in use, events from any other sensor are ignored.
            if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
            SensorManager.getRotationMatrixFromVector(R, event.values);
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, field, 0, 3);
                hasField = true;
            } else return;
            // Both readings must have arrived at least once, and the pair must yield a valid
            // matrix.
            if (!hasGravity || !hasField
                    || !SensorManager.getRotationMatrix(R, null, gravity, field)) return;
        }
        // Screen rotation selects the device axis that points up on screen; for example,
        // ROTATION_90 uses the negative device X axis.
        int display = activity.getWindowManager().getDefaultDisplay().getRotation();
        float screenUpX = R[1];
        float screenUpY = R[4];
        switch (display) {
            case Surface.ROTATION_90: screenUpX = -R[0]; screenUpY = -R[3]; break;
            case Surface.ROTATION_180: screenUpX = -R[1]; screenUpY = -R[4]; break;
            case Surface.ROTATION_270: screenUpX = R[0]; screenUpY = R[3]; break;
            default: break;
        }
        float forwardX = -R[2];
        float forwardY = -R[5];
        float upMagnitude2 = screenUpX * screenUpX + screenUpY * screenUpY;
        float forwardMagnitude2 = forwardX * forwardX + forwardY * forwardY;
        // Each horizontal vector is weighted by its squared length, so a flat phone is steered by
        // screen-up and an upright phone by the direction its back faces.
        float east = screenUpX * upMagnitude2 + forwardX * forwardMagnitude2;
        float north = screenUpY * upMagnitude2 + forwardY * forwardMagnitude2;
        // If both projections are short, no heading is emitted.
        if (Math.hypot(east, north) < 0.18d) return;
        // atan2(east, north) gives degrees clockwise from north, and adding declination turns the
        // magnetic bearing into a true bearing.
        float map = wrap((float)Math.toDegrees(Math.atan2(east, north)) + declination);
        if (Float.isNaN(smoothed)) smoothed = map;
        else {
            float diff = shortest(smoothed, map);
            // The heading moves 36% of the shortest gap, capped at 30 degrees; for example,
            // smoothed 350 and reading 10 give a gap of 20, a step of 7.2 and a result of 357.2.
            diff = Math.max(-30f, Math.min(30f, diff * 0.36f));
            smoothed = wrap(smoothed + diff);
        }
        long now = SystemClock.elapsedRealtime();
        // Smoothing still advances on skipped events; only delivery is throttled.
        if (now - lastSent < 110L) return;
        lastSent = now;
        listener.onHeading(smoothed);
    }

    /**
     * Maps any angle into [0, 360); for example, -10 becomes 350 and 370 becomes 10.
     */
    private static float wrap(float d) {
        d %= 360f;
        return d < 0f ? d + 360f : d;
    }

    private static float shortest(float from, float to) {
        // Signed gap in [-180, 180): from 350 to 10 gives (10 - 350 + 540) % 360 - 180 = 20.
        return ((wrap(to) - wrap(from) + 540f) % 360f) - 180f;
    }
}
