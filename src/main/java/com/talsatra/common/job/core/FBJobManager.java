package com.talsatra.common.job.core;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.talsatra.common.job.logic.PostProcedureActionRequestJob;
import com.talsatra.common.job.logic.UploadTicketTaskActionMediaToS3Job;
import com.talsatra.common.job.logic.UploadTicketTaskValuesToS3Job;
import com.talsatra.common.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Utility class allowing interaction with various jobs in the system
 */

public class FBJobManager {
    /**
     * Only the LOG_TAG needs no comment; the list below is matched by substring, so a longer tag
     * that contains one of these names is also treated as urgent.
     */
    private static final String LOG_TAG = "FBJobManager";
    /**
     * Tags of pending jobs that are rescheduled for immediate execution
     * once connectivity is restored
     */

    private static final List<String> URGENT_NETWORK_JOBS = Arrays.asList(
            "forward_procedure_to_ticket_action_job",
            "upload_ticket_task_values",
            "upload_ticket_task_action_media"
    );

    private FBJobManager() {
        // prevent instantiation
    }

    public static int cancelAllJobs() {
        return JobManager.instance().cancelAll();
    }

    /**
     * A job counts only while it is unfinished, but any scheduled request counts. A finished job
     * with a pending request therefore still reports true.
     */
    public static boolean isJobPendingOrRunningForTag(String jobTag) {
        Set<Job> jobs = JobManager
                .instance()
                .getAllJobsForTag(jobTag);

        for (Job job : jobs) {
            if (!job.isFinished()) {
                return true;
            }
        }

        Set<JobRequest> jobRequests = JobManager
                .instance()
                .getAllJobRequestsForTag(jobTag);

        return !jobRequests.isEmpty();
    }

    /**
     * Returns whether a job is running/scheduled based on all given
     * partial tags
     */

    private static boolean isJobPendingOrRunningForPartialTag(final String... partialTags) {
        // Every partial tag must occur as a substring. A request's tag is read with the "}" that
        // closes a running job's text (job{..., tag=...}), so a partial tag ending in "}" must end
        // the tag: "#12}" does not match "#123". With no partial tags, any existing request matches.
        Set<JobRequest> jobRequests = JobManager
                .instance()
                .getAllJobRequests();

        for (JobRequest request : jobRequests) {
            boolean foundAll = true;
            
            for (String tag : partialTags) {
                if (!(request.getTag() + "}").contains(tag)) {
                    foundAll = false;
                    break;
                }
            }

            if (foundAll) {
                return true;
            }
        }

        // Running jobs are matched through toString(), so the partial tags are searched in the
        // whole string, not in a tag field alone.
        Set<Job> jobs = JobManager
                .instance()
                .getAllJobs();

        for (Job job : jobs) {
            if (job.isFinished()) {
                continue;
            }

            boolean foundAll = true;

            for (String tag : partialTags) {
                if (!job.toString().contains(tag)) {
                    foundAll = false;
                    break;
                }
            }

            if (foundAll) {
                return true;
            }
        }

        return false;
    }

    public static void cancelJobsForTag(String jobTag) {
        int cancelled = JobManager
                .instance()
                .cancelAllForTag(jobTag);
        Log.d(LOG_TAG, "Canceled " + cancelled + " jobs for tag " + jobTag);
    }

    /**
     * Cancels every pending request and every job whose text contains all partial tags, finished
     * jobs included. A request's text is its tag and the "}" that ends a job's text. With no
     * partial tags, it cancels everything.
     */
    private static void cancelJobsForPartialTag(final String... partialTags) {
        Set<JobRequest> jobRequests = JobManager
                .instance()
                .getAllJobRequests();

        for (JobRequest request : jobRequests) {
            boolean foundAll = true;

            for (String tag : partialTags) {
                if (!(request.getTag() + "}").contains(tag)) {
                    foundAll = false;
                }
            }

            if (foundAll) {
                // request pending
                Log.d(LOG_TAG, "Canceled pending job request with tag: " + request.getTag());
                // The builder returned by cancelAndEdit() is dropped, so the request is only
                // cancelled and never rescheduled.
                request.cancelAndEdit();
            }
        }

        Set<Job> jobs = JobManager
                .instance()
                .getAllJobs();

        for (Job job : jobs) {
            boolean foundAll = true;

            for (String tag : partialTags) {
                if (!job.toString().contains(tag)) {
                    foundAll = false;
                }
            }

            if (foundAll) {
                // job running
                Log.d(LOG_TAG, "Canceled running job with tag: " + job.toString());
                job.cancel();
            }
        }
    }

    private static Set<JobRequest> findJobRequestsForTag(final String jobTag) {
        return JobManager
                .instance()
                .getAllJobRequestsForTag(jobTag);
    }

    public static void retryJobsForTag(final String jobTag) {
        Set<JobRequest> jobRequests = findJobRequestsForTag(jobTag);

        for (JobRequest request : jobRequests) {
            retryJobRequest(request);
        }
    }

    /**
     * Cancelling and rebuilding schedules a new copy with the same settings, which restarts its
     * timing window.
     */
    private static void retryJobRequest(final JobRequest jobRequest) {
        Log.d(LOG_TAG, "Retrying job: " + jobRequest.getTag());
        jobRequest
                .cancelAndEdit()
                .build()
                .schedule();
    }

    /**
     * Only pending requests are retried; jobs that are already running are left alone.
     */
    public static void onConnectivityRestored() {
        Log.d(LOG_TAG, "onConnectivityRestored, checking for urgent network jobs");

        Set<JobRequest> jobs = JobManager
                .instance()
                .getAllJobRequests();

        for (JobRequest jobRequest : jobs) {
            for (String urgentJobTag : URGENT_NETWORK_JOBS) {
                if (jobRequest.getTag().contains(urgentJobTag)) {
                    retryJobRequest(jobRequest);
                    // Stops at the first matching tag, so each request is retried at most once.
                    break;
                }
            }
        }
    }

    public static boolean isProcedureMediaActionUploadJobPresent(String procedureId) {
        return isJobPendingOrRunningForPartialTag("upload_ticket_task_action_media", "#" + procedureId + "}");
    }

    /**
     * Media upload tags also carry an action id, so they are found by partial tags. The values
     * upload has one exact tag per procedure.
     */
    public static boolean isProcedureUploadJobsPresent(String procedureId) {
        return isJobPendingOrRunningForTag(UploadTicketTaskValuesToS3Job.getJobTag(procedureId))
                || isProcedureMediaActionUploadJobPresent(procedureId);
    }

    public static boolean isWorkboxProcedureSyncingJobPresent(int workboxId) {
        return isJobPendingOrRunningForPartialTag("sync_ticket_task_job", "#" + workboxId + "}");
    }

    public static void cancelProcedureUploadJobs(String procedureId) {
        // The partial match cancels the media uploads of every action of the procedure. The id
        // ends the tag, so no other procedure whose id merely contains it is matched.
        cancelJobsForPartialTag("upload_ticket_task_action_media", "#" + procedureId + "}");
        cancelJobsForTag(UploadTicketTaskValuesToS3Job.getJobTag(procedureId));
    }

    public static void cancelProcedureMediaActionUploadJob(String procedureId, int actionId) {
        cancelJobsForTag(UploadTicketTaskActionMediaToS3Job
                .getJobTag(actionId, procedureId));
    }

    public static void retryProcedureStateJobIfPresent(String procedureId) {
        retryJobsForTag(PostProcedureActionRequestJob.getJobTag(procedureId));
    }

}
