/*
 * Holds the message-mapping steps shared by the chat-message mappers. A cursor row is first
 * reduced to an FBChatMessage carrying only body, message id and dialog id. That object and the
 * remaining column values are then turned into an AbsChatMessage by the MessageFactory singleton.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.database.Cursor;

import com.talsatra.common.chat.entities.FBChatMessage;
import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.quickBlox.MessageFactory;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;

public abstract class BaseMessageMapper<From, To> extends DbEntityMapper<From, To> {

    /**
     * Reads from the row the cursor is currently on, so the caller must have positioned it first;
     * columns other than these three are left for the subclass to read.
     */
    protected FBChatMessage mapCursorToQBChatMessage(Cursor cursor) {
        FBChatMessage chatMessage = new FBChatMessage();

        String body = getStringColumn(cursor, ChatMessagesTable.COLUMN_BODY);
        String id = getStringColumn(cursor, ChatMessagesTable.COLUMN_QB_MESSAGE_ID);
        String dialogId = getStringColumn(cursor, ChatMessagesTable.COLUMN_QB_DIALOG_ID);

        chatMessage.setBody(body);
        chatMessage.setId(id);
        chatMessage.setAssociatedRoomId(dialogId);

        return chatMessage;
    }

    protected AbsChatMessage mapQbTOAbs(FBChatMessage message, AbsChatMessage.MessageType messageType,
                                        boolean isRead, long lastModified,
                                        AbsChatMessage.MessageSendStatus sendStatus) {
        String body = message.getBody();

        AbsChatMessage response = MessageFactory.getInstance()
                .createMessage(message.getId(), messageType, body, lastModified);

        // The factory result may be null; in that case null is returned with no read flag, send
        // status or id applied.
        if (response != null) {
            // Only user messages carry a read state, so the cast is guarded by isUserMessage.
            if (response.isUserMessage() && isRead) {
                ((AbsUserChatMessage) response).markAsRead();
            }

            response.setMessageSendStatus(sendStatus);
            response.setMessageQBId(message.getId());
        }

        return response;
    }

}
