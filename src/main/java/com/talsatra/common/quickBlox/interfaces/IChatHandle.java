/*
 * Describes one chat room (dialog) handle: loading stored messages, sending them, marking them
 * read, and reporting room events to listener callbacks. Every load or send method returns void
 * and hands its result to a listener. Listeners for read receipts and incoming messages are added
 * and removed through register and unregister pairs. Room join state uses a single setter instead,
 * and partner reachability is registered and then refreshed.
 */
package com.talsatra.common.quickBlox.interfaces;

import com.talsatra.common.chat.entities.FBChatMessage;
import com.talsatra.common.chat.entities.FBChatRoom;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.entities.ChatMsgMetaData;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;

import java.util.ArrayList;

import javax.annotation.Nullable;

public interface IChatHandle
{
    /**
     * Reports the outcome of sendMessage: a success flag, the message ID and the UTC send time.
     */
    interface MessageSendSuccessListener
    {
        void OnMessageSendDone(boolean success, String messageID, long utcSendTime);
    }

    //---------------------------------------------------------------------------------------------

    interface OnDialogMessagesListener 
    {
        /**
         * Receives the fetched messages as metadata entries; onError receives the request's error
         * details instead.
         */
        void onSuccess(ArrayList<ChatMsgMetaData> messages);
        void onError(RequestError errorDetails);
    }

    /**
     * Fetches at most maxMessagesCount messages and delivers them to the listener rather than
     * returning them.
     */
    void getRoomMessages(int maxMessagesCount, boolean sortByTime, boolean dates_awareness, OnDialogMessagesListener dialogMessagesSuccess);

    /**
     * Looks for messages of the given messageType, with searchForAllMessages and the count limit
     * bounding the search; results go to the same listener type as getRoomMessages.
     */
    void searchForLastMessageWithType(int maxMessagesCount, boolean sortByTime,
                                      AbsChatMessage.MessageType messageType, boolean searchForAllMessages, OnDialogMessagesListener dialogMessagesSuccess);

	void sendMessage(AbsChatMessage absMessage, boolean swapImage, MessageSendSuccessListener listener);

	void markMessageAsRead(FBChatMessage qbMessage);

	//------------------------------------------------------------------------------------------------

	void onMessageReadByOtherSide(String messageID);

	/**
	 * Listener registered through registerMessageReadListener; it receives the ID of the message
	 * the other side read.
	 */
	interface OnMessageReadByOtherSizeListener
    {
		void onMessageReadByOtherSide(String messageID);
	}

	void registerMessageReadListener(OnMessageReadByOtherSizeListener listener);
    void unregisterMessageReadListener(OnMessageReadByOtherSizeListener listener);

    //------------------------------------------------------------------------------------------------

	public interface OnMessageReceivedListener
    {
		/**
		 * Receives both the parsed message and the raw FBChatMessage it came from.
		 */
		void onMessageReceive(AbsChatMessage message, FBChatMessage qbMessage);
	}

	void registerChatEventListener(OnMessageReceivedListener listener);

    void unregisterChatEventListener(OnMessageReceivedListener listener);

    String getDialogID();

	FBChatRoom getDialog();

	//------------------------------------------------------------------------------------------------

	public interface ChannelJoinedCheckListener
    {
		void onChannelJoinedCheckDone(boolean isChannelJoined);
	}

	/**
	 * The answer arrives asynchronously through the listener's boolean.
	 */
	void checkIfChannelJoined(ChannelJoinedCheckListener listener);

	public interface LeaveChannelListener
	{
		void onChannelLeft(boolean success);
	}

	/**
	 * The listener may be null, per the annotation, when the caller does not need the outcome.
	 */
	void leaveChannel(@Nullable LeaveChannelListener listener);

	void leave();
	//------------------------------------------------------------------------------------------------

    public interface OnPartnerReachabilityChangedListener
    {
        public void onReachabilityChanged(boolean isReachable);
    }

    void registerPartnerReachabilityListener(OnPartnerReachabilityChangedListener listener);

	public void refreshPartnerReachabilityListener();
    //------------------------------------------------------------------------------------------------

    public boolean isUserChatRoom();

    //------------------------------------------------------------------------------------------------

    public interface OnRoomJoinedListener
    {
        /**
         * Called with the handle itself, so one listener can serve several rooms.
         */
        void onRoomJoined(IChatHandle chatRoomHandle);
        void onRoomLeft(IChatHandle chatRoomHandle);
    }

    /**
     * Uses "set" rather than "register", so this takes one listener, unlike the register methods
     * above.
     */
    void setOnRoomJoinedStateChangeListener(OnRoomJoinedListener listener);

    void clear();

    /**
     * Drops the listeners added by the register and set methods above.
     */
    void unregisterAllListeners();
}
