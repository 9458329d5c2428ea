/*
 * Tracks, in a shared synchronized list, the classes of activities that have added and not yet
 * removed themselves. getActive reports the earliest class still present, or null when the list is
 * empty.
 */
package com.renvevex.lime.models;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CurrentActivity {
    private static final List<Class<? extends Activity>> ACTIVITY_LIST = Collections.synchronizedList(new ArrayList<>());
    private CurrentActivity() {}

    public static void add(Activity activity) {
        ACTIVITY_LIST.add(activity.getClass());
    }

    public static boolean remove(Activity activity) {
        // Removes a single matching entry, so a class added twice needs two removes.
        return ACTIVITY_LIST.remove(activity.getClass());
    }

    public static boolean isActive() {
        return !ACTIVITY_LIST.isEmpty();
    }

    public static Class<? extends Activity> getActive() {
        synchronized (ACTIVITY_LIST) {
            // Holding the list's lock makes the emptiness check and the read one step, so no
            // concurrent remove can run between them.
            return isActive() ? ACTIVITY_LIST.get(0) : null;
        }
    }
}
