/*
 * Gson-mapped push payload of type CALL_ME that carries the integer read from the "ticketId" JSON
 * field.
 */
package com.talsatra.baseclient.utils.fcm;

import com.talsatra.common.entities.PushObject;
import com.google.gson.annotations.SerializedName;

public class CallPushObject extends PushObject {

    @SerializedName("ticketId")
    private int mTicketId;

    public CallPushObject() {
        super(PushTypes.CALL_ME);
    }

    public int getTicketId() {
        return mTicketId;
    }

    public void setTicketId(int ticketId) {
        mTicketId = ticketId;
    }
}
