/*
 * Adds a nullable closed_at column to workbox for schema 9; existing workboxes get NULL.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_8_9_Impl extends Migration {
  public AppDatabase_AutoMigration_8_9_Impl() {
    super(8, 9);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `workbox` ADD COLUMN `closed_at` INTEGER DEFAULT NULL");
  }
}
