/*
 * A free-text custom field that adds a string defaultValue and always passes Type.TEXT to the base
 * class.
 */
package com.renvevex.lime.customfields.data

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.customfields.data.value.TextCustomFieldValue

class TextCustomField(
    @SerializedName("defaultValue")
    val defaultValue: String,
    id: Int,
    name: String,
    hint: String?,
    displayInUI: Boolean,
    hidden: Boolean,
    translationKey: String,
    orderIndex: Int,
    mandatory: String?,
    orgId: Int,
    parentType: String
): BaseCustomField(
    id, name, Type.TEXT, hint, displayInUI, hidden,
    translationKey, orderIndex, mandatory, orgId, parentType
) {
    /**
     * Starts as an empty string, not defaultValue.
     */
    override fun createEmptyValue(): BaseCustomFieldValue<*> = TextCustomFieldValue("", id)
}
