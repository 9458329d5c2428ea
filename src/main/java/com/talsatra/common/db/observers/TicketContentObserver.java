/*
 * Abstract content observer bound to one ticket id. On each change it asks the database manager
 * for that ticket and dispatches to one of two subclass hooks: onTicketUpdatedOnDB when the ticket
 * is found, and onTicketRemovedFromDB when it is not. The id can be swapped with updateTicketId
 * and is read at the moment of each change.
 */
package com.talsatra.common.db.observers;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;

public abstract class TicketContentObserver extends ContentObserver {

    private static final String LOG_TAG = TicketContentObserver.class.getSimpleName();

    private int mTicketId;

    public TicketContentObserver(Handler handler, int ticketId) {
        super(handler);
        mTicketId = ticketId;
    }

    public void updateTicketId(int ticketId) {
        mTicketId = ticketId;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.d(LOG_TAG, "onChange(), mTicketId = " + mTicketId);

        // The lookup reports two outcomes, so an anonymous listener with two callbacks is used.
        // The not-found branch is how deletion of the ticket reaches subclasses.
        DataBaseManager.getInstance().getTicketByTicketId(mTicketId, new DataBaseManager.OnDBTicketFoundListener() {

            @Override
            public void onTicketFound(Ticket ticket) {
                Log.d(LOG_TAG, "onTicketFound(), ");
                // The qualified this names the enclosing observer, because this callback runs
                // inside the anonymous listener.
                TicketContentObserver.this.onTicketUpdatedOnDB(ticket);
            }

            @Override
            public void onTicketNotFound() {
                Log.d(LOG_TAG, "onTicketNotFound(), ");
                TicketContentObserver.this.onTicketRemovedFromDB();
            }
        });
    }

    protected abstract void onTicketUpdatedOnDB(Ticket updatedTicket);

    protected abstract void onTicketRemovedFromDB();


}
