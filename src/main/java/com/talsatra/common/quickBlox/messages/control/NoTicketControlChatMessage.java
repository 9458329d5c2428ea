/*
 * Control message whose action is noTicket; BaseControlChatMessage.fromJson returns this type for
 * that action.
 */
package com.talsatra.common.quickBlox.messages.control;

public class NoTicketControlChatMessage extends BaseControlChatMessage {

    public NoTicketControlChatMessage() {
        super(Actions.noTicket);
    }
}
