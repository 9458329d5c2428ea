package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the user's permissions on the device, beside the cached user.
 */
class PermissionLocalDataSource {
    private static final String KEY_PERMISSIONS = "permissions";

    private final WeakReference<Context> context;

    PermissionLocalDataSource(WeakReference<Context> context) {
        this.context = context;
    }

    /**
     * @return the stored permissions, or null when none are stored or the context is gone
     */
    Set<String> get() {
        SharedPreferences prefs = prefs();
        Set<String> stored = prefs == null ? null : prefs.getStringSet(KEY_PERMISSIONS, null);
        return stored == null ? null : new HashSet<>(stored);
    }

    /**
     * Null clears the stored permissions.
     */
    void set(Set<String> permissions) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        if (permissions == null) {
            prefs.edit().remove(KEY_PERMISSIONS).apply();
        } else {
            prefs.edit().putStringSet(KEY_PERMISSIONS, new HashSet<>(permissions)).apply();
        }
    }

    private SharedPreferences prefs() {
        Context c = context.get();
        return c == null ? null : c.getSharedPreferences(HLUserLocalDataSource.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
