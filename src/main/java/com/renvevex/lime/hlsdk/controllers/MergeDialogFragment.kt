/*
 * Builds a Material alert dialog with a camera dropdown and confirm and cancel buttons. The host
 * activity is cast to MergeDialogOwner for three things: it supplies the camera names and the
 * active index, it receives the chosen position, and it is told when the dialog closes. The
 * attaching context is cast to HLInCallDialogListener, and each button forwards to that listener.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.databinding.MergeDialogLayoutBinding
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment

import timber.log.Timber

class MergeDialogFragment : HLInCallDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Set in onAttach only when the context implements the listener. It stays null otherwise, and
     * the button callbacks then do nothing.
     */
    var hlInCallDialListener: HLInCallDialogListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val binding = MergeDialogLayoutBinding.inflate(LayoutInflater.from(context))
        builder.setView(binding.root)
        // Zero top and bottom insets let the dialog background reach its vertical edges.
        builder.setBackgroundInsetTop(0)
        builder.setBackgroundInsetBottom(0)

        val cameraView = (binding.menu.editText as MaterialAutoCompleteTextView)
        // The host activity must implement MergeDialogOwner; any other host fails this cast with
        // ClassCastException.
        val cameraArray = (activity as MergeDialogOwner).cameraArray
        // The active camera index picks the initial text. An index outside cameraArray throws; for
        // example, index 3 with three names.
        cameraView.setText(cameraArray[(activity as MergeDialogOwner).getActiveCamera()])

        val cameraItemsView = (binding.menu.editText as MaterialAutoCompleteTextView)
        // The dropdown lists the same names, so a clicked position is also an index into
        // cameraArray. The click handler below passes that position to chooseCamera.
        cameraItemsView.setSimpleItems((activity as MergeDialogOwner).cameraArray)

        (binding.menu.editText as MaterialAutoCompleteTextView).setOnItemClickListener { _, _, position, _ ->
            (activity as MergeDialogOwner).chooseCamera(position)
        }
        // AlertDialog buttons dismiss the dialog after their callback runs, so either button also
        // reaches onDismiss.
        return builder
            .setTitle(R.string.merge_dialog_title)
            .setPositiveButton(
                R.string.merge_positive_button
            ) { _, _ ->
                hlInCallDialListener?.onDialogPositiveClick(this@MergeDialogFragment)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                hlInCallDialListener?.onDialogNegativeClick(this@MergeDialogFragment)
            }.create()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }

    /**
     * Runs the base dismissal first and then notifies the owner. The owner is told about every
     * dismissal, from a button or otherwise.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as MergeDialogOwner).onDismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement the listener is only logged. Attach still succeeds, and
        // hlInCallDialListener stays null.
        try {
            hlInCallDialListener = context as HLInCallDialogListener
        } catch (e: ClassCastException) {
            Timber.e(e, "%s must implement HLDialogListener", context.toString())
        }
    }

    companion object {
        const val TAG = "merge"
    }
}
