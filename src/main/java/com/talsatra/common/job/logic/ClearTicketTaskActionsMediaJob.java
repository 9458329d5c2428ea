/*
 * Deletes the local media files of one ticket task once no procedure upload jobs remain for it.
 * scheduleJob puts the task UUID in the extras and starts the job after a 10-second delay, under a
 * tag made for that task. The handler reads the UUID back. While uploads for it are pending it
 * returns false, which the log calls rescheduling. Otherwise it deletes the files and logs how
 * many were removed.
 */
package com.talsatra.common.job.logic;

import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.job.core.FBJob;
import com.talsatra.common.job.core.FBJobManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.logic.TicketTaskFileUtils;

public class ClearTicketTaskActionsMediaJob extends FBJob {

    private static final String LOG_TAG = "ClearTicketTaskActionsMediaJob";

    public static final String JOB_TAG = "clear_ticket_task_actions_media_job";

    private static final int JOB_START_DELAY_MS = 10_000;

    private static final String PARAM_EXTRA_KEY_TICKET_TASK_UUID = "ticket_task_uuid";

    public static void scheduleJob(String ticketTaskUuid) {
        Log.d(LOG_TAG, "scheduleJob()");
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString(PARAM_EXTRA_KEY_TICKET_TASK_UUID, ticketTaskUuid);

        scheduleOneTimeJobWithDelay(getJobTag(ticketTaskUuid), extras, JOB_START_DELAY_MS);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        PersistableBundleCompat extras = params.getExtras();
        // If the extras hold no UUID, an empty string is used.
        String ticketTaskUuid = extras.getString(PARAM_EXTRA_KEY_TICKET_TASK_UUID, "");

        // Checked before deleting, so files still needed by a pending upload are not removed.
        if (FBJobManager.isProcedureUploadJobsPresent(ticketTaskUuid)) {
            Log.d(LOG_TAG, "Rescheduling the job, since there's media actions uploads pending");
            return false;
        }

        int deletedFilesCount = TicketTaskFileUtils.deleteLocalFilesForProcedure(ticketTaskUuid);
        Log.d(LOG_TAG, "Finished cleaning, deleted media items count: " + deletedFilesCount);
        return true;
    }

    public static String getJobTag(String ticketTaskUuid) {
        // Joins with '#', so the UUID abc gives clear_ticket_task_actions_media_job#abc.
        return TextUtils.join("#", new String[]{JOB_TAG, ticketTaskUuid});
    }

    @Override
    protected String getJobIdentifierTag(Job.Params extras) {
        // The identifier tag is the bare JOB_TAG and is shared by every task, unlike the
        // scheduling tag.
        return JOB_TAG;
    }
}
