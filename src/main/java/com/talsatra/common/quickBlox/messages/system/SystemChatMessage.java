package com.talsatra.common.quickBlox.messages.system;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Base of all system messages. fromJson reads "system_message_type" first, then parses the same
 * JSON again as the matching subclass.
 */
public class SystemChatMessage extends AbsChatMessage {
	
	/**
	 * List of all System Message Types.
	 */
	public enum SystemMessageType {
	    TicketOpened,
		TicketReopened,
	    TicketClosed,
	    TicketAssigned,
	    TicketReassigned,
	    TicketChangedOwner,
	    TicketAcquired,
	    EndUserTicketAccepted,
	    TicketAbandoned,
	    UserLeftTicket,
	    UserDeniedTicket,
	    EndUserEmail,
		EndUserReassigned,
		Date,
		General,
		TicketAssignedViewer,
		ViewerAcquiredMyTicket,
		ViewerLeaveTicket,
		GroupChatEnded,
		MissedCall,
		CallRefused,
		LiveSessionStarted,
		LiveSessionEnded,
		NotifyExpertOnClosedReport,
		TicketOpenedInOfflineMode,
		TicketSynced,
		TicketSiteChanged,
		EndUserLink
	}
	
	/**
	 * Gson maps this by constant name, not order. Renaming a constant stops matching messages from
	 * parsing, and an unknown name becomes null.
	 */
	@SerializedName("system_message_type")
	private SystemMessageType mSystemMessageType;
	
	/**
	 * Base constructor assigns essential items to all inheriting system messages.
	 * 
	 * @param systemMessageType associates message with its type
	 * @param ticketId ticket id passed to super class
	 */
	public SystemChatMessage(SystemMessageType systemMessageType, int ticketId) {
		this(AbsChatMessage.MessageType.System, systemMessageType, ticketId);
	}
	
	/**
	 * Base constructor assigns essential items to all inheriting system messages.
	 * 
	 * @param messageType chat message type passed to super class
	 * @param systemMessageType associates message with its type
	 * @param ticketId ticket id passed to super class
	 */
	public SystemChatMessage(AbsChatMessage.MessageType messageType, SystemMessageType systemMessageType, int ticketId) {
		super(messageType, ticketId);
		mSystemMessageType = systemMessageType;
	}
	 
	public SystemMessageType getSystemMessageType() {
		return mSystemMessageType;
	}
	
	/**
	 * Parses a System Message Json into its Sub - type Message
	 * 
	 * @param rawJsonData
	 * @return Sub class (System Message extension), or null for an unknown type.
	 */
	public static SystemChatMessage fromJson(String rawJsonData, Gson gson) {

		// This first pass only reads the type, so every message is decoded twice.
		SystemChatMessage sysMessage = gson.fromJson(rawJsonData, SystemChatMessage.class);

		// A missing or unrecognized type returns null instead of a base SystemChatMessage.
		if(sysMessage.getSystemMessageType() == null) {
			return null;
		}

		// A new SystemMessageType needs a case here, or fromJson returns null for it.
		switch (sysMessage.getSystemMessageType()) {
			case MissedCall:
			case CallRefused:
			case TicketOpened:
			case TicketReopened:
			case TicketClosed:
			case TicketReassigned:
			case TicketChangedOwner:
			case TicketAbandoned:
			case TicketAcquired:
			case EndUserTicketAccepted:
			case EndUserReassigned:
			case TicketAssigned:
			case UserLeftTicket:
			case UserDeniedTicket:
			case EndUserEmail:
			case TicketAssignedViewer:
			case ViewerAcquiredMyTicket:
			case ViewerLeaveTicket:
			case GroupChatEnded:
			case LiveSessionStarted:
			case LiveSessionEnded:
			case NotifyExpertOnClosedReport:
			case TicketOpenedInOfflineMode:
			case TicketSynced:
				return gson.fromJson(rawJsonData, BasicTicketActionSystemChatMessage.class);

			case TicketSiteChanged:
				return gson.fromJson(rawJsonData, RelatedSiteSystemChatMessage.class);

			case Date:
				return gson.fromJson(rawJsonData, DateSystemChatMessage.class);

			case General:
				return gson.fromJson(rawJsonData, GeneralSystemChatMessage.class);

			case EndUserLink:
				return gson.fromJson(rawJsonData, UrlSystemMessage.class);
		}

		// Every current constant has a case. This return is still required because the switch has
		// no default.
		return null;
	}

	@Override
	public boolean searchText(String searchTerm)
	{
		// System messages never match a text search.
		return false;
	}

}
