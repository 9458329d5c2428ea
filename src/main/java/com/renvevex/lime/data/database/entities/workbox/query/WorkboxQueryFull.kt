/*
 * Room result shape for a workbox that loads everything the brief shape loads plus the workbox's
 * custom field values, and hands them all out through the WorkboxQuery getters. Room fills the
 * embedded properties from the columns of the query row. It fills each list with a related query
 * that matches the workbox id against workbox_id for participants and guests, and against
 * parent_id for custom field values.
 */
package com.renvevex.lime.data.database.entities.workbox.query

import androidx.room.Embedded
import androidx.room.Relation
import com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity
import com.renvevex.lime.data.database.entities.customField.CustomFieldValueDbEntity
import com.renvevex.lime.data.database.entities.workbox.WorkboxDbEntity
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity

/**
 * Brief shape plus custom field values: the values whose parent_id is the workbox id.
 */
data class WorkboxQueryFull(
    @Embedded
    val workbox: WorkboxDbEntity,
    @Embedded(prefix = "c")
    val createdBy: BriefContactDbEntity,
    @Relation(
        entity = WorkboxParticipantDbEntity::class,
        parentColumn = "id",
        entityColumn = "workbox_id",
    )
    val participantsList: List<WorkboxParticipantDbEntity>,

    @Relation(
        entity = CustomFieldValueDbEntity::class,
        parentColumn = "id",
        entityColumn = "parent_id",
    )
    val customFieldValuesList: List<CustomFieldValueDbEntity>,

    @Relation(
        entity = WorkboxGuestDbEntity::class,
        parentColumn = "id",
        entityColumn = "workbox_id",
    )
    val guestsList : List<WorkboxGuestDbEntity>
): WorkboxQuery {
    override val workboxEntity: WorkboxDbEntity
        get() = workbox

    /**
     * Read from the "c"-prefixed columns of the query result, the same way as in the brief shape.
     */
    override val creator: BriefContactDbEntity
        get() = createdBy

    override val participants: List<WorkboxParticipantDbEntity>
        get() = participantsList

    /**
     * Filled through the parent_id relation, unlike the brief shape, which always returns an empty
     * list.
     */
    override val customFieldValues: List<CustomFieldValueDbEntity>
        get() = customFieldValuesList

    /**
     * Empty when no guest row carries this workbox id.
     */
    override val guests: List<WorkboxGuestDbEntity>
        get() = guestsList
}
