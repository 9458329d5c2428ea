/*
 * Reads a chat message row into a ChatMsgMetaData that wraps the rebuilt AbsChatMessage together
 * with its dialog id, read and deleted flags and message index. For attachment messages that are
 * not yet sent, it also decides whether they are copy requests.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.chat.entities.FBChatMessage;
import com.talsatra.common.entities.ChatMsgMetaData;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.utils.s3uploader.FileUtils;

public class ChatMessageMetaDataMapper extends BaseMessageMapper<ChatMsgMetaData, ChatMsgMetaData> {

    @Override
    public ChatMsgMetaData createEntity(Cursor cursor) {
        FBChatMessage qbChatMessage = mapCursorToQBChatMessage(cursor);

        boolean isRead = getBooleanColumn(cursor, ChatMessagesTable.COLUMN_IS_READ);
        boolean isDeleted = getBooleanColumn(cursor, ChatMessagesTable.COLUMN_IS_DELETED);
        long lastModified = getLongColumn(cursor, ChatMessagesTable.COLUMN_LAST_MODIFIED);
        long messageIndex = getLongColumn(cursor, ChatMessagesTable.COLUMN_MESSAGE_INDEX);

        AbsChatMessage.MessageSendStatus sendStatus = getEnumColumn(cursor, ChatMessagesTable.
                COLUMN_SEND_STATUS, AbsChatMessage.MessageSendStatus.class);

        AbsChatMessage.MessageType type = getEnumColumn(cursor, ChatMessagesTable.COLUMN_TYPE,
                AbsChatMessage.MessageType.class);

        AbsChatMessage message = mapQbTOAbs(qbChatMessage, type, isRead, lastModified, sendStatus);

        // message is dereferenced here without a null check, so the factory must produce a message
        // for every row read this way, or a NullPointerException is thrown.
        ChatMsgMetaData msg = new ChatMsgMetaData(message, qbChatMessage.getAssociatedRoomId(),
                message.getMessageQBId(), isRead, messageIndex);
        msg.markAsDeleted(isDeleted);

        // The copy flag is resolved only for attachment messages not yet sent successfully; other
        // messages keep whatever copy setting ChatMsgMetaData starts with.
        if(sendStatus != AbsChatMessage.MessageSendStatus.SentSuccessfully
                && message instanceof AttachmentChatMessage) {

            // When is_copy is NULL, the flag is inferred: an attachment whose stored location is a
            // URL counts as a copy request, and any other path does not.
            if(isNullColumn(cursor, ChatMessagesTable.COLUMN_IS_COPY)) {
                msg.setCopyRequest(FileUtils.isUrl(((AttachmentChatMessage) message)
                        .getAttachmentUrl()));
            } else {
                msg.setCopyRequest(getBooleanColumn(cursor, ChatMessagesTable.COLUMN_IS_COPY));
            }

        }

        return msg;
    }

    @Override
    public ContentValues getContentValues(ChatMsgMetaData chatMsgMetaData) {
        return null;
    }

}
