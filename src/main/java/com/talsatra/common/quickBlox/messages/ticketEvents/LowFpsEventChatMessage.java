/*
 * Ticket event with no payload; its whole content is the LOW_FPS event type.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

public class LowFpsEventChatMessage extends AbsTicketEventChatMessage {

	public LowFpsEventChatMessage() {
		super(EventType.LOW_FPS);
	}
}
