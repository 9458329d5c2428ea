/*
 * Holds a scene's sharing mode, edit mode and the groups and organizations it is shared with, and
 * can reduce those lists to their ids. Equality compares both modes by value and passes the two
 * lists to JavaUtils.equalLists, while hashCode folds the same four fields together with the usual
 * 31 multiplier.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.SharedOrganizationOrGroupIdsAndNamesDB
import com.talsatra.common.utils.JavaUtils
import java.io.Serializable

data class SharingOptions(val sharingMode: String,
                          val editMode: String,
                          val groups: List<SharedOrganizationOrGroupIdsAndNamesDB>?,
                          val organizations: List<SharedOrganizationOrGroupIdsAndNamesDB>?): Serializable {
    /**
     * A null groups list gives null here, not an empty list, and getOrganizationsIds behaves the
     * same way for organizations.
     */
    fun getGroupsIds(): List<Long>? = groups?.map { group -> group.id }

    fun getOrganizationsIds(): List<Long>? = organizations?.map { organization -> organization.id }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is SharingOptions)
            return false

        if (sharingMode != other.sharingMode)
            return false

        if (editMode != other.editMode)
            return false

        if (!JavaUtils.equalLists(groups, other.groups))
            return false

        if (!JavaUtils.equalLists(organizations, other.organizations))
            return false

        return true
    }

    override fun hashCode(): Int {
        var result = sharingMode.hashCode()
        result = 31 * result + editMode.hashCode()
        result = 31 * result + (groups?.hashCode() ?: 0)
        result = 31 * result + (organizations?.hashCode() ?: 0)
        return result
    }
}
