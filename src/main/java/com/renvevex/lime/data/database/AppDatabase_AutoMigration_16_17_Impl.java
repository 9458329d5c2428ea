/*
 * Adds the nullable local_placeholderuri column to media_chat_message_data for schema 17; existing
 * rows get NULL, so readers must handle a missing value.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_16_17_Impl extends Migration {
  public AppDatabase_AutoMigration_16_17_Impl() {
    super(16, 17);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `media_chat_message_data` ADD COLUMN `local_placeholderuri` TEXT DEFAULT NULL");
  }
}
