/*
 * Control message tagged with an action and sent with the HERO control type. fromJson first reads
 * the JSON into this base class to learn the action, then parses it a second time into the
 * subclass for that action.
 */
package com.talsatra.common.quickBlox.messages.control;

import com.talsatra.common.communication.enums.ControlMessageType;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class BaseControlChatMessage extends AbsChatMessage {

    /**
     * expertJoined and deviceTicketAbandoned have no case in fromJson, so it returns null for
     * them.
     */
    public static enum Actions {

        ticketClosed,
        ticketSwitched,
        noTicket,
        logout,
        expertJoined,
        deviceTicketAbandoned
    }

    @SerializedName("action")
    private Actions mAction;

    public BaseControlChatMessage(Actions action) {

        super(MessageType.Control, ControlMessageType.HERO);
        mAction = action;
    }

    public BaseControlChatMessage(MessageType messageType, Actions action, int ticketId) {

        super(messageType, ControlMessageType.HERO, ticketId);
        mAction = action;
    }

    public Actions getAction() {
        return mAction;
    }

    public static BaseControlChatMessage fromJson(String json, Gson gson)
    {
        BaseControlChatMessage message = gson.fromJson(json, BaseControlChatMessage.class);
        // Checked before the switch because switching on a null enum throws NullPointerException;
        // JSON without an action yields null instead.
        if (message.getAction() == null) return null;
        switch (message.getAction())
        {
            case ticketClosed:
                return gson.fromJson(json, TicketClosedControlChatMessage.class);
            case noTicket:
                return gson.fromJson(json, NoTicketControlChatMessage.class);
            case ticketSwitched:
                return gson.fromJson(json, TicketSwitchedControlChatMessage.class);
            case logout:
                return gson.fromJson(json, LogoutControlChatMessage.class);
            default:
                return null;
        }
    }

}
