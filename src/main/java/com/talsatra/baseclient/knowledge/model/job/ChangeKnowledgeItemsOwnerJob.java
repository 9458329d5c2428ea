/*
 * Background job that gives a set of knowledge items to a new owner on the server once a network
 * is connected, then records the change locally and shows a toast per item. scheduleJob puts the
 * ids and user id into the job extras, and onHandleJob reads them back and calls the server. Only
 * on server success are the local rows updated and the toasts shown. The job fails if the base
 * network job's check fails, the server returns false or the call throws IOException.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.R;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.Toaster;

import java.io.IOException;
import java.util.Arrays;

public class ChangeKnowledgeItemsOwnerJob extends FBNetworkJob {

    private static final String TAG = "ChangeKnowledgeItemsOwnerJob";

    /**
     * Extras keys; scheduleJob writes and onHandleJob reads under the same names.
     */
    private static final String PARAM_EXTRA_IDS = "ids";
    private static final String PARAM_EXTRA_NEW_USER_ID = "new_user_id";
    public static final String JOB_TAG = "knowledge_item_change_owner";


    /**
     * The scheduling tag holds both the ids and the user: ids [3, 7] and user 12 give
     * knowledge_item_change_owner#[3, 7]#12.
     */
    public static void scheduleJob(int[] ids, int userId) {
        Log.d(TAG, "scheduleJob() called with: ids = [" + Arrays.toString(ids) + "], " +
                "userId = [" + userId + "]");

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putIntArray(PARAM_EXTRA_IDS, ids);
        extras.putInt(PARAM_EXTRA_NEW_USER_ID, userId);

        scheduleOneTimeJobNow(getJobTag(ids, userId), extras, JobRequest.NetworkType.CONNECTED);
    }

    @Override
    protected boolean onHandleJob(@NonNull Job.Params params) {

        Log.d(TAG, "onHandleJob: ");

        // The base job's check runs first; if it fails, nothing is sent.
        boolean succeeded = super.onHandleJob(params);
        if (!succeeded) {
            return false;
        }

        PersistableBundleCompat extras = params.getExtras();
        final int[] ids = extras.getIntArray(PARAM_EXTRA_IDS);
        // -1 is the fallback when the extra is missing.
        int newUserId = extras.getInt(PARAM_EXTRA_NEW_USER_ID, -1);


        // A null or empty array skips all work and returns the base check's result, which is true
        // at this point.
        if (ids != null && ids.length > 0) {

            succeeded = updateServerItemsOwner(ids, newUserId);

            if (succeeded) {

                // Local rows get the id and name of the user held by FBStateManager; newUserId is
                // passed to the server call only.
                DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntitiesOwnerStateSync(ids,
                        FBStateManager.getInstance().getUserData().getUserId(), FBStateManager.getInstance().getUserData().getUserName());


                // One toast per item, each preceded by its own synchronous database read.
                for (int id : ids) {
                    showToast(id);
                }
            }
        }

        return succeeded;
    }

    /**
     * Chooses the message by the stored type: ASSET and SPATIAL_SCENE have their own strings, and
     * every other type gets the default one. The item must be present in the local database.
     */
    private void showToast(int id) {

        KnowledgeBaseEntityDB knowledgeItem = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getBaseEntityByIdSync(id);

        String text = null;
        //is Site
        if (knowledgeItem.getType().equals("ASSET")) {
            text = ResourcesManager.getString(R.string.site_take_ownership_success, knowledgeItem.getName());
        }
        //is Scene
        else if (knowledgeItem.getType().equals("SPATIAL_SCENE")) {
            text = ResourcesManager.getString(R.string.scene_take_ownership_success, knowledgeItem.getName());
        }
        //is anything else
        else {
            text = ResourcesManager.getString(R.string.default_item_take_ownership_success, knowledgeItem.getName());
        }

        Toaster.show(text);
    }

    /**
     * An IOException counts as failure; otherwise the server's boolean is returned as given.
     */
    private boolean updateServerItemsOwner(int[] ids, int newUserId) {
        boolean succeeded;
        try {
            succeeded = RequestManager.getInstance().getKnowledgeRequestManager().changeKnowledgeItemsOwner(ids, newUserId);
        } catch (IOException e) {
            succeeded = false;
        }

        return succeeded;
    }

    public static String getJobTag(int[] ids, int userId) {
        return TextUtils.join("#", new String[]{JOB_TAG, Arrays.toString(ids), String.valueOf(userId)});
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
