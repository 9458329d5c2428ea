/*
 * Snapshot of player state posted by CaptureVideoViewModel: the position given to
 * setCurrentProgressTime, plus flags for pause, playing and hide events.
 */
package com.talsatra.baseclient.capturemedia.vm.states;

public class VideoResponseProgressTime extends VideoResponseModule {
    /**
     * Units are whatever the caller passed to setCurrentProgressTime. Nothing here converts them.
     */
    private int videoOnProgressTime;
    private boolean isPaused;
    /**
     * Set only by the delayed hide event. Ticks and pause reports leave it false.
     */
    private boolean hidePlayer;
    private boolean isPlayingNow;

    public VideoResponseProgressTime(int videoOnProgressTime) {
        this.videoOnProgressTime = videoOnProgressTime;
    }

    public int getVideoOnProgressTime() {
        return this.videoOnProgressTime;
    }

    public void setVideoOnProgressTime(int videoOnProgressTime) {
        this.videoOnProgressTime = videoOnProgressTime;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public void setPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    public boolean isHidePlayer() {
        return hidePlayer;
    }

    public void setHidePlayer(boolean hidePlayer) {
        this.hidePlayer = hidePlayer;
    }

    public boolean isPlayingNow() {
        return isPlayingNow;
    }

    public void setPlayingNow(boolean playingNow) {
        isPlayingNow = playingNow;
    }
}
