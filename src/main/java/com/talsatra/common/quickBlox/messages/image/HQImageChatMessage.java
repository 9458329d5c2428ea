/*
 * Image message typed HQImage when built with a ticket id; the no-argument form goes through the
 * base default, which gives type Image and ticket 0.
 */
package com.talsatra.common.quickBlox.messages.image;

public class HQImageChatMessage extends ImageChatMessage {

    @SuppressWarnings("unused")
    public HQImageChatMessage() {super();}

    public HQImageChatMessage(int ticketId) {
        super(MessageType.HQImage, ticketId);
    }
}
