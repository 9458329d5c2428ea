package com.renvevex.lime.widget

import android.content.Context
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker

/**
 * A country code picker beside a phone number field. The picker parses, validates and formats the
 * number with the chosen country code.
 */
class PhoneNumberTextInputLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val countryCodePicker = CountryCodePicker(context)
    private val textInputLayout = TextInputLayout(context)
    private val editText = TextInputEditText(textInputLayout.context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        editText.id = generateViewId()
        editText.tag = PHONE_EDIT_TEXT_TAG
        editText.inputType = InputType.TYPE_CLASS_PHONE
        textInputLayout.addView(editText)
        addView(countryCodePicker, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(textInputLayout, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        countryCodePicker.registerCarrierNumberEditText(editText)
    }

    fun addTextChangedListener(watcher: TextWatcher) {
        editText.addTextChangedListener(watcher)
    }

    fun setPhoneOnFocusChangeListener(listener: OnFocusChangeListener) {
        editText.onFocusChangeListener = listener
    }

    fun getPhoneNumberViewId(): Int = editText.id

    fun getText(): String = editText.text?.toString().orEmpty()

    /**
     * A number starting with "+" also selects its country code.
     */
    fun setText(text: String) {
        if (text.startsWith("+")) countryCodePicker.fullNumber = text else editText.setText(text)
    }

    fun getCountryCode(): String = countryCodePicker.selectedCountryCode

    fun isValidNumber(): Boolean = countryCodePicker.isValidFullNumber

    /**
     * The full number with country code, or "" while the field is empty.
     */
    val formattedNumber: String
        get() = if (getText().isEmpty()) "" else countryCodePicker.formattedFullNumber

    fun setError(error: CharSequence?) {
        textInputLayout.error = error
    }

    companion object {
        const val PHONE_EDIT_TEXT_TAG = "phone_edit_text_tag"
    }
}
