/*
 * Builds share Intents for procedures or knowledge base entries and starts a workbox for a
 * procedure. The share methods take ArrayLists, so callers must pass that concrete type rather
 * than any List.
 */
package com.talsatra.common.help_lightning

import android.content.Context
import android.content.Intent
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB

interface TorvaTorWorkboxManager {
    fun getIntentForProceduresShare(context: Context, procedures: ArrayList<KnowledgeProcedureEntityDB>): Intent
    fun getIntentForKnowledgeShare(context: Context, knowledge: ArrayList<KnowledgeBaseEntityDB>): Intent

    /**
     * Returns nothing, so callers get no result or failure back from creating the workbox.
     */
    fun createWorkboxForProcedureStart(context: Context, procedure: KnowledgeProcedureEntityDB)
}
