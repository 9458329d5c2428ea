/*
 * Uploads a knowledge asset's local image to S3 and then sends the asset to the server, storing
 * the server's copy in the database and optionally toasting the outcome. The companion schedules a
 * one-time job per asset id on a connected network, passing an S3 single-upload task plus the
 * asset id and notify flag in the extras. onHandleJob loads the asset into the asset field before
 * delegating to the S3 base class, since updateS3TaskIfNeeded and updateOnSingleUploadSuccess read
 * that lateinit field. After a successful image upload the S3 URL replaces the local path in
 * memory and in the database, so the later server update carries it.
 */
package com.talsatra.common.job.knowledge

import android.text.TextUtils
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB
import com.talsatra.common.communication.managers.RequestManager
import com.talsatra.common.job.core.FBJob
import com.talsatra.common.job.core.FBJobManager
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.utils.ImageManager
import com.talsatra.common.utils.Log
import com.talsatra.common.utils.Toaster
import com.talsatra.common.utils.s3uploader.AbsS3Task
import com.talsatra.common.utils.s3uploader.BitmapUtil
import com.talsatra.common.utils.s3uploader.S3SingleUploadTask
import com.talsatra.common.utils.s3uploader.S3UploadJobIntentService
import com.talsatra.fieldbitcommon.R
import java.io.File

class UploadAssetEntityJob : S3UploadJobIntentService() {

    companion object {

        const val JOB_TAG = "upload_asset_entity_job"

        private const val TAG_ASSET_IMAGE = "asset_image"

        private const val LOG_TAG = "UploadAssetEntityJob"

        /**
         * 4 * 1024 * 1024 = 4194304, the limit passed to resizeImageIfNeededSync.
         */
        private const val MAX_IMAGE_SIZE = 1024 * 1024 * 4

        private const val PARAM_EXTRA_KEY_ASSET_ID = "asset_id"

        private const val PARAM_EXTRA_KEY_NOTIFY = "notify"

        fun scheduleJob(assetId: Int) {

            scheduleJob(assetId, true)
        }

        fun scheduleJob(assetId: Int, notify: Boolean) {

            // Schedules without consulting isRunning, so a caller that wants to avoid a duplicate
            // job for the same asset must check it first.
            FBJob.scheduleOneTimeJobNow(getJobTag(assetId), getExtras(assetId, notify), JobRequest.NetworkType.CONNECTED)
        }

        private fun getExtras(assetId: Int, notify: Boolean): PersistableBundleCompat {

            // The task carries only the asset_image tag at this point; updateS3TaskIfNeeded later
            // sets filePath on the task it receives.
            val singleUploadTaskData =
                    S3SingleUploadTask(TAG_ASSET_IMAGE, null, null, true)

            val extras = S3UploadJobIntentService.getExtras(singleUploadTaskData)

            extras.putInt(PARAM_EXTRA_KEY_ASSET_ID, assetId)

            extras.putBoolean(PARAM_EXTRA_KEY_NOTIFY, notify)

            return extras
        }

        private fun getJobTag(sceneId: Int): String {
            return TextUtils.join("#", arrayOf(JOB_TAG, sceneId.toString()))
        }

        fun isRunning(assetId: Int) = FBJobManager.isJobPendingOrRunningForTag(getJobTag(assetId))
    }

    private var assetId: Int = 0
    private lateinit var asset: KnowledgeAssetEntityDB

    override fun getJobIdentifierTag(params: Job.Params) = JOB_TAG

    override fun onHandleJob(params: Job.Params): Boolean {

        var jobResult = false

        val bundleExtras = params.extras

        // A missing key yields 0 as the asset id.
        assetId = bundleExtras.getInt(PARAM_EXTRA_KEY_ASSET_ID, 0)

        val dbAsset = DataBaseManager.getInstance().knowledgeEntitiesDbManager.getAssetItemByIdSync(assetId)

        // An asset no longer in the database ends the job as a success without any toast.
        if (dbAsset == null) {
            return true
        }

        asset = dbAsset

        // Only a non-empty local-format URL triggers the S3 upload first; an empty or already
        // remote URL goes straight to the server, and if the base upload returns false the asset
        // is not sent and jobResult stays false.
        if (!TextUtils.isEmpty(asset.imageUrl))
        {
            if (ImageManager.isLocalUrlFormat(asset.imageUrl)) {
                val bundle = super.onHandleJob(params)

                if (bundle)
                    jobResult = uploadEntityToServer()
            } else {
                jobResult = uploadEntityToServer()
            }
        } else {
            jobResult = uploadEntityToServer()
        }

        // The toast is shown unless the scheduler explicitly passed notify = false.
        val notify = bundleExtras.getBoolean(PARAM_EXTRA_KEY_NOTIFY, true)

        if (notify) {
            Toaster.showShort(if (jobResult) R.string.knowledge_updated_successfully else R.string.knowledge_updated_failed)
        }

        return jobResult
    }

    private fun uploadEntityToServer(): Boolean {

        val assetFuture = RequestManager.getInstance().knowledgeRequestManager.updateAssetSync(asset)

        // A null result means the server update failed; a returned asset is written to both the
        // base-entity and entity tables.
        assetFuture?.let {
            DataBaseManager.getInstance().knowledgeEntitiesDbManager.updateKnowledgeBaseEntitiesSync(listOf(it))
            DataBaseManager.getInstance().knowledgeEntitiesDbManager.updateKnowledgeEntitiesSync(listOf(it))
        }

        return assetFuture != null
    }

    override fun updateS3TaskIfNeeded(task: AbsS3Task) {

        // The local file URI prefix is dropped so File receives a plain filesystem path.
        val filePath = ImageManager.dropLocalFileUriPrefix(asset.imageUrl)

        val resizedFile = BitmapUtil.resizeImageIfNeededSync(File(filePath), MAX_IMAGE_SIZE)

        // Falls back to the original local path when resizing returns null.
        val finalFilePath = resizedFile?.absolutePath ?: ImageManager.dropLocalFileUriPrefix(asset.imageUrl)

        (task as S3SingleUploadTask).filePath = finalFilePath
    }

    override fun updateOnSingleUploadSuccess(fileTag: String, filePath: String, fileUrlOnS3: String) {

        // Other file tags are ignored; for the asset image, updating the in-memory asset as well
        // as the database means uploadEntityToServer sends the S3 URL rather than the local path.
        if (fileTag == TAG_ASSET_IMAGE) {

            Log.d(LOG_TAG, "Uploaded asset image file: $fileUrlOnS3")

            asset.imageUrl = fileUrlOnS3

            DataBaseManager.getInstance().knowledgeEntitiesDbManager.updateAssetImageUrl(assetId, asset.imageUrl)
        }
    }

    /**
     * Answers false whatever the failed task is.
     */
    override fun returnJobResultOnFail(task: AbsS3Task?) = false
}
