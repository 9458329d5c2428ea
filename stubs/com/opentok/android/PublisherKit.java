/* Stand-in for OpenTok's PublisherKit (see Session.java): sends its capturer's frames to its renderer
 * and to the subscribers of its stream. */
package com.opentok.android;

import android.view.View;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PublisherKit {
    final String name;
    final BaseVideoCapturer capturer;
    final BaseVideoRenderer renderer;
    final Set<SubscriberKit> sinks = new CopyOnWriteArraySet<>();
    volatile Stream stream;
    volatile Relay relay;
    PublisherListener listener;
    private volatile boolean publishAudio = true;
    private volatile boolean publishVideo = true;
    private boolean publishCaptions;
    private PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;

    PublisherKit(String name, BaseVideoCapturer capturer, BaseVideoRenderer renderer) {
        this.name = name;
        this.capturer = capturer;
        this.renderer = renderer;
        if (capturer != null) capturer.publisher = this;
    }

    void startCapture() {
        if (capturer == null) return;
        capturer.init();
        if (publishVideo) capturer.startCapture();
    }

    void stopCapture() {
        if (capturer == null) return;
        capturer.stopCapture();
        capturer.destroy();
    }

    /** Called on the capturer's thread with each frame it provides. */
    void onCapturedFrame(BaseVideoRenderer.Frame frame) {
        if (!publishVideo) return;
        if (renderer != null) renderer.onFrame(frame);
        for (SubscriberKit subscriber : sinks) subscriber.onFrame(frame);
        Relay link = relay;
        Stream current = stream;
        if (link != null && current != null) link.frame(current.getStreamId(), frame);
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return renderer == null ? null : renderer.getView();
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
        if (renderer != null) renderer.onVideoPropertiesChanged(publishVideo);
    }

    public boolean getPublishCaptions() {
        return publishCaptions;
    }

    public void setPublishCaptions(boolean publishCaptions) {
        this.publishCaptions = publishCaptions;
    }

    public void setPublisherVideoType(PublisherKitVideoType videoType) {
        // The video type is only stored, and nothing here reads it. In the OpenTok SDK it tunes
        // how the stream is encoded for camera or screen content.
        this.videoType = videoType;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        // Both stats listeners are only stored and never called here, whereas the OpenTok SDK
        // reports stats to them periodically while publishing.
        videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public enum PublisherKitVideoType { PublisherKitVideoTypeCamera, PublisherKitVideoTypeScreen }

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    public static class PublisherVideoStats {
        public long videoPacketsLost;
        public long videoPacketsSent;
        public long videoBytesSent;
        public double timeStamp;
    }

    public static class PublisherAudioStats {
        public long audioPacketsLost;
        public long audioPacketsSent;
        public long audioBytesSent;
        public double timeStamp;
    }
}
