/*
 * Describes the Room table that holds media details for one workbox chat message: a remote url and
 * an optional placeholder url, optional local URIs, the filename, MIME type and description, and
 * two flags recording whether each url was copied. The companion constants give the table and
 * column names. The entity annotations and the DAO's UPDATE queries both build on these names, so
 * the two stay in step.
 */
package com.renvevex.lime.data.database.entities.message.media

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDbEntity

/**
 * One media row per workbox message, keyed by the parent's (workbox id, uuid). Deleting the parent
 * message deletes this row.
 */
@Entity(
    tableName = MediaChatMessageDataDbEntity.TABLE_NAME,
    primaryKeys = [MediaChatMessageDataDbEntity.COLUMN_MESSAGE_WORKBOX_ID, MediaChatMessageDataDbEntity.COLUMN_MESSAGE_UUID],
    foreignKeys = [
        ForeignKey(
            entity = WorkboxChatMessageDbEntity::class,
            parentColumns = [WorkboxChatMessageDbEntity.COLUMN_WORKBOX_ID, WorkboxChatMessageDbEntity.COLUMN_UUID],
            childColumns = [MediaChatMessageDataDbEntity.COLUMN_MESSAGE_WORKBOX_ID, MediaChatMessageDataDbEntity.COLUMN_MESSAGE_UUID],
            onUpdate = ForeignKey.CASCADE,
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * The key columns also serve as the foreign key. If the parent message's workbox id or uuid
 * changes, onUpdate CASCADE rewrites them here, so the row stays attached.
 */
data class MediaChatMessageDataDbEntity(
    @ColumnInfo(name = COLUMN_MESSAGE_WORKBOX_ID)
    val messageWorkboxId: Int,

    @ColumnInfo(name = COLUMN_MESSAGE_UUID)
    val messageUuid: String,

    @ColumnInfo(name = COLUMN_URL)
    val url: String,

    @ColumnInfo(name = COLUMN_DESCRIPTION)
    val description: String?,

    @ColumnInfo(name = COLUMN_FILENAME)
    val filename: String,

    @ColumnInfo(name = COLUMN_MIME_TYPE)
    val mimeType: String,

    @ColumnInfo(name = COLUMN_PLACEHOLDER_URL)
    val placeholderUrl: String?,

    @ColumnInfo(name =COLUMN_LOCAL_URI)
    val localUri: String?,

    @ColumnInfo(name = COLUMN_LOCAL_PLACEHOLDER_URI)
    val localPlaceholderUri: String?,

    @ColumnInfo(name = COLUMN_IS_URL_COPIED, defaultValue = "0")
    val isUrlCopied: Boolean,

    @ColumnInfo(name = COLUMN_IS_PLACEHOLDER_URL_COPIED, defaultValue = "0")
    val isPlaceholderUrlCopied: Boolean
) {
    // These strings are the real SQLite names, so changing one renames the column in the schema
    // and in every DAO query built from it.
    companion object {
        const val TABLE_NAME = "media_chat_message_data"
        const val COLUMN_MESSAGE_WORKBOX_ID = "message_workbox_id"
        const val COLUMN_MESSAGE_UUID = "message_uuid"
        const val COLUMN_URL = "url"
        const val COLUMN_DESCRIPTION = "description"
        const val COLUMN_FILENAME = "filename"
        const val COLUMN_MIME_TYPE = "mime_type"
        const val COLUMN_PLACEHOLDER_URL = "placeholder_url"
        const val COLUMN_LOCAL_URI = "local_uri"
        const val COLUMN_LOCAL_PLACEHOLDER_URI = "local_placeholderuri"
        /**
         * The schema default is 0 (false). updateUrlCopied matches rows by message uuid alone, so
         * it changes every row with that uuid, whatever its workbox id.
         */
        const val COLUMN_IS_URL_COPIED = "is_url_copied"
        const val COLUMN_IS_PLACEHOLDER_URL_COPIED = "is_placeholder_url_copied"
    }
}
