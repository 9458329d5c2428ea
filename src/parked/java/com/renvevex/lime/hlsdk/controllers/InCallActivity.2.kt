package com.renvevex.lime.hlsdk.controllers

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.app.NotificationManager
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PiPActivityController
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingController
import com.renvevex.lime.hlsdk.di.DaggerHolder
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.NotificationUtil
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.services.InCallServiceBinder
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.RenderFrameGroupAdapter
import com.renvevex.lime.hlsdk.views.RenderFrameLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.captions.CaptionsAdapter
import javax.inject.Inject
import timber.log.Timber

class InCallActivity : InCallActivityBase(), ActionBarState,
    HLInCallDialogFragment.HLInCallDialogListener, BackPressListener,
    DocumentSharingListener, MainContainerHolder, InCallNotificationListener, ShareOptionClickListener,
    MergeDialogOwner, TelestrationMenuClickListener, OptionsMenuListener, HangupListener, ScreenSharingActivity,
    PiPControllerListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var appNameRepository: AppNameRepository

    private lateinit var inCallNotificationManager: InCallNotificationManager

    private val cameraController: CameraControllerInterface?
        get() = service?.cameraController

    private val screenSharingController: ScreenSharingController?
        get() = service?.screenSharingController

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("onCreate")
        // Injection must run before the view model is built, because the factory it uses is an
        // injected field.
        DaggerHolder.sdkComponent.activityComponent().create().inject(this)

        // Set before super.onCreate so the first inflation already uses the night theme and the
        // activity isn't recreated to apply it.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        // Scoped to HLGssVideoManager rather than this activity, so a recreated activity gets back
        // the same InCallViewModel and its call state.
        inCallViewModel = ViewModelProvider(HLGssVideoManager, viewModelFactory)[InCallViewModel::class.java]

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        pdfiumCore = PdfiumCore(applicationContext)
        hasInitialized = false

        bindWithService(this)
        // The service is set only in onServiceConnected, so this is skipped when the connection
        // hasn't completed yet.
        cameraController?.onActivityCreated(this, savedInstanceState)
        inCallNotificationManager = InCallNotificationManager(inCallBinding.main.notificationLayout, this)

        pipController = PiPActivityController(this, this)

        setupButtonClickListeners()
        observeViewModel()
        checkCameraMicBluetoothPhoneStatePermission()
        // Audio and video status is set up if at least one of the two permissions is already
        // granted.
        if (PermissionsUtil.checkMicrophonePermission(this) || PermissionsUtil.checkCameraPermission(this)) {
            configCameraAndMicStatusInApp()
        }

        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "entered in call screen.")

        setTouchListener()
        createRenderer()
        inCallViewModel.gestureRouter = gestureRouter

        // show the network indicator in debug mode.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val debugMode = preferences.getBoolean("debug_mode", false)
        if (debugMode) {
            inCallBinding.main.networkIndicatorView.visibility = View.VISIBLE
        }

        executeUserPreferences()
        registerToEventBus()

        if (inCallViewModel.isDocSharing) {
            // currentPage counts from 1 and loadPdfView takes a 0-based index, so page 3 loads
            // index 2. With no controls state it falls back to the first page.
            val pageNumber = (inCallViewModel.onScreenUiState.value)?.docSharingControls?.currentPage ?: 1
            loadPdfView(false, pageNumber - 1)
        }

        inCallViewModel.setRecordingButtonStatus()
        inCallBinding.settingsFragmentContainer.hide()
        inCallBinding.main.captionsList.adapter = captionsAdapter

        // Popping the last settings entry leaves an empty container, so hide it.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                inCallBinding.settingsFragmentContainer.hide()
            }
        }
    }

    private fun createRenderer() {
        // Detach the views of any earlier frame before a new one replaces it.
        renderFrame?.removeAllViews()

        renderFrame = RenderFrameLayout(this)
        adapter = RenderFrameGroupAdapter(this, 2, renderFrame!!)
        inCallBinding.main.renderFrameViewPager.adapter = adapter
        inCallBinding.main.renderFrameViewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    setF2fViewPosition(position)

                    // ViewPager2's first child is its internal RecyclerView. The holder is null
                    // while the selected page isn't laid out yet.
                    val pagerView = inCallBinding.main.renderFrameViewPager.getChildAt(0) as RecyclerView
                    val viewHolder = pagerView.findViewHolderForAdapterPosition(position) as RenderFrameGroupAdapter.ViewHolder?

                    adapter!!.setParticipantCount(inCallViewModel.participants.size)

                    if (viewHolder != null) {
                        viewHolder.updateRenderFrame()
                    } else {
                        // With no bound holder to update directly, ask the adapter to rebind the
                        // page.
                        adapter!!.notifyItemChanged(position)
                    }
                }
            }
        )
    }


    private var adapter: RenderFrameGroupAdapter? = null

    private var service: InCallService? = null
    private var toast: Toast? = null

    private lateinit var inCallViewModel: InCallViewModel
    private lateinit var gestureRouter: GestureRouter
    private var renderFrame: RenderFrameLayout? = null
    private var disabledFeaturesMessageShown = false

    private var renderSurface: RenderSurfaceView? = null

    private lateinit var pdfiumCore: PdfiumCore
    private lateinit var notificationManager: NotificationManager
    /**
     * Starts as off, so the first mode received from the call is compared against no sharing.
     */
    private var oldDocSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF

    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())

    private var registeredToEventBus = false
    private var isShowDebugStats: Boolean = false
    private lateinit var pipController: PiPActivityController
    private var hasInitialized: Boolean = false
    private var isGoingToMiniView: Boolean = false
    private var oldRoleType: RoleType? = null
    private var hasSetDefaultColor:Boolean = false
    private var f2fViewPosition = 0

    private var imageSourceDialog: AlertDialog? = null
    private var pdfPasswordDialog: AlertDialog? = null
    private var timeoutWarningDialog: AlertDialog? = null
    private var waitingAloneDialog: AlertDialog? = null
    private var inCallActionTelestrationMenu: InCallActionsForTelestrationMenu? = null
    private var photoUri: Uri? = null

    private val requestScreenCapture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val foregroundServiceType = getForegroundServiceType()
            // A positive value means the service already runs with other types. OR-ing keeps them,
            // since startForeground replaces the type set.
            if(foregroundServiceType > 0) {
                // On API 30 and up, the service is moved to the foreground with the media
                // projection type once capture is granted.
                service?.startForeground(4,
                        NotificationUtil.buildInCallNotification(this, appNameRepository.appName),
                        foregroundServiceType.or(FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION))
            } else {
                service?.startForeground(4,
                        NotificationUtil.buildInCallNotification(this, appNameRepository.appName),
                        FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            }

        }
        // Always forwarded, so a denied or cancelled request also reaches the controller.
        screenSharingController?.onScreenCaptureRequestResult(result)
    }

    private val captionsAdapter = CaptionsAdapter()
    private var isTelestrationOn = true

    private val captionFadeAwayRunnable = Runnable {
        inCallBinding.main.captionsList.hide()
    }

    /**
     * Zero means no undo has happened yet in this activity.
     */
    private var lastUndoTime = 0L

    private val inCallServiceConnection: ServiceConnection = object : ServiceConnection {
        // The activity given here is handed to the binder on connect. setInCallActivity returns
        // the connection so it can be set where it's declared.
        private var mInCallActivity: InCallActivity? = null

        override fun onServiceConnected(componentName: ComponentName?, binder: IBinder) {
            (binder as InCallServiceBinder).setInCallActivity(mInCallActivity)
            setService(binder.service)
            // Run again now that the service is set, since the call in onCreate had no service
            // yet.
            bindWithService(this@InCallActivity)

            // A role that arrived before the service connected is applied now.
            inCallViewModel.localRoleType.value?.let {
                updateLocalRoleType(it)
            }

            startInCallServiceForeground()
        }

        fun setInCallActivity(activity: InCallActivity?): ServiceConnection {
            mInCallActivity = activity
            return this
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("onServiceDisconnected")
        }
    }.setInCallActivity(this)

}
