/*
 * Drives the procedures (ticket tasks) of one workbox from forwarding through start, pause,
 * resume, cancel, delete and finish, plus step and action updates. Each change is written through
 * DataBaseManager, sent to the server as WorkManager work, and reported into the workbox chat by
 * coroutines launched on the given scope. For a taken action, a chat message is built according to
 * the action type, and media and value uploads are scheduled. The mutable procedures list is
 * shared state: starting or resuming reads it to pause the task already active, and deleting
 * removes from it and then stores its new size as the workbox count.
 */
package com.renvevex.lime.misc.field_bit

import android.content.Context
import android.net.Uri
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.talsatra.baseclient.utils.ticket_task.ForwardProceduresResult
import com.talsatra.baseclient.utils.ticket_task.TicketTaskUtils
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordAudioTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordVideoTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.ScanBarcodeTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.SelectOptionTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.SignatureTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TakeImageTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TextInputTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskMediaAction
import com.talsatra.common.help_lightning.TicketTaskHandler
import com.talsatra.common.job.core.FBJobManager
import com.talsatra.common.job.logic.UploadTicketTaskActionMediaToS3Job
import com.talsatra.common.job.logic.UploadTicketTaskValuesToS3Job
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.utils.KnowledgeUtil
import com.talsatra.common.utils.logic.TicketTaskDownloadManager
import com.talsatra.common.utils.logic.TicketTaskFileUtils
import com.google.android.gms.common.util.CollectionUtils
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.hlsdk.misc.ResourceManager
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker
import com.renvevex.lime.workbox.worker.procedures.ForwardProcedureToWorkboxWorker
import com.renvevex.lime.workbox.worker.procedures.UpdateProcedureStateWorker
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import com.renvevex.lime.workboxmessages.data.entity.metadata.ProcedureStateMessageMetadata
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Implements TicketTaskHandler for the workbox identified by workboxId, which is passed to every
 * job, count update and chat message. The procedures list is read to find the active task and is
 * shrunk on delete, so the caller's list changes too.
 */
class WorkboxProceduresHandler(
        private val workboxId: Int,
        private val procedures: MutableList<TicketTask>,
        private val workboxRepository: WorkboxRepository,
        private val chatRepository: WorkboxMessagesRepository,
        private val scope: CoroutineScope,
        private val workManager: WorkManager,
        private val context: Context,
        private val pictureWorker: PictureWorker,
        private val workspaceId: Int,
        private val workboxClientManager: HLWorkboxClient
) : TicketTaskHandler {

    /* --------------------------- Private properties region -------------------------- */

    private val dataBaseManager = DataBaseManager.getInstance()

    /* ----------------------------- Region public methods ---------------------------- */

    suspend fun forwardProceduresToWorkbox(workbox: Workbox, procedures: List<KnowledgeProcedureEntityDB>,
                                           assigneeId: Int, assigneeName: String): ForwardProceduresResult {
        // Null or empty input returns a failed result with no task list, before any count,
        // database or server change.
        if (CollectionUtils.isEmpty(procedures)){
            return ForwardProceduresResult(false, null)
        }
        // Only when the assignee is the current user are the count, the local database and
        // knowledge media touched; tasks for others are only sent.
        val isSelf = assigneeId == HLClient.currentUserId
        if (isSelf){
            // The new count is the workbox's stored count plus the number forwarded, e.g. 3 + 2 =
            // 5; it is not taken from this handler's procedures list.
            workboxRepository.updateWorkboxProceduresCount(workboxId, (workbox.proceduresCount + procedures.size))
        }
        val forwardedTasks = mutableListOf<TicketTask>()
        procedures.forEach { procedure ->
            val ticketTask = TicketTask.fromKnowledgeProcedure(procedure, workboxId, isSelf)
            if (isSelf){
                // Only the current user's own forwarded tasks are kept locally.
                dataBaseManager.insertTicketTask(ticketTask)
                KnowledgeUtil.handleProcedureForwardedKnowledgeMedia(ticketTask)
            }
            // Owner id and name are the assignee, so the server job and the chat message name the
            // assignee rather than the default current user.
            sendTaskStateAction(ticketTask, null, assigneeId, assigneeName)
            forwardedTasks.add(ticketTask)
        }
        // The list holds every forwarded task, whether or not it was stored locally.
        return ForwardProceduresResult(true, forwardedTasks)
    }

    /* ------------------------- Region ticket tasks methods -------------------------- */

    private fun sendTaskStateAction(ticketTask: TicketTask, comment: String? = null,
                                    ownerId: Int = workboxClientManager.currentUserId,
                                    ownerName: String = workboxClientManager.currentUserName){
        // The server action goes first, then the chat event; the default owner is the current user
        // from workboxClientManager.
        sendProcedureAction(ticketTask.procedureState, ticketTask.taskUuid, ticketTask.ticketTaskId,
                ticketTask.procedureVersion, ticketTask.isOffline, ticketTask.procedureId,
                ticketTask.procedureValuesUrl, ownerId)
        sendTaskStateEventMessage(ticketTask, comment, ownerId, ownerName)
    }

    /**
     * Only the NEW state takes the forward path; every other state, DELETED included, goes to
     * UpdateProcedureStateWorker.
     */
    private fun sendProcedureAction(procedureState: ProcedureState, taskUuid: String, ticketTaskId: Int,
                                    version: Int, isOffline: Boolean, procedureId: Int, valuesUrl: String,
                                    ownerId: Int){
        if (procedureState == ProcedureState.NEW){
            // Unique work is keyed by taskUuid with KEEP, so forwarding the same task again while
            // its chain is still queued or running is ignored; the workbox refresh runs only after
            // the forward worker.
            workManager.beginUniqueWork(taskUuid,
                    ExistingWorkPolicy.KEEP,
                    ForwardProcedureToWorkboxWorker.createRequest(taskUuid,
                            workboxId, version, isOffline, procedureId,
                            System.currentTimeMillis(), valuesUrl, ownerId))
                    .then(UpdateSingleWorkboxWorker.createRequest(workboxId))
                    .enqueue()
        } else {
            // Plain enqueue with no uniqueness, so each state change becomes its own request.
            workManager.enqueue(UpdateProcedureStateWorker.createRequest(taskUuid, ticketTaskId,
                    workboxId, procedureState))
        }
    }

    /**
     * A deleted task posts no new message: the message recorded for its NEW state is looked up and
     * deleted instead.
     */
    private fun sendTaskStateEventMessage(ticketTaskTask: TicketTask, comment: String?, assigneeId: Int, assigneeName: String){
        if (ticketTaskTask.isDeleted){
            scope.launch {
                val messageUuid = chatRepository.getProcedureStateMessageUuid(ticketTaskTask.taskUuid, ProcedureState.NEW)
                // If no NEW-state message is found, this is only logged and nothing is deleted.
                if (messageUuid == null){
                    Timber.d("Failed to obtain procedure state message id for procedure ${ticketTaskTask.taskUuid}")
                } else {
                    chatRepository.enqueueDeleteMessage(workboxId, messageUuid)
                }
            }
        } else {
            scope.launch {
                // The state goes into the metadata as the enum name string, together with the
                // optional comment and the owner passed in.
                val metadata = ProcedureStateMessageMetadata(ticketTaskTask.procedureName, ticketTaskTask.procedureState.name,
                        comment, ticketTaskTask.ticketTaskId, ticketTaskTask.taskUuid, ticketTaskTask.procedureId,
                        assigneeId, assigneeName)
                chatRepository.enqueueProcedureStateMessage(workboxId, metadata)
            }
        }
    }

    /**
     * The task already active in procedures is paused before this one becomes STARTED, so its
     * pause is written and sent first.
     */
    override fun startTask(ticketTask: TicketTask) {
        pauseCurrentActiveTaskIfPresent()
        ticketTask.procedureState = ProcedureState.STARTED
        // The start time is copied from stateUpdateTime, the same field finishTask copies into the
        // finish time.
        ticketTask.taskStartedTime = ticketTask.stateUpdateTime
        // The return value is unused; the call runs before initialActiveStep is read below.
        ticketTask.sortStepsAndReturn()

        // The callback is empty, so the server action and chat message are sent without waiting
        // for this write to finish.
        dataBaseManager.updateTicketTaskState(ticketTask){ }
        sendTaskStateAction(ticketTask)
        // Posts the chat message for the first active step; a null step posts nothing.
        sendTicketTaskStepStateMessage(ticketTask, ticketTask.initialActiveStep)
    }

    /**
     * Has no effect when the collection helper finds no active task.
     */
    private fun pauseCurrentActiveTaskIfPresent(){
        TicketTaskUtils.getActiveTicketTaskFromCollection(this.procedures)?.let { activeTicketTask ->
            pauseTask(activeTicketTask)
        }
    }

    /**
     * Unlike start and resume, pausing leaves any other active task as it is.
     */
    override fun pauseTask(ticketTask: TicketTask) {
        ticketTask.procedureState = ProcedureState.PAUSED
        dataBaseManager.updateTicketTaskState(ticketTask){ }
        sendTaskStateAction(ticketTask)
    }

    override fun resumeTask(ticketTask: TicketTask) {
        pauseCurrentActiveTaskIfPresent()
        ticketTask.procedureState = ProcedureState.RESUMED
        dataBaseManager.updateTicketTaskState(ticketTask){ }
        sendTaskStateAction(ticketTask)
    }

    /**
     * The comment only reaches the chat message metadata; the server worker receives just the
     * state.
     */
    override fun cancelTask(ticketTask: TicketTask, comment: String) {
        ticketTask.procedureState = ProcedureState.CANCELED
        dataBaseManager.updateTicketTaskState(ticketTask){ }
        sendTaskStateAction(ticketTask, comment)
        onTaskFinished(ticketTask)
    }

    /**
     * Clean-up shared by cancel, delete and finish: knowledge media is handled while local file
     * references still exist, then they are dropped and the body is saved without them.
     */
    private fun onTaskFinished(procedure: TicketTask){
        KnowledgeUtil.handleTaskFinishedKnowledgeMedia(procedure)
        procedure.dropLocalFilesReferences()
        dataBaseManager.updateTicketTaskBody(procedure){ }
    }

    /**
     * Setting DELETED sends the chat step into its delete branch, so the task's NEW-state message
     * is removed instead of a new one being posted.
     */
    override fun deleteTask(ticketTask: TicketTask) {
        ticketTask.procedureState = ProcedureState.DELETED
        dataBaseManager.deleteTicketTask(ticketTask){ }
        procedures.remove(ticketTask)
        // The count is the list size after removal, e.g. 4 procedures become 3; it is written in a
        // coroutine, so it may land after the calls below.
        scope.launch {
            workboxRepository.updateWorkboxProceduresCount(workboxId, procedures.size)
        }
        sendTaskStateAction(ticketTask)
        onTaskFinished(ticketTask)
    }

    /**
     * Unlike the other transitions, the server action and chat message are sent only from the
     * callback of the state write.
     */
    override fun finishTask(ticketTask: TicketTask) {
        ticketTask.procedureState = ProcedureState.ENDED
        ticketTask.taskFinishedTime = ticketTask.stateUpdateTime

        dataBaseManager.updateTicketTaskState(ticketTask){
            sendTaskStateAction(ticketTask)
        }
        onTaskFinished(ticketTask)
    }

    /**
     * All work runs in a coroutine, so callers return before the step, chat or database updates
     * are done.
     */
    override fun onTicketTaskActionTaken(ticketTask: TicketTask, actionStep: TicketTaskStep,
                                         action: TicketTaskAction<*>, previousActionValueTime: Long) {
        scope.launch {
            // The step is looked up by equality; -1 means it is not in this task, which is logged
            // and ends the update.
            val index = ticketTask.steps.indexOf(actionStep)
            if (index < 0){
                Timber.e("Step ${actionStep.itemId} is not related to ticket task ${ticketTask.taskUuid}")
                return@launch
            }

            var sendChatMessage = true
            // The element held in the task's own list is the one updated, since the database write
            // below saves the task's steps.
            val associatedStep = ticketTask.steps[index]
            // perform the update in the client inner list of ticket tasks
            associatedStep.updateAction(action)

            val isActionTaken = action.isActionTaken
            if (isActionTaken){
                // The first taken action on a pending step makes it ACTIVE and posts that step's
                // state message.
                if (associatedStep.isPending) {
                    associatedStep.state = TicketTaskStep.TicketTaskState.ACTIVE
                    sendTicketTaskStepStateMessage(ticketTask, associatedStep)
                }
            } else {
                // For an untaken media action, its pending upload job and pending download are
                // both cancelled.
                if (action is TicketTaskMediaAction){
                    FBJobManager.cancelProcedureMediaActionUploadJob(ticketTask.taskUuid, action.itemId)
                    TicketTaskDownloadManager.getInstance().cancelPendingDownloadForAction(action, ticketTask.taskUuid)
                }
                // For a cleared value, the action itself decides whether a chat message is posted.
                sendChatMessage = action.shouldSendMessageForActionDelete()
            }
            if (sendChatMessage){
                sendChatMessageForActionTaken(ticketTask, action)
            }
            // media upload is scheduled only for taken actions
            if (isActionTaken && action is TicketTaskMediaAction) {
                UploadTicketTaskActionMediaToS3Job.scheduleJob(action, ticketTask.taskUuid, null)
            }
            // The values upload is scheduled only after the body has been saved and only if the
            // action reports it is ready.
            dataBaseManager.updateTicketTaskBody(ticketTask){
                if (action.isActionReadyForUploading){
                    onTicketTaskReadyForShipment(ticketTask)
                }
            }
        }
    }

    private fun onTicketTaskReadyForShipment(ticketTask: TicketTask){
        UploadTicketTaskValuesToS3Job.scheduleJob(ticketTask.taskUuid)
    }

    /**
     * Caption, step number and display position feed the metadata attached to every message below;
     * an action type string not listed in the when posts nothing.
     */
    private suspend fun sendChatMessageForActionTaken(ticketTask: TicketTask, action: TicketTaskAction<*>){
        val actionPointCaption = ticketTask.getStepActionPointCaption(action)
        val stepNumber = ticketTask.getStepNumberForAction(action)
        val actionPosition = ticketTask.getActionNumberForDisplay(action)
        val procedureMessageMetadataV2 = action.getProcedureInfo(
                workboxId, actionPointCaption, stepNumber, actionPosition, ticketTask.taskUuid,
                ticketTask.ticketTaskId, ticketTask.procedureId, ticketTask.procedureName)

        when (action.actionType) {
            "SELECT_OPTION" -> {
                // require throws IllegalArgumentException if the type string and the action class
                // disagree, ending this launched coroutine.
                require(action is SelectOptionTaskAction)
                val options = action.getVisibleListOptions()
                val takenValues: ArrayList<Int>? = action.value
                // Visible options whose ids are in the value are kept in option-list order, e.g.
                // options 1:A, 2:B, 3:C with value [3, 1] give "A, C"; a null value gives an empty
                // body.
                val selected = options.filter {
                    takenValues?.contains(it.id) ?: false
                }
                val messageBody = selected.joinToString(", "){ it.name }
                chatRepository.enqueueTextChatMessage(messageBody, workboxId, procedureMessageMetadataV2)
            }
            "TEXT_INPUT" -> {
                require(action is TextInputTaskAction)
                val messageBody = action.value
                chatRepository.enqueueTextChatMessage(messageBody, workboxId, procedureMessageMetadataV2)
            }
            "SIGNATURE" -> {
                require(action is SignatureTaskAction)
                // The signature goes out as a PNG attachment from its local URI, with the action
                // name as caption.
                val signaturePng = Uri.parse(action.localSignatureUri)
                val caption = action.name
                chatRepository.enqueueAttachmentMessage(signaturePng, caption, "image/png",
                        workboxId, workspaceId, null, procedureMessageMetadataV2)
            }
            "TAKE_IMAGE" -> {
                require(action is TakeImageTaskAction)
                val localImage = Uri.parse(action.localImage)
                val caption = action.name
                chatRepository.enqueueAttachmentMessage(localImage, caption, "image/jpeg",
                        workboxId, workspaceId,null, procedureMessageMetadataV2)
            }
            "RECORD_AUDIO" -> {
                require(action is RecordAudioTaskAction)
                // Audio is sent from the file's public URI; the MIME type comes from
                // ResourceManager, with audio/mpeg passed as the default.
                val localRecord = TicketTaskFileUtils.getFilePublicUriForActionTaken(context, action, ticketTask.taskUuid)
                val mimeType = ResourceManager.getMimeType(context, localRecord, "audio/mpeg")
                val caption = action.name
                chatRepository.enqueueAttachmentMessage(localRecord, caption, mimeType,
                        workboxId, workspaceId, null, procedureMessageMetadataV2)
            }
            "RECORD_VIDEO" -> {
                require(action is RecordVideoTaskAction)
                val actionValue = action.localFile
                val localVideoUri = TicketTaskFileUtils.getFilePublicUriForActionTaken(context, action, ticketTask.taskUuid)
                val caption = action.name
                // The thumbnail is made from the local video file; if no bitmap is produced,
                // thumbnailUri is null and the video is sent without one.
                val bitmap = pictureWorker.generateVideoThumbnail(actionValue, "video/mp4")
                val thumbnailUri = bitmap?.let {
                    // A random UUID file name keeps each saved thumbnail separate.
                    pictureWorker.saveBitmap(it, UUID.randomUUID().toString() + ".jpg")
                }
                chatRepository.enqueueAttachmentMessage(localVideoUri, caption,
                        "video/mp4", workboxId, workspaceId, thumbnailUri, procedureMessageMetadataV2)
            }
            "SCAN_BARCODE" -> {
                require(action is ScanBarcodeTaskAction)
                val value = action.value
                val caption = action.name
                chatRepository.enqueueQRChatMessage(value, caption, workboxId, procedureMessageMetadataV2)
            }
            "CHECKBOX" -> {
                // A checkbox has no value to show; the message is the string resource filled with
                // the action name.
                val messageContent = context.getString(R.string.ticket_procedure_checkbox_chat_message_ph, action.name)
                chatRepository.enqueueTextChatMessage(messageContent, workboxId, procedureMessageMetadataV2)
            }
        }
    }

    override fun updateTicketTaskActionWithValue(ticketTask: TicketTask, action: TicketTaskMediaAction,
                                                 newValue: Any?) {
        // Delegates entirely to TicketTaskFileUtils; no database write, chat message or upload
        // happens here.
        TicketTaskFileUtils.updateTicketTaskActionWithValue(ticketTask, action, newValue)
    }

    override fun onTicketTaskStepFinished(ticketTask: TicketTask, finishedStep: TicketTaskStep) {
        // The task advances its own step state and returns the next step, which may be null.
        val nextStepInActionForm = ticketTask.onStepFinished(finishedStep)
        sendTicketTaskStepStateMessage(ticketTask, finishedStep)
        // The finished step's message is posted first, then the next step's; a null next step
        // posts nothing.
        sendTicketTaskStepStateMessage(ticketTask, nextStepInActionForm)
        // After the body is saved, the values upload is scheduled on every finished step, not only
        // when an action is ready.
        dataBaseManager.updateTicketTaskBody(ticketTask){
            UploadTicketTaskValuesToS3Job.scheduleJob(ticketTask.taskUuid)
        }
    }

    override fun onTicketTaskStepRedo(ticketTask: TicketTask, redoStep: TicketTaskStep) {
        // The task resets the step itself; only that step's message is posted, then the body is
        // saved and values uploaded.
        ticketTask.onStepWasRedo(redoStep)
        sendTicketTaskStepStateMessage(ticketTask, redoStep)
        dataBaseManager.updateTicketTaskBody(ticketTask){
            UploadTicketTaskValuesToS3Job.scheduleJob(ticketTask.taskUuid)
        }
    }
    /**
     * Empty body: the ticket id is ignored by this handler.
     */
    override fun setTicketId(ticketId: Int) {

    }

    /**
     * Empty body: the chat room id is ignored, since messages go to workboxId.
     */
    override fun setChatRoomId(chatRoomId: String) {

    }

    /**
     * A null step returns before a coroutine is launched; a null message from the step posts
     * nothing.
     */
    internal fun sendTicketTaskStepStateMessage(ticketTask: TicketTask, step: TicketTaskStep?){
        if (step == null){
            return
        }
        scope.launch {
            val messageBody = step.generateChatMessage(workboxId, ticketTask.taskUuid,
                ticketTask.ticketTaskId, ticketTask.procedureId, ticketTask.procedureName)
            if (messageBody != null){
                // The step's procedure info is converted with toV2 so it matches the metadata used
                // by the action messages.
                chatRepository.enqueueTextChatMessage(messageBody.message, workboxId, messageBody.procedureInfo.toV2())
            }
        }
    }

// endregion
}
