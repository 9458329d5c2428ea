/*
 * Uploads the file of one ticket task media action to S3 as a one-time job that needs a connected
 * network, built on the S3 upload job service. Scheduling builds an S3SingleUploadTask for the
 * action's file and stores the serialized action and task uuid beside it in the extras. When the
 * job runs, onHandleJob restores the action and uuid into fields before the base class handles the
 * upload. The overridden hooks read those fields: video actions can swap in a transcoded file, and
 * a successful upload posts a sticky event that writes the resulting url into the stored task.
 */
package com.talsatra.common.job.logic;

import android.net.Uri;
import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.ticket_task.TicketTaskActionMediaUploadedEvent;
import com.talsatra.common.chat.utils.S3ChatMediaUploadUtils;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordVideoTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskMediaAction;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ParseUtils;
import com.talsatra.common.utils.logic.TicketTaskFileUtils;
import com.talsatra.common.utils.s3uploader.AbsS3Task;
import com.talsatra.common.utils.s3uploader.S3SingleUploadTask;
import com.talsatra.common.utils.s3uploader.S3UploadJobIntentService;
import com.talsatra.common.utils.video.VideoManagerHelper;
import com.google.gson.reflect.TypeToken;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Used for handling all S3 TicketTask media uploads, as well as everything that is run after the upload is finished.
 */
public class UploadTicketTaskActionMediaToS3Job extends S3UploadJobIntentService {

    private static final String LOG_TAG = "TaskActionMediaToS3Job";

    public static final String JOB_TAG = "upload_ticket_task_action_media";

    /**
     * Uploads go under the "Ticket_tasks" folder's "media" subfolder, joined with the platform
     * file separator.
     */
    private static final String TICKET_TASK_BUCKET = "Ticket_tasks" + File.separator + "media";

    private static final String PARAM_EXTRA_KEY_ACTION_ENTITY = "action_entity";
    private static final String PARAM_EXTRA_KEY_TASK_UUID = "task_uuid";


    /**
     * Both fields are set in onHandleJob before the base upload runs, and are read by the
     * overridden callbacks.
     */
    private TicketTaskAction mTicketTaskAction;
    private String mTicketTaskUuid;


    /**
     * When getExtras returns null, nothing is scheduled. The tag combines the action's item id and
     * the task uuid.
     */
    public static void scheduleJob(TicketTaskMediaAction ticketTaskAction, String taskUuid, String msgTimestamp) {
        PersistableBundleCompat extras = getExtras(ticketTaskAction, taskUuid, msgTimestamp);
        if(extras==null){
            Log.e(LOG_TAG, "Wrong arguments, deny scheduling the job");
            return;
        }

        scheduleOneTimeJobNow(getJobTag(ticketTaskAction.getItemId(), taskUuid), extras, JobRequest.NetworkType.CONNECTED);
    }

    protected static PersistableBundleCompat getExtras(TicketTaskMediaAction ticketTaskAction, String taskUuid, String msgTimestamp){
        // A null upload uri means the action's local file is gone, so no extras are built.
        if(ticketTaskAction.getMediaFileUriForS3Upload()==null){
            Log.d(LOG_TAG, "Action local file doesn't exist, action was removed");
            return null;
        }

        Uri fileUri = Uri.parse(ticketTaskAction.getMediaFileUriForS3Upload());
        // A uri without a path cannot be turned into a file for upload.
        if(fileUri==null || fileUri.getPath()==null){
            Log.e(LOG_TAG, "Not possible to upload action file, file doesn't exist: "+fileUri);
            return null;
        }

        File attachmentFile = new File(fileUri.getPath());
        // The file tag comes from the action's S3 upload type tag and the message timestamp.
        String fileTag = S3ChatMediaUploadUtils.generateFileTagForExternalMessageRequest(ticketTaskAction.getS3UploadTypeTag(), msgTimestamp);
        S3SingleUploadTask uploadTask = new S3SingleUploadTask(fileTag, attachmentFile.getPath(), TICKET_TASK_BUCKET, false);
        // The base extras built from the upload task come first; the action JSON and task uuid are
        // added to them under their own keys.
        PersistableBundleCompat extras = getExtras(uploadTask);
        extras.putString(PARAM_EXTRA_KEY_ACTION_ENTITY, ParseUtils.getTicketTasksParser().toJson(ticketTaskAction));
        extras.putString(PARAM_EXTRA_KEY_TASK_UUID, taskUuid);
        return extras;
    }

    /**
     * Restores the action and the task uuid from the job extras before the upload starts.
     */
    @Override
    protected boolean onHandleJob(Job.Params params) {
        PersistableBundleCompat extras = params.getExtras();
        // The action is parsed with the base KnowledgeBaseEntityDB type token. The later casts to
        // TicketTaskMediaAction and RecordVideoTaskAction depend on the concrete type the parser
        // returns.
        mTicketTaskAction = ParseUtils.getTicketTasksParser().fromJson(extras.getString(PARAM_EXTRA_KEY_ACTION_ENTITY, null), new TypeToken<KnowledgeBaseEntityDB>() {}.getType());
        mTicketTaskUuid = extras.getString(PARAM_EXTRA_KEY_TASK_UUID, null);

        return super.onHandleJob(params);
    }

    @Override
    protected void updateOnSingleUploadSuccess(String fileTag, String bucketName, String url) {
        super.updateOnSingleUploadSuccess(fileTag, bucketName, url);
        Log.d(LOG_TAG, "updateOnSingleUploadSuccess: "+url);
        // The consume callback removes the sticky event and writes the url into the stored task's
        // action. If the task row no longer exists, it does nothing.
        FBEventBus.postStickyWithConsumeCheck(new TicketTaskActionMediaUploadedEvent(mTicketTaskUuid, mTicketTaskAction, url), event -> {
            Log.d(LOG_TAG, "Handling the update on job");
            FBEventBus.getBus().removeStickyEvent(event);
            TicketTask ticketTask = DataBaseManager.getInstance().getTicketTaskByUuidSync(mTicketTaskUuid);
            if(ticketTask==null){
                return;
            }

            TicketTaskFileUtils.updateTicketTaskActionWithValue(ticketTask, (TicketTaskMediaAction) mTicketTaskAction, url);
        });
    }

    @Override
    protected void updateS3TaskIfNeeded(AbsS3Task absS3Task) {
        // Only video-recording actions are transcoded; all other actions upload their original
        // file path.
        if(mTicketTaskAction instanceof  RecordVideoTaskAction){
            S3SingleUploadTask singleTask = (S3SingleUploadTask) absS3Task;
            singleTask.setFilePath(transcodeVideoIfNeeded(singleTask.getFilePath(), ((RecordVideoTaskAction) mTicketTaskAction).getVideoResolution()));
        }
    }

    private String transcodeVideoIfNeeded(String videoFilePath, int targetResolution){
        try {
            // The limit is 30,000,000 bytes of free external storage. For example, 20,000,000
            // available keeps the original path and skips transcoding.
            if (AndroidUtils.getAvailableExternalMemorySize() < 30000000L) {
                // not enough space for temp transcoding
                Log.d(LOG_TAG, "Not enough memory for transcoding");
                return videoFilePath;
            }

            String outVideoFilePath = VideoManagerHelper.getTempFile().getAbsolutePath();
            Log.d(LOG_TAG, "Trying to transcode video for: "+videoFilePath);
            // Transcoding runs synchronously into a temp file at the action's target resolution.
            // Any exception falls through to returning the original path, so the upload still goes
            // ahead with the untranscoded file.
            VideoManagerHelper.transcodeVideoSync(videoFilePath, outVideoFilePath, targetResolution);
            Log.d(LOG_TAG, "Transcoded video file into: " + outVideoFilePath);
            return outVideoFilePath;
        }catch (Exception e){
            Log.e(LOG_TAG, "Failed to transcode video", e);
        }

        return videoFilePath;
    }

    /**
     * For example, item id 5 and uuid "abc" give "upload_ticket_task_action_media#5#abc".
     */
    public static String getJobTag(int itemId, String taskUuid) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(itemId), taskUuid});
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * Returns false for every failed task, whatever the argument.
     */
    @Override
    protected boolean returnJobResultOnFail(@Nullable AbsS3Task absS3Task) {
        return false;
    }
}
