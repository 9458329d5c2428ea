/*
 * Watches the device after a start and calls onClearCommandNeededToBeSend once it has moved or
 * turned too far. It owns a HandlerThread and returns its Handler from getHandler, so both the
 * AccelerometerManager and the OrientationManager deliver callbacks on that one thread, where the
 * posted start and reset also run. Orientation is compared against the first reading after start,
 * and acceleration is summed over a 15-slot ring buffer. Either check exceeding its threshold
 * calls clear, which stops both sensors, posts a state reset and notifies the listener.
 */
package com.talsatra.common.managers.sensor;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.vectors.Vector3D;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Tracks device movement and rotation after {@link #onGetVideoCommand()} and asks the
 * listener to send a clear command once the device has moved or rotated too much.
 */
public class VideoAnnotationsSensorManager implements AccelerometerManager.AccelerometerListener, OrientationManager.OrientationListener {

    private static final String TAG = "VideoAnnotationsSensorManager";

    /**
     * 100 ms expressed in microseconds (100000), passed to registerListener as the sampling
     * period.
     */
    private static final int SENSOR_DELAY_MICROS = (int) TimeUnit.MILLISECONDS.toMicros(100);
    private static final int SENSOR_DELAY_MILLIS = 100;
    /**
     * Accelerometer events arriving less than 100 - 50 = 50 ms after the previous one are dropped.
     */
    private static final int SENSOR_DELAY_MARGIN_ERROR_MILLIS = 50;

    /**
     * In m/s^2
     * Acceleration normal fluctuation range
     */
    private static final float ACCELERATION_IGNORE_LOWER_NOISE_THRESHOLD = 0.8f;
    /**
     * In m/s^2
     * Sum accelerometer range
     */
    private static final float ACCELERATION_SUM_THRESHOLD = 1.5f;

    /**
     * This number represent the capacity of the array below
     */
    private static final int ACCELEROMETER_VECTOR_CAPACITY = 15;

    private static final String HANDLER_NAME = "VideoAnnotationsSensorManager.HandlerThread";

    /**
     * Degrees; a change of 30 or more in azimuth, pitch or roll from the baseline triggers clear.
     */
    private static final double ALTITUDE_THRESHOLD = 30;

    /**
     * When {@link #onGetVideoCommand()} called, first
     * few {@link com.talsatra.common.managers.sensor.AccelerometerManager.AccelerometerListener#onAccelerometerChanged(float, float, float)} came from sensor will be unreliable, so when we enter to {@link #onAccelerometerChanged(float, float, float)}
     * we will ignore this first few events.
     */
    private static final int ACCELERATION_EVENTS_UNRELIABLE_COUNT = 30;

    /**
     * Handler on a dedicated HandlerThread; all sensor callbacks, the posted start and the posted
     * reset run on it in order.
     */
    private final Handler mHandler;

    private AccelerometerManager mAccelerometerManager;
    private OrientationManager mOrientationManager;

    /**
     * Ring buffer of the last 15 filtered readings; mSumVector always equals the component sum of
     * its slots.
     */
    private Vector3D[] mAccelerationVectorValues;
    private Vector3D mSumVector;
    private int mAccelerationVectorIndex;
    private long mLastAccelerometerEventTimeInMillis;
    private int mIgnoreAccelerometerEventsCount;
    /**
     * Baseline orientation: the first reading after a start or reset, null until then.
     */
    private OrientationManager.OrientationValues mSavedOrientationValues;

    private VideoAnnotationsSensorManagerListener mListener;

    public interface VideoAnnotationsSensorManagerListener {

        void onClearCommandNeededToBeSend();

    }

    public VideoAnnotationsSensorManager(VideoAnnotationsSensorManagerListener listener) {

        mListener = listener;

        mHandler = initHandler();

        SensorManager sensorManager = getSensorManager();

        // Accelerometer events are forwarded only while the reported accuracy is at least
        // SENSOR_STATUS_ACCURACY_LOW.
        mAccelerometerManager = new AccelerometerManager(sensorManager, SENSOR_DELAY_MICROS, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        mOrientationManager = new OrientationManager(sensorManager, SENSOR_DELAY_MICROS);

        initAccelerationHistoryValues();

    }


    private void initAccelerationHistoryValues() {
        mAccelerationVectorValues = new Vector3D[ACCELEROMETER_VECTOR_CAPACITY];
        mSumVector = new Vector3D();
        for (int i = 0; i < mAccelerationVectorValues.length; i++) {
            mAccelerationVectorValues[i] = new Vector3D();
        }
        mAccelerationVectorIndex = 0;

        mLastAccelerometerEventTimeInMillis = 0;
        mIgnoreAccelerometerEventsCount = 0;
    }

    /**
     * Zeroes the existing vectors in place, keeping the sum and the slots consistent without
     * reallocating.
     */
    private void resetAccelerationData() {

        for (int i = 0; i < mAccelerationVectorValues.length; i++) {
            mAccelerationVectorValues[i].reset();
        }
        mSumVector.x = mSumVector.y = mSumVector.z = 0;
        mAccelerationVectorIndex = 0;
        mLastAccelerometerEventTimeInMillis = 0;
        mIgnoreAccelerometerEventsCount = 0;
    }

    private Handler initHandler() {
        HandlerThread atomicVideoSensorsManagerHandlerThread = new HandlerThread(HANDLER_NAME);
        atomicVideoSensorsManagerHandlerThread.start();
        return new Handler(atomicVideoSensorsManagerHandlerThread.getLooper());
    }


    @Override
    public Handler getHandler() {
        return mHandler;
    }

    static SensorManager getSensorManager() {
        return (SensorManager) BaseTalsaTraApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    private void startListening() {
        // Registration is posted so it runs on the handler thread, ordered after any earlier
        // posted reset.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAccelerometerManager.startListening(VideoAnnotationsSensorManager.this);
                mOrientationManager.startListening(VideoAnnotationsSensorManager.this);
            }
        });
    }

    public void stopListening() {
        Log.d(64L, "Sensors", "stopListening() ");

        // Unregistering happens on the calling thread, and again on the handler thread after any
        // start still pending there. The state reset is posted, so it runs on the handler thread
        // after any callback already in progress.
        mOrientationManager.stopListening();
        mAccelerometerManager.stopListening();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOrientationManager.stopListening();
                mAccelerometerManager.stopListening();
                mSavedOrientationValues = null;
                resetAccelerationData();
            }
        });

    }

    /**
     * Starts the sensor listeners
     */
    public void onGetVideoCommand() {

        Log.d(64L, "Sensors", "onGetVideoCommand() ");

        startListening();
    }

    /**
     * Runs on whichever thread calls it; when triggered from a sensor callback that is the handler
     * thread, so the listener is notified there before the posted reset has run.
     */
    public void clear() {

        Log.d(64L, "Sensors", "clear() ");

        stopListening();
        if (mListener != null) {
            mListener.onClearCommandNeededToBeSend();
        }
    }


    @Override
    public void onOrientationChanged(OrientationManager.OrientationValues orientationValues) {

        if (mListener == null) {
            Log.d(64L, "Sensors", "onOrientationChanged()  mListener == null");
            return;
        }

        // The first reading after start or reset becomes the baseline and is never compared
        // against itself.
        if (mSavedOrientationValues == null) {
            mSavedOrientationValues = orientationValues;
        }
        else {

            float diffAzimuth = Math.abs(mSavedOrientationValues.getAzimuth() - orientationValues.getAzimuth());
            // Azimuth wraps at plus or minus 180: saved 170 and new -170 give 340, corrected to
            // 20. Pitch and roll are compared without wrapping.
            if (diffAzimuth > 180) {
                diffAzimuth = 360 - diffAzimuth;
            }
            float diffPitch = Math.abs(mSavedOrientationValues.getPitch() - orientationValues.getPitch());
            float diffRoll = Math.abs(mSavedOrientationValues.getRoll() - orientationValues.getRoll());

            float max = Math.max(Math.max(diffAzimuth, diffPitch), diffRoll);
            // Only the largest of the three differences counts; for example 10, 35 and 5 give 35,
            // which is at or above 30 and clears.
            if (max >= ALTITUDE_THRESHOLD) {

                clear();

                Toaster.showForDev("onOrientationChanged " + max);
            }
        }

    }


    @Override
    public void onAccelerometerChanged(float x, float y, float z) {

        long now = SystemClock.elapsedRealtime();
        long diffNow = now - mLastAccelerometerEventTimeInMillis;

        Log.d(64L, "Sensors", "onAccelerometerChanged() called (" + diffNow + ") with: x = [" + x + "], y = [" + y + "], z = [" + z + "]");

        // Updated before either filter, so each gap is measured from the immediately preceding
        // event, even one that was dropped.
        mLastAccelerometerEventTimeInMillis = now;

        // The first 30 events after a reset are counted and dropped, about 3 s if they arrive
        // every 100 ms.
        if (mIgnoreAccelerometerEventsCount < ACCELERATION_EVENTS_UNRELIABLE_COUNT) {
            Log.d(64L, "Sensors", "onAccelerometerChanged(), probably unreliable!");
            mIgnoreAccelerometerEventsCount++;
            return;
        }

        if (diffNow < SENSOR_DELAY_MILLIS - SENSOR_DELAY_MARGIN_ERROR_MILLIS) {
            Log.d(64L, "Sensors", "onAccelerometerChanged() ignoring: event came a lot faster than expected!");
            return;
        }

        // Wrap before use; the index is incremented after each accepted event, so it is 0..14 past
        // this check.
        if (mAccelerationVectorIndex >= ACCELEROMETER_VECTOR_CAPACITY) {
            mAccelerationVectorIndex = 0;
        }

        // Ring buffer: replace the oldest value and keep the running sum in sync
        Vector3D lastAccelerationVectorValue = mAccelerationVectorValues[mAccelerationVectorIndex];
        mSumVector.x -= lastAccelerationVectorValue.x;
        mSumVector.y -= lastAccelerationVectorValue.y;
        mSumVector.z -= lastAccelerationVectorValue.z;
        // Components with magnitude at or below 0.8 m/s^2 are stored as 0; for example x = 0.5
        // becomes 0 while x = 1.0 is kept.
        lastAccelerationVectorValue.x = (Math.abs(x) > ACCELERATION_IGNORE_LOWER_NOISE_THRESHOLD ? x : 0);
        lastAccelerationVectorValue.y = (Math.abs(y) > ACCELERATION_IGNORE_LOWER_NOISE_THRESHOLD ? y : 0);
        lastAccelerationVectorValue.z = (Math.abs(z) > ACCELERATION_IGNORE_LOWER_NOISE_THRESHOLD ? z : 0);

        Log.d(64L, "Sensors", "mSumVector = " + mSumVector.toString());

        mSumVector.x += lastAccelerationVectorValue.x;
        mSumVector.y += lastAccelerationVectorValue.y;
        mSumVector.z += lastAccelerationVectorValue.z;

        // Signed sums, so opposite readings cancel: +1.0 then -1.0 on x sums to 0, while two
        // readings of 1.0 sum to 2.0, above 1.5, and clear.
        double sumX = Math.abs(mSumVector.x);
        double sumY = Math.abs(mSumVector.y);
        double sumZ = Math.abs(mSumVector.z);

        if (sumX > ACCELERATION_SUM_THRESHOLD || sumY > ACCELERATION_SUM_THRESHOLD || sumZ > ACCELERATION_SUM_THRESHOLD) {

            String loggerString = "Stopping " + "Accelerometer. sumX = " + mSumVector.x + ", sumY = " + mSumVector.y + ", sumZ = " + mSumVector.z;
            Log.d(64L, "Sensors", loggerString);
            Log.d(64L, "Sensors", Arrays.toString(mAccelerationVectorValues));

            Toaster.showForDev(loggerString);

            clear();
        }

        // Also advances after clear; the posted reset later sets it back to 0.
        mAccelerationVectorIndex++;
    }


}
