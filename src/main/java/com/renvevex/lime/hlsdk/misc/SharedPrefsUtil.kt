/*
 * Keeps app settings as typed key–value pairs in one private SharedPreferences file, named by
 * SHARED_PREFERENCES_KEY. Every save, read and wipe helper reopens that same file, so all keys
 * share one namespace, and each key must be read with the same type it was saved with. Writes use
 * apply(), which updates the in-memory values at once and writes them to disk in the background.
 * clearSharedPrefs combines the helpers to reset the session, account, theme and data-center
 * entries. It leaves other keys in place, such as the saved username, password and save-password
 * flag.
 */
package com.renvevex.lime.hlsdk.misc

import android.content.Context
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager

/**
 * Collection of static util methods for reading/saving settings
 */
class SharedPrefsUtil {
    companion object {
        /**
         * File name used by every helper below; changing it would leave all previously saved
         * values in a file nothing reads.
         */
        const val SHARED_PREFERENCES_KEY = "com.renvevex.lime.PREFERENCE_FILE_KEY"

        /**
         * The string values, not the constant names, are what get persisted, so renaming a
         * constant is harmless but editing its value loses the data stored under the old key.
         */
        const val SHARED_PREFS_SAVED_WORKSPACE_ID = "workspace_id"
        const val SHARED_PREFS_CURRENT_USER_ID = "pref_current_user_id"
        const val SHARED_PREFS_CURRENT_USER = "hl_current_user"
        const val SHARED_PREFS_USER_PERMISSIONS = "hl_current_user_permissions"
        const val SHARED_PREFS_INSTANT_USER_LINK = "instant_user_link"
        const val SHARED_PREFS_USERROLE = "pref_userRole"
        const val SHARED_PREFS_IN_ENTERPRISE = "pref_in_enterprise"

        const val SHARED_PREFS_AUTOLOGIN = "pref_autologin"
        const val SHARED_PREFS_SAVEPASSWORD = "pref_savepass"
        const val SHARED_PREFS_REFRESH_TOKEN = "pref_refreshToken"
        const val SHARED_PREFS_USERNAME = "pref_username"
        const val SHARED_PREFS_PASSWORD = "pref_password"

        const val SHARED_PREFS_CACHED_REFRESH_TOKEN = "hl_cached_refresh_token"
        const val SHARED_PREFS_CACHED_INSTANT_USER_LINK = "hl_cached_instant_user_link"

        const val SHARED_PREFS_FIRSTLAUNCH = "pref_firstLauch"

        const val SHARED_PREFS_ENTERPRISE_COLOR_CACHE = "pref_enterpriseColorCache"

        const val SHARED_PREFS_BALLYHOO_HOST = "hl.ballyhoo_host"
        const val SHARED_PREFS_BALLYHOO_HOST_PORT = "hl.ballyhoo_host_port"
        const val SHARED_PREFS_LAST_VERSION_DOWNLOAD_TIME = "hl_last_version_download_time"

        const val SHARED_PREFS_PUSH_ID = "pref_push_id"

        const val PROPERTY_REG_ID = "registration_id"

        const val SHARED_PREFS_VERSION_FILE = "hl_version_file"

        const val SHARED_PREFS_SHOW_PERSONAL = "shared_prefs_show_personal"
        const val SHARED_PREFS_SHOW_DIRECTORY = "shared_prefs_show_directory"

        const val SHARED_PREFS_BRANDING_ENTERPRISE_COLOR = "branding_enterprise_color"
        const val SHARED_PREFS_BRANDING_PRODUCT_NAME = "branding_product_name"

        const val SHARED_PREFS_USE_ONE_TIME_USE_LINK = "pref_use_one_time_use_link"
        const val SHARED_PREFS_HAS_EXCHANGED_TOKEN = "has_user_exchanged_token"

        const val SHARED_PREFS_OAUTH_K_VALUE = "pref_oauth_k_value"

        const val SHARED_PREFS_HL_DATA_CENTER = "hl_data_center"

        const val SHARED_PREFS_HL_SWITCH_DATACENTER = "hl_switch_datacenter"

        const val SHARED_PREFS_HAS_SEEN_WELCOME_TUTORIAL_VERSION = "hl.has_seen_welcome_tutorial_version"

        // shared settings util methods
        fun saveSharedSetting(context: Context, settingName: String?, settingValue: String?) {
            // The platform caches the SharedPreferences instance per file name, so reopening it in
            // each helper does not reread the file.
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString(settingName, settingValue)
            // Because apply() returns before the disk write ends, a read right after this call in
            // the same process still sees the new value.
            editor.apply()
        }

        /**
         * Overloads are picked by the static type of settingValue: saveSharedSetting(ctx, key, 5)
         * stores an Int, while 5L stores a Long, and each must be read back with the matching
         * overload.
         */
        fun saveSharedSetting(context: Context, settingName: String?, settingValue: Boolean) {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean(settingName, settingValue)
            editor.apply()
        }

        fun saveSharedSetting(context: Context, settingName: String?, settingValue: Int) {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putInt(settingName, settingValue)
            editor.apply()
        }

        fun saveSharedSetting(context: Context, settingName: String?, settingValue: Long) {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putLong(settingName, settingValue)
            editor.apply()
        }

        /**
         * Removing a key that is not present does nothing.
         */
        fun wipeSharedSetting(context: Context, settingName: String?) {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.remove(settingName)
            editor.apply()
        }

        /**
         * This is the only reader that recovers from a type mismatch; the String, Int and Long
         * readers let a ClassCastException reach the caller.
         */
        fun readSharedSetting(context: Context, settingName: String?, defaultValue: Boolean): Boolean {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            var result = defaultValue
            try {
                result = settings.getBoolean(settingName, defaultValue)
            } catch (e: ClassCastException) {
                // For example, if the key holds a String, getBoolean throws, the entry is deleted
                // and defaultValue is returned, so later reads return the default instead of
                // failing again.
                wipeSharedSetting(context, settingName)
            }
            return result
        }

        /**
         * A String saved as null is removed rather than stored, so it reads back as defaultValue
         * here.
         */
        fun readSharedSetting(context: Context, settingName: String?, defaultValue: String?): String? {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            return settings.getString(settingName, defaultValue)
        }

        fun readSharedSetting(context: Context, settingName: String?, defaultValue: Int): Int {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            // If the key was saved through the Long overload, getInt throws ClassCastException.
            return settings.getInt(settingName, defaultValue)
        }

        fun readSharedSetting(context: Context, settingName: String?, defaultValue: Long): Long {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            return settings.getLong(settingName, defaultValue)
        }

        fun clearSharedPrefs(context: Context) {
            // Autologin is written as false rather than removed, so later reads return false
            // whatever default the caller passes.
            saveSharedSetting(context, SHARED_PREFS_AUTOLOGIN, false)
            wipeSharedSetting(context, SHARED_PREFS_SAVED_WORKSPACE_ID)
            wipeSharedSetting(context, SHARED_PREFS_CURRENT_USER_ID)
            wipeSharedSetting(context, SHARED_PREFS_USERROLE)
            wipeSharedSetting(context, SHARED_PREFS_IN_ENTERPRISE)
            wipeSharedSetting(context, SHARED_PREFS_FIRSTLAUNCH)
            wipeSharedSetting(context, SHARED_PREFS_ENTERPRISE_COLOR_CACHE)
            wipeSharedSetting(context, PROPERTY_REG_ID)

            // remove theme prefs
            ThemeManager.getInstance().setMainColor(context, null, false)
            // The theme values are reset through ThemeManager rather than through
            // wipeSharedSetting.
            ThemeManager.getInstance().setAppName(context, null)

            // remove refresh token
            wipeSharedSetting(context, SHARED_PREFS_REFRESH_TOKEN)
            // Together with the refresh token, these four removals drop the signed-in account and
            // its data-center choice. The cached refresh token and cached instant link under the
            // hl_cached_* keys are not removed.
            wipeSharedSetting(context, SHARED_PREFS_HL_DATA_CENTER)
            wipeSharedSetting(context, SHARED_PREFS_CURRENT_USER)
            wipeSharedSetting(context, SHARED_PREFS_USER_PERMISSIONS)
            wipeSharedSetting(context, SHARED_PREFS_INSTANT_USER_LINK)
        }
    }
}
