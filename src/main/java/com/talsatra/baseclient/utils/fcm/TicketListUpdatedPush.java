package com.talsatra.baseclient.utils.fcm;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A TICKET_LIST_UPDATED push: the ids of the tickets that changed, and whether a status change caused it.
 */
public class TicketListUpdatedPush extends PushedTicket {

    @SerializedName("ticketIds")
    private List<Integer> mUpdatedTicketIds;

    @SerializedName("statusChanged")
    private boolean mStatusChange;

    public TicketListUpdatedPush() {
        // Empty for Gson
    }

    public boolean isTicketInUpdatedList(int ticketId) {
        return mUpdatedTicketIds != null && mUpdatedTicketIds.contains(ticketId);
    }

    public boolean isTicketStatusChangePush() {
        return mStatusChange;
    }
}
