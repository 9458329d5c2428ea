/*
 * Maps a workbox participant to its database row, flattening the avatar into URL, timestamp and
 * default-flag columns, and rebuilds the participant from that row.
 */
package com.renvevex.lime.workbox.data.mapper

import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity
import com.renvevex.lime.workbox.Participant

object WorkboxParticipantMapper {
  fun toDatabaseEntity(
    participant: Participant, workboxId: Int
  ): WorkboxParticipantDbEntity = WorkboxParticipantDbEntity(
    participant.id, workboxId, participant.name, participant.owner,
    participant.removed, participant.hasParticipated, participant.avatar.url,
    participant.avatar.timestamp, participant.avatar.isDefault, participant.lastReadMessage
  )

  /**
   * A null default-avatar flag becomes false and a null last-read message becomes 0, so a row
   * without these values restores a participant as having read nothing.
   */
  fun fromDatabaseEntity(
    participant: WorkboxParticipantDbEntity
  ): Participant = Participant(
    participant.id, participant.name, participant.owner, participant.removed,
    participant.hasParticipated,
    Avatar(participant.avatarIsDefault == true, participant.avatarUrl, participant.avatarTime),
    participant.lastReadMessage ?: 0
  )
}
