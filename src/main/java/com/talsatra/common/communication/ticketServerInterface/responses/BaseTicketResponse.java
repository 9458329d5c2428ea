/*
 * Holds the Ticket that Gson reads from a response's "ticket" key; it stays null when that key is
 * absent.
 */
package com.talsatra.common.communication.ticketServerInterface.responses;

import com.google.gson.annotations.SerializedName;

public class BaseTicketResponse {

    @SerializedName("ticket")
    private Ticket mTicket;

    public BaseTicketResponse() {

    }

    public BaseTicketResponse(Ticket ticket) {
        mTicket = ticket;
    }

    public Ticket getTicket() {
        return mTicket;
    }

}
