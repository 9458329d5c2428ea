/*
 * Forwards linear-acceleration readings (gravity excluded) from the platform SensorManager to one
 * AccelerometerListener, delivering them on the Handler that listener supplies. startListening
 * registers this object and stopListening unregisters it and clears the listener.
 * onAccuracyChanged records the latest accuracy, and onSensorChanged passes x, y and z on only
 * while that accuracy is at or above the configured level.
 */
package com.talsatra.common.managers.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talsatra.common.utils.Log;

public class AccelerometerManager implements SensorEventListener {

    private static final String TAG = "AccelerometerManager";

    public interface AccelerometerListener extends IWorkerThreadSensorListener {
        void onAccelerometerChanged(float x, float y, float z);
    }

    private final SensorManager mSensorManager;

    // Linear acceleration sensor, used to detect significant movement
    private final Sensor mAccelerometerSensor;

    private int mSensorDelay;
    /**
     * Minimum accuracy for forwarding; with the default SENSOR_STATUS_ACCURACY_LOW (1), readings
     * are dropped while the last reported accuracy is SENSOR_STATUS_UNRELIABLE (0).
     */
    private int mAccuracyLevel;
    /**
     * Starts at 0, so events are dropped until onAccuracyChanged reports an accuracy of at least
     * mAccuracyLevel.
     */
    private int mLastAccuracy;

    private AccelerometerListener mListener;




    public AccelerometerManager(SensorManager sensorManager) {
        this(sensorManager, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
    }



    public AccelerometerManager(SensorManager sensorManager, int sensorDelay, int accuracy) {


        mSensorManager = sensorManager;
        mSensorDelay = sensorDelay;
        mAccuracyLevel = accuracy;

        // May be null on devices without this sensor; startListening then stores the listener but
        // registers nothing.
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }




    public void startListening(AccelerometerListener listener) {
        // Calling again with the listener already set does not register a second time;
        // stopListening clears it, so a later start registers again.
        if (mListener == listener) {
            return;
        }
        mListener = listener;

        if (mAccelerometerSensor == null) {
            Log.w("Sensors", "Rotation vector sensor not available; will not provide orientation data.");
            return;
        }

        // Passing the listener's Handler makes every callback on this object run on that handler's
        // thread.
        mSensorManager.registerListener(this, mAccelerometerSensor, mSensorDelay, listener.getHandler());
    }


    public void stopListening() {
        mSensorManager.unregisterListener(this);
        mListener = null;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        Log.d(64L, "Sensors", "onSensorChanged() called with: event.timestamp = [" + event.timestamp + "], event.accuracy = [" + event.accuracy + "]");

        if (mListener == null) {
            return;
        }

        if (mLastAccuracy < mAccuracyLevel) {
            Log.d(64L, "Sensors", "onSensorChanged(), IGNORING events due to low accuracy, event.accuracy = [" + event.accuracy + "]");
            return;
        }

        // Identity check against the sensor fetched in the constructor; values[0..2] are
        // acceleration in m/s^2 along the device x, y and z axes.
        if (event.sensor == mAccelerometerSensor) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            mListener.onAccelerometerChanged(x, y, z);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(64L, "Sensors", "onAccuracyChanged() called with: sensor = [" + sensor + "], accuracy = [" + accuracy + "]");

        if (mLastAccuracy == accuracy) {
            return;
        }

        mLastAccuracy = accuracy;
    }


    /**
     * @param sensorDelay {@link android.hardware.SensorManager#SENSOR_DELAY_FASTEST} etc.
     */
    public void setSensorDelay(int sensorDelay) {
        // Takes effect only at the next startListening that registers; an existing registration
        // keeps its period.
        mSensorDelay = sensorDelay;
    }
}
