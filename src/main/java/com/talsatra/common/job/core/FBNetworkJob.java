/*
 * Base for jobs that need a network: its handler reports only whether the device currently has
 * one, and subclasses call it first and stop when it returns false.
 */
package com.talsatra.common.job.core;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

/**
 * Base class for jobs that require an available network
 */

public abstract class FBNetworkJob extends FBJob {
    /**
     * Passes the fixed offsets 1 and 21 to FBJob, the same values RefreshAWSCredentialsJob adds to
     * its start delay, so the job is queued to run almost at once.
     */
    public static void scheduleOneTimeJobNow(final String jobTag, final PersistableBundleCompat extras,
                                             JobRequest.NetworkType networkType, final boolean isPersistent) {
        FBJob.scheduleOneTimeJob(jobTag, extras, 1L,
                21L, networkType, isPersistent, true);
    }

    private static final String TAG = "FBNetworkJob";

    @Override
    protected boolean onHandleJob(Job.Params params) {
        return checkIfNetworkAvailable();
    }

    /**
     * Detects if network is available
     */

    private boolean checkIfNetworkAvailable() {
        return NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable();
    }
}
