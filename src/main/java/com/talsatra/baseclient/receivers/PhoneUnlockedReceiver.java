/*
 * Broadcast receiver that calls a listener when a broadcast arrives while the device is not at the
 * keyguard. isPhoneLocked can also be used on its own.
 */
package com.talsatra.baseclient.receivers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsatra.common.utils.Log;

public class PhoneUnlockedReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = PhoneUnlockedReceiver.class.getSimpleName();
    private OnPhoneUnlockedListener mPhoneUnlockedListener;

    public interface OnPhoneUnlockedListener {
        void onPhoneUnlocked();
    }

    /**
     * onReceive calls the listener without a null check, so it must be non-null.
     */
    public PhoneUnlockedReceiver(OnPhoneUnlockedListener phoneUnlockedListener) {
        super();
        this.mPhoneUnlockedListener = phoneUnlockedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(LOG_TAG, "onReceive");
        // Broadcasts that arrive while the device is still locked are ignored.
        if (!isPhoneLocked(context)) {
            mPhoneUnlockedListener.onPhoneUnlocked();
        }
    }

    /**
     * @return true while the phone is locked, false after user unlock the phone
     */
    public static boolean isPhoneLocked(final Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
    }

}
