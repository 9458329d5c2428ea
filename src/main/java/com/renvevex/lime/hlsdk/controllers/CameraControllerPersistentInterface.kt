package com.renvevex.lime.hlsdk.controllers

import com.renvevex.libballyhooj.gss.models.state.HLCallQuality

/**
 * <p>A limited interface to a camera controller, used to access only a subset
 * of functionality.</p>
 */
interface CameraControllerPersistentInterface {

    /**
     * <p>Shutdown the controller</p>
     */
    fun shutdown()

    /**
     * <p>Start the controller</p>
     */
    fun start()

    /**
     * <p>Returns a boolean indicating whether the camera should be toggled on or off.</p>
     * @param isCameraOn whether the camera is on
     * @return boolean indicating if the camera should be toggled
     */
    fun shouldToggleCameraOnOff(isCameraOn: Boolean): Boolean

    /**
     * <p>Switch to the preferred collaboration mode camera</p>
     */
    fun switchToPreferredCollaborationModeCamera()

    /**
     * <p>Switch to the preferred preview camera</p>
     */
    fun switchToPreferredPreviewCamera()

    /**
     * <p>Switch to the preferred F2F camera</p>
     */
    fun switchToPreferredF2FCamera()

    /**
     * <p>Notify the CameraController of the current state of zoom.</p>
     * @param zoom the current zoom level
     */
    fun setZoom(zoom: Float)

    /**
     * <p>Notify the CameraController of the current state of Flashlight.</p>
     * @param flashlightOn whether the flashlight should be on or off
     */
    fun setFlashlightOn(flashlightOn: Boolean)

    /**
     * <p>Perform a local freeze (or unfreeze, as pertains to the argument: <code>frozen</code>).</p>
     * @param frozen boolean indicating whether the frame is to be frozen or unfrozen
     */
    fun toggleLocalFreeze(frozen: Boolean)

    /**
     * <p>Open the active camera.</p>
     */
    fun openActiveCamera()

    /**
     * <p>Release the active camera.</p>
     */
    fun releaseActiveCamera()


    /**
     * Read-only through this interface; toggleLocalFreeze is the only freeze control it exposes.
     */
    val isFrozen: Boolean

    /**
     * Takes the same Status enum that CallQualityListAdapter labels.
     */
    fun updateCallQuality(hlCallQualityStatus: HLCallQuality.Status)

    /**
     * The picture is delivered through the callback, not returned. The rotation is passed
     * alongside the raw bytes, so callers must apply it themselves.
     */
    fun takeHighResPicture(callback: (data: ByteArray, rotation: Int) -> Unit)
}
