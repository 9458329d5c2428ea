/*
 * Rebuilds participants for schema 8 with a create, copy, drop and rename sequence. The old
 * creator values move into a new owner column, a has_participated column is added, and the spec
 * callback then runs.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.renvevex.lime.data.database.migrations.RenameParticipantCreatorFlagSpec;

class AppDatabase_AutoMigration_7_8_Impl extends Migration {
  private final AutoMigrationSpec callback = new RenameParticipantCreatorFlagSpec();

  public AppDatabase_AutoMigration_7_8_Impl() {
    super(7, 8);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    // has_participated needs a default because the copy below does not fill it, so every copied
    // row gets false, stored as 0.
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_participants` (`id` INTEGER NOT NULL, `workbox_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `owner` INTEGER NOT NULL, `removed` INTEGER NOT NULL, `has_participated` INTEGER NOT NULL DEFAULT false, PRIMARY KEY(`id`, `workbox_id`))");
    // Columns are matched by position, so the values of creator land in owner.
    db.execSQL("INSERT INTO `_new_participants` (`id`,`workbox_id`,`name`,`owner`,`removed`) SELECT `id`,`workbox_id`,`name`,`creator`,`removed` FROM `participants`");
    db.execSQL("DROP TABLE `participants`");
    db.execSQL("ALTER TABLE `_new_participants` RENAME TO `participants`");
    callback.onPostMigrate(db);
  }
}
