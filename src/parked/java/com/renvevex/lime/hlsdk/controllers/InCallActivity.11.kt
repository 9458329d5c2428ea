package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.core.android_util.ExtensionUtils
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.misc.extensions.copyToCache
import com.renvevex.lime.hlsdk.misc.image.BitmapOpenException
import com.renvevex.lime.hlsdk.misc.image.BitmapUtils
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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

	private lateinit var inCallViewModel: InCallViewModel
	private lateinit var photoUri: Uri
	private val mainThreadHandler = Handler(Looper.getMainLooper())

	private fun alertDialog(title: String, msg: String) {
		// Avoids showing a dialog on an activity that is closing.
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
		// Auto-deny after 40000 ms (40 s). A non-null dialog means the user has not picked either
		// button yet, so the request is denied on their behalf.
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
		when (event.reason) {
			RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID -> {
				showToast(R.string.participant_rejected_outdated_version, event.calleeName)
			}
			else -> {
				// No alert needed
			}
		}
	}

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
			// Any tag not matched above, such as "reception_request", is treated as a reception
			// request, so positive allows that user.
			inCallViewModel.allowReceptionUser(dialogFragment.userId)
		}
		dialogFragment.dismiss()
	}

	override fun onDialogNegativeClick(dialogFragment: HLInCallDialogFragment) {
		Timber.d(">>>ANDRSDK-734 onDialogNegativeClick")
		if (TextUtils.equals(dialogFragment.tag, "remove_participant_tag")) {
			// No Action
		}
		else if (TextUtils.equals(dialogFragment.tag, "remove_all_participant_tag")) {
			// No Action
		}
		else if (TextUtils.equals(dialogFragment.tag, "audio_plus_mode_tag")) {
			// Declining audio-plus mode falls back to 720p quality and still turns the
			// unstable-network dialog off.
			inCallViewModel.setCallQuality(HLCallQuality.Status.R720P)
			inCallViewModel.disabledUnstableNetworkDialog()
		} else if (dialogFragment.tag.equals("merge")) {
			inCallViewModel.onMergeCanceled()
		} else {
			// Any other tag is treated as a reception request; this is also the path the 40 s
			// timeout takes.
			inCallViewModel.denyReceptionUser(dialogFragment.userId)
		}
		dialogFragment.dismiss()
	}

	/**
	 * Removes the reception request dialog of the user whose request was canceled.
	 */
	@Subscribe(sticky = true)
	fun handleReceptionRequestCanceled(event: ReceptionRequestCanceledEvent) {
		val fragment: Fragment? =
			supportFragmentManager.findFragmentByTag("reception_request");
		// Only dismiss when the shown dialog is for the same user whose request was canceled, so
		// another user's pending request stays on screen. Assumes the "reception_request" tag
		// always holds an HLInCallDialogFragment.
		if (fragment != null && (fragment as HLInCallDialogFragment).userId == event.userId) {
			fragment.dismiss()
		}
		// The event is sticky, so it is removed once handled to keep it from being delivered again
		// on the next registration.
		EventBus.getDefault().removeStickyEvent(event)
	}

	@Subscribe
	fun handleReceptionRoomClearedEvent(event: ReceptionRoomClearedEvent) {
		val fragment = supportFragmentManager.findFragmentByTag("reception_request")
		(fragment as DialogFragment?)?.dismiss()
	}

	private fun takePhoto() {
		if (PermissionsUtil.checkCameraPermission(this)) {
			val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			val imageFile = PictureManager.getInstance().createTmpImageFile(this)
			setPhotoUri(imageFile)
			if (photoUri != Uri.EMPTY) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
				/*
                * Grant permissions to save to external cache by
                * adding flags FLAG_GRANT_READ_URI_PERMISSION |
                * FLAG_GRANT_WRITE_URI_PERMISSION|
                */
				val resInfoList = packageManager
					.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
				// Every app that can handle the capture intent gets read and write access to the
				// FileProvider URI, so whichever camera app runs can write the photo.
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
					// Photo-taking state starts before launch and is ended again if no camera app
					// can be started, so the start/end calls stay paired.
					inCallViewModel.onStartTakingGhopPhoto()
					startActivityForResult(takePictureIntent, 300)
				} catch (e: ActivityNotFoundException) {
					Timber.e(e, "No camera app installed")
					inCallViewModel.onEndTakingGhopPhoto()
				}
			}
		} else {
			// Without permission only the request (code 3) is made; no photo is taken on this
			// call.
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 3)
		}
	}

	fun setPhotoUri(file: File): Uri {
		// The authority must match the FileProvider declared as "<packageName>.hl.fileprovider",
		// or getUriForFile fails.
		photoUri = FileProvider.getUriForFile(this, "$packageName.hl.fileprovider", file)
		return photoUri
	}

	private fun update3dProcessingIcon() {
		inCallViewModel.updateTelestrationMenu()
		// The AR processing indicator is hidden while picture-in-picture is on.
		if (inCallViewModel.isArTelestrationEnabled && !isPiPOn) {
			inCallBinding.main.arProcessingLayout.visibility = View.VISIBLE
			when (inCallViewModel.gssSessionState.sessionArTrackingStatus) {
				null -> Timber.e("Error finding button")
				SessionArTrackingStatus.STABLE -> {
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
		// Ends the photo-taking state before the isActive check, so it is cleared even if the call
		// ended while the camera was open.
		if (requestCode == 300) {
			inCallViewModel.onEndTakingGhopPhoto()
		}
		if (!inCallViewModel.isActive) {
			Timber.d("cannot process activity result for request %s, result %s, data %s - call has ended",
				requestCode, resultCode, data)
			return
		}
		// Screen mirror results are passed on for any result code, not just RESULT_OK.
		if (requestCode == 1984) {
			getCameraController()?.processScreenMirrorResponse(this, requestCode, resultCode, data)
		}
		if (resultCode == RESULT_OK) {
			// 101 is a picked document, 100 a library photo and 300 a camera capture.
			when (requestCode) {
				101 -> try {
					val selectedFile = data?.data
						?: throw NullPointerException("Data is null, but shouldn't be")
					prepareDocumentForSharing(selectedFile)
				} catch (e: Exception) {
					Timber.e(e)
				}
				100 -> {
					val data = data?.data
					processSelectedImageUri(data, ShareMode.LibraryPhoto)
				}
				300 -> {
					// A capture may return null data; the image is then read from photoUri set in
					// takePhoto.
					val data = data?.data
					processSelectedImageUri(data, ShareMode.CapturePhoto)
				}
			}
		}
	}

	/**
	 * @param localUri image URI, or null if it was created from a camera
	 */
	private fun processSelectedImageUri(localUri: Uri?, mode: ShareMode) {
		var bitmap: Bitmap? = null
		inCallViewModel.exitFromCurrentShareMode()
		try {
			//image picked from mobile library
			if (mode == ShareMode.LibraryPhoto || mode == ShareMode.QuickKnowledge) {
				// Library and QuickKnowledge images need the returned URI; CapturePhoto keeps
				// photoUri from takePhoto.
				photoUri = localUri ?: throw NullPointerException("Data is null, but shouldn't be")
			}
			// SVG images are rasterized separately; other formats are decoded and then rotated to
			// match their EXIF orientation.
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
			// The document is copied to cache first and pdfUri is set even when the file later
			// fails the PDF check.
			inCallViewModel.pdfUri = copyToCache(uri, this)

			if (!fileIsPdf(inCallViewModel.pdfUri)) {
				showToast(R.string.INVALID_FILE_TYPE)
				return
			}

			// A stored password that does not unlock the PDF leads to a password prompt instead of
			// sharing.
			if (!passwordUnlocksPdf(inCallViewModel.pdfUri, inCallViewModel.getPdfPassword())) {
				promptForDocumentPassword()
				return
			}
			startDocumentSharing()
		} catch (e: NullPointerException) {
			e.printStackTrace()
		}
	}

	private fun enterNavigationMode() {
		if (inCallViewModel.isDocSharing) {
			if (inCallViewModel.isCurrentUserDocSharingPresenter) {
				inCallViewModel.documentSetNavigationMode()
			}
		}
	}

}
