/*
 * Runs the container job for a single procedure, passing its id as a one-element "procedure_ids"
 * array. Every override here reads mProcedureIds[0], the only id that scheduleJob places. After
 * all pages, the database is told the procedure changed, and a sticky bus event is posted unless
 * the result is empty. The delta time window and its update use the procedure's own stored time.
 * Server error 716 is turned into a local broadcast carrying the procedure id; every other error
 * goes to the base handling.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.knowledge.KnowledgeProcedureUpdatedEvent;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;

public class GetProcedureJob extends GetAllEntitiesOfContainersJob {

    public static final String JOB_TAG = "get_procedure";
    private static final String LOG_TAG = "GetProcedureJob";

    /**
     * The tag is per procedure, e.g. procedure 5 gives "get_procedure#5".
     */
    public static void scheduleJob(int procedureId) {
        Log.i(LOG_TAG, "scheduleJob() called with: procedureId = [" + procedureId + "]");
        PersistableBundleCompat extras = new PersistableBundleCompat();
        // An array with exactly one element, which is why the overrides read only index 0.
        extras.putIntArray("procedure_ids", (new int[] {procedureId}));
        scheduleOneTimeJobNow(getJobTag(procedureId), extras, JobRequest.NetworkType.CONNECTED);
    }

    /**
     * The database notification runs for every completed run, even an empty one; only the bus
     * event depends on the result.
     */
    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper lastResult) {
        super.onAllPagesRetrieved(lastResult);
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().onProcedureUpdated();

        // Do not send an Update Event if the result of the job is Empty
        if (!lastResult.isEmpty()) {
            // Because the event is sticky, it remains available to subscribers that register after
            // it was posted.
            FBEventBus.getBus().postSticky(new KnowledgeProcedureUpdatedEvent(mProcedureIds[0]));
        }
    }

    /**
     * Stores the server's response delta time for this procedure, passing through the database
     * manager's conditional update.
     */
    @Override
    protected void updatedDeltaTime() {
        long serverTime = getResponseDeltaTime();
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateDeltaTimeForProcedureIfRequired(
                mProcedureIds[0], serverTime);
    }

    /**
     * The lower bound of the fetch window is this procedure's stored delta time, read
     * synchronously from the database.
     */
    @Override
    protected long getOldestItemDeltaTime() {
        return DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getProcedureDeltaTimeSync(mProcedureIds[0]);
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    private static String getJobTag(int procedureId) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(procedureId)});
    }


    /**
     * Extra key used only in the error broadcast; scheduling uses "procedure_ids" instead.
     */
    public static final String PARAM_EXTRA_KEY_PROCEDURE_ID = "procedure_id";
    /**
     * Only error code 716 bypasses the base handling. Any other code, for example 500, goes to
     * super.onError.
     */
    @Override
    public void onError(RequestError requestError) {
        // 716: the procedure was not found on the server
        if (requestError.getErrorCode()  == 716) {
            sendProcedureJobErrorBroadcast();
        } else {
            super.onError(requestError);
        }
    }

    /**
     * Builds the base class intent for "action.fbjob.error" and adds the procedure id, so local
     * receivers can tell which procedure failed.
     */
    private void sendProcedureJobErrorBroadcast() {
        Intent intent = super.buildIntent("action.fbjob.error");
        intent.putExtra(PARAM_EXTRA_KEY_PROCEDURE_ID, mProcedureIds[0]);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
