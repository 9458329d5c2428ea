/*
 * Gates three MainKnowledgeFragment actions behind runtime permissions. Each
 * ...WithPermissionCheck function runs its action at once if every permission in its array is
 * already held, and otherwise asks the fragment to request them under that action's own request
 * code. onRequestPermissionsResult maps the code back to the action and runs it only if every
 * permission was granted. Deferred actions therefore run only when the fragment's permission
 * result is passed to onRequestPermissionsResult here.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

import android.Manifest.permission
import permissions.dispatcher.PermissionUtils

/**
 * Request codes 3, 4 and 5 must stay distinct, because onRequestPermissionsResult uses them alone
 * to decide which action to resume.
 */
private const val REQUEST_STARTCAPTUREMEDIA = 3

private val PERMISSION_STARTCAPTUREMEDIA = arrayOf(permission.CAMERA, permission.RECORD_AUDIO)

private const val REQUEST_STARTDOCUMENTPICKER = 4

private val PERMISSION_STARTDOCUMENTPICKER = arrayOf(permission.WRITE_EXTERNAL_STORAGE)

private const val REQUEST_STARTMEDIAPICKER = 5

/**
 * The document picker and the media picker need the same permission but use separate request
 * codes, so a grant starts the picker the user actually chose.
 */
private val PERMISSION_STARTMEDIAPICKER = arrayOf(permission.WRITE_EXTERNAL_STORAGE)

fun MainKnowledgeFragment.startMediaPickerWithPermissionCheck() {
	if ((PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_STARTMEDIAPICKER))) {
		this.startMediaPicker()
	} else {
		this.requestPermissions(PERMISSION_STARTMEDIAPICKER, REQUEST_STARTMEDIAPICKER)
	}
}

fun MainKnowledgeFragment.startDocumentPickerWithPermissionCheck() {
	if ((PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_STARTDOCUMENTPICKER))) {
		this.startDocumentPicker()
	} else {
		this.requestPermissions(PERMISSION_STARTDOCUMENTPICKER, REQUEST_STARTDOCUMENTPICKER)
	}
}

fun MainKnowledgeFragment.startCaptureMediaWithPermissionCheck() {
	if ((PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_STARTCAPTUREMEDIA))) {
		this.startCaptureMedia()
	} else {
		this.requestPermissions(PERMISSION_STARTCAPTUREMEDIA, REQUEST_STARTCAPTUREMEDIA)
	}
}

/**
 * Codes outside 3 to 5 fall through with no effect.
 */
fun MainKnowledgeFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
	when (requestCode) {
		REQUEST_STARTCAPTUREMEDIA -> {
			if (PermissionUtils.verifyPermissions(*grantResults)) {
				startCaptureMedia()
			} else {
				// Only camera capture has a denial path; for either picker, a refusal silently
				// does nothing.
				onCameraDenied()
			}
		}
		REQUEST_STARTDOCUMENTPICKER -> {
			if (PermissionUtils.verifyPermissions(*grantResults)) {
				startDocumentPicker()
			}
		}
		REQUEST_STARTMEDIAPICKER -> {
			if (PermissionUtils.verifyPermissions(*grantResults)) {
				startMediaPicker()
			}
		}
	}
}
