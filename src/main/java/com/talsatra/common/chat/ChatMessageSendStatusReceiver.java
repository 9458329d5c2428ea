/*
 * Abstract broadcast receiver that turns send-progress and send-complete broadcasts for one ticket
 * into typed callbacks. onReceive drops broadcasts whose ticket id differs. For a completion it
 * picks a callback by the message type extra, and for progress it passes the percentage on.
 * Subclasses implement the callbacks, updateTicketId retargets an instance that is already
 * registered, and getIntentFilter covers both actions handled here.
 */
package com.talsatra.common.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;

public abstract class ChatMessageSendStatusReceiver extends BroadcastReceiver {

    /**
     * Ticket whose broadcasts are handled; onReceive ignores every other ticket id.
     */
    private int mTicketID;

    public ChatMessageSendStatusReceiver(int ticketID) {
        this.mTicketID = ticketID;
    }

    public void updateTicketId(final int newTicketID) {
        this.mTicketID = newTicketID;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing ticket extra reads as -1, so such broadcasts pass only when the tracked ticket
        // is also -1.
        int ticketID = intent.getIntExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_TICKET_ID, -1);
        if (ticketID != mTicketID) return;

        // Both ids are read before branching because the progress path and the completion path
        // each need the message id.
        final String messageID = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_MESSAGE_ID);
        final String messageNewID = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_MESSAGE_NEW_ID);

        if (ChatMessagesShipmentManager.ChatServiceBroadcastManager.ACTION_SEND_COMPLETE.equals(intent.getAction())) {
            // A completion broadcast without the success extra counts as a failure.
            boolean success = intent.getBooleanExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_SUCCESS, false);

            AbsChatMessage.MessageType messageType = (AbsChatMessage.MessageType) intent.getSerializableExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_MESSAGE_TYPE);
            // Each group of types reads only the extras its callback takes. Media types add URLs,
            // while text-like types pass just the id and the result.
            switch (messageType) {
                case Image:
                case HQImage:
                case Diagram: {
                    String mediaUrl = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_MEDIA_URL);
                    String annotationsUrl = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_ANNOTATIONS_URL);
                    onImageMessageSendComplete(messageID, mediaUrl, annotationsUrl, success);

                    // The id change is reported after the completion callback, so that callback
                    // still receives the old id. It is skipped when no new id was sent.
                    if (messageNewID != null) {
                        onMessageUpdateId(messageID, messageNewID);
                    }
                    break;
                }
                case AUDIO:
                case Text:
                case System:
                case QRMessage:
                case SpatialNodeAlert:
                case ProcedureState: {
                    onTextMessageSendComplete(messageID, success);

                    if (messageNewID != null) {
                        onMessageUpdateId(messageID, messageNewID);
                    }
                    break;
                }
                // Predefined messages get their own callback, separate from the text-like group.
                case Predefined: {
                    onPredefinedMessageSendComplete(messageID, success);

                    if (messageNewID != null) {
                        onMessageUpdateId(messageID, messageNewID);
                    }
                    break;
                }
                case DOCUMENT:
                case PDF: {
                    String mediaUrl = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_MEDIA_URL);
                    onAttachmentSendComplete(messageID, mediaUrl, success);

                    if (messageNewID != null) {
                        onMessageUpdateId(messageID, messageNewID);
                    }
                    break;
                }
                // Video is the only type that reads the thumbnail extra.
                case Video: {
                    String mediaUrl = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_MEDIA_URL);
                    String thumbnailUrl = intent.getStringExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_THUMBNAIL_URL);
                    onVideoMessageSendComplete(messageID, mediaUrl, thumbnailUrl, success);

                    if (messageNewID != null) {
                        onMessageUpdateId(messageID, messageNewID);
                    }
                    break;
                }
            }
        } else if (ChatMessagesShipmentManager.ChatServiceBroadcastManager.ACTION_PROGRESS_CHANGE.equals(intent.getAction())) {
            // Progress defaults to 0 when the extra is absent.
            int progress = intent.getIntExtra(ChatMessagesShipmentManager.ChatServiceBroadcastManager.EXTRA_PROGRESS, 0);
            onMessageSendProgress(messageID, progress);
        }
    }

    public abstract void onImageMessageSendComplete(String messageID, String mediaUrl, String annotationsUrl, boolean success);

    public abstract void onTextMessageSendComplete(String messageID, boolean success);

    public abstract void onPredefinedMessageSendComplete(String messageID, boolean success);

    public abstract void onAttachmentSendComplete(String messageID, String mediaUrl, boolean success);

    public abstract void onVideoMessageSendComplete(String messageID, String mediaUrl, String thumbnailUrl, boolean success);

    public abstract void onMessageSendProgress(String messageID, int progress);

    /**
     * Called after a completion callback when the broadcast carried a new message id, with the id
     * used so far and its replacement.
     */
    public abstract void onMessageUpdateId(String oldId, String newId);

    /**
     * Register with this filter to receive both the progress and the completion broadcasts, which
     * onReceive tells apart by action.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ChatMessagesShipmentManager.ChatServiceBroadcastManager.ACTION_PROGRESS_CHANGE);
        filter.addAction(ChatMessagesShipmentManager.ChatServiceBroadcastManager.ACTION_SEND_COMPLETE);

        return filter;
    }

    public abstract Boolean getSendSuccessForMessage(String sid);
}
