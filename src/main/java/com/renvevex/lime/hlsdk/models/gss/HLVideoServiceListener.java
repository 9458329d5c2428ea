package com.renvevex.lime.hlsdk.models.gss;

/**
 * Receives stream milestones for a video call: first frame, per-stream errors and remote stream
 * setup.
 */
public interface HLVideoServiceListener {
    /**
     * Called when a stream receives the first frame of video
     */
    void onFirstFrameReceived();

    /**
     * Called when a stream error occurs
     */
    void onStreamError(String streamId);

    /**
     * Called when remote stream is established.
     */
    void onVideoEstablished(final int timeOfConnect);
}
