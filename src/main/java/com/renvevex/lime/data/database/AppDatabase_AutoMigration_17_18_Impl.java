/*
 * Adds procedures_count to workbox for schema 18; SQLite needs a default when adding a NOT NULL
 * column, so existing workboxes start at 0.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_17_18_Impl extends Migration {
  public AppDatabase_AutoMigration_17_18_Impl() {
    super(17, 18);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `workbox` ADD COLUMN `procedures_count` INTEGER NOT NULL DEFAULT 0");
  }
}
