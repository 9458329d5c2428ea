/*
 * Shows a free-text custom field as an editable box, or as read-only text when it is not editable.
 * A single TextCustomFieldWatcher is attached once in init and kept across binds, and bind swaps
 * its callback so each edit reports a new TextCustomFieldValue for the bound field. The callback
 * is cleared before the text is set and restored afterwards.
 */
package com.renvevex.lime.fragments.workbox.details.customFields

import android.text.InputFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.talsatra.translationrepository.TranslationManager
import com.renvevex.lime.R
import com.renvevex.lime.customfields.data.TextCustomField
import com.renvevex.lime.customfields.data.value.TextCustomFieldValue
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.show

private const val MAX_INPUT_LENGTH = 255

internal class TextCustomFieldViewHolder(
    view: View,
    private val listener: OnCustomFieldValueChangedListener
) : BaseCustomFieldViewHolder(view) {
    private val editText: EditText = view.findViewById(R.id.edit_text)
    private val valueWhileReview: TextView = view.findViewById(R.id.big_hint_while_review)
    private val horizontalLine: View = view.findViewById(R.id.horizontal_line)
    private val errorView: TextView = view.findViewById(R.id.error_view)
    private val viewTitle: TextView = view.findViewById(R.id.main_hint)
    private val textWatcher = TextCustomFieldWatcher()

    init {
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Typing or pasting beyond 255 characters is cut off by the filter.
        editText.filters = arrayOf(InputFilter.LengthFilter(MAX_INPUT_LENGTH))
        editText.addTextChangedListener(textWatcher)
    }

    override fun bind(field: CustomFieldListItem) {
        if (field.field !is TextCustomField || field.value !is TextCustomFieldValue) {
            throw IllegalArgumentException("Incorrect custom field type for TextCustomFieldViewHolder: $field")
        }
        // Clearing the callback first keeps the setText below from reporting the new text to the
        // listener as a user edit, or under the previously bound field's id.
        textWatcher.onTextChanged = null

        val fieldTitle = getFieldTitle(
            TranslationManager.getTranslation(
                field.field.translationKey,
                field.field.name
            ), field.showMandatoryLabel
        )
        viewTitle.text = fieldTitle
        editText.hint = field.field.hint ?: ""
        editText.setText(field.value.value)

        if (field.editable) {
            valueWhileReview.hide()
            horizontalLine.show()
            editText.show()
        } else {
            valueWhileReview.show()
            horizontalLine.hide()
            editText.hide()
            // An empty read-only field shows its title in place of a value.
            if (field.value.value.isEmpty()) {
                valueWhileReview.text = fieldTitle
            } else {
                valueWhileReview.text = field.value.value
            }
        }

        // Uses isBlank, so text of only spaces still shows the error while typing.
        textWatcher.onTextChanged = {
            listener.onValueChanged(TextCustomFieldValue(it, field.field.id))
            errorView.visibility = if (field.showErrorIfEmpty && it.isBlank()) View.VISIBLE else View.GONE
        }

        errorView.visibility = if (field.showErrorIfEmpty && field.value.isEmpty()) View.VISIBLE else View.GONE
    }
}
