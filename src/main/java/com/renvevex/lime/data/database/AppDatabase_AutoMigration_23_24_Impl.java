/*
 * Adds a nullable title column to workbox for schema 24; existing workboxes get empty text rather
 * than NULL.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_23_24_Impl extends Migration {
  public AppDatabase_AutoMigration_23_24_Impl() {
    super(23, 24);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `workbox` ADD COLUMN `title` TEXT DEFAULT ''");
  }
}
