/*
 * Suspend interface storing custom field lists by workspace id, plus a Preferences DataStore file
 * named custom_fields reached through Context.
 */
package com.renvevex.lime.customfields.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.renvevex.lime.customfields.data.BaseCustomField

interface CustomFieldsHolder {
    /**
     * Fields are kept per workspace id.
     */
    suspend fun setCustomFields(workspaceId: Int, fields: List<BaseCustomField>)
    suspend fun getCustomFields(workspaceId: Int):List<BaseCustomField>
    suspend fun clear()
}

/**
 * The delegate shares one instance per process, and two active DataStores on one file would throw.
 */
internal val Context.workboxSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "custom_fields",
)
