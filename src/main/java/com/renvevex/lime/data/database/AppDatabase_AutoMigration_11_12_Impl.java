/*
 * Adds the workbox_messages table and an index on its workbox_id column for schema 12; no existing
 * table is changed.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_11_12_Impl extends Migration {
  public AppDatabase_AutoMigration_11_12_Impl() {
    super(11, 12);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    // Rows are keyed by the id and uuid pair, and the cascades make deleting or renumbering a
    // workbox delete or renumber its messages too.
    db.execSQL("CREATE TABLE IF NOT EXISTS `workbox_messages` (`id` INTEGER NOT NULL, `content` TEXT NOT NULL, `workbox_id` INTEGER NOT NULL, `sender_id` INTEGER NOT NULL, `sender_name` TEXT NOT NULL, `type` TEXT NOT NULL, `status` TEXT NOT NULL, `sent_time` INTEGER NOT NULL, `edited_time` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL, `is_edited` INTEGER NOT NULL, `version` INTEGER NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`id`, `uuid`), FOREIGN KEY(`workbox_id`) REFERENCES `workbox`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
    // The index lets lookups and cascades by workbox_id avoid scanning the whole table.
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_workbox_messages_workbox_id` ON `workbox_messages` (`workbox_id`)");
  }
}
