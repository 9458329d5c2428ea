/*
 * Handles broadcasts raised by push notifications, and routes them one of two ways. If the intent
 * carries a wrapped intent, any ticket notification for that push is dismissed. The wrapped intent
 * is then started as an activity from a callback attached to a sticky navigation-check event on
 * the event bus. Otherwise the push payload is read from the broadcast itself. For ticket-opened
 * or viewer-invited pushes, the ticket's notification is dismissed.
 */
package com.talsatra.baseclient.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsatra.baseclient.utils.fcm.NotificationsHelper;
import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.call.CallCheckPushNavigationEvent;
import com.talsatra.common.entities.PushObject;
import com.talsatra.common.utils.IntentUtil;
import com.talsatra.common.utils.Log;

public class PushHandlerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PushHandlerBroadcastRec";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");
        // With no wrapped intent, the action handler reads the push payload from this outer intent
        // instead.
        Intent wrappedIntent = intent.getParcelableExtra("WRAPPED_INTENT");

        if (wrappedIntent == null){
            handleNotificationAction(intent);
        }
        else {
            handleWrappedIntent(context, wrappedIntent);
        }
    }

    private void handleWrappedIntent(Context context, final Intent intent) {

        // The payload comes from the wrapped intent, not the broadcast. A null payload fails the
        // instanceof check, so nothing is cancelled.
        PushObject pushObject = (PushObject) intent.getSerializableExtra("message");
        if (pushObject instanceof PushedTicket) {
            NotificationsHelper.cancelNotification(((PushedTicket)pushObject).getTicketId());
        }

        // The activity is started only inside the callback given with the sticky event. The
        // callback removes that sticky event first, so it is not left on the bus.
        FBEventBus.postStickyWithConsumeCheck(new CallCheckPushNavigationEvent(intent), checkPushNavigationEvent -> {
            FBEventBus.getBus().removeStickyEvent(checkPushNavigationEvent);
            context.startActivity(intent);
        });
    }

    private void handleNotificationAction(final Intent intent) {
        PushObject pushedObject = (PushObject) intent.getSerializableExtra("message");

        if (pushedObject == null) {
            Log.e(TAG, "handleNotificationAction - pushObject is null");
            return;
        }

        PushObject.PushTypes pushType = pushedObject.getPushType();
        Log.d(TAG, "handleNotificationAction with push type: " + pushType + ", intent data=" + IntentUtil.getIntentExtras(intent));

        // Other push types are only logged. The cast below relies on these two types arriving as
        // PushedTicket payloads.
        switch (pushType) {
            case VIEWER_INVITED:
            case TICKET_OPENED:
                NotificationsHelper.cancelNotification(((PushedTicket)pushedObject).getTicketId());
                // The later flag only adds a log line, because the notification has already been
                // cancelled either way.
                if (intent.getBooleanExtra("IS_LATER_CLICKED", false)) {
                    Log.d(TAG, "New ticket -> later clicked");
                }
                break;
        }
    }
}
