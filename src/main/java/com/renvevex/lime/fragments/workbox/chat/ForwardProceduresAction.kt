/*
 * Forwards a list of knowledge procedures to a workbox assignee. It needs a handler provider,
 * loads the full procedure entities from the database, and stops if they fail the forward check.
 * Only then does a workbox procedures handler send them along with the assignee's id and name.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.talsatra.baseclient.utils.ForwardUtil
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.help_lightning.TicketTaskHandlerProvider
import com.talsatra.common.persistence.DataBaseManager
import com.renvevex.lime.misc.field_bit.WorkboxProceduresHandler
import com.renvevex.lime.workbox.Workbox
import timber.log.Timber

internal class ForwardProceduresAction(
    private val proceduresHandlerProvider: TicketTaskHandlerProvider?,
    private val procedures: List<KnowledgeProcedureEntityDB>,
    private val viewModel: WorkboxChatViewModel,
    private val workbox: Workbox,
    private val assigneeId: Int,
    private val assigneeName: String
) {
    suspend operator fun invoke() {
        // Without a provider nothing can be forwarded, so the call logs an error and returns
        // without touching the database.
        if (proceduresHandlerProvider == null) {
            Timber.e("Trying to forward procedures with proceduresHandlerProvider being null")
            return
        }

        val fullProceduresToForward = DataBaseManager.getInstance().knowledgeEntitiesDbManager.getFullProceduresEntities(procedures)
        // Validation runs on the loaded full entities, not on the list passed in.
        if (!ForwardUtil.doProceduresValidForForward(fullProceduresToForward)) {
            return
        }

        // The handler is cast to WorkboxProceduresHandler, so any other handler type makes this
        // line throw ClassCastException.
        val helpHandler: WorkboxProceduresHandler = proceduresHandlerProvider.createTicketTaskHandler(viewModel.workboxId, null, emptyList()) as WorkboxProceduresHandler
        helpHandler.forwardProceduresToWorkbox(workbox, fullProceduresToForward, assigneeId, assigneeName)
    }
}
