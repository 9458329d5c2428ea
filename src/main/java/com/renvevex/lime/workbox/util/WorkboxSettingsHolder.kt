/*
 * Contract for the per-workspace last-update store and the DataStore that backs it.
 */
package com.renvevex.lime.workbox.util

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

interface WorkboxSettingsHolder {
    suspend fun getLastUpdateResult(workspaceId: Int): Boolean
    suspend fun setLastUpdateResult(workspaceId: Int, success: Boolean)
    suspend fun clear()
}

/**
 * The delegate keeps one DataStore per process for this name; it must stay top-level, since two
 * instances on one file fail.
 */
internal val Context.workboxSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "workbox_settings")
