/*
 * Base chat message for ticket events, tagged with an event type under event_type, together with
 * the factory that turns raw event JSON into the matching subclass. fromJson parses the JSON as
 * this base class only to read the type, then parses the same string again as the subclass chosen
 * for that type.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AbsTicketEventChatMessage extends AbsChatMessage {
	
	public enum EventType {
		VIDEO, 
		FEATURES_SET, 
		VIDEO_ROTATION, 
		LOW_FPS,
		VIEWER_WAS_INVITE,
		VIEWER_ACQUIRED_TICKET,
		VIEWER_DENY_TICKET,
		VIEWER_LEFT_TICKET,

		GROUP_CHAT_PERMISSION_UPDATED,
		PARTICIPATE_VIDEO_CONNECTION_CHANGE,
		PARTICIPATE_SESSION_CONTROLS_CHANGE,
		PARTICIPATE_DEVICE_TYPE,
		
		GROUP_CHAT_ENDED
	}
	
	@SerializedName("event_type")
	private EventType mEvent;
	
	/**
	 * Every ticket event gets MessageType.TicketEvent and ticket id 0; subclasses that belong to a
	 * ticket set the id afterwards with setTicketId.
	 */
	protected AbsTicketEventChatMessage(EventType event) {
		super(MessageType.TicketEvent, 0);
		
		mEvent = event;
	}
	
	public EventType getEvent() {
		return mEvent;
	}
	
	public static AbsTicketEventChatMessage fromJson(String rawMessageJsonData, Gson gson) {
		AbsTicketEventChatMessage eventMessage = gson.fromJson(rawMessageJsonData, AbsTicketEventChatMessage.class);
		
		// With no event_type, or a name Gson cannot match to a constant, the event is null and the
		// message is dropped.
		if(eventMessage.getEvent() == null) {
			return null;
		}
		// The full JSON string is parsed a second time as the chosen subclass so that its extra
		// fields get filled.
		switch(eventMessage.getEvent()) {

			case GROUP_CHAT_PERMISSION_UPDATED:
				return gson.fromJson(rawMessageJsonData, GroupChatPermissionEventChatMessage.class);

			case VIDEO_ROTATION:
				return gson.fromJson(rawMessageJsonData, VideoRotationEventChatMessage.class);
			
			case FEATURES_SET: 
				return gson.fromJson(rawMessageJsonData, FeatureSetEventChatMessage.class);

			case VIDEO: 
				return gson.fromJson(rawMessageJsonData, VideoTicketEventChatMessage.class);

			case PARTICIPATE_VIDEO_CONNECTION_CHANGE:
				return gson.fromJson(rawMessageJsonData, ParticipateVideoConnectionChangeEventChatMessage.class);
				
			case PARTICIPATE_SESSION_CONTROLS_CHANGE:
				return gson.fromJson(rawMessageJsonData, ParticipateSessionControlsChangedEventChatMessage.class);

			// All four viewer events share one subclass; getEvent() tells them apart.
			case VIEWER_ACQUIRED_TICKET:
			case VIEWER_DENY_TICKET:
			case VIEWER_LEFT_TICKET:
			case VIEWER_WAS_INVITE:
				return gson.fromJson(rawMessageJsonData, ViewerTicketEventChatMessage.class);
		}
		
		// Types with no case above, such as LOW_FPS, PARTICIPATE_DEVICE_TYPE and GROUP_CHAT_ENDED,
		// return the first-pass base instance, so no subclass fields are read for them.
		return eventMessage;
	}
}
