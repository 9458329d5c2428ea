package com.torvator.camera;

/**
 * Receives camera lifecycle events; every cameraID argument is one of the constants below.
 */
public interface HLCameraCallback
{
    /* ############################## CONSTANTS ################################################# */
    int BACK_CAMERA_ID = 0;
    int FRONT_CAMERA_ID = 1;
    /**
     * AR and Zebra IDs start at 101, so they stay apart from the back and front values 0 and 1.
     */
    int AR_CAMERA_ID = 101;
    int ZEBRA_CAMERA_ID = 102;

    /* ############################## PUBLIC METHODS ############################################ */
    /**
     * Callback used when a camera instance is opened for use.
     * @param cameraID - one of the camera id constants indicating which camera is being opened.
     */
    void onCameraOpened(int cameraID);

    /**
     * Callback used when an external camera was connected.
     * @param cameraID - one of the camera id constants indicating which camera was connected.
     */
    void onExternalCameraConnected(int cameraID);

    /**
     * Callback used when an external camera was removed
     * @param cameraID - one of the camera id constants indicating which camera was disconnected.
     */
    void onExternalCameraDisconnected(int cameraID);

    /**
     * Callback used when a camera instance is closed and released for use by another resource.
     */
    void onCameraReleased();

    /**
     * Callback used when a camera is unable to be instantiated.
     */
    void onCameraOpenError(int cameraID);

    /**
     * Failure counterpart of onHighResPictureCaptured, for a takeHighResPicture request.
     */
    void onHighResPictureCaptureError();

    /**
     * Callback used when a frozen image has been captured.
     * @param frozenImage - the bitmap byte array of the frozen preview image.
     * @param rot - the rotation of the picture
     */
    void onFrozenImageCaptured(byte[] frozenImage, int rot, boolean isFrontCamera);

    /**
     * Delivers the takeHighResPicture result; unlike onFrozenImageCaptured, it carries no
     * front-camera flag.
     */
    void onHighResPictureCaptured(byte[] frozenImage, int rot);

    /**
     * Called when the frozen state changes to the passed state
     * @param frozenState - the new frozen state
     */
    void onCameraFreezeStateChanged(FrozenState frozenState);

    /**
     * Callback used for testing/debugging purposes.
     */
    void onFrameCaptured(byte[] data, int width, int height, int rotation, int cameraID);

    /**
     * Called when trying to determine if a camera is in control
     * @param camera the HLCameraInterface
     * @return true iff this camera is currently in control
     */
    boolean isThisCameraActive(HLCameraInterface camera);
}
