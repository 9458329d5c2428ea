/*
 * Builds custom field definitions from untyped maps, such as an Array of HashMaps, and also holds
 * a gson instance that resolves BaseCustomField subclasses from a "type" property. deserialize
 * logs and skips entries that are not HashMaps, then passes each map to deserializeField. That
 * method reads the attributes shared by every field, then the type-specific ones, and calls the
 * matching constructor. List fields parse both their options and their default value through
 * deserializeListOptions, which CustomFieldValuesSerializer also uses for list values.
 */
package com.renvevex.lime.customfields.data.serialize

import com.talsatra.common.gson.RuntimeTypeAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renvevex.lime.customfields.data.BaseCustomField
import com.renvevex.lime.customfields.data.BooleanCustomField
import com.renvevex.lime.customfields.data.ListCustomField
import com.renvevex.lime.customfields.data.TextCustomField
import timber.log.Timber

object CustomFieldsSerializer {

    /**
     * Registered labels equal the Type enum names, so the "type" property and the enum stay
     * interchangeable.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(
            RuntimeTypeAdapterFactory
                .of(BaseCustomField::class.java, "type")
                .registerSubtype(BooleanCustomField::class.java, "BOOLEAN")
                .registerSubtype(TextCustomField::class.java, "TEXT")
                .registerSubtype(ListCustomField::class.java, "LIST")
        )
        .create()

    fun deserialize(data: Array<Any?>): List<BaseCustomField> {
        return mutableListOf<BaseCustomField>().apply {
            for (field in data) {
                if (field !is HashMap<*, *>) {
                    Timber.e("Invalid entity in custom fields list: %s", field)
                    continue
                }
                add(deserializeField(field))
            }
        }
    }

    private fun deserializeField(field: HashMap<*, *>): BaseCustomField {
        // Every shared key except hint and mandatory must be present with exactly this type; a
        // missing or mistyped one throws instead of skipping the entry.
        val id = field["id"] as Int
        val name = field["name"] as String
        val type = BaseCustomField.Type.valueOf(field["type"] as String)
        // hint may be absent or null.
        val hint = field["hint"] as String?
        val displayInUI = field["displayInUI"] as Boolean
        val hidden = field["hidden"] as Boolean
        val translationKey = field["translationKey"] as String
        // Numbers must already be boxed Ints; a Long or Double from a decoder fails the cast.
        val orderIndex = field["orderIndex"] as Int
        // mandatory is read as an optional String, not as a Boolean.
        val mandatory = field["mandatory"] as String?
        val orgId = field["orgId"] as Int
        val parentType = field["parentType"] as String

        return when (type) {
            BaseCustomField.Type.BOOLEAN -> {
                // A missing or null boolean default becomes false, matching the value
                // deserializer.
                val defaultValue = field["defaultValue"] as Boolean? ?: false
                BooleanCustomField(
                    defaultValue,
                    id,
                    name,
                    hint,
                    displayInUI,
                    hidden,
                    translationKey,
                    orderIndex,
                    mandatory,
                    orgId,
                    parentType
                )
            }
            BaseCustomField.Type.TEXT -> {
                // A text default is required; null or absent throws.
                val defaultValue = field["defaultValue"] as String
                TextCustomField(
                    defaultValue,
                    id,
                    name,
                    hint,
                    displayInUI,
                    hidden,
                    translationKey,
                    orderIndex,
                    mandatory,
                    orgId,
                    parentType
                )
            }
            BaseCustomField.Type.LIST -> {
                // The default selection and the options list are parsed independently, so bad
                // entries are dropped from each on its own.
                val defaultValue =
                    deserializeListOptions(field["defaultValue"] as Array<Any?>)
                // totalOptions is taken as given and is not derived from the size of options, so
                // the two may differ.
                val totalOptions = field["totalOptions"] as Int
                val sorted = field["sorted"] as Boolean
                val options = deserializeListOptions(field["options"] as Array<Any?>)
                val dynamic = field["dynamic"] as Boolean
                val multiSelect = field["multiSelect"] as Boolean

                // Type-specific arguments come first, then the shared ones in the same order as
                // the other branches.
                ListCustomField(
                    defaultValue,
                    totalOptions,
                    sorted,
                    options,
                    dynamic,
                    multiSelect,
                    id,
                    name,
                    hint,
                    displayInUI,
                    hidden,
                    translationKey,
                    orderIndex,
                    mandatory,
                    orgId,
                    parentType
                )
            }
        }
    }

    // Builds list options from maps; entries that aren't maps are logged and skipped.
    internal fun deserializeListOptions(data: Array<Any?>): List<ListCustomField.Option> {
        return mutableListOf<ListCustomField.Option>().apply {
            for (o in data) {
                if (o !is HashMap<*, *>) {
                    Timber.e("Invalid entity in list custom field options: %s", o)
                    continue
                }
                // Each option map needs an Int id and String name and translationKey; a missing
                // key throws, unlike non-map entries, which are only logged.
                val optionId = o["id"] as Int
                val optionName = o["name"] as String
                val optionKey = o["translationKey"] as String
                val option = ListCustomField.Option(optionId, optionName, optionKey)
                add(option)
            }
        }
    }
}
