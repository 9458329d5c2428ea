/*
 * Base activity that, while started, takes push events from the app event bus and hands each one
 * to a foreground push handler. It also lets subclasses finish with a result, and it builds result
 * intents that tell the calling activity a ticket was closed or that it should close itself.
 * Registering in onStart and unregistering in onStop pair up, so pushes reach the activity only
 * while it is visible.
 */
package com.talsatra.baseclient.activities;

import android.content.Intent;

import com.talsatra.baseclient.managers.pushes.ForegroundPushHandlerManager;
import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.PushEvent;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.velrora.permissions.activities.BasePermissionsActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BasePushActivity extends BasePermissionsActivity {
    public static final String CLOSED_BY_TICKET_STATE_CHANGE = "closed_by_ticket";
    public static final String CLOSED_TICKET_ID = "CLOSED_TICKET_ID";
    public static final String BOTTOM_ACTIVITY_SHOULD_BE_CLOSED = "BOTTOM_ACTIVITY_SHOULD_BE_CLOSED";
    public static final String CLOSING_PUSH = "CLOSING PUSH";

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the bus drops its reference to this activity
        // once it is no longer visible.
        FBEventBus.getBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FBEventBus.getBus().unregister(this);
    }

    /**
     * MAIN thread mode runs the handler on the UI thread, so the push handling can touch views; a
     * fresh manager is built for each event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushEvent(PushEvent event) {
        new ForegroundPushHandlerManager.Builder(this)
                .setPush(event)
                .create()
                .handlePushEvent();
    }

    public void setResultAndFinish(Intent result) {
        setResult(RESULT_OK, result);
        finish();
    }

    public void exitWithTicketStatusChangeFlag(PushedTicket pushedTicket, int pushType) {
        finish();
    }

    /**
     * Builds on the bottom-activity intent, so the result carries both flags. The ticket id and
     * the push are added only when non-null, so a receiver must check that those extras are
     * present before reading them.
     */
    static public Intent createTicketClosedResultIntent(Ticket closedTicket, PushedTicket closedByPush) {
        Intent result = createBottomActivityShouldBeClosedIntent();
        result.putExtra(CLOSED_BY_TICKET_STATE_CHANGE, true);
        if (closedTicket != null) {
            result.putExtra(CLOSED_TICKET_ID, closedTicket.getTicketId());
        }
        if (closedByPush != null) {
            result.putExtra(CLOSING_PUSH, closedByPush);
        }
        return result;
    }

    static public Intent createBottomActivityShouldBeClosedIntent() {
        Intent intent = new Intent();
        intent.putExtra(BOTTOM_ACTIVITY_SHOULD_BE_CLOSED, true);
        return intent;
    }
}
