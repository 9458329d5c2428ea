package com.renvevex.lime.hlsdk.models.renderer.camera

import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Surface
import com.torvator.camera.CallProfile
import com.torvator.camera.FrozenState
import com.torvator.camera.HLCameraCallback
import com.torvator.camera.HLCameraInterface
import com.torvator.camera.HLCameraSetup
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import timber.log.Timber

/**
 * This class handles the actions regarding the Camera Hardware. Camera work is done on the
 * looper given to the constructor; callbacks to the developer are posted to the main thread.
 */
class HLCamera(
    /**
     * The callbacks to the developer. Called as a result of events on the camera (rather
     * than requests made by the developer).
     */
    private val hlCameraCallback: HLCameraCallback, looper: Looper,
    /**
     * Handler that always uses the main thread.
     */
    private val mainThreadHandler: Handler
) : Handler(looper), HLCameraInterface, Camera.PreviewCallback {

    /**
     * The actual Camera object. Null if not available.
     */
    private var camera: Camera? = null

    /**
     * Used to start and stop preview. The surface texture is intentionally *not* the
     * application's SurfaceTexture (the surface it's using to display itself).
     */
    private var surfaceTexture: SurfaceTexture = SurfaceTexture(STUB_SURFACE_TEXTURE_ID)

    /**
     * The facing of the camera.
     */
    private var facing = 0

    /**
     * The rotation as last reported from the rotation listener.
     */
    private var currentRotation = 0

    /**
     * The basic settings like zoom and flash
     */
    private var hlCameraParameters: HLCameraParameters? = null

    /**
     * The call profile from the last [HLCameraSetup], used to build [HLCameraParameters].
     */
    private var callProfile: CallProfile? = null

    /**
     * The current state of the camera regarding freeze/preview.
     */
    @Volatile
    private var frozenState: FrozenState = FrozenState.NOT_FROZEN

    /**
     * Tracking the state of the camera (to prevent common errors like stopPreview when the
     * camera is closed).
     */
    private var cameraOpenState: CameraOpenState = CameraOpenState.CLOSED


    /**
     * The open state of the camera.
     */
    private enum class CameraOpenState {
        OPENING,
        OPEN,
        RELEASING,
        CLOSED
    }

    override fun handleMessage(msg: Message) {
        // msg.what is always an enum ordinal, since every sender uses .ordinal, so reordering the
        // enum keeps both sides in step. A what outside the entries throws.
        val cameraMessage: CameraMessage = CameraMessage.entries[msg.what]
        when (cameraMessage) {
            CameraMessage.OPEN_CAMERA -> {
                Timber.d("OPEN_CAMERA")
                internalOpenCamera(msg.arg1)
            }

            CameraMessage.RELEASE_CAMERA -> {
                Timber.d("RELEASE_CAMERA")
                internalReleaseCamera()
            }

            CameraMessage.FREEZE -> {
                Timber.d("FREEZE")
                internalFreeze()
            }

            CameraMessage.START_PREVIEW -> {
                Timber.d("START_PREVIEW")
                internalStartPreview()
            }

            CameraMessage.STOP_PREVIEW -> {
                Timber.d("STOP_PREVIEW")
                internalStopPreview()
            }

            CameraMessage.RETRY_PREVIEW -> {
                Timber.d("RETRY_PREVIEW")
                internalRetryPreview()
            }

            CameraMessage.TAKE_PICTURE -> {
                Timber.d("TAKE_PICTURE")
                internalTakePicture()
            }

            CameraMessage.SET_ZOOM_RATIO -> {
                Timber.d("SET_ZOOM_RATIO")
                internalSetZoomRatio(msg.arg1)
            }

            else -> {}
        }
    }

    @Synchronized
    private fun internalOpenCamera(cameraId: Int): Boolean {
        cameraOpenState = CameraOpenState.OPENING
        Timber.d("_openCamera: cameraId = %s", cameraId)
        var newCamera: Camera? = null
        try {
            // Open the camera
            newCamera = Camera.open(cameraId)

            // Get the camera's defaults (and optionally update them).
            val originalParameters = newCamera.parameters
            hlCameraParameters = HLCameraParameters(originalParameters, callProfile)
            hlCameraParameters?.let {
                try {
                    // A rejected parameter set is logged and the open still goes on.
                    newCamera.setParameters(it.getParameters())
                } catch (exception: RuntimeException) {
                    Timber.e(exception, "Error setting parameters")
                    exception.printStackTrace()
                }
            }

            // For preview we must set up a surface that is different from the
            // surface that is visible to the app. We never use this surface.
            try {
                surfaceTexture.release()
                surfaceTexture = SurfaceTexture(STUB_SURFACE_TEXTURE_ID)
                // The camera needs a preview target before startPreview. This texture only absorbs
                // the preview; frames arrive through the buffer callback.
                newCamera.setPreviewTexture(surfaceTexture)
            } catch (ioe: Exception) {
                Timber.e(ioe, "Error creating surface texture")
                ioe.printStackTrace()
            }

            // Success! Remember the camera and assume it's on
            this.camera = newCamera
            this.facing = cameraId
            cameraOpenState = CameraOpenState.OPEN
            mainThreadHandler.post { hlCameraCallback.onCameraOpened(cameraId) }
            return true
        } catch (e: Exception) {
            Timber.e(e, "andrsdk-105 error opening camera")
            newCamera?.release()
            camera = null
            hlCameraParameters = null
            cameraOpenState = CameraOpenState.CLOSED
            // Posted to the main thread like the other callbacks.
            mainThreadHandler.post { hlCameraCallback.onCameraOpenError(cameraId) }
        }
        return false
    }

    @Synchronized
    private fun internalReleaseCamera() {
        if (cameraOpenState != CameraOpenState.CLOSED) {
            cameraOpenState = CameraOpenState.RELEASING
            camera?.release()
        }
        cameraOpenState = CameraOpenState.CLOSED
        // Posted even when the camera was already closed.
        mainThreadHandler.post { hlCameraCallback.onCameraReleased() }
    }

    private fun internalFreeze() {
        // Set before takePicture because the callback uses it to tell whether the freeze was
        // cancelled.
        frozenState = FrozenState.FREEZING
        try {
            camera?.let {
                // takePicture stops the preview, so every path of this callback restarts it. The
                // bytes are the JPEG picture.
                it.takePicture(Camera.ShutterCallback {}, null, null) { bytes, camera: Camera ->

                    // If cancelled...
                    if (frozenState != FrozenState.FREEZING) {
                        // On a cancelled freeze the preview is requested again only while open and
                        // not frozen. startPreview here only queues a message.
                        if (cameraOpenState == CameraOpenState.OPEN && frozenState == FrozenState.NOT_FROZEN) {
                            startPreview()
                        }
                        return@takePicture
                    }

                    // This is the preview frame and the full-sized frame
                    frozenState = FrozenState.FROZEN

                    // The preview restarts to keep the camera running. With the buffer callback
                    // cleared, no frames reach onPreviewFrame while frozen.
                    camera.apply {
                        // Local callbacks also stop.
                        setPreviewCallbackWithBuffer(null)
                        try {
                            // Inside apply this calls Camera.startPreview directly rather than
                            // queueing START_PREVIEW, so frozenState stays FROZEN.
                            // internalStartPreview would reset it to NOT_FROZEN.
                            startPreview()
                        } catch (e: RuntimeException) {
                            Timber.e(e, "error starting preview")
                        }
                    }

                    mainThreadHandler.post {
                        hlCameraCallback.onCameraFreezeStateChanged(frozenState)
                        hlCameraCallback.onFrozenImageCaptured(bytes, rotation, false)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("Error while freezing: %s", e.message)
            if (frozenState == FrozenState.FREEZING) {
                frozenState = FrozenState.NOT_FROZEN
            }
            mainThreadHandler.post { hlCameraCallback.onCameraFreezeStateChanged(frozenState) }
        }
    }

    private fun internalTakePicture() {
        try {
            camera?.takePicture(null, null) { bytes: ByteArray, _: Camera? ->
                // Restart the preview after taking the picture.
                try {
                    // startPreview here is this class's method, which only queues a message.
                    if (cameraOpenState == CameraOpenState.OPEN && frozenState == FrozenState.NOT_FROZEN) {
                        startPreview()
                    }
                } catch (e: RuntimeException) {
                    Timber.e(e, "Error starting preview after taking picture")
                }

                mainThreadHandler.post {
                    // Indicate a picture was taken
                    hlCameraCallback.onHighResPictureCaptured(bytes, rotation)
                }
            }
        } catch (e: Exception) {
            Timber.e("Error capturing picture: %s", e.message)
            // Only errors thrown by takePicture itself land here. With no camera, no callback is
            // posted at all.
            mainThreadHandler.post { hlCameraCallback.onHighResPictureCaptureError() }
        }
    }

    private fun internalSetZoomRatio(zoomRatio: Int) {
        try {
            hlCameraParameters?.let { params ->
                Timber.d("ANDRSDK-1982 set zoom to $zoomRatio")
                // The ratio stays in the parameters even if the camera rejects them.
                params.setZoomRatio(zoomRatio)
                camera?.setParameters(params.getParameters())
            }
        } catch (e: RuntimeException) {
            Timber.e(e)
        }
    }

    /**
     * Gets the rotation of the back camera (not necessarily the same thing as the
     * rotation of the device).
     */
    private val rotation: Int
        get() {
            var localRotation = currentRotation
            // 90 and 270 swap, while 0 and 180 pass through. For example, currentRotation 90
            // reports 270.
            if (localRotation == ROTATION_90) {
                localRotation = ROTATION_270
            } else if (localRotation == ROTATION_270) {
                localRotation = ROTATION_90
            }
            return localRotation
        }

    @Synchronized
    private fun internalStartPreview(): Boolean {
        var success = false
        Timber.d("_startPreview")
        Timber.v("startCapture")
        // Without a camera this returns false and leaves frozenState unchanged.
        if (camera == null) {
            return success
        }

        // Allocate capture buffers so frames can be processed directly.
        createCaptureBuffer()

        // Get called back for each buffer needed.
        camera?.setPreviewCallbackWithBuffer(this)

        // Start the preview to get it underway
        try {
            // Any camera error schedules a delayed retry; the error code is only logged.
            camera?.setErrorCallback { code, _ ->
                Timber.e("on preview error: $code")
                retryPreview()
            }
            camera?.startPreview()
            success = true
        } catch (e: Exception) {
            Timber.e("Error starting preview: %s", e.message)
        }
        // Every start attempt, successful or not, resets frozenState. This is how a freeze still
        // waiting for its picture gets cancelled: the picture callback then sees a state other
        // than FREEZING.
        frozenState = FrozenState.NOT_FROZEN
        return success
    }

    private fun stopPreview() {
        cancelPreviewRetry()
        when (cameraOpenState) {
            CameraOpenState.OPENING, CameraOpenState.OPEN -> sendMessage(obtainMessage(CameraMessage.STOP_PREVIEW.ordinal))
            else -> {}
        }
        // RELEASING is set at once on the caller's thread. From here on startPreview, freeze and
        // setZoomRatio are dropped, even before the queued messages run.
        cameraOpenState = CameraOpenState.RELEASING
    }

    private fun internalStopPreview() {
        if (cameraOpenState != CameraOpenState.CLOSED) {
            // Only detaches the buffer callback; the preview keeps running until release.
            camera?.setPreviewCallbackWithBuffer(null)
        }
    }

    /**
     * Adds capture buffers, sized from the camera parameters, to the camera.
     * Called only from the message handler, so isn't synchronized.
     */
    private fun createCaptureBuffer() {
        if (camera == null) {
            Timber.w("No camera to add callback buffers to.")
            return
        }

        // Find the right buffer size to give to the camera so we can put frames into it.
        val parameters = hlCameraParameters ?: return
        // Attach each buffer instance to the camera
        val bytesPerBuffer: Int = computeBufferSize(parameters)

        // With several buffers the camera can fill one while another is being processed. When none
        // is free the frame is dropped.
        for (i in 0..<NUM_CAPTURE_BUFFERS) {
            val captureBuffer: ByteArray = ByteArray(bytesPerBuffer)
            camera?.addCallbackBuffer(captureBuffer)
        }
    }

    /**
     * Returns the size of the single capture buffer necessary to hold a full image frame.
     * Called only from the message handler, so isn't synchronized.
     */
    private fun computeBufferSize(params: HLCameraParameters): Int {
        // How big should the buffer be? Compute it from the size of the image
        val pixelFormatInfo = PixelFormat()
        PixelFormat.getPixelFormatInfo(ImageFormat.NV21, pixelFormatInfo)
        // NV21 reports 12 bits per pixel, so this is width * height * 12 / 8. For 640x480 that is
        // 460800 bytes, the length onPreviewFrame expects.
        return params.getCaptureWidth() * params.getCaptureHeight() *
                pixelFormatInfo.bitsPerPixel / BITS_IN_BYTE
    }

    private fun compensateCameraRotation(uiRotation: Int): Int {
        // Surface rotations are the constants 0..3, not degrees. Any other value counts as 0
        // degrees.
        val degrees = when (uiRotation) {
            Surface.ROTATION_0 -> ROTATION_0
            Surface.ROTATION_90 -> ROTATION_90
            Surface.ROTATION_180 -> ROTATION_180
            Surface.ROTATION_270 -> ROTATION_270
            else -> 0
        }
        var result: Int
        val degreesCameraAngle = getNaturalCameraOrientation()
        // facing is the id given to internalOpenCamera, compared with CAMERA_FACING_FRONT. Front:
        // orientation 270 with ROTATION_0 gives (360 - 270) % 360 = 90, which is not a multiple of
        // 180, so it becomes 270. With ROTATION_90 the sum is 360, giving 0. Back: orientation 90
        // with ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            result = (ROTATION_360 - (degreesCameraAngle + degrees) % ROTATION_360) % ROTATION_360
            if ((result % ROTATION_180) != ROTATION_0) {
                result += ROTATION_180
                result %= ROTATION_360
            }
        } else {
            // back-facing
            result = (degreesCameraAngle - degrees + ROTATION_360) % ROTATION_360
        }
        return result
    }

    private fun getNaturalCameraOrientation(): Int {
        val info = Camera.CameraInfo()
        try {
            Camera.getCameraInfo(facing, info)
        } catch (e: Exception) {
            Timber.e(e, "andrsdk-105 error getting rotation with cameraId %s", facing)
        }
        // If getCameraInfo throws, orientation keeps the default 0 of a new CameraInfo.
        return info.orientation
    }

    private fun retryPreview() {
        sendMessageDelayed(
            obtainMessage(CameraMessage.RETRY_PREVIEW.ordinal),
            PREVIEW_RETRY_PERIOD
        )
    }

    private fun internalRetryPreview() {
        // A retry opens with the last id and restarts the preview. A failure at either step
        // schedules the next attempt, so retries repeat every 3 s until one succeeds or
        // cancelPreviewRetry runs.
        camera?.release()
        camera = null
        var retrySucceeded = internalOpenCamera(facing)
        if (retrySucceeded) {
            retrySucceeded = internalStartPreview()
        }
        if (retrySucceeded) {
            Timber.d("internalRetryPreview - success")
        } else {
            Timber.d("internalRetryPreview failed - reschedule retry")
            retryPreview()
        }
    }

    private fun cancelPreviewRetry() {
        removeMessages(CameraMessage.RETRY_PREVIEW.ordinal)
    }

    /**
     * Uses the same monitor as internalOpenCamera, internalReleaseCamera and internalStartPreview,
     * so this waits while one of them runs.
     */
    @Synchronized
    override fun openCamera(hlCameraSetup: HLCameraSetup) {
        if (!HLGssVideoManager.isLocalCameraOn) {
            return
        }

        // A setup that arrives while an open or start is still queued is dropped, including its
        // call profile.
        if (hasMessages(CameraMessage.OPEN_CAMERA.ordinal) || hasMessages(CameraMessage.START_PREVIEW.ordinal)) {
            Timber.d("was trying to openCamera but there were messages in the queue")
            return
        }

        Timber.d("openCamera")
        val openCam = obtainMessage(CameraMessage.OPEN_CAMERA.ordinal, hlCameraSetup.getCameraId(), -1)
        // Stored before the message runs, because internalOpenCamera reads it on the handler
        // thread.
        callProfile = hlCameraSetup.getCallProfile()
        sendMessage(openCam)

        // Queued after OPEN_CAMERA on the same looper, so it runs once the open attempt is done.
        // It is skipped while frozen.
        if (HLGssVideoManager.isLocalCameraOn && frozenState == FrozenState.NOT_FROZEN) {
            sendMessage(obtainMessage(CameraMessage.START_PREVIEW.ordinal))
        }
    }

    override fun releaseCamera() {
        cancelPreviewRetry()
        // STOP_PREVIEW is queued before RELEASE_CAMERA, so on the same looper the buffer callback
        // is detached before the camera is released.
        if (cameraOpenState != CameraOpenState.CLOSED) {
            stopPreview()
            sendMessage(obtainMessage(CameraMessage.RELEASE_CAMERA.ordinal))
        }
    }

    override fun freeze() {
        when (cameraOpenState) {
            CameraOpenState.OPENING, CameraOpenState.OPEN -> sendMessage(obtainMessage(CameraMessage.FREEZE.ordinal))
            else -> {}
        }
    }

    override fun takeHighResPicture() {
        sendMessage(obtainMessage(CameraMessage.TAKE_PICTURE.ordinal))
    }

    override fun setZoomRatio(zoomRatio: Int) {
        // arg1 carries the ratio and arg2 is unused.
        if (cameraOpenState == CameraOpenState.OPEN) {
            sendMessage(obtainMessage(CameraMessage.SET_ZOOM_RATIO.ordinal, zoomRatio, 0))
        } else {
            Timber.w("Camera is not open. Unable to set zoom.")
        }
    }

    /**
     * 100 is returned until parameters exist.
     */
    override fun getZoomRatio(): Int = hlCameraParameters?.getZoomRatio() ?: HLCameraParameters.MINIMUM_ZOOM_RATIO

    override fun getMaxZoomRatio(): Int = hlCameraParameters?.getMaxZoomRatio() ?: HLCameraParameters.MINIMUM_ZOOM_RATIO

    override fun isZoomSupported(): Boolean = hlCameraParameters?.isZoomSupported() ?: false

    override fun startPreview() {
        Timber.d("startPreview")
        when (cameraOpenState) {
            CameraOpenState.OPENING, CameraOpenState.OPEN -> sendMessage(obtainMessage(CameraMessage.START_PREVIEW.ordinal))
            else -> {}
        }
    }

    override fun setFlashlightOn(flashlightOn: Boolean) {
        val parameters = hlCameraParameters ?: return
        // Nothing is posted when the requested flashlight state already matches.
        if (parameters.isFlashlightAvailable() && isCameraOpen() && flashlightOn != parameters.isFlashlightOn()) {
            if (flashlightOn) {
                // A posted Runnable runs on this looper without passing through handleMessage. The
                // same parameters object is changed here and read by the other handler steps.
                post {
                    parameters.changeFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
                    this.silentApplyParams(parameters.getParameters())
                }
            } else {
                post {
                    parameters.changeFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                    this.silentApplyParams(parameters.getParameters())
                }
                // Apply the parameters once more a moment after turning the flashlight off.
                postDelayed({
                    if (isCameraOpen()) {
                        this.silentApplyParams(parameters.getParameters())
                    }
                }, TORCH_ENABLE_DELAY)
            }
        }
    }

    private fun silentApplyParams(params: Camera.Parameters) {
        try {
            camera?.parameters = params
        } catch (e: Exception) {
            Timber.e(e, "Error changing flashlight state")
        }
    }

    override fun isFlashLightOn(): Boolean = hlCameraParameters?.isFlashlightOn() ?: false

    override fun isFlashlightAvailable(): Boolean = hlCameraParameters?.isFlashlightAvailable() == true && isCameraOpen()

    override fun getFrozenState(): FrozenState = frozenState

    /**
     * OPENING counts as open, as in freeze and startPreview.
     */
    override fun isCameraOpen(): Boolean =
        cameraOpenState === CameraOpenState.OPEN || cameraOpenState === CameraOpenState.OPENING


    /**
     * Stores the device rotation compensated for the camera's natural orientation and
     * facing, and returns it.
     */
    override fun setCurrentRotation(deviceRotation: Int): Int {
        // The returned value is the compensated angle in degrees, not the Surface constant passed
        // in.
        currentRotation = compensateCameraRotation(deviceRotation)
        return currentRotation
    }

    override fun getOnIcon(): Int =
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_front_on)
        } else {
            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_on)
        }

    override fun getOffIcon(): Int =
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_front_off)
        } else {
            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_off)
        }

    /**
     * From [Camera.PreviewCallback]
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames from another Camera instance are dropped. This returns before the try, so that
        // buffer is not handed back.
        if (camera != this.camera) {
            Timber.w("Cameras are out of sync. Skip these images because the orientation might be off.")
            return
        }
        // The buffer goes back to the camera in finally once onFrameCaptured returns. A receiver
        // that keeps the frame past the call must copy it. A wrong length or an exception still
        // returns the buffer.
        try {
            val params = hlCameraParameters
            // NV21 takes 3/2 bytes per pixel: 640x480 gives 460800. This must equal
            // computeBufferSize, or every frame fails the length check.
            val dataLength: Int? = params?.let { it.getCaptureWidth() * it.getCaptureHeight() * 3 / 2 }
            if (dataLength == null) {
                Timber.e("hlCameraParameters is null.")
            } else if (data.size != dataLength) {
                Timber.v("Wrong data length: %s", data.size)
            } else {
                // Potentially long running operation performed on the camera's
                // worker thread.
                // This is a frame of desired data.
                hlCameraCallback.onFrameCaptured(
                    data,
                    params!!.getCaptureWidth(),
                    params.getCaptureHeight(),
                    currentRotation,
                    facing
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception: %s", e.message)
        } finally {
            // Release it so it can be re-used next time around.
            camera.addCallbackBuffer(data)
        }
    }

    override fun onConfigurationChanged() {
        // not to worry - this class handles its own parameters
    }

    override fun isCameraAppropriate(): Boolean = false

    override fun getName(): String? = null

    override fun getNumberOfCameras(): Int = 1

    override fun getOpenCameraId(): Int = -1

    companion object {
        /**
         * The period, in milliseconds, to wait before trying to restart preview.
         */
        private const val PREVIEW_RETRY_PERIOD: Long = 3000L

        /* The texture name for the unused surface texture the camera previews into. */
        private const val STUB_SURFACE_TEXTURE_ID = 42

        // Rotations in degrees
        private const val ROTATION_0 = 0
        private const val ROTATION_90 = 90
        private const val ROTATION_180 = 180
        private const val ROTATION_270 = 270
        private const val ROTATION_360 = 360


        /**
         * The number of capture buffers given to the camera.
         */
        private const val NUM_CAPTURE_BUFFERS = 3

        /**
         * The number of bits per byte - used for buffer size computation.
         */
        private const val BITS_IN_BYTE = 8

        /**
         * The delay, in milliseconds, before the flash parameters are applied a second
         * time after turning the flashlight off.
         */
        private const val TORCH_ENABLE_DELAY: Long = 100

    }

}
