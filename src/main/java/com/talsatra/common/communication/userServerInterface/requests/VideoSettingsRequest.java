/*
 * Copies the streaming flag, video source and video quality out of a VideoSettings entity into a
 * flat request body for Gson.
 */
package com.talsatra.common.communication.userServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.talsatra.common.entities.VideoSettings;
import com.google.gson.annotations.SerializedName;

public class VideoSettingsRequest extends BaseRequest {

    /**
     * Written under the JSON key state, not canStreamVideo, so the server receives the streaming
     * flag as state.
     */
    @SerializedName("state")
    private boolean mCanStreamVideo;

    @SerializedName("videoSource")
    private VideoSettings.VideoSource mVideoSource;

    @SerializedName("videoQuality")
    private VideoSettings.VideoQuality mVideoQuality;

    /**
     * Reads the entity once, at construction; a null argument throws NullPointerException on the
     * first getter call.
     */
    public VideoSettingsRequest(VideoSettings videoSettings) {
        mCanStreamVideo = videoSettings.isVideoStreamingEnabled();
        mVideoSource = videoSettings.getVideoSource();
        mVideoQuality = videoSettings.getVideoQuality();
    }
}
