/*
 * Shows Android toasts with the application context, resolving resource IDs to strings and handing
 * display to AndroidUtils.runOnUiThread, where each message is also logged at info level. Long
 * duration is the default; showShort uses the short one. The showOnce variants keep the latest
 * toast in a static field and cancel the previous one, so only one of them is on screen at a time.
 */
package com.talsatra.common.utils;

import android.widget.Toast;

import com.talsatra.common.BaseTalsaTraApplication;

public class Toaster {
    private static final String LOG_TAG = "Toaster";
    /**
     * Latest toast shown in single-show mode; it is read and written only inside the runnable
     * passed to runOnUiThread.
     */
    private static Toast msSingleShowModeToast;

    public static void show(int resourceId) {
        show(ResourcesManager.getString(resourceId));
    }

    public static void showOnce(int resourceId) {
        showOnce(ResourcesManager.getString(resourceId));
    }

    public static void show(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    public static void showOnce(String message) {
        show(message, Toast.LENGTH_LONG, true);
    }

    public static void showForDev(String message) {
    }

    public static void showShort(int resourceId) {
        showShort(ResourcesManager.getString(resourceId));
    }

    public static void showShort(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void showShortForDev(String message) {
    }

    public static void showForDevDebug(int resourceId) {
    }

    public static void showForDevDebug(String message) {
    }

    public static void showShortForDevDebug(String message) {
    }

    private static void show(String message, int displayLength) {
        show(message, displayLength, false);
    }

    private static void show(final String message, final int displayLength, final boolean singleShowMode) {
        AndroidUtils.runOnUiThread(() -> {
            // Cancelling before building the new toast makes repeated showOnce calls replace
            // rather than queue; plain show calls neither cancel nor replace this toast.
            if (singleShowMode && msSingleShowModeToast != null) {
                msSingleShowModeToast.cancel();
            }
            Toast toast = Toast.makeText(BaseTalsaTraApplication.getContext(), message, displayLength);
            if (singleShowMode) {
                msSingleShowModeToast = toast;
            }
            toast.show();
            Log.i(LOG_TAG, message);
        });
    }
}
