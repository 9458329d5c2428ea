package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import com.torvator.camera.FrozenState
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.dialogs.LiveCaptionsDialogFragment
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.RenderFrameGroupAdapter
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class InCallActivity : InCallActivityBase(), ActionBarState,
    HLInCallDialogFragment.HLInCallDialogListener, BackPressListener,
    DocumentSharingListener, MainContainerHolder, InCallNotificationListener,
    ShareOptionClickListener, MergeDialogOwner, TelestrationMenuClickListener, OptionsMenuListener, HangupListener,
    ScreenSharingActivity, PiPControllerListener {

    private var hasInitialized: Boolean = false

    private lateinit var inCallViewModel: InCallViewModel
    private lateinit var gestureRouter: GestureRouter
    private var inCallActionTelestrationMenu: InCallActionsForTelestrationMenu? = null
    private var adapter : RenderFrameGroupAdapter? = null
    private var isTelestrationOn: Boolean = false

    private var isShowDebugStats = false
    private var lastUndoTime: Long = 0

    /**
     * The new setting is applied at once, so the stats view shows or hides right away.
     */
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
            getInCallBinding().main.inCallStatsView.root.visibility = View.GONE
        }
    }

    private fun showDebugStats() {
        Timber.d("andrsdk-161 display on")
        getInCallBinding().main.inCallStatsView.root.visibility = View.VISIBLE
        inCallViewModel.debugStatsLiveData.observe(this) {
            it?.let { debugStats ->
                val stats = debugStats[0]
                val statsStrings = mutableListOf<String>()
                // Null entries are skipped, and the lines of all remaining entries are joined in
                // list order.
                for (d in debugStats) {
                    if (d != null) {
                        statsStrings.addAll(d.stringList)
                    }
                }
                // A new adapter is built on every emission, so the list always shows the latest
                // snapshot rather than appending to the old one.
                val adapter = ArrayAdapter(applicationContext, android.R.layout.simple_list_item_1, statsStrings)
                getInCallBinding().main.inCallStatsView.statsListView.adapter = adapter
                Timber.d("ANDRSDK-1212 DebugStats resolution: %s", stats?.resolution ?: "null")
            }
        }
    }

    private fun onDocumentSharing() {
        Timber.d("onDocumentSharing")
        selectDocument()
    }

    private fun selectDocument() {
        // Storage permission is checked only below Android Q (API 29). From Q onward the picker is
        // opened without asking.
        val shouldRequestPermissions =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    !PermissionsUtil.checkStoragePermissions(this)

        if (shouldRequestPermissions) {
            // Request code 1 brings the flow back into selectDocument once
            // onRequestPermissionsResult sees the grant.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            val documentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/pdf") // If you want other specific documet type you can add it here
            }
            startActivityForResult(documentIntent, 101)
        }
    }

    private fun showTelestrationMenu() {
        // Any menu already shown is closed first so that two popups never stack.
        inCallActionTelestrationMenu?.closeCurrent()
        val menu = TelestrationMenuPopUp(
            getInCallBinding().main.root,
            Color.parseColor(gestureRouter.color?.colorString),
            gestureRouter.tool ?: TelestrationTool.PEN,
            inCallViewModel.secondaryActionBarUiState.value?.qkoButtonUiState?.isShown ?: false
        )
        menu.setListener(this)
        // Posting waits until the wrapper is attached. The menu is stored only after it is shown,
        // so closeCurrent above only ever sees a displayed menu.
        getInCallBinding().main.telestrationWrapper.post {
            menu.showPopupWindow(getInCallBinding().main.telestrationWrapper)
            inCallActionTelestrationMenu = menu
        }
    }

    private fun showLiveCaptionsMenu() {
        LiveCaptionsDialogFragment().show(supportFragmentManager, "LiveCaptions")
        getInCallBinding().main.barButtonLiveCaptionsMenu.isSelected = true
    }

    private fun setTelestrationTool(tool: TelestrationTool) {
        // The telestration state is captured before the tool changes.
        isTelestrationOn = gestureRouter.isTelestrationEnabled
        if (inCallViewModel.inNavigationMode()) {
            // The pdf view counts pages from 0, and markup mode counts from 1: page index 0
            // becomes page 1.
            val currentPage = getInCallBinding().main.pdfView.currentPage + 1 // pdfview starts with 0
            enterMarkupMode(currentPage)
        }
        inCallViewModel.setTelestrationTool(tool)
    }

    private fun onTelestrationMenuSelected(view: View) {
        Timber.d("onTelestrationMenuSelected")
        inCallViewModel.setAnnotationOptionSelectedMenu(MenuSelectedOption.TELESTRATION_TOOL)
        inCallViewModel.showTelestrationMenu()
        getInCallBinding().main.telestrationSelectedBar.isSelected = true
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
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect this timestamp.
        lastUndoTime = SystemClock.elapsedRealtime()
    }

    private fun onButtonCameraToggleSelected() {
       inCallViewModel.userToggledCamera()
    }

    private fun onButtonMergeToggleSelected() {
        // The merge dialog is requested before the view model records the toggle.
        getCameraController()?.onMergeDialogRequested()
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
        getInCallBinding().main.barButtonShare.isSelected = true
    }

    private fun onCameraSwap() {
        getCameraController()?.onCameraSwap()
        // Zoom is reset because the new camera starts from its own field of view.
        inCallViewModel.resetCameraZoom()
    }

    private fun onFreeze() {
        val isFrozen = inCallViewModel.isFrozen
        // A receiver toggles freeze only when the camera is not in the middle of freezing. Face to
        // face never freezes and disables zoom and pan instead. Helper, null and any other role
        // toggle freeze.
        if (inCallViewModel.localRoleType.value == RoleType.RECEIVER &&
            getCameraController()?.frozenState != FrozenState.FREEZING) {
            inCallViewModel.freezeField(!isFrozen)
        } else if (inCallViewModel.localRoleType.value == RoleType.HELPER) {
            inCallViewModel.freezeField(!isFrozen)
        } else if (inCallViewModel.localRoleType.value == RoleType.FACE_TO_FACE) {
            gestureRouter.disableZoomAndPan()
        } else {
            inCallViewModel.freezeField(!isFrozen)
        }
    }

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
        if(PermissionsUtil.checkCameraPermission(this)){
            inCallViewModel.userToggledCamera()
        }else{
            // Request code 9 only shows an explanation when CAMERA is denied. A grant does not
            // start video by itself, so the user must tap again.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 9)
        }
    }

    private fun chooseExistingImage(activity: Activity) {
        val shouldRequestPermissions =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    !PermissionsUtil.checkStoragePermissions(this)

        if (shouldRequestPermissions) {
            // Request code 0 brings the flow back into chooseExistingImage once storage is
            // granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        } else {
            val intent = getChoosePhotoIntent()
            activity.startActivityForResult(intent, 100)
        }
    }

    private fun getChoosePhotoIntent(): Intent {
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val permitted = PermissionsUtil.getGrantedPermissions(permissions, grantResults)
        if (requestCode == 9) {
            if(!permitted.contains(Manifest.permission.CAMERA)){
                alertDialog(this.getString(R.string.permsExplanationAlertTitle), this.getString(R.string.permsExplanationStartVideoSubheader, this.getString(this.applicationInfo.labelRes)))
            }
        }
        // Codes 0, 1 and 3 share the storage check. Code 3 also needs CAMERA before takePhoto
        // runs. Any storage denial ends photo mode.
        if (requestCode == 0
            || requestCode == 1
            || requestCode == 3
        ){
            if (permitted.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                if (requestCode == 0) {
                    chooseExistingImage(this)
                } else if (requestCode == 1){
                    selectDocument()
                } else if (permitted.contains(android.Manifest.permission.CAMERA)) {
                    takePhoto()
                }
            } else {
                val alertStr: String
                // Code 1 gets the document-sharing text. Codes 0 and 3 get the photo text.
                alertStr = if (requestCode == 1){
                    this.getString(R.string.permsExplanationDocSharingSubheader, this.getString(this.applicationInfo.labelRes))
                } else {
                    this.getString(R.string.permsExplanationGiveHelpOnPhotoSubheader, this.getString(this.applicationInfo.labelRes))
                }

                val title = this.getString(R.string.permsExplanationAlertTitle)
                alertDialog(title, alertStr, "storage_perms_alert")
                inCallViewModel.exitPhotoMode()
            }
        }

        // Code 2 starts the screen capture whatever the grant results are.
        if (requestCode == 2){
            performScreenCapture()
        }

        if (requestCode == 8) {
            // Set before the dialogs are updated, so this flag reflects that the permission prompt
            // has been answered even when something was denied.
            hasInitialized = true

            //check if we need to update any status message in the in call app
            val statusMessageToShow = configCameraAndMicStatusInApp()
            // A status of 0 means there is no camera or microphone message to show.
            if (statusMessageToShow == 0) {
                //hide permission messages
                dismissDialogByTag("in_call_permissions")
            } else {
                //show permission messages
                if (!isFinishing) {
                    showHlInCallDialogFragment(
                            PermissionsInCallDialogFragment.newInstance(statusMessageToShow),
                            "in_call_permissions",
                            true
                    )
                }
            }

            // Current permission state is re-read here instead of taken from this result, because
            // the request may not cover both permissions.
            inCallViewModel.micOrCamPermissionsChanged(PermissionsUtil.checkMicrophonePermission(this), PermissionsUtil.checkCameraPermission(this))

            // start if we have camera perms
            if (permitted.contains("android.permission.CAMERA")){
                var localController = getCameraController()
                localController?.onCameraPermissionsGranted()
            }
            if (permitted.contains("android.permission.POST_NOTIFICATIONS")) {
                // Start service now
                startInCallServiceForeground()
            }
        }

        if (requestCode == 6) {
            if (permitted.contains(Manifest.permission.RECORD_AUDIO)) {
                // Code 6: once RECORD_AUDIO is granted, the mute toggle that asked for it is
                // retried.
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
    }

    private fun alertDialog(@StringRes titleRes: Int, @StringRes msgRes: Int, tag: String, shouldDismissIfShown: Boolean = false) {
        // Skipped while the activity is finishing, so no fragment is shown on an activity that is
        // going away.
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

}
