/*
 * Adds a metadata-only stream to CaptureVideoViewModel. It reuses retrieveVideoMetadata without
 * processVideo's once-only guard, duration check, trimming or path correction, so repeated calls
 * each run again.
 */
package com.talsatra.baseclient.capturemedia.vm;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;

import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseError;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseModule;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseProcessed;

import java.util.concurrent.Executor;

public class ObserveVideoViewModel extends CaptureVideoViewModel {
    private MutableLiveData<VideoResponseModule> mVideoResponseMetaDataLiveData = new MutableLiveData<>();

    public ObserveVideoViewModel() {
    }

    public MutableLiveData<VideoResponseModule> getVideoResponseMetaDataLiveData() {
        return mVideoResponseMetaDataLiveData;
    }

    /**
     * Each call reads metadata on the pool. The posted result carries the portrait and 4:3 flags
     * but no video path, and the returned duration is discarded. Failures are posted as
     * VideoResponseError.
     */
    public void retrieveVideoMetaDataAsync(Context context, Uri videoUri) {
        final VideoResponseProcessed videoResponseProcessed = new VideoResponseProcessed();

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        executor.execute(() -> {
            try {
                retrieveVideoMetadata(context, videoUri, videoResponseProcessed);
                mVideoResponseMetaDataLiveData.postValue(videoResponseProcessed);
            } catch (Exception e) {
                mVideoResponseMetaDataLiveData.postValue(new VideoResponseError(e));
            }
        });
    }
}
