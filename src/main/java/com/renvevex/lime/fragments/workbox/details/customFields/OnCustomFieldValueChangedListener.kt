/*
 * Callback through which the row holders report each value the user picks or types.
 */
package com.renvevex.lime.fragments.workbox.details.customFields

import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue

fun interface OnCustomFieldValueChangedListener {
    fun onValueChanged(
        value: BaseCustomFieldValue<*>
    )
}
