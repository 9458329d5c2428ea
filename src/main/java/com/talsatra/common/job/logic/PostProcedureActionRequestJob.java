/*
 * Reports a procedure state change for a ticket task to the ticket server. scheduleJob stores the
 * state name, task UUID, current time and task id, and queues a connected-network job tagged by
 * UUID. onHandleJob returns false, leaving the work undone, in four cases: the base network check
 * fails, the task id cannot be found, a terminal state still has uploads pending, or an exception
 * occurs. Otherwise it sends the action synchronously and returns true.
 */
package com.talsatra.common.job.logic;

import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.core.FBJobManager;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;

public class PostProcedureActionRequestJob extends FBNetworkJob {

    public static final String JOB_TAG = "post_procedure_action_job";

    private static final String PARAM_EXTRA_KEY_PROCEDURE_STATE = "procedure_state";
    private static final String PARAM_EXTRA_KEY_TASK_ID = "task_id";
    private static final String PARAM_EXTRA_KEY_TASK_UUID = "task_uuid";
    private static final String PARAM_EXTRA_ACTION_TIME = "action_time";

    private static final String TAG = "PostProcedureActionRequestJob";

    public static void scheduleJob(ProcedureState procedureState, String procedureUuid, int taskId) {
        Log.d(TAG, "scheduleJob()");
        PersistableBundleCompat extras = new PersistableBundleCompat();
        // The enum is stored by name so that valueOf can rebuild it in onHandleJob.
        extras.putString(PARAM_EXTRA_KEY_PROCEDURE_STATE, procedureState.name());
        extras.putString(PARAM_EXTRA_KEY_TASK_UUID, procedureUuid);
        extras.putLong(PARAM_EXTRA_ACTION_TIME, System.currentTimeMillis());
        extras.putInt(PARAM_EXTRA_KEY_TASK_ID, taskId);
        scheduleOneTimeJobNow(getJobTag(procedureUuid), extras, JobRequest.NetworkType.CONNECTED);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        if (!super.onHandleJob(params)) {
            return false;
        }

        try {
            Log.d(TAG, "onHandleJob");
            PersistableBundleCompat extras = params.getExtras();
            String procedureStateString = extras.getString(PARAM_EXTRA_KEY_PROCEDURE_STATE, null);
            // valueOf throws on a null or unknown name. The catch below turns that into a failed
            // run.
            ProcedureState procedureState = ProcedureState.valueOf(procedureStateString);
            String procedureUuid = extras.getString(PARAM_EXTRA_KEY_TASK_UUID, null);
            long actionTime = extras.getLong(PARAM_EXTRA_ACTION_TIME, 0);
            int taskId = extras.getInt(PARAM_EXTRA_KEY_TASK_ID, 0);
            // A task id of 0, passed in or defaulted, means it is looked up by UUID. If the stored
            // value is still 0, the task is not yet attached on the server.
            if (taskId == 0) {
                taskId = DataBaseManager.getInstance().getTicketTaskIdByUuidSync(procedureUuid);
                if (taskId == 0) {
                    Log.d(TAG, "Task id is 0, procedure wasn't attached to a ticket on server yet -> rescheduling");
                    return false;
                }
            }

            // Only CANCELED, ENDED and DELETED wait for pending uploads. Any other state is sent
            // even while uploads run.
            if (procedureState == ProcedureState.CANCELED || procedureState == ProcedureState.ENDED || procedureState == ProcedureState.DELETED) {
                boolean shouldPostpone = FBJobManager.isProcedureUploadJobsPresent(procedureUuid);
                if (shouldPostpone) {
                    Log.d(TAG, "Postponing setting the procedure state to " + procedureState + " for procedure " + procedureUuid + " due to upload jobs pending");
                    return false;
                }
            }

            // The time sent is the scheduling time taken from the extras, not the time of this
            // run.
            RequestManager.getInstance().getTicketRequestManager().sendTicketProcedureActionSync(procedureState, procedureUuid, actionTime, taskId);
            Log.d(TAG, procedureUuid + " procedure state changed to: " + procedureState);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Job failed:", ex);
            setError(ex);
        }
        return false;
    }

    public static String getJobTag(String procedureUuid) {
        // For example, the UUID abc gives post_procedure_action_job#abc, one tag for each
        // procedure.
        return TextUtils.join("#", new String[]{JOB_TAG, procedureUuid});
    }

    @Override
    protected String getJobIdentifierTag(Job.Params extras) {
        return JOB_TAG;
    }
}
