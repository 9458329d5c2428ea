/*
 * Schedules and runs a background job that syncs one user's translation archive from a URL, then
 * reloads that user's translations. Scheduling uses a tag per user so that each user has at most
 * one pending or running job. The URL and user id travel in the job extras and are read back in
 * onHandleJob.
 */
package com.talsatra.common.job.general

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.job.core.FBJobManager
import com.talsatra.common.job.core.FBNetworkJob
import com.talsatra.translationrepository.TranslationManager
import com.talsatra.translationrepository.usecase.SyncTranslationArchiveUseCase
import timber.log.Timber

class TranslationSyncJob : FBNetworkJob() {

    companion object {
        const val JOB_TAG: String = "translation_file_sync_job"
        private const val PARAM_EXTRA_KEY_FILE_URL: String = "translation_file_url"
        private const val PARAM_EXTRA_KEY_USER_ID: String = "user_id"

        /**
         * Builds a tag per user, for example user "42" gives "translation_file_sync_job#42", so
         * separate users never block each other's jobs.
         */
        fun getJobTag(userId: String): String {
            return "$JOB_TAG#$userId"
        }

        private fun isRunning(userId: String): Boolean {
            return FBJobManager.isJobPendingOrRunningForTag(getJobTag(userId))
        }

        /**
         * Skips scheduling while a job with this user's tag is pending or running, so repeated
         * calls do not queue duplicates.
         */
        private fun scheduleOneIfNeeded(translationFieldUrl: String?, userId: String) {
            if (!isRunning(userId)) {
                scheduleOneTimeJobNow(getJobTag(userId), getExtras(translationFieldUrl,userId), JobRequest.NetworkType.CONNECTED)
            }
        }

        private fun getExtras(translationFieldUrl: String?, userId: String?): PersistableBundleCompat {
            val extras = PersistableBundleCompat()
            extras.putString(PARAM_EXTRA_KEY_USER_ID, userId)
            // A null URL is stored as an empty string, because the extras are read back with "" as
            // the default.
            extras.putString(PARAM_EXTRA_KEY_FILE_URL, translationFieldUrl ?: "")
            return extras
        }

        fun scheduleJob(translationFieldUrl: String?, userId: String) {
            Timber.d("scheduleJob with $translationFieldUrl and userId: $userId")
            scheduleOneIfNeeded(translationFieldUrl, userId)
        }
    }

    override fun onHandleJob(params: Job.Params): Boolean {
        // When the parent check fails, the log treats it as having no connection; no sync is tried
        // and false is returned.
        if (!super.onHandleJob(params)) {
            Timber.d("No internet -> reschedule")
            return false
        }
        val translationFieldUrl = params.extras.getString(PARAM_EXTRA_KEY_FILE_URL, "")
        val userId = params.extras.getString(PARAM_EXTRA_KEY_USER_ID, "")
        val success = SyncTranslationArchiveUseCase(BaseTalsaTraApplication.getContext()).run {
            invoke(userId!!, translationFieldUrl)
        }
        // Reload only when the use case succeeded and reported true. A successful result of false
        // counts as success, but the translations are left as they are.
        if(success.isSuccess && success.getOrNull() == true) {
            TranslationManager.reloadTranslationsForUser(BaseTalsaTraApplication.getContext(), userId)
        }
        // The return value follows only whether the use case call succeeded, not whether anything
        // changed.
        return success.isSuccess
    }

    /**
     * Returns the shared base tag without the user suffix, unlike the tag used when scheduling.
     */
    override fun getJobIdentifierTag(params: Job.Params): String {
        return JOB_TAG
    }
}
