/*
 * Forwards the full text after each edit to a replaceable callback; the other two TextWatcher
 * hooks do nothing, and a null callback ignores edits.
 */
package com.renvevex.lime.fragments.workbox.details.customFields

import android.text.Editable
import android.text.TextWatcher

internal class TextCustomFieldWatcher : TextWatcher {
    var onTextChanged: ((String) -> Unit)? = null

    override fun afterTextChanged(s: Editable) {
        onTextChanged?.invoke(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        /* no - op */
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        /* no - op */
    }
}
