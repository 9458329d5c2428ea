/*
 * Request body for joining a ticket that is already closed, carrying only the ticket id under
 * ticketId.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class JoinClosedTicketRequest extends BaseRequest{
    @SerializedName("ticketId")
    private Integer mTicketId;

    public JoinClosedTicketRequest(Integer ticketId) {
        this.mTicketId = ticketId;
    }

    /**
     * The id is stored as an Integer but is read and written as an int through these accessors.
     */
    public int getTicketId() {
        return mTicketId;
    }

    public void setTicketId(int ticketId) {
        this.mTicketId = ticketId;
    }
}
