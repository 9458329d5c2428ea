package com.renvevex.lime.services

import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.asFlow
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.events.WorkboxMessageUpdatedEvent
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.di.AppScope
import com.renvevex.lime.misc.NotificationUtil
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage
import com.renvevex.lime.worker.workers.UpdateWorkspaceWorkboxesInfoWorker
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

@AppScope
class WorkboxEventsProcessor @Inject constructor(
        private val scope: CoroutineScope,
        private val workboxManager: HLWorkboxClient
) {
    /**
     * These must be assigned before the first event. Reading one unassigned inside the coroutine
     * throws, and that is caught and logged as a failed update.
     */
    lateinit var context: Context
    lateinit var workboxRepository: WorkboxRepository
    lateinit var workboxMessagesRepository: WorkboxMessagesRepository

    fun processWorkboxMessageUpdatedEvent(
            workManager: WorkManager,
            event: WorkboxMessageUpdatedEvent,
            isBackground: Boolean
    ) {
        // The ID is parsed before launch, so a non-numeric ID throws NumberFormatException to the
        // caller instead of being logged.
        val workboxId = event.workboxId.toString().toInt()

        val state = workManager.getWorkInfosForUniqueWorkLiveData(UpdateSingleWorkboxWorker.getUniqueName(workboxId))
            .asFlow()

        scope.launch {
            // The LiveData flow emits the current work list and then every change. Emissions while
            // an update for this workbox is still running are skipped until it finishes.
            state.collect { workInfo: List<WorkInfo> ->
                // Wait until no single-workbox update is pending for this workbox
                if (workInfo.isEmpty() || workInfo.first().state.isFinished) {
                    try {
                        // Update message
                        val message = handleMessageLocalUpdate(workboxId, event)

                        // Raise a notification when in background or when the event's user differs from the current user
                        val sender = message.sender
                        // With no sender the ID is 0, so the notification check treats the message
                        // as coming from someone other than the current user, unless that user's
                        // ID is 0.
                        val senderId = sender?.id ?: 0
                        val isCrossDeviceUpdate = event.userId != workboxManager.currentUserId
                        val shouldRaiseNotification =
                                ((isBackground || isCrossDeviceUpdate) &&
                                        senderId != workboxManager.currentUserId &&
                                        message.type != BaseWorkboxChatMessage.Type.System)

                        if (shouldRaiseNotification) {
                            val title = getNotificationTitle(workboxId)
                            val notification = NotificationUtil.buildReceivedWorkboxMessageNotification(
                                    context,
                                    message.sender?.name ?: "",
                                    message.sender?.avatarUrl ?: "",
                                    workboxId,
                                    title,
                                    event.userId as Int
                            )
                            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            // Using workboxId as the notification ID makes a newer message in the
                            // same workbox replace the earlier notification.
                            notificationManager.notify(workboxId, notification)
                        }

                        // If the event's user differs from the current user - trigger workspace sync operation
                        if (isCrossDeviceUpdate) {
                            syncWorkspaceUnreadMessageCount(event.userId as Int, workManager)
                        }

                        // If this is a 'New' procedure state notification and the user
                        // is the assignee - trigger a sync operation to make sure
                        // the workbox is available
                        if (message is ProcedureStateWorkboxChatMessage &&
                                message.procedureState == ProcedureState.NEW &&
                                message.assigneeId == workboxManager.currentUserId) {
                            workboxRepository.syncWorkboxById(workboxId)
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to update message")
                    } finally {
                        // Cancelling the launched coroutine ends the collect, so each event is
                        // handled at most once. It runs on failure too, so a failed update is
                        // logged and never retried.
                        this.cancel()
                    }
                }
            }
        }
    }

    private fun syncWorkspaceUnreadMessageCount(workspaceId: Int, workManager: WorkManager) {
        // KEEP: if an update for this workspace is already pending, the new request is dropped
        workManager.enqueueUniqueWork(
                UpdateWorkspaceWorkboxesInfoWorker.getUniqueName(workspaceId),
                ExistingWorkPolicy.KEEP,
                UpdateWorkspaceWorkboxesInfoWorker.createRequest(workspaceId)
        )
    }

    private suspend fun handleMessageLocalUpdate(
            workboxId: Int,
            event: WorkboxMessageUpdatedEvent
    ): BaseWorkboxChatMessage {
        val messageId = event.messageId.toString().toInt()
        val unreadMessageCount = event.unreadMessagesCount.toString().toInt()

        val message =
                workboxMessagesRepository.updateMessageFromEvent(
                        workboxId,
                        messageId,
                        event.rawMessage
                )!!

        // A failure here is only logged. The message is still returned, so notification and sync
        // still go ahead.
        try {
            // Takes the later of the two times. Sent at 1000 and edited at 1500 gives 1500; equal
            // times give sentTime.
            val lastTime =
                    if (message.editedTime.time > message.sentTime.time)
                        message.editedTime
                    else
                        message.sentTime

            workboxRepository.updateLocalUnreadMessagesCount(workboxId, unreadMessageCount)
            workboxRepository.updateLastActiveTime(workboxId, lastTime)
        } catch (e: Exception) {
            // Probably there's no parent workbox in DB yet
            Timber.e(e, "Failed to update workbox state - probably parent workbox not yet in DB")
        }

        return message
    }

    private suspend fun getNotificationTitle(workboxId: Int): String {
        val workbox = workboxRepository.getLocalWorkboxById(workboxId)

        // Also used when the workbox is stored without a title. For example, workbox 42 gets the
        // label string followed by " 42".
        return workbox?.title ?: context.getString(R.string.details_workbox_id) + " " + workboxId
    }
}
