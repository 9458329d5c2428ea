package com.renvevex.lime.hlsdk.controllers

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.view.isVisible
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor
import com.renvevex.lime.hlsdk.databinding.InCallBinding
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.OnDragTouchListener
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.RenderFrameGroupAdapter
import com.renvevex.lime.hlsdk.views.RenderFrameLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

class InCallActivity : InCallActivityBase(),
    ActionBarState,
    HLInCallDialogFragment.HLInCallDialogListener,
    BackPressListener,
    DocumentSharingListener,
    MainContainerHolder,
    InCallNotificationListener,
    ShareOptionClickListener,
    MergeDialogOwner,
    TelestrationMenuClickListener,
    OptionsMenuListener,
    HangupListener,
    ScreenSharingActivity,
    PiPControllerListener {
    private var renderSurface: RenderSurfaceView? = null

    private lateinit var inCallViewModel: InCallViewModel
    private lateinit var renderFrame: RenderFrameLayout
    private lateinit var adapter: RenderFrameGroupAdapter

    private var oldDocSharingMode: DocSharingMode? = DocSharingMode.DOC_SHARING_OFF
    private lateinit var gestureRouter: GestureRouter

    private var inCallNotificationManager: InCallNotificationManager? = null

    private var inCallActionTelestrationMenu: InCallActionsForTelestrationMenu? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        cameraController?.onConfigurationChanged()
        val currentPdfPage = getCurrentPdfPage()
        val currentQkoUid = inCallBinding.main.qkoSelectContainer.qkoController.currentQkoUid
        // Captions hidden only because of picture-in-picture count as not visible, so they stay
        // hidden after the change.
        val wasCaptionsListVisible =
            inCallBinding.main.captionsList.isVisible && !isInPictureInPictureMode
        // Re-inflating replaces the whole view hierarchy, so the PDF page, QKO selection and
        // captions visibility are read from the old views above, before this point.
        inCallBinding = InCallBinding.inflate(layoutInflater)
        // The notification manager must wrap the new notification layout; the old one is no longer
        // attached.
        inCallNotificationManager =
            InCallNotificationManager(inCallBinding.main.notificationLayout, this)
        setContentView(inCallBinding.root)

        // In order to load PDF for multiple orientation
        if (currentPdfPage != null) {
            loadPdfView(false, currentPdfPage)
        }

        // In order to show QKO for multiple orientation
        if (currentQkoUid != null) {
            inCallViewModel.obtainQkoPosition(currentQkoUid)
        }

        inCallBinding.main.captionsList.isVisible = wasCaptionsListVisible
        setTouchListener()

        // Reattach input frame touch listener b/c main is a different view hierarchy now
        inCallBinding.main.inputFrame.setOnTouchListener(getTouchListener())
        updateRendererOnConfigurationChanged()
        rebindUi()
        setupButtonClickListeners()
        if (inCallActionTelestrationMenu != null) {
            inCallViewModel.showTelestrationMenu()
        }
        (inCallViewModel.audioPlusSourceSelectionUiState.value as? AudioPlusSourceSelectionStateProcessor.AudioPlusSourceSelectionUiState)?.let {
            updateAudioPlusSourceSelectionUiState(it)
        }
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
        // PiP UI is only updated on Android O and later.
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

    private fun updateRenderFrame() {
        val roleType = inCallViewModel.localRoleType.value
        when (roleType) {
            RoleType.FACE_TO_FACE -> {
                // Face-to-face pauses the custom surface and uses the basic renderer. Other roles
                // resume the surface and switch back to the custom renderer.
                renderSurface?.onPause()
                inCallViewModel.videoStreamService?.let {
                    Timber.d("andrsdk-398 switching to basic")
                    it.switchToBasicRenderer()
                }
                // Face-to-face shows four participants per page. Page count is ceil(n / 4), so 9
                // participants give 3 pages.
                if (inCallViewModel.participants.size > 4) {
                    inCallBinding.main.f2fNavagationLayout.visibility = View.VISIBLE
                    val pageCount =
                        ceil((inCallViewModel.participants.size.toFloat() / 4).toDouble())
                            .toInt()
                    // Only three page buttons exist ("page0" to "page2"), so at most 12
                    // participants can be paged to. Buttons past the page count are hidden and all
                    // are unchecked before the current page is checked.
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
                    checkButton(inCallBinding.main.renderFrameViewPager.currentItem)
                } else {
                    inCallBinding.main.f2fNavagationLayout.visibility = View.GONE
                }
                updateF2fViewPosition()
                updateRendererParticipantStreams()
                adapter.participantCount = inCallViewModel.participants.size
            }
            else -> {
                inCallBinding.main.f2fNavagationLayout.visibility = View.GONE
                if (renderSurface == null) {
                    // Created once and reused across configuration changes.
                    renderSurface = RenderSurfaceView(
                        this,
                        gestureRouter
                    )
                }
                renderSurface?.onResume()
                renderFrame.convertToCoopMode(renderSurface, RenderFrameLayout.LayoutState.COOP)
                adapter.participantCount = inCallViewModel.participants.size
                inCallViewModel.switchToCustomRenderer()
            }
        }

        // Show Image Only in case of Source Preview
        inCallBinding.main.renderFrameViewPager.isVisible =
            roleType != RoleType.SOURCE_PREVIEW
    }

    private fun updateRendererParticipantStreams() {
        // Page p shows participants p*4 to p*4+3, e.g. page 1 shows indexes 4 to 7.
        renderFrame.updateParticipantStreams(
            inCallViewModel.getParticipantStreams(
                f2fViewPosition * 4,
                f2fViewPosition * 4 + 3
            ), layoutState
        )
    }

    private fun setF2fViewPosition(position: Int) {
        // Clamped to 0..2 to match the three page buttons.
        f2fViewPosition = min(max(position, 0), 2)
        updateF2fViewPosition()
        updateRenderFrame()
    }

    private fun updateF2fViewPosition() {
        val pcount = inCallViewModel.participants.size
        var correct = false
        // Steps back until the page holds at least one participant. With 5 participants and
        // position 2, 9 > 5 moves it to 1, and 5 > 5 is false, so it stays at 1. With no
        // participants it ends at 0.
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

    private var f2fViewPosition = 0

    private fun setTouchListener() {
        // On a configuration change the existing router is updated rather than replaced, so the
        // view model keeps the same instance.
        if (::gestureRouter.isInitialized) {
            gestureRouter.onConfigurationChanged(this)
        } else {
            gestureRouter =
                GestureRouter(this)
        }
        inCallViewModel.gestureRouter = gestureRouter
        setTouchListener { _: View?, event: MotionEvent ->
            // Don't do hacks that try to make render objects when we're face-to-face
            if (inCallViewModel.localRoleType.value == RoleType.FACE_TO_FACE) return@setTouchListener false

            // The messages that are sent when editing can conflict w/ dragging things around
            if (inCallViewModel.getOptionSelectedMenu() == MenuSelectedOption.EDIT_QKO) return@setTouchListener false
            // Disable renderer actions in case of self-screen sharing
            if (inCallViewModel.isSelfScreenSharing.value == true) return@setTouchListener false
            // Without a renderer rect the event is logged and still consumed, but not routed.
            val rendererRect = renderSurface?.rendererRect
            if (rendererRect != null) {
                gestureRouter.routeTouchEvent(event, rendererRect)
                return@setTouchListener true
            }
            Timber.e("On touch event while rendererRect is null")
            true
        }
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

    private fun setupFromGssState() {
        // Frozen and photo mode are read before updateImageTypes runs.
        val frozen = inCallViewModel.isFrozen
        val isPhotoMode = inCallViewModel.isPhotoMode
        updateImageTypes()
        if (inCallViewModel.isDocSharing) {
            inCallViewModel.onDocSharingChanged("", oldDocSharingMode)
        } else {
            restoreUIAfterDocSharing()
        }
        // A frozen receiver outside photo mode is unfrozen on setup.
        if (inCallViewModel.localRoleType.value == RoleType.RECEIVER && frozen && !isPhotoMode) {
            inCallViewModel.freezeField(false)
        }
        // && binds tighter than ||. This fires when a first frame was already received, or when
        // the local role is receiver and the helper's camera is off.
        if (inCallViewModel.isFirstFrameReceived ||
            !inCallViewModel.isParticipantCameraOn(inCallViewModel.getHelperId()) &&
            inCallViewModel.localRoleType.value == RoleType.RECEIVER
        ) {
            // A synthetic event lets the UI proceed as if a frame had arrived.
            onFirstFrameReady(FirstFrameReadyEvent())
        }
        // Models are cleared first so redrawing from state does not add duplicates.
        TelestrationManager.getInstance().clearTelestrationModels()
        inCallViewModel.drawTelestrationFromState()
        // A bad matrix from GSS is logged and setup continues.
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
}
