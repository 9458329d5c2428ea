/*
 * Adds a nullable last_read_message column to participants for schema 28; existing participants
 * get NULL until a value is written.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_27_28_Impl extends Migration {
  public AppDatabase_AutoMigration_27_28_Impl() {
    super(27, 28);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `participants` ADD COLUMN `last_read_message` INTEGER DEFAULT NULL");
  }
}
