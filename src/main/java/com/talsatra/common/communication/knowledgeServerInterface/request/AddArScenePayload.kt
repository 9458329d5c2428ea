package com.talsatra.common.communication.knowledgeServerInterface.request

import com.google.gson.annotations.SerializedName

/**
 * Payload used to create new AR Scene on the platform
 */
class AddArScenePayload(parentId: Int, name: String, description: String, sharingMode: String?,
                        editingMode: String?, groupsShared: List<Long>?, organizationsShared: List<Long>?,
                        @SerializedName("mobileIdentifier") val uuid: String) :
    KnowledgeAddEntityPayload(null, parentId, description, name,
        null, 0, sharingMode, editingMode, groupsShared, organizationsShared)
