/*
 * Sends a procedure-forward action to the ticket server and stores the ticket task it returns.
 * scheduleJob packs the ticket, procedure, version, task UUID, action time, values JSON and
 * offline flag into the extras. It queues a job that needs a connected network, tagged by task
 * UUID. onHandleJob first returns early if the base network check fails. It then takes the ticket
 * data from the extras, or from the stored ticket task when the ticket id is negative. After a
 * successful send it updates the local task and retries any pending procedure state job for the
 * UUID. onJobFinished posts a sticky event with the ids kept in the fields.
 */
package com.talsatra.common.job.logic;

import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.knowledge.ForwardProcedureEvent;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.job.core.FBJobManager;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.s3uploader.S3Manager;

public class ForwardProcedureToTicketRequestJob extends FBNetworkJob {

    public static final String JOB_TAG = "forward_procedure_to_ticket_action_job";

    private static final String PARAM_EXTRA_KEY_TICKET_ID = "ticket_id";

    private static final String PARAM_EXTRA_KEY_PROCEDURE_ID = "procedure_id";
    private static final String PARAM_EXTRA_KEY_PROCEDURE_VERSION = "procedure_version";
    private static final String PARAM_EXTRA_KEY_TASK_UUID = "task_uuid";
    private static final String PARAM_EXTRA_ACTION_TIME = "action_time";
    private static final String PARAM_EXTRA_SAVE_OFFLINE = "save_offline";
    private static final String PARAM_EXTRA_VALUES_JSON = "values_json";

    private static final String TAG = "ForwardProcedureToTicketRequestJob";

    /**
     * These fields are set in onHandleJob and read in onJobFinished. They stay 0 if handling stops
     * at the base check.
     */
    private int mProcedureId;
    private int mTicketID;

    public static void scheduleJob(int ticketId, int procedureId, int procedureVersion, String taskUuid, String valuesJson, boolean saveOffline) {
        Log.d(TAG, "scheduleJob()");
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt(PARAM_EXTRA_KEY_TICKET_ID, ticketId);
        extras.putInt(PARAM_EXTRA_KEY_PROCEDURE_ID, procedureId);
        extras.putInt(PARAM_EXTRA_KEY_PROCEDURE_VERSION, procedureVersion);
        extras.putString(PARAM_EXTRA_KEY_TASK_UUID, taskUuid);
        // The time recorded is the scheduling moment, so a delayed run still sends when the action
        // was taken.
        extras.putLong(PARAM_EXTRA_ACTION_TIME, System.currentTimeMillis());
        extras.putString(PARAM_EXTRA_VALUES_JSON, valuesJson);
        extras.putBoolean(PARAM_EXTRA_SAVE_OFFLINE, saveOffline);
        scheduleOneTimeJobNow(getJobTag(taskUuid), extras, JobRequest.NetworkType.CONNECTED);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        boolean result = super.onHandleJob(params);
        // The result of the base network check ends the run before any extras are read.
        if (result == false) {
            return false;
        }

        try {
            PersistableBundleCompat extras = params.getExtras();
            String taskUuid = extras.getString(PARAM_EXTRA_KEY_TASK_UUID, null);
            int procedureVersion;
            boolean isOffline;
            mTicketID = extras.getInt(PARAM_EXTRA_KEY_TICKET_ID, -1);
            // A negative id, including the default of -1 when the key is absent, means the ticket
            // data must come from the stored ticket task.
            if (mTicketID < 0) {
                TicketTask ticketTask = DataBaseManager.getInstance().getTicketTaskByUuidSync(taskUuid);
                mTicketID = ticketTask.getTicketId();
                // A stored ticket id that is still negative means the ticket does not yet exist on
                // the server. Returning false defers the forward.
                if (mTicketID < 0) {
                    Log.d(TAG, "Can't forward procedure to not yet created ticket(" + mTicketID + ") -> reschedule");
                    return false;
                }

                mProcedureId = ticketTask.getProcedureId();
                procedureVersion = ticketTask.getProcedureVersion();
                isOffline = ticketTask.isOffline();
            } else {
                // Missing extras fall back to 0 for the ids and the version, and to false for the
                // offline flag.
                mProcedureId = extras.getInt(PARAM_EXTRA_KEY_PROCEDURE_ID, 0);
                procedureVersion = extras.getInt(PARAM_EXTRA_KEY_PROCEDURE_VERSION, 0);
                isOffline = extras.getBoolean(PARAM_EXTRA_SAVE_OFFLINE, false);
            }
            long actionTime = extras.getLong(PARAM_EXTRA_ACTION_TIME, 0);
            // Falls back to a URL derived from the task UUID when the extras hold no values entry.
            String procedureValuesUrl = extras.getString(PARAM_EXTRA_VALUES_JSON, S3Manager.getValuesUrlFromTicketTaskUuid(taskUuid));

            // The forward is always sent with ProcedureState.NEW.
            TicketTask ticketTask = RequestManager.getInstance().getTicketRequestManager().sendTicketProcedureForwardAction(mTicketID, mProcedureId, ProcedureState.NEW, procedureVersion, taskUuid, actionTime, procedureValuesUrl, isOffline);
            // A null response is treated as a failed send.
            if (ticketTask == null) {
                return false;
            } else {
                // The local task is updated before the retry, so any retried job that reads this
                // task from the database sees the new id.
                DataBaseManager.getInstance().updateTicketTaskIdAndProcedureUrl(ticketTask);
                retryRelatedJobs(taskUuid);
                return true;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Job failed:", ex);
            // The exception is recorded through setError and the method falls through to return
            // false.
            setError(ex);
        }
        return false;
    }

    @Override
    protected void onJobFinished(Job.Params params) {
        super.onJobFinished(params);
        // Posted with the status "ended" every time the job finishes, whether the send succeeded
        // or not.
        FBEventBus.getBus().postSticky(new ForwardProcedureEvent(mTicketID, mProcedureId, "ended"));
    }

    private void retryRelatedJobs(String taskUuid) {
        FBJobManager.retryProcedureStateJobIfPresent(taskUuid);
    }

    public static String getJobTag(String procedureUuid) {
        // For example, the UUID abc gives forward_procedure_to_ticket_action_job#abc.
        return TextUtils.join("#", new String[]{JOB_TAG, procedureUuid});
    }

    @Override
    protected String getJobIdentifierTag(Job.Params extras) {
        return JOB_TAG;
    }
}
