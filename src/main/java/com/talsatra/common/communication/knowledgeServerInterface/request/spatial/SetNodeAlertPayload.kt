package com.talsatra.common.communication.knowledgeServerInterface.request.spatial

import com.google.gson.annotations.SerializedName

/**
 * Payload which could be used to mark AR Scene Node as 'alerted'
 */
class SetNodeAlertPayload(@SerializedName("alert") val alert: Boolean)
