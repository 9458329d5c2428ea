/*
 * Abstract content observer that answers every change notification by loading all tickets from the
 * database manager and passing the full list to the subclass through onTicketsUpdatedOnDB. It
 * keeps no filter or id, so each change triggers a complete reload.
 */
package com.talsatra.common.db.observers;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;

import java.util.List;

public abstract class TicketsContentObserver extends ContentObserver {

    private static final String LOG_TAG = TicketsContentObserver.class.getSimpleName();

    public TicketsContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.d(LOG_TAG, "onChange() ");

        DataBaseManager.getInstance().getAllTickets(this::onTicketsUpdatedOnDB);
    }

    protected abstract void onTicketsUpdatedOnDB(List<Ticket> allTickets);
}
