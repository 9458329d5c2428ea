/*
 * Room row for one participant of one workbox in the participants table, keyed by participant id
 * and workbox id together. Unlike a guest it has no uuid, and it adds owner, removed and
 * hasParticipated flags. The companion names feed the annotations, while WorkboxParticipantDao
 * repeats them as literal SQL. A rename must therefore be made in both places, or Room's
 * compile-time query check fails.
 */
package com.renvevex.lime.data.database.entities.workbox.participant

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_AVATAR_IS_DEFAULT
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_AVATAR_TIME
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_AVATAR_URL
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_HAS_PARTICIPATED
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_ID
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_LAST_READ_MESSAGE
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_NAME
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_OWNER
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_REMOVED
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity.Companion.COLUMN_WORKBOX_ID
import java.util.Date

/**
 * With (id, workbox_id) as key, one participant id can hold a separate row, read marker and flags
 * in each workbox.
 */
@Entity(
    tableName = WorkboxParticipantDbEntity.TABLE_NAME,
    primaryKeys = [
        COLUMN_ID,
        COLUMN_WORKBOX_ID,
    ],
)
/**
 * removed is a stored flag rather than a deletion, so a row with removed set to true still comes
 * back from getWorkboxParticipants.
 */
data class WorkboxParticipantDbEntity(
    @ColumnInfo(name = COLUMN_ID)
    val id: Int,
    @ColumnInfo(name = COLUMN_WORKBOX_ID)
    val workboxId: Int,
    @ColumnInfo(name = COLUMN_NAME)
    val name: String,
    @ColumnInfo(name = COLUMN_OWNER)
    val owner: Boolean,
    @ColumnInfo(name = COLUMN_REMOVED)
    val removed: Boolean,
    @ColumnInfo(name = COLUMN_HAS_PARTICIPATED)
    val hasParticipated: Boolean,
    @ColumnInfo(name = COLUMN_AVATAR_URL)
    val avatarUrl: String?,
    @ColumnInfo(name = COLUMN_AVATAR_TIME)
    val avatarTime: Date?,
    @ColumnInfo(name = COLUMN_AVATAR_IS_DEFAULT)
    val avatarIsDefault: Boolean?,
    @ColumnInfo(name = COLUMN_LAST_READ_MESSAGE)
    val lastReadMessage: Int?,
) {
    companion object {
        const val TABLE_NAME = "participants"
        const val COLUMN_ID = "id"
        const val COLUMN_WORKBOX_ID = "workbox_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_OWNER = "owner"
        const val COLUMN_REMOVED = "removed"
        const val COLUMN_HAS_PARTICIPATED = "has_participated"
        const val COLUMN_AVATAR_URL = "avatar_url"
        /**
         * A Date column, which Room stores only through a type converter registered on the
         * database.
         */
        const val COLUMN_AVATAR_TIME = "avatar_time"
        const val COLUMN_AVATAR_IS_DEFAULT = "avatar_is_default"
        /**
         * Nullable; it is set by inserts or by updateLastReadMessageId, which leaves it unchanged
         * when no row matches.
         */
        const val COLUMN_LAST_READ_MESSAGE = "last_read_message"
    }
}
