/*
 * Transcodes a video at a given resolution into a temporary file in the background and reports the
 * outcome by broadcast, not by the job result. The source path and resolution travel in the job
 * extras. Each path and resolution pair gets its own tag, and every broadcast uses an action built
 * from that tag, so a receiver can listen for one video's progress and end.
 */
package com.talsatra.common.job.general;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.job.core.FBJob;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.video.VideoManagerHelper;

import net.ypresto.androidtranscoder.MediaTranscoder;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Allows asynchronous transcoding of videos
 */
public class TranscodingVideoJob extends FBJob {
    private static final String PARAM_EXTRA_KEY_VIDEO_RESOLUTION = "param_extra_key_video_resolution";

    private static final String TAG = "TranscodingVideoJob";

    public TranscodingVideoJob() {
    }

    public static final String JOB_TAG = "transcoding_video_job";

    private static final String PARAM_EXTRA_KEY_VIDEO_PATH = "video_path";
    public static final String PARAM_EXTRA_KEY_FINAL_VIDEO_PATH = "final_video_path";

    /**
     * The path is transcoded after any local file prefix is dropped. Two calls with the same path
     * and resolution produce the same tag.
     */
    public static void scheduleJob(String videoPath, int videoResolution) {
        Log.d(TAG, "scheduleJob()");

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString(PARAM_EXTRA_KEY_VIDEO_PATH, videoPath);
        extras.putInt(PARAM_EXTRA_KEY_VIDEO_RESOLUTION, videoResolution);
        scheduleOneTimeJobNow(getJobTag(videoPath, videoResolution), extras);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        PersistableBundleCompat persistableBundleCompat = params.getExtras();
        // Missing extras fall back to an empty path and resolution 0.
        final String videoPath = persistableBundleCompat.getString(PARAM_EXTRA_KEY_VIDEO_PATH, "");
        final int videoResolution = persistableBundleCompat.getInt(PARAM_EXTRA_KEY_VIDEO_RESOLUTION, 0);

        Log.i(TAG, "Transcode Started.");

        // Uptime is used as the start point for the elapsed time logged on completion.
        final long nowInMillis = SystemClock.uptimeMillis();

        final String videOut = VideoManagerHelper.getTempFile().getAbsolutePath();

        // The listener, not this method, reports success or failure, so the method returns true
        // once transcoding has been handed off.
        VideoManagerHelper.transcodeVideo(getContext(), FileUtils.dropAnyLocalFilePrefix(videoPath), videOut, videoResolution, new MediaTranscoder.Listener() {

            // Progress and final broadcasts share this one action. Receivers tell progress apart
            // by the "action.job.progressed" flag.
            private final String action = "action.job.ended" + getJobTag(videoPath, videoResolution);

            @Override
            public void onTranscodeProgress(double progress) {
                Log.d("onTranscodeProgress", "" + progress);

                Intent intent = buildIntent(action);
                // Progress is scaled to a truncated percent, so 0.456 is sent as 45.
                intent.putExtra("extra.fbjob.progress", (int) (progress*100));
                intent.putExtra("action.job.progressed", true);
                sendJobBroadcast(intent);
            }

            @Override
            public void onTranscodeCompleted() {
                long elapsedTime = SystemClock.uptimeMillis() - nowInMillis;
                String message = "Transcode completed. Elapsed time = " + elapsedTime;
                Log.i(TAG, message);
                Toaster.showForDevDebug(message);

                Intent intent = buildIntent(action);
                intent.putExtra("extra.job.result", Job.Result.SUCCESS);
                // Only a completed transcode carries the output path; canceled and failed
                // transcodes send FAILURE without it.
                intent.putExtra(PARAM_EXTRA_KEY_FINAL_VIDEO_PATH, videOut);
                sendJobBroadcast(intent);
            }

            @Override
            public void onTranscodeCanceled() {
                Log.e(TAG, "onRequestFailed: onTranscodeCanceled");

                Intent intent = buildIntent(action);
                intent.putExtra("extra.job.result", Job.Result.FAILURE);
                sendJobBroadcast(intent);
            }

            @Override
            public void onTranscodeFailed(Exception exception) {
                Log.e(TAG, "onRequestFailed: " + exception.getMessage());

                Intent intent = buildIntent(action);
                intent.putExtra("extra.job.result", Job.Result.FAILURE);
                sendJobBroadcast(intent);
            }
        });
        return true;
    }

    public static String getJobTag(String videoPath, int videoResolution) {
        // For resolution 720 the tag reads "transcoding_video_job#<path hash>#720". The hash is 17
        // × 31 plus the path's hashCode, so a null path gives 527.
        return TextUtils.join("#", new String[]{
                JOB_TAG,
                String.valueOf(new HashCodeBuilder(17, 31).
                        append(videoPath)
                        .toHashCode()),
                String.valueOf(videoResolution)
        });
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }
}
