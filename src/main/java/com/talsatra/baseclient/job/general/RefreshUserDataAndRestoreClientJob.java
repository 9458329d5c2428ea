/*
 * Background job that asks the user request manager for the current user's data and reports the
 * outcome through a local broadcast. scheduleJob queues it once with a CONNECTED network type, a
 * five-second backoff and an exponential backoff policy. onHandleJob starts the request, and the
 * listener's success and error callbacks each send an INTENT_ACTION_JOB_RESTORE_ENDED broadcast
 * whose INTENT_EXTRA_JOB_RESTORE_SUCCESS extra is true or false.
 */
package com.talsatra.baseclient.job.general;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.userServerInterface.UserRequestManager;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.utils.Log;

import java.util.concurrent.TimeUnit;

public class RefreshUserDataAndRestoreClientJob extends FBNetworkJob {

    private static final String TAG = RefreshUserDataAndRestoreClientJob.class.getSimpleName();
    public static final String JOB_TAG = "refresh_user_data_and_restore_client";
    public static final String INTENT_ACTION_JOB_RESTORE_ENDED = "action.job.restore.ended";
    public static final String INTENT_EXTRA_JOB_RESTORE_SUCCESS = "extra.job.restore.success";
    private static final long BACKOFF_MS = TimeUnit.SECONDS.toMillis(5);

    public static void scheduleJob() {
        scheduleOneTimeJob(getJobTag(),
                null,
                1,
                21,
                JobRequest.NetworkType.CONNECTED,
                true,
                true,
                BACKOFF_MS,
                JobRequest.BackoffPolicy.EXPONENTIAL);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        // When the base class's handling returns false, the job stops here without requesting user
        // data and reports false.
        if (!super.onHandleJob(params)) {
            return false;
        }
        try {
            // The job's result is reported only through the listener callbacks, so this method
            // returns true whatever the request's outcome turns out to be.
            RequestManager.getInstance().getUserRequestManager().getUserData(new UserRequestManager.LoginListener() {
                @Override
                public void onStageChange(UserRequestManager.LoginListener.LoginStage newStage) {
                    Log.d(TAG, "onStageChange() called with: newStage = [" + newStage + "]");
                }

                @Override
                public void success() {
                    Log.d(TAG, "getUserData success");
                    sendRestoreJobEndedBroadcast(true);
                }

                @Override
                public void error(RequestError requestError) {
                    Log.d(TAG, "getUserData Error " + requestError.getMessage());
                    sendRestoreJobEndedBroadcast(false);
                }
            });


        } catch (Exception e) {
            // An exception while starting the request is recorded with setError, but no broadcast
            // is sent for it and the method still returns true.
            Log.e(TAG, "RefreshUserDataAndRestoreClientJob() failed!");
            setError(e);
        }

        return true;
    }


    public static String getJobTag() {
        return JOB_TAG;
    }

    /**
     * Returns the same constant as getJobTag, so every run of this job carries the same
     * identifier.
     */
    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered with it in this app's
     * process.
     */
    private void sendRestoreJobEndedBroadcast(boolean success) {
        Intent intent = buildIntent(INTENT_ACTION_JOB_RESTORE_ENDED);
        intent.putExtra(INTENT_EXTRA_JOB_RESTORE_SUCCESS, success);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
