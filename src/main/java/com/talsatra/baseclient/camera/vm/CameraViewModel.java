/*
 * Keeps the chosen camera Mode and a recording clock, and publishes both through two LiveData
 * streams for observers. setMode stores the mode, and getMode then wraps it in a CameraResponse
 * and publishes it on the main thread. startRecord starts a background Timer that posts the
 * elapsed time about every 100 ms, and stopRecord tears that Timer down so the next start begins
 * again from zero.
 */
package com.talsatra.baseclient.camera.vm;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talsatra.baseclient.camera.vm.states.CameraResponse;
import com.talsatra.baseclient.camera.vm.states.RecordResponse;
import com.otaliastudios.cameraview.controls.Mode;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CameraViewModel extends ViewModel {

    /**
     * Receives a CameraResponse each time getMode finds a mode set.
     */
    private MutableLiveData<CameraResponse> mCameraResponseLiveData = new MutableLiveData<>();
    /**
     * Receives RecordResponse ticks from the Timer thread, so it is written with postValue rather
     * than setValue.
     */
    private MutableLiveData<RecordResponse> mRecordTimeResponseLiveData = new MutableLiveData<>();

    private Mode mMode;
    private Timer timer;
    private TimerTask timerTask;
    private boolean mIsRecording;

    public MutableLiveData<CameraResponse> getCameraResponseLiveData() {
        return mCameraResponseLiveData;
    }

    public MutableLiveData<RecordResponse> getRecordTimeResponseLiveData() {
        return mRecordTimeResponseLiveData;
    }


    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * The null checks make a second call while a timer runs a no-op for the clock, so the count
     * carries on rather than restarting. Only stopRecord clears both fields and allows a new
     * timer.
     */
    public void startRecord() {
        mIsRecording = true;
        if (timer == null && timerTask == null) {
            timer = new Timer();
            final long updateRate = TimeUnit.MILLISECONDS.toMillis(100);
            // Posts the elapsed recording time every update interval
            timerTask = new TimerTask() {
                // Each new task starts at 0, so the first tick, scheduled with no delay, posts 0,
                // then 100, 200 and so on in milliseconds.
                private long time;
                @Override
                public void run() {
                    mRecordTimeResponseLiveData.postValue(new RecordResponse(time));
                    time += updateRate;
                }
            };
            timer.scheduleAtFixedRate(timerTask, 0, updateRate);
        }

    }

    /**
     * The task is cancelled before the Timer, and both are nulled, which lets the next startRecord
     * build a fresh pair. Calling it when nothing runs is harmless because of the null checks.
     */
    public void stopRecord() {
        mIsRecording = false;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }



    @Override
    public String toString() {
        return "CapturePhotoViewModel{" +
                hashCode() +
                "}";
    }

    /**
     * Returns nothing. It publishes the stored mode instead, and does nothing if setMode was never
     * called. setValue requires the main thread.
     */
    public void getMode() {
        if(mMode == null) {
            return;
        }

        CameraResponse cameraResponse = new CameraResponse();
        cameraResponse.setMode(mMode);
        mCameraResponseLiveData.setValue(cameraResponse);
    }
}
