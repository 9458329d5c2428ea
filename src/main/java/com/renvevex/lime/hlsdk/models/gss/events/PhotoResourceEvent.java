package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.PhotoMode;

/**
 * <p>Carries the photo mode, photo state and whether the local user is the initiator, for the task field.</p>
 */
public class PhotoResourceEvent {

    /**
     * No setters are shown, so values stay as constructed. usePhotoState is a plain int with no
     * range check.
     */
    private PhotoMode photoMode;
    private int usePhotoState;
    private boolean localIsInitiator;

    public PhotoResourceEvent(PhotoMode photoMode, int usePhotoState, boolean localIsInitiator) {
        this.photoMode = photoMode;
        this.usePhotoState = usePhotoState;
        this.localIsInitiator = localIsInitiator;
    }

    public PhotoMode getPhotoMode() {
        return photoMode;
    }

    public int getUsePhotoState() {
        return usePhotoState;
    }

    public boolean isLocalIsInitiator() {
        return localIsInitiator;
    }
}
