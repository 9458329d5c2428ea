/*
 * Keeps one Long timestamp per user in a private preferences file, under the key "user_" plus the
 * id. Users with no stored value read as 0.
 */
package com.talsatra.translationrepository.util

import android.content.Context
import android.content.SharedPreferences

private const val SHARED_PREFS_FILENAME = "translation_custom_fields"
internal class SharedPrefsManager(context: Context) {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE)

    fun getTimestamp(userId: String): Long {
        return sharedPrefs.getLong("user_$userId", 0)
    }

    fun setTimestamp(userId: String, timestamp: Long) {
        // apply writes to disk asynchronously, but the new value is visible to getTimestamp at
        // once.
        sharedPrefs.edit().putLong("user_$userId", timestamp).apply()
    }
}
