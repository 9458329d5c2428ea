package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.lang.ref.WeakReference;

/**
 * Keeps the signed-in user on the device, so the app shows it before the server answers again.
 * Only a real user is kept; anything else clears the cache.
 */
class HLUserLocalDataSource {
    static final String PREFS_NAME = "hlsdk_local_cache";
    private static final String KEY_USER = "current_user";

    private final WeakReference<Context> context;

    HLUserLocalDataSource(WeakReference<Context> context) {
        this.context = context;
    }

    /**
     * @return the stored user, or null when none is stored or the context is gone
     */
    UserInterface get() {
        SharedPreferences prefs = prefs();
        String json = prefs == null ? null : prefs.getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        return HLUser.fromJson(json);
    }

    void set(UserInterface user) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        if (user instanceof HLUser) {
            prefs.edit().putString(KEY_USER, ((HLUser) user).toJson()).apply();
        } else {
            prefs.edit().remove(KEY_USER).apply();
        }
    }

    private SharedPreferences prefs() {
        Context c = context.get();
        return c == null ? null : c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
