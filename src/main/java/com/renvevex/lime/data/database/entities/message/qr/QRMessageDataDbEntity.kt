package com.renvevex.lime.data.database.entities.message.qr

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = QRMessageDataDbEntity.TABLE_NAME,
    primaryKeys = arrayOf(QRMessageDataDbEntity.COLUMN_MESSAGE_WORKBOX_ID, QRMessageDataDbEntity.COLUMN_MESSAGE_UUID)
)
/**
 * The key is message_workbox_id plus message_uuid, so the same uuid under another workbox id adds
 * a row of its own.
 */
data class QRMessageDataDbEntity(
    @ColumnInfo(name = COLUMN_MESSAGE_WORKBOX_ID) val messageWorkboxId: Int,
    @ColumnInfo(name = COLUMN_MESSAGE_UUID) val messageUuid: String,
    val title:String?
) {
    companion object {
        const val TABLE_NAME = "qr_message_data"
        const val COLUMN_MESSAGE_WORKBOX_ID = "message_workbox_id"
        const val COLUMN_MESSAGE_UUID = "message_uuid"
        const val COLUMN_TITLE = "title"
    }
}
