/*
 * Runs the live call screen. In onStart it starts and binds the in-call service and reaches that
 * service's camera and screen-sharing controllers only while bound; it unbinds in onDestroy.
 * InCallViewModel, owned by HLGssVideoManager rather than this activity, pushes LiveData that
 * observers turn into bar, button, caption, dialog and shared-content updates. EventBus
 * subscriptions handle call, participant, session and renderer events. User actions arrive through
 * the listener interfaces implemented here and mostly become view-model calls. Face-to-face calls
 * render through a pager of frames and other roles through one RenderSurfaceView; both are rebuilt
 * with the binding on configuration changes.
 */
package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.AnimatedStateListDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.Constants
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.dialogs.LiveCaptionsDialogFragment
import com.renvevex.lime.hlsdk.controllers.pip.PiPActivityController
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingController
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor.AudioPlusSourceSelectionUiState
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor.SourceSelectionTextMode
import com.renvevex.lime.hlsdk.controllers.state.OnScreenStateProcessor
import com.renvevex.lime.hlsdk.controllers.state.PrimaryBarStateProcessor
import com.renvevex.lime.hlsdk.controllers.state.SecondaryBarStateProcessor
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.core.android_util.ExtensionUtils
import com.renvevex.lime.hlsdk.databinding.InCallBinding
import com.renvevex.lime.hlsdk.di.DaggerHolder
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.events.NewSubscriberEvent
import com.renvevex.lime.hlsdk.events.ReturnToCallEvent
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.message.ai.AiChatBoxFragment
import com.renvevex.lime.hlsdk.message.gss.ChatBoxFragment
import com.renvevex.lime.hlsdk.misc.AnimUtils
import com.renvevex.lime.hlsdk.misc.NotificationUtil
import com.renvevex.lime.hlsdk.misc.OnDragTouchListener
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.misc.extensions.copyToCache
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.setMargins
import com.renvevex.lime.hlsdk.misc.extensions.setTextSizeDimen
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.hlsdk.misc.image.BitmapOpenException
import com.renvevex.lime.hlsdk.misc.image.BitmapUtils
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.GssResourceTransmissionState
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.av.captions.LiveCaption
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.services.InCallServiceBinder
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.RenderFrameGroupAdapter
import com.renvevex.lime.hlsdk.views.RenderFrameLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationColor
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.captions.CaptionsAdapter
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import com.renvevex.lime.zebracamera.HLZebraCamera
import com.shockwave.pdfium.PdfiumCore
import com.torvator.camera.FrozenState
import java.io.File
import java.io.IOException
import java.util.Objects
import java.util.Optional
import javax.inject.Inject
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

private const val CAPTIONS_FADE_AWAY_TIME = 5000L

/**
 * Fragment tags used to find the chat panels again. showSecondaryFragment uses them so that a
 * second tap on the same chat button closes its panel instead of stacking another one.
 */
private const val CHAT_BOX_TAG = "ChatBoxFragment"

private const val AI_CHAT_BOX_TAG = "AiChatBoxFragment"

class InCallActivity : InCallActivityBase(), ActionBarState,
    HLInCallDialogFragment.HLInCallDialogListener, BackPressListener,
    DocumentSharingListener, MainContainerHolder, InCallNotificationListener, ShareOptionClickListener,
    MergeDialogOwner, TelestrationMenuClickListener, OptionsMenuListener, HangupListener, ScreenSharingActivity,
    PiPControllerListener {
    /**
     * Both injected fields are filled in onCreate before super.onCreate, so the view model factory
     * and app name are ready before any lifecycle code or observer uses them.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var appNameRepository: AppNameRepository

    /**
     * Notification manager for showing in-call notifications.
     */
    private lateinit var inCallNotificationManager: InCallNotificationManager

    /**
     * Resolved through the bound service on every access, so it is null until onServiceConnected
     * has run and after onDestroy clears the service; every use goes through a safe call.
     */
    private val cameraController: CameraControllerInterface?
        get() = service?.cameraController

    /**
     * Has the same lifetime as cameraController: null whenever no service is bound.
     */
    private val screenSharingController: ScreenSharingController?
        get() = service?.screenSharingController

    /**
     * Replaced together with renderFrame in createRenderer, which runs in onCreate and again after
     * each configuration change.
     */
    private lateinit var adapter: RenderFrameGroupAdapter

    /**
     * In-call service
     */
    private var service: InCallService? = null

    private var toast: Toast? = null

    /**
     * Shared View Model.
     */
    private lateinit var inCallViewModel: InCallViewModel

    /**
     * The gesture router.
     */
    private lateinit var gestureRouter: GestureRouter

    /**
     * Built in code, not taken from the layout, and handed to RenderFrameGroupAdapter.
     * createRenderer empties the old instance before replacing it, so views it held, such as the
     * render surface, can be attached to the new one.
     */
    private lateinit var renderFrame: RenderFrameLayout

    /**
     * Set only when a message is actually shown, so an event that matches neither upgrade case
     * leaves later events free to show one.
     */
    private var disabledFeaturesMessageShown = false

    /**
     * Surface view used for rendering the video content.
     */
    private var renderSurface: RenderSurfaceView? = null

    /**
     * Created once per activity from the application context. It serves both the password check
     * and the rendering of document pages for upload.
     */
    private lateinit var pdfiumCore: PdfiumCore

    private lateinit var notificationManager: NotificationManager

    /**
     * Mode seen on the previous update, so updateDocSharingMode can tell a fresh start (OFF to
     * another mode) from a switch between modes. Notices and the first-page upload happen only on
     * those transitions. A GssStateRefreshedEvent can also overwrite it.
     */
    private var oldDocSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF

    /**
     * Main-looper handler that runs the caption fade timer, the reception-request timeout and
     * remote telestration clears.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * flag to indicate if this activity has been registered with the event bus
     */
    private var registeredToEventBus = false

    /**
     * Starts false, so debug stats are hidden on every new activity instance until
     * toggleDebugDisplay flips the flag.
     */
    private var isShowDebugStats: Boolean = false

    /**
     * Created in onCreate with this activity as both host and listener; onDestroy disposes it only
     * when the activity is finishing.
     */
    private lateinit var pipController: PiPActivityController

    private var hasInitialized: Boolean = false

    /**
     * Flag to specify if we are going to mini-view in to stop the flow of rendering frames on the [renderSurface]
     */
    private var isGoingToMiniView: Boolean = false

    // Local User Role saved when the activity is paused.
    private var oldRoleType: RoleType? = null

    // if the caller’s role is “receiver”, the default pen color is red
    // if the role is “observer” the default pen color is blue
    // if the role is “helper” the default pen color is yellow
    private var hasSetDefaultColor = false

    /**
     * Face-to-face pager page, kept between 0 and 2. Each page holds up to four participants, so
     * page p covers participant indexes 4p to 4p+3; page 1, for example, covers 4 to 7.
     */
    private var f2fViewPosition = 0

    private var imageSourceDialog: AlertDialog? = null

    /**
     * Kept so changeToRole can close an open password prompt when the role switches to
     * face-to-face.
     */
    private var pdfPasswordDialog: AlertDialog? = null

    /**
     * Non-null while a timeout warning exists. showTimeoutWarningDialog reuses it to update the
     * remaining time, and the observer sets it back to null when the view model clears the
     * warning.
     */
    private var timeoutWarningDialog: AlertDialog? = null

    /**
     * Built once and reused on later shows; hiding it dismisses the dialog but keeps the instance.
     */
    private var waitingAloneDialog: AlertDialog? = null

    /**
     * Telestration popup currently shown. It is stored only after the popup is actually displayed
     * and cleared when the popup reports its dismissal. After a configuration change, a non-null
     * value makes the activity ask the view model to reopen the menu.
     */
    private var inCallActionTelestrationMenu: InCallActionsForTelestrationMenu? = null

	/**
	 * Set by setPhotoUri before a camera capture, or from the picked URI for library and knowledge
	 * photos. A CapturePhoto result has no data of its own, so it depends on takePhoto having set
	 * this first.
	 */
	private lateinit var photoUri: Uri

    /**
     * Launched by onShareScreen with the controller's capture intent. When the user approves on R
     * or later, the service is promoted to foreground again with the media-projection type added
     * to its types. The result then reaches the controller whether or not it was approved.
     */
    private val requestScreenCapture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A positive value is OR-ed with media projection. For example, camera and mic give
            // CAMERA|MICROPHONE|MEDIA_PROJECTION, while the -1 returned with no grants leads to
            // MEDIA_PROJECTION alone.
            val foregroundServiceType = getForegroundServiceType()
            if(foregroundServiceType > 0) {
                service?.startForeground(NOTIFICATION_ID,
                        NotificationUtil.buildInCallNotification(this, appNameRepository.appName),
                        foregroundServiceType.or(FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION))
            } else {
                service?.startForeground(NOTIFICATION_ID,
                        NotificationUtil.buildInCallNotification(this, appNameRepository.appName),
                        FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            }

        }
        screenSharingController?.onScreenCaptureRequestResult(result)
    }

    /**
     * Held as a field so the same adapter, with its list, survives the binding swap; rebindUi
     * attaches it to each new captions RecyclerView.
     */
    private val captionsAdapter = CaptionsAdapter()

    /**
     * Copy of gestureRouter.isTelestrationEnabled taken whenever a tool is chosen. Markup mode and
     * restoreUIAfterDocSharing compare against it to decide whether drawing should be turned back
     * on.
     */
    private var isTelestrationOn: Boolean = false

    // Hides the captions list once the fade delay has passed
    private val captionFadeAwayRunnable = Runnable {
        inCallBinding.main.captionsList.isVisible = false
    }

    private var lastUndoTime = 0L

    /**
     * Connection whose activity reference is stored through setInCallActivity right after
     * construction. On connect it gives that activity to the service binder, caches the service,
     * hands the controllers this activity, reapplies the role and promotes the service to
     * foreground.
     */
    private val inCallServiceConnection: ServiceConnection = object : ServiceConnection {
        private var mInCallActivity: InCallActivity? = null

        override fun onServiceConnected(componentName: ComponentName?, binder: IBinder) {
            (binder as InCallServiceBinder).setInCallActivity(mInCallActivity)
            // The service must be stored before bindWithService, which reads this field to reach
            // the controllers.
            service = binder.service
            bindWithService(this@InCallActivity)

            // Role updates observed before binding could not reach the service, for example
            // updateImageTypes needs it, so the current role is applied once more now.
            inCallViewModel.localRoleType.value?.let {
                updateLocalRoleType(it)
            }

            // First foreground promotion after binding; it runs again when notification permission
            // is granted later.
            startInCallServiceForeground()
        }

        fun setInCallActivity(activity: InCallActivity?): ServiceConnection {
            mInCallActivity = activity
            return this
        }

        // Only logged; the service reference is cleared in onDestroy, not here.
        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("onServiceDisconnected")
        }
    }.setInCallActivity(this)

    /**
     * Falls back to FACE_TO_FACE while the view model has no role yet.
     */
    val localRoleType: RoleType
        get() = inCallViewModel.localRoleType.value ?: RoleType.FACE_TO_FACE

    companion object {
        /**
         * Same value as the literal "merge" tag used by showMergeDialog, dismissMergeDialog,
         * changeToRole and both dialog click handlers.
         */
        private const val MERGE_FRAGMENT_TAG = "merge"
        private const val AUDIO_PLUS_FRAGMENT_TAG = "audio_plus_mode_tag"

        /**
         * Used with postDelayed, so the captions list hides this long after the last caption
         * update or the end of a drag.
         */
        private const val CAPTIONS_FADE_THRESHOLD: Long = 5000 // milliseconds

        /**
         * One id for every startForeground call, so each re-promotion replaces the single ongoing
         * notification instead of adding one.
         */
        private const val NOTIFICATION_ID = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("onCreate")
        // Injection comes first because viewModelFactory is needed a few steps later to build the
        // view model.
        DaggerHolder.sdkComponent.activityComponent().create().inject(this)

        // Set before super.onCreate, so the layout that the base class inflates there already uses
        // night resources.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        // Uses HLGssVideoManager as the store owner, so the view model's lifetime follows that
        // store rather than this activity. The same instance is returned when the activity is
        // re-created, for example after mini view.
        inCallViewModel = ViewModelProvider(HLGssVideoManager, viewModelFactory)[InCallViewModel::class.java]

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        pdfiumCore = PdfiumCore(applicationContext)
        hasInitialized = false

        bindWithService(this)
        cameraController?.onActivityCreated(this, savedInstanceState)
        // Needs inCallBinding, which the base class set in super.onCreate. onConfigurationChanged
        // builds a new manager for the re-inflated layout.
        inCallNotificationManager = InCallNotificationManager(inCallBinding.main.notificationLayout, this)

        pipController = PiPActivityController(this, this)

        setupButtonClickListeners()
        // Each observer also receives its LiveData's current value once the activity starts, so
        // the UI is filled from existing state.
        observeViewModel()
        // Requests any missing permissions and reports the current camera and mic state to the
        // view model; the user's answer arrives later in onRequestPermissionsResult.
        checkCameraMicBluetoothPhoneStatePermission()
        // The status refresh runs now only if mic or camera is already granted; otherwise the
        // permission result handler runs it after the user answers.
        if (PermissionsUtil.checkMicrophonePermission(this) || PermissionsUtil.checkCameraPermission(this)) {
            configCameraAndMicStatusInApp()
        }

        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "entered in call screen.")

        // Creates gestureRouter on the first call. The view model call below and later renderer
        // code need it initialized.
        setTouchListener()
        createRenderer()
        inCallViewModel.setGestureRouter(gestureRouter)

        // show the network indicator in debug mode.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The "debug_mode" preference defaults to false, which leaves the network indicator with
        // its layout visibility.
        val debugMode = preferences.getBoolean("debug_mode", false)
        if (debugMode) {
            inCallBinding.main.networkIndicatorView.visibility = View.VISIBLE
        }

        // Applies isShowDebugStats, which is false on a new instance, so the stats view starts
        // hidden.
        executeUserPreferences()
        registerToEventBus()

        // Re-entering a call that is already sharing a document. The UI state's page is 1-based
        // and loadPdfView takes a 0-based index, so page 3 loads index 2. Passing false skips
        // documentEnter because sharing is already under way.
        if (inCallViewModel.isDocSharing) {
            val pageNumber = (inCallViewModel.onScreenUiState.value)?.docSharingControls?.currentPage ?: 1
            loadPdfView(false, pageNumber - 1)
        }

        inCallViewModel.setRecordingButtonStatus()
        inCallBinding.settingsFragmentContainer.hide()
        inCallBinding.main.captionsList.adapter = captionsAdapter

        // Hides the side container once the last back-stack entry is popped, because
        // showSecondaryFragment shows it only when pushing a fragment.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                inCallBinding.settingsFragmentContainer.hide()
            }
        }
    }

    private fun createRenderer() {
        // Empties the old frame before a new one is made, freeing its child views, such as the
        // shared render surface, to be attached to the new layout.
        if (::renderFrame.isInitialized) renderFrame.removeAllViews()

        renderFrame = RenderFrameLayout(this)
        adapter = RenderFrameGroupAdapter(this, 2, renderFrame!!)
        inCallBinding.main.renderFrameViewPager.adapter = adapter
        // Registers a new page callback on each call. The pager comes from the current binding,
        // which onConfigurationChanged replaces before calling this, so each pager gets only one
        // callback.
        inCallBinding.main.renderFrameViewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Clamps and stores the page, then redraws the render frame before the visible
                    // page holder is refreshed.
                    setF2fViewPosition(position)

                    // ViewPager2's first child is its internal RecyclerView; looking up the page's
                    // holder there lets the visible page update in place.
                    val pagerView = inCallBinding.main.renderFrameViewPager.getChildAt(0) as RecyclerView
                    val viewHolder = pagerView.findViewHolderForAdapterPosition(position) as RenderFrameGroupAdapter.ViewHolder?

                    adapter!!.setParticipantCount(inCallViewModel.participants.size)

                    // A page not yet laid out has no holder, so the adapter is asked to rebind
                    // that position instead.
                    if (viewHolder != null) {
                        viewHolder.updateRenderFrame()
                    } else {
                        adapter!!.notifyItemChanged(position)
                    }
                }
            }
        )
    }

    /**
     * Setup button click listeners
     */
    private fun setupButtonClickListeners() {
        // Runs again after each configuration change because the re-inflated binding holds all new
        // views without listeners.
        inCallBinding.main.apply {
            // The return button leaves whichever shared content is active. Photo mode and document
            // sharing are checked separately, so both are exited if both are set.
            clearSharedContentButton.apply {
                setOnClickListener { view ->
                    if (inCallViewModel.isPhotoMode) {
                        inCallViewModel.exitPhotoMode()
                    }

                    if (inCallViewModel.isDocSharing) {
                        inCallViewModel.documentExit()
                    }
                }

            }

            // Shares the local participant's own camera as the live view for the call.
            buttonShareCamera.setOnClickListener { view ->
                val localParticipantId = inCallViewModel.localParticipant.participantId
                inCallViewModel.onShareParticipantLiveView(localParticipantId)
            }

            barButtonMainMenu.setOnClickListener { view ->
                onMainMenuSelected()
            }

            barButtonMic.setOnClickListener { view ->
                onMute(view)
            }

            barButtonCameraToggle.setOnClickListener { view ->
                onButtonCameraToggleSelected()
            }

            onScreenButtonCameraSwap.setOnClickListener { view ->
                onButtonCameraSwapSelected()
            }

            barButtonShare.setOnClickListener { view ->
                onShareMenuSelected()
            }

            barButtonHangupMenu.setOnClickListener { view ->
                onHangupMenuSelected()
            }

            barButtonMerge.setOnClickListener { view ->
                onButtonMergeToggleSelected()
            }

            barButtonParticipantsMenu.setOnClickListener { view ->
                onParticipantMenuSelected()
            }

            barButtonChat.setOnClickListener { view ->
                onChatButtonSelected()
            }

            onScreenButtonFreeze.setOnClickListener { view ->
                EventBus.getDefault().post(AnalyticsEvent("Freeze"))
                HLClient.hlGaldrClient.sendUserLogEvent(
                    LogLevel.INFO, "user touched freeze & current state: ${inCallViewModel.isFrozen}")
                onFreeze()
            }

            onScreenButtonScreenCapture.setOnClickListener { view ->
                onScreenCapture()
            }

            barButtonAnnotationUndo.setOnClickListener { view ->
                onTelestrationUndo()
            }

            barButtonAnnotationErase.setOnClickListener { view ->
                EventBus.getDefault().post(AnalyticsEvent("ClearAll"))
                gestureRouter.clearAllTelestrations()
                inCallViewModel.onTelestrationClearAllPressed()
            }

            // Toggles between modes: from AUDIO_PLUS it asks to return to video, and from any
            // other status, including a null value, it requests AUDIO_PLUS.
            callQualityButton.setOnClickListener { view ->
                val currentCallQuality: HLCallQuality? =
                    inCallViewModel.callQuality.value
                if (currentCallQuality?.status == HLCallQuality.Status.AUDIO_PLUS) {
                    inCallViewModel.returnToVideoMode()
                } else {
                    inCallViewModel.setCallQuality(HLCallQuality.Status.AUDIO_PLUS)
                }
            }

            // Logs that edit-QKO selection is turned off only when that button is both shown and
            // on; the menu itself opens in every case.
            telestrationWrapper.setOnClickListener { view ->
                val secondaryActionBarState =
                    inCallViewModel.secondaryActionBarUiState.value
                if (secondaryActionBarState?.editQKOButtonUiState?.isShown == true && secondaryActionBarState.editQKOButtonUiState.isOn) {
                    EventBus.getDefault()
                        .post(AnalyticsEvent("knowledge_overlay_select_mode", "disabled"))
                }
                onTelestrationMenuSelected(view)
            }

            barButtonQuickKnowledge.setOnClickListener { view ->
                onTelestrationQuickKnowledgeListener()
            }

            // Logs enabling only when edit mode is currently off. Without any bar state nothing is
            // logged, but the toggle still runs.
            barButtonEditQuickKnowledge.setOnClickListener { view ->
                val secondaryActionBarState =
                    inCallViewModel.secondaryActionBarUiState.value
                if (secondaryActionBarState != null) {
                    if (!secondaryActionBarState.editQKOButtonUiState.isOn) {
                        EventBus.getDefault()
                            .post(AnalyticsEvent("knowledge_overlay_select_mode", "enabled"))
                    }
                }
                onTelestrationEditQuickKnowledgeListener()
            }

            uploadCancelButton.setOnClickListener { view ->
                inCallViewModel.cancelResourceUploadRequest()
            }

            // Stops capture through the controller if one is bound, then tells the view model even
            // when no controller exists.
            screenSharingView.stopScreenSharingButton.setOnClickListener { view ->
                val sharingController = screenSharingController
                sharingController?.stopScreenSharing()
                onScreenSharingStopped()
            }

            // The analytics name is chosen from the recording state before it is toggled.
            recordView.setOnClickListener { view ->
                EventBus.getDefault().post(
                    AnalyticsEvent(
                        if (inCallViewModel.callRecordingEnabled) "stop_recoding_clicked" else "start_recording_clicked"
                    )
                )
                inCallViewModel.toggleCallRecording()
            }

            // The source-preview shortcuts repeat the share menu button and the share-my-camera
            // button.
            videoSourcePreview.getMoreShareOptions().setOnClickListener { view ->
                onShareMenuSelected()
            }

            videoSourcePreview.getShareMyCameraButton().setOnClickListener { view ->
                val localParticipantId = inCallViewModel.localParticipant.participantId
                inCallViewModel.onShareParticipantLiveView(localParticipantId)
            }

            backToLiveVideoButton.setOnClickListener { view ->
                inCallViewModel.backToLastLiveVideo()
            }

            onScreenButtonZoomControl.setOnClickListener { view ->
                inCallViewModel.onZoomControlButtonClicked()
            }

            onScreenButtonZoomControlIn.setOnClickListener { view ->
                EventBus.getDefault().post(AnalyticsEvent("Zoom in"))
                inCallViewModel.onZoomInButtonClicked()
            }

            onScreenButtonZoomControlOut.setOnClickListener{view ->
                EventBus.getDefault().post(AnalyticsEvent("Zoom out"))
                inCallViewModel.onZoomOutButtonClicked()
            }

            barButtonLiveCaptionsMenu.setOnClickListener { view ->
                EventBus.getDefault().post(AnalyticsEvent("Live captions"))
                showLiveCaptionsMenu()
            }

            barButtonAiHelper.setOnClickListener { view ->
                onAiChatButtonSelected()
            }

        }
    }

    // Wires the view model's live data to the activity's UI updates, one observer per piece of state.
    private fun observeViewModel() {
        inCallViewModel.networkBarsNumber.observe(this) { numberOfBars: Int ->
            inCallBinding.main.networkIndicatorView.setNumberOfBars(numberOfBars)
        }
        // Null states are ignored; the last applied state stays on screen.
        inCallViewModel.onScreenUiState.observe(this) { state ->
            state?.let { updateInCallOnScreenUiState(it) }
        }
        inCallViewModel.shouldShowAudioPlusDialog.observe(this) { shouldShow: Boolean -> updateShouldShowAudioPlusDialog(shouldShow) }
        inCallViewModel.localRoleType.observe(this) { roleType ->
            updateLocalRoleType(roleType)
        }
        inCallViewModel.unseenChatCount.observe(this) { unseenMessageCount ->
            updateUnseenChatCount(unseenMessageCount)
        }
        inCallViewModel.unseenAiChatCount.observe(this) { unseenAiMessageCount ->
            updateUnseenAiChatCount(unseenAiMessageCount)
        }

        // The mic icon has no LiveData of its own, so it is set here once and again with every
        // primary bar update.
        updateMuteIcon()

        inCallViewModel.callQuality.observe(this) { callQuality ->
            updateCallQuality(callQuality)
        }

        inCallViewModel.audioPlusSourceSelectionUiState.observe(this) { state ->
            updateAudioPlusSourceSelectionUiState(state)
        }

        inCallViewModel.photoMode.observe(this) { photoMode ->
            updatePhotoMode(photoMode)
        }

        inCallViewModel.docSharingMode.observe(this) { mode ->
            updateDocSharingMode(mode)
        }

        // Only the presence of a resource matters here; updateDocSharingResource reads everything
        // else from the view model.
        inCallViewModel.docSharingResource.observe(this) { resource ->
            resource?.let { updateDocSharingResource() }
        }

        inCallViewModel.gssResourceTransmissionState.observe(this) { state ->
            updateGssResourceTransmissionState(state)
        }

        inCallViewModel.shouldShowCancelButton.observe(this) { shouldShowCancel ->
            updateShouldShowCancelButton(shouldShowCancel)
        }

        // An empty text falls back to the resource id. Each one-shot event is acknowledged right
        // after display; the …Consumed and …Shown calls below follow the same pattern.
        inCallViewModel.notificationEventLiveData.observe(this) { notificationEvent: NotificationEvent? ->
            notificationEvent?.let { event ->
                val messageStr = event.text.ifEmpty { getString(event.resourceId) }
                inCallNotificationManager.showInCallNotification(
                    msgDesc = messageStr,
                    notificationType = event.colorType,
                    notificationDismissType = event.dismissType,
                    notificationKillEvent = event.killEvent
                )
                inCallViewModel.onNotificationShown()
            }
        }

        inCallViewModel.notificationKillEventLiveData.observe(this) { notificationKillEvent: NotificationKillEvent? ->
            notificationKillEvent?.let { event ->
                inCallNotificationManager.onNotificationKillEvent(event)
                inCallViewModel.onNotificationKillEventHandled()
            }
        }

        // Only the top margin changes between two dimens; the start margin is fixed and the end
        // and bottom margins are zero.
        inCallViewModel.shouldMoveRecordButton.observe(this) { shouldMove ->
            val recParams = inCallBinding.main.recordView.layoutParams as ViewGroup.MarginLayoutParams
            recParams.setMargins(
                resources.getDimension(R.dimen.rec_view_margin_start).toInt(),
                when (shouldMove) {
                    true -> resources.getDimension(R.dimen.rec_view_margin_top_moved).toInt()
                    false -> resources.getDimension(R.dimen.rec_view_margin_top).toInt()
                },
                0,
                0
            )
            // The layout params are reassigned and a layout is requested so the new margins take
            // effect.
            inCallBinding.main.recordView.layoutParams = recParams
            inCallBinding.main.recordView.requestLayout()
        }

        inCallViewModel.primaryActionBarUiState.observe(this) { primaryActionBarUiState ->
            updatePrimaryActionBarUiState(primaryActionBarUiState)
        }

        inCallViewModel.secondaryActionBarUiState.observe(this) { secondaryActionBarUiState ->
            updateSecondaryActionBarUiState(secondaryActionBarUiState)
        }

        inCallViewModel.screenButtonsUiState.observe(this) { state ->
            updateScreenButtonsUiState(state)
        }

        // Skips the image-type refresh only when the LiveData matches the physical camera and the
        // camera is not frozen. Without a controller both comparisons are against null and fail,
        // so it always refreshes.
        inCallViewModel.getIsCameraOnLiveData().observe(this) { isCameraOn ->
            if (isCameraOn == cameraController?.isPhysicalCameraOn() &&
                cameraController?.frozenState == FrozenState.NOT_FROZEN) {
                return@observe
            }
            updateImageTypes()
        }

        // Shows or hides the self-sharing banner and tells the camera controller to start or stop
        // screen-share handling.
        inCallViewModel.isSelfScreenSharing.observe(this) { isSelfScreenSharing ->
            inCallBinding.main.screenSharingView.selfScreenSharingView.visibility =
                when (isSelfScreenSharing) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            when (isSelfScreenSharing) {
                false -> cameraController?.onUserWantsToStopScreenShare()
                true -> cameraController?.onUserWantsToScreenShare()
            }
        }

        // showMergeDialog checks the "merge" tag, so repeated true values do not stack dialogs.
        inCallViewModel.shouldShowMergerDialogLiveData.observe(this) { shouldShow ->
            Timber.d(">>ANDRSDK-1177 shouldShowMergerDialogLiveData: %s", shouldShow)
            if (shouldShow) showMergeDialog()
            else dismissMergeDialog()
        }

        // Knowledge documents and photos go through the same paths as files the user picks, then
        // the request is acknowledged.
        inCallViewModel.shareKnowledgeDocument.observe(this) { uri ->
            uri?.let {
                prepareDocumentForSharing(uri)
                inCallViewModel.onSharingDocumentConsumed()
            }
        }

        inCallViewModel.shareKnowledgePhoto.observe(this) { uri ->
            uri?.let {
                processSelectedImageUri(uri, ShareMode.QuickKnowledge)
                inCallViewModel.onSharingPhotoConsumed()
            }
        }

        inCallViewModel.qkoAddedUid.observe(this) { qkoAddedUid ->
            qkoAddedUid?.let {
                inCallBinding.main.qkoSelectContainer.onQkoAdded(qkoAddedUid)
                inCallViewModel.onQkoAddedConsumed()
            }
        }

        inCallViewModel.photoMatrixUpdated.observe(this) { updated ->
            if (updated) {
                inCallBinding.main.qkoSelectContainer.updateQko()
                inCallViewModel.onPhotoTransformationMatrixUpdateConsumed()
            }
        }

        inCallViewModel.showBluetoothSwitchError.observe(this) { showError ->
            if (showError) {
                Util.showAlertDialog(
                    getString(R.string.bluetooth_switch_error_title),
                    getString(R.string.bluetooth_switch_error_message),
                    this
                )
                inCallViewModel.onBluetoothSwitchErrorConsumed()
            }
        }

        inCallViewModel.renderablesUpdated.observe(this) { updated ->
            if (updated) {
                updateImageTypes()
                inCallViewModel.onRenderablesUpdateConsumed()
            }
        }

        inCallViewModel.showToastMessage.observe(this) { strRes ->
            strRes?.let {
                showToast(strRes)
                inCallViewModel.onToastMessageShown()
            }
        }

        // True shows the dialog, reusing the existing instance; false dismisses it but keeps the
        // instance.
        inCallViewModel.showWaitingAloneDialog.observe(this) { showDialog ->
            if (showDialog) {
                showWaitingAloneDialog()
            } else {
                waitingAloneDialog?.dismiss()
            }
        }

        // A non-null remaining time shows or updates the warning. Null dismisses it and drops the
        // instance, so the next warning is built fresh.
        inCallViewModel.showTimeoutWarningDialog.observe(this) { remainingTime ->
            if (remainingTime != null) {
                showTimeoutWarningDialog(remainingTime)
            } else {
                timeoutWarningDialog?.dismiss()
                timeoutWarningDialog = null
            }
        }

        // Each non-empty update scrolls to position 0, shows the list unless in
        // picture-in-picture, and restarts the fade timer. An empty list hides the list and
        // cancels the timer.
        inCallViewModel.callCaptions.observe(this) { captions: List<LiveCaption> ->
            captionsAdapter.submitList(captions)
            if (captions.isNotEmpty()) {
                inCallBinding.main.captionsList.scrollToPosition(0)
                inCallBinding.main.captionsList.visibility =
                    if (!isPiPOn()) View.VISIBLE else View.GONE
                stopCaptionFading(fadeAfterDelay = true)
            } else {
                inCallBinding.main.captionsList.visibility = View.GONE
                stopCaptionFading()
            }
        }

        inCallViewModel.aiChatEnabled.observe(this) { enabled ->
            updateAiChatEnabled(enabled)
        }
    }

    /**
     * Always cancels any pending hide, and with fadeAfterDelay schedules a fresh one. The list
     * therefore hides a full delay after the last call, not the first.
     */
    private fun stopCaptionFading(fadeAfterDelay: Boolean = false) {
        mainThreadHandler.removeCallbacks(captionFadeAwayRunnable)

        if (fadeAfterDelay) {
            mainThreadHandler.postDelayed(captionFadeAwayRunnable, CAPTIONS_FADE_THRESHOLD)
        }
    }

    /**
     * Clears the selected look that menu buttons get when their dialog opens; onDismiss runs it
     * whenever a listener-backed dialog closes.
     */
    private fun unselectActionBarButtons() {
        inCallBinding.main.barButtonMainMenu.isSelected = false
        inCallBinding.main.barButtonShare.isSelected = false
        inCallBinding.main.barButtonHangupMenu.isSelected = false
        inCallBinding.main.telestrationSelectedBar.isSelected = false
        inCallBinding.main.barButtonMerge.isSelected = false
        inCallBinding.main.barButtonLiveCaptionsMenu.isSelected = false
    }

    /**
     * Pushes each LiveData's current value into the freshly inflated views after a configuration
     * change, since observers fire only on new values. Null values are skipped.
     */
    private fun rebindUi() {
        inCallViewModel.onScreenUiState.value?.also {
            updateInCallOnScreenUiState(it)
        }
        inCallViewModel.shouldShowAudioPlusDialog.value?.also {
            updateShouldShowAudioPlusDialog(it)
        }
        inCallViewModel.localRoleType.value?.also {
            updateLocalRoleType(it)
        }
        inCallViewModel.unseenChatCount.value?.also {
            updateUnseenChatCount(it)
        }
        inCallViewModel.unseenAiChatCount.value?.also {
            updateUnseenAiChatCount(it)
        }
        updateMuteIcon()
        inCallViewModel.callQuality.value?.also {
            updateCallQuality(it)
        }

        inCallViewModel.audioPlusSourceSelectionUiState.value?.also {
            updateAudioPlusSourceSelectionUiState(it)
        }
        inCallViewModel.photoMode.value?.also {
            updatePhotoMode(it)
        }

        // Compared with oldDocSharingMode so the mode handler, with its notices and page upload,
        // is not replayed for an unchanged mode.
        inCallViewModel.docSharingMode.value?.also {
            if (it != oldDocSharingMode) {
                updateDocSharingMode(it)
            }
        }
        inCallViewModel.docSharingResource.value?.also {
            updateDocSharingResource()
        }
        inCallViewModel.gssResourceTransmissionState.value?.also {
            updateGssResourceTransmissionState(it)
        }

        // A missing value counts as false, which hides the cancel button.
        updateShouldShowCancelButton(inCallViewModel.shouldShowCancelButton.value == true)

        inCallViewModel.primaryActionBarUiState.value?.also {
            updatePrimaryActionBarUiState(it)
        }
        inCallViewModel.secondaryActionBarUiState.value?.also {
            updateSecondaryActionBarUiState(it)
        }
        inCallViewModel.screenButtonsUiState.value?.also {
            updateScreenButtonsUiState(it)
        }
        inCallBinding.main.screenSharingView.selfScreenSharingView.isVisible =
            inCallViewModel.isSelfScreenSharing.value == true
        // Moves the captions adapter, with its list, onto the new RecyclerView.
        inCallBinding.main.captionsList.adapter = captionsAdapter
    }

    /**
     * In picture-in-picture most floating controls are hidden whatever the state says; the PDF
     * icon, navigation and markup buttons follow the state alone.
     */
    private fun updateInCallOnScreenUiState(inCallOnScreenUiState: InCallOnScreenUiState) {
        with(inCallOnScreenUiState) {
            inCallBinding.main.buttonShareCamera.isVisible = !isPiPOn() && shouldShowRequestVideoButton
            inCallBinding.main.docSharingControls.isVisible =
                !isPiPOn() && docSharingControls.shouldShowDocSharingPanel
            inCallBinding.main.recordView.isVisible = !isPiPOn() && recordingButtonUiState.shouldShow
            inCallBinding.main.clearSharedContentButtonHolder.isVisible =
                !isPiPOn() && shouldShowReturnButton
            inCallBinding.main.callQualityButtonContainer.isVisible =
                !isPiPOn() && shouldShowCallQualityButton
            inCallBinding.main.pdfView.isInvisible = !docSharingControls.shouldShowPdfIcon
            inCallBinding.main.navigationModeBtn.isVisible = docSharingControls.shouldShowNavigationBackButton
            inCallBinding.main.markupModeButton.isVisible = docSharingControls.shouldShowMarkupButton
            inCallBinding.main.docSharingPageNumber.text = docSharingControls.docSharingMarkupModeText
            // Only opens the menu; a false flag does not close one that is already shown.
            if (showTelestrationMenu) {
                showTelestrationMenu()
            }
            inCallBinding.main.recordView.isEnabled = recordingButtonUiState.isEnabled
            inCallBinding.main.recordView.isSelected = recordingButtonUiState.isOn
            inCallBinding.main.backToLiveVideoButton.isVisible = !isPiPOn() && shouldShowBackToLiveVideoButton
        }

        // AI chat visibility is refreshed with every on-screen update as well; a null
        // aiChatEnabled counts as disabled.
        updateAiChatEnabled(inCallViewModel.aiChatEnabled.value == true)
    }

    private fun updateAiChatEnabled(enabled: Boolean) {
        inCallBinding.main.barButtonAiChat.isVisible = enabled
        inCallBinding.main.barButtonAiHelperSeparator.isGone = !enabled

        // If AI chat is turned off while its panel is open, the whole back stack is popped, which
        // closes any open side panel.
        if (!enabled && isAiChatOpened()) {
            supportFragmentManager.popBackStackImmediate(
                null, FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    /**
     * The tag lookup keeps at most one audio-plus dialog: it is shown only if absent and dismissed
     * only if present.
     */
    private fun updateShouldShowAudioPlusDialog(shouldShow: Boolean) {
        val fragment = supportFragmentManager.findFragmentByTag(AUDIO_PLUS_FRAGMENT_TAG)

        if (shouldShow) {
            if (fragment == null) {
                val audioPlusFragment = HLInCallDialogFragment.newAudioPlusInstance(
                    getString(R.string.unstable_network_dialog_title),
                    getString(R.string.unstable_network_dialog_message)
                )
                showHlInCallDialogFragment(
                    audioPlusFragment!!,
                    AUDIO_PLUS_FRAGMENT_TAG
                )
            }
        } else if (fragment != null) {
            (fragment as DialogFragment).dismiss()
        }
    }

    /**
     * Applies the role to the UI first, then refreshes the telestration menu and the 3D processing
     * label.
     */
    private fun updateLocalRoleType(roleType: RoleType) {
        changeToRole(roleType)
        update3dProcessingIcon()
    }

    private fun updateUnseenChatCount(count: Int) {
        // Shows the exact count for any positive number; zero or a negative count hides the badge.
        if (count > 0) {
            inCallBinding.main.barButtonChatBadge.visibility = View.VISIBLE
            inCallBinding.main.barButtonChatBadge.text = count.toString()
        } else {
            inCallBinding.main.barButtonChatBadge.visibility = View.GONE
        }
    }

    private fun updateUnseenAiChatCount(count: Int) {
        if (count > 0) {
            inCallBinding.main.barButtonAiChatBadge.visibility = View.VISIBLE
            inCallBinding.main.barButtonAiChatBadge.text = count.toString()
        } else {
            inCallBinding.main.barButtonAiChatBadge.visibility = View.GONE
        }
    }

    /**
     * Entering AUDIO_PLUS hides the waiting overlay, closes the merge dialog and offers a video
     * retry. Any other status turns off the unstable-network dialog and offers going back to audio
     * plus.
     */
    private fun updateCallQuality(callQuality: HLCallQuality) {
        Timber.d("ANDRSDK-1111 callQuality changed: %s", callQuality.status)
        if (callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
            onFirstFrameReady(FirstFrameReadyEvent())
            hideHlInCallDialogFragment(MERGE_FRAGMENT_TAG)
            inCallBinding.main.callQualityButton.setText(R.string.retry_video_connection)
        } else {
            inCallViewModel.disabledUnstableNetworkDialog()
            inCallBinding.main.callQualityButton.setText(R.string.return_to_audio_plus)
        }
    }

  /**
   * Take-photo and choose-photo each have a solid and a stroke style, and exactly one of the two
   * actions is solid as the primary; when take-photo is primary its solid button and choose's
   * stroke button show. In picture-in-picture all of them are hidden.
   */
  private fun updateAudioPlusSourceSelectionUiState(stateMachine: AudioPlusSourceSelectionUiState) {
    Timber.d(">>>>showAudioPlusSourceSelectionDialog changed: %s", stateMachine)
    // Document choice is offered to every role except RECEIVER, and never in picture-in-picture.
    inCallBinding.main.apChooseDocument.visibility = if (!isPiPOn() && inCallViewModel.localRoleType.value != RoleType.RECEIVER) View.VISIBLE else View.GONE
    if (stateMachine.isTakePhotoPrimaryButton) {
      inCallBinding.main.apChoosePhotoSolid.visibility = View.GONE
      inCallBinding.main.apChoosePhotoStroke.visibility = if (isPiPOn()) View.GONE else View.VISIBLE
      inCallBinding.main.apTakePhotoSolid.visibility = if (isPiPOn()) View.GONE else View.VISIBLE
      inCallBinding.main.apTakePhotoStroke.visibility = View.GONE
    } else {
      inCallBinding.main.apChoosePhotoSolid.visibility = if (isPiPOn()) View.GONE else View.VISIBLE
      inCallBinding.main.apChoosePhotoStroke.visibility = View.GONE
      inCallBinding.main.apTakePhotoSolid.visibility = View.GONE
      inCallBinding.main.apTakePhotoStroke.visibility = if (isPiPOn()) View.GONE else View.VISIBLE
    }

    // While the picker shows, a backdrop covers the render. At half alpha a tap on it closes the
    // picker and shows the return button; at full alpha it only blocks touches.
    if (stateMachine.isShown) {
      inCallBinding.main.apSourceSelectionDialog.visibility = View.VISIBLE
      inCallBinding.main.noSharedContentFrame.visibility = View.VISIBLE
      if (stateMachine.isBackgroundTransparent) {
        inCallBinding.main.noSharedContentFrame.alpha = 0.5f
        inCallBinding.main.noSharedContentFrame.setOnClickListener { view -> inCallViewModel.closeAudioPlusResourceSelectionUi() }
      } else {
        inCallBinding.main.noSharedContentFrame.alpha = 1f
        inCallBinding.main.noSharedContentFrame.setOnClickListener(null)
      }
      // Returns true for every touch so nothing reaches the render underneath. A consumed touch
      // never becomes a click, so performClick is called here to run the click listener.
      inCallBinding.main.noSharedContentFrame.setOnTouchListener { view, motionEvent ->
        if (stateMachine.isBackgroundTransparent) {
          view.performClick()
          inCallViewModel.showReturnBtn()
        }
        true
      }
    } else {
      // INVISIBLE keeps the hidden picker's layout space. The backdrop may stay as an opaque cover
      // with no click action.
      inCallBinding.main.apSourceSelectionDialog.visibility = View.INVISIBLE
      if (stateMachine.isShowNoSharedContentFrame) {
        inCallBinding.main.noSharedContentFrame.alpha = 1f
        inCallBinding.main.noSharedContentFrame.setOnClickListener(null)
        inCallBinding.main.noSharedContentFrame.visibility = View.VISIBLE
      } else {
        inCallBinding.main.noSharedContentFrame.visibility = View.INVISIBLE
      }
    }
    inCallBinding.main.apStartVideo.visibility = if (isPiPOn() || !stateMachine.isShowStartVideoButtonShown) View.GONE else View.VISIBLE

    // Both helper texts need the receiver's name; without one they fall back to the receiver
    // camera-disabled text.
    val receiverName = inCallViewModel.receiverName
    when (stateMachine.sourceSelectionTextMode) {
      SourceSelectionTextMode.AUDIO_PLUS_OFF_HELPER -> {
        if (receiverName != null) {
          inCallBinding.main.apSourceSelectionText.text = getString(R.string.ap_mode_off_helper, receiverName)
        } else {
          inCallBinding.main.apSourceSelectionText.text = getString(R.string.ap_mode_off_receiver_camera_disabled)
        }
      }
      SourceSelectionTextMode.AUDIO_PLUS_ON_HELPER -> {
        if (inCallViewModel.receiverName != null) {
          // Only this text is parsed as HTML, so its string resource may contain markup.
          inCallBinding.main.apSourceSelectionText.text = Html.fromHtml(getString(R.string.ap_mode_on_helper))
        } else {
          inCallBinding.main.apSourceSelectionText.text = getString(R.string.ap_mode_off_receiver_camera_disabled)
        }
      }
      SourceSelectionTextMode.AUDIO_PLUS_OFF_RECEIVER -> {
        val resId = if (stateMachine.isCameraDisabled) R.string.ap_mode_off_receiver_camera_disabled else R.string.ap_mode_off_receiver
        inCallBinding.main.apSourceSelectionText.setText(resId)
      }
      SourceSelectionTextMode.AUDIO_PLUS_ON_RECEIVER -> {
        val resId = R.string.ap_mode_on_receiver
        inCallBinding.main.apSourceSelectionText.setText(resId)
      }
      else -> {}
    }
  }

  /**
   * PHOTO_MODE_OFF handling uses lastPhotoMode, the mode being left, so the matching notice shows;
   * lastPhotoMode is then overwritten with the new mode.
   */
  private fun updatePhotoMode(photoMode: PhotoMode) {
    when (photoMode) {
      PhotoMode.PHOTO_MODE_OFF -> {
        exitPhotoMode(inCallViewModel.lastPhotoMode)
      }
      // Entering PHOTO_MODE_FREEZE or PHOTO_MODE_GHOP refreshes image types and fades out the
      // waiting overlay.
      PhotoMode.PHOTO_MODE_FREEZE, PhotoMode.PHOTO_MODE_GHOP -> {
        updateImageTypes()
        onFirstFrameReady(FirstFrameReadyEvent())
      }
      else -> {}
    }
    inCallViewModel.lastPhotoMode = photoMode
  }

  private fun updateDocSharingMode(docSharingMode: DocSharingMode) {
    if (docSharingMode == DocSharingMode.DOC_SHARING_OFF) {
      exitDocSharingMode(oldDocSharingMode)
    } else {
      // Viewers who are not the presenter get a start notice, and only when sharing begins from
      // OFF.
      if (oldDocSharingMode == DocSharingMode.DOC_SHARING_OFF && !inCallViewModel.isCurrentUserDocSharingPresenter()) {
        inCallNotificationManager.showInCallNotification(getString(R.string.startDocShare), NotificationColorType.INFO)
      }

      inCallViewModel.setPhotoTransformMatrixFromGSS()

      // Navigation mode pauses drawing. The presenter uploads page 1 only on first entry from OFF
      // while the session has no current page (docSharingCurrentPage 0). A PDF that cannot be
      // opened ends sharing instead.
      if (docSharingMode == DocSharingMode.NAVIGATION_MODE) {
        gestureRouter.disableTelestration()
        if (oldDocSharingMode == DocSharingMode.DOC_SHARING_OFF && inCallViewModel.isCurrentUserDocSharingPresenter() && inCallViewModel.gssSessionState.docSharingCurrentPage == 0) {
          try {
            inCallViewModel.documentUploadPage(1,
              PictureManager.getInstance().getDocumentPage(1, this, pdfiumCore, inCallViewModel.pdfUri, inCallViewModel.pdfPassword))
          } catch (e: IllegalStateException) {
            Timber.e(e, "couldn't open file")
            inCallViewModel.documentExit()
          }
        }
      } else if (docSharingMode == DocSharingMode.MARKUP_MODE) {
        // Markup mode turns drawing back on only if it was on when a tool was last chosen, and
        // prompts the user to draw once a page exists.
        if (isTelestrationOn) gestureRouter.enableTelestration()
        if (inCallViewModel.hasCurrentDocSharingPage()) showMarkupModeMessage()
      }
      update3dProcessingIcon()
    }
    oldDocSharingMode = docSharingMode
  }

  private fun updateDocSharingResource() {
    // A new page resource matters only while sharing; it refreshes image types and hides the
    // waiting overlay.
    if (inCallViewModel.isDocSharing) {
      updateImageTypes()
      onFirstFrameReady(FirstFrameReadyEvent())
    }
  }

  /**
   * Chooses the upload text by MIME type, with photo for anything that is not video or document;
   * downloads use a receiving text instead. The owner's name comes from matching each
   * participant's userId string to owner, and stays empty if none matches.
   */
  private fun updateGssResourceTransmissionState(gssResourceTransmissionState: GssResourceTransmissionState) {
    var message = when (gssResourceTransmissionState.mimeType) {
      GssResourceTransmissionState.MimeType.VIDEO -> getString(R.string.SENDING_VIDEO)
      GssResourceTransmissionState.MimeType.DOCUMENT -> getString(R.string.SENDING_DOCUMENT)
      else -> getString(R.string.SENDING_PHOTO)
    }
    Timber.d("ANDRSDK-761 on GssResourceTransmissionState updated:\n%s", gssResourceTransmissionState)
    var owner = ""
    inCallViewModel.participants.forEach {
      if (TextUtils.equals(it.userId.toString(), gssResourceTransmissionState.owner)) {
        owner = it.name
      }
    }
    if (gssResourceTransmissionState.direction == GssResourceTransmissionState.Direction.DOWNLOADING) {
      message = getString(R.string.RECEIVING_PHOTO, owner)
    }
    // The permanent notice is posted once, when a transfer starts at 0 percent; later updates only
    // move the bar, for example 0 posts the notice and 40 sets the bar to 40. The bar's flag turns
    // true once isTransmitting is false.
    if (gssResourceTransmissionState.isTransmitting && gssResourceTransmissionState.percentComplete == 0) {
      inCallNotificationManager.showInCallNotification(
        message,
        NotificationColorType.INFO,
        NotificationDismissType.PERMANENT,
        NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT)
    }
    inCallNotificationManager.changeProgressBar(gssResourceTransmissionState.percentComplete, !gssResourceTransmissionState.isTransmitting)
  }

  private fun updateShouldShowScreenCapture(showScreenCapture: Boolean) {
    // The animated background is installed only when the button will be shown; if none is created
    // the previous background stays.
    if (showScreenCapture) {
      val animationDrawable: AnimatedStateListDrawable? = AnimUtils.createScreenCaptureAnimation(this)
      if (animationDrawable != null) {
        inCallBinding.main.onScreenButtonScreenCapture.background = animationDrawable
      }
    }
    inCallBinding.main.onScreenButtonScreenCapture.visibility = if (isPiPOn() || !showScreenCapture) View.GONE else View.VISIBLE
  }

  private fun updateShouldShowCancelButton(shouldShow: Boolean) {
    inCallBinding.main.uploadCancelButton.visibility = if (shouldShow) View.VISIBLE else View.GONE
  }

    /**
     * Each button is shown or hidden according to its isShown flag in the state.
     */
    private fun updatePrimaryActionBarUiState(actionBarUiState: PrimaryBarStateProcessor.PrimaryActionBarUiState) {
        inCallBinding.main.barButtonMainMenu.visibility =
            if (actionBarUiState.mainButtonUiState.isShown) View.VISIBLE else View.GONE
        inCallBinding.main.barButtonShare.visibility =
            if (actionBarUiState.shareButtonUiState.isShown) View.VISIBLE else View.GONE
        inCallBinding.main.barButtonMerge.visibility =
            if (actionBarUiState.mergeButtonUiState.isShown) View.VISIBLE else View.GONE
        inCallBinding.main.barButtonParticipantsMenu.visibility =
            if (actionBarUiState.participantButtonUiState.isShown) View.VISIBLE else View.GONE

        inCallBinding.main.barButtonCameraToggle.visibility =
            if (actionBarUiState.cameraButtonUiState.isShown) View.VISIBLE else View.GONE
        inCallBinding.main.barButtonMic.visibility =
            if (actionBarUiState.microphoneButtonUiState.isShown) View.VISIBLE else View.GONE

        // When on, share and merge switch to a dark gray icon over colorOnSurface (share) or white
        // (merge). When off, they use an accent or dark gray background under a colorOnSurface
        // icon.
        inCallBinding.main.barButtonShareImage.backgroundTintList = ColorStateList.valueOf(
            if (actionBarUiState.shareButtonUiState.isOn) {
                ContextCompat.getColor(
                    this@InCallActivity,
                    R.color.colorOnSurface
                )
            } else {
                ContextCompat.getColor(
                    this@InCallActivity,
                    R.color.inCallAccentColor
                )
            }
        )
        inCallBinding.main.barButtonMergeImage.backgroundTintList = ColorStateList.valueOf(
            if (actionBarUiState.mergeButtonUiState.isOn) {
                Color.WHITE
            } else {
                Color.DKGRAY
            }
        )
        inCallBinding.main.barButtonShareImage.setColorFilter(
            if (actionBarUiState.shareButtonUiState.isOn) {
                Color.DKGRAY
            } else {
                ContextCompat.getColor(this@InCallActivity, R.color.colorOnSurface)
            }
        )
        inCallBinding.main.barButtonMergeImage.setColorFilter(
            if (actionBarUiState.mergeButtonUiState.isOn) {
                Color.DKGRAY
            } else {
                ContextCompat.getColor(this@InCallActivity, R.color.colorOnSurface)
            }
        )

        // Mic and camera icons follow the same state, and the picture-in-picture controller offers
        // camera control only while the camera button is shown.
        updateMuteIcon()
        updateCameraIcon(actionBarUiState.cameraButtonUiState.isOn)
        pipController.cameraAvailable = actionBarUiState.cameraButtonUiState.isShown

        inCallBinding.main.barButtonLiveCaptionsMenu.isVisible =
            !isPiPOn() && actionBarUiState.liveCaptionsButtonUiState.isShown

        inCallBinding.main.barButtonLiveCaptionsMenu.isActivated =
            actionBarUiState.liveCaptionsButtonUiState.isOn

    }

    private fun updateSecondaryActionBarUiState(actionBarUiState: SecondaryBarStateProcessor.SecondaryActionBarUiState) {
        inCallBinding.main.barButtonChat.isVisible = actionBarUiState.chatButtonUiState.isShown
        inCallBinding.main.barButtonAnnotationErase.isVisible =
            actionBarUiState.eraseButtonUiState.isShown
        inCallBinding.main.barButtonAnnotationUndo.isVisible = actionBarUiState.undoButtonUiState.isShown
        setUpAnnotationToolArea(actionBarUiState)

        inCallBinding.main.qkoSelectContainer.setQkoPointerSelected(actionBarUiState.editQKOButtonUiState.isOn)
    }

    private fun setUpAnnotationToolArea(actionBarUiState: SecondaryBarStateProcessor.SecondaryActionBarUiState) {
        inCallBinding.main.barButtonQuickKnowledge.isVisible =
            actionBarUiState.qKOButtonUiState.isShown
        inCallBinding.main.barButtonEditQuickKnowledge.isVisible =
            actionBarUiState.editQKOButtonUiState.isShown
        inCallBinding.main.barButtonEditQuickKnowledge.isSelected =
            actionBarUiState.editQKOButtonUiState.isOn

        inCallBinding.main.telestrationMenuContainer.isVisible =
            actionBarUiState.annotationButtonUiState.isShown
        inCallBinding.main.telestrationSelectedBackground.isSelected =
            actionBarUiState.annotationButtonUiState.isOn
        inCallBinding.main.barButtonAnnotationTool.isSelected =
            actionBarUiState.annotationButtonUiState.isOn

        // The tool icon defaults to pen, and the tint to "#ffffff", when the state has no tool or
        // color.
        inCallBinding.main.barButtonAnnotationTool.setImageDrawable(
            ContextCompat.getDrawable(
                this@InCallActivity, getTelestrationIcon(actionBarUiState.annotationTool ?: TelestrationTool.PEN)
            )
        )

        inCallBinding.main.telestrationSelectedBackground.imageTintList = ColorStateList.valueOf(
            Color.parseColor(actionBarUiState.annotationColor?.colorString ?: "#ffffff")
        )
    }

    /**
     * Pen and pin have their own icons; arrow and any other tool show the arrow icon.
     */
    private fun getTelestrationIcon(tool: TelestrationTool): Int {
        return when (tool) {
            TelestrationTool.PEN -> R.drawable.hltheme_ic_telestration_pen_blank
            TelestrationTool.ARROW -> R.drawable.hltheme_ic_telestration_arrow_blank
            TelestrationTool.PIN -> R.drawable.hltheme_ic_telestration_2d_pin_blank
            else -> R.drawable.hltheme_ic_telestration_arrow_blank
        }
    }

    private fun updateScreenButtonsUiState(buttonsState: OnScreenStateProcessor.OnScreenUiState) {
        inCallBinding.main.onScreenButtonFreeze.isVisible =
            !isPiPOn() && buttonsState.freezeButtonUiState.isShown
        inCallBinding.main.onScreenButtonCameraSwap.isVisible =
            !isPiPOn() && buttonsState.swapCameraButtonUiState.isShown
        updateShouldShowScreenCapture(buttonsState.screenCaptureButtonUiState.isShown)
        // The freeze button inverts like the bar buttons: a white background with a dark gray icon
        // while frozen, and the reverse otherwise.
        inCallBinding.main.onScreenButtonFreeze.backgroundTintList = ColorStateList.valueOf(
            if (buttonsState.freezeButtonUiState.isOn) {
                Color.WHITE
            } else {
                Color.DKGRAY
            }
        )
        inCallBinding.main.onScreenButtonFreeze.setColorFilter(
            if (buttonsState.freezeButtonUiState.isOn) {
                Color.DKGRAY
            } else {
                Color.WHITE
            }
        )

        // The zoom in and out buttons need both the zoom button visible and its menu expanded.
        val isZoomVisible =
            !isPiPOn() && buttonsState.zoomButtonUiState.isShown

        inCallBinding.main.onScreenButtonZoomControl.isVisible = isZoomVisible
        inCallBinding.main.onScreenButtonZoomControlIn.isVisible =
            isZoomVisible && buttonsState.zoomButtonUiState.isExpandedMenuOpen
        inCallBinding.main.onScreenButtonZoomControlOut.isVisible =
            isZoomVisible && buttonsState.zoomButtonUiState.isExpandedMenuOpen
        inCallBinding.main.onScreenButtonZoomControl.text = buttonsState.zoomButtonUiState.buttonText
    }

    /**
     * The argument order flips here: this method takes camera first, and the view model call takes
     * mic first.
     */
    private fun updatePermissions(camPermissions: Boolean, micPermissions: Boolean) {
        inCallViewModel.micOrCamPermissionsChanged(micPermissions, camPermissions)
    }

    /**
     * If any permission is missing the whole set is requested, including ones already granted.
     * Bluetooth-connect and phone-state are added only on S and later, and notifications only on
     * TIRAMISU and later.
     */
    private fun checkCameraMicBluetoothPhoneStatePermission() {
        if (!PermissionsUtil.checkMicrophonePermission(this) ||
            !PermissionsUtil.checkCameraPermission(this) ||
            !PermissionsUtil.checkBluetoothConnectPermission(this) ||
            !PermissionsUtil.checkReadPhoneStatePermission(this) ||
            !PermissionsUtil.checkNotificationPermissions(this)
        ) {
            val permissionsToCheck = mutableListOf<String>()
            permissionsToCheck.add(Manifest.permission.RECORD_AUDIO)
            permissionsToCheck.add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionsToCheck.add(Manifest.permission.BLUETOOTH_CONNECT)
                permissionsToCheck.add(Manifest.permission.READ_PHONE_STATE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsToCheck.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            ActivityCompat.requestPermissions(
                this,
                permissionsToCheck.toTypedArray(),
                Constants.REQUEST_CODE_CAMERA_AND_MIC_AND_BLUETOOTH_PHONE_STATE
            )
        }
        // Reports the current grants immediately, before the user has answered; the result handler
        // reports again afterwards.
        updatePermissions(
            PermissionsUtil.checkCameraPermission(this),
            PermissionsUtil.checkMicrophonePermission(this)
        )
    }

    private fun requestMicPermission() {
        // Requests only the mic, under a code that onRequestPermissionsResult routes back to
        // onMute.
        if (!PermissionsUtil.checkMicrophonePermission(this)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                Constants.REQUEST_CODE_MIC
            )
        }
    }

    /*
    * Checks camera and mic availability and permissions and updates the view model when they changed
    * returns the no cam and/or no mic message, or 0 if both are available
    */
    private fun configCameraAndMicStatusInApp(): Int {
        // A capability counts only if the device has the hardware and the permission is granted,
        // so a device without a camera reports camera false even with the permission.
        val camPermissions =
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && PermissionsUtil.checkCameraPermission(
                this
            )
        val micPermissions =
            packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) && PermissionsUtil.checkMicrophonePermission(
                this
            )

        // The view model is updated only when a value differs from what it holds; both values are
        // sent together either way.
        when {
            inCallViewModel.micPermissionsGranted != micPermissions -> updatePermissions(
                camPermissions,
                micPermissions
            )

            inCallViewModel.camPermissionsGranted != camPermissions -> updatePermissions(
                camPermissions,
                micPermissions
            )
        }

        // Message priority is both missing, then mic, then camera. Callers test for 0, meaning
        // there is nothing to show.
        return when {
            !inCallViewModel.micPermissionsGranted && !inCallViewModel.camPermissionsGranted ->
                R.string.no_camera_and_microphone_detected

            !inCallViewModel.micPermissionsGranted ->
                R.string.no_microphone_detected

            !inCallViewModel.camPermissionsGranted ->
                R.string.no_camera_detected

            else ->
                0
        }
    }

    private fun uncheckButton(pos: Int) {
        // Dots are found by the resource name "page" plus the index, so 2 finds page2; pos must
        // name an existing dot.
        val page = "page$pos"
        val idViewCheckBox =
            findViewById<View>(resources.getIdentifier(page, "id", packageName)) as AppCompatImageView
        idViewCheckBox.setImageResource(R.drawable.ic_baseline_color_donut)
    }

    private fun checkButton(pos: Int) {
        val page = "page$pos"
        val idViewCheckBox =
            findViewById<View>(resources.getIdentifier(page, "id", packageName)) as AppCompatImageView
        idViewCheckBox.setImageResource(R.drawable.ic_baseline_color_donut_filled)
    }

    /**
     * Public and takes a View so layout click handlers can call it. Dot ids jump straight to their
     * page and unknown ids go to page 0. Only the new dot is filled here; updateRenderFrame,
     * reached through the pager's page callback, empties the others.
     */
    fun onF2FNavigationClickHandler(v: View) {
        val nextPage = when (v.id) {
            (R.id.navigate_f2f_left) -> {
                // Subtract one from the currentItem, stopping at the first page
                if (inCallBinding.main.renderFrameViewPager.currentItem <= 0) {
                    0
                } else {
                    inCallBinding.main.renderFrameViewPager.currentItem - 1
                }
            }

            (R.id.navigate_f2f_right) -> {
                // Add one to the currentItem, stopping at the last page
                if (inCallBinding.main.renderFrameViewPager.currentItem < adapter.itemCount - 1) {
                    inCallBinding.main.renderFrameViewPager.currentItem + 1
                } else {
                    adapter.itemCount - 1
                }
            }

            (R.id.page0) -> 0

            (R.id.page1) -> 1

            (R.id.page2) -> 2

            else -> 0
        }
        inCallBinding.main.renderFrameViewPager.currentItem = nextPage
        checkButton(nextPage)
    }

    /**
     * More than one remote participant selects the multi-party layout; zero or one selects
     * two-party.
     */
    private fun getLayoutState(): RenderFrameLayout.LayoutState {
        return if (inCallViewModel.getRemoteParticipants().size > 1) {
            RenderFrameLayout.LayoutState.MULTI_PARTY
        } else {
            RenderFrameLayout.LayoutState.TWO_PARTY
        }
    }

    /**
     * Rebuilds the screen for the new configuration. The PDF page, the QKO and caption visibility
     * are read from the old views before the binding is replaced. The renderer, current UI values
     * and click listeners are attached only after setContentView installs the new views.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        cameraController?.onConfigurationChanged()
        val currentPdfPage = getCurrentPdfPage()
        val currentQkoUid = inCallBinding.main.qkoSelectContainer.qkoController.currentQkoUid
        // Captions are remembered as visible only outside picture-in-picture.
        val wasCaptionsListVisible =
            inCallBinding.main.captionsList.isVisible && !isInPictureInPictureMode
        inCallBinding = InCallBinding.inflate(layoutInflater)
        // The notification manager holds a view of the old layout, so a new one is made for the
        // new layout.
        inCallNotificationManager =
            InCallNotificationManager(inCallBinding.main.notificationLayout, this)
        setContentView(inCallBinding.root)

        // In order to load PDF for multiple orientation
        if (currentPdfPage != null) {
            // Reloads the saved 0-based page without calling documentEnter again.
            loadPdfView(false, currentPdfPage)
        }

        // In order to show QKO for multiple orientation
        if (currentQkoUid != null) {
            // The QKO position is requested again so the new container can place the overlay.
            inCallViewModel.obtainQkoPosition(currentQkoUid)
        }

        inCallBinding.main.captionsList.isVisible = wasCaptionsListVisible
        setTouchListener()

        // Reattach input frame touch listener b/c main is a different view hierarchy now
        inCallBinding.main.inputFrame.setOnTouchListener(touchListener)
        updateRendererOnConfigurationChanged()
        rebindUi()
        setupButtonClickListeners()
        // A popup open before the change is reopened through the view model, whose on-screen state
        // then calls showTelestrationMenu.
        if (inCallActionTelestrationMenu != null) {
            inCallViewModel.showTelestrationMenu()
        }
        (inCallViewModel.audioPlusSourceSelectionUiState.value as? AudioPlusSourceSelectionStateProcessor.AudioPlusSourceSelectionUiState)?.let {
            updateAudioPlusSourceSelectionUiState(it)
        }
        // The side container is a new, empty view. The existing fragment is removed and added
        // again to attach its view there, and commitAllowingStateLoss avoids an exception if state
        // was already saved.
        val settingsFragment =
            supportFragmentManager.findFragmentById(R.id.settings_fragment_container)
        if (settingsFragment == null) {
            inCallBinding.settingsFragmentContainer.hide()
        } else {
            // Re-adds the settings fragment so we can restore all fragment state.
            supportFragmentManager.beginTransaction().remove(settingsFragment)
                .commitAllowingStateLoss()
            supportFragmentManager.beginTransaction()
                .add(R.id.settings_fragment_container, settingsFragment).commitAllowingStateLoss()
            inCallBinding.settingsFragmentContainer.show()
        }
        // Reapplies picture-in-picture hiding to the new views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateUiForPip(isInPictureInPictureMode)
        }
    }

    private fun updateRendererOnConfigurationChanged() {
        createRenderer()
        updateRenderFrame()
    }

    private fun getCurrentPdfPage(): Int? {
        return if (inCallViewModel.isDocSharing) inCallBinding.main.pdfView.currentPage else null
    }

    /**
     * Face-to-face pauses the surface, switches to the basic renderer and shows pages of four
     * participants. Every other role draws into one RenderSurfaceView, created once and reused, in
     * coop layout.
     */
    private fun updateRenderFrame() {
        val roleType = inCallViewModel.localRoleType.value
        when (roleType) {
            RoleType.FACE_TO_FACE -> {
                renderSurface?.onPause()
                inCallViewModel.videoStreamService?.let {
                    Timber.d("andrsdk-398 switching to basic")
                    it.switchToBasicRenderer()
                }
                // Page dots appear only above four participants, with pages = ceil(n / 4): 5
                // participants give 2 dots and 9 give 3. Only page0 to page2 exist.
                if (inCallViewModel.participants.size > 4) {
                    inCallBinding.main.f2fNavagationLayout.visibility = View.VISIBLE
                    val pageCount =
                        ceil((inCallViewModel.participants.size.toFloat() / 4).toDouble())
                            .toInt()
                    for (i in 0..2) {
                        val pageResId =
                            resources.getIdentifier("page$i", "id", packageName)
                        if (i + 1 > pageCount) {
                            findViewById<View>(pageResId).visibility = View.GONE
                        } else {
                            findViewById<View>(pageResId).visibility = View.VISIBLE
                        }
                        uncheckButton(i)
                    }
                    // All dots are emptied first, then only the pager's current page is filled.
                    checkButton(inCallBinding.main.renderFrameViewPager.currentItem)
                } else {
                    inCallBinding.main.f2fNavagationLayout.visibility = View.GONE
                }
                updateF2fViewPosition()
                updateRendererParticipantStreams()
                adapter.setParticipantCount(inCallViewModel.participants.size)
            }
            else -> {
                inCallBinding.main.f2fNavagationLayout.visibility = View.GONE
                if (renderSurface == null) {
                    renderSurface = RenderSurfaceView(
                        this,
                        gestureRouter
                    )
                }
                renderSurface?.onResume()
                renderFrame.convertToCoopMode(renderSurface, RenderFrameLayout.LayoutState.COOP)
                adapter.setParticipantCount(inCallViewModel.participants.size)
                inCallViewModel.switchToCustomRenderer()
            }
        }

        // Show Image Only in case of Source Preview
        inCallBinding.main.renderFrameViewPager.isVisible =
            roleType != RoleType.SOURCE_PREVIEW
    }

    /**
     * Asks for the current page's slot range, for example page 1 passes 4 and 7, together with the
     * layout chosen from the remote count.
     */
    private fun updateRendererParticipantStreams() {
        renderFrame.updateParticipantStreams(
            inCallViewModel.getParticipantStreams(
                f2fViewPosition * 4,
                f2fViewPosition * 4 + 3
            ), getLayoutState()
        )
    }

    /**
     * Clamps to 0..2 first, then steps back further if that page would be empty.
     */
    private fun setF2fViewPosition(position: Int) {
        f2fViewPosition = min(max(position, 0), 2)
        updateF2fViewPosition()
        updateRenderFrame()
    }

    /**
     * Moves the page back until its first slot holds a participant, stopping at 0. With 5
     * participants on page 2, 2*4+1 = 9 > 5 moves to page 1, and 1*4+1 = 5 ≤ 5 keeps page 1. With
     * no participants it ends at 0.
     */
    private fun updateF2fViewPosition() {
        val pcount = inCallViewModel.participants.size
        var correct = false
        while (!correct) {
            if (f2fViewPosition * 4 + 1 > pcount) {
                --f2fViewPosition
            } else {
                correct = true
            }
            if (f2fViewPosition < 0) {
                f2fViewPosition = 0
                correct = true
            }
        }
    }

    private fun setTouchListener() {
        // After a configuration change the existing router is kept and only told about the change,
        // so its tool and color fields persist.
        if (::gestureRouter.isInitialized) {
            gestureRouter.onConfigurationChanged(this)
        } else {
            gestureRouter =
                GestureRouter(this)
        }
        inCallViewModel.setGestureRouter(gestureRouter)
        // Returning false passes the touch to views below, and true consumes it. Every path past
        // the early exits consumes the touch, even when no renderer rect exists yet.
        touchListener = View.OnTouchListener setTouchListener@{ _: View?, event: MotionEvent ->
            // Don't do hacks that try to make render objects when we're face-to-face
            if (inCallViewModel.localRoleType.value == RoleType.FACE_TO_FACE) return@setTouchListener false

            // The messages that are sent when editing can conflict w/ dragging things around
            if (inCallViewModel.optionSelectedMenu == MenuSelectedOption.EDIT_QKO) return@setTouchListener false
            // Disable renderer actions in case of self-screen sharing
            if (inCallViewModel.isSelfScreenSharing.value == true) return@setTouchListener false
            val rendererRect = renderSurface?.rendererRect
            if (rendererRect != null) {
                gestureRouter.routeTouchEvent(event, rendererRect)
                return@setTouchListener true
            }
            Timber.e("On touch event while rendererRect is null")
            true
        }
        // Dragging the captions list pauses the fade timer, and dropping it restarts the full
        // delay.
        inCallBinding.main.captionsList.setOnTouchListener(
            OnDragTouchListener(
                inCallBinding.main.captionsList,
                object : OnDragTouchListener.OnDragActionListener {
                    override fun onDragStart(view: View) {
                        stopCaptionFading()
                    }

                    override fun onDrag(view: View) {
                        stopCaptionFading()
                    }

                    override fun onDragEnd(view: View) {
                        stopCaptionFading(true)
                    }
                })
        )
    }

    /**
     * Rebuilds the local UI from the session state after a join or a state refresh. The frozen and
     * photo-mode flags are read first and used in the receiver check below.
     */
    private fun setupFromGssState() {
        val frozen = inCallViewModel.isFrozen
        val isPhotoMode = inCallViewModel.isPhotoMode
        updateImageTypes()
        if (inCallViewModel.isDocSharing) {
            inCallViewModel.onDocSharingChanged("", oldDocSharingMode)
        } else {
            restoreUIAfterDocSharing()
        }
        // A receiver found frozen outside photo mode unfreezes its field.
        if (inCallViewModel.localRoleType.value == RoleType.RECEIVER && frozen && !isPhotoMode) {
            inCallViewModel.freezeField(false)
        }
        // The waiting overlay is hidden once a first frame exists, or for a receiver whose helper
        // camera is off, since there is no video to wait for.
        if (inCallViewModel.isFirstFrameReceived ||
            !inCallViewModel.isParticipantCameraOn(inCallViewModel.helperId) &&
            inCallViewModel.localRoleType.value == RoleType.RECEIVER
        ) {
            onFirstFrameReady(FirstFrameReadyEvent())
        }
        // Local telestrations are cleared and redrawn from the state so the drawings match the
        // session.
        TelestrationManager.getInstance().clearTelestrationModels()
        inCallViewModel.drawTelestrationFromState()
        // A bad matrix from the state is logged and setup continues.
        try {
            inCallViewModel.setPhotoTransformMatrixFromGSS()
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "Error setting matrix from GSS")
        }
        checkForDisabledFeatures()
        update3dProcessingIcon()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraController?.onActivitySaveInstanceState(this, outState)
    }

    override fun onStart() {
        super.onStart()

        //make sure the service is running first before binding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startService(Intent(this, HLClient.inCallService))
        } else {
            startService(Intent(this, HLClient.inCallService))
        }

        // Bind to in-call gss service
        bindService(Intent(this, HLClient.inCallService), inCallServiceConnection, Context.BIND_AUTO_CREATE)

        // On the first start the service is not yet connected, so only later starts, with the
        // service still bound, reach the controller.
        cameraController?.onActivityStarted(this)

    }

    override fun onStop() {
        super.onStop()


        cameraController?.onActivityStopped(this)

    }

    /**
     * Register to eventBus if not already registered
     */
    private fun registerToEventBus() {
        if (!registeredToEventBus) {
            EventBus.getDefault().register(this)
            registeredToEventBus = true
        }
    }

    /**
     * Unregister from eventBus if already registered
     */
    private fun unregisterFromEventBus() {
        if (registeredToEventBus) {
            EventBus.getDefault().unregister(this)
            registeredToEventBus = false
        }
    }

    override fun onDestroy() {
        Timber.v("onDestroy")
        super.onDestroy()

        cameraController?.onActivityDestroyed(this)

        // Takes this activity away from the controllers before the rest of the teardown.
        bindWithService(null)

        // if you exit when a call is still active, you need to minimize it
        if (!HLGssVideoManager.isCallFinished) {
            onMinimizeCall()
        }
        // TODO: If minimized, release the surfaceView's surfaces and availableSurfaces list for freeing up memory
        if (!isGoingToMiniView) {
            renderSurface?.onPause()
        }
        renderSurface = null

        val inCallService = this.service
        if (inCallService != null) {
            unbindService(inCallServiceConnection)
            this.service = null
        }

        // When the activity is actually finishing, dispose the PiPActivityController so it can clean up all the handlers.
        if (isFinishing) {
            this.pipController.dispose()
        }

        unregisterFromEventBus()
    }

    /**
     * Reattaches the render touch listener that onPause removed.
     */
    override fun onResume() {
        Timber.v("onResume")
        super.onResume()

        inCallBinding.main.inputFrame.setOnTouchListener(touchListener)

        //TODO we always resume the onDraw frame even if the activity in MiniView.
        renderSurface?.onResume()

        inCallViewModel.onMinimizeCallExit()

        // If the call ended while the activity was away, the sticky CallFinishedEvent is replayed,
        // showing its toast and finishing, then removed. Without such an event endCall closes the
        // screen.
        if (inCallViewModel.isInCall) {
            cameraController?.onActivityResumed(this)
            inCallViewModel.checkReceptionList()
            configCameraAndMicStatusInApp()
        } else {
            val event = EventBus.getDefault().getStickyEvent(CallFinishedEvent::class.java)
            if (event != null) {
                onCallFinished(event)
                EventBus.getDefault().removeStickyEvent(event)
            } else {
                endCall(CallEndReason.UNKNOWN, false)
            }
        }
    }

    override fun onPause() {
        Timber.v("onPause")
        super.onPause()

        // The role is recorded only when a camera controller exists, and only while the call is
        // active; otherwise it is stored as null.
        cameraController?.let {
            it.onActivityPaused(this)
            oldRoleType =
                if (inCallViewModel.isActive) inCallViewModel.localRoleType.value else null
        }


        // Touches on the render are ignored while paused.
        inCallBinding.main.inputFrame.setOnTouchListener(null)

        //TODO we always pause the onDraw frame even if the activity in MiniView.
        if (!isGoingToMiniView)
            renderSurface?.onPause()
    }

    /**
     * Back goes first to the fragment in the side pane if it handles the press. Otherwise all side
     * panels are popped at once, and only with an empty back stack does the hang-up dialog open.
     */
    override fun onBackPressed() {
        Timber.v("onBackPressed")
        val fragmentInSettings = supportFragmentManager.findFragmentById(R.id.settings_fragment_container)

        if (fragmentInSettings is IOnBackPressedListener && fragmentInSettings.onBackPressed()) {
            return
        }

        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack(null, POP_BACK_STACK_INCLUSIVE)
        else {
            HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.DEBUG, "InCallActivity.onBackPressed()")
            onHangupMenuSelected()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars are hidden again on focus unless the chat panel is open and visible.
        if (hasFocus && !isChatOpened()) {
            hideSystemWindows()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun handlePhotoLockDeniedEvent(event: PhotoLockDeniedEvent?) {
        // Names only the first lock holder in the map; an id with no matching participant is shown
        // as "Anonymous".
        inCallViewModel.gssSessionState.photoLocks?.also { locks ->
            if (locks.isNotEmpty()) {
                locks.keys.firstOrNull()?.also { userId ->

                    val alertMessage = getString(R.string.userLockDescription,
                        inCallViewModel.getParticipantFromId(userId)?.name ?: "Anonymous")

                    inCallNotificationManager.showInCallNotification(alertMessage, NotificationColorType.ALERT)
                }
            }
        }
    }

    /**
     * Handle the [PhotoLockAcquiredEvent]s.
     *
     * @param [event] The [PhotoLockAcquiredEvent] to be handled.
     */
    @Subscribe
    fun handlePhotoLockAcquiredEvent(event: PhotoLockAcquiredEvent) {
        // Only locks taken by someone else are passed to the router; the local participant's own
        // lock is ignored here.
        if (event.participant != inCallViewModel.localParticipant) {
            gestureRouter.onRemoteAcquiredLock(event.lockType)
        }
    }

    /**
     * Handle the [NewSubscriberEvent]s.
     *
     * @param [event] A local notification signaling a new subscriber.
     */
    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun onNewSubscriberEvent(event: NewSubscriberEvent?) {
        Timber.d("andrsdk-355 onNewSubscriberEvent")
        updateRenderFrame()
    }

    private fun showMergeDialog() {
        Timber.d(">>ANDRSDK-1177 showGiverCameraControlHint")
        // Shows at most one merge dialog, found by its tag, and marks the merge button selected.
        if (supportFragmentManager.findFragmentByTag("merge") == null) {
            inCallBinding.main.barButtonMerge.isSelected = true
            MergeDialogFragment().show(supportFragmentManager, "merge")
        }
    }

    private fun dismissMergeDialog() {
        supportFragmentManager.findFragmentByTag("merge")?.let {
            (it as DialogFragment).dismiss()
        }
    }

    /**
     * Show an [HLInCallDialogFragment] instance of dialogFragment with the provided [tag]
     */
    private fun showHlInCallDialogFragment(dialogFragment: HLInCallDialogFragment, tag: String, dismissIfShown: Boolean = false) {
        // With dismissIfShown, an earlier dialog under the same tag is closed first so only the
        // new one remains; without it, a second dialog can stack on the first.
        if (dismissIfShown) {
            dismissDialogByTag(tag)
        }
        dialogFragment.show(supportFragmentManager, tag)
    }

    /**
     * Dismiss the [DialogFragment] with the provided [tag]
     */
    private fun dismissDialogByTag(tag: String) {
        (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismiss()
    }

    /**
     * Hide the [HLInCallDialogFragment] instance of dialogFragment with the provided [tag]
     */
    private fun hideHlInCallDialogFragment(tag: String) {
        // Treats hiding as a negative answer, so the dialog's cancel handling runs (for merge,
        // onMergeCanceled) and the dialog is dismissed.
        supportFragmentManager.findFragmentByTag(tag)?.let {
            onDialogNegativeClick(it as HLInCallDialogFragment)
        }
    }

    /**
     * Executes rendering/animations for screen capture, as well as triggering the capture itself
     */
    private fun onScreenCapture() {
        EventBus.getDefault().post(AnalyticsEvent("screen_capture"))

        performScreenCapture()
    }

    /**
     * Captures a screen shot of the [renderSurface]
     */
    private fun performScreenCapture() {
        // Does nothing without a render surface. The capture button is unclickable until the
        // shutter's fade in and fade out finish or are cancelled.
        renderSurface?.apply {
            inCallBinding.main.onScreenButtonScreenCapture.isClickable = false

            val shutterAnimationCallback = object : AnimUtils.AnimationCallback {
                override fun onAnimationEnd(view: View) {
                    inCallBinding.main.onScreenButtonScreenCapture.isClickable = true
                }

                override fun onAnimationCancel(view: View) {
                    inCallBinding.main.onScreenButtonScreenCapture.isClickable = true
                }
            }

            AnimUtils.fadeIn(
                inCallBinding.main.shutterView, 100, 0, object : AnimUtils.AnimationCallback {
                    // Once the shutter is shown, fade it out again
                    override fun onAnimationEnd(view: View) {
                        AnimUtils.fadeOut(view, 100, 0, shutterAnimationCallback)
                    }

                    override fun onAnimationCancel(view: View) {
                        shutterAnimationCallback.onAnimationCancel(view)
                    }
                })

            // The player releases itself when the shutter sound completes.
            val shutterSound = MediaPlayer.create(this@InCallActivity, R.raw.screen_capture_shutter)
            shutterSound.setOnCompletionListener {
                shutterSound.release()
            }
            shutterSound.start()

            // Called immediately, in parallel with the flash animation, not after it.
            screenCapture()
        }
    }

    private fun onParticipantMenuSelected() {
        Timber.d("onParticipantMenu Selected")
        showSecondaryFragment(ParticipantsFragment(), "Participants")
    }

    /**
     * Display dialog asking end call for all
     */
    private fun showEndCallForAllDialog() {
        // The "remove_all_participant_tag" tag makes onDialogPositiveClick end the call with
        // endForAll set to true.
        val dialog = HLInCallDialogFragment.newAlertWithCancelInstance(null, getString(R.string.end_call_for_all_message))!!
        showHlInCallDialogFragment(dialog, "remove_all_participant_tag")
    }

    private fun onChatButtonSelected() {
        // The userId is cast to String, so the local participant's id must hold a String.
        showSecondaryFragment(
            ChatBoxFragment.newInstance(
                inCallViewModel.localParticipant.userId as String
            ), CHAT_BOX_TAG
        )

    }

    private fun onAiChatButtonSelected() {
        showSecondaryFragment(
            AiChatBoxFragment.newInstance(
                inCallViewModel.localParticipant.userId as String
            ), AI_CHAT_BOX_TAG
        )

    }

    fun onSendChatMessageRequested(message: String) {
        // Goes through showSecondaryFragment, so its toggle rule applies: if chat is already the
        // shown fragment, this closes it.
        showSecondaryFragment(
            ChatBoxFragment.newInstance(
                inCallViewModel.localParticipant.userId as String,
                message

            ), CHAT_BOX_TAG
        )
    }

    /**
     * Works as a toggle. Choosing the fragment already in the pane pops the back stack; any other
     * fragment replaces it and is pushed, so back removes it again.
     */
    private fun showSecondaryFragment(fragment: Fragment, tag: String) {
        val fragmentInSettings = supportFragmentManager.findFragmentById(R.id.settings_fragment_container)

        if (fragmentInSettings?.tag == tag) {
            //if the same option is selected again it should close the settings screen
            supportFragmentManager.popBackStackImmediate(null, POP_BACK_STACK_INCLUSIVE)
        } else {
            inCallBinding.settingsFragmentContainer.show()
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, fragment, tag)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun isChatOpened(): Boolean {
        val chatFragment = supportFragmentManager.findFragmentByTag(CHAT_BOX_TAG)
        // Counts as open only if the fragment exists and is visible.
        return chatFragment != null && chatFragment.isVisible
    }

    private fun isAiChatOpened(): Boolean {
        val chatFragment = supportFragmentManager.findFragmentByTag(AI_CHAT_BOX_TAG)
        return chatFragment != null && chatFragment.isVisible
    }

    private fun onHangupMenuSelected() {
        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "user touched hang up in call")
        // Passes this activity as the listener; after re-creation the fragment finds it as its
        // host instead.
        HangupDialogFragment(this).show(supportFragmentManager, "endcall_tag")
        inCallBinding.main.barButtonHangupMenu.isSelected = true
    }

    /**
     * Without mic permission it requests it and stops, and the grant calls onMute again. While
     * other calls are active it shows a toast instead of toggling.
     */
    private fun onMute(view: View?) {
        EventBus.getDefault().post(AnalyticsEvent("MicOnOff"))

        if (!PermissionsUtil.checkMicrophonePermission(this)) {
            requestMicPermission()
            return
        }

        if (inCallViewModel.shouldShowActiveCallNotification()) {
            showToast(R.string.disconnect_other_calls, appNameRepository.appName)
        } else {
            inCallViewModel.toggleMic()
        }
    }

    private fun updateMuteIcon() {
        // Only an explicit off state shows the muted icon; a missing state shows the mic as on.
        val uiState =
            inCallViewModel.primaryActionBarUiState.value?.microphoneButtonUiState
        val iconId = if (uiState?.isOn == false) {
            R.drawable.hltheme_ic_mic_off
        } else {
            R.drawable.hltheme_ic_mic_on
        }
        inCallBinding.main.barButtonMic.setImageDrawable(ContextCompat.getDrawable(this, iconId))
    }

    private fun updateCameraIcon(hasVideo: Boolean) {
        val iconId = if (hasVideo) {
            R.drawable.hltheme_ic_camera_front_on
        } else {
            R.drawable.hltheme_ic_camera_front_off
        }
        inCallBinding.main.barButtonCameraToggle.setImageDrawable(ContextCompat.getDrawable(this, iconId))
    }

    private fun onMainMenuSelected() {
        Timber.d("onMainMenuSelected")
        // The options dialog is told whether the debug view is currently visible.
        val oDialog = OptionsDialogFragment(this, isDebugScreenVisible())
        oDialog.show(supportFragmentManager, "option_menu")
        inCallBinding.main.barButtonMainMenu.isSelected = true
        EventBus.getDefault().post(AnalyticsEvent("HamburgerMenu"))
    }

    fun toggleDebugDisplay() {
        isShowDebugStats = !isShowDebugStats
        executeUserPreferences()
    }

    private fun isDebugScreenVisible(): Boolean {
        return findViewById<View>(R.id.in_call_stats_view).visibility == View.VISIBLE
    }

    private fun executeUserPreferences() {
        if (isShowDebugStats) {
            showDebugStats()
        } else {
            inCallBinding.main.inCallStatsView.root.visibility = View.GONE
        }
    }

    private fun showDebugStats() {
        Timber.d("andrsdk-161 display on")
        inCallBinding.main.inCallStatsView.root.visibility = View.VISIBLE
        inCallViewModel.debugStatsLiveData.observe(this) {
            it?.let { debugStats ->
                val stats = debugStats[0]
                val statsStrings = mutableListOf<String>()
                for (d in debugStats) {
                    if (d != null) {
                        statsStrings.addAll(d.getStringList())
                    }
                }
                // A new list adapter is built for each stats update.
                val adapter = ArrayAdapter(applicationContext, android.R.layout.simple_list_item_1, statsStrings)
                inCallBinding.main.inCallStatsView.statsListView.adapter = adapter
                Timber.d("ANDRSDK-1212 DebugStats resolution: %s", stats?.resolution ?: "null")
            }
        }
    }

    private fun onDocumentSharing() {
        Timber.d("onDocumentSharing")
        selectDocument()
    }

    private fun selectDocument() {
        // Before Q, legacy storage permission is needed to read shared files; from Q on the picker
        // grants access to the chosen item.
        val shouldRequestPermissions =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    !PermissionsUtil.checkStoragePermissions(this)

        if (shouldRequestPermissions) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.REQUEST_CODE_STORAGE_PDF)
        } else {
            val documentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                // The result comes back to onActivityResult under CHOOSE_DOCUMENT_REQUEST_CODE.
                setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/pdf") // If you want other specific documet type you can add it here
            }
            startActivityForResult(documentIntent, Constants.CHOOSE_DOCUMENT_REQUEST_CODE)
        }
    }

    private fun showTelestrationMenu() {
        // Any open popup is closed first so only one exists. The new one is shown after layout
        // through post and only then stored.
        inCallActionTelestrationMenu?.closeCurrent()
        val menu = TelestrationMenuPopUp(
            inCallBinding.main.root,
            Color.parseColor(gestureRouter.color?.colorString),
            gestureRouter.tool ?: TelestrationTool.PEN,
            inCallViewModel.secondaryActionBarUiState.value?.qKOButtonUiState?.isShown ?: false
        )
        menu.setListener(this)
        inCallBinding.main.telestrationWrapper.post {
            menu.showPopupWindow(inCallBinding.main.telestrationWrapper)
            inCallActionTelestrationMenu = menu
        }
    }

    private fun showLiveCaptionsMenu() {
        LiveCaptionsDialogFragment().show(supportFragmentManager, "LiveCaptions")
        inCallBinding.main.barButtonLiveCaptionsMenu.isSelected = true
    }

    /**
     * Records the drawing state before switching tools. Choosing a tool during document navigation
     * first moves the presenter into markup on the current page.
     */
    private fun setTelestrationTool(tool: TelestrationTool) {
        isTelestrationOn = gestureRouter.isTelestrationEnabled
        if (inCallViewModel.inNavigationMode()) {
            val currentPage = inCallBinding.main.pdfView.currentPage + 1 // pdfview starts with 0
            enterMarkupMode(currentPage)
        }
        inCallViewModel.setTelestrationTool(tool)
    }

    private fun onTelestrationMenuSelected(view: View) {
        Timber.d("onTelestrationMenuSelected")
        inCallViewModel.setAnnotationOptionSelectedMenu(MenuSelectedOption.TELESTRATION_TOOL)
        inCallViewModel.showTelestrationMenu()
        inCallBinding.main.telestrationSelectedBar.isSelected = true
    }

    private fun onTelestrationQuickKnowledgeListener() {
        EventBus.getDefault().post(AnalyticsEvent("quick_knowledge"))
        inCallViewModel.selectQuickKnowledgeOverlay()
    }

    private fun onTelestrationEditQuickKnowledgeListener() {
        inCallViewModel.configureSelectQKO()
        inCallViewModel.updateTelestrationMenu()
    }

    private fun onTelestrationUndo() {
        gestureRouter.undoTelestration()
        inCallViewModel.onUndoTelestrationPressed()
        EventBus.getDefault().post(
            AnalyticsEvent(
                "UndoTelestration"
            )
        )
        lastUndoTime = SystemClock.elapsedRealtime()
    }

    private fun onButtonCameraToggleSelected() {
       inCallViewModel.userToggledCamera()
    }

    private fun onButtonMergeToggleSelected() {
        cameraController?.onMergeDialogRequested()
        inCallViewModel.userToggledMerge()
    }

    private fun onButtonCameraSwapSelected() {
        EventBus.getDefault().post(AnalyticsEvent("SwitchCamera"))
        onCameraSwap()
    }

    private fun onShareMenuSelected() {
        Timber.d("onShareMenuSelected")
        val shareDialogFragment = ShareDialogFragment()
        shareDialogFragment.show(supportFragmentManager, "share")
        inCallBinding.main.barButtonShare.isSelected = true
    }

    private fun onCameraSwap() {
        cameraController?.onCameraSwap()
        inCallViewModel.resetCameraZoom()
    }

    private fun onFreeze() {
        val isFrozen = inCallViewModel.isFrozen
        if (inCallViewModel.localRoleType.value == RoleType.RECEIVER &&
            cameraController?.frozenState != FrozenState.FREEZING) {
            inCallViewModel.freezeField(!isFrozen)
        } else if (inCallViewModel.localRoleType.value == RoleType.HELPER) {
            inCallViewModel.freezeField(!isFrozen)
        } else if (inCallViewModel.localRoleType.value == RoleType.FACE_TO_FACE) {
            // Face-to-face only turns off zoom and pan instead of freezing.
            gestureRouter.disableZoomAndPan()
        } else {
            inCallViewModel.freezeField(!isFrozen)
        }
    }

    /**
     * These take a View so the audio-plus buttons can use them as click handlers.
     */
    fun onApTakePhoto(view: View){
        takePhoto()
    }

    fun onApChoosePhoto(view: View){
        chooseExistingImage(this)
    }

    fun onApChooseDocument(view: View){
        selectDocument()
    }

    fun onApStartVideo(view: View) {
        // Without camera permission it asks first; a denial is explained in
        // onRequestPermissionsResult.
        if(PermissionsUtil.checkCameraPermission(this)){
            inCallViewModel.userToggledCamera()
        }else{
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Constants.START_VIDEO_REQUEST)
        }
    }

    private fun chooseExistingImage(activity: Activity) {
        // Uses the same storage rule as selectDocument. A grant under REQUEST_CODE_STORAGE_IMAGE
        // comes back here and opens the picker.
        val shouldRequestPermissions =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    !PermissionsUtil.checkStoragePermissions(this)

        if (shouldRequestPermissions) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.REQUEST_CODE_STORAGE_IMAGE)
        } else {
            val intent = getChoosePhotoIntent()
            activity.startActivityForResult(intent, Constants.CHOOSE_PHOTO_REQUEST_CODE)
        }
    }

    private fun getChoosePhotoIntent(): Intent {
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        }
    }

    /**
     * @see ActivityCompat.OnRequestPermissionsResultCallback.onRequestPermissionsResult
     *
     *
     * Shows a toast when the Bluetooth permission requested with [PermissionsUtil.PERMISSIONS_REQUEST_SCREEN] is denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the permissions that were granted, used for every check below.
        val permitted = PermissionsUtil.getGrantedPermissions(permissions, grantResults)
        if (requestCode == Constants.START_VIDEO_REQUEST) {
            if(!permitted.contains(Manifest.permission.CAMERA)){
                alertDialog(this.getString(R.string.permsExplanationAlertTitle), this.getString(R.string.permsExplanationStartVideoSubheader, this.getString(this.applicationInfo.labelRes)))
            }
        }
        // Codes 0 and 1 need storage. Code 3 needs CAMERA before takePhoto runs. Any denial ends
        // photo mode.
        if (requestCode == Constants.REQUEST_CODE_STORAGE_IMAGE
            || requestCode == Constants.REQUEST_CODE_STORAGE_PDF
            || requestCode == Constants.CAMERA_PIC_REQUEST
        ){
            // On a grant, the action that asked is retried: the image picker, the document picker,
            // or takePhoto when CAMERA was granted. Otherwise an explanation is shown and photo
            // mode ends.
            if (permitted.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || (requestCode == Constants.CAMERA_PIC_REQUEST && permitted.contains(android.Manifest.permission.CAMERA))){
                if (requestCode == Constants.REQUEST_CODE_STORAGE_IMAGE) {
                    chooseExistingImage(this)
                } else if (requestCode == Constants.REQUEST_CODE_STORAGE_PDF){
                    selectDocument()
                } else if (permitted.contains(android.Manifest.permission.CAMERA)) {
                    takePhoto()
                }
            } else {
                val alertStr: String
                // Document requests explain document sharing; the others use the
                // give-help-on-photo explanation.
                alertStr = if (requestCode == Constants.REQUEST_CODE_STORAGE_PDF){
                    this.getString(R.string.permsExplanationDocSharingSubheader, this.getString(this.applicationInfo.labelRes))
                } else {
                    this.getString(R.string.permsExplanationGiveHelpOnPhotoSubheader, this.getString(this.applicationInfo.labelRes))
                }

                val title = this.getString(R.string.permsExplanationAlertTitle)
                alertDialog(title, alertStr, "storage_perms_alert")
                inCallViewModel.exitPhotoMode()
            }
        }

        // Screen capture is retried whatever the answer was.
        if (requestCode == Constants.REQUEST_CODE_STORAGE_SCREEN_CAPTURE){
            performScreenCapture()
        }

        // Answer to the startup permission set. It refreshes camera and mic status, shows or
        // clears the permissions dialog, then starts the camera and the foreground service for
        // what was granted.
        if (requestCode == Constants.REQUEST_CODE_CAMERA_AND_MIC_AND_BLUETOOTH_PHONE_STATE) {
            hasInitialized = true

            //check if we need to update any status message in the in call app
            val statusMessageToShow = configCameraAndMicStatusInApp()
            if (statusMessageToShow == 0) {
                //hide permission messages
                dismissDialogByTag("in_call_permissions")
            } else {
                //show permission messages
                if (!isFinishing) {
                    // Passes true so an older permissions dialog is replaced by the one with the
                    // new message.
                    showHlInCallDialogFragment(
                            PermissionsInCallDialogFragment.newInstance(statusMessageToShow),
                            "in_call_permissions",
                            true
                    )
                }
            }

            inCallViewModel.micOrCamPermissionsChanged(PermissionsUtil.checkMicrophonePermission(this), PermissionsUtil.checkCameraPermission(this))

            // start if we have camera perms
            if (permitted.contains("android.permission.CAMERA")){
                cameraController?.onCameraPermissionsGranted()
            }
            if (permitted.contains("android.permission.POST_NOTIFICATIONS")) {
                // Start service now
                startInCallServiceForeground()
            }
        }

        // A granted mic runs the mute toggle that asked for it and clears the dialog; a denial
        // shows the permissions dialog with the current status message.
        if (requestCode == Constants.REQUEST_CODE_MIC) {
            if (permitted.contains(Manifest.permission.RECORD_AUDIO)) {
                onMute(null)
                dismissDialogByTag("in_call_permissions")

            } else {
                showHlInCallDialogFragment(
                    PermissionsInCallDialogFragment.newInstance(configCameraAndMicStatusInApp()),
                    "in_call_permissions",
                    true
                )
            }
        }

        when (requestCode) {
            PermissionsUtil.PERMISSIONS_REQUEST_SCREEN -> {
                // Looks only at the first permission of the request and its result.
                if (permissions.isNotEmpty() && permissions[0] == Manifest.permission.BLUETOOTH_CONNECT) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Timber.d("Bluetooth permission denied.")
                        Toast.makeText(this, getString(R.string.permission_rationale_Bluetooth), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
                Timber.d("onRequestPermissionsResult - $requestCode")
            }
        }
    }

    /**
     * Tagged fragment variant using resource ids; all three variants skip showing while the
     * activity is finishing.
     */
    private fun alertDialog(@StringRes titleRes: Int, @StringRes msgRes: Int, tag: String, shouldDismissIfShown: Boolean = false) {
        if (!isFinishing) {
            val alertDialog = HLInCallDialogFragment.newAlertInstance(titleRes, msgRes)
            showHlInCallDialogFragment(alertDialog, tag, shouldDismissIfShown)
        }
    }

    private fun alertDialog(title: String, msg: String, tag: String) {
        if (!isFinishing) {
            val alertDialog = HLInCallDialogFragment.newAlertInstance(title, msg)
            showHlInCallDialogFragment(alertDialog, tag)
        }
    }

	/**
	 * A plain Material dialog, not a fragment, so it needs no tag and is not restored after
	 * re-creation.
	 */
	private fun alertDialog(title: String, msg: String) {
		if (!isFinishing) {
			MaterialAlertDialogBuilder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok) { _, _ -> }.create().show()
		}
	}

	@Subscribe
	fun handleReceptionRequested(event: ReceptionRequestedEvent) {
		val newAlertReceptionVideoRequest: HLInCallDialogFragment =
			HLInCallDialogFragment.newAlertReceptionVideoRequest(event.user.displayName, event.user.avatarUrl, event.user.userId)
		showHlInCallDialogFragment(newAlertReceptionVideoRequest, "reception_request")
		// The delay is 40 000 ms on the main looper; a request answered earlier has been dismissed
		// by then.
		mainThreadHandler.postDelayed({
			if (newAlertReceptionVideoRequest.dialog != null) {
				//Dialog is still on the screen as the user didn't make any selection
				// so proceed with denying the reception
				onDialogNegativeClick(newAlertReceptionVideoRequest)
			}
		}, 40000)
	}

	@Subscribe
	fun onParticipantRejected(event: ParticipantRejectedEvent) {
		// Only schema-invalid rejections reach the user, as a toast naming the callee; every other
		// reason is silent.
		when (event.reason) {
			RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID -> {
				showToast(R.string.participant_rejected_outdated_version, event.calleeName)
			}
			else -> {
				// No alert needed
			}
		}
	}

	/**
	 * Routes by fragment tag. Any unlisted tag, such as "reception_request", counts as admitting
	 * the reception user.
	 */
	override fun onDialogPositiveClick(dialogFragment: HLInCallDialogFragment) {
		Timber.d(">>>ANDRSDK-734 onDialogPositiveClick")
		if (TextUtils.equals(dialogFragment.tag, "remove_all_participant_tag")) {
			endCall(CallEndReason.LOCAL_HUNGUP, true)
		} else if (TextUtils.equals(dialogFragment.tag, "call_quality_selection_tag")) {
			inCallViewModel.setCallQuality(dialogFragment.callQualitySelection)
		} else if (TextUtils.equals(dialogFragment.tag, "audio_plus_mode_tag")) {
			inCallViewModel.disabledUnstableNetworkDialog()
		} else if (dialogFragment.tag.equals("merge")) {
			inCallViewModel.onMergeConfirmed()
		} else {
			inCallViewModel.allowReceptionUser(dialogFragment.userId)
		}
		dialogFragment.dismiss()
	}

	/**
	 * A negative answer on audio plus picks R720P and turns the dialog off. Unlisted tags deny the
	 * reception user, which is also what the reception timeout triggers.
	 */
	override fun onDialogNegativeClick(dialogFragment: HLInCallDialogFragment) {
		Timber.d(">>>ANDRSDK-734 onDialogNegativeClick")
		if (TextUtils.equals(dialogFragment.tag, "remove_participant_tag")) {
			// No Action
		}
		else if (TextUtils.equals(dialogFragment.tag, "remove_all_participant_tag")) {
			// No Action
		}
		else if (TextUtils.equals(dialogFragment.tag, "audio_plus_mode_tag")) {
			inCallViewModel.setCallQuality(HLCallQuality.Status.R720P)
			inCallViewModel.disabledUnstableNetworkDialog()
		} else if (dialogFragment.tag.equals("merge")) {
			inCallViewModel.onMergeCanceled()
		} else {
			inCallViewModel.denyReceptionUser(dialogFragment.userId)
		}
		dialogFragment.dismiss()
	}

	/**
	 * Removes the reception request dialog of the user whose request was canceled.
	 */
	@Subscribe(sticky = true)
	fun handleReceptionRequestCanceled(event: ReceptionRequestCanceledEvent) {
		// The subscription is sticky, so a cancel posted before registration still closes the
		// dialog, and it is removed afterwards so it is not replayed. Only the dialog of the same
		// user closes.
		val fragment: Fragment? =
			supportFragmentManager.findFragmentByTag("reception_request");
		if (fragment != null && (fragment as HLInCallDialogFragment).userId == event.userId) {
			fragment.dismiss()
		}
		EventBus.getDefault().removeStickyEvent(event)
	}

	@Subscribe
	fun handleReceptionRoomClearedEvent(event: ReceptionRoomClearedEvent) {
		val fragment = supportFragmentManager.findFragmentByTag("reception_request")
		(fragment as DialogFragment?)?.dismiss()
	}

	/**
	 * Creates a temp file, exposes it through the FileProvider URI and grants each matching camera
	 * app read and write access. The capture is then written into that file, and the result intent
	 * carries no image data.
	 */
	private fun takePhoto() {
		if (PermissionsUtil.checkCameraPermission(this)) {
			val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			val imageFile = PictureManager.getInstance().createTmpImageFile(this)
			setPhotoUri(imageFile)
			// An empty URI skips the capture entirely.
			if (photoUri != Uri.EMPTY) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
				/*
                * Grant permissions to save to external cache by
                * adding flags FLAG_GRANT_READ_URI_PERMISSION |
                * FLAG_GRANT_WRITE_URI_PERMISSION|
                */
				val resInfoList = packageManager
					.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
				for (resolveInfo in resInfoList) {
					val packageNameTmp = resolveInfo.activityInfo.packageName
					grantUriPermission(
						packageNameTmp,
						photoUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					)
				}
				/**
				 * Send intent to camera app only if it exists
				 */
				try {
					// The photo-taking state starts before launch and ends again if no camera app
					// exists; onActivityResult ends it for any result.
					inCallViewModel.onStartTakingGhopPhoto()
					startActivityForResult(takePictureIntent, Constants.TAKE_AND_STORE_PHOTO_REQUEST_CODE)
				} catch (e: ActivityNotFoundException) {
					Timber.e(e, "No camera app installed")
					inCallViewModel.onEndTakingGhopPhoto()
				}
			}
		} else {
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Constants.CAMERA_PIC_REQUEST)
		}
	}

	fun setPhotoUri(file: File): Uri {
		// The authority is the package name plus ".hl.fileprovider", which must match the
		// FileProvider declared for the app.
		photoUri = FileProvider.getUriForFile(this, "$packageName.hl.fileprovider", file)
		return photoUri
	}

	private fun update3dProcessingIcon() {
		// The telestration menu is refreshed on each call. The 3D label shows only with AR
		// telestration outside picture-in-picture: READY hides the ellipsis, PROCESSING shows it,
		// and null only logs.
		inCallViewModel.updateTelestrationMenu()
		if (inCallViewModel.isArTelestrationEnabled && !isPiPOn()) {
			inCallBinding.main.arProcessingLayout.visibility = View.VISIBLE
			when (inCallViewModel.gssSessionState.sessionArTrackingStatus) {
				null -> Timber.e("Error finding button")
				SessionArTrackingStatus.READY -> {
					inCallBinding.main.threeDProcessingEllipsis.setVisibility(View.GONE)
					inCallBinding.main.threeDLabel.setText(R.string.three_d)
				}
				SessionArTrackingStatus.PROCESSING -> {
					inCallBinding.main.threeDProcessingEllipsis.setVisibility(View.VISIBLE)
					inCallBinding.main.threeDLabel.setText(R.string.three_d_processing)
				}
				else -> {
				}
			}
		} else {
			inCallBinding.main.arProcessingLayout.visibility = View.GONE
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Ends the photo-taking state before the active check, so it clears even after the call
		// has ended; every other result is dropped once the call is inactive.
		if (requestCode == Constants.TAKE_AND_STORE_PHOTO_REQUEST_CODE) {
			inCallViewModel.onEndTakingGhopPhoto()
		}
		if (!inCallViewModel.isActive) {
			Timber.d("cannot process activity result for request %s, result %s, data %s - call has ended",
				requestCode, resultCode, data)
			return
		}
		// The camera controller handles the screen-mirror response whatever its result code.
		if (requestCode == HLZebraCamera.SCREEN_CAPTURE_REQUEST_ID) {
			cameraController?.processScreenMirrorResponse(this, requestCode, resultCode, data)
		}
		// Only RESULT_OK results reach the share paths. A capture result reads the photoUri set
		// before launch, since its data is null.
		if (resultCode == RESULT_OK) {
			when (requestCode) {
				Constants.CHOOSE_DOCUMENT_REQUEST_CODE -> try {
					val selectedFile = data?.data
						?: throw NullPointerException("Data is null, but shouldn't be")
					prepareDocumentForSharing(selectedFile)
				} catch (e: Exception) {
					Timber.e(e)
				}
				Constants.CHOOSE_PHOTO_REQUEST_CODE -> {
					processSelectedImageUri(data?.data, ShareMode.LibraryPhoto)
				}
				Constants.TAKE_AND_STORE_PHOTO_REQUEST_CODE -> {
					processSelectedImageUri(data?.data, ShareMode.CapturePhoto)
				}
			}
		}
	}

	/**
	 * @param localUri image URI, or null if it was created from a camera
	 */
	private fun processSelectedImageUri(localUri: Uri?, mode: ShareMode) {
		// Leaves the current share mode first. Library and knowledge photos take the given URI,
		// while capture keeps photoUri. SVGs are rasterized; other images are decoded, rotated by
		// EXIF and then turned. On a load error the bitmap stays null, so startGHoP takes its
		// not-found branch.
		var bitmap: Bitmap? = null
		inCallViewModel.exitFromCurrentShareMode()
		try {
			//image picked from mobile library
			if (mode == ShareMode.LibraryPhoto || mode == ShareMode.QuickKnowledge) {
				photoUri = localUri ?: throw NullPointerException("Data is null, but shouldn't be")
			}
			val imageMimeType = ExtensionUtils.getImageMimeType(this, photoUri)
			if (ExtensionConstants.isImageSVGMimeType(imageMimeType)) {
				bitmap = PictureManager.getInstance().createBitmapForUploadFromSVG(this, photoUri)
			} else {
				bitmap = BitmapUtils.decodeBitmapSafely(this, photoUri)
				val bitmapRotation = BitmapUtils.rotateBitmapByExif(bitmap, this, photoUri)
				bitmap = BitmapUtils.rotateAndFlipBitmapInt(bitmapRotation.bitmap, bitmapRotation.degrees, false, false)
			}
		} catch (npe: NullPointerException) {
			npe.printStackTrace()
			Timber.e("Error loading image resource: %s", npe.message)
			showToast(R.string.ERROR_LOADING_RESOURCE)
			inCallViewModel.exitPhotoMode()
		} catch (e: BitmapOpenException) {
			e.printStackTrace()
			Timber.e("Error loading image resource: %s", e.message)
			showToast(R.string.ERROR_LOADING_RESOURCE)
			inCallViewModel.exitPhotoMode()
		}
		startGHoP(bitmap, mode)
	}

	override fun prepareDocumentForSharing(uri: Uri) {
		try {
			// The cached copy, not the source URI, is what the checks and later page renders read.
			inCallViewModel.pdfUri = uri.copyToCache(this)

			// Rejects non-PDFs by their header, then asks for a password when the stored one,
			// which may be null, does not open the file.
			if (!fileIsPdf(inCallViewModel.pdfUri)) {
				showToast(R.string.INVALID_FILE_TYPE)
				return
			}

			if (!passwordUnlocksPdf(inCallViewModel.pdfUri, inCallViewModel.pdfPassword)) {
				promptForDocumentPassword()
				return
			}
			startDocumentSharing()
		} catch (e: NullPointerException) {
			e.printStackTrace()
		}
	}

	private fun enterNavigationMode() {
		// Only the presenter of an active share can switch to navigation.
		if (inCallViewModel.isDocSharing) {
			if (inCallViewModel.isCurrentUserDocSharingPresenter()) {
				inCallViewModel.documentSetNavigationMode()
			}
		}
	}

    fun onEnterNavigationMode(view: View?) {
        enterNavigationMode()
    }

    fun onEnterMarkupMode(view: View?) {
        enterMarkupMode(inCallBinding.main.pdfView.currentPage + 1)
    }

    /**
     * Works only for the presenter of an active share; the page is 1-based. The loading overlay
     * shows while the page is rendered on a new thread.
     */
    private fun enterMarkupMode(page: Int) {
        if (!inCallViewModel.isDocSharing) return
        if (!inCallViewModel.isCurrentUserDocSharingPresenter()) return
        inCallBinding.main.waitingForVideoText.setText(R.string.loading_image)
        AnimUtils.fadeIn(mWaitingForVideos, 0)
        val markupModeTask = Thread {
            if (isFinishing) return@Thread
            if (!inCallViewModel.isActive) return@Thread
            try {
                val context: Context = this
                val mainContainer = inCallBinding.main
                mainContainer.markupModeButton.isClickable = false
                val withPage = PictureManager.getInstance().getDocumentPage(
                    page, context, pdfiumCore, inCallViewModel.pdfUri,
                    inCallViewModel.pdfPassword
                )
                // When the upload succeeds, the button becomes clickable again and, if drawing was
                // off, the current tool or pen is selected.
                val marked = inCallViewModel.documentSetMarkupMode(page, withPage)
                marked?.addCallback {
                    inCallBinding.main.markupModeButton.isClickable = true
                    if (!gestureRouter.isTelestrationEnabled) {
                        val adjusted = this.currentTelestrationTool
                        setTelestrationTool(adjusted ?: TelestrationTool.PEN)
                    }
                    true
                }
                marked?.addErrback { failure ->
                    inCallBinding.main.markupModeButton.isClickable = true
                    throw failure as Exception
                }
                // If a page is already present, its bitmap is loaded into the service on the UI
                // thread.
                if (inCallViewModel.hasCurrentDocSharingPage()) {
                    this.runOnUiThread {
                        val bmp = inCallViewModel.docSharingResource.value
                        if (bmp != null) {
                            service?.loadBitmap(bmp)
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                inCallBinding.main.markupModeButton.isClickable = true
                Timber.e(e, "error opening file")
                inCallViewModel.documentExit()
            }
        }
        markupModeTask.start()
    }

    /**
     * Reads the first four bytes, which must spell "%PDF". Shorter files, a URI that cannot be
     * opened, and any I/O error all give false.
     */
    private fun fileIsPdf(uri: Uri): Boolean {
        val signature = ByteArray(4)
        var size = 0
        try {
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream != null) {
                size = inputStream.read(signature)
                inputStream.close()
            }
        } catch (e: IOException) {
            return false
        }
        return (size == 4
                && TextUtils.equals(String(signature), "%PDF"))
    }

    /**
     * Opens and closes the document with the password; any IOException on the way means false.
     */
    private fun passwordUnlocksPdf(uri: Uri?, password: String?): Boolean {
        // this function assumes the file at `uri` is a pdf
        try {
            val fd = Objects.requireNonNull(contentResolver.openFileDescriptor(Objects.requireNonNull(uri), "r"))
            fd.use { pdfiumCore.closeDocument(pdfiumCore.newDocument(it, password)) }
            // if we reach this point, it was successful
            return true
        } catch (e: IOException) {
            return false
        }
    }

    /**
     * Keyboard Done and the OK button run the same check. A wrong password shows a toast and
     * clears the field with the dialog kept open; a right one closes it and starts sharing.
     */
    private fun promptForDocumentPassword() {
        this.runOnUiThread obj@ {
            val context: Context = this
            val builder = MaterialAlertDialogBuilder(context)
            builder.setTitle(this.getText(R.string.DOCUMENT_PASSWORD_PROMPT))
            val input = AppCompatEditText(context)
            //this makes it so `input` displays dots instead of characters
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            input.transformationMethod = PasswordTransformationMethod.getInstance()
            //keeps the keyboard from switching to the full-screen extract editor
            input.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            builder.setView(input)
            // The OK listener is null here and replaced after show, because buttons exist only
            // then and this stops the default dismiss on click.
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            pdfPasswordDialog = builder.create()
            val dialog = pdfPasswordDialog ?: return@obj
            val window = dialog.window
            if (window != null) {
                // Pans the window so the field stays above the keyboard.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
            dialog.show()
            input.setOnEditorActionListener {
                _: TextView?, i: Int, _: KeyEvent? ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    inCallViewModel.pdfPassword = input.text.toString()
                    if (inCallViewModel.pdfUri != null) {
                        val uri = inCallViewModel.pdfUri
                        if (!passwordUnlocksPdf(uri, inCallViewModel.pdfPassword)) {
                            showToast(R.string.INCORRECT_PASSWORD)
                            input.setText("")
                            return@setOnEditorActionListener true
                        }
                    }
                    dialog.dismiss()
                    startDocumentSharing()
                    return@setOnEditorActionListener true
                }
                false
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                inCallViewModel.pdfPassword = input.text.toString()
                val uri = inCallViewModel.pdfUri
                if (!passwordUnlocksPdf(uri, inCallViewModel.pdfPassword)) {
                    showToast(R.string.INCORRECT_PASSWORD)
                    input.setText("")
                    return@setOnClickListener
                }
                dialog.dismiss()
                startDocumentSharing()
            }
        }
    }

    private fun startDocumentSharing() {
        // Exits any current document first and loads the new PDF only after that exit completes.
        val result = inCallViewModel.documentExit()
        result.addCallback {
            Timber.d("andrsdk-136 start doc sharing")
            loadPdfView()
            true
        }
    }

    /**
     * Page indexes from the view are 0-based and the view model gets 1-based ones, so index 0 of
     * 10 becomes page 1 of 10. documentEnter runs on load only for a new share.
     */
    private fun loadPdfView(
        enterDoc: Boolean = true,
        defaultPage: Int = 0
    ) {
        // no sense loading the pdf view if we cannot even see it
        if (isDestroyed || isFinishing) return

        val pdfView = inCallBinding.main.pdfView
        pdfView.fromUri(inCallViewModel.pdfUri)
            .scrollHandle(null)
            .defaultPage(defaultPage)
            .password(inCallViewModel.pdfPassword)
            .onLoad {
                if (enterDoc) {
                    inCallViewModel.documentEnter(it)
                }
            }
            .onPageChange { page, pageCount ->
                inCallViewModel.updateDocSharingPageNumber(page + 1, pageCount)
            }
            .spacing(4)
            .load()
    }

    private fun startGHoP(image: Bitmap?, mode: ShareMode) {
        // A null image exits photo mode and shows the not-found alert instead of uploading.
        if (image != null) {
            inCallViewModel.uploadResourceForGHoP("Give Help on Photo", image, mode)
        } else {
            inCallViewModel.exitPhotoMode()
            alertDialog(
                R.string.ALERT_ERROR_HEADING, R.string.image_not_found, "image_not_found"
            )
        }
    }

    private fun showMarkupModeMessage() {
        // Prompts only in markup mode of an active share.
        if (!inCallViewModel.isDocSharing) return
        if (inCallViewModel.docSharingMode.value != DocSharingMode.MARKUP_MODE) return

        val text = getString(R.string.YOU_CAN_DRAW_DOCUMENT_MODE)
        inCallNotificationManager
            .showInCallNotification(text, NotificationColorType.PROMPT)
    }

    /**
     * Helpers and observers get a notice when freeze or photo mode ends. Every exit hides the
     * loading overlay, disables zoom and pan, and refreshes image types.
     */
    private fun exitPhotoMode(exitedMode: PhotoMode) {
        when (exitedMode) {
            PhotoMode.PHOTO_MODE_FREEZE -> {
                if (inCallViewModel.localRoleType.value === RoleType.HELPER ||
                    inCallViewModel.localRoleType.value === RoleType.OBSERVER) {
                    val text = this.getString(R.string.imageUnfrozenHeader)
                    inCallNotificationManager
                        .showInCallNotification(text, NotificationColorType.INFO)
                }

            }
            PhotoMode.PHOTO_MODE_GHOP -> {
                val role = inCallViewModel.localRoleType.value
                when (role) {
                    null -> Timber.e("Error finding button")
                    RoleType.HELPER, RoleType.OBSERVER -> {
                        val text = resources.getString(R.string.photoModeOffHeader)
                        inCallNotificationManager
                            .showInCallNotification(text, NotificationColorType.INFO)
                    }
                    else -> {Timber.d("no action")}
                }
            }
            
            else -> {}
        }
        togglePhotoMode(false)
        gestureRouter.disableZoomAndPan()
        updateImageTypes()
    }

    private fun exitDocSharingMode(oldDocSharingMode: DocSharingMode) {
        updateImageTypes()

        // The exit notice shows only if sharing had been on.
        if (oldDocSharingMode != DocSharingMode.DOC_SHARING_OFF) inCallNotificationManager.showInCallNotification(
            resources.getString(R.string.exitDocShare),
            NotificationColorType.INFO
        )
        restoreUIAfterDocSharing()
    }

    private fun restoreUIAfterDocSharing() {

        // Restore telestration tool
        if (this.isTelestrationOn != gestureRouter.isTelestrationEnabled) {
            inCallViewModel.setTelestrationTool(gestureRouter.tool)
        }
    }

    private fun togglePhotoMode(on: Boolean) {
        // Skip hiding "waiting for video..." overlay if it's a photo mode and
        // waiting for the new photo snapshot
        if (inCallViewModel.gssSessionState.photoMode == PhotoMode.PHOTO_MODE_FREEZE) return
        if (on) {
            inCallBinding.main.waitingForVideoText.setText(R.string.loading_photo)
            AnimUtils.fadeIn(mWaitingForVideos, 195)
        } else {
            AnimUtils.fadeOut(mWaitingForVideos, 0L, 195)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallFinished(event: CallFinishedEvent) {
        Timber.d(">>>> onCallDidEnd: %s", event.callEndReason)
        when (event.callEndReason) {
            CallEndReason.NO_EXPERTS_AVAILABLE -> {
                showToast(R.string.NO_EXPERTS_AVAILABLE)
            }
            CallEndReason.OT_ERROR -> {
                showToast(R.string.OPENTOK_ERROR)
            }
            CallEndReason.SESSION_ENDED -> {
                showToast(R.string.CALL_ENDED, appNameRepository.appName)
            }
            CallEndReason.REMOVED_BY_HOST -> {
                showToast(R.string.REMOVED_BY_HOST, appNameRepository.appName)
            }
            else -> {
                showToast(R.string.CONTACT_HUNG_UP)
            }
        }
        renderSurface?.onPause()
        renderSurface = null
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReturnToCallEvent(event: ReturnToCallEvent) {
        Timber.d("onReturnToCallEvent: $event")
        val viewIntent =
            Intent(this, InCallActivity::class.java)
        // REORDER_TO_FRONT brings an existing instance forward instead of starting another one.
        startActivity(viewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    @Subscribe(sticky = true)
    fun onGssSessionJoined(event: GssSessionJoinedEvent) {
        when {
            event.isSuccessful -> {
                setupFromGssState()
            }

            event.isSessionUserExceeded -> {
                Timber.e("rejoined session but it is full.")
                finish()
            }
        }

        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true)
    fun handleGssStateRefreshedEvent(event: GssStateRefreshedEvent) {

        // The event's old mode is stored first so setupFromGssState replays document sharing
        // against it.
        this.oldDocSharingMode = event.oldDocSharingMode

        setupFromGssState()

        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    fun onCallDidFreezeTaskField(event: CallDidFreezeTaskFieldEvent) {
        // Only TEACHER, GUEST_TEACHER and GUEST_HOST are told about freezing and unfreezing.
        if (event.isFrozen) {
            when (inCallViewModel.localRoleType.value) {
                RoleType.TEACHER, RoleType.GUEST_TEACHER, RoleType.GUEST_HOST -> {
                    inCallNotificationManager.showInCallNotification(
                        getString(R.string.imageFrozenHeader),
                        NotificationColorType.INFO
                    )
                }

                null -> {
                    Timber.d("No action")
                }

                else -> {}
            }
        } else {
            when (inCallViewModel.localRoleType.value) {
                RoleType.TEACHER, RoleType.GUEST_TEACHER, RoleType.GUEST_HOST -> {
                    inCallNotificationManager.showInCallNotification(
                        getString(R.string.imageUnfrozenHeader),
                        NotificationColorType.INFO
                    )
                }

                null -> {
                    Timber.d("No action")
                }

                else -> {}
            }
        }
    }

    @Subscribe
    fun onCallWantsToFreezeLocalField(event: CallWantsToFreezeLocalFieldEvent) {
        toggleLocalFreeze()
    }

    @Subscribe
    fun onShouldTakeFrozenImage(event: ShouldTakeFrozenImageEvent) {
        toggleLocalFreeze()
    }

    @Subscribe
    fun onCameraOnOffToggled(event: CameraOnOffEvent) {
        updateImageTypes()
    }

    @Subscribe
    fun onImageMirrorXEvent(event: ParticipantImageMirrorXEvent) {
        Timber.d("onImageMirrorXEvent: local = " + (inCallViewModel.localParticipant.participantId == event.participantId) + " mirrored: " + event.isMirrorX)
        // Queued on the render surface, so without a surface the change is dropped.
        renderSurface?.queueEvent {
            RenderModel.setParticipantMirrorX(
                event.participantId, event.isMirrorX
            )
        }
    }

    @Subscribe
    fun onImageMirrorYEvent(event: ParticipantImageMirrorYEvent) {
        renderSurface?.queueEvent {
            RenderModel.setParticipantMirrorY(
                event.participantId, event.isMirrorY
            )
        }
    }

    @Subscribe
    fun onVideoEffectEvent(event: ParticipantVideoEffectEvent) {
        renderSurface?.queueEvent {
            RenderModel.setParticipantVideoEffect(event.participantId, event.videoEffect)
        }
    }

    @Subscribe
    fun onAllTelestrationCleared(event: TelestrationClearedEvent) {
        // Posted to the main thread because EventBus delivers this event on the poster's thread.
        mainThreadHandler.post { gestureRouter.onRemoteClearedTelestrations() }
    }

    @Subscribe
    fun onFirstFrameReady(event: FirstFrameReadyEvent) {
        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.DEBUG, "onFirstFrameReady")
        AnimUtils.fadeOut(mWaitingForVideos, 1000L, 195)
    }

    @Subscribe(sticky = true)
    fun onParticipantAdded(event: ParticipantAddedEvent) {
        Timber.d(">>andrsdk-410 onParticipantAdded")
        EventBus.getDefault().removeStickyEvent(event)
        val participantName = event.stateParticipant.name
        if (inCallViewModel.localRoleType.value === RoleType.FACE_TO_FACE) {
            inCallNotificationManager.showInCallNotification(
                getString(R.string.new_participant, participantName),
                NotificationColorType.INFO
            )
            updateRenderFrame()
        } else {
            if (inCallViewModel.isArTelestrationEnabled && event.stateParticipant.supportedArChannels.size == 0) {
                inCallNotificationManager.showInCallNotification(
                    getString(
                        R.string.new_participant_no_tof, participantName, participantName
                    ), NotificationColorType.INFO
                )
            } else {
                inCallNotificationManager.showInCallNotification(
                    getString(R.string.new_participant, participantName),
                    NotificationColorType.INFO
                )
            }
        }
    }

    @Subscribe
    fun onParticipantDeleted(event: ParticipantDeletedEvent) {
        Timber.d(">>andrsdk-410 onParticipantDeleted")
        event.stateParticipant.participantId
        val participantName = event.stateParticipant.name
        inCallNotificationManager.showInCallNotification(
            getString(
                R.string.participant_left_description, participantName
            ), NotificationColorType.INFO
        )
        if (inCallViewModel.localRoleType.value === RoleType.FACE_TO_FACE) {
            updateRenderFrame()
        }
    }

    @Subscribe
    fun onParticipantStreamChanged(event: ParticipantStreamChangedEvent) {
        Timber.d(">>andrsdk-410 onParticipantStreamChanged")
        updateParticipantStreams()
    }

    @Subscribe
    fun onParticipantStreamReceived(event: ParticipantStreamReceivedEvent) {
        Timber.d(">>andrsdk-410 onParticipantStreamReceived")
        updateParticipantStreams()
    }

    @Subscribe
    fun onSessionArTrackingStatusChanged(event: SessionArTrackingStatusChangedEvent) {
        Timber.d(
            "ANDRSDK-374 onSessionArTrackingStatusChanged: %s",
            event.sessionArTrackingStatus
        )
        update3dProcessingIcon()
    }

    @Subscribe
    fun onSessionTelestrationModeChanged(event: SessionTelestrationModeChangedEvent) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged %s", event.sessionTelestrationMode)
        update3dProcessingIcon()
    }

    // Restarts the render surface so it picks up the changed participant streams
    private fun updateParticipantStreams() {
        renderSurface?.onPause()
        renderSurface?.onResume()

        if (inCallViewModel.localRoleType.value === RoleType.FACE_TO_FACE) {
            updateRenderFrame()
        }
    }

    /**
     * Updates the UI for the new role of the current user so that the correct screen elements
     * are visible.
     */
    private fun changeToRole(newRoleType: RoleType) {
        // Only a helper keeps the merge dialog open.
        if (newRoleType != RoleType.HELPER) {
            (supportFragmentManager.findFragmentByTag("merge")
                    as HLInCallDialogFragment?)?.let {
                it.dismiss()
            }
        }

        oldRoleType = inCallViewModel.localRoleType.value

        // No telestration in Face to Face mode.
        if (newRoleType == RoleType.FACE_TO_FACE) {
            gestureRouter.onNewRoleDoesNotSupportTelestration()
            // Leave photo mode and close the image source and PDF password dialogs if they are open.
            togglePhotoMode(false)
            inCallViewModel.resetPhotoTransformMatrix(false)
            imageSourceDialog?.dismiss()
            pdfPasswordDialog?.dismiss()
        }

        // The video source preview is only shown in SOURCE_PREVIEW mode.
        inCallBinding
            .main
            .videoSourcePreview
            .visibility = if (newRoleType == RoleType.SOURCE_PREVIEW) View.VISIBLE else View.GONE

        updateRenderFrame()
        updateImageTypes()
        // Update default color for new role type.
        inCallViewModel.localRoleType.value?.let { switchDefaultColor(it) }
    }

    /**
     * Logs the updated features and refreshes the image types of the render surface.
     */
    @Subscribe
    fun handleFeaturesUpdatedEvent(event: FeaturesUpdatedEvent) {
        Timber.d("received updated features list: %s", event.features)
        updateImageTypes()
    }

    /**
     * If there are any [Feature] that are disabled for the current user's role, they need to update to benefit from
     * the associated feature. The other role that causes these [Feature] to display as disabled need to update as well.
     *
     * Only one such message will show per In Call activity instance.
     */
    @Subscribe
    fun handleDisabledFeaturesUpdatedEvent(event: DisabledFeaturesUpdatedEvent) {
        Timber.d("received updated disabled features list: %s", event.disabledFeatures)
        // The current user's own upgrade comes first and uses a dialog; otherwise an ALERT in-call
        // notice asks the other side to upgrade.
        if (event.disabledFeatures.isNotEmpty() && !disabledFeaturesMessageShown) {
            if (inCallViewModel.shouldShowCurrentUserNeedsUpgradeMessage()) {
                Timber.d("current user needs to upgrade")
                disabledFeaturesMessageShown = true
                alertDialog(
                    resources.getString(android.R.string.dialog_alert_title),
                    resources.getString(R.string.this_client_out_of_date),
                )
            } else if (inCallViewModel.shouldShowOtherUserNeedsUpgradeMessage()) {
                Timber.d("other user needs to upgrade")
                disabledFeaturesMessageShown = true
                inCallNotificationManager.showInCallNotification(
                    getString(R.string.other_client_out_of_date),
                    NotificationColorType.ALERT,
                )
            }
        }
    }

    /**
     * Use the GssSessionAlert event to trigger an alert dialog presentation
     */
    @Subscribe
    fun handleGssSessionAlertEvent(event: GssSessionAlertEvent) {
        alertDialog(
            resources.getString(android.R.string.dialog_alert_title),
            event.message,
        )
    }

    /**
     * Updates the image types on the service for the current [renderSurface].
     */
    private fun updateImageTypes() {
        renderSurface?.let {
            service?.updateImageTypesForRenderSurface(it)
        }
    }

    private fun switchDefaultColor(role: RoleType) {
        // Applied once per activity. Face-to-face and source preview neither set a color nor use
        // up that once; other roles outside the three listed keep their tool but still mark it as
        // done.
        if (!hasSetDefaultColor && role != RoleType.FACE_TO_FACE && role != RoleType.SOURCE_PREVIEW) {
            when (role) {
                RoleType.RECEIVER -> gestureRouter.setToolAndColor(
                    TelestrationTool.PEN,
                    TelestrationColor.RED
                )
                RoleType.OBSERVER -> gestureRouter.setToolAndColor(
                    TelestrationTool.PEN,
                    TelestrationColor.BLUE
                )
                RoleType.HELPER -> gestureRouter.setToolAndColor(
                    TelestrationTool.PEN,
                    TelestrationColor.YELLOW
                )
                else -> {}
            }
            hasSetDefaultColor = true
        }
    }

    fun toggleLocalFreeze() {
        inCallViewModel.lastPhotoMode = PhotoMode.PHOTO_MODE_FREEZE
    }

    fun onErrorCapturingFrozenImage() {
        showToast(R.string.error_saving_image)
        inCallViewModel.exitPhotoMode()
    }

    fun onLocalFieldUnfrozen() {
        updateImageTypes()
        inCallNotificationManager.showInCallNotification(
            getString(R.string.imageUnfrozenHeader),
            NotificationColorType.INFO,
        )
    }

    /**
     * End the call. Cleanup resources and call finish.
     */
    fun endCall(
        reason: CallEndReason,
        endForAll: Boolean,
    ) {
        // Releases the render surface, leaves the session through the view model with endForAll
        // passed on, and finishes.
        Timber.d("endCall")
        renderSurface?.onPause()
        renderSurface = null
        inCallViewModel.leaveVideoSessionFromInCallActivity(CallEndReason.LOCAL_HUNGUP, endForAll)
        finish()
    }

    override fun isShowingDebugStats(): Boolean {
        return isShowDebugStats
    }

    override fun getCurrentTelestrationColor(): TelestrationColor {
        return gestureRouter.color
    }

    override fun getCurrentTelestrationTool(): TelestrationTool {
        return gestureRouter.tool
    }

    override fun isTelestrationEnabled(): Boolean {
        return gestureRouter.isTelestrationEnabled
    }

    /**
     * Checks whether the gss session contains any disabled features and handles them if they exist.
     */
    private fun checkForDisabledFeatures() {
        // Reuses the event handler, so its once-per-instance rule still holds; an empty list does
        // nothing.
        Timber.d("ANDR-854 disabledFeatures: %s", inCallViewModel.gssSessionState.disabledFeatures)
        Optional.ofNullable(inCallViewModel.gssSessionState)
            .map { it.disabledFeatures }
            .ifPresent { disabledFeatures ->
                if (disabledFeatures.isNotEmpty()) {
                    handleDisabledFeaturesUpdatedEvent(DisabledFeaturesUpdatedEvent(disabledFeatures))
                }
            }
    }

    override fun hideMainContent() {
        inCallBinding.mainFragmentContainer.visibility = View.INVISIBLE
    }

    override fun showMainContent() {
        inCallBinding.mainFragmentContainer.visibility = View.VISIBLE
    }

    /**
     * Shows a toast. The previously shown toast is cancelled before a new one is shown.
     */
    private fun showToast(
        msg: Int,
        subString: String? = null,
    ) {
        toast?.cancel()
        if (!isFinishing) {
            toast =
                Toast.makeText(
                    this,
                    if (subString != null) getString(msg, subString) else getString(msg),
                    Toast.LENGTH_LONG,
                )
            toast?.show()
        }
    }

    private fun showWaitingAloneDialog() {
        // Leave ends the call, minimize goes to mini view, and the neutral button tells the view
        // model the dialog was dismissed.
        if (waitingAloneDialog == null) {
            waitingAloneDialog = MaterialAlertDialogBuilder(this)
                // TODO: Localization
                .setMessage("Waiting for someone to join the call")
                .setPositiveButton(R.string.hangup_menu_leave_call) { _, _ ->
                    onLeaveCall()
                }
                .setNegativeButton(R.string.minimize_call) { _, _ ->
                    onMinimizeCall()
                }
                .setNeutralButton(R.string.waiting_alone_dialog_dismiss) { _, _ ->
                    inCallViewModel.onWaitingAloneDialogDismissed()
                }
                .create()
        }

        waitingAloneDialog?.show()
    }

    private fun showTimeoutWarningDialog(remainingTime: Int) {
        // The first warning closes the waiting-alone dialog and builds a dialog that cannot be
        // cancelled; later values only update its message.
        if (timeoutWarningDialog == null) {
            if (waitingAloneDialog?.isShowing == true) {
                waitingAloneDialog?.dismiss()
            }

            timeoutWarningDialog = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.waiting_alone_time_out_title)
                .setMessage(getString(R.string.waiting_alone_time_out_message, remainingTime))
                .setCancelable(false)
                .setPositiveButton(R.string.waiting_alone_time_out_extend) { _, _ ->
                    inCallViewModel.extendSession()
                }
                .setNegativeButton(R.string.hangup_menu_leave_call) { _, _ ->
                    onLeaveCall()
                }
                .create()

            timeoutWarningDialog?.show()
        } else {
            timeoutWarningDialog?.setMessage(
                getString(R.string.waiting_alone_time_out_message, remainingTime))
        }
    }

    private fun startInCallServiceForeground() {
        // From R on the service type must name what the service uses, so it follows the granted
        // permissions; before R no type is passed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val type = getForegroundServiceType()
            if (type > 0) {  // No service type without camera or microphone permission
                service?.startForeground(
                    NOTIFICATION_ID,
                    NotificationUtil.buildInCallNotification(this, appNameRepository.appName),
                    type,
                )
            }
        } else {
            service?.startForeground(
                NOTIFICATION_ID,
                NotificationUtil.buildInCallNotification(this, appNameRepository.appName),
            )
        }
    }

    /**
     * Returns the CAMERA and/or MICROPHONE type bits for the granted permissions, or -1 when
     * neither is granted, which callers treat as no type.
     */
    private fun getForegroundServiceType(): Int {
        val hasCameraPermission = PermissionsUtil.checkCameraPermission(this)
        val hasMicPermission = PermissionsUtil.checkMicrophonePermission(this)
        return if (hasCameraPermission) {
            if (hasMicPermission) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
        } else if (hasMicPermission) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            -1
        }
    }

    /**
     * Gives the controllers this activity to call back into, or null on destroy; without a service
     * nothing happens.
     */
    private fun bindWithService(activity: InCallActivity?) {
        service?.let {
            it.cameraController?.bindInCallActivity(activity)
            it.screenSharingController?.bindActivity(activity)
        }
    }

    override fun onPermanentNotificationDismissed() {
        inCallViewModel.resetRecordingButtonPosition()
    }

    override fun onPermanentNotificationShowed() {
        inCallViewModel.moveRecordingButtonPosition()
    }

    override fun onTakePhoto() {
        // Analytics.
        EventBus.getDefault().post(AnalyticsEvent("GiveHelpOnPhoto"))

        takePhoto()
    }

    override fun onGHoPChosen() {
        // Analytics.
        EventBus.getDefault().post(AnalyticsEvent("GiveHelpOnPhoto"))

        chooseExistingImage(this)
    }

    override fun onGHoDChosen() {
        // Analytics.
        EventBus.getDefault().post(AnalyticsEvent("DocumentSharing"))

        onDocumentSharing()
    }

    override fun onWhiteboard() {
        EventBus.getDefault().post(AnalyticsEvent("Whiteboard"))
        // A blank white 160 by 90 bitmap is shared as a whiteboard photo.
        val image = Bitmap.createBitmap(160,90, Bitmap.Config.ARGB_8888)
        Canvas(image).drawColor(Color.WHITE)
        inCallViewModel.exitFromCurrentShareMode()
        startGHoP(image, ShareMode.Whiteboard)
    }

    override fun onFaceToFaceChosen() {
        inCallViewModel.startFaceToFaceMode()
    }

    override fun onDismiss() {
        unselectActionBarButtons()
    }

    override val cameraArray: Array<String>
        get() = cameraController?.getCameraArrayForMerge() ?: arrayOf()

    override fun getActiveCamera() : Int {
        return cameraController?.getActiveCameraForMerge() ?: 0
    }

    override fun chooseCamera(position: Int) {
        cameraController?.swapToCameraForMerge(position)
    }

    override fun onParticipantChosen(participant: StateParticipant) {
        // Closes the share dialog, which must exist under the "share" tag, before sharing the
        // chosen participant's live view.
        val dialog = supportFragmentManager.findFragmentByTag("share") as DialogFragment
        dialog.dismiss()

        val participantId = participant.participantId
        inCallViewModel.onShareParticipantLiveView(participantId)
    }

    override fun onShareKnowledge() {
        EventBus.getDefault().post(AnalyticsEvent("ShareQuickKnowledge"))
        inCallViewModel.selectKnowledgeForShare()
    }

    override fun onShareScreen() {
        // If the user is already sharing, a toast is shown. Otherwise the capture prompt is
        // launched when a controller is bound, and its result arrives in requestScreenCapture.
        if (inCallViewModel.isSelfScreenSharing.value == true) {
            showToast(R.string.already_sharing_your_screen)
        } else {
            EventBus.getDefault().post(AnalyticsEvent("Share Screen"))
            val controller = screenSharingController
            if (controller != null) {
                requestScreenCapture.launch(controller.screenShareIntent)
            }
        }
    }

    override fun onColorSelected(color: TelestrationColor) {
        EventBus.getDefault().post(AnalyticsEvent(color.colorName))
        inCallViewModel.setTelestrationColor(color)
    }

    override fun onPinSelected() {
        EventBus.getDefault().post(AnalyticsEvent("2DPinOnOff"))
        setTelestrationTool(TelestrationTool.PIN)
    }

    override fun onPenSelected() {
        EventBus.getDefault().post(AnalyticsEvent("PencilOnOff"))
        setTelestrationTool(TelestrationTool.PEN)
    }

    override fun onArrowSelected() {
        EventBus.getDefault().post(AnalyticsEvent("ArrowOnOff"))
        setTelestrationTool(TelestrationTool.ARROW)
    }

    override fun onTelestrationMenuDismissed() {
        inCallViewModel.hideTelestrationMenu()
        inCallActionTelestrationMenu = null
    }

    override fun onDebugSelected(selected: Boolean) {
        if (selected) {
            showDebugStats()
        } else {
            findViewById<View>(R.id.in_call_stats_view).visibility = View.GONE
        }
    }

    override fun onFlashLightSelected(selected: Boolean) {
        EventBus.getDefault().post(AnalyticsEvent("Torch"))
        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "user touched flashlight & current state: ${cameraController?.isFlashlightOn()}")
        inCallViewModel.setFlashlightOn(selected)
    }

    override fun onMinimizeCall() {
        // Runs only once. The flag also keeps onPause and onDestroy from pausing the surface
        // again.
        if (!isGoingToMiniView) {
            Timber.d("onMinimizeCall")
            isGoingToMiniView = true
            renderSurface?.onPause()
            inCallViewModel.onMinimizeCall()
            finish()
        }
    }

    override fun onCallQualitySelected(callQuality: HLCallQuality.Status) {
        EventBus.getDefault().post(AnalyticsEvent("CallQuality"))
        inCallViewModel.setCallQuality(callQuality)
    }

    override fun onLeaveCall() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallYes"))
        Timber.d("onHangup")
        inCallViewModel.sendUserLogEvent(LogLevel.INFO, "user touched YES to confirm hangup.")
        endCall(CallEndReason.LOCAL_HUNGUP, false)
    }

    /**
     * Leave and exit end only the local side; end-for-all first asks for confirmation in a second
     * dialog.
     */
    override fun onEndCallForAll() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallForAll"))
        inCallViewModel.sendUserLogEvent(LogLevel.INFO, "user touched END_CALL_FOR_ALL to confirm hangup.")
        showEndCallForAllDialog()
    }

    override fun onCancelEndCall() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallNo"))
        inCallViewModel.sendUserLogEvent(LogLevel.INFO, "user touched NO to cancel hangup.")
    }

    override fun onExitCall() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallYes"))
        inCallViewModel.sendUserLogEvent(LogLevel.INFO, "user touched YES to confirm hangup.")
        endCall(CallEndReason.LOCAL_HUNGUP, false)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Timber.d("onPictureInPictureModeChanged: $isInPictureInPictureMode")
        // Picture-in-picture changes also reach onConfigurationChanged, which applies the mode.
        // Here the full UI is restored when the lifecycle is only CREATED at the time of the
        // change.
        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            updateUiForPip(false)
        }
    }

    /**
     * In picture-in-picture the bars and share controls are hidden and the screen-sharing label
     * shrinks. Face-to-face also refreshes the frame's streams.
     */
    private fun updateUiForPip(isInPictureInPictureMode: Boolean) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val views = getPipDependentViews()
            for (view in views) {
                if (isInPictureInPictureMode) {
                    view.hide()
                } else {
                    view.show()
                }
            }

            renderFrame.setShowPiPView(!isInPictureInPictureMode)

            inCallBinding.main.screenSharingView.nowScreenSharingLabel.setTextSizeDimen(
                if (isInPictureInPictureMode)
                    R.dimen.screen_sharing_label_pip_text_size
                else
                    R.dimen.screen_sharing_label_text_size)

            inCallBinding.main.screenSharingView.nowScreenSharingLabel.setMargins(
                top = resources.getDimensionPixelSize(
                    if (isInPictureInPictureMode)
                        R.dimen.screen_sharing_label_pip_top_offset
                    else
                        R.dimen.screen_sharing_label_top_offset)
            )

            if (localRoleType == RoleType.FACE_TO_FACE) {
                updateRendererParticipantStreams()
            }
        }
    }

    override fun toggleMicControl() {
        Timber.d("PiP control: toggleMicControl")
        onMute(null)
    }

    override fun toggleCameraControl() {
        Timber.d("PiP control: toggleCameraControl")
        onButtonCameraToggleSelected()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Lets the picture-in-picture controller react when the user leaves the screen, for
        // example by pressing Home.
        pipController.onLeaveScreen()
    }

    private fun getPipDependentViews() : Array<View> {
        val bar = inCallBinding.main.barPrimary
        val bar2 = inCallBinding.main.barSecondary
        val stopScreenSharing = inCallBinding.main.screenSharingView.stopScreenSharingButton
        val myCamera = inCallBinding.main.videoSourcePreview.getShareMyCameraButton()
        val moreShareOptions = inCallBinding.main.videoSourcePreview.getMoreShareOptions()
        return arrayOf(bar, bar2, stopScreenSharing, myCamera, moreShareOptions)
    }

    override val activity: ComponentActivity
        get() = this

    override fun onScreenSharingStarted() {
        inCallViewModel.onScreenSharingStarted()
    }

    override fun onScreenSharingStopped() {
        inCallViewModel.onScreenSharingStopped()
    }
}
