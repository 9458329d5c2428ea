/*
 * Creates media_chat_message_data for schema 16. Its key is the message's workbox_id and uuid
 * pair, so each message has at most one media row, and that row is updated or deleted along with
 * the message through the cascades.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_15_16_Impl extends Migration {
  public AppDatabase_AutoMigration_15_16_Impl() {
    super(15, 16);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `media_chat_message_data` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `url` TEXT NOT NULL, `description` TEXT, `filename` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `placeholder_url` TEXT, `local_uri` TEXT, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
  }
}
