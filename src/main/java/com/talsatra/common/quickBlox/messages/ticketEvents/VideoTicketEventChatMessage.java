/*
 * Ticket event marking a video START or END, sent with the VIDEO event type and the action under
 * event_action.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.google.gson.annotations.SerializedName;

public class VideoTicketEventChatMessage extends AbsTicketEventChatMessage {
	
	public enum EventAction {
		START,
		END
	}
	
	@SerializedName("event_action")
	private EventAction mAction;
	
	/**
	 * A null action is stored as it is.
	 */
	public VideoTicketEventChatMessage(EventAction action) {
		super(EventType.VIDEO);
		
		mAction = action;
	}
	
	public EventAction getAction() {
		return mAction;
	}

}
