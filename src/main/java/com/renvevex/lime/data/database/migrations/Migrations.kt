/*
 * Hand-written Room migrations for two schema steps, each a Migration whose version pair comes
 * from the step constants. The first rebuilds workbox_messages with a composite primary key of
 * workbox_id and uuid and copies every row across. The second adds a table for system chat message
 * data and then clears all stored messages.
 */
package com.renvevex.lime.data.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migrations {
    /**
     * Runs from version 14 to 15. SQLite cannot change a primary key in place, so the table is
     * rebuilt.
     */
    val MIGRATION_ADD_WORKBOX_MESSAGE_COLUMN_SYNCED__CHANGED_WORKBOX_MESSAGES_PRIMARY_KEY = object :
        Migration(ADD_WORKBOX_MESSAGE_COLUMN_SYNCED, CHANGED_WORKBOX_MESSAGES_PRIMARY_KEY) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                    CREATE TABLE `new_workbox_messages` (
                        `id` INTEGER NOT NULL, 
                         `content` TEXT NOT NULL, 
                         `workbox_id` INTEGER NOT NULL, 
                         `sender_id` INTEGER NOT NULL, 
                         `sender_name` TEXT NOT NULL, 
                         `type` TEXT NOT NULL, 
                         `status` TEXT NOT NULL, 
                         `sent_time` INTEGER NOT NULL, 
                         `edited_time` INTEGER NOT NULL, 
                         `is_deleted` INTEGER NOT NULL, 
                         `is_edited` INTEGER NOT NULL, 
                         `version` INTEGER NOT NULL, 
                         `uuid` TEXT NOT NULL, 
                         `is_synced` INTEGER NOT NULL DEFAULT true, 
                          PRIMARY KEY(`workbox_id`, `uuid`), 
                          FOREIGN KEY(`workbox_id`) REFERENCES `workbox`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )
                """
            )
            // Copies each row column by column. If two old rows share a workbox_id and uuid, the
            // insert breaks the new key and the migration throws.
            database.execSQL(
                """
                    INSERT INTO new_workbox_messages (id, content, workbox_id, sender_id, sender_name, type, status, sent_time, edited_time, is_deleted, is_edited, version, uuid, is_synced)
                    SELECT id, content, workbox_id, sender_id, sender_name, type, status, sent_time, edited_time, is_deleted, is_edited, version, uuid, is_synced FROM workbox_messages
                """
            )
            // The old table is dropped only after the copy has succeeded, and then the new table
            // takes its name.
            database.execSQL("DROP TABLE workbox_messages")
            database.execSQL("ALTER TABLE new_workbox_messages RENAME TO workbox_messages")

            // Dropping the old table also dropped its index, so the workbox_id index has to be
            // created again on the renamed table.
            database.execSQL(
                """
                    CREATE INDEX index_workbox_messages_workbox_id ON workbox_messages(workbox_id)
                """
            )
        }

    }

    /**
     * Runs from version 21 to 22.
     */
    val ADD_IS_COPIED_COLUMNS__ADD_SYSTEM_CHAT_MESSAGE_DATA =
        object : Migration(ADD_IS_COPIED_COLUMNS, ADD_SYSTEM_CHAT_MESSAGE_DATA) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Each row is keyed by a message's workbox_id and uuid. Through the cascading
                // foreign key, the row is removed or rekeyed along with that message when foreign
                // keys are enforced.
                database.execSQL(
                    """
                    CREATE TABLE `system_chat_message_data` (
                    `message_workbox_id` INTEGER NOT NULL, 
                    `message_uuid` TEXT NOT NULL, 
                    `subject_participant_id` INTEGER NOT NULL, 
                    `subject_participant_name` TEXT, 
                    `action_time` INTEGER NOT NULL, 
                    `duration` INTEGER NOT NULL, 
                    `by_participant_id` INTEGER, 
                    `by_participant_name` TEXT, 
                    PRIMARY KEY(`message_workbox_id`, `message_uuid`), 
                    FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )
                """
                )
                // Empties workbox_messages on every upgrade through this step, so no earlier
                // message survives it.
                database.execSQL("DELETE FROM workbox_messages")
            }
        }
}
