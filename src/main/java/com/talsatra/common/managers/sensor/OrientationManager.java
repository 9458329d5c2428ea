/*
 * Converts rotation-vector sensor events into azimuth, pitch and roll in degrees and hands each
 * reading to one OrientationListener on that listener's Handler. startListening registers with the
 * platform SensorManager, onAccuracyChanged records the latest accuracy, onSensorChanged filters
 * events and calls updateOrientation, and stopListening unregisters and clears the listener.
 * mListener is volatile because stopListening may run on a different thread from the callbacks.
 */
package com.talsatra.common.managers.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class OrientationManager implements SensorEventListener {

    private static final String TAG = "OrientationManager";

    interface OrientationListener extends IWorkerThreadSensorListener {
        void onOrientationChanged(OrientationValues orientationValues);
    }

    private final SensorManager mSensorManager;
    /** Holds the sensors that we actually use for motion tracking */
    private final Sensor mRotationSensor;
    private int mSensorDelay;
    private volatile OrientationListener mListener;
    /**
     * Starts at 0, which equals SENSOR_STATUS_UNRELIABLE, so no reading is forwarded until
     * onAccuracyChanged reports another accuracy.
     */
    private int mLastAccuracy;

    /**
     * Immutable snapshot of one reading in degrees; a new instance is created per event, so a
     * receiver may keep it as a baseline.
     */
    static class OrientationValues {

        private float azimuth;
        private float pitch;
        private float roll;

        public OrientationValues(float azimuth, float pitch, float roll) {
            this.azimuth = azimuth;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getAzimuth() {
            return azimuth;
        }

        public float getPitch() {
            return pitch;
        }

        public float getRoll() {
            return roll;
        }
    }

    public OrientationManager(SensorManager sensorManager) {
        this(sensorManager, SensorManager.SENSOR_DELAY_UI);
    }

    public OrientationManager(SensorManager sensorManager, int sensorDelay) {

        mSensorManager = sensorManager;
        mSensorDelay = sensorDelay;

        // Null when the device lacks the sensor; startListening then keeps the listener but
        // registers nothing.
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void startListening(OrientationListener listener) {

        // The same listener again is a no-op; stopListening resets mListener, so a later start
        // registers again.
        if (mListener == listener) {
            return;
        }
        mListener = listener;

        if (mRotationSensor == null) {
            Log.w("Sensors", "Rotation vector sensor not available; will not provide orientation data.");
            return;
        }

        mSensorManager.registerListener(this, mRotationSensor, mSensorDelay, listener.getHandler());
    }

    public void stopListening() {
        mSensorManager.unregisterListener(this);
        mListener = null;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (mLastAccuracy == accuracy) {
            return;
        }

        mLastAccuracy = accuracy;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        if (mListener == null) {
            return;
        }

        if (mLastAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            // ignore
            return;
        }

        if (event.sensor == mRotationSensor) {
            updateOrientation(event.values);
        }
    }

    private void updateOrientation(float[] rotationVector) {

        // Row-major 3x3 matrix, the size getOrientation reads.
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

        // Standard orientation
        final float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);
        // [0] : yaw, rotation around z axis ("azimuth")
        // [1] : pitch, rotation around x axis
        // [2] : roll, rotation around y axis

        float azimuth = (float) -Math.toDegrees(orientation[0]);
        // Radians become degrees and the sign is flipped, so an orientation[0] of pi/2 gives an
        // azimuth of -90; azimuth and roll span -180..180 and pitch -90..90.
        float pitch = (float) -Math.toDegrees(orientation[1]);
        float roll = (float) -Math.toDegrees(orientation[2]);

        // Read the volatile field once, so a concurrent stopListening cannot null it between the
        // check and the call.
        final OrientationListener listener = mListener;
        if (listener == null) {
            return;
        }
        listener.onOrientationChanged(
                new OrientationValues(azimuth, pitch, roll));
    }
}
