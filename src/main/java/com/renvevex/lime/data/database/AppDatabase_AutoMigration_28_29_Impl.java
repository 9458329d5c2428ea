/*
 * Adds a nullable last_read_message column to guests for schema 29, matching participants;
 * existing guests start with NULL.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_28_29_Impl extends Migration {
  public AppDatabase_AutoMigration_28_29_Impl() {
    super(28, 29);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `guests` ADD COLUMN `last_read_message` INTEGER DEFAULT NULL");
  }
}
