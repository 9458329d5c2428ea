/*
 * Ticket event reporting a participant's device type for a ticket, stamped with the user id and
 * the time it was created.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.google.gson.annotations.SerializedName;

public class DeviceTypeEventChatMessage extends AbsTicketEventChatMessage {
	@SerializedName("user_id")
	private int mUserId;

	@SerializedName("action_time")
	private long mUtcActionTime;

	public DeviceTypeEventChatMessage(int ticketId, int userId) {
		super(EventType.PARTICIPATE_DEVICE_TYPE);
		
		setTicketId(ticketId);

		mUserId = userId;
		// Taken from the local clock when the message is built, in milliseconds since the epoch.
		mUtcActionTime = System.currentTimeMillis();
	}
	
	public int getUserId() {
		return mUserId;
	}

}
