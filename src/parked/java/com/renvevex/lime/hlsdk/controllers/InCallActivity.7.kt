package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PiPActivityController
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.controllers.state.OnScreenStateProcessor
import com.renvevex.lime.hlsdk.controllers.state.PrimaryBarStateProcessor
import com.renvevex.lime.hlsdk.controllers.state.SecondaryBarStateProcessor
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.views.RenderFrameGroupAdapter
import com.renvevex.lime.hlsdk.views.RenderFrameLayout
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState

class InCallActivity : InCallActivityBase(), ActionBarState,
    HLInCallDialogFragment.HLInCallDialogListener, BackPressListener, DocumentSharingListener, MainContainerHolder,
    InCallNotificationListener, ShareOptionClickListener, MergeDialogOwner, TelestrationMenuClickListener,
    OptionsMenuListener, HangupListener, ScreenSharingActivity, PiPControllerListener {

    private lateinit var adapter: RenderFrameGroupAdapter

    private lateinit var inCallViewModel: InCallViewModel

    private lateinit var pipController: PiPActivityController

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

        // The share colours are inverted when on: the background uses colorOnSurface and the icon
        // dark gray. When off, the background uses the accent colour and the icon colorOnSurface.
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

        updateMuteIcon()
        updateCameraIcon(actionBarUiState.cameraButtonUiState.isOn)
        // PiP camera availability follows whether the camera button is shown, not whether the
        // camera is on.
        pipController.setCameraAvailable(actionBarUiState.cameraButtonUiState.isShown)

        // Live captions are hidden in PiP whatever the bar state says.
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
            actionBarUiState.qkoButtonUiState.isShown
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

        inCallBinding.main.barButtonAnnotationTool.setImageDrawable(
            ContextCompat.getDrawable(
                this@InCallActivity, getTelestrationIcon(actionBarUiState.annotationTool ?: TelestrationTool.PEN)
            )
        )

        inCallBinding.main.telestrationSelectedBackground.imageTintList = ColorStateList.valueOf(
            Color.parseColor(actionBarUiState.annotationColor?.colorString ?: "#ffffff")
        )
    }

    private fun getTelestrationIcon(tool: TelestrationTool): Int {
        return when (tool) {
            TelestrationTool.PEN -> R.drawable.hltheme_ic_telestration_pen_blank
            TelestrationTool.ARROW -> R.drawable.hltheme_ic_telestration_arrow_blank
            TelestrationTool.PIN -> R.drawable.hltheme_ic_telestration_2d_pin_blank
            else -> R.drawable.hltheme_ic_telestration_arrow_blank
        }
    }

    private fun updateScreenButtonsUiState(buttonsState: OnScreenStateProcessor.OnScreenUiState) {
        // In PiP, the freeze, camera swap and zoom controls are hidden regardless of their state.
        inCallBinding.main.onScreenButtonFreeze.isVisible =
            !isPiPOn() && buttonsState.freezeButtonUiState.isShown
        inCallBinding.main.onScreenButtonCameraSwap.isVisible =
            !isPiPOn() && buttonsState.swapCameraButtonUiState.isShown
        updateShouldShowScreenCapture(buttonsState.screenCaptureButtonUiState.isShown)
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

        val isZoomVisible =
            !isPiPOn() && buttonsState.zoomButtonUiState.isShown

        inCallBinding.main.onScreenButtonZoomControl.isVisible = isZoomVisible
        // The zoom in and out buttons show only while the zoom control itself is visible and its
        // menu is expanded.
        inCallBinding.main.onScreenButtonZoomControlIn.isVisible =
            isZoomVisible && buttonsState.zoomButtonUiState.isExpandedMenuOpen
        inCallBinding.main.onScreenButtonZoomControlOut.isVisible =
            isZoomVisible && buttonsState.zoomButtonUiState.isExpandedMenuOpen
        inCallBinding.main.onScreenButtonZoomControl.text = buttonsState.zoomButtonUiState.buttonText
    }

    private fun updatePermissions(camPermissions: Boolean, micPermissions: Boolean) {
        // The view model takes the microphone flag first, so the argument order is swapped here.
        inCallViewModel.micOrCamPermissionsChanged(micPermissions, camPermissions)
    }

    private fun checkCameraMicBluetoothPhoneStatePermission() {
        // If any one check fails, every permission in the list is requested again. Permissions
        // that are already granted are included.
        if (!PermissionsUtil.checkMicrophonePermission(this) ||
            !PermissionsUtil.checkCameraPermission(this) ||
            !PermissionsUtil.checkBluetoothConnectPermission(this) ||
            !PermissionsUtil.checkReadPhoneStatePermission(this) ||
            !PermissionsUtil.checkNotificationPermissions(this)
        ) {
            val permissionsToCheck = mutableListOf<String>()
            permissionsToCheck.add(Manifest.permission.RECORD_AUDIO)
            permissionsToCheck.add(Manifest.permission.CAMERA)
            // BLUETOOTH_CONNECT and READ_PHONE_STATE are only requested on Android S and later,
            // and POST_NOTIFICATIONS only on TIRAMISU and later. Older versions never ask for them
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionsToCheck.add(Manifest.permission.BLUETOOTH_CONNECT)
                permissionsToCheck.add(Manifest.permission.READ_PHONE_STATE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsToCheck.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            // requestPermissions returns before the user answers, so the update below sees the
            // state from before any grant. Request code 8 identifies this combined request in the
            // result callback.
            ActivityCompat.requestPermissions(
                this,
                permissionsToCheck.toTypedArray(),
                8
            )
        }
        // This always runs, whether or not a request was made. It pushes only camera and
        // microphone state.
        updatePermissions(
            PermissionsUtil.checkCameraPermission(this),
            PermissionsUtil.checkMicrophonePermission(this)
        )
    }

    private fun requestMicPermission() {
        if (!PermissionsUtil.checkMicrophonePermission(this)) {
            // Request code 6 identifies this microphone-only request.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                6
            )
        }
    }

    /*
    * Checks camera and mic availability and permissions and updates the view model when they changed
    * returns the no cam and/or no mic message, or 0 if both are available
    */
    private fun configCameraAndMicStatusInApp(): Int {
        // The camera counts as unavailable when the device has no camera feature, even if the
        // permission is granted. The same applies to the microphone below.
        val camPermissions =
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && PermissionsUtil.checkCameraPermission(
                this
            )
        val micPermissions =
            packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) && PermissionsUtil.checkMicrophonePermission(
                this
            )

        when {
            // Only the first mismatching branch runs. Both branches pass both current values, so a
            // change in either permission also refreshes the other in the view model.
            inCallViewModel.micPermissionsGranted != micPermissions -> updatePermissions(
                camPermissions,
                micPermissions
            )

            inCallViewModel.camPermissionsGranted != camPermissions -> updatePermissions(
                camPermissions,
                micPermissions
            )
        }

        // This reads the view model after the update above, so it reflects the current device and
        // permission state. For example, mic granted and no camera gives no_camera_detected; both
        // granted gives 0.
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
        // The indicator view is found by the resource name "page" plus the position, so ids page0,
        // page1 and so on must exist and be AppCompatImageViews. If no such view is found, the
        // non-null cast throws.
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
        // Only the indicator for the new page is set to filled here.
        inCallBinding.main.renderFrameViewPager.currentItem = nextPage
        checkButton(nextPage)
    }

    private fun getLayoutState(): RenderFrameLayout.LayoutState {
        // Zero or one remote participant gives the two-party layout. Two or more give multi-party.
        return if (inCallViewModel.remoteParticipants.size > 1) {
            RenderFrameLayout.LayoutState.MULTI_PARTY
        } else {
            RenderFrameLayout.LayoutState.TWO_PARTY
        }
    }


}
