/*
 * Converts contacts both ways between the client BriefContact model and the BriefContactDbEntity
 * row. The row keeps only the id, name, username, favorite and avatar fields, so
 * fromDatabaseEntity refills the rest with fixed values.
 */
package com.renvevex.lime.workboxmessages.data.mapper

import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.LicenseType
import com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity

object BriefContactMapper {
    fun toDatabaseEntity(contact: BriefContact): BriefContactDbEntity {
        // The unchecked cast throws if contact.id is not a non-null Int.
        return BriefContactDbEntity(
            contact.id as Int,
            contact.name,
            contact.username,
            contact.isFavorite,
            contact.isDefaultAvatar,
            contact.avatarUrl,
            contact.avatarTime
        )
    }

    /**
     * A null row gives null. avatarIsDefault counts as true only when it is exactly true, so a
     * stored null becomes false.
     */
    fun fromDatabaseEntity(contact: BriefContactDbEntity?): BriefContact? {
        contact ?: return null
        // Fields the row does not store get constants: two nulls, three true flags and
        // LicenseType.EXPERT.
        return BriefContact(
            contact.contactId, contact.name, contact.username,
            Avatar(contact.avatarIsDefault == true, contact.avatarUrl, contact.avatarTime),
            contact.favorite, null, null, true,
            true, LicenseType.EXPERT, true
        )
    }
}
