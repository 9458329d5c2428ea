/*
 * Converts a BriefContact to its database row and back, and only the id, name, username, favorite
 * flag and avatar data survive the round trip.
 */
package com.renvevex.lime.workbox.data.mapper

import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.LicenseType
import com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity

object BriefContactMapper {
  fun toDatabaseEntity(
    contact: BriefContact
  ): BriefContactDbEntity = BriefContactDbEntity(
    contact.id as Int, contact.name, contact.username, contact.isFavorite,
    contact.isDefaultAvatar, contact.avatarUrl, contact.avatarTime
  )

  fun fromDatabaseEntity(
    contact: BriefContactDbEntity
  ): BriefContact = BriefContact(
    contact.contactId,
    contact.name,
    contact.username,
    Avatar(contact.avatarIsDefault == true, contact.avatarUrl, contact.avatarTime),
    contact.favorite,
    null,
    null,
    true,
    true,
    LicenseType.EXPERT,
    true
  )
}
