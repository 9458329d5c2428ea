/*
 * A choice custom field that carries its selectable options, their default selection and list
 * flags. It always passes Type.LIST to the base class.
 */
package com.renvevex.lime.customfields.data

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.customfields.data.value.ListCustomFieldValue

class ListCustomField(
    @SerializedName("defaultValue")
    val defaultValue: List<Option>,

    @SerializedName("totalOptions")
    val totalOptions: Int,

    @SerializedName("sorted")
    val sorted: Boolean,

    @SerializedName("options")
    val options: List<Option>,

    @SerializedName("dynamic")
    val dynamic: Boolean,

    @SerializedName("multiSelect")
    val multiSelect: Boolean,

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
    id, name, Type.LIST, hint, displayInUI, hidden,
    translationKey, orderIndex, mandatory, orgId, parentType
) {
    /**
     * One selectable choice, matched by id. Because it is a data class, two options with equal id,
     * name and translationKey compare equal.
     */
    data class Option(
        @SerializedName("id")
        val id: Int,

        @SerializedName("name")
        val name: String,

        @SerializedName("translationKey")
        val translationKey: String
    )

    /**
     * The empty value has nothing selected. defaultValue options are not applied here.
     */
    override fun createEmptyValue(): BaseCustomFieldValue<*> = ListCustomFieldValue(listOf(), id)
}
