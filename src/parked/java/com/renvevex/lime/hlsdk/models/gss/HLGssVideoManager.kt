package com.renvevex.lime.hlsdk.models.gss

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.torvator.camera.CallProfile
import com.torvator.camera.FrozenState
import com.renvevex.libballyhooj.client.NullClient
import com.renvevex.libballyhooj.client.models.BrandingV421
import com.renvevex.libballyhooj.client.models.GssSessionAuth
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.GssClient
import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.Organizer
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats
import com.renvevex.lime.hlsdk.models.gss.captions.LiveCaptionsStateManager
import com.renvevex.lime.hlsdk.models.gss.locks.LockManager
import com.renvevex.lime.hlsdk.models.gss.locks.LockManagerQKO
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData
import java.io.InputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

object HLGssVideoManager : HLGssClient(),
    GssSessionStateChangedListener,
    OrderedGssStateChangeHandler,
    ARCameraDelegate,
    GssNetworkFacade,
    IPanZoomMatrixHolder by PanZoomMatrixHolder(),
    ViewModelStoreOwner,
    GssAuthTokenProvider,
    GssClientProvider {

    private var connectivityManager: ConnectivityManager? = null
    var arMetaData: ARMetaData? = null
        set(value) {
            field = value
            // The time is stamped from the monotonic clock on every assignment, including null, so
            // wall-clock changes cannot make the AR data look newer or older than it is.
            arMatrixUpdateTime = SystemClock.elapsedRealtime()
        }
    var arMatrixUpdateTime: Long = 0
        private set

    private const val FREEZE_MAX_VERSION = 4
    val shouldShowCameraControls: MutableLiveData<Boolean> = MutableLiveData(true)
    val shouldShowMicControls = MutableLiveData(true)
    val isMicMuted = MutableLiveData(true)
    val callQuality: MutableLiveData<HLCallQuality> = MutableLiveData(HLCallQuality(2, ""))
    val localRoleType: MutableLiveData<RoleType> = MutableLiveData(RoleType.FACE_TO_FACE)
    val taskFieldTypeLiveData: MutableLiveData<TaskFieldType> = MutableLiveData(TaskFieldType.NONE)
    val isContentBeingShared = MutableLiveData(true)

    var lastCallBranding:BrandingV421? = null
        private set
    var audioPlusHasBeenUsed = false
        private set
    var firstFrameReceived = false
    private var sessionData: HLCall? = null
    var hlCallDelegate: HLCallDelegate? = null
        private set
    private var cachedLocalParticipant: StateParticipant? = null
    private var organizer: Organizer? = null
    var gssStateChangeProcessor: GssStateChangeProcessor? = null

    private val frozenState: FrozenState? = FrozenState.NOT_FROZEN
    private var hostId: String? = null
    var videoStreamService: VideoStreamService? = null

    private const val DEFAULT_MAX_ALLOWED_PARTICIPANTS = 3
    /**
     * 5 / 3.75 = 1.333…, a 4:3 aspect ratio.
     */
    private const val DEFAULT_PHOTO_VIEW_ASPECT_RATIO = 5.0f / 3.75f

    private val _videoSessionReady = MutableStateFlow(false)
    /**
     * Exposed read-only so that only this object can mark the session ready.
     */
    val videoSessionReady: StateFlow<Boolean> = _videoSessionReady.asStateFlow()

    val lockManagerQKO = LockManagerQKO()
    private val participantCountManager = ParticipantCountManager()

    /**
     * Only a transition to expired ends the call. A false value is ignored.
     */
    private val sessionTimeExpiredObserver = Observer<Boolean> { expired ->
        if (expired) {
            leaveVideoSessionFromGss(CallEndReason.SESSION_ENDED)
        }
    }

    /**
     * When no video stream service is attached, the change is dropped rather than queued.
     */
    private val shouldBeSendingFramesObserver = Observer<Boolean> { shouldSend ->
        if (shouldSend) {
            videoStreamService?.enableVideo()
        } else {
            videoStreamService?.disableVideo()
        }
    }

    private val shouldGssCameraBeOn = Observer<Boolean> { cameraOn ->
        if (cameraOn) {
            turnOnCamera()
        } else {
            turnOffCamera()
        }
    }

    private val shouldMicBeOn = Observer<Boolean> { micOn ->
        Timber.d("ANDRSDK-802 shouldMicBeOn: %s", micOn)
        setMicOn(micOn)
    }

    val debugStatsLiveDataList: MutableLiveData<List<DebugStats>> = MutableLiveData()

    // managers
    val telestrationCommunicator = TelestrationCommunicator(this)
    val lockManager = LockManager(this)
    private val streamSubscriberManager = StreamSubscriberManager(this)
    private val receptionRoomManager = ReceptionRoomManager(this)
    private val cameraStateMachine = CameraStateMachine()
    private val micStateMachine = MicStateMachine()
    val gssResourceManager = GssResourceManager(this)
    private val hlVideoServiceManager = HLVideoServiceManager(this)
    private val gssChatManager = GssChatManager(this)

    val screenCaptureManager = ScreenCaptureManager(this,this)
    val zoomingStateManager = ZoomingStateManager(this,this)
    val flashlightStateManager = FlashlightStateManager(this,this)
    val liveCaptionsStateManager = LiveCaptionsStateManager(this,this,this,this)

    @Suppress("PropertyName")
    val screenSharingState: LiveData<ScreenSharing?>
        get() = _screenSharingState
    private val _screenSharingState = MutableLiveData<ScreenSharing?>(ScreenSharing(false,null))

    var arChannel: ARChannel = ARChannel.NONE
        private set

    private val deviceCallProfileLimit: CallProfile = DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile()

    override fun getDeviceCallProfileLimit(): CallProfile = deviceCallProfileLimit
    override fun getCameraStateMachine(): CameraStateMachine = cameraStateMachine
    override fun getMicStateMachine(): MicStateMachine = micStateMachine

    fun getContext(): Context? = contextRef?.get()

    /**
     * The context is held weakly because this object lives for the whole process and must not keep
     * an Activity alive.
     */
    private var contextRef: WeakReference<Context?>? = null
    fun setContext(context: Context?) {
        Timber.d(">>>>>> setContext: $context")
        contextRef = WeakReference(context)

        // A null context clears only the reference. The previous device id and connectivity
        // manager are kept.
        if (context != null) {
            deviceId = Util.getDeviceId(context)
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
    }

    private var deviceId: String = ""

    var isLeaving = false
        private set
    var isEndingCall = false
        private set

    private var isRefreshingState = false
    private const val SHUTDOWN_TASK_DELAY = 1000L

    /**
     * A single store is shared by everything using this object as its owner, so those ViewModels
     * outlive any one screen.
     */
    private val sharedViewModelStore = ViewModelStore()

    fun setSessionData(sessionData: HLCall, hlCallDelegate: HLCallDelegate?) {
        Timber.d("andr-2061 setSessionData")

        this.sessionData = sessionData
        this.hlCallDelegate = hlCallDelegate

        // Both flags are cleared before connecting because connectToGss returns early while
        // isLeaving is still true from a previous call.
        isLeaving = false
        isEndingCall = false

        // This must be set before connectToGss, which does nothing while the session auth is null.
        mGssSessionAuth = GssSessionAuth(sessionData.sessionToken, sessionData.gssUrl)

        connectToGss()
    }

    fun isSelfScreenSharing(): Boolean {
        return (_screenSharingState.value?.isScreenSharing() ?: false)
                && (_screenSharingState.value?.getPresenter() == cachedLocalParticipant?.participantId)
    }

    fun getHostId(): String? {
        return hostId
    }

    fun getIsCameraOn(): LiveData<Boolean?> {
        return cameraStateMachine.getShouldCameraBeOn()
    }

    fun getPhotoMode(): LiveData<PhotoMode?> {
        return gssResourceManager.photoMode
    }

    fun getResourceForChat(resourceId: String, mimeType: String): InputStream? {
        return gssResourceManager.getResourceForChat(resourceId, mimeType)
    }

    fun getDocSharingMode(): LiveData<DocSharingMode?> {
        return gssResourceManager.docSharingMode
    }

    fun getDocSharingResource(): LiveData<Bitmap> {
        return gssResourceManager.docSharingResource
    }

    fun shouldShowCancelButton(): LiveData<Boolean> {
        return gssResourceManager.shouldShowCancelButton
    }

    fun getDocSharingCurrentPageNumber(): LiveData<Int> {
        return gssResourceManager.docSharingCurrentPageNumber
    }

    fun getGssResourceTransmissionState(): LiveData<GssResourceTransmissionState?> {
        return gssResourceManager.gssTransmissionStateLiveData
    }

    override fun getViewModelStore(): ViewModelStore {
        return sharedViewModelStore
    }

    override fun getAiChatEnabled(): Flow<Boolean> {
        return gssChatManager.aiChatEnabled
    }

    fun getAiBotParticipantId(): String? {
        return gssChatManager.aiBotParticipantId
    }

    fun getParticipantCount(): LiveData<Int> {
        return participantCountManager.participantCount
    }

    fun getWarningTimeRemaining(): LiveData<Int> {
        return participantCountManager.warningTimeRemaining
    }

    fun getMaxParticipantsAllowed(): Int {
        // Falls back to 3 participants until a session state has arrived.
        return mGssSessionState?.maxParticipantAllowed ?: DEFAULT_MAX_ALLOWED_PARTICIPANTS
    }

    fun setPhotoTransformMatrixFromGSS() {
        mGssSessionState?.let { setPhotoTransformationMatrix(it.photoTransformationMatrix) }
    }

    fun getGiveHelpBitmap(): Bitmap? {
        return gssResourceManager.getGiveHelpBitmap()
    }

    override fun getUriFromResourceId(uriKey: String): Uri {
        return gssResourceManager.getUriFromResourceId(uriKey)
    }

    override fun downloadAndGetLocalUriForChat(resourceId: String, mimeType: String): Deferred {
        return gssResourceManager.downloadAndGetLocalUriForChat(resourceId, mimeType)
    }

    override fun getLocalParticipant(): StateParticipant {
        // This never returns null. Before the local participant is cached, callers get a freshly
        // built, empty participant.
        return cachedLocalParticipant ?: StateParticipant.Builder().build()
    }

    override val localUserRoleType: RoleType?
        get() = localRoleType.value

    val isInCall: Boolean
        get() = mGssSessionReadyInfo != null

    /**
     * True while leaving or ending the call, and also whenever no session-ready info exists, such
     * as before the session is ready.
     */
    val isCallFinished: Boolean
        get() = isLeaving || !isInCall || isEndingCall

    private val isConnectedToGss: Boolean
        get() = mGssClient != null && mGssClient !is NullClient

    override fun connectToGss() {
        Timber.d("andr-2061 connecting to GSS on: %s", this)
        if (mGssSessionAuth == null) {
            Timber.w("andr-2061 failed to connect to GSS: session auth is null")
            return
        }

        if (isLeaving) {
            Timber.d("andr-2061 we are aborting this session")
            return
        }

        val connConfig = createConnectionConfigurationFromUrl()
        // A new GssClient is built only when no client is active, so repeated calls do not replace
        // a live connection. The flags are cleared again here because this path can also be
        // reached without setSessionData.
        if (!isActive) {
            isLeaving = false
            isEndingCall = false
            mGssClient = GssClient(connConfig)

            Timber.d(">>>>>>> new GssClient: %s", mGssClient)

            mGssClient.setGssClientDelegate(this)
        }
    }

    private fun authenticate(sessionToken: String, userToken: String, deviceId: String): Deferred {
        // The same Deferred is returned, so callers can chain their own handlers after these
        // blocks are registered.
        return _authenticate(sessionToken, userToken, deviceId).also { resultDeferred ->

            resultDeferred.addBlocks({
                // The session may have been left while authentication was in flight. In that case
                // the client is shut down instead of joining, so no participant appears in a call
                // that is already being torn down.
                if (!isLeaving) {
                    Timber.d("andr-2086 GSS authenticate successful")
                    // Join is skipped when no session data has been set, since the display name
                    // and avatar come from it.
                    sessionData?.let {
                        join(it.getLocalUserDisplayName(), it.localUserAvatarUrl)
                    }
                }
                else {
                    Timber.d(">>>>>>> we're aborting")
                    shutdownGssClient()
                }

                true
            }, {
                // A failed authentication is reported to the call delegate, if one is set, as a
                // failed call.
                Timber.e(it, "Error authenticating gss")
                it.printStackTrace()
                hlCallDelegate?.onCallFailed("Error authenticating gss")
                false
            })
        }
    }

}
