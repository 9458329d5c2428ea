/*
 * Bus event carrying the integer ticket id of a sent message.
 */
package com.talsatra.common.bus.events.call;

public class ARMessageSentEvent {

    private int mTicketId;

    public ARMessageSentEvent(int ticketId) {
        this.mTicketId = ticketId;
    }

    public int getTicketId () {
        return mTicketId;
    }

}
