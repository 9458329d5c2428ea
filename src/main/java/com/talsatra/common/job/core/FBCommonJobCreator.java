/*
 * Builds the job object for a scheduled tag when the job library asks for one. The part of the tag
 * before the first "#" selects the class, so per-item tags such as
 * "update_message_with_media_upload#42" map to the same job kind. Each call returns a new
 * instance.
 */
package com.talsatra.common.job.core;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.talsatra.common.job.chat.UpdateChatMessageWithUploadedMediaJob;
import com.talsatra.common.job.general.RefreshAWSCredentialsJob;
import com.talsatra.common.job.general.TranscodingVideoJob;
import com.talsatra.common.job.general.TranslationSyncJob;
import com.talsatra.common.job.knowledge.GetLongTextBodyJob;
import com.talsatra.common.job.knowledge.update.UpdateKnowledgeImagesDirsJob;
import com.talsatra.common.utils.s3uploader.S3UploadJobIntentService;

public class FBCommonJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        Job job;

        // These literals must match the tags the jobs are scheduled with; only the chat media job
        // shares its constant, the others are written out here.
        switch (FBJob.getJobIdentifierTag(tag)) {
            case "translation_file_sync_job":
                job = new TranslationSyncJob();
                break;
            case "get_long_text_body_job":
                job = new GetLongTextBodyJob();
                break;
            case "post_upload_data_job":
                job = new S3UploadJobIntentService();
                break;
            case "knowledge_image_dirs_update":
                job = new UpdateKnowledgeImagesDirsJob();
                break;
            case UpdateChatMessageWithUploadedMediaJob.JOB_TAG:
                job = new UpdateChatMessageWithUploadedMediaJob();
                break;
            case "transcoding_video_job":
                job = new TranscodingVideoJob();
                break;
            case "refresh_aws_credentials":
                job = new RefreshAWSCredentialsJob();
                break;
            // Null tells the job library this creator has no job for the tag.
            default:
                job = null;
                break;
        }

        return job;
    }
}
