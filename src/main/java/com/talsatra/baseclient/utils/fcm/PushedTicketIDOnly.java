/*
 * Base payload for ticket pushes holding only the ticket ID from the "ticketId" key; its protected
 * constructor, which subclasses call implicitly, passes ACQUIRED_MY_TICKET to PushObject.
 */
package com.talsatra.baseclient.utils.fcm;

import com.talsatra.common.entities.PushObject;
import com.google.gson.annotations.SerializedName;

public class PushedTicketIDOnly extends PushObject {
    @SerializedName("ticketId")
    protected int mTicketId;

    protected PushedTicketIDOnly() {
        super(PushTypes.ACQUIRED_MY_TICKET);
    }

    public int getTicketId() {
        return mTicketId;
    }

    public void setTicketId(int ticketId) {
        mTicketId = ticketId;
    }
}
