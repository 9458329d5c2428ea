/*
 * Posts one action for a single knowledge entity (an action type and a true/false value) to the
 * server as a one-time job that needs a network connection. scheduleJob packs the entity id, type
 * and value into the job extras, and onHandleJob reads them back and calls the request manager
 * synchronously with a listener. If the request or the call fails, the listener logs the error and
 * shows a developer toast. It also writes the opposite value into the local database so the entity
 * goes back to its earlier state, and marks the job with the error. A successful, non-null
 * response makes no local change here.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.callbacks.job.JobResponseListener;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;

public class PostActionJob extends FBNetworkJob {
    //region JOB vars
    private final static String TAG = "PostActionJob";

    /**
     * JOB tag keys
     */
    private static final String PARAM_EXTRA_KEY_ENTITY_ID = "entity_id";
    /**
     * These keys are written by scheduleJob and read back by onHandleJob, so both sides must use
     * the same names.
     */
    private final static String PARAM_EXTRA_KEY_ACTION_TYPE = "action_type";
    private final static String PARAM_EXTRA_KEY_ACTION_VALUE = "action_value";

    /**
     * JOB identification tag. Necessary.
     */
    public static final String JOB_TAG = "knowledge_post_action";


    //endregion vars

    public static void scheduleJob(int id, String actionType, boolean active) {
        //Prepare params
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt(PARAM_EXTRA_KEY_ENTITY_ID, id);
        extras.putString(PARAM_EXTRA_KEY_ACTION_TYPE, actionType);
        extras.putBoolean(PARAM_EXTRA_KEY_ACTION_VALUE, active);

        //schedule job.
        scheduleOneTimeJobNow(getJobTag(id, actionType), extras, JobRequest.NetworkType.CONNECTED);


    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        // The base class decides whether this run may go ahead; if it declines, nothing is read or
        // sent.
        boolean performLoad = super.onHandleJob(params);
        if (!performLoad) {
            return false;
        }

        //Fetch job execution params.
        PersistableBundleCompat extras = params.getExtras();
        // The defaults (id 0, null type, false) apply only when an extra is missing from the
        // bundle.
        final int entityId = extras.getInt(PARAM_EXTRA_KEY_ENTITY_ID, 0);
        final String actionType = extras.getString(PARAM_EXTRA_KEY_ACTION_TYPE, null);
        final boolean actionValue = extras.getBoolean(PARAM_EXTRA_KEY_ACTION_VALUE, false);

        //Listening to request
        JobResponseListener<KnowledgeBaseEntity> listener = new JobResponseListener<KnowledgeBaseEntity>(null, null) {
            @Override
            public void onRequestSucceed(KnowledgeBaseEntity response) {
                // A cancelled job ignores the response completely, including the null check below.
                if (PostActionJob.this.isCanceled()) {
                    return;
                }
                Log.d(TAG, "getNextPage() - onRequestSucceed() called with: response = [" + response + "]");
                super.onRequestSucceed(response);

                // A null body counts as a failure, so it goes through onRequestFailed and the
                // local value is reverted too.
                if (response == null) {
                    onRequestFailed(RequestError.getGeneralError("response == null ", new Exception()));
                    return;
                }

            }

            @Override
            public void onRequestFailed(final RequestError requestError) {
                if (PostActionJob.this.isCanceled()) {
                    return;
                }
                // On failure the opposite of actionValue is stored locally: if true was sent,
                // false is written back for entityId and actionType.
                final String errorMessage = "postAction.error() id = " + entityId + ", actionType = " + actionType + ", actionValue = " + actionValue + ". error = " + requestError.getMessage();
                Throwable throwable = requestError.getThrowable();

                Log.e(TAG, errorMessage, throwable);

                AndroidUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.showForDevDebug(errorMessage);
                    }
                });

                //error, revert the action locally
                DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityActionSync(entityId, actionType, !actionValue);

                PostActionJob.this.setError(throwable);
                super.onRequestFailed(requestError);
            }
        };


        //Execute request
        try {
            // The request runs synchronously and reports through the listener; an exception thrown
            // by the call itself is routed to the same onRequestFailed, so the revert happens in
            // both cases.
            RequestManager.getInstance()
                    .getKnowledgeRequestManager().postActionSync(entityId, actionType, actionValue, listener);
        } catch (Exception e) {
            Log.e(TAG, "getNextPage() failed.");
            setError(e);
            listener.onRequestFailed(RequestError.getGeneralError(e.getMessage(), e));
        }
        // performLoad is true at this point, so the method returns true even after a failed
        // request; the failure is recorded only through setError.
        return performLoad;
    }


    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        // Every run reports the fixed JOB_TAG, while scheduling uses the per-entity tag from
        // getJobTag.
        return JOB_TAG;
    }



    /**
     * Joins the parts with '#'; for example, id 42 and type "like" give
     * "knowledge_post_action#42#like".
     */
    public static String getJobTag(int id, String actionType) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(id), actionType});
    }
}
