/*
 * Adds an is_synced flag to workbox_messages for schema 14; SQLite stores the default true as 1,
 * so every existing message counts as synced.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_13_14_Impl extends Migration {
  public AppDatabase_AutoMigration_13_14_Impl() {
    super(13, 14);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `workbox_messages` ADD COLUMN `is_synced` INTEGER NOT NULL DEFAULT true");
  }
}
