/*
 * Maps a workbox guest to its database row, which also records the owning workbox id, and rebuilds
 * the guest from that row.
 */
package com.renvevex.lime.workbox.data.mapper

import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity
import com.renvevex.lime.workbox.Guest

object WorkboxGuestsMapper {
  fun toDatabaseEntity(
    guest: Guest, workboxId: Int
  ): WorkboxGuestDbEntity = WorkboxGuestDbEntity(
    guest.id,
    guest.uuid,
    workboxId,
    guest.name,
    guest.joined,
    guest.unreadCount,
    guest.avatar.url, guest.avatar.timestamp, guest.avatar.isDefault,
    guest.lastReadMessage
  )

  /**
   * A null default-avatar flag becomes false and a null last-read message id becomes 0.
   */
  fun fromDatabaseEntity(
    guest: WorkboxGuestDbEntity
  ): Guest = Guest(
    guest.id,
    guest.uuid,
    guest.name,
    guest.joined,
    guest.unreadCount,
    Avatar(guest.avatarIsDefault == true, guest.avatarUrl, guest.avatarTime),
    guest.lastReadMessage ?: 0
  )
}
