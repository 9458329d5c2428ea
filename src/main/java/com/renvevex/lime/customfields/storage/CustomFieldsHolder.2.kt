package com.renvevex.lime.customfields.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One shared file holds the keys for all workspaces.
 */
internal val Context.workboxSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "custom_fields",
)
