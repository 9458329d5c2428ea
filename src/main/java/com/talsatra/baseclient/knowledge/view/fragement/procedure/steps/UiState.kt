/*
 * Procedure snapshot for the steps screen: null before loading, isUpdate set for event-driven
 * reloads.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure.steps

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB

data class UiState(val procedureEntityDB: KnowledgeProcedureEntityDB? = null, val isUpdate: Boolean = false)
