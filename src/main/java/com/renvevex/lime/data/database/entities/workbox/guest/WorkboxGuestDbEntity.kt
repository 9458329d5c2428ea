/*
 * Room row for one guest of one workbox, stored in the guests table under a composite key of guest
 * id and workbox id. The companion constants supply the table and column names to the annotations.
 * WorkboxGuestDao repeats the same names as literal SQL, so renaming a constant without editing
 * those queries makes Room's compile-time query check fail.
 */
package com.renvevex.lime.data.database.entities.workbox.guest

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_AVATAR_IS_DEFAULT
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_AVATAR_TIME
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_AVATAR_URL
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_ID
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_JOINED
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_LAST_READ_MESSAGE
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_NAME
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_UNREAD_COUNT
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_UUID
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity.Companion.COLUMN_WORKBOX_ID
import java.util.Date

/**
 * Because the key is (id, workbox_id), the same guest id may appear once per workbox; inserting id
 * 7 for workboxes 1 and 2 gives two rows.
 */
@Entity(
    tableName = WorkboxGuestDbEntity.TABLE_NAME,
    primaryKeys = [
        COLUMN_ID,
        COLUMN_WORKBOX_ID,
    ],
)
/**
 * The avatar fields and lastReadMessage are nullable; lastReadMessage stays null until an insert
 * supplies it or updateLastReadMessageId writes one.
 */
data class WorkboxGuestDbEntity(
    @ColumnInfo(name = COLUMN_ID)
    val id: Int,
    @ColumnInfo(name = COLUMN_UUID)
    val uuid: String,
    @ColumnInfo(name = COLUMN_WORKBOX_ID)
    val workboxId: Int,
    @ColumnInfo(name = COLUMN_NAME)
    val name: String,
    @ColumnInfo(name = COLUMN_JOINED)
    val joined: Boolean,
    @ColumnInfo(name = COLUMN_UNREAD_COUNT)
    val unreadCount: Int,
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
        const val TABLE_NAME = "guests"
        const val COLUMN_ID = "id"
        const val COLUMN_WORKBOX_ID = "workbox_id"
        const val COLUMN_UUID = "uuid"
        const val COLUMN_NAME = "name"
        const val COLUMN_JOINED = "joined"
        const val COLUMN_UNREAD_COUNT = "unread_count"
        const val COLUMN_AVATAR_URL = "avatar_url"
        /**
         * avatar_time holds a Date, which Room stores only through a type converter registered on
         * the database.
         */
        const val COLUMN_AVATAR_TIME = "avatar_time"
        const val COLUMN_AVATAR_IS_DEFAULT = "avatar_is_default"
        const val COLUMN_LAST_READ_MESSAGE = "last_read_message"
    }
}
