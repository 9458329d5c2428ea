/*
 * Shows a filterable multi-select list in a Material alert dialog and reports the chosen entries
 * to a registered callback. newInstance stores the title, items and preselected ids in the
 * fragment arguments, and onCreate reads them back into a MultipleSelectAdapter that holds the
 * selection state. onCreateDialog inflates the layout and wires the filter box through updateUi.
 * Once the dialog is shown, it replaces the button handlers so that OK sends the adapter's
 * selected ids, names and comma-joined string before dismissing. A result reaches the caller only
 * after setListener has been called.
 */
package com.talsatra.baseclient.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talsatra.baseclient.R
import com.talsatra.baseclient.dialogs.adapters.MultipleSelectAdapter
import com.talsatra.baseclient.dialogs.models.MultipleSelectModel
import com.talsatra.baseclient.utils.extension.extractParcelableArrayList
import com.talsatra.common.utils.text.DefaultTextWatcher
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class HLMultiSelectDialog : DialogFragment() {

    /**
     * Built in onCreate from the arguments; the dialog reads both its selection and its currently
     * shown items.
     */
    lateinit var adapter: MultipleSelectAdapter
    /**
     * Null until setListener is called; every callback goes through a safe call, so nothing is
     * reported while it is unset.
     */
    private var listener: SubmitCallbackListener? = null
    private lateinit var title: String

    companion object {
        const val MULTIPLE_SELECT_TITLE = "title"
        const val MULTIPLE_SELECT_ITEMS = "items"
        const val MULTIPLE_SELECT_SELECTED_ITEMS = "selected_items"

        private const val ACTIVITY_CANNOT_BE_NULL = "Activity cannot be null"

        @JvmStatic
        fun newInstance(
            title: String,
            items: ArrayList<MultipleSelectModel>,
            selectedValues: ArrayList<Int>
        ): HLMultiSelectDialog {
            // Values go into the arguments rather than fields, so onCreate can read them again
            // when the framework recreates the fragment.
            val f = HLMultiSelectDialog()
            val args = Bundle()
            args.putString(MULTIPLE_SELECT_TITLE, title)
            args.putParcelableArrayList(MULTIPLE_SELECT_ITEMS, items)
            args.putIntegerArrayList(MULTIPLE_SELECT_SELECTED_ITEMS, selectedValues)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(MULTIPLE_SELECT_TITLE, "")
            // A missing list becomes empty, and the items are copied into a fresh ArrayList
            // because the adapter clears and refills that list in place while filtering.
            val items = it.extractParcelableArrayList(MULTIPLE_SELECT_ITEMS, MultipleSelectModel::class.java) ?: listOf()
            val selectedItemsIds = it.getIntegerArrayList(MULTIPLE_SELECT_SELECTED_ITEMS) ?: arrayListOf()
            adapter = MultipleSelectAdapter(ArrayList(items), selectedItemsIds)
        }
    }

    override fun onResume() {
        super.onResume()

        // On every resume, the window is widened to full width while its height stays fitted to
        // the content.
        dialog?.window?.let { window ->
            val params = window.attributes

            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT

            window.attributes = params
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = activity?.let {
            val builder = MaterialAlertDialogBuilder(it)
            val parentView = layoutInflater.inflate(R.layout.dialog_multiple_selection, null, false)

            val recyclerView = parentView.findViewById<RecyclerView>(R.id.recycler_view)
            val clearButton = parentView.findViewById<View>(R.id.image_button_clear)
            // Starts hidden because the filter starts empty; the watcher in updateUi shows it once
            // non-blank text is typed.
            clearButton.visibility = View.GONE
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(context)

            updateUi(parentView)

            // Both buttons get null listeners here; the real handlers are set in the show listener
            // below and replace the default close-on-click behaviour.
            builder
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.cancel_caps, null)
                .setView(parentView)

            return@let builder.create()
        }

        // Runs each time the dialog is shown, which is when getButton can hand back the buttons
        // created for it.
        dialog?.setOnShowListener {
            // Set button listener
            val positive: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.setOnClickListener {
                // The ids come in the order they entered the selection list: preselected ones
                // first, then each newly checked one. For example, checking 5 and then 2 with
                // nothing preselected gives [5, 2].
                listener?.onSelected(
                    adapter.getSelectedIds(),
                    adapter.getSelectedTexts(),
                    adapter.getSelectedString()
                )
                dialog.dismiss()
            }
            val negative: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negative.setOnClickListener {
                // The dialog is cancelled before the callback runs, so it is already closing when
                // onCancel is called.
                dialog.cancel()
                listener?.onCancel()
            }
        }

        // A null activity means the builder never ran, so there is no dialog to return.
        return dialog ?: throw IllegalStateException(ACTIVITY_CANNOT_BE_NULL)
    }

    /**
     * Hooks the filter field to the adapter: each edit refilters the list, toggles the clear
     * button and switches between the list and the empty message. Visibility is only set here, so
     * until the first edit it follows the layout defaults.
     */
    private fun updateUi(rootView: View) {

        val filterEditText = rootView.findViewById<EditText>(R.id.filter_edit_text)
        val clearButton = rootView.findViewById<ImageButton>(R.id.image_button_clear)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        val noItemViews = rootView.findViewById<TextView>(R.id.txt_no_items)
        clearButton.setOnClickListener { filterEditText.text.clear() }
        filterEditText.addTextChangedListener(object : DefaultTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Text of only spaces hides the clear button, yet the adapter still filters on
                // those spaces because the string is not empty.
                clearButton.isVisible = !s.isNullOrBlank()
                adapter.updateDisplayedItems(s.toString())
                // Reads adapter.items after updateDisplayedItems has refilled it, so both views
                // follow the filtered count.
                recyclerView.isVisible = adapter.items.isNotEmpty()
                noItemViews.isVisible = adapter.items.isEmpty()
            }
        })
    }

    fun setListener(listener: SubmitCallbackListener) {
        this.listener = listener
    }

    /**
     * onSelected gets ids, their names and those names joined by commas; onCancel is called only
     * from the Cancel button handler above.
     */
    interface SubmitCallbackListener {
        fun onSelected(selectedIDs: ArrayList<Int>, selectedNames: ArrayList<String>, s: String)

        fun onCancel()
    }
}
