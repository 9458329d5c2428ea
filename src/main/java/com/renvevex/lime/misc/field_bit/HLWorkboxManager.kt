/*
 * Creates workboxes and builds share intents on behalf of the Talsatra knowledge module. To start
 * a procedure, it creates a workbox named after the procedure, forwards the procedure into it as a
 * task assigned to the current user, and then opens the workbox at that task. This work runs in
 * the injected coroutine scope. The three lateinit repositories and WorkManager must be assigned
 * before any procedure start.
 */
package com.renvevex.lime.misc.field_bit

import android.content.Context
import android.content.Intent

import androidx.work.WorkManager

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.help_lightning.TorvaTorWorkboxManager
import com.renvevex.lime.R
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.di.AppScope
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

@AppScope
class HLWorkboxManager @Inject constructor(
    private val workboxClient: HLWorkboxClient,
    private val scope: CoroutineScope,
    private val context: Context,
    private val pictureWorker: PictureWorker
): TorvaTorWorkboxManager{
    /**
     * If a procedure start runs before these are set, the access error is caught and logged by the
     * handler below.
     */
    lateinit var chatRepository: WorkboxMessagesRepository
    lateinit var workManager: WorkManager
    lateinit var workboxRepository: WorkboxRepository

    override fun createWorkboxForProcedureStart(
        context: Context,
        procedure: KnowledgeProcedureEntityDB
    ) {
        // The call returns at once; creation, forwarding and navigation finish later in the
        // injected scope.
        scope.launch {
            try{
                // Inside this method, context means the caller's parameter, not the injected one.
                val workbox = workboxRepository.createWorkbox(context.getString(R.string.workbox_title_procedure, procedure.name));
                // A new handler is built for each start, with an empty initial list, and it is
                // bound to the new workbox and the client's workspace.
                val result = createWorkboxProcedureHandler(workbox.id, workboxClient.workspaceId).forwardProceduresToWorkbox(
                    workbox = workbox,
                    procedures = listOf(procedure),
                    assigneeId = workboxClient.currentUserId,
                    assigneeName = workboxClient.currentUserName);

                // The task uid is looked up by the procedure's itemId, which must be non-null to
                // reach this launch.
                context.startActivity(
                    ContainerActivity.createProcedureStartWorkboxDisplayIntent(
                        context,
                        workbox.id,
                        result.getTaskUidForProcedure(procedure.itemId!!)
                    )
                )
            }catch (e: Exception){
                // Any failure while creating, forwarding or launching is only logged, so the user
                // gets no feedback.
                Timber.e(e, "Failed to create workbox for starting procedure")
            }
        }
    }

    private fun createWorkboxProcedureHandler(workboxId: Int, workspaceId: Int): WorkboxProceduresHandler{
        // The handler receives the injected application context, not the caller's context.
        return WorkboxProceduresHandler(workboxId, ArrayList(), workboxRepository,
        chatRepository, scope, workManager, context, pictureWorker, workspaceId,
        workboxClient)
    }

    /**
     * Opens the workbox picker carrying the procedures to share, and creates no workbox itself.
     */
    override fun getIntentForProceduresShare(context: Context, procedures: ArrayList<KnowledgeProcedureEntityDB>): Intent {
        return ContainerActivity.createSelectWorkboxForProceduresShareIntent(context, procedures);
    }

    override fun getIntentForKnowledgeShare(context: Context, knowledge: ArrayList<KnowledgeBaseEntityDB>): Intent {
        return ContainerActivity.createSelectWorkboxForKnowledgeShareIntent(context, knowledge);
    }
}
