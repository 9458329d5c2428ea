package com.renvevex.lime.customfields.storage

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.renvevex.lime.customfields.data.BaseCustomField
import com.renvevex.lime.customfields.data.serialize.CustomFieldsSerializer
import javax.inject.Inject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import timber.log.Timber

class CustomFieldsHolderImpl @Inject constructor(private val context: Context) :
    CustomFieldsHolder {

    private val customFields = HashMap<Int, List<BaseCustomField>>()

    override suspend fun getCustomFields(workspaceId: Int): List<BaseCustomField> {
        // An empty list counts as not cached, so a workspace with no fields rereads DataStore on
        // every call.
        val cached = customFields[workspaceId] ?: emptyList()
        // Only hit DataStore when nothing is cached in memory for this workspace
        val fields = if (cached.isNotEmpty()) {
            cached
        } else {
            try {
                val gson = CustomFieldsSerializer.gson
                // Gson returns null for the empty string meaning nothing is stored, hence the
                // emptyList fallback.
                gson.fromJson<List<BaseCustomField>>(
                    retrieveCustomFields(workspaceId),
                    object : TypeToken<List<BaseCustomField>>() {}.type
                ) ?: emptyList()
            } catch (e: JsonSyntaxException) {
                // Malformed JSON is logged and treated as no fields; the empty result is cached
                // but retried next call.
                Timber.e(e, "Failed to deserialize custom fields")
                emptyList()
            }
        }
        customFields[workspaceId] = fields
        return fields
    }

    override suspend fun setCustomFields(workspaceId: Int, fields: List<BaseCustomField>) {
        // Memory is updated before the write, so reads return these fields even if storing throws.
        customFields[workspaceId] = fields
        val value = CustomFieldsSerializer.gson.toJson(fields)
        storeCustomFields(workspaceId, value)
    }

    /**
     * Retrieves the CustomFields from DataStore as JSON string.
     * Used by getCustomFields(workspaceId: Int) when nothing is cached in memory.
     *
     * @param workspaceId: The workspace to get the custom fields for.
     * @return: Returns the custom fields stored, in JSON format, or an empty string if none are stored.
     */
    private suspend fun retrieveCustomFields(workspaceId: Int): String = coroutineScope {
        // Read errors become empty preferences, so a failed read yields "" rather than throwing.
        context.workboxSettingsDataStore
            .data
            .catch { emit(emptyPreferences()) }
            .map { pref -> pref[getCustomFieldsKey(workspaceId)] ?: "" }
            .firstOrNull() ?: ""
    }

    /**
     * Stores the list of Custom Fields in DataStore by their JSON representation.
     * Used by setCustomFields(workspaceId: Int, fields: List<BaseCustomField>).
     *
     * @param workspaceId: The workspace to store the custom fields for.
     * @param fields: The custom fields to store.
     */
    private suspend fun storeCustomFields(workspaceId: Int, fields: String) {
        context.workboxSettingsDataStore.edit { preferences ->
            preferences[getCustomFieldsKey(workspaceId)] = fields
        }
    }

    override suspend fun clear() {
        // Removes every workspace's key from the store, not just one.
        context.workboxSettingsDataStore.edit { preferences ->
            preferences.clear()
        }
        customFields.clear()
    }

    /**
     * Workspace 7 maps to key "custom_fields_7".
     */
    @VisibleForTesting
    internal fun getCustomFieldsKey(workspaceId: Int): Preferences.Key<String> =
        stringPreferencesKey("custom_fields_$workspaceId")
}
