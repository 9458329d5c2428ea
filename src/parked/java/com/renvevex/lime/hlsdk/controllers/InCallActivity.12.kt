package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.AnimUtils
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import timber.log.Timber
import java.io.IOException
import java.util.Objects

class InCallActivity : InCallActivityBase(),
    ActionBarState, HLInCallDialogFragment.HLInCallDialogListener, BackPressListener, DocumentSharingListener,
    MainContainerHolder, InCallNotificationListener,
    OptionsMenuListener, ShareOptionClickListener, TelestrationMenuClickListener,
    HangupListener, MergeDialogOwner, ScreenSharingActivity, PiPControllerListener {

    private lateinit var gestureRouter: GestureRouter
    private lateinit var inCallNotificationManager: InCallNotificationManager
    private lateinit var inCallViewModel: InCallViewModel

    private var service: InCallService? = null

    private var pdfPasswordDialog: AlertDialog? = null

    private lateinit var pdfiumCore: PdfiumCore

    fun onEnterNavigationMode(view: View?) {
        enterNavigationMode()
    }

    fun onEnterMarkupMode(view: View?) {
        // pdfView.currentPage is zero-based, but markup mode takes a one-based page number, so
        // page index 2 becomes page 3. onPageChange reports pages the same way.
        enterMarkupMode(inCallBinding.main.pdfView.currentPage + 1)
    }

    private fun enterMarkupMode(page: Int) {
        if (!inCallViewModel.isDocSharing()) return
        if (!inCallViewModel.isCurrentUserDocSharingPresenter()) return
        inCallBinding.main.waitingForVideoText.setText(R.string.loading_image)
        AnimUtils.fadeIn(mWaitingForVideos, 0)
        // The page is rendered on a worker thread so the main thread does not block. The loading
        // overlay shown above covers the wait.
        val markupModeTask = Thread {
            // The activity may finish or the call may end before this thread runs, so both checks
            // are repeated here.
            if (isFinishing) return@Thread
            if (!inCallViewModel.isActive()) return@Thread
            try {
                val context: Context = this
                val mainContainer = inCallBinding.main
                mainContainer.markupModeButton.isClickable = false
                val withPage = PictureManager.getInstance().getDocumentPage(
                    page, context, pdfiumCore, inCallViewModel.getPdfUri(),
                    inCallViewModel.getPdfPassword()
                )
                // The button stays unclickable until markup mode succeeds or fails, which prevents
                // a second entry while one is in flight.
                val marked = inCallViewModel.documentSetMarkupMode(page, withPage)
                marked.addCallback {
                    inCallBinding.main.markupModeButton.isClickable = true
                    if (!gestureRouter.isTelestrationEnabled) {
                        val adjusted = this.currentTelestrationTool
                        // A pen is the default when no telestration tool has been chosen yet.
                        setTelestrationTool(adjusted ?: TelestrationTool.PEN)
                    }
                    true
                }
                marked.addErrback { failure ->
                    inCallBinding.main.markupModeButton.isClickable = true
                    throw failure as Exception
                }
                if (inCallViewModel.hasCurrentDocSharingPage()) {
                    // The bitmap is handed to the service on the UI thread.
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
        // A file counts as PDF only if its first four bytes read as "%PDF". An empty or short
        // file, a null stream, or an open failure all give false.
        return (size == 4
                && TextUtils.equals(String(signature), "%PDF"))
    }

    private fun passwordUnlocksPdf(uri: Uri?, password: String?): Boolean {
        // this function assumes the file at `uri` is a pdf
        try {
            // A null uri or a null descriptor throws NullPointerException, which is not caught
            // here. Open failures reported as IOException, including a rejected password, map to
            // false.
            val fd = Objects.requireNonNull(contentResolver.openFileDescriptor(Objects.requireNonNull(uri), "r"))
            pdfiumCore.newDocument(fd, password)
            // if we reach this point, it was successful
            return true
        } catch (e: IOException) {
            return false
        }
    }

    private fun promptForDocumentPassword() {
        this.runOnUiThread obj@ {
            val context: Context = this
            val builder = MaterialAlertDialogBuilder(context)
            builder.setTitle(this.getText(R.string.DOCUMENT_PASSWORD_PROMPT))
            val input = AppCompatEditText(context)
            //this makes it so `input` displays dots instead of characters
            input.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
            input.transformationMethod = PasswordTransformationMethod.getInstance()
            //keeps the keyboard from switching to the full-screen extract editor
            input.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            builder.setView(input)
            // The positive button gets no listener yet. Its listener is replaced after show() so
            // that a wrong password does not close the dialog. AlertDialog buttons only exist once
            // the dialog is shown.
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            pdfPasswordDialog = builder.create()
            val dialog = pdfPasswordDialog ?: return@obj
            val window = dialog.window
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
            dialog.show()
            input.setOnEditorActionListener {
                _: TextView?, i: Int, _: KeyEvent? ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    inCallViewModel.setPdfPassword(input.text.toString())
                    // On this path the password is checked only when a uri is set. With no uri,
                    // sharing starts unchecked.
                    if (inCallViewModel.getPdfUri() != null) {
                        val uri = inCallViewModel.getPdfUri()
                        if (!passwordUnlocksPdf(uri, inCallViewModel.getPdfPassword())) {
                            showToast(R.string.INCORRECT_PASSWORD)
                            // A wrong password clears the field and keeps the dialog open for
                            // another try.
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
            // This mirrors the IME Done path, but it validates even when the uri is null.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                inCallViewModel.setPdfPassword(input.text.toString())
                val uri = inCallViewModel.getPdfUri()
                if (!passwordUnlocksPdf(uri, inCallViewModel.getPdfPassword())) {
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
        // The current document session is exited first. The new PDF loads only once that exit
        // completes.
        val result = inCallViewModel.documentExit()
        result.addCallback {
            Timber.d("andrsdk-136 start doc sharing")
            loadPdfView()
            true
        }
    }

    private fun loadPdfView(
        enterDoc: Boolean = true,
        defaultPage: Int = 0
    ) {
        // no sense loading the pdf view if we cannot even see it
        if (isDestroyed || isFinishing) return

        val pdfView = inCallBinding.main.pdfView
        // Loading is asynchronous. The callbacks below run after the document opens or the page
        // changes.
        pdfView.fromUri(inCallViewModel.getPdfUri())
            .scrollHandle(null)
            .defaultPage(defaultPage)
            .password(inCallViewModel.getPdfPassword())
            .onLoad {
                // The callback receives the page count. With enterDoc false, the view can reload
                // without entering document sharing again.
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
        if (image != null) {
            inCallViewModel.uploadResourceForGHoP("Give Help on Photo", image, mode)
        } else {
            // Without an image, photo mode is exited so the call does not stay in a half-started
            // GHoP state.
            inCallViewModel.exitPhotoMode()
            alertDialog(
                R.string.ALERT_ERROR_HEADING, R.string.image_not_found, "image_not_found"
            )
        }
    }

    private fun showMarkupModeMessage() {
        if (!inCallViewModel.isDocSharing()) return
        if (inCallViewModel.getDocSharingMode().value != DocSharingMode.MARKUP_MODE) return

        val text = getString(R.string.YOU_CAN_DRAW_DOCUMENT_MODE)
        inCallNotificationManager
            .showInCallNotification(text, NotificationColorType.PROMPT)
    }

    private fun exitPhotoMode(exitedMode: PhotoMode) {
        when (exitedMode) {
            PhotoMode.PHOTO_MODE_FREEZE -> {
                // Only helpers and observers are told the image was unfrozen.
                if (inCallViewModel.getLocalRoleType().value === RoleType.HELPER ||
                    inCallViewModel.getLocalRoleType().value === RoleType.OBSERVER) {
                    val text = this.getString(R.string.imageUnfrozenHeader)
                    inCallNotificationManager
                        .showInCallNotification(text, NotificationColorType.INFO)
                }

            }
            PhotoMode.PHOTO_MODE_GHOP -> {
                val role = inCallViewModel.getLocalRoleType().value
                when (role) {
                    // A missing role is logged and no notification is shown.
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
        // This teardown runs for every exited mode, including modes with no notification.
        togglePhotoMode(false)
        gestureRouter.disableZoomAndPan()
        updateImageTypes()
    }
}
