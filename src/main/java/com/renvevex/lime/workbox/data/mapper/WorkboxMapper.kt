/*
 * Converts a Workbox to a full or brief database row for a workspace, and rebuilds a Workbox from
 * a stored query result by delegating creator, participants, custom-field values and guests to
 * their own mappers.
 */
package com.renvevex.lime.workbox.data.mapper

import com.renvevex.lime.customfields.data.BaseCustomField
import com.renvevex.lime.customfields.data.mapper.CustomFieldValueMapper
import com.renvevex.lime.data.database.entities.workbox.BriefWorkboxDbEntity
import com.renvevex.lime.data.database.entities.workbox.WorkboxDbEntity
import com.renvevex.lime.data.database.entities.workbox.query.WorkboxQuery
import com.renvevex.lime.workbox.Status
import com.renvevex.lime.workbox.Workbox

object WorkboxMapper {
  fun toDatabaseEntity(
    workbox: Workbox,
    workspaceId: Int
  ): WorkboxDbEntity {
    // The creator is stored only by id, cast to Int, and the status by its enum name so valueOf
    // can restore it; the last argument is false here but true in the brief row.
    return WorkboxDbEntity(
      workbox.id, workspaceId, workbox.lastActiveAt, workbox.reportedAt,
      workbox.createdBy.id as Int, workbox.unreadMessageCount, workbox.status.name,
      workbox.closedAt, workbox.proceduresCount, workbox.title, false
    )
  }

  /**
   * Convert [Workbox] to [BriefWorkboxDbEntity] to be stored in the database.
   */
  fun toBriefDatabaseEntity(
    workbox: Workbox,
    workspaceId: Int,
  ): BriefWorkboxDbEntity = BriefWorkboxDbEntity(
    workbox.id, workspaceId, workbox.lastActiveAt, workbox.reportedAt,
    workbox.createdBy.id as Int, workbox.unreadMessageCount, workbox.status.name,
    workbox.closedAt, workbox.title, true
  )

  fun fromDatabaseEntity(
    workboxQuery: WorkboxQuery, customFields: List<BaseCustomField>
  ): Workbox {
    // Token comes back as null and the procedure list as empty, while proceduresCount keeps the
    // stored number, so a restored workbox can report procedures it does not hold. Custom field
    // definitions come from the caller rather than the query. A stored status that names no
    // current constant makes valueOf throw.
    return Workbox(
      workboxQuery.workboxEntity.workboxId,
      null,
      workboxQuery.workboxEntity.lastActiveAt,
      workboxQuery.workboxEntity.reportedAt,
      BriefContactMapper.fromDatabaseEntity(workboxQuery.creator),
      workboxQuery.workboxEntity.unreadMessageCount,
      Status.valueOf(workboxQuery.workboxEntity.status),
      workboxQuery.participants.map { WorkboxParticipantMapper.fromDatabaseEntity(it) },
      workboxQuery.workboxEntity.closedAt,
      workboxQuery.workboxEntity.title,
      customFields,
      workboxQuery.customFieldValues.map { CustomFieldValueMapper.fromDatabaseEntity(it) },
      workboxQuery.workboxEntity.proceduresCount,
      emptyList(),
      workboxQuery.guests.map { WorkboxGuestsMapper.fromDatabaseEntity(it) }
    )
  }
}
