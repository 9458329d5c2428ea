/*
 * Converts custom field values between loosely typed map data and typed value objects, and also
 * holds a gson instance that chooses the value subclass from a "type" property. deserialize walks
 * an untyped array, logs and skips entries that are not HashMaps, and casts the id, type and value
 * of each remaining map. List values hand their option array to
 * CustomFieldsSerializer.deserializeListOptions. serialize goes the other way, writing only the id
 * and the value for each entry.
 */
package com.renvevex.lime.customfields.data.serialize

import com.talsatra.common.gson.RuntimeTypeAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renvevex.lime.customfields.data.BaseCustomField
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.customfields.data.value.BooleanCustomFieldValue
import com.renvevex.lime.customfields.data.value.ListCustomFieldValue
import com.renvevex.lime.customfields.data.value.TextCustomFieldValue
import timber.log.Timber

object CustomFieldValuesSerializer {

    /**
     * The three value subclasses are registered under labels equal to the Type enum names, with
     * "type" as the discriminator property.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(
            RuntimeTypeAdapterFactory
                .of(BaseCustomFieldValue::class.java, "type")
                .registerSubtype(BooleanCustomFieldValue::class.java, "BOOLEAN")
                .registerSubtype(TextCustomFieldValue::class.java, "TEXT")
                .registerSubtype(ListCustomFieldValue::class.java, "LIST")
        )
        .create()

    fun deserialize(data: Array<Any?>): List<BaseCustomFieldValue<*>> {
        return mutableListOf<BaseCustomFieldValue<*>>().apply {
            for (value in data) {
                // Only HashMap passes this check; other Map implementations are logged and dropped
                // as well.
                if (value !is HashMap<*, *>) {
                    Timber.e("Invalid entity in custom fields values list: %s", value)
                    continue
                }
                add(deserializeValue(value))
            }
        }
    }

    private fun deserializeValue(data: HashMap<*, *>): BaseCustomFieldValue<*> {
        // A missing or non-Int id or type throws here rather than being skipped, unlike the
        // non-map entries filtered in deserialize.
        val id = data["id"] as Int
        return when (BaseCustomField.Type.valueOf(data["type"] as String)) {
            BaseCustomField.Type.BOOLEAN -> {
                // A missing or null boolean value becomes false; a present non-Boolean still fails
                // the cast.
                val value = data["value"] as Boolean? ?: false
                BooleanCustomFieldValue(value, id)
            }
            BaseCustomField.Type.TEXT -> {
                val value = data["value"] as String
                TextCustomFieldValue(value, id)
            }
            BaseCustomField.Type.LIST -> {
                // The list value must arrive as an Array, not a List, or the cast throws.
                val value = data["value"] as Array<Any?>
                val options = CustomFieldsSerializer.deserializeListOptions(value)
                ListCustomFieldValue(options, id)
            }
        }
    }

    /**
     * Converts each value to a map of its id and value. List values
     * are reduced to the ids of their selected options.
     */
    fun serialize(fields: List<BaseCustomFieldValue<*>>): List<Map<String, Any?>> {
        return fields.map {
            // For example, a list value holding options with ids 3 and 7 becomes the map {id,
            // value=[3, 7]}; no type key is written.
            hashMapOf<String, Any?>().apply {
                put("id", it.id)
                when (it) {
                    is ListCustomFieldValue -> put("value", it.value.map { o -> o.id })
                    else -> put("value", it.value)
                }
            }
        }
    }
}
