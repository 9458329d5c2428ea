/*
 * Common read shape for a workbox row joined with its creator, participants, custom field values
 * and guests, so callers can handle the brief and full Room query results through one type.
 */
package com.renvevex.lime.data.database.entities.workbox.query

import com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity
import com.renvevex.lime.data.database.entities.customField.CustomFieldValueDbEntity
import com.renvevex.lime.data.database.entities.workbox.WorkboxDbEntity
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity

interface WorkboxQuery {
    val workboxEntity: WorkboxDbEntity
    val creator: BriefContactDbEntity
    val participants: List<WorkboxParticipantDbEntity>
    val customFieldValues: List<CustomFieldValueDbEntity>
    val guests: List<WorkboxGuestDbEntity>
}
