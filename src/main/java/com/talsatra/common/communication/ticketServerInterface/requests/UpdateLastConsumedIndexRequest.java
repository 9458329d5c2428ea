/*
 * Request body that updates which messages of a ticket count as read. It sends the ticket id and a
 * markAllAsRead flag and declares no index field of its own. Getters and setters allow both values
 * to be changed before the body is sent.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class UpdateLastConsumedIndexRequest extends BaseRequest{

    @SerializedName("ticketId")
    private int mTicketId;
    @SerializedName("markAllAsRead")
    private boolean mMarkAllAsRead;

    public UpdateLastConsumedIndexRequest(int mTicketId, boolean markAllAsRead) {
        this.mTicketId = mTicketId;
        this.mMarkAllAsRead = markAllAsRead;
    }

    public int getTicketId() {
        return mTicketId;
    }

    public void setTicketId(int mTicketId) {
        this.mTicketId = mTicketId;
    }

    public boolean isMarkAllAsRead() {
        return mMarkAllAsRead;
    }

    public void setMarkAllAsRead(boolean markAllAsRead) {
        this.mMarkAllAsRead = markAllAsRead;
    }
}
