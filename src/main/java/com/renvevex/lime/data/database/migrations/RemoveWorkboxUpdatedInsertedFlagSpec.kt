/*
 * Auto-migration spec that lets Room drop updated_flag and inserted_flag from both workbox and
 * workbox_participant, while the data in the remaining columns is kept.
 */
package com.renvevex.lime.data.database.migrations

import androidx.room.DeleteColumn
import androidx.room.migration.AutoMigrationSpec

@DeleteColumn(tableName = "workbox", columnName = "updated_flag")
@DeleteColumn(tableName = "workbox", columnName = "inserted_flag")
@DeleteColumn(tableName = "workbox_participant", columnName = "updated_flag")
@DeleteColumn(tableName = "workbox_participant", columnName = "inserted_flag")
class RemoveWorkboxUpdatedInsertedFlagSpec : AutoMigrationSpec
