/*
 * Pairs a custom field definition with its current value and the display flags that the adapter
 * compares and the view holders read.
 */
package com.renvevex.lime.fragments.workbox.details.customFields

import com.renvevex.lime.customfields.data.BaseCustomField
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue

data class CustomFieldListItem(
    val field: BaseCustomField,
    val value: BaseCustomFieldValue<*>,
    val editable: Boolean = false,
    val showErrorIfEmpty: Boolean = false,
    val showMandatoryLabel: Boolean = false
)
