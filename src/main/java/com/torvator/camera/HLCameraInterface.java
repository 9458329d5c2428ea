package com.torvator.camera;

/* ############################## CAMERA INTERFACE ###################################### */
public interface HLCameraInterface
{
    /* ############################## PUBLIC METHODS ############################################ */

    /**
     * Get the id of the currently opened camera.
     * @return The id of the currently opened camera.
     */
    int getOpenCameraId();

    /**
     * Get the number of supported cameras.
     * @return The number of supported cameras.
     */
    int getNumberOfCameras();

    /**
     * Opens the camera with the specified setup
     * @param setup the camera settings
     */
    void openCamera(HLCameraSetup setup);

    /**
     * Releases the currently open camera (if there is one)
     */
    void releaseCamera();

    /**
     * No contract is stated here; each implementation decides what counts as appropriate.
     */
    boolean isCameraAppropriate();

    /**
     * Invoked when the camera details are changed due to the device rotating
     */
    void onConfigurationChanged();

    /**
     * Returns the current zoom ratio of the camera in the range [0, levels], where 0 is
     * zoomed out and "levels" is all the way in.
     *
     * @return The current zoom ratio of the camera or -1 if the feature is not supported.
     */
    int getZoomRatio();

    /**
     * Determines the number of discrete steps this camera has for zooming.
     *
     * @return the number of zoom steps, -1 otherwise
     */
    int getMaxZoomRatio();

    /**
     * Zooms to the specified zoom ratio. These levels start at 0 to "levels" representing no zoom
     * to max zoom.
     *
     * @param level The zoom level to change to.
     */
    void setZoomRatio(int level);

    /**
     * Identifies whether or not zoom can be used
     * @return true iff it can be used to zoom
     */
    boolean isZoomSupported();

    /**
     * This is a nice way to get a name of a camera for debugging purposes
     * @return the name of a camera
     */
    String getName();

    /**
     * Accessor to the icon for camera "on" state
     * @return icon for camera on state
     */
    int getOnIcon();

    /**
     * Accessor to the icon for camera "off" state
     * @return icon for camera off state
     */
    int getOffIcon();

    /**
     * Sets the current camera rotation
     * @param rotation - An integer specifying the current camera rotation
     */
    int setCurrentRotation(int rotation);

    /**
     * Turns the camera flash on/off dependent on the state supplied
     * @param isOn - boolean indicating the state to set the flash to
     */
    void setFlashlightOn(boolean isOn);

    /**
     * Checks if the camera flash is on/off.
     * @return boolean - flash state
     */
    boolean isFlashLightOn();

    /**
     * Checks if the camera has flash available.
     * @return boolean - flash available
     */
    boolean isFlashlightAvailable();

    /**
     * Takes a high-res picture. The result is passed back to the currently bound delegate.
     */
    void takeHighResPicture();

    /**
     * Turns on the preview
     */
    void startPreview();

    /**
     * gets the current frozen state of the camera.
     * @return frozenState - the frozen state of the camera
     */
    FrozenState getFrozenState();

    /**
     * Whether a camera is currently open, as between openCamera and releaseCamera.
     */
    boolean isCameraOpen();

    /**
     * The resulting state is exposed through getFrozenState and onCameraFreezeStateChanged.
     */
    void freeze();
}
