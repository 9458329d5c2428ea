/*
 * Shows a list-type custom field in a row and lets the user change its selection. bind checks the
 * item types and fills the text through showListValue, and a click on the main view opens
 * showDialog. Multi-select fields open a dialog of checkable options, while single-select fields
 * open a popup menu with an extra none entry. Each pick is rebuilt as a new ListCustomFieldValue
 * from the field's options and handed to the listener; the holder does not update its own views
 * after a pick.
 */
package com.renvevex.lime.fragments.workbox.details.customFields

import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu

import com.talsatra.baseclient.dialogs.HLMultiSelectDialog
import com.talsatra.baseclient.dialogs.models.MultipleSelectModel
import com.talsatra.common.utils.SoftKeyboardUtil
import com.talsatra.translationrepository.TranslationManager
import com.renvevex.lime.R
import com.renvevex.lime.customfields.data.ListCustomField
import com.renvevex.lime.customfields.data.value.ListCustomFieldValue
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.show

import timber.log.Timber

/**
 * Item id of the popup's none entry; tapping it reports an empty value unless some option also has
 * id -1.
 */
private const val NONE_ITEM_ID = -1

internal class ListCustomFieldViewHolder(
    view: View,
    private val listener: OnCustomFieldValueChangedListener
) : BaseCustomFieldViewHolder(view) {
    private val hint = view.findViewById<TextView>(R.id.hint_view)
    private val main = view.findViewById<TextView>(R.id.main_view)
    private val header = view.findViewById<TextView>(R.id.header_view)
    private val errorView = view.findViewById<TextView>(R.id.error_view)
    private val horizontalLine: View = view.findViewById(R.id.horizontal_line)

    override fun bind(field: CustomFieldListItem) {
        // The check also smart-casts both properties, so later lines can use them as the list
        // types.
        if (field.field !is ListCustomField || field.value !is ListCustomFieldValue) {
            throw IllegalArgumentException("Incorrect custom field type for ListCustomFieldViewHolder: $field")
        }

        showListValue(field.field, field.value, field.showMandatoryLabel)
        main.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (field.editable) R.drawable.ic_dropdown_arrow_light else 0, 0)
        hint.text = field.field.hint
        hint.visibility = if (field.editable && !field.field.hint.isNullOrEmpty()) View.VISIBLE else View.GONE
        horizontalLine.visibility = if (field.editable) View.VISIBLE else View.GONE
        // A disabled view does not deliver clicks, so the listener set next only opens the picker
        // when the field is editable.
        main.isEnabled = field.editable
        main.setOnClickListener {
            showDialog(field.field, field.value)
        }
        errorView.visibility = if (field.showErrorIfEmpty && field.value.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showListValue(
        field: ListCustomField,
        value: ListCustomFieldValue,
        mandatory: Boolean
    ) {
        // Joins translated option names, so options Red and Blue give "Red, Blue"; an empty
        // selection gives an empty string.
        val s = value.value.joinToString(", ") {
            TranslationManager.getTranslation(
                it.translationKey,
                it.name
            )
        }
        val fieldTitle = getFieldTitle(
            TranslationManager.getTranslation(
                field.translationKey,
                field.name
            ), mandatory
        )
        // With nothing selected, the title sits in the main view as a placeholder and the header
        // is hidden; otherwise the title moves to the header above the value.
        if (s.isEmpty()) {
            main.text = fieldTitle
            header.hide()
        } else {
            main.text = s
            header.text = fieldTitle
            header.show()
        }
    }

    private fun showDialog(field: ListCustomField, value: ListCustomFieldValue) {
        if (field.multiSelect) {
            val multipleSelectModels = field.options.map { MultipleSelectModel(it.id, it.name) }
            val selectedIds = value.value.map { it.id }
            // The current selection is passed as ids, so the dialog opens with those options
            // already checked.
            val hlMultiSelectDialog = HLMultiSelectDialog.newInstance(field.name, ArrayList(multipleSelectModels), ArrayList(selectedIds))
            hlMultiSelectDialog.setListener(object : HLMultiSelectDialog.SubmitCallbackListener {
                override fun onSelected(
                    selectedIDs: ArrayList<Int>,
                    selectedNames: ArrayList<String>,
                    s: String
                ) {
                    // Rebuilds the value from the field's options in option order; a returned id
                    // that matches no option is dropped.
                    listener.onValueChanged(ListCustomFieldValue(field.options.filter { selectedIDs.contains(it.id) }, field.id))
                }

                override fun onCancel() {
                    Timber.d("List dialog cancelled")
                }
            })

            hlMultiSelectDialog.show((itemView.context as AppCompatActivity).supportFragmentManager, null)
        } else {
            SoftKeyboardUtil.hideKeyboard(itemView)
            val popup = PopupMenu(itemView.context, itemView, Gravity.END)

            // add none item
            val none = popup.menu.add(1, NONE_ITEM_ID, 0, R.string.none)
            // The none entry has order 0 and options get index + 1, so none is listed first; it is
            // checked when nothing is selected.
            none.isChecked = value.value.isEmpty()

            field.options.forEachIndexed { index, option ->
                val item =
                    popup.menu.add(1, option.id, index + 1, TranslationManager.getTranslation(option.translationKey, option.name))
                        .setCheckable(true)
                // Only the first element of the value is compared, so any later elements are not
                // shown as checked.
                item.isChecked =
                    value.value.getOrNull(0)?.id == option.id
            }

            // Making group 1 exclusively checkable turns the none entry and the options into one
            // radio-style set.
            popup.menu.setGroupCheckable(1, true, true)

            popup.setOnMenuItemClickListener {
                // Keeps the option whose id equals the tapped item's id; the none entry matches
                // none of them.
                listener.onValueChanged(ListCustomFieldValue(field.options.filter { option -> option.id == it.itemId }, field.id))
                true
            }

            popup.show()
        }
    }
}
