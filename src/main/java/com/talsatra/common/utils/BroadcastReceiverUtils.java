/*
 * Unregisters broadcast receivers without letting failures escape. A null receiver is skipped, and
 * any exception, such as one for a receiver that was never registered, is caught and logged as a
 * warning. Global receivers are removed through the application context, and local ones through
 * the LocalBroadcastManager of the given context.
 */
package com.talsatra.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsatra.common.BaseTalsaTraApplication;

public class BroadcastReceiverUtils {

    private static final String LOG_TAG = BroadcastReceiverUtils.class.getSimpleName();

    public static void safelyUnregisterReceiver(BroadcastReceiver receiver) {
        // Every call is logged at debug level, including ones with a null receiver.
        Log.d(LOG_TAG, "safelyUnregisterReceiver() called with: " + "receiver = [" + receiver + "]");
        if (receiver != null) {
            try {
                BaseTalsaTraApplication.getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.w(LOG_TAG, "failed to unregister receiver: " + e.getMessage());
            }
        }
    }

    public static void safelyUnregisterLocalReceiver(BroadcastReceiver receiver, Context context) {
        Log.d(LOG_TAG, "safelyUnregisterLocalReceiver() called with: "
                + "receiver = [" + receiver + "], context = [" + context + "]");
        if (receiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.w(LOG_TAG, "failed to unregister receiver: " + e.getMessage());
            }
        }
    }
}
