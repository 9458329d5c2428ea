package com.renvevex.lime.fragments.workbox.chat.model

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.renvevex.lime.workbox.Workbox

/**
 * Asks the chat screen to pick who the [procedures] forwarded to [workbox] are assigned to.
 */
data class SelectProcedureAssigneeEvent(
    val workbox: Workbox,
    val procedures: List<KnowledgeProcedureEntityDB>
)
