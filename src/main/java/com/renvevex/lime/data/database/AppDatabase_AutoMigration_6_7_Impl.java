/*
 * Rebuilds participants for schema 7 by creating a new table, copying the five kept columns,
 * dropping the old table and renaming the new one. The spec callback then runs on the renamed
 * table.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.renvevex.lime.data.database.migrations.RemoveParticipantAssignFlagSpec;

class AppDatabase_AutoMigration_6_7_Impl extends Migration {
  private final AutoMigrationSpec callback = new RemoveParticipantAssignFlagSpec();

  public AppDatabase_AutoMigration_6_7_Impl() {
    super(6, 7);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    // Any column of the old participants table not named here is lost; the key stays the id and
    // workbox_id pair.
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_participants` (`id` INTEGER NOT NULL, `workbox_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `creator` INTEGER NOT NULL, `removed` INTEGER NOT NULL, PRIMARY KEY(`id`, `workbox_id`))");
    db.execSQL("INSERT INTO `_new_participants` (`id`,`workbox_id`,`name`,`creator`,`removed`) SELECT `id`,`workbox_id`,`name`,`creator`,`removed` FROM `participants`");
    db.execSQL("DROP TABLE `participants`");
    db.execSQL("ALTER TABLE `_new_participants` RENAME TO `participants`");
    callback.onPostMigrate(db);
  }
}
