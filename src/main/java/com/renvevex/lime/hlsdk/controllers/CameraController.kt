/*
 * Manages the call's cameras: it keeps the list of usable cameras, picks the active one by call
 * role, opens and releases it, and passes frames, freeze images and high-resolution photos on to
 * the video manager and the in-call activity. The constructor probes the back and front hardware
 * cameras and may add an AR camera once ARCore reports it is installed. An external camera with id
 * 102 is added on connect and removed on disconnect. Display rotation, call quality, zoom,
 * flashlight and freeze requests all go through the single activeCamera and the shared
 * hlCameraSetup, so a change to either affects the next openActiveCamera call.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.view.Display
import android.view.OrientationEventListener
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.google.ar.core.ArCoreApk
import com.torvator.camera.BaseHLCamera
import com.torvator.camera.CallProfile
import com.torvator.camera.FrozenState
import com.torvator.camera.HLCameraCallback
import com.torvator.camera.HLCameraInterface
import com.torvator.camera.HLCameraSetup
import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.ZoomingCapable
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.misc.ResourceManager
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera
import com.renvevex.lime.hlsdk.models.renderer.camera.AndroidHardwareCamera
import com.renvevex.lime.hlsdk.models.renderer.camera.HLCamera
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.zebracamera.HLZebraCamera
import com.renvevex.lime.zebracamera.HudUtils

import java.util.Locale

import timber.log.Timber

internal class CameraController(private val inCallService: InCallService) : Application.ActivityLifecycleCallbacks,
    HLCameraCallback,
    CameraControllerInterface,
    CameraControllerPersistentInterface {

    private val videoManager: HLGssVideoManager = HLGssVideoManager
    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Started as soon as it is built, because hlCamera and any ARCamera take its looper. Quitting
     * a HandlerThread is permanent, so after shutdown this controller has no camera thread.
     */
    private val handlerThread: HandlerThread =
        HandlerThread("hl_camera_thread", Process.THREAD_PRIORITY_BACKGROUND).also { it.start() }

    private val hlCamera: HLCamera = HLCamera(this, handlerThread.looper, mainThreadHandler)

    /**
     * Shared open settings for every camera. switchToCamera and onCameraOpened update its camera
     * id, and updateCallQuality updates its call profile, before the camera is reopened.
     */
    private val hlCameraSetup = HLCameraSetup(0, videoManager.deviceCallProfileLimit)

    /**
     * Null until a switchTo method picks a camera. releaseActiveCamera keeps the reference so that
     * openActiveCamera can reopen the same camera.
     */
    private var activeCamera: BaseHLCamera? = null

    /**
     * Each add appends the camera and then re-sorts the whole list by the cameras' natural order.
     * The preferred-camera methods depend on that order: collaboration mode scans from the end and
     * face-to-face scans from the start. add does not check for duplicates, so callers test
     * contains first.
     */
    private val availableCameras: MutableList<BaseHLCamera> = object : ArrayList<BaseHLCamera>() {
        override fun add(element: BaseHLCamera): Boolean {
            super.add(element)
            sort()
            return true
        }
    }

    private val display: Display = (inCallService.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    private val orientationEventListener = createOrientationListener(inCallService).apply { enable() }
    /**
     * Last display rotation pushed to the active camera. The orientation listener compares against
     * it so that it only acts when the rotation actually changes.
     */
    private var displayRotation: Int = 0


    private var arCamera: ARCamera? = null


    private var zebraCamera: HLZebraCamera? = null

    private var inCallActivity: InCallActivity? = null

    /**
     * Holds at most one pending photo request. It is cleared on success or on error, and
     * takeHighResPicture refuses a new request while it is set.
     */
    private var hiResPhotoCallback: ((ByteArray, Int) -> Unit)? = null

    /**
     * Capable means the device supports ARCore. Ready means ARCore is installed and usable, so a
     * device can be capable but not ready until an install finishes.
     */
    private var isArCoreCapable: Boolean = false
    private var isArCoreReady = false


    /**
     * Becomes true once requestInstall returns INSTALL_REQUESTED, so later calls stop asking
     * ARCore to prompt the user.
     */
    private var arCoreInstallRequested: Boolean = false

    private val arCoreCheckRunnable = Runnable { mayUseAr() }

    /**
     * Uses each facing constant as the camera id for the probe. A probe that throws leaves that
     * camera out, so the list can end up with zero, one or two hardware cameras before mayUseAr
     * may add the AR camera.
     */
    init {
        val cameraInfo = Camera.CameraInfo()
        try {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo)
            availableCameras.add(AndroidHardwareCamera(hlCamera, Camera.CameraInfo.CAMERA_FACING_BACK))
        } catch (e: RuntimeException) {
            Timber.e(e, "no back facing camera")
        }
        try {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo)
            availableCameras.add(AndroidHardwareCamera(hlCamera, Camera.CameraInfo.CAMERA_FACING_FRONT))
        } catch (e: RuntimeException) {
            Timber.e(e, "no front facing camera")
        }
        mayUseAr()
    }

    //region CameraControllerInterface
    override fun start() {
        // The listener is already enabled at construction. Enabling it again here restores it
        // after a shutdown disabled it.
        orientationEventListener.enable()
        // Retries the ARCore install when an earlier check found it missing or too old.
        // openActiveCamera does nothing if no camera has been chosen yet.
        if (!isArCoreReady && isArCoreCapable) {
            requestArCore()
        }
        openActiveCamera()
    }

    override fun shutdown() {
        // Removes the pending delayed ARCore check first so it cannot run mayUseAr, and possibly
        // build an ARCamera, after teardown. The camera is released before the thread its work
        // runs on is quit.
        mainThreadHandler.removeCallbacks(arCoreCheckRunnable)
        releaseActiveCamera()
        orientationEventListener.disable()
        arCamera?.tearDown()
        arCamera = null
        handlerThread.quitSafely()
        zebraCamera?.shutdown()
    }

    override fun bindInCallActivity(activity: InCallActivity?) {
        inCallActivity = activity
        // A camera from com.renvevex.lime.zebracamera is only created when the Six15 app is
        // installed or the maker is Zebra. Rebinding moves an existing one to the new activity.
        // The activity must be an AppCompatActivity or the cast throws. A null activity leaves the
        // existing camera untouched.
        if (HudUtils.isSix15AppInstalled(inCallService) || isZebraDevice) {
            inCallActivity?.let { activity ->
                zebraCamera?.let {
                    it.setActivity(activity as AppCompatActivity)
                } ?: run {
                    zebraCamera = HLZebraCamera(inCallActivity as AppCompatActivity, this)
                }
            }
        }
    }

    /**
     * Lowercasing with Locale.ROOT makes the manufacturer match case-insensitive and independent
     * of the device locale.
     */
    private val isZebraDevice: Boolean get() = Build.MANUFACTURER.lowercase(Locale.ROOT).contains("zebra")

    /**
     * Does nothing when an AR camera already exists, so repeated ARCore checks cannot add a second
     * one to availableCameras.
     */
    private fun buildARCamera() {
        if (arCamera != null) return

        val camera = ARCamera(this, Handler(handlerThread.looper), mainThreadHandler, isArCoreReady).apply {
            setup(inCallService)
        }
        arCamera = camera
        // A supported AR camera gets the current display rotation, is registered with
        // telestration, and joins the list. If a camera is already active, the role-based
        // selection runs again and may switch to it. An unsupported one is torn down and
        // telestration is told there is no AR camera.
        if (camera.isSupported) {
            arCamera?.let { arCamera ->
                arCamera.setCurrentRotation(display.rotation)
                TelestrationManager.getInstance().telestrationModelAR.setARCamera(arCamera)
                arCamera.setDelegate(HLGssVideoManager)
                availableCameras.add(arCamera)
                if (activeCamera != null) {
                    onAvailableCamerasUpdate()
                }
            }
        } else {
            arCamera?.tearDown()
            arCamera = null
            TelestrationManager.getInstance().telestrationModelAR.setARCamera(null)
        }
    }

    private fun createOrientationListener(context: Context): OrientationEventListener {
        return object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // The listener fires for small tilts as well, so the rotation is only reapplied
                // when the display rotation has actually changed.
                if (displayRotation != display.rotation) {
                    Timber.d("onOrientationChanged orientation: $orientation display: ${display.rotation}")
                    setRotation()
                }
            }
        }
    }

    private fun setRotation() {
        displayRotation = display.rotation
        // The camera returns the capture rotation to use for the current display rotation, and 0
        // is used when no camera is active. That value goes to the stream service, if there is
        // one.
        val rotation = activeCamera?.setCurrentRotation(displayRotation) ?: 0
        Timber.d("rotation: %s", rotation)
        videoManager.videoStreamService?.setCaptureRotation(rotation)
    }

    private fun switchToCamera(hlCamera: BaseHLCamera) {
        Timber.d("switchToCamera = %s", hlCamera)
        // Read before the old camera is released. The new camera is opened only if the old one was
        // open, so switching while the camera is off keeps it off. Switching to the already active
        // camera that is open just reopens it with the current setup.
        val isCurrentCameraOpen = activeCamera?.isCameraOpen() ?: false
        if (hlCamera != activeCamera) {
            activeCamera?.releaseCamera()
            activeCamera = hlCamera
            setRotation()
            hlCameraSetup.setCameraId(hlCamera.getOpenCameraId())
        }
        if (isCurrentCameraOpen) {
            openActiveCamera()
        }
    }
    //endregion

    //region lifecycles
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Each lifecycle callback only forwards to zebraCamera. Events that arrive before
        // bindInCallActivity creates it are dropped.
        Timber.d("ZEBRA onActivityCreated: %s", activity.localClassName)
        zebraCamera?.let {
            it.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        Timber.d("ZEBRA onActivityStarted: %s", activity.localClassName)
        zebraCamera?.let {
            it.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        Timber.d("ZEBRA onActivityResumed: %s", activity.localClassName)
        zebraCamera?.let {
            it.onActivityResumed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Timber.d("ZEBRA onActivityPaused: %s", activity.localClassName)
        zebraCamera?.let {
            it.onActivityPaused(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        Timber.d("ZEBRA onActivityStopped: %s", activity.localClassName)
        zebraCamera?.let {
            it.onActivityStopped(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        //nothing to do here
    }

    override fun onActivityDestroyed(activity: Activity) {
        Timber.d("ZEBRA onActivityDestroyed: %s", activity.localClassName)
        zebraCamera?.let {
            it.onActivityDestroyed(activity)
        }
    }
    //endregion

    //region HLCameraCallback
    override fun onCameraFreezeStateChanged(frozenState: FrozenState?) {
        // Freeze sync only matters while a video stream exists.
        if (videoManager.videoStreamService == null) {
            return
        }

        // On the receiver side, if the camera reports NOT_FROZEN while the video manager still
        // shows the stream frozen, the camera is frozen again and the activity toggles its own
        // freeze state to match. Every other state is ignored.
        if (inCallService.localRoleType == RoleType.RECEIVER) {
            when (frozenState) {
                FrozenState.NOT_FROZEN -> {
                    if (videoManager.isFrozen()) {
                        toggleLocalFreeze(true)
                        inCallActivity?.toggleLocalFreeze()
                    }
                }

                else -> {}
            }
        }
    }

    override fun onFrameCaptured(
        image: ByteArray,
        width: Int,
        height: Int,
        rotation: Int,
        cameraId: Int
    ) {
        // cameraId is not used: every captured frame goes into the same ring buffer, whichever
        // camera sent it.
        BufferManager.writeNV21ToRing(image, width, height, rotation)
    }

    override fun onFrozenImageCaptured(
        frozenImage: ByteArray,
        currentRotation: Int,
        shouldUpdatePhotoArMetadata: Boolean
    ) {
        // A null bitmap fails the !! check with an exception. That exception is caught with any
        // upload error, logged and reported to the activity. When the flag is set, AR photo
        // metadata is refreshed only after the upload's deferred result arrives.
        try {
            val image: Bitmap? = ResourceManager.convertByteArrayToBitmap(
                inCallService,
                frozenImage,
                currentRotation
            )
            val deferred = videoManager.uploadResourceForFreeze("Frozen Image", image!!)
            if (shouldUpdatePhotoArMetadata) {
                deferred.addCallback {
                    videoManager.updatePhotoArMetaData()
                    true
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Error freezing")
            inCallActivity?.onErrorCapturingFrozenImage()
        }
    }

    override fun onHighResPictureCaptured(image: ByteArray, currentRotation: Int) {
        // Invoked once and then cleared, which lets takeHighResPicture accept the next request.
        hiResPhotoCallback?.invoke(image, currentRotation)
        hiResPhotoCallback = null
    }

    override fun onHighResPictureCaptureError() {
        hiResPhotoCallback = null
        // Clears the pending request and cancels the screenshot in progress. The caller's callback
        // is never invoked on this path.
        videoManager.screenCaptureManager.screenshotCancel()
    }

    override fun onCameraOpenError(cameraId: Int) {
        Timber.e("onCameraOpenError for cameraId: $cameraId")
        //TODO not sure what error handling should be done here
    }

    override fun onCameraOpened(cameraId: Int) {
        Timber.d("andrsdk-97 onCameraOpened: %s", cameraId)

        // Zoom and flashlight capabilities are published even when no stream service exists.
        // Rotation, setup and buffer ring updates below are only done when a stream exists.
        videoManager.zoomingStateManager.updateLocalCameraZoomingCapable(getActiveCameraZoomingCapable())
        videoManager.flashlightStateManager.updateLocalCameraFlashlightCapable(
            activeCamera?.isFlashlightAvailable() ?: false
        )

        if (videoManager.videoStreamService == null) {
            return
        }

        Timber.d("ANDRSDK-1177 onCameraOpened: role = %s", inCallActivity?.localRoleType)

        setRotation()
        hlCameraSetup.setCameraId(cameraId)
        HLGssVideoManager.updateVideoBufferRing()
    }

    override fun onCameraReleased() {
        // A camera release always reports the session flashlight as off.
        videoManager.flashlightStateManager.updateGlobalSessionFlashlightOn(false, false)
    }

    override fun onExternalCameraConnected(cameraId: Int) {
        // Without a zebraCamera there is nothing to add, so connect events are ignored. The
        // contains check stops a reconnect from adding a duplicate, and the new camera becomes
        // active.
        val zebraCamera = zebraCamera ?: return
        // 102: zebra camera id
        if (cameraId == 102) {
            if (!availableCameras.contains(zebraCamera)) {
                availableCameras.add(zebraCamera)
            }
            switchToCamera(zebraCamera)
        }
    }

    override fun onExternalCameraDisconnected(cameraId: Int) {
        // 102: zebra camera id
        if (cameraId == 102) {
            // After removal the preferred camera is chosen again from what remains, based on the
            // role.
            zebraCamera?.let { availableCameras.remove(it) }
            onAvailableCamerasUpdate()
        }
    }

    /**
     * Source preview prefers the back camera, face-to-face uses the face-to-face choice, and every
     * other role uses collaboration mode.
     */
    private fun onAvailableCamerasUpdate() {
        if (inCallService.localRoleType == RoleType.SOURCE_PREVIEW) {
            switchToPreferredPreviewCamera()
        } else if (inCallService.localRoleType != RoleType.FACE_TO_FACE) {
            switchToPreferredCollaborationModeCamera()
        } else {
            switchToPreferredF2FCamera()
        }
    }

    override fun isThisCameraActive(camera: HLCameraInterface?): Boolean {
        // With no active camera, a null argument also returns true.
        return camera == activeCamera
    }

    override fun onCameraPermissionsGranted() {
        mayUseAr()
    }
    //endregion

    //region CameraControllerPersistentInterface
    override fun onCameraSwap() {
        // Moves to the next camera in list order and wraps at the end. Example: with 3 cameras and
        // the active one at index 2, (2+1)%3 gives 0. If the active camera is null, index stays 0
        // and becomes 1 modulo the size. If it is not in the list, indexOf gives -1 and the result
        // is 0.
        if (availableCameras.size > 0) {
            var index = 0
            activeCamera?.let {
                Timber.d("ZEBRA cameraSwap " + it.getOpenCameraId())
                index = availableCameras.indexOf(it)
            }
            index++
            index %= availableCameras.size
            switchToCamera(availableCameras[index])
            setRotation()
        }
    }

    override fun getFrozenState(): FrozenState {
        return activeCamera?.getFrozenState() ?: FrozenState.NOT_FROZEN
    }

    override fun openActiveCamera() {
        activeCamera?.let { camera ->
            Timber.d("andrsdk-97 openActiveCamera for real")
            // Reports the camera type from the open id before opening. Ids 102 and 101 map to the
            // zebra and ARCore types, and any unlisted id maps to DEFAULT.
            when (camera.getOpenCameraId()) {
                Camera.CameraInfo.CAMERA_FACING_BACK -> videoManager.setCameraType(CameraType.BACK)

                Camera.CameraInfo.CAMERA_FACING_FRONT -> videoManager.setCameraType(CameraType.FRONT)

                102 -> videoManager.setCameraType(CameraType.ZEBRA)

                101 -> videoManager.setCameraType(CameraType.AR_CORE)

                else -> videoManager.setCameraType(CameraType.DEFAULT)
            }
            camera.openCamera(hlCameraSetup)
        }
    }

    override fun releaseActiveCamera() {
        activeCamera?.releaseCamera()
    }

    override fun switchToPreferredCollaborationModeCamera() {
        var bestCamera: BaseHLCamera? = null
        // Looks from the last camera down to index 1 and takes the first one that is appropriate.
        // Index 0 is never tested here. Example: with 3 cameras it checks 2 and then 1, and falls
        // back to index 2. With 1 camera the loop is empty and index 0 is chosen. With none
        // nothing happens.
        for (i in availableCameras.size - 1 downTo 1) {
            if (availableCameras[i].isCameraAppropriate()) {
                bestCamera = availableCameras[i]
                break
            }
        }
        if (bestCamera != null) {
            switchToCamera(bestCamera)
        } else if (availableCameras.size > 0) {
            switchToCamera(availableCameras[availableCameras.size - 1])
        }
    }

    override fun switchToPreferredF2FCamera() {
        var bestCamera: BaseHLCamera? = null
        // Mirror of the collaboration choice. It checks indices 0 up to size-2 and falls back to
        // index 0. Example: with 3 cameras it checks 0 and 1, and with 1 camera it selects index 0
        // directly.
        for (i in 0 until availableCameras.size - 1) {
            if (availableCameras[i].isCameraAppropriate()) {
                bestCamera = availableCameras[i]
                break
            }
        }
        if (bestCamera != null) {
            switchToCamera(bestCamera)
        } else if (availableCameras.size > 0) {
            switchToCamera(availableCameras[0])
        }
    }

    override fun isFlashlightOn(): Boolean {
        return (activeCamera?.isFlashLightOn() ?: false)
    }

    override fun isPhysicalCameraOn(): Boolean {
        return activeCamera?.isCameraOpen() ?: false
    }

    override fun toggleLocalFreeze(frozen: Boolean) {
        val activeCamera = activeCamera ?: return

        // Only acts on an open camera whose freeze state is different from the request. Unfreezing
        // restarts the preview and notifies the activity.
        if (activeCamera.isCameraOpen() && shouldToggleFreeze(frozen)) {
            if (frozen) {
                activeCamera.freeze()
            } else {
                activeCamera.startPreview()
                inCallActivity?.onLocalFieldUnfrozen()
            }
        }
    }

    override fun takeHighResPicture(callback: (ByteArray, Int) -> Unit) {
        // Only one photo can be pending. A closed or missing camera goes through the error path,
        // which clears state and cancels the screenshot.
        if (hiResPhotoCallback == null) {
            with(activeCamera) {
                if (this != null && this.isCameraOpen()) {
                    hiResPhotoCallback = callback
                    activeCamera?.takeHighResPicture()
                } else {
                    Timber.d("camera not open")
                    onHighResPictureCaptureError()
                }
            }
        } else {
            Timber.d("camera already taking high res photo")
        }
    }
    //endregion


    private fun shouldToggleFreeze(isStartFreeze: Boolean): Boolean {
        val activeCamera = activeCamera ?: return false

        // FREEZING counts as not NOT_FROZEN. So a freeze request is refused while a freeze is in
        // progress, and an unfreeze request is allowed.
        with(activeCamera) {
            return if (isStartFreeze) {
                getFrozenState() == FrozenState.NOT_FROZEN
            } else {
                getFrozenState() != FrozenState.NOT_FROZEN
            }
        }
    }

    override fun processScreenMirrorResponse(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Media projection is set up only when a zebraCamera exists, the request code matches and
        // the user granted the capture. Denied or unrelated results are ignored.
        zebraCamera?.let {
            // 1984: screen mirror request code
            if (requestCode == HLZebraCamera.SCREEN_CAPTURE_REQUEST_ID) {
                if (resultCode == Activity.RESULT_OK) {
                    it.setupMediaProjection(activity, resultCode, data)
                }
            }
        }
    }

    override fun updateCallQuality(hlCallQualityStatus: HLCallQuality.Status) {

        // Example: R480P maps to SD. If the setup already uses SD, or the device limit is null, or
        // SD's ordinal is above the limit's ordinal, nothing changes. Otherwise the setup switches
        // to SD and the active camera is reopened so the new profile takes effect.
        if (hlCallQualityStatus == HLCallQuality.Status.AUDIO_PLUS
            || hlCallQualityStatus == HLCallQuality.Status.UNKNOWN ) return

        val requestedCallProfile = getCallProfileFromCallQuality(hlCallQualityStatus)

        if (requestedCallProfile == CallProfile.AUDIO_PLUS
            || requestedCallProfile ==  hlCameraSetup.getCallProfile()
            ) return

        val deviceCallProfileLimit = HLGssVideoManager.deviceCallProfileLimit
        if (deviceCallProfileLimit == null
            || requestedCallProfile.ordinal > deviceCallProfileLimit.ordinal
            ) return

        hlCameraSetup.setCallProfile(getCallProfileFromCallQuality(hlCallQualityStatus))
        openActiveCamera()
    }

    override fun shouldToggleCameraOnOff(isCameraOn: Boolean): Boolean {
        // True when the requested on/off state differs from the physical camera, and also whenever
        // the camera is in any frozen state, even if on/off already matches.
        return isCameraOn != isPhysicalCameraOn() || (this.getFrozenState() != FrozenState.NOT_FROZEN)
    }

    override val isFrozen: Boolean
        get() = this.getFrozenState() == FrozenState.FROZEN || this.getFrozenState() == FrozenState.FREEZING

    private fun getCallProfileFromCallQuality(callQuality: HLCallQuality.Status): CallProfile {
        // Statuses that are not listed, UNKNOWN among them, map to HD.
        return when (callQuality) {
            HLCallQuality.Status.AUDIO_PLUS -> CallProfile.AUDIO_PLUS
            HLCallQuality.Status.R720P -> CallProfile.HD
            HLCallQuality.Status.R480P -> CallProfile.SD
            else -> CallProfile.HD
        }
    }

    override fun swapToCameraForMerge(position: Int) {
        // Merge positions index this filtered list, which leaves out any camera named "AR Camera",
        // not availableCameras itself. An out-of-range position falls back to the
        // collaboration-mode choice.
        val filteredCameras = availableCameras.filter { it.getName() != "AR Camera" }
        if (position >= 0 && position < filteredCameras.size) {
            switchToCamera(filteredCameras[position])
        } else {
            switchToPreferredCollaborationModeCamera()
        }
    }

    override fun getCameraArrayForMerge(): Array<String> {
        val filteredCameras = availableCameras.filter { it.getName() != "AR Camera" }
        return filteredCameras.map { it.getName() }.toTypedArray()
    }

    override fun getActiveCameraForMerge(): Int {
        val filteredCameras = availableCameras.filter { it.getName() != "AR Camera" }
        // Returns 0 when there is no active camera or when the active one is the AR camera.
        val index = filteredCameras.indexOf(activeCamera)
        return if (index != -1) index else 0
    }

    override fun onMergeDialogRequested() {
        val activeCamera = activeCamera
        // Only switches when the active camera is not the back camera. If no back camera is
        // listed, switchToPreferredCameraType falls back to the face-to-face choice.
        if(activeCamera == null || activeCamera.getOpenCameraId() != Camera.CameraInfo.CAMERA_FACING_BACK) {
            switchToPreferredCameraType(Camera.CameraInfo.CAMERA_FACING_BACK)
        }
    }

    override fun switchToPreferredPreviewCamera() {
        val activeCamera = activeCamera
        if(activeCamera == null || activeCamera.getOpenCameraId() != Camera.CameraInfo.CAMERA_FACING_BACK) {
            switchToPreferredCameraType(Camera.CameraInfo.CAMERA_FACING_BACK)
        }
    }

    private fun switchToPreferredCameraType(cameraId: Int) {
        // Uses the first listed camera whose open id matches. The list is sorted, so list order
        // decides between matches.
        val camera = availableCameras.firstOrNull { it.getOpenCameraId() == cameraId }
        camera?.let {
            switchToCamera(camera)
        } ?: run {
            switchToPreferredF2FCamera()
        }
    }

    override fun onConfigurationChanged() {
        // Every listed camera is told about the change, including inactive ones.
        for (camera in availableCameras) {
            camera.onConfigurationChanged()
        }
    }

    override fun onUserWantsToScreenShare() {
        // 102: zebra camera id
        if (activeCamera?.getOpenCameraId() != 102) return

        zebraCamera?.let {
            it.onUserWantsToShareScreen()
        }
    }

    override fun onUserWantsToStopScreenShare() {
        // 102: zebra camera id
        if (activeCamera?.getOpenCameraId() != 102) return

        zebraCamera?.let {
            it.onUserWantsToStopScreenShare()
        }
    }

    /**
     * Rounds to whole multiples of 100. Example: 137 becomes 1.37, which rounds to 1 and gives
     * 100.
     */
    private fun roundToNearestHundred(number: Float): Int {
        return (Math.round(number / 100) * 100)
    }

    override fun setZoom(zoom: Float) {
        if (activeCamera?.isCameraOpen() != true) return

        activeCamera?.let {
            val previousZoomRatio = it.getZoomRatio()
            // Zoom is kept in hundredths and snaps to whole steps. Example: 2.6 becomes 260, which
            // rounds to 300, and 1.37 gives 100. The camera is only updated when that rounded
            // value differs from its current ratio.
            val currentZoomRatio = roundToNearestHundred(zoom * 100)
            if (previousZoomRatio != currentZoomRatio) {
                activeCamera?.setZoomRatio(currentZoomRatio)
            }
        }
    }

    override fun setFlashlightOn(flashlightOn: Boolean) {
        // Only sends the command when the requested state differs. With no active camera the safe
        // call makes this a no-op.
        if(activeCamera?.isFlashLightOn() != flashlightOn) {
            activeCamera?.setFlashlightOn(flashlightOn)
        }
    }

    private fun getActiveCameraZoomingCapable(): ZoomingCapable {
        return activeCamera?.let {
            if (it.isCameraOpen()) {
                // The maximum ratio is divided by 100 so that it matches the 1x-based scale of
                // min. A closed or missing camera reports a default, empty capability.
                ZoomingCapable(
                    available = it.isZoomSupported(),
                    max = (it.getMaxZoomRatio() / 100).toFloat(),
                    min = 1.0f // 1x
                )
            } else {
                ZoomingCapable()
            }
        } ?: ZoomingCapable()
    }

    /**
     * Called from init, from onCameraPermissionsGranted and from the delayed runnable. AR is
     * considered only when telestration on the field is enabled and the device call profile limit
     * is at least HD by ordinal.
     */
    private fun mayUseAr() {
        // Before we begin anything, first answer: is this device even AR capable?
        // (AR only supported from HD talks)
        if (!videoManager.isTelestrationOnFieldEnabled ||
            HLGssVideoManager.deviceCallProfileLimit!!.ordinal < CallProfile.HD.getOrdinal()
        ) return

        val availability = ArCoreApk.getInstance().checkAvailability(inCallService)
        // A transient result, such as still checking, schedules another check in 200 ms. The when
        // below still runs and marks AR as not capable until that later check gives a final
        // answer.
        if (availability.isTransient) {
            rescheduleArCoreCheck()
        }

        when (availability) {

            ArCoreApk.Availability.SUPPORTED_INSTALLED -> {
                isArCoreCapable = true
                setArCoreReady(isReady = true)
                buildARCamera()
            }

            ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD,
            ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED -> {
                isArCoreCapable = true
                setArCoreReady(isReady = false)
                requestArCore()
            }

            // Unsupported or not yet known
            else -> {
                isArCoreCapable = false
                setArCoreReady(isReady = false)
            }
        }

    }

    private fun rescheduleArCoreCheck() {
        mainThreadHandler.postDelayed(arCoreCheckRunnable, AR_CHECK_DELAY)
    }
    //TODO: This logic can be better tested
    private fun setArCoreReady(isReady: Boolean) {
        // Readiness goes to the AR camera if it exists. The video manager is sent capability only,
        // not readiness.
        arCamera?.setArCoreReady(isReady)
        isArCoreReady = isReady

        videoManager.updateIsArCapable(isArCoreCapable)
    }

    private fun requestArCore() {

        // With no activity to show an install prompt, the whole check runs again after the delay
        // through mayUseAr until bindInCallActivity supplies one.
        if (inCallActivity == null) {
            rescheduleArCoreCheck()
            return
        }

        try {
            // The second argument is true only on the first call, so ARCore may prompt the user
            // once. After INSTALL_REQUESTED, later calls pass false. An exception is logged and
            // does not schedule a retry.
            when (ArCoreApk.getInstance()
                .requestInstall(inCallActivity!!, !arCoreInstallRequested)
            ) {
                ArCoreApk.InstallStatus.INSTALLED -> {
                    setArCoreReady(true)
                    buildARCamera()
                    Timber.d("andr-1715 arcore installed")
                }
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    arCoreInstallRequested = true
                    return
                }
                else -> {}
            }

        } catch (e: Exception) {
            Timber.e(e, "error requesting ARCore install")
        }
    }

    companion object {
        /**
         * Delay in milliseconds before a repeated ARCore availability or install check.
         */
        private const val AR_CHECK_DELAY = 200L
    }
}
