/*
 * Adds an is_synced flag to workbox for schema 25. It is NOT NULL with default true, so every
 * workbox already stored counts as synced.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_24_25_Impl extends Migration {
  public AppDatabase_AutoMigration_24_25_Impl() {
    super(24, 25);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `workbox` ADD COLUMN `is_synced` INTEGER NOT NULL DEFAULT true");
  }
}
