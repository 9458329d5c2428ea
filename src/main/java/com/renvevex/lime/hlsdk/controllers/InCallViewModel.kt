/*
 * Turns the call state held by HLGssVideoManager into screen state for the in-call UI, and sends
 * user actions back to it. Changes arrive in three ways: LiveData observers registered with
 * observeForever in the second init block, EventBus subscriptions registered in the first init
 * block, and flows collected in viewModelScope. Each handler recomputes the affected UI state,
 * mostly by calling the updatePrimaryActionBar, updateSecondaryActionBar and updateScreenButtons
 * rebuilders or by copying InCallOnScreenUiState. Notifications pass through a queue so only one
 * is exposed at a time, and the screen acknowledges one-shot values through methods such as
 * onToastMessageShown or onSharingPhotoConsumed. Each observer added with observeForever is
 * removed in onCleared, which also unregisters from EventBus.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.Organizer
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor
import com.renvevex.lime.hlsdk.controllers.state.OnScreenStateProcessor
import com.renvevex.lime.hlsdk.controllers.state.PrimaryBarStateProcessor
import com.renvevex.lime.hlsdk.controllers.state.SecondaryBarStateProcessor
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.core.android_util.ExtensionUtils
import com.renvevex.lime.hlsdk.di.SdkScope
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.events.KnowledgeShareEvent
import com.renvevex.lime.hlsdk.events.KnowledgeType
import com.renvevex.lime.hlsdk.events.QuickKnowledgeSelectedEvent
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent
import com.renvevex.lime.hlsdk.events.TelestrationDeletedEvent
import com.renvevex.lime.hlsdk.misc.LocalFileCache
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.hlsdk.misc.ResourceManager
import com.renvevex.lime.hlsdk.misc.TickHandler
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.GssResourceTransmissionState
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.ParticipantStream
import com.renvevex.lime.hlsdk.models.gss.VideoStreamService
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.BluetoothSwitchError
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats
import com.renvevex.lime.hlsdk.models.gss.av.captions.LiveCaption
import com.renvevex.lime.hlsdk.models.gss.events.CaptureModeScreenshotRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.QkoCreatedEvent
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawable
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.TelestrationColor
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import java.io.InputStream
import java.util.UUID
import javax.inject.Inject
import kotlin.collections.ArrayDeque

/**
 * Injected with the picture worker and local file cache, which only the quick knowledge overlay
 * import uses. The context formats notification strings and is passed to the image and file
 * helpers during that import.
 */
class InCallViewModel @Inject constructor(
    private val context: Context,
    @SdkScope private val pictureWorker: PictureWorker,
    @SdkScope private val localFileCache: LocalFileCache,
) : ViewModel() {

    /**
     * Sets which annotation mode the secondary bar shows as selected. It switches to EDIT_QKO when
     * this user creates or imports a QKO, and resetOptionSelectedTool sets it back to
     * TELESTRATION_TOOL once no local QKO remains.
     */
    var optionSelectedMenu: MenuSelectedOption = MenuSelectedOption.TELESTRATION_TOOL

    /**
     * Read from HLGssVideoManager on each access and not cached here. callQualityObserver is
     * attached to, and later removed from, whatever instance this getter returns.
     */
    val callQuality: LiveData<HLCallQuality>
        get() = HLGssVideoManager.callQuality

    val gssResourceTransmissionState: LiveData<GssResourceTransmissionState>
        get() = HLGssVideoManager.getGssResourceTransmissionState()

    val docSharingMode: LiveData<DocSharingMode>
        get() = HLGssVideoManager.getDocSharingMode()

    val docSharingResource: LiveData<Bitmap?>
        get() = HLGssVideoManager.getDocSharingResource()

    val shouldShowCancelButton: LiveData<Boolean>
        get() = HLGssVideoManager.shouldShowCancelButton()

    val localRoleType: LiveData<RoleType>
        get() = HLGssVideoManager.localRoleType

    /**
     * Holds the last page number uploaded for each document Uri, which documentUploadPage checks
     * so it does not resend the same page. Entries stay for the life of the view model.
     */
    private val lastSentPageForDocument = hashMapOf<Uri, Int>()

    /**
     * These internal counts are fed by flows collected in the first init block through postValue,
     * so they can be written from any thread.
     */
    internal val _unseenChatCount = MutableLiveData<Int>(0)
    val unseenChatCount: LiveData<Int> = _unseenChatCount

    internal val _unseenAiChatCount = MutableLiveData<Int>(0)
    val unseenAiChatCount: LiveData<Int> = _unseenAiChatCount

    internal val _aiChatEnabled = MutableLiveData(false)
    val aiChatEnabled: LiveData<Boolean> = _aiChatEnabled

    /**
     * Changed only by moveRecordingButtonPosition and resetRecordingButtonPosition.
     */
    private val _shouldMoveRecordButton = MutableLiveData(false)
    val shouldMoveRecordButton: MutableLiveData<Boolean> = _shouldMoveRecordButton

    var lastPhotoMode: PhotoMode = PhotoMode.PHOTO_MODE_OFF

    /**
     * callQualityObserver raises this only when the server switched the call to AUDIO_PLUS and the
     * local participant is co-host. disabledUnstableNetworkDialog clears it.
     */
    private val _shouldShowAudioPlusDialog = MutableLiveData(false)
    val shouldShowAudioPlusDialog: LiveData<Boolean> = _shouldShowAudioPlusDialog

    /**
     * Holds the participant id last announced by showSharingVideoNotification. It starts empty, so
     * the first single camera sharer that onCameraOnOffEvent sees is announced.
     */
    private var oldFeedSharingParticipantId = ""

    /**
     * documentUploadPage keys its duplicate check on this value, so it has to name the current
     * document before pages are uploaded.
     */
    var pdfUri: Uri = Uri.EMPTY
    var pdfPassword: String = ""

    /**
     * onKnowledgeSelected sets this one-shot request. The screen clears it through
     * onSharingDocumentConsumed; otherwise LiveData would hand the same Uri to the next observer
     * that subscribes.
     */
    private val _shareKnowledgeDocument = MutableLiveData<Uri?>()
    val shareKnowledgeDocument: LiveData<Uri?> = _shareKnowledgeDocument

    /**
     * Works the same way as the document request above; onSharingPhotoConsumed clears it.
     */
    private val _shareKnowledgePhoto = MutableLiveData<Uri?>()
    val shareKnowledgePhoto: LiveData<Uri?> = _shareKnowledgePhoto

    internal val _networkBarsNumber = MutableLiveData(5)
    val networkBarsNumber: LiveData<Int> = _networkBarsNumber

    private val _showBluetoothSwitchError = MutableLiveData(false)
    val showBluetoothSwitchError: LiveData<Boolean> = _showBluetoothSwitchError

    /**
     * Holds a string resource id for a pending toast, or null when none is pending.
     * onToastMessageShown resets it to null.
     */
    private val _showToastMessage = MutableLiveData<Int?>(null)
    val showToastMessage: LiveData<Int?> = _showToastMessage

    /**
     * Set on every participant count change: true when exactly one participant is present, false
     * otherwise. onWaitingAloneDialogDismissed sets it to false again.
     */
    private val _showWaitingAloneDialog = MutableLiveData<Boolean>()
    val showWaitingAloneDialog: LiveData<Boolean>
        get() = _showWaitingAloneDialog

    /**
     * Each tick recomputes the bar count from the stream service's bandwidth. It reads 5 until the first
     * tick.
     */
    private val tickHandler = TickHandler(viewModelScope)
    /**
     * The remaining time for the timeout warning comes straight from the manager; extendSession is
     * the action that goes with it.
     */
    val showTimeoutWarningDialog: LiveData<Int?>
        get() = HLGssVideoManager.getWarningTimeRemaining()

    /**
     * Both flags start as granted and change only through micOrCamPermissionsChanged.
     */
    var camPermissionsGranted = true
        private set
    var micPermissionsGranted = true
        private set

    /**
     * Runs on every emission of the local role. When onMergeConfirmed had to request the HELPER
     * role first, the merge is completed here once HELPER is observed: the camera is asked to turn
     * on, the merge is confirmed, and the flag is cleared so this happens once. This step sits
     * inside the null check on the on-screen state.
     */
    private val localRoleTypeObserver = Observer<RoleType> { newRoleType ->
        _onScreenUiState.value?.let {
            _onScreenUiState.value = it.copy(
                shouldShowRequestVideoButton = shouldShowShareMyCameraButton(),
            )

            if (newRoleType == RoleType.HELPER && postponedMergingForHelper) {
                HLGssVideoManager.userWantsCameraOn()
                HLGssVideoManager.cameraStateMachine.onMergeConfirmed()
                postponedMergingForHelper = false
            }
        }

        // oldRoleType starts as FACE_TO_FACE, so a first emission of FACE_TO_FACE leaves the zoom
        // alone. A real change, for example FACE_TO_FACE to HELPER, resets it.
        if (oldRoleType != newRoleType) {
            oldRoleType = newRoleType
            resetCameraZoom()
        }

        updatePrimaryActionBar()
        updateSecondaryActionBar()
        updateScreenButtons()
        updateAudioPlusSourceSelectionUiState()
    }

    /**
     * Recomputes the call quality button, which hides during photo mode, doc sharing or freeze,
     * and the audio plus source selection.
     */
    private val isContentBeingSharedObserver = Observer<Boolean> {
        _onScreenUiState.value?.let {
            _onScreenUiState.value = it.copy(
                shouldShowCallQualityButton = shouldShowOnScreenCallQualityButton(),
            )
        }

        updateAudioPlusSourceSelectionUiState()
    }

    /**
     * Remote page changes refresh only the viewer's page label. The presenter's own label is
     * updated through updateDocSharingPageNumber, so emissions seen by the presenter are ignored
     * here. A null mode falls back to DOC_SHARING_OFF, which makes the label null.
     */
    private val docSharingPageCountObserver = Observer<Int> { currentPage ->
        val docSharingMode =
            HLGssVideoManager.getDocSharingMode().value ?: DocSharingMode.DOC_SHARING_OFF
        val isCurrentUserDocSharingPresenter = HLGssVideoManager.isCurrentUserDocSharingPresenter()
        if (!isCurrentUserDocSharingPresenter) {
            updateDocSharingControls(
                mode = docSharingMode,
                currentPage = currentPage,
                totalPage = HLGssVideoManager.getDocSharingTotalPages(),
                isPresenter = isCurrentUserDocSharingPresenter,
            )
        }
    }

    private val callQualityObserver = Observer<HLCallQuality> {
        when (it.status) {
            // While quality is still unknown, a permanent checking notice stays up until a later
            // status sets the CALL_QUALITY_KNOWN kill event.
            HLCallQuality.Status.UNKNOWN -> {
                val notificationEvent = NotificationEvent(
                    R.string.CHECKING_NETWORK_QUALITY,
                    colorType = NotificationColorType.INFO,
                    dismissType = NotificationDismissType.PERMANENT,
                    killEvent = NotificationKillEvent.CALL_QUALITY_KNOWN
                )

                addNotificationEvent(notificationEvent)
            }

            HLCallQuality.Status.AUDIO_PLUS -> {
                _notificationKillEventLiveData.value = NotificationKillEvent.CALL_QUALITY_KNOWN
                // An empty updatedBy marks a change made by the server, not by a participant. In
                // that case the change is sent to analytics, an unstable network notice is queued,
                // and co-hosts also get the audio plus dialog. A switch made by a participant only
                // queues the audio only notice. Both notices last until EXITED_AUDIO_PLUS_MODE.
                if (it.updatedBy.isEmpty()) {
                    EventBus.getDefault().post(
                        AnalyticsEvent("call_quality_by_server_audio_plus", "server")
                    )
                    val notificationEvent = NotificationEvent(
                        R.string.unstable_network_audio_only,
                        colorType = NotificationColorType.INFO,
                        dismissType = NotificationDismissType.PERMANENT,
                        killEvent = NotificationKillEvent.EXITED_AUDIO_PLUS_MODE
                    )
                    addNotificationEvent(notificationEvent)
                    if (HLGssVideoManager.localParticipant.isCoHost) {
                        _shouldShowAudioPlusDialog.value = true
                    }
                } else {
                    val notificationEvent = NotificationEvent(
                        R.string.AUDIO_ONLY,
                        colorType = NotificationColorType.INFO,
                        dismissType = NotificationDismissType.PERMANENT,
                        killEvent = NotificationKillEvent.EXITED_AUDIO_PLUS_MODE
                    )
                    addNotificationEvent(notificationEvent)
                }
            }

            // R480P and R720P count as video. Both kill events may be set one after the other.
            // LiveData delivers each setValue to active observers at once, but an inactive
            // observer sees only the last one. EXITED_AUDIO_PLUS_MODE is sent only when leaving
            // AUDIO_PLUS, for example AUDIO_PLUS followed by R720P.
            HLCallQuality.Status.R480P, HLCallQuality.Status.R720P -> {
                if (it.updatedBy.isEmpty()) {
                    EventBus.getDefault().post(
                        AnalyticsEvent("call_quality_by_server_video", "server")
                    )
                }

                _notificationKillEventLiveData.value = NotificationKillEvent.CALL_QUALITY_KNOWN
                if (oldCallQuality == HLCallQuality.Status.AUDIO_PLUS) {
                    _notificationKillEventLiveData.value =
                        NotificationKillEvent.EXITED_AUDIO_PLUS_MODE
                }
            }

            else -> {} // do nothing
        }
        // Updated after the when block so that the video branch compares against the previous
        // status rather than the new one.
        oldCallQuality = it.status

        // The call quality, return and share camera buttons all read the call quality, so they are
        // refreshed for every status.
        _onScreenUiState.value?.also { uiState ->
            _onScreenUiState.value = uiState.copy(
                shouldShowCallQualityButton = shouldShowOnScreenCallQualityButton(),
                shouldShowReturnButton = shouldShowReturnButtonOnGHoP(),
                shouldShowRequestVideoButton = shouldShowShareMyCameraButton(),
            )
        }

        updateAudioPlusSourceSelectionUiState()
        updateSecondaryActionBar()
    }

    /**
     * Task field changes decide the back-to-live button; shouldShowBackToLiveVideoButton lists the
     * field types that show it.
     */
    private val taskFieldTypeObserver = Observer<TaskFieldType> {
        updateScreenButtons()
        updateSecondaryActionBar()
        updateBackToLiveVideoButtonState(it)
    }

    private val screenShareStateObserver = Observer<ScreenSharing> {
        // isSelfScreenSharing changes only when the local participant is the presenter, so another
        // participant's share leaves it untouched.
        if (HLGssVideoManager.localParticipant.participantId == it.presenter) {
            _isSelfScreenSharing.value = it.isScreenSharing
        }
        showScreenSharingNotification(it)
        // Starting a screen share while the merge button is on turns the merge off.
        if (it.isScreenSharing && primaryActionBarUiState.value?.mergeButtonUiState?.isOn == true) {
            HLGssVideoManager.cameraStateMachine.onMergeTurnedOff()
        }
    }

    private val _isSelfScreenSharing = MutableLiveData(false)
    val isSelfScreenSharing: LiveData<Boolean> = _isSelfScreenSharing

    /**
     * Holds the notification being shown, or null when the slot is free. Events wait in
     * notificationQueue and are released one at a time: addNotificationEvent shows an event at
     * once only if the slot is free, and onNotificationShown frees the slot and pulls the next
     * event.
     */
    private val _notificationEventLiveData = MutableLiveData<NotificationEvent?>(null)
    val notificationEventLiveData: MutableLiveData<NotificationEvent?> = _notificationEventLiveData
    private val notificationQueue = ArrayDeque<NotificationEvent>()

    /**
     * One-shot signal telling the screen to dismiss notifications that carry the same kill event.
     * onNotificationKillEventHandled resets it.
     */
    private val _notificationKillEventLiveData =
        MutableLiveData<NotificationKillEvent?>(null)
    val notificationKillEventLiveData: MutableLiveData<NotificationKillEvent?> =
        _notificationKillEventLiveData
    /**
     * Previous call quality status; starts as UNKNOWN.
     */
    private var oldCallQuality = HLCallQuality.Status.UNKNOWN

    /**
     * Starts with every button hidden and the doc sharing controls blank. Every later change
     * copies this value, so fields a handler does not touch keep their last value.
     */
    private val _onScreenUiState = MutableLiveData(
        InCallOnScreenUiState(
            shouldShowCallQualityButton = false,
            shouldShowReturnButton = false,
            showTelestrationMenu = false,
            shouldShowRequestVideoButton = false,
            shouldShowBackToLiveVideoButton = false,
            docSharingControls = DocSharingControls(
                shouldShowDocSharingPanel = false,
                shouldShowNavigationBackButton = false,
                shouldShowMarkupButton = false,
                docSharingMarkupModeText = null,
                shouldShowPdfIcon = false,
            ),
            recordingButtonUiState = RecordingButtonUiState(
                shouldShow = false,
                isOn = false,
                isEnabled = false,
            ),
        )
    )
    val onScreenUiState: LiveData<InCallOnScreenUiState> = _onScreenUiState

    /**
     * The bar and selection states stay blank until their first rebuild, after which each rebuild
     * replaces the whole state.
     */
    private val _audioPlusSourceSelectionUiState = MutableLiveData(
        AudioPlusSourceSelectionStateProcessor.Factory.blankState()
    )
    private val _primaryActionBarUiState = MutableLiveData(
        PrimaryBarStateProcessor.Factory.blankState()
    )
    val primaryActionBarUiState: LiveData<PrimaryBarStateProcessor.PrimaryActionBarUiState> =
        _primaryActionBarUiState
    private val _secondaryActionBarUiState = MutableLiveData(
        SecondaryBarStateProcessor.Factory.blankState()
    )
    val secondaryActionBarUiState: LiveData<SecondaryBarStateProcessor.SecondaryActionBarUiState> =
        _secondaryActionBarUiState
    private val _screenButtonsUiState = MutableLiveData(
        OnScreenStateProcessor.OnScreenUiState()
    )
    val screenButtonsUiState: LiveData<OnScreenStateProcessor.OnScreenUiState> = _screenButtonsUiState
    /**
     * onMergeConfirmed sets this when the local user is not yet HELPER. localRoleTypeObserver
     * consumes it once the role change arrives.
     */
    private var postponedMergingForHelper = false

    private var oldRoleType = RoleType.FACE_TO_FACE

    val audioPlusSourceSelectionUiState:
        LiveData<AudioPlusSourceSelectionStateProcessor.AudioPlusSourceSelectionUiState> =
        _audioPlusSourceSelectionUiState

    /**
     * The camera state machine owns the merge dialog's visibility; this view model only exposes
     * it.
     */
    val shouldShowMergerDialogLiveData = HLGssVideoManager.cameraStateMachine.mergeDialogIsDisplayed

    /**
     * Holds the uid of a QKO that finished initializing, posted from the IO dispatcher.
     * onQkoAddedConsumed clears it.
     */
    internal val _qkoAddedUid = MutableLiveData<String?>()
    val qkoAddedUid: LiveData<String?> = _qkoAddedUid

    /**
     * onPhotoTransformationMatrixChanged raises this with postValue, which works from any thread.
     * onPhotoTransformationMatrixUpdateConsumed lowers it.
     */
    private val _photoMatrixUpdated = MutableLiveData(false)
    val photoMatrixUpdated: LiveData<Boolean> = _photoMatrixUpdated

    private val _renderablesUpdated = MutableLiveData(false)
    val renderablesUpdated: LiveData<Boolean> = _renderablesUpdated

    val callCaptions: LiveData<List<LiveCaption>> =
        HLGssVideoManager.liveCaptionsStateManager.callCaptions

    /**
     * The flow collections here run in viewModelScope, so they stop when the view model is cleared
     * and need no removal in onCleared.
     */
    init {
        registerEventBus()

        viewModelScope.launch {
            tickHandler.tickFlow.collect(NetworkBarsCollector(this@InCallViewModel))
        }

        viewModelScope.launch {
            HLGssVideoManager.getPublicChatUnseenMessageCount().collect { count ->
                _unseenChatCount.postValue(count)
            }
        }

        viewModelScope.launch {
            HLGssVideoManager.getAiChatUnseenMessageCount().collect { count ->
                _unseenAiChatCount.postValue(count)
            }
        }

        viewModelScope.launch {
            HLGssVideoManager.aiChatEnabled.collect { enabled ->
                _aiChatEnabled.postValue(enabled)
            }
        }
    }

    /**
     * Rebuilds every doc sharing control from the new mode and from whether the local user is
     * presenting. It reuses the page numbers already stored, because a mode change carries none.
     * For example, a presenter entering NAVIGATION_MODE gets the markup button and PDF icon but no
     * navigation back button.
     */
    private val docSharingModeObserver = Observer<DocSharingMode> {
        val isPresenter = HLGssVideoManager.isCurrentUserDocSharingPresenter()
        with(_onScreenUiState) {
            value?.also { state ->
                value = state.copy(
                    shouldShowReturnButton = shouldShowReturnButtonOnGHoP(),
                    docSharingControls = state.docSharingControls.copy(
                        shouldShowDocSharingPanel = isDocSharing,
                        shouldShowNavigationBackButton = shouldShowNavigationReturnButton(
                            it,
                            isPresenter
                        ),
                        shouldShowMarkupButton = shouldShowMarkupButton(it, isPresenter),
                        docSharingMarkupModeText = getDocSharingText(
                            it,
                            isPresenter,
                            state.docSharingControls.currentPage,
                            state.docSharingControls.totalPage
                        ),
                        shouldShowPdfIcon = shouldShowPdfView(it, isPresenter),
                    ),
                )
            }
        }

        // The condition is checked again after five seconds. If navigation mode ends or the user
        // stops presenting in that time, the prompt is never queued.
        if (it == DocSharingMode.NAVIGATION_MODE) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (docSharingMode.value == DocSharingMode.NAVIGATION_MODE
                    && HLGssVideoManager.isCurrentUserDocSharingPresenter()
                ) {
                    val notificationEvent = NotificationEvent(
                        R.string.SHARE_BUTTON_TO_SHARE_DOCUMENT,
                        colorType = NotificationColorType.PROMPT,
                    )
                    addNotificationEvent(notificationEvent)
                }
            }, 5000L)
        }
    }

    /**
     * The return button is recomputed for every photo mode, since it depends on photo mode; only
     * FREEZE and GHOP queue notifications.
     */
    private val photoModeObserver = Observer<PhotoMode> {
        with(_onScreenUiState) {
            value?.also { state ->
                value = state.copy(
                    shouldShowReturnButton = shouldShowReturnButtonOnGHoP(),
                )
            }
        }

        when (it) {
            PhotoMode.PHOTO_MODE_FREEZE -> {
                val notificationEvent = NotificationEvent(
                    R.string.imageFrozenHeader,
                    NotificationColorType.INFO
                )
                addNotificationEvent(notificationEvent)
            }

            PhotoMode.PHOTO_MODE_GHOP -> {
                val notificationEvent = NotificationEvent(
                    R.string.YOU_CAN_DRAW_PHOTO_MODE,
                    colorType = NotificationColorType.PROMPT
                )
                addNotificationEvent(notificationEvent)

                // In GHOP, when the shared image and this device's view window differ in
                // orientation, a rotate hint is queued after the drawing prompt. A view window
                // wider than tall asks for portrait, otherwise landscape. With no bitmap there is
                // no hint.
                val bitmap = getGiveHelpBitmap()
                if (bitmap != null) {
                    val resourceAspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                    if (shouldRotateDevice(resourceAspectRatio)) {
                        val textId = if (HLGssVideoManager.localParticipant.getViewWindow()[0] >
                            HLGssVideoManager.localParticipant.getViewWindow()[1]
                        ) {
                            R.string.rotate_device_to_portrait_message
                        } else {
                            R.string.rotate_device_to_landscape_message
                        }
                        val rotateDeviceEvent = NotificationEvent(
                            textId,
                            colorType = NotificationColorType.INFO
                        )
                        addNotificationEvent(rotateDeviceEvent)
                    }
                }
            }

            else -> {}
        }

        updateScreenButtons()
        updateAudioPlusSourceSelectionUiState()
    }

    /**
     * Mic control visibility only affects the primary bar, while the mute state also feeds the
     * secondary bar and the screen buttons.
     */
    private val shouldShowMicControl =
        Observer<Boolean> { updatePrimaryActionBar() }
    private val isMicMutedObserver = Observer<Boolean> {
        updatePrimaryActionBar()
        updateSecondaryActionBar()
        updateScreenButtons()
    }
    private val isCameraOnObserver = Observer<Boolean> {
        updatePrimaryActionBar()
        updateScreenButtons()
    }

    /**
     * A null count, or any count other than one, hides the waiting alone dialog.
     */
    private val participantCountObserver = Observer<Int?> {
        _showWaitingAloneDialog.value = it == 1
    }

    /**
     * This block must stay below every observer property it registers. Initializers run from top
     * to bottom, so moving it above one of them would register a field that is not yet
     * initialized. Each observeForever here has a matching removeObserver in onCleared.
     */
    init {
        docSharingMode.observeForever(docSharingModeObserver)
        photoMode.observeForever(photoModeObserver)
        callQuality.observeForever(callQualityObserver)
        localRoleType.observeForever(localRoleTypeObserver)
        HLGssVideoManager.isContentBeingShared
            .observeForever(isContentBeingSharedObserver)
        HLGssVideoManager.shouldShowMicControls.observeForever(shouldShowMicControl)
        HLGssVideoManager.isMicMuted.observeForever(isMicMutedObserver)
        HLGssVideoManager.getIsCameraOn().observeForever(isCameraOnObserver)
        HLGssVideoManager.getDocSharingCurrentPageNumber().observeForever(docSharingPageCountObserver)
        HLGssVideoManager.taskFieldTypeLiveData.observeForever(taskFieldTypeObserver)
        HLGssVideoManager.screenSharingState.observeForever(screenShareStateObserver)
        HLGssVideoManager.getParticipantCount().observeForever(participantCountObserver)
        viewModelScope.launch {
            HLGssVideoManager.zoomingStateManager.zoomingState.collect {
                updateScreenButtons()
            }
        }

        viewModelScope.launch {
            HLGssVideoManager.liveCaptionsStateManager.shouldSubscribeToLiveCaptions.collect { ok: Boolean ->
                if (ok) {
                    HLGssVideoManager.enableLiveCaptions()
                }
            }
        }

        viewModelScope.launch {
            HLGssVideoManager.liveCaptionsStateManager.shouldSubscribeToLiveCaptions.collect(LiveCaptionsCollector(this@InCallViewModel))
        }

        viewModelScope.launch {
            // The primary bar reads whether the video stream service is connected, so it is
            // rebuilt whenever the session readiness flow emits.
            HLGssVideoManager.videoSessionReady.collect {
                updatePrimaryActionBar()
            }
        }
    }

    fun disabledUnstableNetworkDialog() {
        // Only lowers the flag; callQualityObserver is the only place that raises it.
        _shouldShowAudioPlusDialog.value = false
    }

    /**
     * Patches only the annotation, QKO and edit QKO buttons and the tool in the current secondary
     * bar state, without a full rebuild, so other fields keep their values. Does nothing while
     * that state is null.
     */
    fun updateTelestrationMenu() {
        _secondaryActionBarUiState.value?.let { state ->
            _secondaryActionBarUiState.value = state.copy(
                annotationButtonUiState = state.annotationButtonUiState.copy(
                    isOn = optionSelectedMenu == MenuSelectedOption.TELESTRATION_TOOL
                ),
                qKOButtonUiState = state.qKOButtonUiState.copy(isShown = isQKOEnabled()),
                editQKOButtonUiState = state.editQKOButtonUiState.copy(
                    isOn = optionSelectedMenu == MenuSelectedOption.EDIT_QKO
                ),
                annotationTool = getTelestrationTool(),
            )
        }
    }

    /**
     * Rebuilds the whole primary bar from the manager's session, local participant, and camera and
     * mic state machines. videoSessionReady is false both when there is no video stream service
     * and when it is not connected.
     */
    internal fun updatePrimaryActionBar() {
        _primaryActionBarUiState.value = PrimaryBarStateProcessor.Factory.processState(
            HLGssVideoManager.gssSessionState,
            HLGssVideoManager.localParticipant,
            HLGssVideoManager.cameraStateMachine,
            HLGssVideoManager.micStateMachine,
            null,
            videoSessionReady = HLGssVideoManager.videoStreamService?.isConnected == true,
        )
    }

    /**
     * Rebuilds the whole secondary bar. The last argument is true only when a gesture router is
     * set and has telestration enabled, and the doc sharing mode is known and not NAVIGATION_MODE.
     * With no router, the tool and color fall back to PEN and RED.
     */
    private fun updateSecondaryActionBar() {
        _secondaryActionBarUiState.value = SecondaryBarStateProcessor.Factory.processState(
            HLGssVideoManager.gssSessionState,
            HLGssVideoManager.localParticipant,
            getTelestrationTool(),
            getTelestrationColor(),
            null,
            isQKOEnabled(),
            hasLocalQKO = hasLocalQKO(),
            optionSelectedMenu,
            gestureRouter?.isTelestrationEnabled == true && docSharingMode.value != null
                    && docSharingMode.value != DocSharingMode.NAVIGATION_MODE,
        )
    }

    /**
     * True when any QKO overlay image is owned by the local participant id. TextUtils.equals
     * treats two nulls as equal.
     */
    private fun hasLocalQKO(): Boolean {
        return TelestrationManager.getInstance().telestrationModelQKO.overlayImages
            .any { TextUtils.equals(it.owner, HLGssVideoManager.localParticipant.participantId) }
    }

    private fun registerEventBus() {
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Set by setGestureRouter. While it is null, telestration can be neither enabled nor disabled,
     * and the tool and color getters return their defaults.
     */
    private var gestureRouter: GestureRouter? = null

    @Subscribe
    fun handleFeaturesUpdatedEvent(event: FeaturesUpdatedEvent) {
        // Any change set that includes RECORDING refreshes the recording button and also asks for
        // the enabled or turned off notice.
        if (event.changedFeatures.contains(Feature.RECORDING)) {
            setRecordingButtonStatus(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraOnOffEvent(event: CameraOnOffEvent) {
        // Local camera changes rebuild the primary bar. Outside face to face mode, while the task
        // field is live, a notice names the participant sharing live video when exactly one camera
        // is on and that participant was not the last one announced. With zero cameras or several,
        // feedSharerId is null and nothing is shown.
        if (event.isLocal) updatePrimaryActionBar()

        val feedSharerId = getParticipantSharingLiveFeed()
        if (localRoleType.value != RoleType.FACE_TO_FACE
            && HLGssVideoManager.taskFieldTypeLiveData.value == TaskFieldType.LIVE
            && oldFeedSharingParticipantId != feedSharerId?.participantId
        ) {
            showSharingVideoNotification(feedSharerId)
        }
    }

    @Subscribe
    fun onCaptureModeScreenshotRequested(event: CaptureModeScreenshotRequestedEvent) {
        // Only requests from participants present in the session state produce a notice; an
        // unknown requestor id is ignored. The default thread mode runs this on the posting
        // thread, and the notification queue ends in setValue, which LiveData allows only on the
        // main thread.
        val requestor = HLGssVideoManager.gssSessionState.stateParticipants.get(event.requestorId)
        if (requestor != null) {
            val text = context.resources.getString(
                R.string.screenshot_requested,
                requestor.name,
            )

            val notificationEvent = NotificationEvent(
                0,
                text = text,
                colorType = NotificationColorType.INFO,
            )

            addNotificationEvent(notificationEvent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTelestrationCreatedEvent(event: TelestrationCreatedEvent) {
        updateSecondaryActionBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQkoCreatedEvent(event: QkoCreatedEvent) {
        // Only QKOs created by this user switch the menu to EDIT_QKO.
        if (event.isOwnedByUs) {
            optionSelectedMenu = MenuSelectedOption.EDIT_QKO
            updateSecondaryActionBar()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAllTelestrationCleared(event: TelestrationClearedEvent) {
        // After everything is cleared, EDIT_QKO stays selected only if a local QKO still exists;
        // see resetOptionSelectedTool.
        resetOptionSelectedTool()
        updateSecondaryActionBar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTelestrationDeletedEvent(event: TelestrationDeletedEvent) {
        // The deleted drawing may have been the last local QKO, in which case the menu leaves
        // EDIT_QKO.
        validateMenuToolState()
        updateSecondaryActionBar()
    }

    private fun validateMenuToolState() {
        if (optionSelectedMenu == MenuSelectedOption.EDIT_QKO && !hasLocalQKO()) {
            resetOptionSelectedTool()
        }
    }

    /**
     * False while the doc sharing mode has no value yet, and in NAVIGATION_MODE.
     */
    private fun currentModeSupportsTelestration() =
        docSharingMode.value != null && docSharingMode.value != DocSharingMode.NAVIGATION_MODE

    /**
     * Keeps EDIT_QKO only while a local QKO exists; otherwise selects TELESTRATION_TOOL.
     * Telestration is re-enabled only when a router exists, reports it off, and the mode supports
     * it. A null router makes the comparison false, so the call is skipped.
     */
    private fun resetOptionSelectedTool() {
        if (optionSelectedMenu != MenuSelectedOption.EDIT_QKO || !hasLocalQKO()) {
            optionSelectedMenu = MenuSelectedOption.TELESTRATION_TOOL
        }

        if ((gestureRouter?.isTelestrationEnabled == false) && currentModeSupportsTelestration()) {
            gestureRouter?.enableTelestration()
        }
    }

    @Subscribe
    fun onPhotoTransformationMatrixChanged(event: PhotoTransformationMatrixChangedEvent) {
        // postValue lets this event arrive on any thread.
        _photoMatrixUpdated.postValue(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onParticipantUpdated(event: ParticipantUpdatedEvent?) {
        // The call quality, return and share camera buttons read the local participant and call
        // state, so all three are refreshed along with both bars.
        _onScreenUiState.value?.also { state ->
            _onScreenUiState.value = state.copy(
                shouldShowCallQualityButton = shouldShowOnScreenCallQualityButton(),
                shouldShowReturnButton = shouldShowReturnButtonOnGHoP(),
                shouldShowRequestVideoButton = shouldShowShareMyCameraButton(),
            )
        }

        updateSecondaryActionBar()
        updatePrimaryActionBar()
    }

    @Subscribe
    fun onKnowledgeSelected(event: KnowledgeShareEvent) {
        // PDF and image selections become one-shot share requests for the screen; any other
        // knowledge type is ignored.
        when (event.knowledgeType) {
            KnowledgeType.PDF -> {
                _shareKnowledgeDocument.value = event.localUri
            }

            KnowledgeType.IMAGE -> {
                _shareKnowledgePhoto.value = event.localUri
            }

            else -> {}
        }
    }

    @Subscribe
    fun handleBluetoothSwitchError(event: BluetoothSwitchError) {
        _showBluetoothSwitchError.value = true
    }

    @Subscribe
    fun onQuickKnowledgeOverlaySelected(event: QuickKnowledgeSelectedEvent) {
        Timber.d("onQuickKnowledgeOverlaySelected: %s", event.localUri)
        // Imports the chosen image as a QKO. It resolves the mime type, opens a resized stream (or
        // renders an SVG), and saves the data in the local file cache under the source file name,
        // or a random UUID when that name is empty. It then decodes the file, creates the sticker,
        // uploads it and waits for it to initialize. Any failed step shows the image not found
        // toast and stops.
        viewModelScope.launch {
            val inputStream: InputStream?
            var mimeType = ExtensionUtils.getImageMimeType(context, event.localUri)
            if (!ExtensionConstants.isImageSVGMimeType(mimeType)) {
                if (mimeType == null) {
                    _showToastMessage.value = R.string.image_not_found
                    return@launch
                }
                inputStream =
                    pictureWorker.getInputStreamFromUriTryResize(event.localUri, mimeType!!)
            } else {
                // SVGs are converted to a bitmap, so the stored and uploaded resource is a PNG
                mimeType = "image/png"
                inputStream = pictureWorker.convertSVGToBitmapAndGetInputStream(event.localUri)
            }
            if (inputStream == null) {
                _showToastMessage.value = R.string.image_not_found
                return@launch
            }
            var fileName = ResourceManager.getNameFromUri(context, event.localUri)
            if (fileName.isEmpty()) {
                fileName = UUID.randomUUID().toString()
            }
            val localUri = localFileCache.save(inputStream, fileName)
            if (localUri == null) {
                _showToastMessage.value = R.string.image_not_found
                return@launch
            }
            val bitmap = PictureManager.getInstance().getBitmapFromUri(context, localUri)
            if (bitmap == null) {
                _showToastMessage.value = R.string.image_not_found
                return@launch
            }
            val quickKnowledgeSticker = TelestrationManager.getInstance()
                .telestrationModelQKO.setupQuickKnowledgeSticker(localUri, mimeType!!)
            uploadResourceForQKO(
                quickKnowledgeSticker.uid,
                quickKnowledgeSticker.pose,
                bitmap,
                mimeType!!,
            )
            // The wait is launched in viewModelScope, not as a child of this job, so the outer job
            // and its completion handler finish right after the upload call rather than after the
            // wait of up to three seconds.
            viewModelScope.launch {
                notifyOnQkoInitialized(quickKnowledgeSticker)
            }
        }.invokeOnCompletion {
            configureSelectQKO()
            updateSecondaryActionBar()
        }
    }

    /**
     * Reports the uid of an existing QKO once it is initialized. An unknown uid is logged and
     * ignored.
     */
    fun obtainQkoPosition(uid: String) {
        val qko = TelestrationManager.getInstance()
            .telestrationModelQKO.getTelestrationById(uid)
        if (qko == null) {
            Timber.e("obtainQkoPosition: Failed to get QKO %s", uid)
            return
        }
        viewModelScope.launch {
            notifyOnQkoInitialized(qko)
        }
    }

    /**
     * Checks up to QKO_ADDED_MAX_ATTEMPTS times, QKO_ADDED_CHECK_PERIOD apart, which is 10 checks
     * 300 ms apart, about 3 s in all. If the sticker never initializes, nothing is posted and
     * qkoAddedUid keeps its old value. postValue is needed because this runs on the IO dispatcher.
     */
    private suspend fun notifyOnQkoInitialized(sticker: TelestrationDrawable) {
        withContext(Dispatchers.IO) {
            // Poll until the QKO is initialized, then report its uid
            for (attempt in 0 until QKO_ADDED_MAX_ATTEMPTS) {
                if (sticker.isInitialized) {
                    _qkoAddedUid.postValue(sticker.uid)
                    return@withContext
                }
                delay(QKO_ADDED_CHECK_PERIOD)
            }
        }
    }

    /**
     * Switches to EDIT_QKO and turns telestration off on the router, if one is set. Callers
     * rebuild the secondary bar themselves.
     */
    fun configureSelectQKO() {
        optionSelectedMenu = MenuSelectedOption.EDIT_QKO
        gestureRouter?.let {
            it.disableTelestration()
        }
    }

    /**
     * The secondary bar reads the tool, color and telestration state from the router, so it is
     * rebuilt as soon as one is attached.
     */
    fun setGestureRouter(gestureRouter: GestureRouter) {
        this.gestureRouter = gestureRouter
        updateSecondaryActionBar()
    }

    /**
     * The screen button processor receives its own previous output along with the current zoom
     * state, so whatever it keeps between calls carries over.
     */
    internal fun updateScreenButtons() {
        _screenButtonsUiState.value = OnScreenStateProcessor.processState(
            gssSessionState = HLGssVideoManager.gssSessionState,
            localParticipant = HLGssVideoManager.localParticipant,
            cameraStateMachine = HLGssVideoManager.cameraStateMachine,
            previousState = _screenButtonsUiState.value,
            zoomingState = HLGssVideoManager.zoomingStateManager.zoomingState.value
        )
    }

    /**
     * QKO needs session schema 11 or later, AR telestration off, a call delegate that allows quick
     * knowledge sharing (a missing delegate counts as not allowed), and no navigation mode. For
     * example, schema 10 hides the QKO button whatever else holds.
     */
    private fun isQKOEnabled(): Boolean {
        return (HLGssVideoManager.schema >= MIN_SCHEMA_VERSION_FOR_QUICK_KNOWLEDGE_ENABLED
                && !HLGssVideoManager.isArTelestrationEnabled
                && HLGssVideoManager.hlCallDelegate?.isShareQuickKnowledgeEnabled == true
                && !inNavigationMode()
                )
    }

    private fun shouldShowReturnButtonOnGHoP(): Boolean {
        // A missing call quality is treated as AUDIO_PLUS. The button shows only in AUDIO_PLUS
        // while photo mode or doc sharing is active. For example, AUDIO_PLUS with a shared
        // document gives true, while R720P with the same document gives false.
        val status = callQuality.value?.status ?: HLCallQuality.Status.AUDIO_PLUS
        return status == HLCallQuality.Status.AUDIO_PLUS && (isPhotoMode || isDocSharing)
    }

    /**
     * These rules apply only to the presenter. The navigation back button belongs to MARKUP_MODE,
     * while the markup button and PDF icon belong to NAVIGATION_MODE, so a presenter never sees
     * both groups at once.
     */
    private fun shouldShowNavigationReturnButton(
        mode: DocSharingMode,
        isCurrentUserPresenter: Boolean
    ): Boolean {
        return mode == DocSharingMode.MARKUP_MODE && isCurrentUserPresenter
    }

    private fun shouldShowMarkupButton(mode: DocSharingMode, isCurrentUserPresenter: Boolean): Boolean {
        return mode == DocSharingMode.NAVIGATION_MODE && isCurrentUserPresenter
    }

    private fun shouldShowPdfView(mode: DocSharingMode, isCurrentUserPresenter: Boolean): Boolean {
        return isCurrentUserPresenter && mode == DocSharingMode.NAVIGATION_MODE
    }

    /**
     * Picks the label shown with the doc controls. Sharing off gives null, and a non-presenter in
     * NAVIGATION_MODE gets the viewer navigation text. Every other case gets the page string
     * formatted with currentPage and totalPage, for example 3 and 12.
     */
    private fun getDocSharingText(
        mode: DocSharingMode,
        isPresenter: Boolean,
        currentPage: Int,
        totalPage: Int,
    ): String? {
        return when {
            mode == DocSharingMode.DOC_SHARING_OFF -> null
            mode == DocSharingMode.NAVIGATION_MODE && !isPresenter -> context.getString(
                R.string.viewerNavMode
            )

            else -> context.getString(R.string.pageNumber, currentPage, totalPage)
        }
    }

    /**
     * Stores the page numbers in the doc sharing controls and rewrites the label from them. Panel
     * and button visibility stay as docSharingModeObserver last set them.
     */
    private fun updateDocSharingControls(
        mode: DocSharingMode,
        isPresenter: Boolean,
        currentPage: Int,
        totalPage: Int,
    ) {
        _onScreenUiState.value?.also { currentState ->
            _onScreenUiState.value = currentState.copy(
                docSharingControls = currentState.docSharingControls.copy(
                    docSharingMarkupModeText = getDocSharingText(
                        mode,
                        isPresenter,
                        currentPage = currentPage,
                        totalPage = totalPage
                    ),
                    currentPage = currentPage,
                    totalPage = totalPage,
                ),
            )
        }
    }

    /**
     * Defaults apply while no gesture router is attached.
     */
    private fun getTelestrationTool(): TelestrationTool {
        return gestureRouter?.tool ?: TelestrationTool.PEN
    }

    /**
     * The tool is set on the router, if there is one, in every mode. Telestration is enabled only
     * when the doc sharing mode is known and not NAVIGATION_MODE.
     */
    fun setTelestrationTool(tool: TelestrationTool) {
        gestureRouter?.setTool(tool)
        if (currentModeSupportsTelestration()) {
            gestureRouter?.enableTelestration()
        }
        updateSecondaryActionBar()
    }

    private fun getTelestrationColor(): TelestrationColor {
        return gestureRouter?.color ?: TelestrationColor.RED
    }

    fun setTelestrationColor(color: TelestrationColor) {
        gestureRouter?.setColor(color)
        updateSecondaryActionBar()
    }

    /**
     * The on-screen call quality button is for co-hosts once audio plus has been used in the call.
     * It hides during photo mode, doc sharing and freeze.
     */
    private fun shouldShowOnScreenCallQualityButton(): Boolean {
        return (HLGssVideoManager.audioPlusHasBeenUsed
                && !isPhotoMode
                && !isDocSharing
                && !isFrozen
                && HLGssVideoManager.localParticipant.isCoHost)
    }

    /**
     * Shown only to co-hosts in face to face mode whose camera is available.
     */
    private fun shouldShowShareMyCameraButton(): Boolean {
        return HLGssVideoManager.cameraStateMachine.cameraIsAvailable()
                && HLGssVideoManager.localParticipant.isCoHost
                && localRoleType.value == RoleType.FACE_TO_FACE
    }

    /**
     * The observers call this with no argument, while closeAudioPlusResourceSelectionUi passes
     * false.
     */
    private fun updateAudioPlusSourceSelectionUiState(shouldShow: Boolean? = null) {
        _audioPlusSourceSelectionUiState.value =
            AudioPlusSourceSelectionStateProcessor.Factory.processState(
                gssSessionState = HLGssVideoManager.gssSessionState,
                localParticipant = HLGssVideoManager.localParticipant,
                cameraStateMachine = HLGssVideoManager.cameraStateMachine,
                isContentBeingShared = HLGssVideoManager.isContentBeingShared(),
                isShown = shouldShow,
            )
    }

    /**
     * Observers added with observeForever are not tied to a lifecycle, so they stay attached to
     * the manager's LiveData until they are removed here. The EventBus registration from the first
     * init block is undone as well.
     */
    override fun onCleared() {
        super.onCleared()
        docSharingMode.removeObserver(docSharingModeObserver)
        photoMode.removeObserver(photoModeObserver)
        callQuality.removeObserver(callQualityObserver)
        localRoleType.removeObserver(localRoleTypeObserver)
        HLGssVideoManager.isContentBeingShared.removeObserver(isContentBeingSharedObserver)
        HLGssVideoManager.shouldShowMicControls.removeObserver(shouldShowMicControl)
        HLGssVideoManager.isMicMuted.removeObserver(isMicMutedObserver)
        HLGssVideoManager.getIsCameraOn().removeObserver(isCameraOnObserver)
        HLGssVideoManager.getDocSharingCurrentPageNumber().removeObserver(docSharingPageCountObserver)
        HLGssVideoManager.taskFieldTypeLiveData.removeObserver(taskFieldTypeObserver)
        HLGssVideoManager.screenSharingState.removeObserver(screenShareStateObserver)
        HLGssVideoManager.getParticipantCount().removeObserver(participantCountObserver)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Leaves photo mode when the session's usePhotoState is nonzero, and leaves doc sharing when
     * it is active; both can happen in one call.
     */
    fun exitFromCurrentShareMode() {
        if (gssSessionState.usePhotoState != 0) {
            exitPhotoMode()
        }
        if (isDocSharing) {
            documentExit()
        }
    }

    fun backToLastLiveVideo() {
        Timber.d("backToLastLiveVideo")
        HLGssVideoManager.backToLastLiveSource()
    }

    fun setRecordingButtonStatus(shouldShowNotification: Boolean = false) {
        // Reads the recording settings asynchronously. If no Deferred comes back nothing happens,
        // and a null Organizer result leaves the button as it was. The local user is the organizer
        // when both user ids match as strings.
        val deferred = getRecordingSettings()
        deferred?.addCallback { o ->
            val status = o as Organizer?
            if (status != null) {
                val isCurrentUserOrganizer = TextUtils.equals(
                    HLGssVideoManager.localParticipant.userId.toString(),
                    status.userId.toString()
                )
                // Action is required only from the organizer under OPT_IN or OPT_OUT. Example:
                // recording off under OPT_IN, seen by the organizer, gives shown, off and enabled.
                // Recording on, seen by someone else, gives shown, on and not enabled. Recording
                // off, seen by someone else, hides the button.
                val isActionRequired =
                    (status.recordingPolicy == Organizer.RecordingPolicy.OPT_IN ||
                            status.recordingPolicy == Organizer.RecordingPolicy.OPT_OUT)
                            && isCurrentUserOrganizer

                setRecordingButtonState(
                    shouldShow = status.isEnabled || isActionRequired,
                    isOn = status.isEnabled,
                    isEnabled = isActionRequired,
                )

                if (shouldShowNotification) {
                    if (status.isEnabled) { // recording enabled
                        // These notices are written straight to the notification LiveData,
                        // bypassing the queue, so they replace whatever is shown instead of
                        // waiting their turn.
                        _notificationEventLiveData.value = NotificationEvent(
                            0,
                            text = context.resources.getString(
                                R.string.recording_enabled,
                                status.displayName
                            ),
                            colorType = NotificationColorType.INFO,
                        )
                    } else { // recording disabled
                        _notificationEventLiveData.value = NotificationEvent(
                            0,
                            text = context.resources.getString(
                                R.string.recording_turned_off,
                                status.displayName
                            ),
                            colorType = NotificationColorType.INFO,
                        )
                    }
                }
            }
            true
        }
    }

    /**
     * Replaces the recording button state as a whole; other on-screen fields are copied unchanged.
     */
    private fun setRecordingButtonState(
        shouldShow: Boolean,
        isOn: Boolean,
        isEnabled: Boolean,
    ) {
        _onScreenUiState.value?.also { currentState ->
            _onScreenUiState.value = currentState.copy(
                recordingButtonUiState = RecordingButtonUiState(
                    shouldShow = shouldShow,
                    isOn = isOn,
                    isEnabled = isEnabled,
                )
            )
        }
    }

    private fun updateBackToLiveVideoButtonState(taskFieldType: TaskFieldType) {
        _onScreenUiState.value?.also { currentState ->
            _onScreenUiState.value = currentState.copy(
                shouldShowBackToLiveVideoButton = shouldShowBackToLiveVideoButton(taskFieldType),
            )
        }
    }

    /**
     * Needs session schema 13 or later; from there only GHOP, FROZEN, GHOD_NAVIGATION and
     * GHOD_MARKUP show the button. Example: schema 12 hides it even in GHOP, and schema 13 in LIVE
     * also hides it.
     */
    private fun shouldShowBackToLiveVideoButton(taskFieldType: TaskFieldType): Boolean {
        return if (HLGssVideoManager.schema < MIN_SCHEMA_VERSION_FOR_BACK_TO_LIVE_VIDEO_ENABLED) {
            false
        } else {
            when (taskFieldType) {
                TaskFieldType.GHOP,
                TaskFieldType.FROZEN,
                TaskFieldType.GHOD_NAVIGATION,
                TaskFieldType.GHOD_MARKUP, -> {
                    true
                }

                else -> false
            }
        }
    }

    fun getIsCameraOnLiveData(): LiveData<Boolean> {
        return HLGssVideoManager.getIsCameraOn()
    }

    private fun showSharingVideoNotification(participant: StateParticipant?) {
        // The announced participant is recorded before the notice is queued, so onCameraOnOffEvent
        // does not repeat it for the same sharer. A null participant is ignored.
        participant?.also {
            val text = context.resources.getString(R.string.now_sharing_live_video, it.name)
            oldFeedSharingParticipantId = it.participantId
            val notifyEvent = NotificationEvent(
                0,
                text = text,
                colorType = NotificationColorType.INFO,
            )
            addNotificationEvent(notifyEvent)
        }
    }

    private fun showScreenSharingNotification(shareState: ScreenSharing) {
        // Announces both the start and the stop of a screen share with the presenter's name. If
        // the presenter id is not a known participant, nothing is shown.
        HLGssVideoManager.getParticipantFromId(shareState.presenter)?.also { presenter ->
            val text = context.getString(
                if (shareState.isScreenSharing) R.string.screen_sharing_started_notification
                else R.string.screen_sharing_stopped_notification,
                presenter.name
            )

            addNotificationEvent(
                NotificationEvent(
                    0,
                    text = text,
                    colorType = NotificationColorType.INFO,
                )
            )
        }
    }

    // The only participant with a camera on, if there is exactly one
    private fun getParticipantSharingLiveFeed(): StateParticipant? {
        val participantsWithCamera = HLGssVideoManager.participants.filter { it.isCameraOn }
        return if (participantsWithCamera.size == 1) participantsWithCamera[0] else null
    }

    /**
     * The screen calls this once it has displayed the current notification; freeing the slot
     * releases the next queued one.
     */
    fun onNotificationShown() {
        _notificationEventLiveData.value = null
        processNotificationQueue()
    }

    fun onNotificationKillEventHandled() {
        _notificationKillEventLiveData.value = null
    }

    /**
     * Sets the context on HLGssVideoManager, not the one injected here.
     */
    fun setContext(context: Context) {
        HLGssVideoManager.context = context
    }

    val participants: List<StateParticipant>
        get() = HLGssVideoManager.participants

    fun getRemoteParticipants(): List<StateParticipant> {
        return HLGssVideoManager.remoteParticipants
    }

    fun userWantsMicOn() {
        HLGssVideoManager.userWantsMicOn()
    }

    fun userWantsMicOff() {
        HLGssVideoManager.userWantsMicOff()
    }

    fun userWantsCameraOff() {
        HLGssVideoManager.userWantsCameraOff()
    }

    val videoStreamService: VideoStreamService?
        get() = HLGssVideoManager.videoStreamService

    val debugStatsLiveData: LiveData<List<DebugStats>>
        get() = HLGssVideoManager.debugStatsLiveDataList

    fun getParticipantStreams(startPosition: Int, endPosition: Int): List<ParticipantStream> {
        return HLGssVideoManager.getParticipantStreams(startPosition, endPosition)
    }

    fun switchToCustomRenderer() {
        HLGssVideoManager.switchToCustomRenderer()
    }

    val isFrozen: Boolean
        get() = HLGssVideoManager.isFrozen()

    val isPhotoMode: Boolean
        get() = HLGssVideoManager.isPhotoMode()

    val photoMode: LiveData<PhotoMode>
        get() = HLGssVideoManager.getPhotoMode()

    val isDocSharing: Boolean
        get() = HLGssVideoManager.isDocSharing()

    fun onDocSharingChanged(participantFrom: String, docSharingMode: DocSharingMode) {
        HLGssVideoManager.onDocSharingChanged(participantFrom, docSharingMode)
    }

    fun freezeField(frozen: Boolean) {
        HLGssVideoManager.freezeField(frozen)
    }

    val isFirstFrameReceived: Boolean
        get() = HLGssVideoManager.firstFrameReceived

    fun isParticipantCameraOn(participantId: String?): Boolean {
        return HLGssVideoManager.isParticipantCameraOn(participantId)
    }

    val helperId: String?
        get() = HLGssVideoManager.getHelperId()

    fun getReceiverId(): String? {
        return HLGssVideoManager.getReceiverId()
    }

    val receiverName: String?
        get() {
            // Gives the name of the first participant whose id matches the receiver id, or null
            // when there is no receiver or no match.
            return HLGssVideoManager.participants.firstOrNull {
                it.id == HLGssVideoManager.getReceiverId()
            }?.name
        }

    fun drawTelestrationFromState() {
        HLGssVideoManager.drawTelestrationFromState()
        updateSecondaryActionBar()
    }

    fun onUndoTelestrationPressed() {
        HLGssVideoManager.telestrationUndo();
        updateSecondaryActionBar()
    }

    /**
     * Besides clearing, this selects TELESTRATION_TOOL and re-enables telestration if the router
     * has it off. Unlike resetOptionSelectedTool, it checks neither the doc sharing mode nor
     * whether a local QKO exists.
     */
    fun onTelestrationClearAllPressed() {
        HLGssVideoManager.telestrationClearAll();
        optionSelectedMenu = MenuSelectedOption.TELESTRATION_TOOL
        if (gestureRouter?.isTelestrationEnabled == false) {
            gestureRouter?.enableTelestration()
        }
        updateSecondaryActionBar()
    }

    fun setAnnotationOptionSelectedMenu(tool: MenuSelectedOption) {
        optionSelectedMenu = tool
        // Telestration is enabled only where the doc sharing mode supports it; the menu choice is
        // stored in any mode.
        if (currentModeSupportsTelestration()) {
            gestureRouter?.enableTelestration()
        }
        updateSecondaryActionBar()
    }

    val isInCall: Boolean
        get() = HLGssVideoManager.isInCall

    fun checkReceptionList() {
        HLGssVideoManager.checkReceptionList()
    }

    fun setPhotoTransformMatrixFromGSS() {
        try {
            HLGssVideoManager.setPhotoTransformMatrixFromGSS()
        } catch (e: Exception) {
            Timber.e(e, "error setting photo transform matrix from GSS")
        }
    }

    fun resetPhotoTransformMatrix(sendMessage: Boolean) {
        HLGssVideoManager.resetPhotoTransformMatrix(sendMessage)
    }

    val localParticipant: StateParticipant
        get() = HLGssVideoManager.localParticipant

    val callRecordingEnabled: Boolean
        get() = HLGssVideoManager.isRecordingEnabled()

    fun toggleCallRecording() {
        // Flips the recording setting based on the manager's current value.
        HLGssVideoManager.setRecordingSettings(!callRecordingEnabled)
    }

    private fun getRecordingSettings(): Deferred? {
        return HLGssVideoManager.getRecordingSettings()
    }

    val isActive: Boolean
        get() = HLGssVideoManager.isActive

    val gssSessionState: GssSessionState get() {
        return HLGssVideoManager.gssSessionState
    }

    fun getParticipantFromId(participantId: String?): StateParticipant? {
        return HLGssVideoManager.getParticipantFromId(participantId)
    }

    fun inNavigationMode(): Boolean {
        return HLGssVideoManager.inNavigationMode()
    }

    fun documentExit(): Deferred {
        return HLGssVideoManager.documentExit()
    }

    fun documentEnter(pageCount: Int) {
        // The local user first becomes RECEIVER in Document share mode. Document entry runs only
        // when that role change's Deferred calls back.
        HLGssVideoManager.changeToRole(RoleType.RECEIVER, localParticipant.participantId, ShareMode.Document.title)
            .addCallback { HLGssVideoManager.documentEnter(pageCount) }
    }

    fun sendUserLogEvent(logLevel: LogLevel, log: String) {
        HLClient.hlGaldrClient
            .sendUserLogEvent(logLevel, log)
    }

    fun exitPhotoMode() {
        HLGssVideoManager.exitPhotoMode()
    }

    val isCameraDisabled: Boolean
        get() = HLGssVideoManager.isCameraDisabled()

    fun isLocalCameraOn(): Boolean {
        return HLGssVideoManager.isLocalCameraOn
    }

    fun userToggledCamera() {
        HLClient.hlGaldrClient
            .sendUserLogEvent(
                LogLevel.INFO,
                "user camera on toggle & current state 'on': " + HLGssVideoManager.isLocalCameraOn
            )
        HLGssVideoManager.userToggledCamera()
    }

    fun userToggledMerge() {
        // Zoom is reset before the merge turns on or off. Which way it goes follows the merge
        // button state last built by updatePrimaryActionBar.
        resetCameraZoom()
        if (primaryActionBarUiState.value?.mergeButtonUiState?.isOn == true) {
            HLGssVideoManager.cameraStateMachine.onMergeTurnedOff()
        } else {
            HLGssVideoManager.cameraStateMachine.onMergeRequested()
        }
    }

    fun onMergeConfirmed() {
        // A merge needs the HELPER role. If the user is not HELPER yet, the flag is set and the
        // role is requested, and localRoleTypeObserver finishes the merge once the new role is
        // observed. The share mode title falls back to an empty string when none is set.
        if (localRoleType.value != RoleType.HELPER) {
            postponedMergingForHelper = true
            HLGssVideoManager.changeToRole(RoleType.HELPER, localParticipant.participantId, HLGssVideoManager.gssSessionState.shareMode?.title ?: "")
        } else {
            HLGssVideoManager.cameraStateMachine.onMergeConfirmed()
        }
    }

    fun onMergeCanceled() {
        HLGssVideoManager.cameraStateMachine.onMergeCanceled()
    }

    fun allowReceptionUser(userId: String) {
        HLGssVideoManager.allowReceptionUser(userId)
    }

    fun denyReceptionUser(userId: String) {
        HLGssVideoManager.denyReceptionUser(userId)
    }

    val isArTelestrationEnabled: Boolean
        get() = HLGssVideoManager.isArTelestrationEnabled

    fun hasCurrentDocSharingPage(): Boolean {
        return HLGssVideoManager.hasCurrentDocSharingPage()
    }

    fun getGiveHelpBitmap(): Bitmap? {
        return HLGssVideoManager.getGiveHelpBitmap()
    }

    fun isCurrentUserDocSharingPresenter(): Boolean {
        return HLGssVideoManager.isCurrentUserDocSharingPresenter()
    }

    fun documentUploadPage(pageNumber: Int, image: Bitmap) {
        // Example: with nothing sent yet, the default of -1 lets page 0 through. Sending 4 and
        // then 4 again uploads once, while 4, 5, 4 uploads three times, because only the last page
        // is remembered.
        if (pageNumber != (lastSentPageForDocument[pdfUri] ?: -1)) {
            HLGssVideoManager.documentUploadPage(pageNumber, image)
            // remember the last page sent for this document
            lastSentPageForDocument[pdfUri] = pageNumber
        }
    }

    fun onStartTakingGhopPhoto() {
        HLGssVideoManager.cameraStateMachine.setIsTakingGhopPhoto(true)
    }

    fun onEndTakingGhopPhoto() {
        HLGssVideoManager.cameraStateMachine.setIsTakingGhopPhoto(false)
    }

    fun getDocSharingTotalPages(): Int {
        return HLGssVideoManager.getDocSharingTotalPages()
    }

    fun documentSetNavigationMode() {
        HLGssVideoManager.documentSetNavigationMode()
    }

    fun documentSetMarkupMode(pageNumber: Int, image: Bitmap): Deferred? {
        return HLGssVideoManager.documentSetMarkupMode(pageNumber, image)
    }

    fun uploadResourceForGHoP(description: String, image: Bitmap, mode: ShareMode) {
        // Same pattern as documentEnter: the upload waits until the RECEIVER role change calls
        // back, using the given share mode's title.
        HLGssVideoManager.changeToRole(RoleType.RECEIVER, localParticipant.participantId, mode.title)
            .addCallback { HLGssVideoManager.uploadResourceForGHoP(description, image) }
    }

    private fun uploadResourceForQKO(uid: String, pose: FloatArray, image: Bitmap, mimeType: String) {
        HLGssVideoManager.uploadResourceForQKO(uid, pose, image, mimeType)
    }

    fun shouldShowCurrentUserNeedsUpgradeMessage(): Boolean {
        return HLGssVideoManager.shouldShowCurrentUserNeedsUpgradeMessage()
    }

    fun shouldShowOtherUserNeedsUpgradeMessage(): Boolean {
        return HLGssVideoManager.shouldShowOtherUserNeedsUpgradeMessage()
    }

    fun leaveVideoSessionFromInCallActivity(reason: CallEndReason, endForAll: Boolean) {
        HLGssVideoManager.leaveVideoSessionFromInCallActivity(reason, endForAll)
    }

    fun micOrCamPermissionsChanged(
        micPermissionGranted: Boolean,
        camPermissionGranted: Boolean,
    ) {
        // The manager is told first and the local flags are updated afterwards; both take the mic
        // value before the camera value.
        HLGssVideoManager.onMicOrCamPermissionsChanged(
            micPermissionGranted,
            camPermissionGranted,
        )
        camPermissionsGranted = camPermissionGranted
        micPermissionsGranted = micPermissionGranted
    }

    fun shouldShowActiveCallNotification(): Boolean {
        return HLGssVideoManager.micStateMachine.getIsPhoneCallActive()
    }

    fun toggleMic() {
        // Without a video stream service the tap is ignored and nothing is logged. Otherwise the
        // mute state before the toggle is logged.
        val service = HLGssVideoManager.videoStreamService ?: return
        HLClient.hlGaldrClient
            .sendUserLogEvent(LogLevel.INFO, "user touched mute & current state: " + service.isMuted())
        HLGssVideoManager.userToggledMic()
    }

    fun setCallQuality(callQualityStatus: HLCallQuality.Status) {
        HLGssVideoManager.setCallQuality(callQualityStatus)
    }

    fun returnToVideoMode() {
        // Leaving audio only forces R720P and asks for the camera to turn on.
        setCallQuality(HLCallQuality.Status.R720P)
        HLGssVideoManager.userWantsCameraOn()
    }

    @Subscribe
    fun onUserPermissionsUpdatedEvent(event: UserPermissionsUpdatedEvent?) {
        updateScreenButtons()
    }

    fun cancelResourceUploadRequest() {
        HLGssVideoManager.cancelResourceUploadRequest()
    }

    fun showReturnBtn() {
        // Only ever turns the return button on, and only when shouldShowReturnButtonOnGHoP allows
        // it. Turning it off is left to the observers that recompute it.
        if (shouldShowReturnButtonOnGHoP()) {
            _onScreenUiState.value?.let {
                _onScreenUiState.value = it.copy(
                    shouldShowReturnButton = true,
                )
            }
        }
    }

    fun closeAudioPlusResourceSelectionUi() {
        updateAudioPlusSourceSelectionUiState(false)
    }

    fun resetRecordingButtonPosition() {
        _shouldMoveRecordButton.value = false
    }

    private fun shouldRotateDevice(resourceAspectRatio: Float): Boolean {
        // Compares the orientation of this device's view window with the shared image. A square on
        // either side never asks for rotation; otherwise rotation is asked when exactly one of
        // them is portrait (ratio at most 1). Example: a 1080 by 1920 window gives 0.5625, so an
        // image ratio of 1.5 gives true and 0.75 gives false.
        val deviceAspectRatio: Float = HLGssVideoManager.localParticipant.getViewWindow()[0] /
                HLGssVideoManager.localParticipant.getViewWindow()[1]
        return (deviceAspectRatio != 1f && resourceAspectRatio != 1f
                && ((deviceAspectRatio <= 1f) != (resourceAspectRatio <= 1f)))
    }

    fun moveRecordingButtonPosition() {
        _shouldMoveRecordButton.value = true
    }

    fun onShareParticipantLiveView(participantId: String) {
        // Photo mode and doc sharing are left before the chosen participant's live view is taken
        // as RECEIVER. The Deferred from documentExit is not awaited.
        if (HLGssVideoManager.isPhotoMode()) {
            exitPhotoMode()
        }

        if (HLGssVideoManager.isDocSharing()) {
            documentExit()
        }

        HLGssVideoManager.changeToRole(
            RoleType.RECEIVER,
            participantId
        )
    }

    fun startFaceToFaceMode() {
        // Screen sharing is stopped before switching to face to face.
        if (isScreenShareMode()) {
            HLGssVideoManager.screenSharingStop()
        }
        HLGssVideoManager.changeToRole(RoleType.FACE_TO_FACE, localParticipant.participantId)
    }

    private fun isScreenShareMode(): Boolean {
        return HLGssVideoManager.isScreenShareMode()
    }

    fun showTelestrationMenu() {
        _onScreenUiState.value?.let {
            _onScreenUiState.value = it.copy(
                showTelestrationMenu = true,
            )
        }
    }

    fun hideTelestrationMenu() {
        _onScreenUiState.value?.let {
            _onScreenUiState.value = it.copy(
                showTelestrationMenu = false,
            )
        }
    }

    fun updateDocSharingPageNumber(page: Int, pageCount: Int) {
        // Updates the page label on the presenter's side. A null mode counts as DOC_SHARING_OFF,
        // which blanks the label.
        val docSharingMode = HLGssVideoManager.getDocSharingMode().value ?: DocSharingMode.DOC_SHARING_OFF
        updateDocSharingControls(docSharingMode, isCurrentUserDocSharingPresenter(), page, pageCount)
    }

    fun selectKnowledgeForShare() {
        HLGssVideoManager.hlCallDelegate?.onShareKnowledge()
    }

    fun selectQuickKnowledgeOverlay() {
        HLGssVideoManager.hlCallDelegate?.onSelectQuickKnowledgeOverlay()
    }

    fun onMinimizeCall() {
        HLClient.miniViewHolder?.onCallMinimized()
    }

    fun onMinimizeCallExit() {
        HLClient.miniViewHolder?.onCallMinimizeExit()
    }

    fun onScreenSharingStarted() {
        HLGssVideoManager.screenSharingStart()
    }

    fun onScreenSharingStopped() {
        HLGssVideoManager.screenSharingStop()
    }

    fun onSharingDocumentConsumed() {
        _shareKnowledgeDocument.value = null
    }

    fun onSharingPhotoConsumed() {
        _shareKnowledgePhoto.value = null
    }

    fun onQkoAddedConsumed() {
        _qkoAddedUid.value = null
    }

    fun onBluetoothSwitchErrorConsumed() {
        _showBluetoothSwitchError.value = false
    }

    private fun addNotificationEvent(notificationEvent: NotificationEvent) {
        // Example: while A is showing, adding B and C queues both. onNotificationShown clears A
        // and shows B, the next call shows C, and a later call with an empty queue leaves the slot
        // null.
        notificationQueue.add(notificationEvent)

        if (_notificationEventLiveData.getValue() == null) {
            processNotificationQueue()
        }
    }

    private fun processNotificationQueue() {
        if (_notificationEventLiveData.getValue() == null) {
            // removeFirstOrNull returns null for an empty queue, which leaves the slot free.
            _notificationEventLiveData.value = notificationQueue.removeFirstOrNull()
        }
    }

    fun onPhotoTransformationMatrixUpdateConsumed() {
        _photoMatrixUpdated.value = false
    }

    fun onRenderablesUpdateConsumed() {
        _renderablesUpdated.value = false
    }

    fun onToastMessageShown() {
        _showToastMessage.value = null
    }

    fun onWaitingAloneDialogDismissed() {
        _showWaitingAloneDialog.value = false
    }

    fun extendSession() {
        HLGssVideoManager.extendSession()
    }

    fun onZoomControlButtonClicked() {
        // The zoom layout state comes from applying the action to the previous screen button
        // state, not from a rebuild from the session.
        _screenButtonsUiState.value?.let {
            _screenButtonsUiState.value =
                OnScreenStateProcessor.processAction(
                    OnScreenStateProcessor.Action.ZoomButtonClicked,
                    previousState = it
                )
        }
    }

    fun resetCameraZoom() {
        // Resets the local camera zoom in the manager and closes the zoom layout. Role changes and
        // merge toggles call this.
        HLGssVideoManager.zoomingStateManager.resetLocalCameraZoomLevel()
        _screenButtonsUiState.value?.let {
            _screenButtonsUiState.value =
                OnScreenStateProcessor.processAction(
                    OnScreenStateProcessor.Action.CloseZoomLayout,
                    previousState = it
                )
        }
    }

    fun onZoomInButtonClicked() {
        HLGssVideoManager.zoomingStateManager.zoomIn()
    }

    fun onZoomOutButtonClicked() {
        HLGssVideoManager.zoomingStateManager.zoomOut()
    }

    fun setFlashlightOn(flashlightOn: Boolean) {
        HLGssVideoManager.flashlightStateManager.updateGlobalSessionFlashlightOn(flashlightOn, true)
    }

    /**
     * The schema thresholds gate QKO (11) and the back-to-live button (13). The QKO wait checks
     * every 300 ms, up to 10 times.
     */
    companion object {
        private const val MIN_SCHEMA_VERSION_FOR_QUICK_KNOWLEDGE_ENABLED = 11
        private const val MIN_SCHEMA_VERSION_FOR_BACK_TO_LIVE_VIDEO_ENABLED = 13
        private const val QKO_ADDED_CHECK_PERIOD = 300L
        private const val QKO_ADDED_MAX_ATTEMPTS = 10
    }
}
