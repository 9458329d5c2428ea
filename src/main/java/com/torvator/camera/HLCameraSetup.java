/*
 * Bundles the camera id and call profile that openCamera receives. Both fields stay mutable
 * through their setters.
 */
package com.torvator.camera;

public class HLCameraSetup {

    private int cameraId;
    private CallProfile callProfile;

    /**
     * No null check is made, so a null profile is stored as given.
     */
    public HLCameraSetup(int cameraId, CallProfile callProfile) {
        this.cameraId = cameraId;
        this.callProfile = callProfile;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public CallProfile getCallProfile() {
        return callProfile;
    }

    public void setCallProfile(CallProfile callProfile) {
        this.callProfile = callProfile;
    }
}
