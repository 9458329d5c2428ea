/*
 * Shows a single-button dialog telling the user to leave the current session before starting a
 * call.
 */
package com.renvevex.lime.misc

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.R

object DialogUtils {
    fun showLeaveCallDialog(context: Context) {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setMessage(R.string.leave_current_session_before_call)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog?.dismiss()
            }
        val dialog = builder.create()
        dialog.show()
    }
}
