/*
 * Keeps a call's camera, audio, screen sharing and minimized view in step with the shared call
 * state held in HLGssVideoManager. onCreate injects dependencies, builds the controllers,
 * registers forever-observers on that state and subscribes to EventBus. onDestroy undoes each
 * registration. Each observer turns a state change into a camera controller call, loads a bitmap
 * into the render ring, or refreshes the minimized view through onSendCallRenderingChangedEvent.
 * onCallEnded shuts the camera, then calls stopSelf, which leads to onDestroy.
 */
package com.renvevex.lime.hlsdk.services

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.text.TextUtils
import androidx.lifecycle.Observer
import com.opentok.android.AudioDeviceManager
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.HLClientDelegate
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.CameraController
import com.renvevex.lime.hlsdk.controllers.CameraControllerInterface
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingControllerImpl
import com.renvevex.lime.hlsdk.di.DaggerHolder
import com.renvevex.lime.hlsdk.events.SetCameraZoomEvent
import com.renvevex.lime.hlsdk.events.SetFlashlightEvent
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.av.OpenTokAudioManger
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent
import com.renvevex.lime.hlsdk.models.renderer.Buffer
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * This service runs for the duration of a call. It follows the call state
 * (camera, role, photo mode, screen sharing) and stops itself at the end of the call.
 */

abstract class InCallService : Service(), HLClientDelegate {
    /**
     * Filled by the Dagger inject call in onCreate, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var appNameRepository: AppNameRepository

    /**
     * Built when the service is constructed; onCreate sets its service reference and onDestroy
     * sets it back to null.
     */
    private val binder = InCallServiceBinder(this)
    private lateinit var openTokAudioManger: OpenTokAudioManger
    private lateinit var captureImageDelegate: CaptureImageDelegate

    /**
     * Publicly readable but assigned only in onCreate, before any observer or subscriber that uses
     * it is registered there.
     */
    lateinit var cameraController: CameraControllerInterface
        private set

    lateinit var screenSharingController: ScreenSharingController
        private set

    override fun onCreate() {
        // Injection runs first, before super.onCreate and before any field it fills is read.
        DaggerHolder.sdkComponent.serviceComponent().create().inject(this)
        super.onCreate()
        binder.service = this
        // The listener registered here is unregistered in onDestroy.
        openTokAudioManger = OpenTokAudioManger(this).also { it.registerPhoneStateListener() }
        // The camera is started here but shut down in onCallEnded rather than in onDestroy.
        cameraController = CameraController(this).also { it.start() }
        screenSharingController = ScreenSharingControllerImpl(this)
        // Needs cameraController, so it must come after the line that creates it; onDestroy clears
        // it.
        captureImageDelegate = CaptureImageDelegate(cameraController, this)

        // Resumes the OpenTok audio device only if one exists; onCallEnded pauses it.
        AudioDeviceManager.getAudioDevice()?.onResume()

        // observeForever has no lifecycle owner, so each observer stays active until onDestroy
        // removes it. LiveData also sends a value that is already set right away, so these
        // observers can run during onCreate.
        HLGssVideoManager.callQuality.observeForever(callQualityObserver)
        HLGssVideoManager.getIsCameraOn().observeForever(isCameraOnObserver)


        HLGssVideoManager.localRoleType.observeForever(localRoleTypeObserver)
        HLGssVideoManager.getPhotoMode().observeForever(photoModeObserver)
        HLGssVideoManager.getDocSharingResource().observeForever(docSharingResourceObserver)
        HLGssVideoManager.screenSharingState.observeForever(screenShareObserver)

        // The isRegistered check stops a second registration from throwing.
        registerEventBus()

        HLGssVideoManager.taskFieldTypeLiveData.observeForever(taskFieldTypeObserver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("onStartCommand")
        // A null intent or a missing extra counts as false.
        if (intent?.getBooleanExtra(START_MINI_VIEW, false) == true) {
            Timber.d("Start call in minimized state")
            HLClient.miniViewHolder?.onCallMinimized()
        }
        // This is a hang-up from the notification: it is logged, then the call is finished, with
        // end-for-all defaulting to false.
        if (intent != null && TextUtils.equals(intent.action, HANG_UP_ACTION)) {
            HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "user touched hang up in call from notification.")
            binder.finishCall(intent.getBooleanExtra(HANG_UP_END_ALL, false))
        }
        // The system will not recreate the service after its process is killed.
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * The observers must be removed with the same instances passed to observeForever, because
     * removeObserver matches by instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        binder.service = null
        openTokAudioManger.unRegisterPhoneStateListener()
        captureImageDelegate.onClear()
        stopForegroundCompat()

        unregisterEventBus()

        HLGssVideoManager.callQuality.removeObserver(callQualityObserver)
        HLGssVideoManager.getIsCameraOn().removeObserver(isCameraOnObserver)
        HLGssVideoManager.localRoleType.removeObserver(localRoleTypeObserver)
        HLGssVideoManager.getPhotoMode().removeObserver(photoModeObserver)
        HLGssVideoManager.getDocSharingResource().removeObserver(docSharingResourceObserver)
        HLGssVideoManager.screenSharingState.removeObserver(screenShareObserver)

        HLGssVideoManager.taskFieldTypeLiveData.removeObserver(taskFieldTypeObserver)
    }

    /**
     * Shutdown order: stop the camera, pause audio, drop the foreground notification, leave the
     * minimized view, then stop the service.
     */
    override fun onCallEnded(call: HLCall, reason: String) {
        Timber.d("onCallEnded")
        cameraController.shutdown()
        AudioDeviceManager.getAudioDevice()?.onPause()
        stopForegroundCompat()
        HLClient.miniViewHolder?.onCallMinimizeExit()
        stopSelf()
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the notification. onDestroy calls this again after
        // onCallEnded.
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    /**
     * Starts null, so the first role delivered always counts as a change.
     */
    private var oldRoleType: RoleType? = null

    /**
     * Property initializers run at construction, so every observer exists before onCreate
     * registers it.
     */
    private val callQualityObserver = Observer<HLCallQuality> {
        cameraController.updateCallQuality(it.status)
    }

    private val isCameraOnObserver = Observer<Boolean> {
        // The controller decides whether a change is needed, so a repeated on or off value does
        // not reopen or re-release the camera.
        if (cameraController.shouldToggleCameraOnOff(it)) {
            if (it) {
                cameraController.openActiveCamera()
            } else {
                cameraController.releaseActiveCamera()
            }
        }
    }

    /**
     * HELPER switches cameras only when coming from FACE_TO_FACE. For example, RECEIVER to HELPER
     * keeps the current camera, while FACE_TO_FACE to HELPER switches to the collaboration camera.
     * Roles not listed are ignored.
     */
    private val localRoleTypeObserver = Observer<RoleType> {
        if (it != oldRoleType) {
            when (it) {
                RoleType.HELPER -> if (oldRoleType == RoleType.FACE_TO_FACE) cameraController.switchToPreferredCollaborationModeCamera()
                RoleType.RECEIVER -> cameraController.switchToPreferredCollaborationModeCamera()
                RoleType.FACE_TO_FACE -> cameraController.switchToPreferredF2FCamera()
                RoleType.SOURCE_PREVIEW -> cameraController.switchToPreferredPreviewCamera()
                else -> {
                }
            }
        }
        // The mini view refresh and the oldRoleType update run even when the role did not change.
        onSendCallRenderingChangedEvent()
        oldRoleType = it

        // For any role other than RECEIVER, the current task field type is pushed to the minimized
        // view, but only if the call is minimized.
        if (it != RoleType.RECEIVER) {
            HLGssVideoManager.taskFieldTypeLiveData.value?.let {type ->
                if (HLClient.isCallMinimized()) HLClient.miniViewHolder?.updateCallMiniView(type)
            }
        }
    }

    /**
     * Starts OFF, so the first OFF value cannot unfreeze unless the camera itself reports that it
     * is frozen.
     */
    private var lastPhotoMode: PhotoMode = PhotoMode.PHOTO_MODE_OFF

    private val photoModeObserver = Observer<PhotoMode> {
        when (it) {
            // FREEZE and GHOP both load the give-help bitmap, when there is one.
            PhotoMode.PHOTO_MODE_FREEZE -> {
                HLGssVideoManager.getGiveHelpBitmap()?.let { bitmap -> loadBitmap(bitmap) }
            }
            PhotoMode.PHOTO_MODE_GHOP -> {
                HLGssVideoManager.getGiveHelpBitmap()?.let { bitmap -> loadBitmap(bitmap) }
            }
            PhotoMode.PHOTO_MODE_OFF -> {
                // Unfreezes only if the local role is RECEIVER. For example, going from FREEZE to
                // OFF while HELPER leaves the camera frozen.
                if (lastPhotoMode == PhotoMode.PHOTO_MODE_FREEZE || cameraController.isFrozen)
                    if (HLGssVideoManager.localRoleType.value == RoleType.RECEIVER) cameraController.toggleLocalFreeze(false)
            }
            else -> {
            }
        }
        // Refresh and the lastPhotoMode update happen for every mode, including modes with no
        // branch of their own.
        onSendCallRenderingChangedEvent()
        lastPhotoMode = it
    }

    private val docSharingResourceObserver = Observer<Bitmap?> {
        // A bitmap is loaded only while document sharing is active. Null values are ignored.
        if (it != null && HLGssVideoManager.isDocSharing()) {
            loadBitmap(it)
        }
    }

    private val screenShareObserver = Observer<ScreenSharing> {
        // Only the presenter's device reacts. It stops local sharing once the shared state says
        // sharing has ended.
        if (HLGssVideoManager.localParticipant.participantId == it.presenter) {
            if (!it.isScreenSharing) {
                screenSharingController.stopScreenSharing()
            }
        }
    }

    private val taskFieldTypeObserver = Observer<TaskFieldType> {
        // Updates the minimized view only while the call is minimized and a type is present.
        if (HLClient.isCallMinimized() && it != null)
            HLClient.miniViewHolder?.updateCallMiniView(it)
    }

    private fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Null until the shared role LiveData has been given a value.
     */
    val localRoleType: RoleType?
        get() = HLGssVideoManager.localRoleType.value

    private fun unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * With EventBus's default POSTING mode, these handlers run on the thread that posted the
     * event.
     */
    @Subscribe
    fun onCallWantsToFreezeLocalField(event: CallWantsToFreezeLocalFieldEvent) {
        cameraController.toggleLocalFreeze(event.isFrozen)
    }

    @Subscribe
    fun onSetCameraZoomEvent(event: SetCameraZoomEvent) {
        Timber.d("onSetCameraZoomEvent: $event")
        cameraController.setZoom(event.zoom)
    }

    @Subscribe
    fun onSetFlashlightEvent(event: SetFlashlightEvent) {
        Timber.d("onSetFlashlightEvent: $event")
        cameraController.setFlashlightOn(event.flashlightOn)
    }

    @Subscribe
    fun onShouldTakeFrozenImage(event: ShouldTakeFrozenImageEvent) {
        // Always freezes, unlike onCallWantsToFreezeLocalField, which passes on the event's flag.
        cameraController.toggleLocalFreeze(true)
    }

    @Subscribe
    fun onCameraOnOffEvent(event: CameraOnOffEvent) {
        onSendCallRenderingChangedEvent()
    }

    fun loadBitmap(bitmap: Bitmap) {
        // The pixels are written before the event is posted, so POSTING subscribers that react to
        // the event read the new image from the ring.
        BufferManager.writeARGBToRing(bitmap, Buffer.ImageEnum.ARGB)
        EventBus.getDefault().post(PhotoTransformationMatrixChangedEvent())
        onSendCallRenderingChangedEvent()
    }



    /**
     * Refreshes the renderables of the minimized call view when it is a [RenderSurfaceView].
     */
    private fun onSendCallRenderingChangedEvent() {
        // If any link in the chain is null, nothing is refreshed.
        val miniView = HLClient.miniViewHolder?.minimizedCall?.value?.miniView
        if (miniView is RenderSurfaceView) {
            updateImageTypesForRenderSurface(miniView)
        }
    }

    fun updateImageTypesForRenderSurface(view: RenderSurfaceView) {
        val stateRenderData: StateRenderData? = HLGssVideoManager.getStateRenderData()
        // Renderables are updated only when the state has a local render participant. The update
        // is queued on the view, not run on the calling thread.
        if (stateRenderData?.localRenderParticipant != null) {
                view.queueEvent { RenderModel.updateRenderables(stateRenderData) }
        }
    }

    @Subscribe
    fun onParticipantDeleted(event: ParticipantDeletedEvent?) {
        // The event may be null, and then null is logged.
        Timber.d("onParticipantDeleted: ${event?.stateParticipant}")
        HLClient.miniViewHolder?.updateCallState()
    }

    @Subscribe
    fun onParticipantAdded(event: ParticipantAddedEvent?) {
        Timber.d("onParticipantAdded:  ${event?.stateParticipant}")
        // Exactly one remote participant, such as when the first person joins, brings the user
        // back to the full call screen. Any other count just updates the minimized view.
        if (HLGssVideoManager.remoteParticipants.size == 1) {
            Timber.d("Single participant joined call while in minimized state -> return to call screen")
            HLClient.miniViewHolder?.returnToActiveCall()
        } else {
            HLClient.miniViewHolder?.updateCallState()
        }
    }

    /**
     * Subclasses must handle the bitmap captured from the call's screen.
     */
    abstract override fun onScreenCaptured(call: HLCall, image: Bitmap)

    /**
     * Keys read in onStartCommand: an extra to start minimized, the hang-up action, and its
     * end-for-all extra.
     */
    companion object {
        const val START_MINI_VIEW = "com.renvevex.lime.start_mini_view"
        const val HANG_UP_ACTION = "com.renvevex.lime.HANGUP"
        const val HANG_UP_END_ALL = "com.renvevex.lime.HANGUP.end_for_all"
    }
}
