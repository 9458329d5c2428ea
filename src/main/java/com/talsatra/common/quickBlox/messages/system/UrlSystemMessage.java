package com.talsatra.common.quickBlox.messages.system;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.google.gson.annotations.SerializedName;

/**
 * This class holds the data to display url
 */
public class UrlSystemMessage extends SystemChatMessage {

	/**
	 * Url
	 */
	@SerializedName("url")
	protected String mUrl;

	/**
	 * Base constructor assigns essential items to all inheriting system messages.
	 *
	 * @param ticketId                ticket id passed to super class
	 */
	public UrlSystemMessage(SystemMessageType systemMessageType, int ticketId) {
		// mUrl stays null until setUrl is called or fromJson reads the "url" key for EndUserLink.
		super(systemMessageType, ticketId);

	}

	/**
	 * Base constructor assigns essential items to all inheriting system messages.
	 *
	 * @param ticketId                ticket id passed to super class
	 */
	public UrlSystemMessage(AbsChatMessage.MessageType messageType, SystemMessageType systemMessageType, int ticketId) {
		super(messageType, systemMessageType, ticketId);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

}
