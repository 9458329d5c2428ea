package com.renvevex.lime.data.database.entities.message

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.util.Date

@Entity(
    tableName = WorkboxChatMessageDbEntity.TABLE_NAME,
    primaryKeys = [WorkboxChatMessageDbEntity.COLUMN_WORKBOX_ID, WorkboxChatMessageDbEntity.COLUMN_UUID]
)
data class WorkboxChatMessageDbEntity(
    @ColumnInfo(name = COLUMN_ID) val messageId: Int,
    @ColumnInfo(name = COLUMN_CONTENT) val content: String,
    @ColumnInfo(name = COLUMN_WORKBOX_ID) val workboxId: Int,
    @ColumnInfo(name = COLUMN_SENDER_ID) val senderId: Int,
    @ColumnInfo(name = COLUMN_SENDER_NAME) val senderName: String,  // Denormalised sender name for display
    @ColumnInfo(name = COLUMN_TYPE) val type: String,               // Type of message
    @ColumnInfo(name = COLUMN_STATUS) val status: String,           // Status of the message
    @ColumnInfo(name = COLUMN_SENT_TIME) val sentTime: Date,
    @ColumnInfo(name = COLUMN_EDITED_TIME) val editedTime: Date,
    @ColumnInfo(name = COLUMN_IS_DELETED) val deleted: Boolean,       // Soft deleted
    @ColumnInfo(name = COLUMN_IS_EDITED) val edited: Boolean,         // Indicates whether it has been edited
    @ColumnInfo(name = COLUMN_VERSION) val version: Int,              // Version of the message
    @ColumnInfo(name = COLUMN_UUID) val uuid: String,
    @ColumnInfo(name = COLUMN_IS_SYNCED) val synced: Boolean         // Synced with the server?
) {
    /**
     * The DAO's SQL strings spell these names out rather than using the constants. Renaming one
     * here means editing every query that uses it.
     */
    companion object {
        const val TABLE_NAME = "workbox_messages"

        const val COLUMN_ID = "id"
        const val COLUMN_CONTENT = "content"
        const val COLUMN_WORKBOX_ID = "workbox_id"
        const val COLUMN_SENDER_ID = "sender_id"
        const val COLUMN_SENDER_NAME = "sender_name"    // Denormalised sender name for display
        const val COLUMN_TYPE = "type"                  // Type of message
        const val COLUMN_STATUS = "status"              // Status of the message
        const val COLUMN_SENT_TIME = "sent_time"
        const val COLUMN_EDITED_TIME = "edited_time"
        const val COLUMN_IS_DELETED = "is_deleted"      // Soft deleted
        const val COLUMN_IS_EDITED = "is_edited"        // Indicates whether it has been edited
        const val COLUMN_VERSION = "version"            // Version of the message
        const val COLUMN_UUID = "uuid"
        /**
         * The sync queries filter on this column.
         */
        const val COLUMN_IS_SYNCED = "is_synced"       // Synced with the server?
    }
}
