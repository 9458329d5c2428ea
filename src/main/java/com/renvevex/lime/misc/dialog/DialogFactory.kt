/*
 * Builds the app's confirmation dialogs and a single-choice picker for a procedure owner drawn
 * from a workbox's participants and guests. Each confirmation builder gets an already shown dialog
 * from the private createDialog. It then replaces the positive button's click handler, so a tap
 * dismisses the dialog and calls OnConfirmListener.onConfirmed. The cancel button closes the
 * dialog without calling the listener.
 */
package com.renvevex.lime.misc.dialog

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.R
import com.renvevex.lime.workbox.Workbox

object DialogFactory {

    /**
     * Participant names come first and guest names after them in one flat list. A chosen index
     * below the participant count maps to a participant, and any other index maps to a guest
     * offset by that count: with 3 participants and 2 guests, which = 4 gives guests[1]. Nothing
     * is preselected (-1). The dialog is dismissed before the listener runs, and it is created
     * here but not shown.
     */
    fun createSelectProcedureOwnerDialog(
        context: Context,
        workbox: Workbox,
        listener: (id: Int, name: String) -> Unit,
    ): Dialog {
        val list = workbox.participants.map { it.name }
        val guests = workbox.guests.map { it.name }
        val options = list + guests

        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(R.string.select_procedure_owner)
        builder.setSingleChoiceItems(
            options.toTypedArray(),
            -1
        ) { dialog, which ->
            dialog.dismiss()
            if (which < list.size) {
                val participant = workbox.participants[which]
                listener(participant.id, participant.name)
            } else {
                val guest = workbox.guests[which - list.size]
                listener(guest.id, guest.name)
            }
        }
        return builder.create()
    }

    fun createDiscardChangesWarningDialog(context: Context, listener: OnConfirmListener): Dialog {
        val message = context.getString(R.string.discard_changes_warning)
        val dialog = createDialog(context, message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            listener.onConfirmed()
        }
        return dialog
    }

    /**
     * Uses the leave label on the confirm button instead of the default OK.
     */
    fun createInstantUserLogoutDialog(context: Context, listener: OnConfirmListener): Dialog {
        val message = context.getString(R.string.instant_user_leave_workbox_message)
        val buttonText = context.getString(R.string.leave)
        val dialog = createDialog(context, message, buttonText)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            listener.onConfirmed()
        }
        return dialog
    }

    fun createLeaveWorkboxDialog(context: Context, listener: OnConfirmListener): Dialog {
        val message = context.getString(R.string.leave_workbox_confirmation_message)
        val dialog = createDialog(context, message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            listener.onConfirmed()
        }
        return dialog
    }

    fun createReopenWorkboxDialog(context: Context, listener: OnConfirmListener): Dialog {
        val message = context.getString(R.string.reopen_workbox_dialog_message)
        val dialog = createDialog(context, message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            listener.onConfirmed()
        }
        return dialog
    }

    fun createCloseWorkboxDialog(context: Context, listener: OnConfirmListener): Dialog {
        val message = context.getString(R.string.close_workbox_dialog_message)
        val dialog = createDialog(context, message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            listener.onConfirmed()
        }
        return dialog
    }

    /**
     * The participant's name fills the placeholder in the message string.
     */
    fun createRemoveWorkboxParticipantDialog(
        context: Context, participantName: String,
        listener: OnConfirmListener,
    ): Dialog {
        val message =
            context.getString(R.string.remove_participant_confirmation_message, participantName)
        val dialog = createDialog(context, message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            listener.onConfirmed()
        }
        return dialog
    }

    /**
     * The dialog is shown before it is returned because AlertDialog.getButton only yields buttons
     * once the dialog is shown. The null positive listener is replaced by each caller. The confirm
     * label defaults to the OK string, read from the given context.
     */
    private fun createDialog(
        context: Context,
        message: String,
        confirmButtonText: String = context.getString(R.string.ok)
    ): AlertDialog {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setMessage(message)
        builder.setPositiveButton(confirmButtonText, null)
        builder.setNegativeButton(context.getString(R.string.cancel), null)
        val dialog = builder.show()
        // Outside taps no longer close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Runs after the dialog has already been dismissed.
     */
    interface OnConfirmListener {
        fun onConfirmed()
    }
}
