/*
 * Keeps the S3 credentials stored in the organization configuration fresh while the bucket
 * security level is "SECURE". Scheduling reads the cookie expiration delay from the stored
 * credentials and queues the job five minutes before that delay ends. When the job runs on a
 * network with a logged-in user, it requests new credentials, writes them back into the persisted
 * configuration and schedules itself again from the new delay. This forms a refresh chain that
 * stops only when a request fails, the job is canceled or the security level changes.
 */
package com.talsatra.common.job.general;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.talsatra.common.communication.callbacks.job.JobResponseListener;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.entities.configuration.S3CredentialsResponse;
import com.talsatra.common.entities.configuration.SecurityConfig;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Toaster;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class RefreshAWSCredentialsJob extends FBNetworkJob {
    private static final int JOB_EARLIEST_START_IN_MS = 1;
    /**
     * The value is 300,000 ms. It is subtracted from the cookie expiration delay so the refresh
     * happens before the cookie expires.
     */
    private static final int JOB_FLEX_DEFAULT_IN_MS = (int) TimeUnit.MINUTES.toMillis(5); // the aws refresh is scheduled at cookie expiration time minus 5 min
    /**
     * The end is 20 ms after the start, giving a 1 to 21 ms window past the requested delay.
     */
    private static final int JOB_EARLIEST_END_IN_MS = JOB_EARLIEST_START_IN_MS + 20;

    public static final String JOB_TAG = "refresh_aws_credentials";

    public static void scheduleJob(long startInMs) {
        Timber.i("scheduleJob() called with: startInMs = [" + startInMs + "]");
        // For example, startInMs 3,300,000 gives a window from 3,300,001 to 3,300,021 ms.
        scheduleOneTimeJob(JOB_TAG, null, startInMs + JOB_EARLIEST_START_IN_MS, startInMs + JOB_EARLIEST_END_IN_MS,
                JobRequest.NetworkType.CONNECTED, true, true);
    }

    public static void scheduleJobIfRequired() {
        Timber.i("scheduleJobIfRequired() called");

        OrganizationConfigurationResponse organizationConfiguration = PersistenceManager.getInstance().getOrganizationConfiguration();
        SecurityConfig securityConfig = organizationConfiguration.getSecurityConfig();

        // With no security configuration nothing is scheduled. Any level other than "SECURE" also
        // schedules nothing, which ends the refresh chain.
        if (securityConfig == null) return;

        if (JavaUtils.equals(securityConfig.getBucketSecurityLevel(), "SECURE")) {
            scheduleJob(organizationConfiguration.getS3Credentials().getCookieExpirationDelay().longValue(), JOB_FLEX_DEFAULT_IN_MS);
        }
    }

    public static void scheduleJob(long cookieExpirationDelayInMs, long flexMs) {
        Timber.i("scheduleJob() called with: cookieExpirationDelayInMs = [" + cookieExpirationDelayInMs + "], flexMs = [" + flexMs +
                "]");

        // For example, a delay of 3,600,000 ms with the 300,000 ms default flex starts the job at
        // 3,300,000 ms. A delay of 120,000 ms gives -180,000, which is clamped to 0 so the job
        // runs at once.
        long startInMs = cookieExpirationDelayInMs - flexMs;

        if (startInMs <= 0) {
            startInMs = 0;
        }

        scheduleJob(startInMs);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        boolean superOnHandleJob = super.onHandleJob(params);

        if (!superOnHandleJob) {
            return false;
        }

        if (!FBStateManager.getInstance().isLoggedIn()) {
            Timber.d("refresh AWS credentials - user not logged in");
            // Returning success here ends the chain without a request and without scheduling a
            // next refresh.
            return true;
        }

        final JobResponseListener<S3CredentialsResponse> listener = new JobResponseListener<S3CredentialsResponse>(null, null) {

            @Override
            public void onRequestSucceed(S3CredentialsResponse s3CredentialsResponse) {
                // Callbacks from a canceled job neither store credentials nor record errors.
                if (RefreshAWSCredentialsJob.this.isCanceled()) {
                    return;
                }

                Timber.d("RefreshAWSCredentialsJob - onRequestSucceed() called with: s3CredentialsResponse = [" + s3CredentialsResponse +
                        "]");

                super.onRequestSucceed(s3CredentialsResponse);

                // A null response is treated as a failure, so no empty credentials are stored.
                if (s3CredentialsResponse == null) {
                    onRequestFailed(RequestError.getGeneralError("s3CredentialsResponse == null ", new Exception()));
                    return;
                }

                OrganizationConfigurationResponse organizationConfiguration = PersistenceManager.getInstance().getOrganizationConfiguration();
                organizationConfiguration.setS3Credentials(s3CredentialsResponse);
                PersistenceManager.getInstance().setOrganizationConfiguration(organizationConfiguration, false);
                // Rescheduling after the store makes the next run use the expiration delay of the
                // new credentials.
                RefreshAWSCredentialsJob.scheduleJobIfRequired();
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                if (RefreshAWSCredentialsJob.this.isCanceled()) {
                    return;
                }

                String errMsg = "RefreshAWSCredentialsJob request failed! error = " + requestError.getMessage();
                Throwable throwable = requestError.getThrowable();
                Timber.e(throwable, errMsg);
                // The message is shown on the UI thread because the callback may arrive on the
                // job's worker thread.
                AndroidUtils.runOnUiThread(() -> Toaster.showForDevDebug(errMsg));
                RefreshAWSCredentialsJob.this.setError(throwable);
                super.onRequestFailed(requestError);
            }
        };

        try {
            RequestManager.getInstance().getUserRequestManager().refreshAWSCredentialsSync(listener);
        } catch (Exception e) {
            Timber.e(e, "refreshAWSCredentialsSync endpoint request failed!");
            setError(e);
            // Routing the exception through the listener gives a thrown request the same logging,
            // toast and error handling as a failed response.
            listener.onRequestFailed(RequestError.getGeneralError(e.getMessage(), e));
        }

        // The run is reported as successful even after a failure; failures are visible only
        // through setError.
        return true;
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }
}
