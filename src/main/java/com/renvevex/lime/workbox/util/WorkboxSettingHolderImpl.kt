/*
 * Stores, per workspace, whether the last update succeeded, as a boolean in the workbox_settings
 * DataStore. Reads default to false, writes go through DataStore edit transactions, and clear
 * wipes every workspace at once.
 */
package com.renvevex.lime.workbox.util

import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class WorkboxSettingHolderImpl @javax.inject.Inject constructor(
    private val context: android.content.Context
) : WorkboxSettingsHolder {
    override suspend fun getLastUpdateResult(workspaceId: Int): Boolean {
        // A read error becomes empty preferences and a missing key maps to false, so an unwritten
        // workspace also reads as failed.
        return context.workboxSettingsDataStore.data
            .catch { emit(androidx.datastore.preferences.core.emptyPreferences()) }
            .map { it[getKey(workspaceId)] ?: false }
            .firstOrNull() ?: false
    }

    override suspend fun setLastUpdateResult(workspaceId: Int, success: Boolean) {
        context.workboxSettingsDataStore.edit { it[getKey(workspaceId)] = success }
    }

    override suspend fun clear() {
        context.workboxSettingsDataStore.edit { it.clear() }
    }

    /**
     * The id is part of the key text, so workspace 7 uses last_update_succes_7; changing the text
     * orphans stored values.
     */
    private fun getKey(workspaceId: Int): androidx.datastore.preferences.core.Preferences.Key<Boolean> =
        androidx.datastore.preferences.core.booleanPreferencesKey("last_update_succes_$workspaceId")
}
