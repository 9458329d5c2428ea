/*
 * Builds a missing-permissions alert whose message comes from the string resource id stored by
 * newInstance. The positive button opens this app's system settings page; the negative button only
 * closes the dialog.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import timber.log.Timber

class PermissionsInCallDialogFragment : HLInCallDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The default message is used only when the arguments bundle is null; a bundle without the
        // key yields getInt's default of 0.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.missing_permissions)
            .setMessage(
                arguments?.getInt(ARG_MESSAGE)
                    ?: R.string.no_camera_and_microphone_detected
            )
            .setNegativeButton(android.R.string.ok, null)
            .setPositiveButton(R.string.settings) { _, _ ->
                openPermissionsSettings()
            }
            .create()
        // Touching outside does not close the dialog, so the user has to pick a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    private fun openPermissionsSettings() {
        Timber.d("openPermissionsSettings")
        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A "package" URI with this app's package name directs the settings screen to this app's
        // details page.
        intent.data = Uri.fromParts("package", requireContext().packageName, null)
        // Launches settings in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    companion object {
        const val TAG = "in_call_permissions"
        /**
         * The key holds the message resource id, which onCreateDialog reads back.
         */
        private const val ARG_MESSAGE = "title"
        /**
         * The id is put in the fragment's arguments so it is available again when the system
         * recreates the fragment.
         */
        fun newInstance(@StringRes message: Int): PermissionsInCallDialogFragment {
            val fragment = PermissionsInCallDialogFragment()
            val args = Bundle()
            args.putInt(ARG_MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }
}
