/*
 * BaseEvent for a received push. It carries an integer event code and the push type, and
 * optionally the ticket, the initiator string and the PushObject itself. The initiator and
 * PushObject fields are final, while the ticket and type have no setters.
 */
package com.talsatra.common.bus.events.user;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.entities.PushObject;

public class PushEvent extends BaseEvent {

    private PushObject.PushTypes mPushType;
    private Ticket mTicket;
    private final String mTicketInitiator;
    private final PushObject mPushObject;

    public PushEvent(int event, Ticket ticket, String ticketInitiator, PushObject.PushTypes pushType, PushObject pushObject) {
        super(event);
        mTicket = ticket;
        mTicketInitiator = ticketInitiator;
        mPushType = pushType;
        mPushObject = pushObject;
    }

    /**
     * Short form for pushes without ticket data. The ticket, initiator and push object are all
     * null, so their getters return null.
     */
    public PushEvent(final int event, final PushObject.PushTypes pushType) {
        this(event, null, null, pushType, null);
    }

    public Ticket getTicket() {
        return mTicket;
    }

    public PushObject.PushTypes getPushType() {
        return mPushType;
    }

    public String getTicketInitiator() {
        return mTicketInitiator;
    }

    public PushObject getPushObject() {
        return mPushObject;
    }
}
