package com.talsatra.common.quickBlox.messages.system;

import com.google.gson.annotations.SerializedName;

/**
 * This class holds the data to display system notifications
 */
public class GeneralSystemChatMessage extends SystemChatMessage {

	@SerializedName("system_message")
	private String mMessage;
	
	/**
	 * Base constructor assigns essential items to all inheriting system messages.
	 * 
	 * @param ticketId ticket id passed to super class
	 * @param systemMessage the notification text
	 */
	public GeneralSystemChatMessage(int ticketId, String systemMessage) {
		super(SystemMessageType.General, ticketId);

		// SystemChatMessage.fromJson fills this from the "system_message" key for the General
		// type.
		mMessage = systemMessage;
	}
	
	public String getSystemMessage() {
		return mMessage;
	}
}
