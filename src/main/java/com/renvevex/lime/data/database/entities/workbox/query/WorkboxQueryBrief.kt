/*
 * Room result shape that embeds the workbox row and its creator, and loads the participants and
 * guests whose workbox_id equals the workbox id. It exposes them through the WorkboxQuery getters
 * and reports no custom field values.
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
 * Room adds the "c" prefix to each column name of the embedded contact, so the query must return
 * the creator's columns under those prefixed names.
 */
data class WorkboxQueryBrief (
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
        entity = WorkboxGuestDbEntity::class,
        parentColumn = "id",
        entityColumn = "workbox_id",
    )
    val guestsList : List<WorkboxGuestDbEntity>
): WorkboxQuery {
    override val workboxEntity: WorkboxDbEntity
        get() = workbox

    override val creator: BriefContactDbEntity
        get() = createdBy

    override val participants: List<WorkboxParticipantDbEntity>
        get() = participantsList

    /**
     * This shape loads no custom field values, so this is always empty; callers that need them
     * must use the full shape.
     */
    override val customFieldValues: List<CustomFieldValueDbEntity>
        get() = emptyList()

    override val guests: List<WorkboxGuestDbEntity>
        get() = guestsList
}
