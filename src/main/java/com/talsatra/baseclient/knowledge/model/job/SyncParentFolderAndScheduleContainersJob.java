package com.talsatra.baseclient.knowledge.model.job;

import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.utils.Log;

/**
 * Syncs a folder through the base job. When it finishes, schedules a sync for either one procedure
 * or a list of snippets and procedures.
 */
public class SyncParentFolderAndScheduleContainersJob extends GetAllEntitiesOfFolderJob {

    public static final String JOB_TAG = "sync_parent_folder_for_containers_entities";
    private static final String LOG_TAG = "SyncParentFolderAndContainersJob";
    private static final String PARAM_EXTRA_PROCEDURE_ID = "single_container_id";
    private static final String PARAM_EXTRA_SNIPPETS_LIST_IDS = "snippets_ids_list";
    private static final String PARAM_EXTRA_PROCEDURES_LIST_IDS = "procedures_ids_list";


    /**
     * These fields are set in onHandleJob and read in onJobFinished on the same instance.
     */
    private int mProcedureId;
    private int[] mSnippetsIds;
    private int[] mProceduresIds;

    /**
     * schedule new JOB to sync the parent folder of the procedure
     * and afterwards schedule job to sync that procedure.
     *
     * @param folderId of the folder to sync.
     * @param procedureId single procedureId.
     */
    public static void scheduleSingleProcedureSyncJob(int folderId, int procedureId) {
        Log.d(LOG_TAG, "scheduleJob() called with: folderId = [" + folderId + "], procedureId = [" + procedureId + "]");
        // Both schedule methods use the same per-folder tag, so a single and a list request for
        // one folder share it.
        scheduleOneTimeJobNow(getJobTag(folderId), getExtras(folderId, procedureId), JobRequest.NetworkType.CONNECTED);
    }

    /**
     * schedule new JOB to sync the parent folder of the list of procedures
     * and afterwards schedule job to sync the given snippets and procedures.
     *
     * @param folderId of the folder to sync.
     * @param snippetsIds list of snippets ids to sync.
     * @param proceduresIds list of procedures ids to sync.
     */
    public static void scheduleListOfProceduresSyncJob(int folderId, int[] snippetsIds, int[] proceduresIds) {
        Log.d(LOG_TAG, "scheduleListOfProceduresSyncJob() called with: folderId = [" + folderId + "], snippetsIds = [" + snippetsIds + "], proceduresIds = [" + proceduresIds + "]");
        scheduleOneTimeJobNow(getJobTag(folderId), getExtras(folderId, snippetsIds, proceduresIds), JobRequest.NetworkType.CONNECTED);
    }

    /**
     * Adds the procedure id on top of the base folder extras.
     */
    protected static PersistableBundleCompat getExtras(int folderId, int procedureId) {
        PersistableBundleCompat extras = getExtras(folderId);
        extras.putInt(PARAM_EXTRA_PROCEDURE_ID, procedureId);
        return extras;
    }

    protected static PersistableBundleCompat getExtras(int folderId, int[] snippetIds, int[] proceduresIds) {
        PersistableBundleCompat extras = getExtras(folderId);
        extras.putIntArray(SyncParentFolderAndScheduleContainersJob.PARAM_EXTRA_SNIPPETS_LIST_IDS, snippetIds);
        extras.putIntArray(SyncParentFolderAndScheduleContainersJob.PARAM_EXTRA_PROCEDURES_LIST_IDS, proceduresIds);
        return extras;
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        PersistableBundleCompat extras = params.getExtras();
        // Missing keys read as 0 for the procedure id and null for the arrays. The
        // single-procedure path stores no arrays, so mProceduresIds stays null.
        mProcedureId = extras.getInt(PARAM_EXTRA_PROCEDURE_ID, 0);
        mSnippetsIds = extras.getIntArray(PARAM_EXTRA_SNIPPETS_LIST_IDS);
        mProceduresIds = extras.getIntArray(PARAM_EXTRA_PROCEDURES_LIST_IDS);
        return super.onHandleJob(params);
    }

    @Override
    protected void onJobFinished(Job.Params params) {
        // The follow-up job is scheduled here, after the base handling, and not in onHandleJob.
        super.onJobFinished(params);
        // A null mProceduresIds picks the single path. A list request made with null proceduresIds
        // also lands there, with mProcedureId 0.
        if (mProceduresIds == null) {
            //schedule a single procedure
            GetProcedureJob.scheduleJob(mProcedureId);
        } else {
            //schedule list of procedures
            GetAllEntitiesOfContainersJob.scheduleJob(mSnippetsIds, mProceduresIds);
        }

    }

    /**
     * For example, folder 7 gives "sync_parent_folder_for_containers_entities#7".
     */
    private static String getJobTag(int folderId) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(folderId)});
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

}
