/*
 * Defines the Room row that stores a guest-added message's action and invite type as plain
 * strings, with companion constants naming the table and columns that the annotations refer to.
 */
package com.renvevex.lime.data.database.entities.message.system.guestAdded

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keyed by the message's workbox id plus uuid, so each message holds at most one row here.
 */
@Entity(
    tableName = GuestAddedMessageDataDbEntity.TABLE_NAME,
    primaryKeys = [GuestAddedMessageDataDbEntity.COLUMN_MESSAGE_WORKBOX_ID, GuestAddedMessageDataDbEntity.COLUMN_MESSAGE_UUID]
)
data class GuestAddedMessageDataDbEntity(
    @ColumnInfo(name = COLUMN_MESSAGE_WORKBOX_ID)
    val messageWorkboxId: Int,

    @ColumnInfo(name = COLUMN_MESSAGE_UUID)
    val messageUuid: String,

    @ColumnInfo(name = COLUMN_ACTION)
    val action: String,

    @ColumnInfo(name = COLUMN_INVITE_TYPE)
    val inviteType: String,
) {
    /**
     * The values are compile-time constants so annotations can use them; changing one renames the
     * table or column in the schema Room generates.
     */
    companion object {
        const val TABLE_NAME = "guest_added_message_data"

        const val COLUMN_MESSAGE_WORKBOX_ID = "message_workbox_id"
        const val COLUMN_MESSAGE_UUID = "message_uuid"
        const val COLUMN_ACTION = "action"
        const val COLUMN_INVITE_TYPE = "invite_type"

    }
}
