/*
 * Abstract base for custom field definitions that Gson maps from JSON keys named by the
 * SerializedName annotations. Each subclass fixes Type in its constructor and adds its own
 * defaultValue. createEmptyValue gives a blank value bound to the field's id.
 */
package com.renvevex.lime.customfields.data

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue

abstract class BaseCustomField (
    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("type")
    val type: Type,

    @SerializedName("hint")
    val hint: String?,

    @SerializedName("displayInUI")
    val displayInUI: Boolean,

    @SerializedName("hidden")
    val hidden: Boolean,

    @SerializedName("translationKey")
    val translationKey: String,

    @SerializedName("orderIndex")
    val orderIndex: Int,

    @SerializedName("mandatory")
    val mandatory: String?,

    @SerializedName("orgId")
    val orgId: Int,

    @SerializedName("parentType")
    val parentType: String
) {
    enum class Type {
        BOOLEAN, TEXT, LIST
    }

    companion object {
        private const val MANDATORY_ON_CREATION = "MANDATORY_ON_CREATION"
        private const val MANDATORY_ON_CLOSE = "MANDATORY_ON_CLOSE"
    }

    /**
     * True only for the two known mandatory strings. A null mandatory or any other string gives
     * false.
     */
    val isMandatory
        get() = mandatory == MANDATORY_ON_CREATION || mandatory == MANDATORY_ON_CLOSE

    /**
     * Subclasses return a value of their own kind, tagged with this field's id.
     */
    abstract fun createEmptyValue(): BaseCustomFieldValue<*>
}
