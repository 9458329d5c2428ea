/*
 * Tells the server that a single chat message was deleted, filling list-shaped JSON fields with
 * one entry each.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class DeletedChatMessageNotifyRequest extends BaseTicketRequest {

    @SerializedName("msgsIds")
    private List<String> mMessagesIds;
    @SerializedName("roomId")
    private String mRoomId;
    @SerializedName("indexes")
    private List<Long> mMessageIndexes;
    @SerializedName("paths")
    private List<String> mMessagesMedia;

    public DeletedChatMessageNotifyRequest(String messageId, String roomId,
                                           long messageIndex, List<String> messageMedia,
                                           int ticketId) {
        super(ticketId);
        // The id and index are wrapped in immutable single-element lists because the server fields
        // are lists; for example, id m1 with index 7 serializes as msgsIds [m1] and indexes [7].
        // The media paths list is kept as passed and may hold several entries.
        this.mMessagesIds = Collections.singletonList(messageId);
        this.mRoomId = roomId;
        this.mMessageIndexes = Collections.singletonList(messageIndex);
        this.mMessagesMedia = messageMedia;
    }
}
