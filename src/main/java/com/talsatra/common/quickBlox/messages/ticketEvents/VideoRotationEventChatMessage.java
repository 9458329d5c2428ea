/*
 * Ticket event carrying a video rotation value as an int under the rotation key.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.google.gson.annotations.SerializedName;

public class VideoRotationEventChatMessage extends AbsTicketEventChatMessage {
	
	@SerializedName("rotation")
	private int mRotation;
	
	public VideoRotationEventChatMessage(int rotation) {
		super(EventType.VIDEO_ROTATION);
		
		// Stored as given; no range is checked.
		mRotation = rotation;
	}
	
	public int getRotation() {
		return mRotation;
	}

}
