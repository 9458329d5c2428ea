/*
 * Adds three nullable avatar columns to participants for schema 10. Each ALTER adds one column,
 * and every existing row gets NULL in all three.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_9_10_Impl extends Migration {
  public AppDatabase_AutoMigration_9_10_Impl() {
    super(9, 10);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `participants` ADD COLUMN `avatar_url` TEXT DEFAULT NULL");
    db.execSQL("ALTER TABLE `participants` ADD COLUMN `avatar_time` INTEGER DEFAULT NULL");
    db.execSQL("ALTER TABLE `participants` ADD COLUMN `avatar_is_default` INTEGER DEFAULT NULL");
  }
}
