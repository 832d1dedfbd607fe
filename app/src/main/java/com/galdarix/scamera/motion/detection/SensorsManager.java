/*
 * Turns accelerometer readings into phone-moved events. onStart, setAccelerometerEnabled and
 * onStop each end in update(), which registers with the sensor service only while the manager is
 * enabled, has a listener and has a SensorManager, and unregisters otherwise. onSensorChanged
 * compares each reading with the previous one.
 */
package com.galdarix.scamera.motion.detection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galdarix.scamera.motion.PhoneInMotionListener;

/**
 * Watches the accelerometer and reports when the phone is moved (at most once per 3 s).
 */
public class SensorsManager implements SensorEventListener {
    // Change of acceleration between two readings, in m/s², that counts as a move.
    private static final float THRESHOLD = 1.5f;
    private static final long DEBOUNCE_MS = 3000;
    private SensorManager sensorManager;
    private PhoneInMotionListener listener;
    private boolean enabled = true;
    /**
     * Records whether registerListener succeeded, so update() never registers twice or unregisters
     * when nothing is registered.
     */
    private boolean registered;
    private float[] last;
    private long lastEventMs;

    public void onStart(Context context, PhoneInMotionListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
        update();
    }

    public void setAccelerometerEnabled(boolean enabled) {
        this.enabled = enabled;
        update();
    }

    public void onStop() {
        listener = null;
        update();
    }

    private void update() {
        boolean want = enabled && listener != null && sensorManager != null;
        if (want && !registered) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Clearing the old reading makes the first event after registering only set a
            // baseline, so a value from before a pause cannot look like a jump.
            last = null;
            // Stays false when there is no accelerometer or registration fails; the next update()
            // call tries again.
            registered = sensor != null && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!want && registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        if (last != null) {
            float dx = v[0] - last[0], dy = v[1] - last[1], dz = v[2] - last[2];
            long now = System.currentTimeMillis();
            // Length of the change vector: (0,0,9.8) to (1,1,9.8) gives √2 ≈ 1.41, below 1.5, so
            // it is no move. lastEventMs starts at 0, so the first move passes the debounce.
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) > THRESHOLD && now - lastEventMs > DEBOUNCE_MS && listener != null) {
                lastEventMs = now;
                listener.onPhoneInMotion();
            }
        }
        last = new float[]{v[0], v[1], v[2]};
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
