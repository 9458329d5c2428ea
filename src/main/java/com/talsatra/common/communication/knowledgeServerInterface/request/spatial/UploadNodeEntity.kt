/*
 * Flattens one scene node into the Gson fields sent with a scene upload. It gives every node the
 * fixed SPATIAL_NODE type and the owning scene's id as its parent. Construction throws a
 * NullPointerException if the node has no mobile identifier, uri or color.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request.spatial

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB
import com.google.gson.annotations.SerializedName

/**
 * Payload used while uploading single [KnowledgeAssetSceneNodeEntityDB] as part of an [UploadScenePayload]
 */
class UploadNodeEntity(node: KnowledgeAssetSceneNodeEntityDB, sceneId: Int) {
    @SerializedName("type")
    val type = "SPATIAL_NODE"
    @SerializedName("name")
    val name = node.name
    @SerializedName("description")
    val description = node.description ?: ""
    @SerializedName("mobileIdentifier")
    val mobileIdentifier = node.mobileIdentifier!!
    /**
     * An itemId of zero or below is sent as a null id: itemId 0 gives null, while 12 stays 12.
     */
    @SerializedName("id")
    val id = if (node.itemId > 0) node.itemId else null
    @SerializedName("imageUrl")
    val imageUrl = node.uri!!
    @SerializedName("parentId")
    val parentId = sceneId
    @SerializedName("color")
    val color = node.color!!
    @SerializedName("alert")
    val alert = node.alert
    @SerializedName("commentsId")
    val commentsId = node.commentsId
    @SerializedName("tags")
    val tags: List<Int> = node.tagIds ?: listOf()
}
