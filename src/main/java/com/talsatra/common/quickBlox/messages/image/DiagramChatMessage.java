/*
 * Image message typed as Diagram for a ticket; it adds no state of its own.
 */
package com.talsatra.common.quickBlox.messages.image;

public class DiagramChatMessage extends ImageChatMessage {
    public DiagramChatMessage(int ticketId) {
        super(MessageType.Diagram, ticketId);
    }
}
