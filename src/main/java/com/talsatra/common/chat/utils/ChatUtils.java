package com.talsatra.common.chat.utils;

import android.text.TextUtils;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.system.SystemChatMessage;

/**
 * Holds room id validation and the rule for which chat messages may be sent.
 */
public class ChatUtils {
	
	private static final String CHAT_CHANNEL_PREFIX = "CH";
	/**
	 * This method is defensive method to prevent
	 * calling to methods we shouldn't call when the roomId is not valid.
	 * @return true if the room id is valid.
	 */
	public static boolean isValidRoomId(String roomID){
		// A null or empty id is invalid. The prefix check is case-sensitive, so "ch42" fails and
		// "CH42" passes.
		if(!TextUtils.isEmpty(roomID) && roomID.startsWith(CHAT_CHANNEL_PREFIX)){
			return true;
		}
		
		return false;
	}

	public static boolean isMessageQualifiedForSending(AbsChatMessage chatMessage) {
		// User messages always qualify. System messages qualify only for the two listed types.
		if(chatMessage.isUserMessage()) {
			return true;
		}

		if(chatMessage instanceof SystemChatMessage) {
			SystemChatMessage systemChatMessage = (SystemChatMessage) chatMessage ;
			switch(systemChatMessage.getSystemMessageType()) {
				case TicketOpenedInOfflineMode:
				case TicketClosed:
					return true;
			}
		}

		return false;
	}
	
}
