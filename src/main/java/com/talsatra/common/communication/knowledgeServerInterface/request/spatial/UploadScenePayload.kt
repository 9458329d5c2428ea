/*
 * Builds the Gson request body for uploading a whole AR scene from its stored entity, copying each
 * field under the server's name. Each node is embedded as an UploadNodeEntity whose parent is this
 * scene's itemId. Shared groups and organizations are reduced to their ids. A missing scene mobile
 * identifier makes construction throw.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request.spatial

import com.talsatra.common.communication.knowledgeServerInterface.entity.QRCodeEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB
import com.google.gson.annotations.SerializedName

class UploadScenePayload(scene: KnowledgeAssetArSceneEntityDB<*>) {
    @SerializedName("androidArFile")
    val coreSceneUrl = scene.coreSceneUrl
    /**
     * Nodes are sorted with the node OrderComparator before mapping, so they are sent in that
     * order; a null or empty node list yields an empty list.
     */
    @SerializedName("nodes")
    val nodes = scene.nodes?.takeIf { it.isNotEmpty() }
        ?.sortedWith(KnowledgeAssetSceneNodeEntityDB.Companion.OrderComparator())?.map {
            UploadNodeEntity(it, scene.itemId)
    } ?: listOf()
    @SerializedName("qrCode")
    val qrCode: QRCodeEntity? = scene.qrCode
    @SerializedName("imageUrl")
    val imageUrl = scene.imageUrl
    @SerializedName("nodesCount")
    val nodesCount = scene.nodeCount
    @SerializedName("mobileIdentifier")
    val mobileIdentifier = scene.mobileIdentifier!!
    @SerializedName("migrationNeeded")
    val migrationNeeded = scene.migrationNeeded
    @SerializedName("iosArFile")
    val url = scene.uri
    @SerializedName("parentId")
    val parentId: Int = scene.parentId
    @SerializedName("name")
    val name = scene.name ?: ""
    @SerializedName("description")
    val mDescription = scene.description
    @SerializedName("sharingMode")
    private val mSharingMode = scene.sharingMode
    @SerializedName("editingMode")
    private val mEditingMode = scene.editingMode
    /**
     * Null share lists are sent as empty id lists, not null.
     */
    @SerializedName("groupsShared")
    private val mGroupsShared = scene.groupsShared?.map { it.id } ?: listOf()
    @SerializedName("organizationsShared")
    private val mOrganizationsShared = scene.organizationsShared?.map { it.id } ?: listOf()
}
