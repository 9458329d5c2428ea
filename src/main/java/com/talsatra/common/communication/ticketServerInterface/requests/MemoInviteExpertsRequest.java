/*
 * Request body that invites experts to a memo ticket. It carries the ticket id, field values under
 * values, and candidate participant ids under potentialParticipatesIds. It declares its own
 * ticketId field instead of extending BaseTicketRequest, so the id is a primitive int that Gson
 * always serializes.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MemoInviteExpertsRequest extends BaseRequest {

    @SerializedName("ticketId")
    private int mTicketId;

    @SerializedName("values")
    private List<FieldValue> mValues;

    @SerializedName("potentialParticipatesIds")
    private List<Integer> mParticipants;

    public MemoInviteExpertsRequest(int mTicketId,
                                    List<FieldValue> mValues,
                                    List<Integer> mParticipants) {
        this.mTicketId = mTicketId;
        this.mValues = mValues;
        this.mParticipants = mParticipants;
    }
}
