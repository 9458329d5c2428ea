/*
 * Request body for closing a ticket: the inherited ticketId plus field values under values. The
 * list is stored as passed, not copied, so later changes the caller makes to it show up in the
 * serialized body.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CloseTicketRequest extends BaseTicketRequest {

    @SerializedName("values")
    private List<FieldValue> mValues;

    public CloseTicketRequest(int ticketId, List<FieldValue> values) {
        super(ticketId);
        this.mValues = values;
    }

    public List<FieldValue> getValues() {
        return mValues;
    }

    public void setValues(List<FieldValue> values) {
        this.mValues = values;
    }
}
