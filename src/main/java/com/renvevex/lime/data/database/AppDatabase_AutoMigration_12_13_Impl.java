/*
 * Creates the custom_field_values table for schema 13. It is keyed by id together with parent_id,
 * so the same id can appear once per parent, and value is always stored as text.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_12_13_Impl extends Migration {
  public AppDatabase_AutoMigration_12_13_Impl() {
    super(12, 13);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `custom_field_values` (`id` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL, `type` TEXT NOT NULL, `parent_type` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`id`, `parent_id`))");
  }
}
