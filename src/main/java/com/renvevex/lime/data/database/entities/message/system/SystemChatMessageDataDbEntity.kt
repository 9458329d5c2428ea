/*
 * Maps one system chat message to a Room table row holding the subject participant, the optional
 * acting participant, an action time and a duration.
 */
package com.renvevex.lime.data.database.entities.message.system

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key makes the same uuid under another workbox id a separate row.
 */
@Entity(tableName = SystemChatMessageDataDbEntity.TABLE_NAME,
        primaryKeys = arrayOf(SystemChatMessageDataDbEntity.COLUMN_MESSAGE_WORKBOX_ID, SystemChatMessageDataDbEntity.COLUMN_MESSAGE_UUID))
data class SystemChatMessageDataDbEntity(
    @ColumnInfo(name = COLUMN_MESSAGE_WORKBOX_ID) val messageWorkboxId: Int,
    @ColumnInfo(name = COLUMN_MESSAGE_UUID) val messageUuid: String,
    @ColumnInfo(name = COLUMN_SUBJECT_PARTICIPANT_ID) val participantId: Int,
    @ColumnInfo(name = COLUMN_SUBJECT_PARTICIPANT_NAME) val participantName: String?,
    @ColumnInfo(name = COLUMN_ACTION_TIME) val actionTime: Int,
    @ColumnInfo(name = COLUMN_DURATION) val duration: Int,
    @ColumnInfo(name = COLUMN_BY_PARTICIPANT_ID) val byParticipantId: Int?,
    @ColumnInfo(name = COLUMN_BY_PARTICIPANT_NAME) val byParticipantName: String?
) {
    companion object {
        const val TABLE_NAME = "system_chat_message_data"
        const val COLUMN_MESSAGE_WORKBOX_ID = "message_workbox_id"
        const val COLUMN_MESSAGE_UUID = "message_uuid"
        /**
         * participantId is stored under this subject_ column, apart from the nullable by_ columns
         * for the acting participant.
         */
        const val COLUMN_SUBJECT_PARTICIPANT_ID = "subject_participant_id"
        const val COLUMN_SUBJECT_PARTICIPANT_NAME = "subject_participant_name"
        const val COLUMN_ACTION_TIME = "action_time"
        const val COLUMN_DURATION = "duration"
        const val COLUMN_BY_PARTICIPANT_ID = "by_participant_id"
        const val COLUMN_BY_PARTICIPANT_NAME = "by_participant_name"
    }
}
