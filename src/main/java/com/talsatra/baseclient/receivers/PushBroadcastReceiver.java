/*
 * Checks an incoming push broadcast and hands its PushObject to a subclass. Whether it was handled
 * is recorded under PUSH_HANDLED in the broadcast's result extras.
 */
package com.talsatra.baseclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsatra.common.entities.PushObject;
import com.talsatra.common.utils.Log;

public abstract class PushBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = PushBroadcastReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // An extra that is not a PushObject fails this cast, and the exception is caught below
            // and only logged.
            PushObject pushObject = (PushObject) intent.getSerializableExtra("message");

            if(pushObject == null ){
                Log.w(LOG_TAG, "pushObject == null");
                // getResultExtras(true) creates the result bundle if none exists, so the flag can
                // always be written on an ordered broadcast.
                getResultExtras(true).putBoolean("PUSH_HANDLED", false);
                return;
            }
            if (pushObject.getPushType() == null) {
                Log.w(LOG_TAG, "pushObject.getPushType == null. more info: "+pushObject);
                getResultExtras(true).putBoolean("PUSH_HANDLED", false);
                return;
            }

            // When the subclass returns false nothing is written, so any PUSH_HANDLED value
            // already in the extras stays as it was.
            if (onPushReceived(pushObject)) {
                getResultExtras(true).putBoolean("PUSH_HANDLED", true);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by onPushReceived, is logged and swallowed, and
            // PUSH_HANDLED is left untouched.
            Log.e(LOG_TAG,"failed to process push, "+e.getMessage());
        }
    }


    /**
     *
     * @param pushObject  the pushObject received from push message
     * @return true if push processed in the following method. Otherwise return false
     */
    protected abstract boolean onPushReceived(final PushObject pushObject);
}
