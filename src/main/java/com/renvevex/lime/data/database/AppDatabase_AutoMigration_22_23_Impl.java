/*
 * Adds assignee fields to procedure_state_message_data for schema 23: assignee_id defaults to 0
 * for old rows, and assignee_name is nullable but defaults to empty text.
 */
package com.renvevex.lime.data.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AppDatabase_AutoMigration_22_23_Impl extends Migration {
  public AppDatabase_AutoMigration_22_23_Impl() {
    super(22, 23);
  }

  @Override
  public void migrate(SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `procedure_state_message_data` ADD COLUMN `assignee_id` INTEGER NOT NULL DEFAULT 0");
    db.execSQL("ALTER TABLE `procedure_state_message_data` ADD COLUMN `assignee_name` TEXT DEFAULT ''");
  }
}
