/*
 * Adds two tables for schema 19 that attach procedure details to chat messages. In both tables the
 * message's workbox_id and uuid pair forms the whole primary key, so each message has at most one
 * row in each table. Both tables cascade updates and deletes from workbox_messages, so their rows
 * follow the message they belong to.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_18_19_Impl extends Migration {
  public AppDatabase_AutoMigration_18_19_Impl() {
    super(18, 19);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    // Holds a procedure's name and state, an optional comment, and the ids and uuid that link to
    // the procedure.
    db.execSQL("CREATE TABLE IF NOT EXISTS `procedure_state_message_data` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `procedure_name` TEXT NOT NULL, `procedure_state` TEXT NOT NULL, `comment` TEXT, `procedure_id` INTEGER NOT NULL, `procedure_uuid` TEXT NOT NULL, `knowledge_procedure_id` INTEGER NOT NULL, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
    // Records a single procedure step action: its caption and number, action number, task ids,
    // time, and optional value_info text; step_mandatory and is_forwarded are stored as integers.
    db.execSQL("CREATE TABLE IF NOT EXISTS `message_procedure_info` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `type` TEXT NOT NULL, `subtype` TEXT NOT NULL, `comment` TEXT, `name` TEXT NOT NULL, `step_caption` TEXT NOT NULL, `step_number` INTEGER NOT NULL, `action_number` INTEGER NOT NULL, `task_uuid` TEXT NOT NULL, `task_id` INTEGER NOT NULL, `procedure_name` TEXT NOT NULL, `id` INTEGER NOT NULL, `action_time` INTEGER NOT NULL, `value_info` TEXT, `step_mandatory` INTEGER NOT NULL, `knowledge_procedure_id` INTEGER NOT NULL, `is_forwarded` INTEGER NOT NULL, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
  }
}
