package com.talsatra.common.quickBlox.messages.system;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;

/**
 * This class holds the data of a System Date Message.
 */
public class DateSystemChatMessage extends SystemChatMessage {

	private String mDate;
	
	/**
	 * Base constructor assigns essential items to all inheriting system messages.
	 * 
	 * @param ticketId ticket id passed to super class
	 * @param dateInString the date text to display
	 */
	public DateSystemChatMessage(int ticketId, String dateInString) {
		// Passes SYSTEM_DATE as the chat message type instead of the System type that the
		// two-argument constructor sets.
		super(AbsChatMessage.MessageType.SYSTEM_DATE, SystemMessageType.Date, ticketId);
		
		mDate = dateInString;
	}
	
	public String getDateToDisplay() {
		return mDate;
	}
}
