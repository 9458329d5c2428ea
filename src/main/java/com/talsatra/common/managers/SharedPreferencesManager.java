package com.talsatra.common.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.ParseUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * A per-user plain SharedPreferences file for values that need no encryption. Objects and string
 * lists are stored as JSON strings.
 */
public class SharedPreferencesManager {

    private static final String SHARED_PREFERENCES_PREFIX = "shared_preferences_";

    // Don't store instances, use getInstance() instead
    private static SharedPreferencesManager msInstance = null;

    private final String mPreferencesName;

    private final SharedPreferences mPreferences;

    private SharedPreferencesManager() {
        mPreferencesName = SHARED_PREFERENCES_PREFIX +
                BaseTalsaTraApplication.getInstance().getHLApiProvider().getUserId();
        mPreferences = BaseTalsaTraApplication.getContext()
                .getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
    }

    /**
     * The instance of the current user, recreated when the user has changed.
     */
    public static synchronized SharedPreferencesManager getInstance() {
        if (msInstance == null || !msInstance.mPreferencesName.equals(SHARED_PREFERENCES_PREFIX +
                BaseTalsaTraApplication.getInstance().getHLApiProvider().getUserId())) {
            msInstance = new SharedPreferencesManager();
        }
        return msInstance;
    }

    /**
     * Deletes the files of all users; the next getInstance() builds a fresh instance.
     */
    public static void dropPreferencesFiles() {
        msInstance = null;
        Context context = BaseTalsaTraApplication.getContext();
        File sharedPrefsDir = new File(context.getFilesDir().getParent(), "shared_prefs");
        File[] fileList = sharedPrefsDir.listFiles();
        if (fileList == null) {
            Timber.e("No shared preferences files found to drop");
            return;
        }
        for (File fileItem : fileList) {
            if (fileItem.getName().startsWith(SHARED_PREFERENCES_PREFIX)) {
                dropPreferencesFile(context, fileItem);
            }
        }
    }

    /**
     * Clears the file's cached preferences before deleting it, so an instance still held in
     * memory does not write the old values back.
     */
    public static void dropPreferencesFile(Context context, File fileItem) {
        String fileName = fileItem.getName();
        if (fileName.endsWith(".xml")) {
            context.getSharedPreferences(fileName.substring(0, fileName.length() - 4),
                    Context.MODE_PRIVATE).edit().clear().commit();
        }
        boolean deletionSuccess = fileItem.delete();
        Timber.d("%s drop success = %s", fileName, deletionSuccess);
    }

    /**
     * Synchronous clear of the current user's file, for worker threads.
     */
    public void clearSync() {
        mPreferences.edit().clear().commit();
    }

    public Set<String> getAllKeys() {
        return mPreferences.getAll().keySet();
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }

    public <T> void putSerializable(String key, T object) {
        putString(key, ParseUtils.getParser().toJson(object));
    }

    public <T> T getSerializable(String key, Class<T> type) {
        return getSerializable(key, type, new Gson());
    }

    public <T> T getSerializable(String key, Class<T> type, Gson gson) {
        // A missing key gives "", for which Gson returns null.
        return gson.fromJson(getString(key, ""), type);
    }

    /**
     * A missing key gives an empty list.
     */
    public List<String> getStringList(String key) {
        String[] array = ParseUtils.getParser().fromJson(getString(key, ""), String[].class);
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    /**
     * Written before returning; a null value removes the key.
     */
    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * Written in the background; reads see the value at once.
     */
    public void putStringAsync(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value, boolean async) {
        SharedPreferences.Editor editor = mPreferences.edit().putLong(key, value);
        if (async) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }
}
