/*
 * Moves the workbox table from schema 10 to 11 by rebuilding it. A new table is created, rows are
 * copied across, the old table is dropped and the new one renamed, and the spec callback then
 * runs.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.renvevex.lime.data.database.migrations.RemoveWorkboxUpdatedInsertedFlagSpec;

class AppDatabase_AutoMigration_10_11_Impl extends Migration {
  private final AutoMigrationSpec callback = new RemoveWorkboxUpdatedInsertedFlagSpec();

  public AppDatabase_AutoMigration_10_11_Impl() {
    super(10, 11);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    // Only the eight columns named here are copied, so any other column of the old workbox table
    // is lost when that table is dropped.
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_workbox` (`id` INTEGER NOT NULL, `workspace_id` INTEGER NOT NULL, `last_active_at` INTEGER NOT NULL, `reported_at` INTEGER NOT NULL, `creator_id` INTEGER NOT NULL, `unread_message_count` INTEGER NOT NULL, `status` TEXT NOT NULL, `closed_at` INTEGER, PRIMARY KEY(`id`))");
    db.execSQL("INSERT INTO `_new_workbox` (`id`,`workspace_id`,`last_active_at`,`reported_at`,`creator_id`,`unread_message_count`,`status`,`closed_at`) SELECT `id`,`workspace_id`,`last_active_at`,`reported_at`,`creator_id`,`unread_message_count`,`status`,`closed_at` FROM `workbox`");
    db.execSQL("DROP TABLE `workbox`");
    db.execSQL("ALTER TABLE `_new_workbox` RENAME TO `workbox`");
    // This runs after the rename, so the callback sees the table under its final name.
    callback.onPostMigrate(db);
  }
}
