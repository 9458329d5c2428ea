/*
 * Limits push handling to PushedTicket objects with ticket-related push types. Those are passed to
 * handlePush, whose result becomes the handled flag.
 */
package com.talsatra.baseclient.receivers;

import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.common.entities.PushObject;
import com.talsatra.common.utils.Log;

public abstract class PushedTicketBroadcastReceiver extends PushBroadcastReceiver {

    private static final String LOG_TAG = PushedTicketBroadcastReceiver.class.getSimpleName();


    /**
     * Callback hook for client to get notified when push received.
     * @param pushObject the pushObject received from push message
     * @return  true if the push was handled
     */
    @Override
    protected boolean onPushReceived(final PushObject pushObject) {
        // Any other kind of PushObject is reported as not handled.
        if (!(pushObject instanceof PushedTicket)) {
            return false;
        }

        PushedTicket pushedTicket = (PushedTicket)pushObject;

        // When this is called from PushBroadcastReceiver.onReceive, getPushType() is non-null,
        // because pushes without a type are dropped there first.
        Log.d(LOG_TAG,"onPushReceived(), ticketId: "+pushedTicket.getTicketId()+" pushType: "+pushedTicket.getPushType().toString());
        boolean isHandled = true;
        // Each listed ticket type is passed to handlePush. Any other type returns false without
        // calling it.
        switch (pushObject.getPushType()) {
            case TICKET_CLOSED:
            case TICKET_REMOVED:
            case TICKET_OPENED:
            case TICKET_REOPENED:
            case TICKET_REASSINGED:
            case TICKET_CHANGE_OWNER:
            case ACQUIRED_MY_TICKET:
            case OTHER_ACQUIRED_TICKET:
            case TICKET_ABANDONED:
            case BRAINSTORM_ENDED:
            case VIEWER_INVITED:
            case TICKET_LIST_UPDATED:
                isHandled = handlePush(pushedTicket);
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }


    /**
     * Returns true when the subclass handled the ticket push, and that result becomes the
     * PUSH_HANDLED value.
     */
    protected abstract boolean handlePush(final PushedTicket pushedTicket);

}
