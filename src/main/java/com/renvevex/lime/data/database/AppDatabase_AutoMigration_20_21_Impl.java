/*
 * Adds two copy flags to media_chat_message_data for schema 21. Both are NOT NULL with default
 * false, which SQLite stores as 0, so existing media rows read as not copied.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_20_21_Impl extends Migration {
  public AppDatabase_AutoMigration_20_21_Impl() {
    super(20, 21);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `media_chat_message_data` ADD COLUMN `is_url_copied` INTEGER NOT NULL DEFAULT false");
    db.execSQL("ALTER TABLE `media_chat_message_data` ADD COLUMN `is_placeholder_url_copied` INTEGER NOT NULL DEFAULT false");
  }
}
