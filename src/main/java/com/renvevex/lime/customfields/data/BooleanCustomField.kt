/*
 * A yes/no custom field that adds a boolean defaultValue and always passes Type.BOOLEAN to the
 * base class.
 */
package com.renvevex.lime.customfields.data

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.customfields.data.value.BooleanCustomFieldValue

class BooleanCustomField(
    @SerializedName("defaultValue")
    val defaultValue: Boolean,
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
) : BaseCustomField(
    id, name, Type.BOOLEAN, hint, displayInUI, hidden,
    translationKey, orderIndex, mandatory, orgId, parentType
) {
    /**
     * Starts unchecked (false) even when defaultValue is true.
     */
    override fun createEmptyValue(): BaseCustomFieldValue<*> = BooleanCustomFieldValue(false, id)
}
