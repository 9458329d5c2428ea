/*
 * Asks the user to confirm a hang-up and sends the answer to a HangupListener. The labels come
 * from HangupDialogViewModel.shouldShowEndCallForAll, which is read when the dialog is built and
 * observed while it is open, so the buttons are relabeled as participants change. Each click
 * handler reads the value again at click time, so the action it fires matches the label shown.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.hlsdk.R

/**
 * Buttons depend on shouldShowEndCallForAll: positive is leave or exit, negative is end-for-all or
 * cancel, and neutral cancel shows only in the end-for-all layout.
 *
 * The fragment manager re-creates the dialog (rotation, process restore) with the no-argument
 * constructor, so without a listener: the host activity is then the listener when it is one, as
 * InCallActivity is; otherwise the dialog closes, as nothing would hear its choice.
 */
class HangupDialogFragment(var listener: HangupListener? = null) : DialogFragment() {

    /**
     * Set in onCreateDialog; updateDialog and the click handlers read it, so they must not run
     * before the dialog is created.
     */
    private lateinit var viewModel: HangupDialogViewModel
    private lateinit var alertDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) listener = activity as? HangupListener
        if (listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the host activity rather than this fragment, so a re-created dialog gets the
        // same instance and its EventBus registration; the instance is cleared only with the
        // activity's view-model store.
        viewModel = ViewModelProvider(requireActivity()).get(HangupDialogViewModel::class.java)
        alertDialog = MaterialAlertDialogBuilder(requireContext()).apply {
            setMessage(R.string.CONFIRM_HANGUP)
            setPositiveButton(
                if (viewModel.shouldShowEndCallForAll.value == true) R.string.hangup_menu_leave_call
                else R.string.hangup_menu_exit
            ) { _, _ ->
                if (viewModel.shouldShowEndCallForAll.value == true)
                    listener?.onLeaveCall()
                else
                    listener?.onExitCall()
            }
            setNegativeButton(
                if (viewModel.shouldShowEndCallForAll.value == true) R.string.hangup_menu_end_call_for_all
                else android.R.string.cancel
            ) { _, _ ->
                if (viewModel.shouldShowEndCallForAll.value == true)
                    listener?.onEndCallForAll()
                else
                    listener?.onCancelEndCall()
            }
            // Always added, so getButton(BUTTON_NEUTRAL) never returns null. The show listener and
            // updateDialog then switch it between VISIBLE and GONE.
            setNeutralButton(android.R.string.cancel) { _, _ ->
                listener?.onCancelEndCall()
            }
        }.create()
        // Buttons can be fetched only once the dialog is showing, so the neutral button's first
        // visibility is set here rather than right after create().
        alertDialog.setOnShowListener { _ ->
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility =
                if (viewModel.shouldShowEndCallForAll.value == true) View.VISIBLE else View.GONE
        }

        viewModel.shouldShowEndCallForAll.observe(this) {
            updateDialog(it)
        }

        return alertDialog
    }

    /**
     * Applies the same label and visibility rules as the builder, but to an existing dialog.
     * Example: a co-host gains a second participant, the value turns true, positive becomes leave,
     * negative becomes end-for-all, and cancel appears.
     */
    private fun updateDialog(shouldShowEndCallForAll: Boolean) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setText(getString(if (shouldShowEndCallForAll) R.string.hangup_menu_leave_call else R.string.hangup_menu_exit))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setText(getString(if (shouldShowEndCallForAll) R.string.hangup_menu_end_call_for_all else android.R.string.cancel))
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility =
            if (shouldShowEndCallForAll) View.VISIBLE else View.GONE
    }

    /**
     * Runs after button clicks, back presses and outside taps alike, so the listener's onDismiss
     * follows every outcome whenever a listener is set.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss()
    }

    companion object {
        const val TAG = "endcall_tag"
    }
}
