/*
 * Room entity for the brief_contact table, one row per contact keyed by its id; the companion
 * constants give the table and column names so queries and embeddings can refer to them without
 * repeating string literals.
 */
package com.renvevex.lime.data.database.entities.briefContact

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = BriefContactDbEntity.TABLE_NAME)
data class BriefContactDbEntity(
    @PrimaryKey @ColumnInfo(name = COLUMN_ID) val contactId: Int,
    @ColumnInfo(name = COLUMN_NAME) val name: String,
    @ColumnInfo(name = COLUMN_USERNAME) val username: String,
    @ColumnInfo(name = COLUMN_FAVORITE) val favorite: Boolean,
    @ColumnInfo(name = COLUMN_AVATAR_IS_DEFAULT) val avatarIsDefault: Boolean?,
    @ColumnInfo(name = COLUMN_AVATAR_URL) val avatarUrl: String?,
    @ColumnInfo(name = COLUMN_AVATAR_TIME) val avatarTime: Date?,
) {
    companion object {
        const val TABLE_NAME: String = "brief_contact"
        /** Prefix of a contact's columns where it is embedded in another row. */
        const val PREFIX: String = "c"
        /**
         * Primary key column; a second insert with the same id replaces the row under
         * BriefContactDao's REPLACE strategy.
         */
        const val COLUMN_ID: String = "id"
        const val COLUMN_NAME : String = "name"
        const val COLUMN_USERNAME : String = "username"
        const val COLUMN_FAVORITE : String = "favorite"
        const val COLUMN_AVATAR_IS_DEFAULT: String = "avatar_is_default"
        const val COLUMN_AVATAR_URL : String = "avatar_url"
        /**
         * Holds avatarTime as epoch milliseconds via Converters, and a null Date stays NULL.
         */
        const val COLUMN_AVATAR_TIME : String = "avatar_time"
    }
}
