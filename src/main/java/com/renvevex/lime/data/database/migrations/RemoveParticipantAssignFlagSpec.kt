/*
 * Auto-migration spec that lets Room drop the is_assigned column from workbox_participant.
 */
package com.renvevex.lime.data.database.migrations

import androidx.room.DeleteColumn
import androidx.room.migration.AutoMigrationSpec

@DeleteColumn(
    tableName = "workbox_participant",
    columnName = "is_assigned"
)
class RemoveParticipantAssignFlagSpec : AutoMigrationSpec
