/*
 * Shows a boolean custom field as a checkbox row and reports each change of the checked state to
 * the shared listener as a new BooleanCustomFieldValue that carries the field id. bind first
 * checks the item type and clears the old checkbox listener. It then sets the title, checked
 * state, enabled flags, hint and divider. Only after that does it attach the click and change
 * listeners, so restoring the state is never reported as an edit.
 */
package com.renvevex.lime.fragments.workbox.details.customFields

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.talsatra.translationrepository.TranslationManager
import com.renvevex.lime.R
import com.renvevex.lime.customfields.data.BooleanCustomField
import com.renvevex.lime.customfields.data.value.BooleanCustomFieldValue

class BooleanCustomFieldViewHolder(
    view: View,
    private val listener: OnCustomFieldValueChangedListener
) : BaseCustomFieldViewHolder(view) {

    private val detailsCheckbox: CheckBox = view.findViewById(R.id.details_checkbox)
    private val textView: TextView = view.findViewById(R.id.details_check_text)
    private val placeHolderTV: TextView = view.findViewById(R.id.placeholder_text)
    private val bottomDivider: View = view.findViewById(R.id.details_boolean_bottom_divider)

    override fun bind(field: CustomFieldListItem) {
        // Only a BooleanCustomField paired with a BooleanCustomFieldValue is accepted, and the
        // smart casts below rely on this check.
        if (field.field !is BooleanCustomField || field.value !is BooleanCustomFieldValue) {
            throw IllegalArgumentException("Incorrect custom field type for BooleanCustomFieldViewHolder: $field")
        }

        // The listener is cleared before isChecked is set, so that a recycled holder does not
        // report the restored value through the previous item's listener.
        detailsCheckbox.setOnCheckedChangeListener(null)
        textView.text = getFieldTitle(
            TranslationManager.getTranslation(field.field.translationKey, field.field.name),
            field.showMandatoryLabel
        )

        detailsCheckbox.isChecked = field.value.value
        detailsCheckbox.isEnabled = field.editable
        itemView.isEnabled = field.editable

        placeHolderTV.text = field.field.hint
        // The hint is shown only for editable rows with a non-empty hint; a null or empty hint
        // hides it.
        placeHolderTV.visibility = if (field.editable && !field.field.hint.isNullOrEmpty()) View.VISIBLE else View.GONE

        bottomDivider.visibility = if (field.editable) View.VISIBLE else View.GONE

        // A tap on the row toggles the checkbox, and that toggle fires the checked-change listener
        // set below.
        itemView.setOnClickListener {
            detailsCheckbox.toggle()
        }
        detailsCheckbox.setOnCheckedChangeListener { _, b ->
            listener.onValueChanged(BooleanCustomFieldValue(b, field.field.id))
        }
    }
}
