/*
 * Backs a video screen in three ways. A Timer ticker reports the caller-supplied playback position
 * every 100 ms. A delayed main-thread runnable posts a hide-player event. processVideo reads
 * metadata on a pool thread, trims clips that run more than one second over the limit, and
 * publishes the final path. Progress, hide and already-processed events share one LiveData stream,
 * while processing results and errors use a second one. The UI sets the shared fields
 * mCurrentProgressTime and mIsPlaying, and the ticker thread reads them.
 */
package com.talsatra.baseclient.capturemedia.vm;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.deep.videotrimmer.interfaces.OnTrimVideoListener;
import com.deep.videotrimmer.utils.FileUtils;
import com.talsatra.baseclient.capturemedia.CaptureMediaFragment;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseError;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseModule;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseProcessed;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseProgressTime;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.common.utils.video.VideoManagerHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class CaptureVideoViewModel extends ViewModel {
    /**
     * Ticker period, which gives ten updates per second.
     */
    private static final int PROGRESS_UPDATE_RATE_IN_MSEC = 100;

    /**
     * Despite its name, this stream carries progress ticks, hide events and the already-processed
     * notice from processVideo.
     */
    private MutableLiveData<VideoResponseModule> mVideoResponsePausedTimeLiveData = new MutableLiveData<>();
    /**
     * Carries the outcome of processVideo: a filled VideoResponseProcessed or a
     * VideoResponseError.
     */
    private MutableLiveData<VideoResponseModule> mVideoResponseTrimLiveData = new MutableLiveData<>();

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Playback position comes only from setCurrentProgressTime. The ticker reports it but never
     * advances it.
     */
    private int mCurrentProgressTime;
    private boolean mIsPlaying;
    /**
     * Set before the background work starts, so a second call short-circuits even while the first
     * is still running. It is never reset on this instance.
     */
    private boolean mVideoWasProcessed;
    /**
     * Kept so cancelHidePlayer can remove the same instance. Each hidePlayer call replaces it, so
     * only the latest scheduled runnable can be cancelled.
     */
    private Runnable mHidePlayerRunnable;

    public CaptureVideoViewModel() {
    }

    public LiveData<VideoResponseModule> getVideoResponseProgressTimeLiveData() {
        return mVideoResponsePausedTimeLiveData;
    }

    public LiveData<VideoResponseModule> getVideoResponseTrimLiveData() {
        return mVideoResponseTrimLiveData;
    }

    /**
     * The null check makes repeat calls do nothing while a ticker exists. The zero initial delay
     * fires the first tick at once. Ticks run on the Timer's own thread, which is why getVideoTime
     * posts with postValue.
     */
    public void startVideoPlayerListener() {
        if (mTimer == null && mTimerTask == null) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getVideoTime(false);
                }
            };
            mTimer.scheduleAtFixedRate(mTimerTask, 0, PROGRESS_UPDATE_RATE_IN_MSEC);
        }
    }

    /**
     * Nulls both fields so that startVideoPlayerListener's check allows a restart. When nothing is
     * running, this does nothing.
     */
    public void stopVideoPlayerListener() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Builds a snapshot from the current fields. The ticker always passes false, and callers pass
     * true to report a pause.
     */
    public void getVideoTime(boolean isPaused) {
        VideoResponseProgressTime response = new VideoResponseProgressTime(mCurrentProgressTime);
        response.setPaused(isPaused);
        response.setPlayingNow(mIsPlaying);
        mVideoResponsePausedTimeLiveData.postValue(response);
    }

    /**
     * The delay is in milliseconds on the app's main handler. The event carries hidePlayer true
     * and the current position, with the paused and playing flags left false.
     */
    public void hidePlayer(long hide_time_idea_msec) {
        mHidePlayerRunnable = () -> {
            VideoResponseProgressTime response = new VideoResponseProgressTime(mCurrentProgressTime);
            response.setHidePlayer(true);
            mVideoResponsePausedTimeLiveData.postValue(response);
        };
        BaseTalsaTraApplication.getMainAppHandler().postDelayed(mHidePlayerRunnable, hide_time_idea_msec);
    }

    public void cancelHidePlayer() {
        BaseTalsaTraApplication.getMainAppHandler().removeCallbacks(mHidePlayerRunnable);
    }

    public void setCurrentProgressTime(int progressTime) {
        mCurrentProgressTime = progressTime;
    }

    public void setPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    /**
     * A null uri or empty path returns without posting anything. Every later call posts a
     * processing-complete notice on the progress stream instead of redoing the work.
     */
    public void processVideo(Context context, Uri videoUri) {
        if (videoUri == null) {
            return;
        }

        String videoPath = videoUri.getPath();
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }

        final VideoResponseProcessed videoResponseProcessed = new VideoResponseProcessed();
        if (mVideoWasProcessed) {
            videoResponseProcessed.setProcessingComplete(true);
            mVideoResponsePausedTimeLiveData.postValue(videoResponseProcessed);
            return;
        }
        mVideoWasProcessed = true;

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        executor.execute(() -> {
            try {
                final long duration = retrieveVideoMetadata(context, videoUri, videoResponseProcessed);
                // Only durations strictly above the limit plus 1000 ms are trimmed. A clip exactly
                // one second over the limit keeps its original path. After trimming, the result is
                // posted from the trim listener rather than here.
                if (duration > VideoManagerHelper.MAX_VIDEO_LENGTH_MSEC + TimeUnit.SECONDS.toMillis(1)) { // if length of video is bigger then limit, then trim
                    trimVideoAndNotifyOnComplete(context, videoUri, videoResponseProcessed);
                    return;
                }

                // For an untrimmed clip, the path is resolved and the result posted with
                // processingComplete false, as set in retrieveVideoMetadata.
                correctVideoPath(context, videoUri, videoPath, videoResponseProcessed);
                mVideoResponseTrimLiveData.postValue(videoResponseProcessed);
            } catch (Exception e) {
                // Any exception, including failed metadata parsing, reaches observers as a
                // VideoResponseError on the trim stream.
                mVideoResponseTrimLiveData.postValue(new VideoResponseError(e));
            }
        });
    }

    /**
     * A path without "cache" is resolved to a file path through FileUtils.getPath and parsed back
     * into a Uri.
     */
    private void correctVideoPath(Context context, Uri videoUri, String videoPath, VideoResponseProcessed videoResponseProcessed) {
        //provide correct path; cached videos keep their uri
        if (!videoPath.contains("cache")) {
            Uri uri = Uri.parse(FileUtils.getPath(context, videoUri));
            videoResponseProcessed.setVideoPath(uri);
        } else {
            videoResponseProcessed.setVideoPath(videoUri);
        }
    }

    /**
     * Trims from 0 to the limit on the resolved file path. The outcome is posted from the listener
     * callbacks, not when this method returns.
     */
    private void trimVideoAndNotifyOnComplete(Context context, Uri videoUri, VideoResponseProcessed videoResponseProcessed) {
        VideoManagerHelper.trimVideo(context,
                Uri.parse(FileUtils.getPath(context, videoUri)),
                0,
                VideoManagerHelper.MAX_VIDEO_LENGTH_MSEC,
                new OnTrimVideoListener() {
                    @Override
                    public void getResult(Uri uri) {
                        videoResponseProcessed.setVideoPath(uri);
                        mVideoResponseTrimLiveData.postValue(videoResponseProcessed);
                    }

                    @Override
                    public void cancelAction() {
                        Log.d("trimVideoAndNotifyOnComplete", "ERROR ");
                        mVideoResponseTrimLiveData.postValue(new VideoResponseError(new Exception("TRIM ERROR")));
                    }
                });
    }

    /**
     * Returns the duration in milliseconds and fills the orientation and aspect flags. It throws
     * if the source cannot be opened or a key yields no number, since parsing null throws
     * NumberFormatException.
     */
    protected long retrieveVideoMetadata(Context context, Uri videoUri, VideoResponseProcessed videoResponseProcessed) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        int width;
        int height;
        int rotationCorrection;
        long durationMs;
        try {
            // Remote URLs (neither file nor content) get the auth cookie header when S3Manager
            // requires it. Local uris are opened through the context.
            if (S3Manager.getInstance().isAuthCookieRequired() && !URLUtil.isFileUrl(videoUri.toString()) && !URLUtil.isContentUrl(videoUri.toString())) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", S3Manager.getInstance().getAuthCookieStr());
                retriever.setDataSource(videoUri.toString(), headers);
            } else {
                retriever.setDataSource(context, videoUri);
            }
            width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotationCorrection = Integer.valueOf(retriever.extractMetadata(24));
            durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A rotation of 90 or 270 marks the video as portrait. Any other value, such as 0 or 180,
        // leaves it landscape.
        boolean isPortraitVideo = rotationCorrection == 90 || rotationCorrection == 270;
        // Uses exact double equality, so the flag is set only when width/height matches the
        // ratio's Y/X quotient exactly.
        boolean is_4_3 = (double) width / (double) height ==
                (double) CaptureMediaFragment.RATIO_3_4.getY() / (double) CaptureMediaFragment.RATIO_3_4.getX();

        videoResponseProcessed.setPortrait(isPortraitVideo);
        videoResponseProcessed.setIs_4_3(is_4_3);
        // Always false here. Only the repeat-call path in processVideo posts a result marked
        // complete.
        videoResponseProcessed.setProcessingComplete(false);

        return durationMs;
    }

    @Override
    public String toString() {
        return "CaptureVideoViewModel{" + hashCode() + "}";
    }
}
