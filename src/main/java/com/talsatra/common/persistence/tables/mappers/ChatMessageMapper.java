/*
 * Converts between chat message rows and message objects. createEntity rebuilds an AbsChatMessage
 * from a row through the base-class steps, and getContentValues flattens a ChatMsgMetaData into a
 * full row. The remaining methods build one-column ContentValues for partial updates of body,
 * dialog id or send status. Rows are written from ChatMsgMetaData but read back as a bare
 * AbsChatMessage, without message index or copy flag.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.chat.entities.FBChatMessage;
import com.talsatra.common.entities.ChatMsgMetaData;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;

public class ChatMessageMapper extends BaseMessageMapper<ChatMsgMetaData, AbsChatMessage> {

    public ChatMessageMapper() {
        super();
    }

    @Override
    public AbsChatMessage createEntity(Cursor cursor) {
        FBChatMessage qbChatMessage = mapCursorToQBChatMessage(cursor);

        boolean isRead = getBooleanColumn(cursor, ChatMessagesTable.COLUMN_IS_READ);
        boolean isDeleted = getBooleanColumn(cursor, ChatMessagesTable.COLUMN_IS_DELETED);
        long lastModified = getLongColumn(cursor, ChatMessagesTable.COLUMN_LAST_MODIFIED);
        AbsChatMessage.MessageType type = getEnumColumn(cursor, ChatMessagesTable.COLUMN_TYPE, AbsChatMessage.MessageType.class);

        AbsChatMessage.MessageSendStatus sendStatus = getEnumColumn(cursor, ChatMessagesTable.COLUMN_SEND_STATUS, AbsChatMessage.MessageSendStatus.class);
        // A null result from the base mapping is returned as is, and the deleted flag is then
        // never applied.
        AbsChatMessage message = mapQbTOAbs(qbChatMessage, type, isRead, lastModified, sendStatus);
        if (message != null) {
            message.markAsDeleted(isDeleted);
        }

        return message;
    }

    @Override
    public ContentValues getContentValues(ChatMsgMetaData item) {
        ContentValues insertValues = new ContentValues();

        putString(insertValues, ChatMessagesTable.COLUMN_QB_MESSAGE_ID, item.getQbMessageId());
        putString(insertValues, ChatMessagesTable.COLUMN_QB_DIALOG_ID, item.getQbDialogId());
        // The body column receives the whole AbsChatMessage through putObject, not only its text.
        // On reading, that stored value is handed to the message factory as the body.
        putObject(insertValues, ChatMessagesTable.COLUMN_BODY, item.getAbsChatMessage());
        // item.getAbsChatMessage() must be non-null, because this dereference throws
        // NullPointerException otherwise.
        putEnum(insertValues, ChatMessagesTable.COLUMN_TYPE, item.getAbsChatMessage().getMessageType());
        putEnum(insertValues, ChatMessagesTable.COLUMN_SEND_STATUS, item.getAbsChatMessage().getMessageSendStatus());
        putBoolean(insertValues, ChatMessagesTable.COLUMN_IS_READ, item.isRead());
        // The stored time is the moment the values are built, not a value taken from the item, so
        // every write through this method refreshes last_modified.
        putLong(insertValues, ChatMessagesTable.COLUMN_LAST_MODIFIED, System.currentTimeMillis());
        putBoolean(insertValues, ChatMessagesTable.COLUMN_IS_DELETED, item.isDeleted());
        putLong(insertValues, ChatMessagesTable.COLUMN_MESSAGE_INDEX, item.getMessageIndex());
        putBoolean(insertValues, ChatMessagesTable.COLUMN_IS_COPY, item.isCopyRequest());

        return insertValues;
    }

    /**
     * Holds only the body key, so an update with these values leaves every other column of the
     * matched rows untouched.
     */
    public ContentValues getMessageBodyContentValues(AbsChatMessage message) {
        ContentValues updateValues = new ContentValues();
        putObject(updateValues, ChatMessagesTable.COLUMN_BODY, message);

        return updateValues;
    }

    public ContentValues getMessageDialogIdContentValues(String qbDialogId) {
        ContentValues updateValues = new ContentValues();
        putString(updateValues, ChatMessagesTable.COLUMN_QB_DIALOG_ID, qbDialogId);
        return updateValues;
    }

    public ContentValues getSendStatusContentValues(AbsChatMessage.MessageSendStatus sendStatus) {
        ContentValues newValues = new ContentValues();

        putEnum(newValues, ChatMessagesTable.COLUMN_SEND_STATUS, sendStatus);
        return newValues;
    }

}
