/*
 * Control message whose action is ticketClosed; BaseControlChatMessage.fromJson returns this type
 * for that action.
 */
package com.talsatra.common.quickBlox.messages.control;

public class TicketClosedControlChatMessage extends BaseControlChatMessage
{
    public TicketClosedControlChatMessage() {
        super(Actions.ticketClosed);
    }
}
