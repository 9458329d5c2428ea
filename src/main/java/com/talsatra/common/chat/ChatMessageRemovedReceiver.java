/*
 * Abstract broadcast receiver that forwards message-deletion broadcasts for one ticket or one chat
 * room to onMessageDeleted. Register it with getIntentFilter. The update methods change which
 * ticket and room it matches without registering it again.
 */
package com.talsatra.common.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ChatMessageRemovedReceiver extends BroadcastReceiver {

    private int mTicketID;
    private String mChatRoomId;

    public ChatMessageRemovedReceiver(int ticketID, String chatRoomId) {
        this.mTicketID = ticketID;
        this.mChatRoomId = chatRoomId;
    }

    public void updateTicketId(final int newTicketID){
        this.mTicketID = newTicketID;
    }

    public void updateChatRoomId(final String chatRoomId){
        this.mChatRoomId = chatRoomId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;
        // A missing ticket extra reads as -1, so such a broadcast can still match through its
        // channel id.
        int ticketID = intent.getIntExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_TICKET_ID, -1);
        String channelID = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_MESSAGE_CHANNEL_SID);
        // Either key is enough: a broadcast matches when its ticket id or its channel id equals
        // the one this receiver tracks.
        if (mTicketID == ticketID || mChatRoomId.equals(channelID)) {

            String action = intent.getAction();
            if (action.equals(ChatMessagesShipmentManager.ChatServiceBroadcastManager.ACTION_MESSAGE_DELETED)) {

                String messageID = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_MESSAGE_ID);
                onMessageDeleted(messageID);
            }
        }
    }

    public abstract void onMessageDeleted(String messageID);

    /**
     * Only the deletion action is added, so a receiver registered with this filter gets no other
     * action.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ChatMessagesShipmentManager.ChatServiceBroadcastManager.ACTION_MESSAGE_DELETED);

        return filter;
    }
}
