package com.talsatra.common.communication.knowledgeServerInterface.request.spatial

import com.google.gson.annotations.SerializedName

/**
 * Payload which should be used while complete uploading the Core AR Scene file
 */
class SceneArFileUpdatePayload(@SerializedName("arFile") val arFileUrl: String)
