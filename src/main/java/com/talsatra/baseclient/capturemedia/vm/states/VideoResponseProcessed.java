/*
 * Mutable video processing result. It is filled step by step on a background thread and then
 * posted as one object.
 */
package com.talsatra.baseclient.capturemedia.vm.states;

import android.net.Uri;

public class VideoResponseProcessed extends VideoResponseModule {
    /**
     * Holds the source uri, the resolved file path or the trimmed output. It stays null for
     * metadata-only results.
     */
    private Uri videoPath;
    /**
     * True only on processVideo's repeat-call notice. Metadata reading sets it false.
     */
    private boolean isProcessingComplete;
    private boolean isPortrait;
    private boolean is_4_3;

    public VideoResponseProcessed() {
    }

    public Uri getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(Uri videoPath) {
        this.videoPath = videoPath;
    }

    public boolean isProcessingComplete() {
        return isProcessingComplete;
    }

    public void setProcessingComplete(boolean processingComplete) {
        isProcessingComplete = processingComplete;
    }

    public boolean isPortrait() {
        return isPortrait;
    }

    public void setPortrait(boolean portrait) {
        isPortrait = portrait;
    }

    public boolean isIs_4_3() {
        return is_4_3;
    }

    public void setIs_4_3(boolean is_4_3) {
        this.is_4_3 = is_4_3;
    }
}
