/* Stand-in for OpenTok's SubscriberKit (see Session.java): receives the frames of one stream's publisher
 * (in this process, or in another through the media relay) while subscribed to video. */
package com.opentok.android;

import android.view.View;

/**
 * Stats, captions, audio and preferred-resolution settings are only stored here. No stats or
 * caption callback ever fires and no audio is played, while OpenTok reports stats periodically and
 * plays subscribed audio. Of the video listener, only onVideoDataReceived is ever called.
 */
public class SubscriberKit {
    private final Stream stream;
    private final BaseVideoRenderer renderer;
    volatile Session session;
    SubscriberListener subscriberListener;
    private volatile VideoListener videoListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private CaptionsListener captionsListener;
    private volatile boolean subscribeToVideo = true;
    private boolean subscribeToAudio = true;
    private boolean subscribeToCaptions;
    private VideoUtils.Size preferredResolution;
    private volatile boolean videoDataReceived;

    SubscriberKit(Stream stream, BaseVideoRenderer renderer) {
        this.stream = stream;
        this.renderer = renderer;
    }

    /** Called on the publisher's capturer thread (or the relay's reader) with each frame of the stream. */
    void onFrame(BaseVideoRenderer.Frame frame) {
        if (session == null || !subscribeToVideo) return;
        if (renderer != null) renderer.onFrame(frame);
        if (!videoDataReceived) {
            videoDataReceived = true;
            Session.post(() -> {
                VideoListener listener = videoListener;
                if (listener != null) listener.onVideoDataReceived(this);
            });
        }
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer == null ? null : renderer.getView();
    }

    public SubscriberListener getSubscriberListener() {
        return subscriberListener;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public VideoListener getVideoListener() {
        return videoListener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public VideoStatsListener getVideoStatsListener() {
        return videoStatsListener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public AudioStatsListener getAudioStatsListener() {
        return audioStatsListener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public void setCaptionsListener(CaptionsListener listener) {
        captionsListener = listener;
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    /** Turning video off and on again reports the first frame again, as a new video start. */
    public void setSubscribeToVideo(boolean subscribeToVideo) {
        if (!subscribeToVideo) videoDataReceived = false;
        this.subscribeToVideo = subscribeToVideo;
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void setSubscribeToCaptions(boolean subscribeToCaptions) {
        this.subscribeToCaptions = subscribeToCaptions;
    }

    public VideoUtils.Size getPreferredResolution() {
        return preferredResolution;
    }

    /**
     * Only stored, while OpenTok asks the media router for this resolution in routed sessions.
     */
    public void setPreferredResolution(VideoUtils.Size preferredResolution) {
        this.preferredResolution = preferredResolution;
    }

    /** Leaves the stream's session if still subscribed. */
    public void destroy() {
        Session current = session;
        if (current != null) current.unsubscribe(this);
    }

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public interface CaptionsListener {
        void onCaptionText(SubscriberKit subscriber, String text, boolean isFinal);
    }

    public static class SubscriberVideoStats {
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public int videoBytesReceived;
        public double timeStamp;
    }

    public static class SubscriberAudioStats {
        public int audioPacketsLost;
        public int audioPacketsReceived;
        public int audioBytesReceived;
        public double timeStamp;
    }
}
