/*
 * Reconciles one ticket task received from the server with the local database and with the task's
 * values file on S3, as a one-time job that needs a connected network. The job rebuilds the task
 * from its JSON extras and chooses one of three paths. A task with no local row is ignored if
 * deleted, otherwise built from its procedure. A local task whose server state changed into an
 * unaltered state is deleted or has its state rewritten. The S3 object's last-modified time is
 * then compared with the task's last sync time to decide whether values must be refetched. Any
 * change ends with a media download status update and a TicketTaskUpdatedEvent.
 */
package com.talsatra.common.job.logic;

import android.text.TextUtils;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.ticket_task.TicketTaskUpdatedEvent;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.managers.S3UploadManager;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskMediaAction;
import com.talsatra.common.entities.configuration.S3CredentialsAndConfig;
import com.talsatra.common.knowledge.offline.enums.OfflineDownloadStatus;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ParseUtils;
import com.talsatra.common.utils.logic.TicketTaskDownloadManager;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.common.utils.s3uploader.S3ManagerJob;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;

public class SyncTicketTaskWithS3Job extends S3ManagerJob {

    private static final String LOG_TAG = "SyncTicketTaskWithS3Job";

    public static final String JOB_TAG = "sync_ticket_task_job";

    private static final String PARAM_EXTRA_KEY_TICKET_TASK = "ticket_task";

    /**
     * The whole task is stored as JSON in the extras so the job can rebuild it when it runs; the
     * tag is per task, e.g. uuid "abc" and ticket 42 give "sync_ticket_task_job#abc#42".
     */
    public static void scheduleJob(TicketTask ticketTask) {
        Log.d(LOG_TAG, "scheduleJob()");
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString(PARAM_EXTRA_KEY_TICKET_TASK, ParseUtils.getTicketTasksParser().toJson(ticketTask));
        scheduleOneTimeJobNow(getJobTag(ticketTask.getTaskUuid(), ticketTask.getTicketId()), extras, JobRequest.NetworkType.CONNECTED);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        // If the base class's preparation fails, the job stops with a failure result before any
        // parsing or database work.
        if (!super.onHandleJob(params)) {
            return false;
        }

        try {
            PersistableBundleCompat extras = params.getExtras();

            // Rebuilds the task that scheduleJob serialized under the same extras key.
            TicketTask taskFromServer = ParseUtils.getParser().fromJson(
                    extras.getString(PARAM_EXTRA_KEY_TICKET_TASK, null), TicketTask.class);
            if (taskFromServer.getTaskUuid() == null) { // fall back to the task id when the uuid is missing
                // For example, ticket task id 17 becomes uuid "17", which is then the key for the
                // local lookup below.
                taskFromServer.setTaskUuid(String.valueOf(taskFromServer.getTicketTaskId()));
            }

            // Set when a local row is created or its state is changed, so the final status update
            // and event still run even when S3 holds nothing newer.
            boolean manuallyDownloadOfflineKnowledge = false;
            TicketTask currentLocalTask = DataBaseManager.getInstance().getTicketTaskByUuidSync(taskFromServer.getTaskUuid());
            if (currentLocalTask==null) {
                if(taskFromServer.isDeleted()){
                    Log.d(LOG_TAG, "Deleted procedure and not present in local DB -> ignore");
                    return true;
                }else {
                    Log.d(LOG_TAG, "No local task found, constructing it from scratch...");
                    // The procedure is fetched synchronously from the task's URL; if it is null
                    // the job fails without inserting any row.
                    KnowledgeProcedure taskKnowledgeInfo = RequestManager.getInstance().getKnowledgeRequestManager().getProcedureFromUrl(taskFromServer.getProcedureUrl());
                    if (taskKnowledgeInfo == null) {
                        Log.e(LOG_TAG, "Failed to get procedure info for taskFromServer: " + taskFromServer.getProcedureUrl());
                        return false;
                    }

                    // text files are downloaded before the task is restored from the procedure
                    KnowledgeUtil.downloadTextFilesForEntities(taskKnowledgeInfo.getItems());
                    // The task is restored from the server copy plus the procedure and inserted
                    // before media handling, which works on this restored object.
                    currentLocalTask = TicketTask.restore(taskFromServer, taskKnowledgeInfo);
                    DataBaseManager.getInstance().insertTicketTask(currentLocalTask);
                    manuallyDownloadOfflineKnowledge = true;
                    // Forwarded knowledge media and offline media are only set up for tasks
                    // already in a working state.
                    if(currentLocalTask.isInWorkingState()){
                        KnowledgeUtil.handleProcedureForwardedKnowledgeMedia(currentLocalTask);
                        handleTicketTaskOfflineKnowledgeMediaDirectly(currentLocalTask);
                    }
                }
            } else{
                // An empty local procedure URL is filled from the server copy and persisted,
                // whatever the state comparison gives.
                if(TextUtils.isEmpty(currentLocalTask.getProcedureUrl())){
                    currentLocalTask.setProcedureUrl(taskFromServer.getProcedureUrl());
                    DataBaseManager.getInstance().updateTicketTaskProcedureUrl(currentLocalTask);
                }
                // The server state is applied only when it differs from the local one and the
                // server task is in an unaltered state; other differences leave the local task as
                // is.
                boolean stateNeedsUpdate = !JavaUtils.equals(currentLocalTask.getProcedureState(), taskFromServer.getProcedureState());
                if (stateNeedsUpdate && taskFromServer.isInUnalteredState()) {
                    // Finished-task media handling runs before both the deletion and the state
                    // update.
                    KnowledgeUtil.handleTaskFinishedKnowledgeMedia(currentLocalTask);
                    if(taskFromServer.isDeleted()){
                        Log.d(LOG_TAG, "Task "+taskFromServer.getTaskUuid()+" was deleted");
                        DataBaseManager.getInstance().deleteTicketTaskSync(currentLocalTask);
                        // The event carries the server copy because the local row has just been
                        // deleted; the early return skips the S3 check.
                        FBEventBus.getBus().post(new TicketTaskUpdatedEvent(taskFromServer));
                        return true;
                    } else{
                        Log.d(LOG_TAG, "Updating the state of task "+taskFromServer.getTaskUuid()+" to: "+taskFromServer.getProcedureState());
                        // State, finish and start times are written first; then local file
                        // references are dropped and the body is saved, so the saved body no
                        // longer points at local files.
                        currentLocalTask.setProcedureState(taskFromServer.getProcedureState(), taskFromServer.getStateUpdateTime());
                        currentLocalTask.setTaskFinishedTime(taskFromServer.getTaskFinishedTime());
                        currentLocalTask.setTaskStartedTime(taskFromServer.getTaskStartedTime());
                        DataBaseManager.getInstance().updateTicketTaskStateSync(currentLocalTask);
                        currentLocalTask.dropLocalFilesReferences();
                        DataBaseManager.getInstance().updateTicketTaskBodySync(currentLocalTask);
                        manuallyDownloadOfflineKnowledge = true;
                    }
                }
            }

            // New tasks skip the S3 check. isDataOnS3NewerThanLocal also moves the task's last
            // sync time to the S3 timestamp, which is persisted only in this branch.
            if (!currentLocalTask.isNew() && isDataOnS3NewerThanLocal(currentLocalTask)) {
                Log.d(LOG_TAG, "Updating the task values for: "+currentLocalTask.getTaskUuid());
                retrofit2.Response<ResponseBody> valuesResponse = RequestManager.getInstance().getTicketRequestManager().getTicketTaskValues(currentLocalTask.getProcedureValuesUrl());
                // The response body is read as a JSON array of values and applied to the task's
                // state before both the body and the sync time are saved.
                currentLocalTask.updateStateFromValuesJson(new JSONArray(valuesResponse.body().string()));
                DataBaseManager.getInstance().updateTicketTaskBodySync(currentLocalTask);
                DataBaseManager.getInstance().updateTicketTaskSyncTime(currentLocalTask);
                if(currentLocalTask.isOffline() && currentLocalTask.isInWorkingState()) {
                    // download the media of offline tasks that isn't present locally yet
                    for (TicketTaskStep step : currentLocalTask.sortStepsAndReturn()) {
                        for (KnowledgeProcedureStepActionEntityDB actionEntityDB : step.getActions()) {
                            TicketTaskAction ticketTaskAction = ((TicketTaskAction) actionEntityDB);
                            // Only media actions that have a value but no local file are
                            // downloaded; every action in a step is cast to TicketTaskAction.
                            if (ticketTaskAction.getValue() != null && ticketTaskAction instanceof TicketTaskMediaAction && !((TicketTaskMediaAction) ticketTaskAction).isLocalFilePresent()) {
                                TicketTaskDownloadManager.getInstance().downloadTicketTaskActionMedia(((TicketTaskMediaAction) actionEntityDB), currentLocalTask.getTaskUuid());
                            }
                        }
                    }
                }
            } else if(!manuallyDownloadOfflineKnowledge) {
                // nothing was updated, so there is no need for a complete update
                return true;
            }

            // Reached after an S3 update, a new local row or a state change.
            DataBaseManager.getInstance().updateTicketTaskMediaDownloadStatus(currentLocalTask);
            FBEventBus.getBus().post(new TicketTaskUpdatedEvent(currentLocalTask));
            return true;
        } catch(Exception e) {
            Log.e(LOG_TAG, "Job failed:", e);
            setError(e);
            return false;
        }
    }

    /**
     * Looks up the values file's metadata on S3 and compares its last-modified time with the
     * task's last sync time. Missing credentials throw; missing metadata counts as "not newer".
     * Example: last-modified 1000 and last sync 900 give true and set the sync time to 1000; equal
     * times give false. The sync time is updated on the object in both of those cases.
     */
    private boolean isDataOnS3NewerThanLocal(TicketTask currentLocalTask) {
        S3CredentialsAndConfig s3CredentialsAndConfig = S3UploadManager.getS3CredentialsAndConfigSync();
        if(s3CredentialsAndConfig==null){
            throw new IllegalStateException("Failed to retrieve the S3 credentials");
        }

        // A client is created from the session credentials on every call before the metadata
        // request.
        createClient(s3CredentialsAndConfig.getS3Credentials().getAccessKeyId(), s3CredentialsAndConfig.getS3Credentials().getSecretAccessKey(),
                s3CredentialsAndConfig.getS3Credentials().getSessionToken());
        ObjectMetadata fileMetaData = getFileMetaData(s3CredentialsAndConfig.getS3CredentialsConfig().getBucketName(), S3Manager.TICKET_TASK_BUCKET,
                S3Manager.getTicketTaskValuesFileKey(currentLocalTask.getTaskUuid()));

        if(fileMetaData==null){
            Log.d(LOG_TAG, "Couldn't get the values file meta data. Considering current data as valid");
            return false;
        }

        boolean newerData = fileMetaData.getLastModified().getTime() > currentLocalTask.getLastSyncTime();
        currentLocalTask.setLastSyncTime(fileMetaData.getLastModified().getTime());
        return newerData;
    }

    /**
     * Only offline tasks are handled. Database rows for all the task's knowledge media are loaded
     * in one query. An item with no row gets a placeholder row inserted and is enqueued. An item
     * whose row has a non-null status other than NOT_STARTED takes that status and is skipped. All
     * others are enqueued for download.
     */
    private void handleTicketTaskOfflineKnowledgeMediaDirectly(TicketTask currentLocalTask) {
        if(!currentLocalTask.isOffline()){
            return;
        }

        List<KnowledgeBaseUriEntityDB> allProcedureKnowledgeMedia = currentLocalTask.getKnowledgeMediaItems();
        DataBaseManager.KnowledgeEntitiesManager knowledgeEntitiesDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
        List<KnowledgeBaseEntityDB> procedureMediaFromDB = knowledgeEntitiesDbManager.getEntitiesForOfflineStatus(KnowledgeUtil.getKnowledgeDBUriItemsIds(allProcedureKnowledgeMedia));

        Log.d(LOG_TAG, "Handling offline knowledge media for procedure: "+currentLocalTask.getTaskUuid());
        for (KnowledgeBaseUriEntityDB newMediaItem : allProcedureKnowledgeMedia) {
            KnowledgeBaseEntityDB matchingKnowItem = findKnowledgeItemInList(procedureMediaFromDB, newMediaItem);
            if (matchingKnowItem == null) {
                Log.d(LOG_TAG, "Knowledge item doesn't exist, inserting temporary row: "+newMediaItem.getItemId());
                knowledgeEntitiesDbManager.insertKnowledgeItemIdSync(newMediaItem.getItemId(), newMediaItem.getType());
            }

            if(matchingKnowItem!=null && matchingKnowItem.getOfflineDownloadStatus()!=null && matchingKnowItem.getOfflineDownloadStatus().intValue()!=OfflineDownloadStatus.NOT_STARTED){
                // download already handled, keep its status
                Log.d(LOG_TAG, "Entity download already handled for "+newMediaItem.getItemId()+" with status: "+matchingKnowItem.getOfflineDownloadStatus());
                newMediaItem.setOfflineDownloadStatus(matchingKnowItem.getOfflineDownloadStatus());
                continue;
            }

            Log.d(LOG_TAG, "Init download for: "+newMediaItem.getItemId());
            KnowledgeOfflineManager.getInstance().enqueueKnowledgeUriEntityForDownload(newMediaItem);
        }
    }

    /**
     * The match relies on the entity's equals via indexOf, and the list's element is returned
     * rather than the searched item, so its stored status can be read.
     */
    private KnowledgeBaseEntityDB findKnowledgeItemInList(List<KnowledgeBaseEntityDB> knowledgeItems, KnowledgeBaseEntityDB searchedItem){
        int itemIndex = knowledgeItems.indexOf(searchedItem);
        if(itemIndex>=0){
            return knowledgeItems.get(itemIndex);
        }

        return null;
    }

    /**
     * A fixed identifier is returned for every run, while getJobTag gives each scheduled task its
     * own tag.
     */
    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * For example, JOB_TAG, "abc" and 42 join to "sync_ticket_task_job#abc#42".
     */
    public static String getJobTag(String taskUuid, int ticketId) {
        return TextUtils.join("#", new String[]{JOB_TAG, taskUuid, String.valueOf(ticketId)});
    }
}
