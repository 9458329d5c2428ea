/*
 * Renders or forwards the video frames of one subscribed stream and turns its call statistics into
 * debug stats. In basic-renderer mode it owns a GL surface view that an HLBasicRenderer draws on
 * demand, and the renderer's mirroring and camera state follow a StateParticipant. Otherwise each
 * frame is written to a BufferManager ring keyed by the stream id. onFrame also counts frames over
 * windows of a little more than ten seconds. When a window closes it reads the stats that
 * onVideoStats and onAudioStats have passed to the CallStatsReceiver under the same stream id,
 * then publishes a DebugStats value.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.SubscriberKit;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsAnalyzer;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsReceiver;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.OpenTokRawStats;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;

import timber.log.Timber;

public class VIPTokRenderer extends BaseVideoRenderer implements SubscriberKit.VideoStatsListener, SubscriberKit.AudioStatsListener {
    private long mStartTime = 0;
    private double mPrevTimeStamp = 0;
    private int mFrameCount = 0;
    private static final int TIME_WINDOW = 10;
    /**
     * Holds the received frame rate from the last closed window; getReceivedFPS and the stats
     * report the starting value until the first window closes.
     */
    private double mReceivedFPS = 11;
    private HLBasicRenderer hlBasicRenderer;
    private Frame lastFrame;
    private String mStreamId;
    /**
     * Written only through the main-thread handler, since LiveData.setValue must run on the main
     * thread.
     */
    private MutableLiveData<DebugStats> debugStatsMutableLiveData = new MutableLiveData<>();
    private DebugStats latestDebugStats;
    private CallStatsReceiver callStatsReceiver;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean useBasicRenderer;
    private MyGLSurfaceView glSurfaceView;
    private StateParticipant stateParticipant;

    public VIPTokRenderer(String streamId, CallStatsReceiver statsReceiver, boolean useBasicRenderer) {
        // The stream id is stored before setUseBasicRenderer runs, because in non-basic mode that
        // call registers a remote buffer under this id.
        mStreamId = streamId;
        setUseBasicRenderer(useBasicRenderer);
        this.callStatsReceiver = statsReceiver;
    }

    /**
     * Each call with true builds a new surface view and renderer and replaces the fields that held
     * the previous ones; each call with false registers the remote buffer again.
     */
    public void setUseBasicRenderer(boolean useBasicRenderer) {
        this.useBasicRenderer = useBasicRenderer;
        updateRenderMode();
    }

    public boolean getUseBasicRenderer() {
        return useBasicRenderer;
    }

    public HLBasicRenderer getHLBasicRenderer() {
        return hlBasicRenderer;
    }

    public void setStateParticipant(StateParticipant stateParticipant) {
        // Stored even before a renderer exists, so updateRenderMode can apply it once the renderer
        // is built.
        this.stateParticipant = stateParticipant;
        if (hlBasicRenderer != null) {
            updateRendererFromStateParticipant(hlBasicRenderer, stateParticipant);
        }
    }

    private void updateRendererFromStateParticipant(HLBasicRenderer hlBasicRenderer, StateParticipant stateParticipant) {
        // The local participant is always mirrored horizontally and never vertically; for others
        // the flags are crossed, with X mirroring taken from the participant's Y flag and Y
        // mirroring the inverse of its X flag.
        if(stateParticipant.equals(HLGssVideoManager.INSTANCE.getLocalParticipant())) {
            hlBasicRenderer.setMirrorX(true);
            hlBasicRenderer.setMirrorY(false);
        } else {
            hlBasicRenderer.setMirrorX(stateParticipant.isMirrorY());
            hlBasicRenderer.setMirrorY(!stateParticipant.isMirrorX());
        }

        hlBasicRenderer.setCameraOn(stateParticipant.isCameraOn());

        if (glSurfaceView != null) {
            if (!stateParticipant.isCameraOn()) {
                // Queues one more draw with the camera-off state just set, then hides the view.
                glSurfaceView.requestRender();
                glSurfaceView.setVisibility(View.INVISIBLE);
            } else {
                glSurfaceView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs from the constructor before any participant is set, so a new renderer then starts from
     * the local participant's settings.
     */
    private void updateRenderMode() {
        if(useBasicRenderer) {
            glSurfaceView = new MyGLSurfaceView(HLGssVideoManager.INSTANCE.getContext());
            glSurfaceView.setId(View.generateViewId());
            glSurfaceView.setEGLContextClientVersion(2);
            hlBasicRenderer = new HLBasicRenderer();

            glSurfaceView.setRenderer(hlBasicRenderer);
            // Draws only when requestRender is called, which onFrame does for each frame it hands
            // to the renderer.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            if (stateParticipant != null) {
                updateRendererFromStateParticipant(hlBasicRenderer, stateParticipant);
            } else {
                setStateParticipant(HLGssVideoManager.INSTANCE.getLocalParticipant());
            }
        } else {
            BufferManager.INSTANCE.addRemoteBuffer(mStreamId);
        }

    }

    @Override
    public void onFrame(Frame frame) {
        if(mStartTime == 0) {
            mStartTime = SystemClock.elapsedRealtime();
        }

        // Counted in whole seconds, and the window closes only after more than 10. For example,
        // 165 frames counted when 11 seconds have passed give 165 / 11 = 15.
        long elapsedMs = SystemClock.elapsedRealtime() - mStartTime;
        long startTimeElapsed = elapsedMs/1000;
        mFrameCount++;
        if(startTimeElapsed > TIME_WINDOW) {
            Timber.d("andrsdk-416 frame for stream: %s : %s x %s", getStreamId(), frame.getWidth(), frame.getHeight());

            // The rate divides by the exact milliseconds, so 165 frames over 11,500 ms give about
            // 14.35 fps.
            mReceivedFPS = (double) mFrameCount * 1000 / elapsedMs;
            // A zero start time makes the next frame open a new window.
            mStartTime = 0;
            mFrameCount = 0;
            printSubscriberStats();
        }
        // Kept so printSubscriberStats can report a resolution.
        lastFrame = frame;
        if(useBasicRenderer) {
            // With the camera off the frame is still counted but not drawn; with no participant
            // set, every frame is drawn.
            if(stateParticipant == null || stateParticipant.isCameraOn()) {
                if(hlBasicRenderer != null) {
                    hlBasicRenderer.displayFrame(frame);
                    if(glSurfaceView != null) {
                        glSurfaceView.requestRender();
                    }
                }
            }
        } else {
            BufferManager.INSTANCE.writeI420ToRing(mStreamId, frame);
        }

    }

    @Override
    public View getView() {
        // In non-basic mode no surface exists, so null is returned.
        if(glSurfaceView != null) {
            return glSurfaceView;
        } else {
            return null;
        }
    }

    @Override
    public void onPause() {
        if(glSurfaceView != null) {
            glSurfaceView.onPause();
        }
    }

    @Override
    public void onResume() {
        if(glSurfaceView != null) {
            glSurfaceView.onResume();
        }
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {

    }

    @Override
    public void setStyle(String key, String value) {

    }

    public void shutdown() {
        // Only the reference to the surface is dropped; frames are still counted and, in basic
        // mode, still passed to the renderer.
        glSurfaceView = null;
    }

    /**
     * An inner class, so it can read the outer renderer's camera state when its visibility
     * changes.
     */
    private class MyGLSurfaceView extends GLSurfaceView {

        public MyGLSurfaceView(Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // Keep the surface hidden while the participant's camera is off
            if (visibility == View.VISIBLE) {
                if (hlBasicRenderer != null && !hlBasicRenderer.isCameraOn) {
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public double getReceivedFPS() {return mReceivedFPS;}

    @Override
    public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats stats) {
        // Null stats are ignored; others are stored under this stream id, where
        // printSubscriberStats reads them back.
        if(stats != null) {
            callStatsReceiver.onSubscriberVideoStats(mStreamId, stats);
        }
    }

    @Override
    public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats stats) {
        if(stats != null) {
            callStatsReceiver.onSubscriberAudioStats(mStreamId, stats);
        }
    }

    public LiveData<DebugStats> getDebugStatsMutableLiveData() {
        return debugStatsMutableLiveData;
    }

    public DebugStats getLatestDebugStats() {
        return latestDebugStats;
    }

    public String getStreamId() {
        return mStreamId;
    }
    /**
     * Called from onFrame each time a window closes, so the receiver's diffs are taken over the
     * same TIME_WINDOW seconds.
     */
    private void printSubscriberStats() {

        String resolution = null;
        // The size comes from the frame before the current one, because onFrame updates lastFrame
        // only after this runs.
        int width = lastFrame != null ? lastFrame.getWidth() : 0;
        int height = lastFrame != null ? lastFrame.getHeight() : 0;
        resolution = String.format("%s x %s", width, height);

        String totalPacketLoss = "";
        OpenTokRawStats videoTotalStats = callStatsReceiver.getCurrentSubscriberVideoStats().get(mStreamId);
        if (videoTotalStats != null) {
            // Shows the total loss as a count and a percent of packets sent; for example, 30 lost
            // of 3000 sent gives "30 / 1.0%".
            totalPacketLoss = String.format("%s / %s%%", videoTotalStats.getPacketsLost(), (float) videoTotalStats.getPacketsLost() / videoTotalStats.getPacketsSent() * 100);
        }

        OpenTokRawStats videoRecentStats = callStatsReceiver.getSubscriberVideoStatsDiff(TIME_WINDOW,mStreamId);
        OpenTokRawStats audioRecentStats = callStatsReceiver.getSubscriberAudioStatsDiff(TIME_WINDOW,mStreamId);
        // If either recent diff is missing, nothing is published and only a warning is logged.
        if (videoRecentStats != null && audioRecentStats != null) {
            // A NaN loss ratio from the diff is shown as 0 percent.
            String recentPacketLoss = String.format("%s / %s%%", videoRecentStats.getPacketsLost(), Float.isNaN(CallStatsAnalyzer.Companion.getPercentPacketLossFromStatsDiff(videoRecentStats))
                    ? 0
                    : CallStatsAnalyzer.Companion.getPercentPacketLossFromStatsDiff(videoRecentStats) * 100);
            long videoKbps = CallStatsAnalyzer.Companion.getKbpsFromStatsDiff(videoRecentStats);
            long audioKbps = CallStatsAnalyzer.Companion.getKbpsFromStatsDiff(audioRecentStats);
            Timber.d(">>>>andrsdk-204 videoKbps: %s, audioKbps: %s", videoKbps, audioKbps);
            // The bitrate field carries video plus audio, so 800 and 40 kbps give "840".
            DebugStats debugStats = new DebugStats("Subscriber: " + getStreamId(),
                    resolution,
                    String.valueOf(mReceivedFPS),
                    totalPacketLoss,
                    recentPacketLoss,
                    String.valueOf(videoKbps + audioKbps));

            Timber.d("andrsdk-163 stats\nid: %s\nresolution: %s\nfps: %s\ntotalPacketLoss: %s\nrecentPacketLoss: %s\nvideo kbps: %s", mStreamId, debugStats.getResolution(), debugStats.getFps(), debugStats.getTotalPacketLoss(), debugStats.getRecentPacketLoss(), debugStats.getRecentVideoKbps());
            // Stored for getLatestDebugStats at once, while the LiveData update waits for the main
            // thread.
            latestDebugStats = debugStats;
            mainThreadHandler.post(() -> debugStatsMutableLiveData.setValue(debugStats));
        } else {
            Timber.w("null stats");
        }
    }
}
