/*
 * Close-ticket body that also carries an expert id, serialized as expert next to the inherited
 * ticketId and values fields.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CloseMemoRequest extends CloseTicketRequest {

    @SerializedName("expert")
    private int mExpertId;

    public CloseMemoRequest(int ticketId, int expertId, List<FieldValue> values) {
        super(ticketId, values);
        mExpertId = expertId;
    }
}
