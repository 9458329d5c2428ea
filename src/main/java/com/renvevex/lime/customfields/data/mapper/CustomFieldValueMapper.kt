/*
 * Converts custom field values to and from their database row form, flattening each value into one
 * string column alongside the type name. Boolean and text values are stored as their plain string
 * forms, and list values as JSON written by the shared gson of CustomFieldValuesSerializer.
 * Reading parses the stored type name back to the enum and rebuilds the matching value class from
 * that string.
 */
package com.renvevex.lime.customfields.data.mapper

import com.google.gson.reflect.TypeToken
import com.renvevex.lime.customfields.data.BaseCustomField
import com.renvevex.lime.customfields.data.ListCustomField
import com.renvevex.lime.customfields.data.serialize.CustomFieldValuesSerializer
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.customfields.data.value.BooleanCustomFieldValue
import com.renvevex.lime.customfields.data.value.ListCustomFieldValue
import com.renvevex.lime.customfields.data.value.TextCustomFieldValue
import com.renvevex.lime.data.database.entities.customField.CustomFieldValueDbEntity

object CustomFieldValueMapper {

    fun toDatabaseEntity(
        data: BaseCustomFieldValue<*>,
        parentId: Int,
        parentType: String
    ): CustomFieldValueDbEntity {
        // Any subclass other than the three handled here throws, so a new value type needs a
        // branch here and a matching one in fromDatabaseEntity.
        val value = when (data) {
            is BooleanCustomFieldValue -> data.value.toString()
            is TextCustomFieldValue -> data.value
            is ListCustomFieldValue -> CustomFieldValuesSerializer.gson.toJson(data.value)
            else -> throw IllegalArgumentException("Unknown custom field type")
        }

        // Arguments are positional, so their order must match the entity constructor: id, parent
        // id, type name, parent type, then the string value.
        return CustomFieldValueDbEntity(
            data.id,
            parentId,
            data.type.name,
            parentType,
            value
        )
    }

    fun fromDatabaseEntity(value: CustomFieldValueDbEntity): BaseCustomFieldValue<*> {
        // valueOf throws IllegalArgumentException if the stored type column is not the exact name
        // of an enum constant.
        return when (BaseCustomField.Type.valueOf(value.type)) {
            // toBoolean yields true only for "true" in any letter case, so any other stored text
            // reads back as false.
            BaseCustomField.Type.BOOLEAN ->
                BooleanCustomFieldValue(value.value.toBoolean(), value.id)
            BaseCustomField.Type.TEXT ->
                TextCustomFieldValue(value.value, value.id)
            // The TypeToken carries the element type, so gson builds Option objects rather than
            // generic maps.
            BaseCustomField.Type.LIST ->
                ListCustomFieldValue(
                    CustomFieldValuesSerializer.gson.fromJson(
                        value.value,
                        object : TypeToken<List<ListCustomField.Option>>() {}.type
                    ),
                    value.id
                )
        }
    }
}
