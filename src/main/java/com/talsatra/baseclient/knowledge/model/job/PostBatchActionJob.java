/*
 * Posts one action type and value for a set of knowledge entities in a single request, run as a
 * one-time job that needs a network connection. scheduleJob stores the id array, type and value in
 * the job extras, and onHandleJob reads them back and calls the batch request synchronously with a
 * listener. On a non-null response, the listener writes the action and the server's timestamp to
 * every listed entity in the local database. On failure, or on a null response, it logs the error,
 * shows a developer toast, writes the opposite value for all ids and marks the job with the error.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.callbacks.job.JobResponseListener;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeTimestampResponse;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;

import java.util.Arrays;

public class PostBatchActionJob extends FBNetworkJob {
    //region JOB vars
    private final static String TAG = "PostBatchActionJob";

    /**
     * JOB tag keys
     */
    private static final String PARAM_EXTRA_KEY_ENTITIES_IDS = "entities_ids";
    /**
     * scheduleJob writes these keys and onHandleJob reads them back, so the two must stay
     * identical.
     */
    private final static String PARAM_EXTRA_KEY_ACTION_TYPE = "action_type";
    private final static String PARAM_EXTRA_KEY_ACTION_VALUE = "action_value";

    /**
     * JOB identification tag. Necessary.
     */
    public static final String JOB_TAG = "knowledge_post_batch_action";


    //endregion vars

    public static void scheduleJob(int[] ids, String actionType, boolean active) {
        //Prepare params
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putIntArray(PARAM_EXTRA_KEY_ENTITIES_IDS, ids);
        extras.putString(PARAM_EXTRA_KEY_ACTION_TYPE, actionType);
        extras.putBoolean(PARAM_EXTRA_KEY_ACTION_VALUE, active);

        //schedule job.
        scheduleOneTimeJobNow(getJobTag(ids, actionType), extras, JobRequest.NetworkType.CONNECTED);


    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        // When the base class refuses the run, nothing is read or sent and false is returned.
        boolean performLoad = super.onHandleJob(params);
        if (!performLoad) {
            return false;
        }

        //Fetch job execution params.
        PersistableBundleCompat extras = params.getExtras();
        // getIntArray has no default, so if the extra is missing the value is null and is passed
        // on as it is.
        final int[] entitiesIdsArr = extras.getIntArray(PARAM_EXTRA_KEY_ENTITIES_IDS);
        final String actionType = extras.getString(PARAM_EXTRA_KEY_ACTION_TYPE, null);
        final boolean actionValue = extras.getBoolean(PARAM_EXTRA_KEY_ACTION_VALUE, false);

        //Listening to request
        JobResponseListener<KnowledgeTimestampResponse> listener = new JobResponseListener<KnowledgeTimestampResponse>(null, null) {
            @Override
            public void onRequestSucceed(KnowledgeTimestampResponse response) {
                Log.i(TAG, "onRequestSucceed() called with: response = [" + response + "]");
                // The response is logged before the cancel check, but a cancelled job skips the
                // database update.
                if(PostBatchActionJob.this.isCanceled()){
                    return;
                }
                super.onRequestSucceed(response);
                // A null response goes through onRequestFailed, so the local values are reverted
                // rather than left unchanged.
                if (response == null) {
                    onRequestFailed(RequestError.getGeneralError("response == null ", new Exception()));
                    return;
                }

                // The type written here is the actionType that was sent.
                DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                        .updateKnowledgeBaseEntitiesWithActionSync(entitiesIdsArr, response.getTimestamp(), actionType, actionValue);
            }

            @Override
            public void onRequestFailed(final RequestError requestError) {
                // This runs before the cancel check, so a cancelled job still logs its failure but
                // does no toast, revert or setError.
                final String errorMessage = "onRequestFailed() called with: requestError " + "id = " + entitiesIdsArr + ", actionType = " + actionType + ", actionValue = " + actionValue + ". error = " + requestError.getMessage();
                Throwable throwable = requestError.getThrowable();

                Log.e(TAG, errorMessage, throwable);

                if(PostBatchActionJob.this.isCanceled()){
                    return;
                }
                // The revert stores !actionValue for every id and, unlike the success path,
                // carries no server timestamp.
                AndroidUtils.runOnUiThread(() -> Toaster.showForDevDebug(errorMessage));

                //error, revert the action locally
                DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntitiesWithActionSync(entitiesIdsArr, actionType, !actionValue);

                PostBatchActionJob.this.setError(throwable);
                super.onRequestFailed(requestError);
            }
        };


        //Execute request
        try {
            // Exceptions thrown by the call itself are passed to the same listener, so they revert
            // the local state just like a reported failure.
            RequestManager.getInstance()
                    .getKnowledgeRequestManager().postBatchActionSync(entitiesIdsArr, actionType, actionValue, listener);
        } catch (Exception e) {
            Log.e(TAG, "postBatchActionSync() failed!");
            setError(e);
            listener.onRequestFailed(RequestError.getGeneralError(e.getMessage(), e));
        }
        // This returns true even when the request failed; the failure shows only through setError.
        return performLoad;
    }

    public static String getJobTag(int[] ids, String actionType) {
        // The ids are reduced to their Arrays.hashCode; for example, {1, 2} gives 31*(31*1+1)+2 =
        // 994, so the tag is "knowledge_post_batch_action#994#like". A null array hashes to 0, and
        // two different arrays with the same hash get the same tag.
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(Arrays.hashCode(ids)), actionType});
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        // Runs are identified by the fixed JOB_TAG, not by the hashed scheduling tag.
        return JOB_TAG;
    }


}
