/*
 * Reads the ticket id out of a JSON extras string using the caller's Gson instance; ticketId is
 * the only key it maps.
 */
package com.talsatra.common.quickBlox.messages.control.call_session;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class TicketInfoContainer {

    @SerializedName("ticketId")
    private int mTicketId;

    public int getTicketId() {
        return mTicketId;
    }

    public static TicketInfoContainer fromJson(Gson gson, String extrasString) {
        return gson.fromJson(extrasString, TicketInfoContainer.class);
    }

}
