/*
 * A content-free ping message tied to ticket id -1 rather than a real ticket.
 */
package com.talsatra.common.quickBlox.messages;

/**
 * A ping message.
 *
 */
public class PingChatMessage extends AbsChatMessage {

    public PingChatMessage() {
        super(MessageType.Ping, -1);
    }
}
