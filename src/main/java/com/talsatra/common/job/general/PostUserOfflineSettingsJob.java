/*
 * Pushes the offline mode settings to the server once a network connection exists. Scheduling
 * stores nothing in the job; when the job runs, it reads the current settings from persistence and
 * sends them with a synchronous request.
 */
package com.talsatra.common.job.general;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.ticketServerInterface.responses.OfflineSettings;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.Log;

/**
 * Saves the stored offline mode settings on the server
 */
public class PostUserOfflineSettingsJob extends FBNetworkJob {
    private static final String LOG_TAG = "PostUserOfflineSettingsJob";

    public PostUserOfflineSettingsJob() {
    }

    public static final String JOB_TAG = "post_user_offline_settings_job";

    /**
     * The settings argument is not stored, so the job sends whatever settings are persisted when
     * it runs, not the ones passed here.
     */
    public static void scheduleJob(OfflineSettings offlineSettings) {
        Log.d(LOG_TAG, "scheduleJob()");

        scheduleOneTimeJobNow(JOB_TAG, null, JobRequest.NetworkType.CONNECTED);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        // Without a network the job ends here as failed and sends no request.
        boolean superOnHandleJob = super.onHandleJob(params);
        if (!superOnHandleJob) {
            return false;
        }

        try {
            Log.d(LOG_TAG, "onHandleJob");
            OfflineSettings offlineSettings = PersistenceManager.getInstance().getOfflineSettings();
            RequestManager.getInstance().getUserRequestManager().saveOfflineSettingsSync(offlineSettings);
            Log.d(LOG_TAG, "offline settings were saved on server");
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Job failed:", e);
            setError(e);
            return false;
        }
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }
}
