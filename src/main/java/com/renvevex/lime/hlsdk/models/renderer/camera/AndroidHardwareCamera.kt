/*
 * Adapts an HLCamera to the BaseHLCamera contract for one fixed facing direction and forwards
 * nearly every call to the wrapped camera. The facing value given at construction answers
 * getOpenCameraId and getName without asking the wrapped camera. openCamera compares that value
 * with the requested id to decide whether to open again.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera

import android.hardware.Camera
import com.torvator.camera.BaseHLCamera
import com.torvator.camera.FrozenState
import com.torvator.camera.HLCameraSetup

class AndroidHardwareCamera(private val hlCamera: HLCamera,
                            private val facingDirection: Int) : BaseHLCamera() {

    override fun openCamera(hlCameraSetup: HLCameraSetup) {
        // The call is skipped only when a camera is already open and the setup asks for this
        // wrapper's own id. For example, with facing 1, an open camera and a setup id of 1,
        // hlCamera.openCamera is not called.
        if(hlCamera.isCameraOpen().not() || hlCameraSetup.getCameraId() != facingDirection) {
            hlCamera.openCamera(hlCameraSetup)
        }
    }

    override fun releaseCamera() {
        hlCamera.releaseCamera()
    }

    /**
     * Left empty, so configuration changes never reach hlCamera.
     */
    override fun onConfigurationChanged() {
    }

    override fun freeze() {
        hlCamera.freeze()
    }

    override fun takeHighResPicture() {
        hlCamera.takeHighResPicture()
    }

    override fun setZoomRatio(zoomRatio: Int) {
        hlCamera.setZoomRatio(zoomRatio)
    }

    override fun getZoomRatio(): Int {
        return hlCamera.getZoomRatio()
    }

    override fun getMaxZoomRatio(): Int {
        return hlCamera.getMaxZoomRatio()
    }

    override fun isZoomSupported(): Boolean {
        return hlCamera.isZoomSupported()
    }

    override fun startPreview() {
        hlCamera.startPreview()
    }

    override fun setFlashlightOn(on: Boolean) {
        hlCamera.setFlashlightOn(on)
    }

    override fun isFlashLightOn(): Boolean {
        return hlCamera.isFlashLightOn()
    }

    /**
     * Returns the constructor value rather than asking hlCamera, so the result is the same whether
     * or not a camera is open.
     */
    override fun getOpenCameraId(): Int {
        return facingDirection
    }

    override fun isFlashlightAvailable(): Boolean {
        return hlCamera.isFlashlightAvailable()
    }

    override fun getName(): String {

        // Only CAMERA_FACING_FRONT maps to "Front". Any other value, including an unknown one, is
        // named "Back".
        return when(facingDirection) {
            Camera.CameraInfo.CAMERA_FACING_FRONT -> "Front"
            else -> "Back"
        }
    }

    override fun getFrozenState(): FrozenState {
        return hlCamera.getFrozenState()
    }

    override fun isCameraOpen(): Boolean {
        return hlCamera.isCameraOpen()
    }

    override fun setCurrentRotation(deviceRotation: Int): Int {
        return hlCamera.setCurrentRotation(deviceRotation)
    }

    override fun getNumberOfCameras(): Int {
        return hlCamera.getNumberOfCameras()
    }

    override fun getOnIcon(): Int {
        return hlCamera.getOnIcon()
    }

    override fun getOffIcon(): Int {
        return hlCamera.getOffIcon()
    }

    override fun isCameraAppropriate(): Boolean {
        return true
    }
}
