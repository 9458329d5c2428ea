/*
 * Base for background jobs run by the job library. onRunJob wraps the subclass's onHandleJob with
 * start and finish logging, turns its boolean plus any error set through setError into a library
 * result, and keeps that result for broadcasts. Static helpers build one-time and periodic job
 * requests with preset execution windows, network rules and update-current behaviour. Tags may
 * carry a "#" suffix to tell instances apart, and getJobIdentifierTag strips it to get the job
 * kind. buildIntent and the sendJobBroadcast overloads announce job events inside the app, tagged
 * with the job kind, the extras and the last result.
 */
package com.talsatra.common.job.core;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.utils.Log;

public abstract class FBJob extends Job {

    public final static String INTENT_EXTRA_PROGRESS = "extra.fbjob.progress";
    public final static String INTENT_EXTRA_JOB_TAG = "extra.job.tag";
    public final static String INTENT_EXTRA_JOB_EXTRAS = "extra.job.extras";
    public final static String INTENT_EXTRA_JOB_RESULT = "extra.job.result";
    public static final String INTENT_ACTION_JOB_ERROR = "action.fbjob.error";
    public static final String INTENT_ACTION_JOB_PROGRESSED = "action.job.progressed";
    public static final String INTENT_ACTION_JOB_ENDED = "action.job.ended";
    public static final String INTENT_ACTION_JOB_STARTED = "action.job.started";

    /**
     * Separates the job kind from an instance suffix in a tag, as in "kind#id";
     * getJobIdentifierTag splits at its first occurrence.
     */
    public static final String JOB_TAG_SEPARATOR = "#";

    /**
     * Default one-time window: start 1 ms after scheduling and end 20 ms after the start, giving a
     * window of 1 to 21 ms.
     */
    protected static final int IMMEDIATE_JOB_START_IN_MS = 1;
    protected static final int IMMEDIATE_JOB_END_IN_MS = 20;

    public static final String TICKET = "ticket";

    private final static String TAG = "FBJob";
    private Throwable mError;
    /**
     * Result of the last run, set in onRunJob before onJobFinished; null until then, so intents
     * built earlier carry a null result.
     */
    private Result mJobResult;

    @NonNull
    @Override
    protected Job.Result onRunJob(@NonNull Job.Params params) {
        Log.i(TAG, "onRunJob() called with: params = [" + params + "]");

        onJobStarted(params);

        boolean result = onHandleJob(params);

        // An error recorded through setError during onHandleJob overrides a true return, so the
        // run counts as failed.
        Throwable error = mError;
        if (error != null) {
            Log.e(TAG, "onRunJob failed.", error);
            result = false;
        }

        // Stored before onJobFinished so broadcasts sent from that hook include the outcome.
        mJobResult = getJobResult(params, result);

        onJobFinished(params);

        return mJobResult;
    }

    /**
     * Success maps to SUCCESS. A failed periodic job ends as FAILURE and waits for its next
     * period. A failed one-time job asks for RESCHEDULE so the library runs it again.
     */
    private Job.Result getJobResult(@NonNull Job.Params params, boolean result) {
        Job.Result jobResult;

        if (result) {
            jobResult = Result.SUCCESS;
        } else if (params.isPeriodic()) {
            jobResult = Result.FAILURE;
        } else {
            jobResult = Result.RESCHEDULE;
        }

        return jobResult;
    }

    @Override
    protected void onReschedule(int newJobId) {
        Log.d(TAG, "onReschedule() called with: newJobId = [" + newJobId + "]");
        super.onReschedule(newJobId);
    }

    protected abstract boolean onHandleJob(@NonNull Params params);

    /**
     * Returns the job kind used as the tag in broadcast intents; the chat media job, for example,
     * returns its bare tag constant.
     */
    protected abstract String getJobIdentifierTag(@NonNull Job.Params params);

    protected void onJobStarted(@NonNull Job.Params params) {
        Log.i("JobTracking", "onJobStarted() called with: params = [" + params + "], params" +
                ".getExtras() = " + params.getExtras().saveToXml());
    }

    protected void onJobFinished(@NonNull Job.Params params) {
        Log.i("JobTracking", "onJobFinished() called with: params = [" + params + "], params" +
                ".getExtras() = " + params.getExtras().saveToXml());
    }

    protected void setError(Throwable error) {
        mError = error;
    }

    public Throwable getError() {
        return mError;
    }

    /**
     * Example: runs between 1 and 21 ms after scheduling on any network, with requirements not
     * enforced and update-current on for the same tag.
     */
    public static void scheduleOneTimeJobNow(String jobTag, PersistableBundleCompat extras) {
        scheduleOneTimeJob(jobTag, extras, IMMEDIATE_JOB_START_IN_MS, IMMEDIATE_JOB_START_IN_MS +
                IMMEDIATE_JOB_END_IN_MS, JobRequest.NetworkType.ANY, false, true);
    }

    /**
     * Window from delayInMs to delayInMs plus 20 ms, for example 5000 gives 5000 to 5020 ms. A
     * delay of 0 takes the start-now path, which drops the network settings and update-current.
     */
    protected static void scheduleOneTimeJobWithDelay(
            String jobTag, PersistableBundleCompat extras, int delayInMs
    ) {
        scheduleOneTimeJob(jobTag, extras, delayInMs, delayInMs + IMMEDIATE_JOB_END_IN_MS,
                JobRequest.NetworkType.ANY,
                false,
                true
        );
    }

    /**
     * A start of 0 takes the start-now path, so no window, network requirement or update-current
     * is applied.
     */
    protected static void scheduleOneTimeJobExact(String jobTag, PersistableBundleCompat extras) {
        scheduleOneTimeJob(jobTag, extras, 0, 0,
                JobRequest.NetworkType.ANY,
                false,
                true
        );
    }


    private static final int IMMEDIATE_JOB_START_IN_MS_FOR_PRE_LOLIPOP = 100;
    private static final int IMMEDIATE_JOB_START_IN_MS_SINCE_LOLIPOP = 1;
    /**
     * Same 1 ms as the default start, so scheduleOneTimeJobNowUsingCallDelay gives the same 1 to
     * 21 ms window as scheduleOneTimeJobNow.
     */
    private static final int
            IMMEDIATE_JOB_START_IN_MS_FOR_CALL_PUSH = IMMEDIATE_JOB_START_IN_MS_SINCE_LOLIPOP;

    public static void scheduleOneTimeJobNow(
            String jobTag, PersistableBundleCompat extras, JobRequest.NetworkType networkType
    ) {
        scheduleOneTimeJob(jobTag, extras, IMMEDIATE_JOB_START_IN_MS_SINCE_LOLIPOP,
                IMMEDIATE_JOB_START_IN_MS_SINCE_LOLIPOP + IMMEDIATE_JOB_END_IN_MS,
                networkType,
                false,
                true
        );
    }

    public static void scheduleOneTimeJobNowUsingCallDelay(String jobTag, PersistableBundleCompat extras) {
        scheduleOneTimeJob(jobTag, extras, IMMEDIATE_JOB_START_IN_MS_FOR_CALL_PUSH,
                IMMEDIATE_JOB_START_IN_MS_FOR_CALL_PUSH + IMMEDIATE_JOB_END_IN_MS,
                JobRequest.NetworkType.ANY,
                false,
                true
        );
    }

    /**
     * Passes a null backoff policy, so the library's default backoff stays in place.
     */
    public static void scheduleOneTimeJob(
            String jobTag,
            PersistableBundleCompat extras,
            long executionWindowStartMs,
            long executionWindowEndMs,
            JobRequest.NetworkType networkType, boolean networkEnforced, boolean updateCurrent
    ) {
        scheduleOneTimeJob(jobTag, extras, executionWindowStartMs, executionWindowEndMs,
                networkType, networkEnforced, updateCurrent,
                JobRequest.DEFAULT_BACKOFF_MS, null
        );
    }

    public static void scheduleOneTimeJob(
            String jobTag,
            PersistableBundleCompat extras,
            long executionWindowStartMs,
            long executionWindowEndMs,
            JobRequest.NetworkType networkType, boolean networkEnforced, boolean updateCurrent,
            long backoffMs,
            JobRequest.BackoffPolicy backoffPolicy
    ) {
        Log.i("JobTracking", "scheduleOneTimeJobNow() called with: tag = [" + jobTag + "], " +
                "extras = [" + extras + "], " +
                "startInMs = [" + executionWindowStartMs + "], " +
                "endInMs = [" + executionWindowEndMs + "], " +
                "networkType = [" + networkType + "], " +
                "enforced = [" + networkEnforced + "], " +
                "updateCurrent = [" + updateCurrent + "]");

        JobRequest.Builder builder = new JobRequest
                .Builder(jobTag);

        //Start window with exact time (no delay).
        if (executionWindowStartMs == 0) {
            builder.startNow();
        } else {
            builder
                    .setExecutionWindow(executionWindowStartMs, executionWindowEndMs)
                    .setRequirementsEnforced(networkEnforced)
                    .setRequiredNetworkType(networkType);
        }

        // A backoff is set only with an explicit policy; backoffMs on its own is ignored.
        if (backoffPolicy != null) {
            builder.setBackoffCriteria(backoffMs, backoffPolicy);
        }
        //Update Current does not work if start is set to now.
        if (executionWindowStartMs > 0) {
            builder.setUpdateCurrent(updateCurrent);
        }
        builder
                .setExtras(extras)
                .build()
                .schedule();
    }

    public static void schedulePeriodicJob(
            String jobTag,
            PersistableBundleCompat extras,
            long intervalMs, long flexMs
    ) {
        Log.i("JobTracking", "schedulePeriodicJob() called with: tag = [" + jobTag + "], " +
                "extras = [" + (extras != null ? extras.saveToXml() : null) + "], " +
                "intervalMs = [" + intervalMs + "], " +
                "flexMs = [" + flexMs + "]");

        // Periodic jobs always require a connected network, enforced, and run with update-current
        // on for the same tag.
        new JobRequest.Builder(jobTag)
                .setUpdateCurrent(true)
                .setPeriodic(intervalMs, flexMs)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setExtras(extras)
                .build()
                .schedule();
    }

    /**
     * Cuts the tag at the first "#": "kind#42" gives "kind", "kind#a#b" gives "kind", and a tag
     * without "#" comes back unchanged; a null tag throws.
     */
    public static String getJobIdentifierTag(String jobTag) {
        String jobIdentifierTag = jobTag;

        int indexOfSeparator = jobTag.indexOf(JOB_TAG_SEPARATOR);
        if (indexOfSeparator != -1) {
            jobIdentifierTag = jobTag.substring(0, indexOfSeparator);
        }

        return jobIdentifierTag;
    }

    @Override
    public String toString() {
        // Uses the full scheduled tag, suffix included, unlike buildIntent, which uses the bare
        // job kind.
        return getParams().getTag();
    }

    protected void sendJobBroadcast(String action) {
        Intent intent = buildIntent(action);
        sendJobBroadcast(intent);
    }

    protected void sendJobBroadcast(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    protected void sendJobBroadcast(String action, Ticket ticket) {
        Intent intent = buildIntent(action);
        intent.putExtra(TICKET, ticket);
        sendJobBroadcast(intent);
    }

    @NonNull
    protected Intent buildIntent(String action) {
        Intent intent = new Intent(action);

        Params params = getParams();
        // The job kind comes from the subclass, not from the scheduled tag, so instance suffixes
        // are left out of the broadcast.
        String jobTag = getJobIdentifierTag(params);

        intent.putExtra(FBJob.INTENT_EXTRA_JOB_TAG, jobTag);
        // Extras travel as an XML string from saveToXml rather than as a bundle.
        intent.putExtra(FBJob.INTENT_EXTRA_JOB_EXTRAS, params.getExtras().saveToXml());
        // Null when the broadcast is sent before onRunJob has computed the result, for example
        // from within onHandleJob.
        intent.putExtra(FBJob.INTENT_EXTRA_JOB_RESULT, mJobResult);

        return intent;
    }
}
