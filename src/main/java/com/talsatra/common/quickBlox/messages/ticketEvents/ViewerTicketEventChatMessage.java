/*
 * Ticket event chat message whose one extra field, a ticket participant, Gson reads from the
 * "viewer_participate" key.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.google.gson.annotations.SerializedName;

public class ViewerTicketEventChatMessage extends AbsTicketEventChatMessage {

    /**
     * Nothing in this class assigns it; without that key in the JSON it stays null.
     */
    @SerializedName("viewer_participate")
    private Ticket.Participant mViewerParticipant;

    protected ViewerTicketEventChatMessage(EventType eventType) {
        super(eventType);
    }

    public Ticket.Participant getViewerParticipant() {
        return mViewerParticipant;
    }
}
