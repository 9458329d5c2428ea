/*
 * Request body that sets the glasses state for one ticket, sending the ticket id and the new
 * boolean value under newState.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class SetGlassesStateRequest extends BaseRequest {

    @SerializedName("ticketId")
    private int mTicketId;
    @SerializedName("newState")
    private boolean mGlassesState;

    public SetGlassesStateRequest(int ticketId, boolean glassesState) {
        this.mTicketId = ticketId;
        this.mGlassesState = glassesState;
    }
}
