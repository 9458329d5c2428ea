/*
 * Auto-migration spec telling Room that is_creator became is_owner, so workbox_participant keeps
 * those values.
 */
package com.renvevex.lime.data.database.migrations

import androidx.room.RenameColumn
import androidx.room.migration.AutoMigrationSpec

@RenameColumn(
    tableName = "workbox_participant",
    fromColumnName = "is_creator",
    toColumnName = "is_owner"
)
class RenameParticipantCreatorFlagSpec : AutoMigrationSpec
