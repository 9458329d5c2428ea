/*
 * Creates the guests table for schema 26. It is keyed by uuid together with workbox_id, so one
 * guest can appear in several workboxes; the avatar columns are nullable, and the table has no
 * foreign key to workbox.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_25_26_Impl extends Migration {
  public AppDatabase_AutoMigration_25_26_Impl() {
    super(25, 26);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `guests` (`id` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `workbox_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `joined` INTEGER NOT NULL, `unread_count` INTEGER NOT NULL, `avatar_url` TEXT, `avatar_time` INTEGER, `avatar_is_default` INTEGER, PRIMARY KEY(`uuid`, `workbox_id`))");
  }
}
