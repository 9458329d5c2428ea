/*
 * Pairs a ticket id with a message text, which Gson writes as ticketId and message. Unlike the
 * neighbouring request classes it does not extend BaseRequest, and both fields remain changeable
 * through setters after construction.
 */
package com.talsatra.common.communication.userServerInterface.requests;

import com.google.gson.annotations.SerializedName;

public class SendPushRequest {

    @SerializedName("ticketId")
    private int mTicketId;

    @SerializedName("message")
    private String mMessage;

    public SendPushRequest(int ticketId, String message) {
        mTicketId = ticketId;
        mMessage = message;
    }

    public int getTicketId() {
        return mTicketId;
    }

    public void setTicketId(int ticketId) {
        this.mTicketId = ticketId;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }
}
