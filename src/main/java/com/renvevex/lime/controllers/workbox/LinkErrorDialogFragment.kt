/*
 * Shows a blocking error dialog whose message comes from a string resource id passed in through
 * the fragment arguments. Pressing OK reports back to the host activity through
 * OnErrorOkClickListener. Create the dialog with newInstance so the message id is stored in the
 * arguments that onCreateDialog reads.
 */
package com.renvevex.lime.controllers.workbox

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.R

class LinkErrorDialogFragment : DialogFragment() {

    /**
     * The host activity implements this to react to OK. If it doesn't, the button only closes the
     * dialog.
     */
    interface OnErrorOkClickListener {
        fun onErrorOkClick()
    }

    companion object {

        const val TAG = "link_error"

        private const val ARG_RESOURCE_MESSAGE = "arg_resource"

        /**
         * Stores the message id in the arguments so it is still there when the fragment is
         * recreated, for example after rotation.
         */
        fun newInstance(
            messageResourceId: Int
        ) = LinkErrorDialogFragment().apply {
            arguments = bundleOf(ARG_RESOURCE_MESSAGE to messageResourceId)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())

        // If the fragment has no arguments bundle, the general error string is shown instead.
        builder.setMessage(arguments?.getInt(ARG_RESOURCE_MESSAGE) ?: R.string.error_general_error)
        builder.setCancelable(false)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            (activity as? OnErrorOkClickListener)?.onErrorOkClick()
        }
        return builder.create().apply {
            // Touches outside the dialog do not close it.
            setCanceledOnTouchOutside(false)
        }
    }
}
