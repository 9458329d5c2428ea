/*
 * Background job that asks the server to delete knowledge items by id once a network is connected.
 * scheduleJob stores the ids in the extras; onHandleJob runs the base job's check, then sends the
 * delete request on AsyncTask's thread pool and returns without waiting. Its return value
 * therefore reflects only the base check. The server's answer arrives through a
 * JobResponseListener that records errors on the job and ignores failures after cancellation.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.callbacks.job.JobResponseListener;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.knowledgeServerInterface.KnowledgeRequestManager;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.core.FBNetworkJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteKnowledgeEntitiesJob extends FBNetworkJob {

    private static final String TAG = "DeleteKnowledgeEntities";

    private static final String EXTRA_KNOWLEDGE_IDS_TO_DELETE = "extra_knowledge_ids_to_delete";

    public static final String JOB_TAG = "knowledge_delete_items";

    /**
     * iDsToDelete must not be null, as getJobTag iterates over it.
     */
    public static void scheduleJob(int[] iDsToDelete) {
        Log.d(TAG, "scheduleJob() called with: iDsToDelete = [" + Arrays.toString(iDsToDelete) + "]");

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putIntArray(EXTRA_KNOWLEDGE_IDS_TO_DELETE, iDsToDelete);

        scheduleOneTimeJobNow(getJobTag(iDsToDelete), extras, JobRequest.NetworkType.CONNECTED);
    }

    @Override
    protected boolean onHandleJob(@NonNull Job.Params params) {

        Log.d(TAG, "onHandleJob: ");

        // If the base check fails, no request is made.
        boolean succeeded = super.onHandleJob(params);
        if (!succeeded) {
            return false;
        }


        PersistableBundleCompat extras = params.getExtras();

        final int[] iDsToDelete = extras.getIntArray(EXTRA_KNOWLEDGE_IDS_TO_DELETE);

        // A null array skips the request yet still returns true; an empty array is sent as is.
        if (iDsToDelete != null) {

            Log.d(TAG, "onHandleJob: iDsToDelete != null");

            // The request runs on a pool thread, so onHandleJob returns before the server answers;
            // success or failure comes back through the listener.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                KnowledgeRequestManager knowledgeRequestManager = RequestManager.getInstance().getKnowledgeRequestManager();
                JobResponseListener<Void> jobResponseListener = getJobResponseListener();

                // An IOException is logged, set as the job's error and passed to the same listener
                // as a general RequestError, so both failure paths end in onRequestFailed.
                try {
                    knowledgeRequestManager.deleteKnowledgeItems(iDsToDelete, jobResponseListener);
                } catch (IOException e) {
                    Log.e(TAG, "Deleting knowledge items with IDs = {" + Arrays.toString(iDsToDelete) + "} failed");
                    setError(e);
                    jobResponseListener.onRequestFailed(RequestError.getGeneralError(e.getMessage(), e));
                }
            });


        }

        return succeeded;
    }

    /**
     * Each call builds a new listener that logs and then defers to JobResponseListener's own
     * handling.
     */
    private JobResponseListener<Void> getJobResponseListener() {
        return new JobResponseListener<Void>() {
            @Override
            public void onRequestSucceed(Void aVoid) {
                Log.d(TAG, "onRequestSucceed:");
                super.onRequestSucceed(aVoid);
            }

            @Override
            public void onRequestFailed(@NonNull RequestError error) {
                // After cancellation a failure is dropped entirely: no log, no error set, no base
                // callback.
                if (DeleteKnowledgeEntitiesJob.this.isCanceled()) {
                    return;
                }

                Log.e(TAG, "onRequestFailed() called with: requestError = [" + error.toString() + "]");
                DeleteKnowledgeEntitiesJob.this.setError(error.getThrowable());

                super.onRequestFailed(error);
            }
        };
    }

    /**
     * The ids are collected as strings so that String.valueOf of the list gives bracketed,
     * comma-separated text: [4, 9] yields knowledge_delete_items#[4, 9].
     */
    public static String getJobTag(int[] idsToDelete) {

        List<String> strings = new ArrayList<>();
        for (int id : idsToDelete) {
            strings.add(String.valueOf(id));
        }

        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(strings)});
    }

    /**
     * Every instance reports the fixed JOB_TAG here, unlike the per-request tag used when
     * scheduling.
     */
    @Nullable
    @Override
    protected String getJobIdentifierTag(@NonNull Job.Params params) {
        return JOB_TAG;
    }
}
