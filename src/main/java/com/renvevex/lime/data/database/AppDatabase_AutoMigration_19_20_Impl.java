/*
 * Creates qr_message_data for schema 20, holding an optional title per message. Like the other
 * message data tables, it is keyed by the message's workbox_id and uuid and cascades from
 * workbox_messages.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_19_20_Impl extends Migration {
  public AppDatabase_AutoMigration_19_20_Impl() {
    super(19, 20);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `qr_message_data` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `title` TEXT, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
  }
}
