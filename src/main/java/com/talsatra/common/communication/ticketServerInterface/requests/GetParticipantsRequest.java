/*
 * Asks for the participants of one user type, optionally limited to a single ticket.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.google.gson.annotations.SerializedName;

public class GetParticipantsRequest extends BaseTicketRequest {

    @SerializedName("userType")
    private GetUserDataResponse.UserTypes mUserType;

    /**
     * Delegates with a null ticket id, which Gson drops from the JSON, so the request carries only
     * userType.
     */
    public GetParticipantsRequest(GetUserDataResponse.UserTypes userType) {
        this(null, userType);
    }

    public GetParticipantsRequest(Integer ticketId, GetUserDataResponse.UserTypes userType) {
        super(ticketId);
        this.mUserType = userType;
    }
}
