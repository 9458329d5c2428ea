/*
 * Runs S3 uploads and copies as background jobs and reports each file's outcome by local
 * broadcast. scheduleJob stores the tasks as JSON in the job extras, under a tag built from their
 * file paths. onHandleJob parses them back and runs the base-class check. It then makes sure each
 * task has credentials, renewing them synchronously if needed, and dispatches it by type. Single
 * uploads use a blocking putObject, multiple uploads start TransferUtility transfers and block
 * until every listener has reported, and copies run one blocking CopyObjectRequest per file.
 * Objects are written with a private ACL and AES-256 server-side encryption under keys from
 * generateFileKey, and progress, success, failure and batch completion all go out as
 * ACTION_CHANGED_STATUS intents.
 */
package com.talsatra.common.utils.s3uploader;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.managers.S3UploadManager;
import com.talsatra.common.entities.configuration.S3CredentialsAndConfig;
import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.CloudFrontConverter;
import com.talsatra.common.utils.ExtUtil;
import com.talsatra.common.utils.Log;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Failure handling, key generation and the status broadcasts are protected so a subclass can
 * change them, and updateS3TaskIfNeeded is an empty hook that runs before each task is dispatched.
 */
public class S3UploadJobIntentService extends S3ManagerJob {

    /**
     * The constants below make up the status broadcast: ACTION_CHANGED_STATUS is the action,
     * EXTRA_STATUS carries one of the STATUS_* values, and the other extras name the file by tag
     * and path, with a progress percentage or the resulting URL where relevant.
     */
    public static final String EXTRA_STATUS = "extra_status";
    public static final String EXTRA_STATUS_FILE_PATH = "extra_status_file_path";

    /**
     * Key under which the JSON list of tasks is stored in the job extras; getExtras writes it and
     * onHandleJob reads it.
     */
    public static final String EXTRA_TASKS_INFO = "extra_upload_task_info";

    public static final String TAG = "S3UploadJobIntentService";

    public static final String EXTRA_IMAGE_TAG = "extra_image_tag";

    public static final String STATUS_IN_PROGRESS = "status_in_progress";

    public static final String STATUS_COMPLETED = "status_completed";
    /**
     * Sent with no file extras when a transfer of a multiple upload completes and none are left
     * pending.
     */
    public static final String STATUS_MULTIPLE_COMPLETED = "status_multiple_completed";

    public static final String EXTRA_STATUS_PROGRESS_VALUE             = "extra_status_progress_value";
    public static final String EXTRA_FILE_URL_ON_S3                    = "extra_file_key_on_s3";

    public static final String STATUS_ERROR = "status_error";
    public static final String ACTION_CHANGED_STATUS = "action_status";

    /**
     * Fixed identifier returned by getJobIdentifierTag and the prefix of every tag built by
     * getJobTag.
     */
    public static final String JOB_TAG = "post_upload_data_job";

    public static final String LOGS_FOLDER_SUB_PATH = "logs/android";

    /**
     * Schedules a job carrying one task. The tag is derived from the task's file paths, so
     * scheduling the same files again in the same order produces the same tag; what happens to
     * such a repeat is decided by scheduleOneTimeJobNow in the base class.
     */
    public static void scheduleJob(AbsS3Task task, JobRequest.NetworkType networkType) {
        Log.d(TAG, "scheduleJob() called with: "
                + "task = [" + task + "], networkType = ["
                + networkType + "]");

        scheduleOneTimeJobNow(getJobTag(getFilePaths(task)),
                              getExtras(task),
                              networkType);
    }

    protected static PersistableBundleCompat getExtras(AbsS3Task task) {
        return getExtras(Collections.singletonList(task));
    }

    /**
     * Serializes the whole list with the shared Gson from S3UploadManager, which onHandleJob also
     * uses to read it back, so writing and reading go through the same Gson configuration.
     */
    protected static PersistableBundleCompat getExtras(List<AbsS3Task> tasks) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString(EXTRA_TASKS_INFO, S3UploadManager.getGson().toJson(tasks));
        return extras;
    }

    /**
     * Collects the values that make up the job tag: map values for both multiple types (source
     * URLs for copies, local paths for uploads) and the single path for a single upload. Any other
     * type leaves the list empty, giving the tag JOB_TAG#[].
     */
    private static List<String> getFilePaths(AbsS3Task task) {
        List<String> result = new ArrayList<>();

        switch (task.getTaskType()) {
            case MULTIPLE_COPY:
                S3MultipleCopyTask multipleCopyRequest = (S3MultipleCopyTask) task;
                for (Map.Entry<String, String> entry: multipleCopyRequest.getFileTagsToFileUrls().entrySet()) {
                    result.add(entry.getValue());
                }
                break;

            case SINGLE_UPLOAD:
                S3SingleUploadTask singleFileUploadRequest = (S3SingleUploadTask) task;
                result.add(singleFileUploadRequest.getFilePath());
                break;

            case MULTIPLE_UPLOAD:
                S3MultipleUploadTask multipleFileUploadRequest = (S3MultipleUploadTask) task;
                for (Map.Entry<String, String> entry: multipleFileUploadRequest.getFileTagsToFilePaths().entrySet()) {
                    result.add(entry.getValue());
                }
                break;
        }

        return result;
    }

    /**
     * Returns the fixed JOB_TAG, not the per-path tag that scheduleJob schedules under.
     */
    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * The task list is parsed before the base-class check, so that if the check fails a failure
     * broadcast still goes out for every file of every task. In that case the result is the one
     * returned for the last task. An absent or empty list is logged and ends the job with true and
     * no broadcast. Once the check passes, tasks run in order, and the first task that reports
     * false stops the rest, which get no broadcast at all.
     */
    @Override
    protected boolean onHandleJob(Job.Params params) {
        boolean superResult = true;

        PersistableBundleCompat extras = params.getExtras();
        Gson gson = S3UploadManager.getGson();
        // A missing extra gives null, and Gson's fromJson returns null for null input, which the
        // empty check below then catches.
        String tasksInfoString = extras.getString(EXTRA_TASKS_INFO, null);
        // The anonymous TypeToken subclass keeps the generic List<AbsS3Task> type that erasure
        // would otherwise drop, so Gson can build a typed list.
        Type listType = new TypeToken<List<AbsS3Task>>() {
        }.getType();

        List<AbsS3Task> tasksInfo = gson.fromJson(tasksInfoString, listType);

        if(CollectionUtils.isEmpty(tasksInfo)) {
            Log.e(TAG,"onHandleJob: ", new InvalidParameterException("Tasks are empty/null"));
            return true;
        }

        if (!super.onHandleJob(params)) {
            for (AbsS3Task task: tasksInfo) {
                superResult = returnJobResultOnFail(task);
            }
            return superResult;
        }

        for (AbsS3Task task : tasksInfo) {
            boolean processed = processIntent(task);
            if (!processed) {
                // Each failed file has already been given its own error broadcast, so null sends
                // none and only gives the job's result on failure.
                return returnJobResultOnFail(null);
            }
        }

        return true;
    }

    /**
     * A task goes straight to handling only if the access key, secret key, session token and
     * bucket are all non-empty. Otherwise it first goes through one synchronous credential
     * renewal.
     */
    private boolean processIntent(@NonNull AbsS3Task task) {
        String accessKey = task.getAccessKey();
        String secretKey = task.getSecretAccessKey();
        String sessionToken = task.getSessionToken();
        String bucketName = task.getBucketName();

        if (!verifyRequest(accessKey, secretKey, sessionToken, bucketName)) {
            Log.e(TAG, "Missing attribute in task, trying to renew credentials");
            return tryToRenewCredentialsAndContinue(task);
        }

        return handleS3Task(task);
    }

    /**
     * The subclass hook runs first so it can adjust the task before dispatch. An unknown type is
     * logged and treated as done (true) with no broadcast.
     */
    private boolean handleS3Task(@NonNull AbsS3Task task) {
        updateS3TaskIfNeeded(task);

        switch (task.getTaskType()) {
            case MULTIPLE_COPY:
                S3MultipleCopyTask multipleCopyRequest = (S3MultipleCopyTask) task;
                return handleMultipleCopyRequest(multipleCopyRequest);
            case SINGLE_UPLOAD:
                S3SingleUploadTask singleFileUploadRequest = (S3SingleUploadTask) task;
                return handleSingleFileUploadRequest(singleFileUploadRequest);
            case MULTIPLE_UPLOAD:
                S3MultipleUploadTask multipleFileUploadRequest = (S3MultipleUploadTask) task;
                return handleMultipleFileUploadRequest(multipleFileUploadRequest);
            default:
                Log.e(TAG, "Unknown task type: "  + task.getTaskType());
                return true;
        }
    }

    /**
     * Empty in this class; it is called before every dispatch, including the one that follows a
     * credential renewal.
     */
    protected void updateS3TaskIfNeeded(AbsS3Task task) {
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so either counts as missing.
     */
    private boolean verifyRequest(String accessKey, String secretAccessKey, String sessionToken, String bucketName) {
        return !TextUtils.isEmpty(accessKey) &&
                !TextUtils.isEmpty(secretAccessKey) &&
                !TextUtils.isEmpty(sessionToken) &&
                !TextUtils.isEmpty(bucketName);
    }

    /**
     * Tries to renew the credentials synchronously, and if succeeds - continues handling the failed task.
     * If the renewal fails - aborting.
     *
     * @param task The failed task
     */
    private boolean tryToRenewCredentialsAndContinue(AbsS3Task task) {
        // Blocks the job thread on the credential fetch, and a null result broadcasts a failure
        // for every file in the task. On success the task goes straight to handleS3Task rather
        // than back through processIntent, so the new credentials are not checked again and
        // renewal cannot repeat.
        S3CredentialsAndConfig s3CredentialsAndConfig = S3UploadManager.getS3CredentialsAndConfigSync();
        if (s3CredentialsAndConfig == null) {
            // Handle error or authorization failure
            return returnJobResultOnFail(task);
        } else {
            // Successfully fetched credentials, continue handling the task
            task.setS3CredentialsInfo(s3CredentialsAndConfig);
            return handleS3Task(task);
        }
    }

    /**
     * Broadcasts an error for every file the task names, keyed by tag with its path or URL; null,
     * or any other type, sends nothing. It returns true in this class, and callers pass that value
     * on as the job's result on failure, so an override changes both the broadcasts and that
     * result.
     */
    protected boolean returnJobResultOnFail(@Nullable AbsS3Task task) {
        if (task instanceof S3SingleUploadTask) {
            S3SingleUploadTask singleTask = (S3SingleUploadTask) task;
            updateOnFailure(singleTask.getFileTag(), singleTask.getFilePath());
        } else if (task instanceof S3MultipleUploadTask) {
            S3MultipleUploadTask muliTask = (S3MultipleUploadTask) task;
            for (Map.Entry<String, String> entry: muliTask.getFileTagsToFilePaths().entrySet()) {
                updateOnFailure(entry.getKey(), entry.getValue());
            }
        } else if (task instanceof S3MultipleCopyTask) {
            S3MultipleCopyTask copyTask = (S3MultipleCopyTask) task;
            for (Map.Entry<String, String> entry: copyTask.getFileTagsToFileUrls().entrySet()) {
                updateOnFailure(entry.getKey(), entry.getValue());
            }
        }

        return true;
    }

    /**
     * A null or empty map is logged and reported as true without any broadcast.
     */
    private boolean handleMultipleCopyRequest(S3MultipleCopyTask task) {
        Log.d(TAG, "handleMultipleCopyRequest() ");
        Map<String, String> fileTagsToFileUrls = task.getFileTagsToFileUrls();

        if(fileTagsToFileUrls == null || fileTagsToFileUrls.isEmpty()){
            Log.e(TAG, "handleMultipleCopyRequest Missing files to copy!");
            return true;
        }

        Log.d(TAG, "handleMultipleCopyRequest() request legal, starting copy");

        return copyMultipleFiles(fileTagsToFileUrls, task.getAccessKey(), task.getSecretAccessKey(), task.getSessionToken(), task.getBucketName());
    }

    /**
     * Both tag and path must be non-empty. Only this single-file path passes the cache flag on;
     * multiple uploads don't take it.
     */
    private boolean handleSingleFileUploadRequest(S3SingleUploadTask task) {
        Log.d(TAG, "handleSingleFileUploadRequest() ");
        String fileTag  = task.getFileTag();
        String filePath = task.getFilePath();
        if(TextUtils.isEmpty(fileTag) || TextUtils.isEmpty(filePath)){
            Log.e(TAG, "handleMultipleFileUploadRequest Missing file to upload!");
            return true;
        }

        Log.d(TAG, "handleSingleFileUploadRequest() request legal, starting upload");
        return uploadFile(fileTag, filePath, task.getAccessKey(), task.getSecretAccessKey(), task.getSessionToken(),
                          task.getBucketName(), task.getFolderName(), task.isDisableCache());
    }

    /**
     * Follows the same empty-map rule as the copy handler; the folder name is turned into a key
     * prefix inside uploadMultipleFiles.
     */
    private boolean handleMultipleFileUploadRequest(S3MultipleUploadTask task) {
        Log.d(TAG, "handleMultipleFileUploadRequest() ");
        Map<String, String> fileTagsToFilePaths = task.getFileTagsToFilePaths();
        if(fileTagsToFilePaths == null || fileTagsToFilePaths.isEmpty()){
            Log.e(TAG, "handleMultipleFileUploadRequest Missing files to upload!");
            return true;
        }

        Log.d(TAG, "handleMultipleFileUploadRequest() request legal, starting upload");
        return uploadMultipleFiles(fileTagsToFilePaths, task.getAccessKey(), task.getSecretAccessKey(), task.getSessionToken(),
                                   task.getBucketName(), task.getFolderName());
    }


    /**
     * Uploads one file with a blocking putObject, so the job thread waits for the whole transfer
     * and no progress broadcasts are sent. Only AmazonClientException is caught, which covers
     * service errors as well because AmazonS3Exception extends it. On such an error this file gets
     * an error broadcast, and the shared failure result is taken with null so no second broadcast
     * goes out.
     */
    private boolean uploadFile(final String fileTag,
                               final String filePath,
                               final String accessKey,
                               final String secretAccessKey,
                               final String sessionToken,
                               final String bucketName,
                               final String folderName,
                               final boolean disableCache) {
        Log.d(TAG, "uploadFile() ");

        try {
            // Both the key's extension and the MIME type come from the local path, and the object
            // is stored at folderPath + fileKey.
            String  fileKey = generateFileKey(fileTag, filePath);
            String  mimeType = ExtUtil.getMimeTypeFromUrl(filePath);
            String  folderPath = generateFolderPath(folderName);

            Log.d(TAG, "uploadFile() Started ");
            // Has to run before mAmazonClient is used below, so the request goes out with this
            // task's credentials, including freshly renewed ones.
            createClient(accessKey, secretAccessKey, sessionToken);

            PutObjectRequest por = new PutObjectRequest(bucketName,
                                                        folderPath + fileKey,
                                                        new File(filePath)
            ).withCannedAcl(CannedAccessControlList.Private);

            setMetadata(por, mimeType, disableCache);

            mAmazonClient.putObject(por);

            Log.d(TAG, "uploadFile() Ended ");

            // The success broadcast carries the tag and local path together with the CloudFront
            // URL, which is built from the same folder path and key that were uploaded.
            updateOnSingleUploadSuccess(fileTag, filePath, CloudFrontConverter.getS3CloudFrontUrl(folderPath, fileKey));

        } catch (AmazonClientException ace) {
            Log.e(TAG, "uploadFile() " + ace.getMessage(), ace);

            if (ace instanceof AmazonS3Exception) {
                ((AmazonS3Exception) ace).getStatusCode();
            }

            updateOnFailure(fileTag, filePath);
            return returnJobResultOnFail(null);
        }

        return true;
    }

    /**
     * Builds a random UUID key and adds the extension in lower case when one is found. For
     * example, if the extension helper returns JPG the key is "<uuid>.jpg", and with no extension
     * it is just the UUID. Each call gives a new key, so uploading the same file twice creates two
     * objects.
     */
    @NonNull
    protected String generateFileKey(String fileTag,
                                     String filePath) {
        String extension = ExtUtil.getFileExtensionFromUrl(filePath);
        String fileKey = UUID.randomUUID().toString();

        if (!TextUtils.isEmpty(extension)) {
            fileKey = fileKey + "." + extension.toLowerCase();
        }

        return fileKey;
    }

    /**
     * Starts one TransferUtility upload per entry, then blocks until all of them have reported,
     * and returns areTasksFinishedSuccessfully. The counter is set to the entry count before any
     * transfer starts, so every listener's later call to onTaskFinished, on completion or on its
     * first failure, is counted against the full total.
     */
    private boolean uploadMultipleFiles(Map<String, String> fileTagsToFilePaths,
                                        final String accessKey,
                                        final String secretAccessKey,
                                        final String sessionToken,
                                        final String bucketName,
                                        final String folderName) {

        Log.d(TAG, "uploadMultipleFiles() ");
        // Declared outside the try so the catch can name the entry being set up when the error
        // hit. Both stay null if the failure comes before the loop, for example in createClient.
        String  fileTag = null, filePath = null;

        try {

            initAsyncTasksToWait(fileTagsToFilePaths.size());

            String fileKey, mimeType;
            Log.d(TAG, "uploadMultipleFiles() Started ");
            createClient(accessKey, secretAccessKey, sessionToken);

            final String folderPath = generateFolderPath(folderName);

            TransferUtility transferUtility =
                    TransferUtility.builder()
                                   .s3Client(mAmazonClient)
                                   .context(getContext())
                                   .build();

            // The listener captures tag, finalFilePath1, finalFileKey and folderPath, which are
            // fixed for each iteration, rather than fileTag, filePath and fileKey, which the loop
            // reuses.
            for (final String tag : fileTagsToFilePaths.keySet()) {
                fileTag = tag;
                filePath = fileTagsToFilePaths.get(fileTag);

                fileKey = generateFileKey(fileTag, filePath);
                mimeType = ExtUtil.getMimeTypeFromUrl(filePath);

                // Multiple uploads get encryption and content type but never the no-cache header.
                ObjectMetadata metadata = new ObjectMetadata();
                setMetadata(metadata, mimeType);

                // upload returns an observer at once while the transfer runs in the background,
                // and the listener is attached to it afterwards.
                final TransferObserver observer = transferUtility.upload(bucketName,
                                                                         folderPath + fileKey,
                                                                         new File(filePath),
                                                                         metadata,
                                                                         CannedAccessControlList.Private
                );
                final String finalFileKey = fileKey;

                final String finalFilePath1 = filePath;
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, @NonNull TransferState state) {
                        switch (state) {
                            // The file's success broadcast comes first, then the counter update,
                            // then the pending check, so the batch-completed broadcast follows
                            // this file's own. The pending check exists only on this path, so if
                            // the last transfer to finish fails, no batch-completed broadcast is
                            // sent.
                            case COMPLETED:
                                updateOnSingleUploadSuccess(tag, finalFilePath1, CloudFrontConverter.getS3CloudFrontUrl(folderPath, finalFileKey));
                                onTaskFinished();
                                if (!areTasksPending()) {
                                    Log.d(TAG, "Ended ");
                                    updateOnMultipleUploadComplete();
                                }
                                break;
                            case CANCELED:
                            case FAILED:
                                onUploadFailed();
                                break;

                            // Progress arrives through onProgressChanged, so IN_PROGRESS needs no
                            // action here; any other state matches no case and is ignored.
                            case IN_PROGRESS:
                                break;
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        // A bytesTotal of zero would divide by zero, so no progress is sent in
                        // that case. Multiplying by 100L in long arithmetic keeps large byte
                        // counts from overflowing; for example, 512 of 2048 bytes gives 51200 /
                        // 2048 = 25.
                        if(bytesTotal != 0) {
                            int progressValue = (int)(bytesCurrent * 100L / bytesTotal);
                            updateProgress(tag, finalFilePath1, progressValue);
                        }
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        onUploadFailed();
                    }

                    // Per-listener flag so a file counts as failed only once, even when both
                    // onError and a FAILED state arrive; without it the counter would be reduced
                    // twice for one file.
                    private boolean failureHandled;

                    private void onUploadFailed() {
                        if (failureHandled) {
                            return;
                        }
                        failureHandled = true;
                        // onTaskFailed runs before onTaskFinished, so the failure is recorded
                        // before this transfer is counted as finished.
                        onTaskFailed();
                        onTaskFinished();
                        updateOnFailure(tag, finalFilePath1);
                    }
                });

                Log.d(TAG, "uploadMultipleFiles() Uploaded file key: " + finalFileKey);
            }
            // Blocks until the transfers counted above have all reported through their listeners.
            waitTasksFinish();
            return areTasksFinishedSuccessfully();

        } catch (Exception ace) {
            Log.e(TAG, "uploadFile() Failed! " + ace.getMessage());

            updateOnFailure(fileTag, filePath);
            return returnJobResultOnFail(null);
        }
    }

    /**
     * Turns the task's optional folder name into the key prefix. Uploads use it, while copies use
     * the organization base path instead.
     */
    private String generateFolderPath(@Nullable String folderName) {
        return S3Manager.generateFolderPathFromSubPath(folderName);
    }

    private void setAESEncryption(ObjectMetadata por) {
        por.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
    }

    private void setContentType(ObjectMetadata por, String mimeType) {
        por.setContentType(mimeType);
    }

    private void disableCache(ObjectMetadata por) {
        por.setCacheControl("no-cache");
    }

    /**
     * The copy gets fresh metadata with encryption and content type, set as the copied object's
     * new metadata.
     */
    private void setMetadata(CopyObjectRequest cor, String mimeType) {
        ObjectMetadata metadata = new ObjectMetadata();
        setMetadata(metadata, mimeType);
        cor.withNewObjectMetadata(metadata);
    }

    private void setMetadata(PutObjectRequest por, String mimeType, boolean disableCache) {
        //Enable AES SSE for file storage
        ObjectMetadata metadata = new ObjectMetadata();
        setMetadata(metadata, mimeType);
        if (disableCache) {
            disableCache(metadata);
        }
        por.setMetadata(metadata);
    }

    /**
     * Encryption is always set, while an empty MIME type leaves the content type unset.
     */
    private void setMetadata(ObjectMetadata metadata, String mimeType) {
        setAESEncryption(metadata);
        if(!TextUtils.isEmpty(mimeType)){
            setContentType(metadata, mimeType);
        }
    }

    /**
     * Copies objects on the server one at a time with blocking copyObject calls, broadcasting
     * success for each file before moving on. If a copy fails, files already copied have had their
     * success broadcast, the failing file gets an error, and the rest are skipped with no
     * broadcast. Entries with an empty URL are skipped silently.
     */
    private boolean copyMultipleFiles(Map<String, String> fileTagsToFileUrls,
                                      final String accessKey,
                                      final String secretAccessKey,
                                      final String sessionToken,
                                      final String bucketName) {

        Log.d(TAG, "copyMultipleFiles() ");
        String fileTag = null, fileUrl = null, fileKey, mimeType;
        try {
            Log.d(TAG, "copyMultipleFiles() Started ");
            createClient(accessKey, secretAccessKey, sessionToken);

            for (Iterator<String> tagsIterator = fileTagsToFileUrls.keySet().iterator(); tagsIterator.hasNext();) {
                fileTag = tagsIterator.next();
                fileUrl = fileTagsToFileUrls.get(fileTag);
                if(TextUtils.isEmpty(fileUrl)){
                    continue;
                }
                // The new key takes only the extension from the URL, while the source key comes
                // from the URL path below.
                fileKey = generateFileKey(fileTag, fileUrl);
                mimeType = ExtUtil.getMimeTypeFromUrl(fileUrl);
                Uri uri = Uri.parse(fileUrl);
                // Copies are stored under the organization base path from the persisted
                // configuration, which is read again on each iteration, rather than under a task
                // folder name.
                String folderPath = PersistenceManager.getInstance().getOrganizationConfiguration().getS3CredentialsConfig().getOrganizationBasePath();

                S3CredentialsConfig credentialsConfig = PersistenceManager.getInstance().getOrganizationConfiguration().getS3CredentialsConfig();

                // Files that are neither in the current bucket nor behind its CloudFront domain come from the old bucket
                String srcBucketName = (credentialsConfig != null && !fileUrl.contains(bucketName)) && !fileUrl.contains(credentialsConfig.getCloudFront()) ?
                        credentialsConfig.getOldBucketName() :
                        bucketName;

                String srcFilePath = uri.getPath().substring(1);

                CopyObjectRequest cor = new CopyObjectRequest(srcBucketName,
                                                              srcFilePath,
                                                              bucketName,
                                                              folderPath + fileKey
                ).withCannedAccessControlList(CannedAccessControlList.Private);

                setMetadata(cor, mimeType);

                mAmazonClient.copyObject(cor);

                Log.d(TAG, "copyMultipleFiles(): Done for filekey: " + fileKey);

                // Unlike the upload methods, this passes the source URL as the file path extra.
                updateOnSingleUploadSuccess(fileTag, fileUrl, CloudFrontConverter.getS3CloudFrontUrl(folderPath, fileKey));
            }

        } catch (AmazonClientException ace) {
            Log.e(TAG, "copyMultipleFiles() Failed!" + ace.getMessage());

            updateOnFailure(fileTag, fileUrl);
            return returnJobResultOnFail(null);
        }

        return true;
    }

    private String getDestinationFolder(Uri uri) {
        String pathRoot = uri.getPath().substring(1);
        return pathRoot.substring(0, pathRoot.lastIndexOf(uri.getLastPathSegment()));
    }

    /**
     * Progress broadcast for one file of a multiple upload, carrying the whole-number percentage
     * computed in onProgressChanged.
     */
    private void updateProgress(@NonNull final String tag, @NonNull String filePath, final int progressValue) {

        Log.d(TAG, "updateProgress() progress = " + progressValue);

        Intent intent = new Intent(ACTION_CHANGED_STATUS);

        intent.putExtra(EXTRA_STATUS_FILE_PATH, filePath);
        intent.putExtra(EXTRA_STATUS, STATUS_IN_PROGRESS);
        intent.putExtra(EXTRA_STATUS_PROGRESS_VALUE, progressValue);
        intent.putExtra(EXTRA_IMAGE_TAG, tag);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast for one finished file; for copies the path argument is the source URL.
     */
    protected void updateOnSingleUploadSuccess(@NonNull final String tag, @NonNull String filePath, String fileUrl) {

        Log.d(TAG, "updateOnSingleUploadSuccess() " + "uploadedSuccessfully. FileUrl = " + fileUrl);

        Intent intent = new Intent(ACTION_CHANGED_STATUS);
        intent.putExtra(EXTRA_STATUS, STATUS_COMPLETED);
        intent.putExtra(EXTRA_STATUS_FILE_PATH, filePath);
        intent.putExtra(EXTRA_FILE_URL_ON_S3, fileUrl);
        intent.putExtra(EXTRA_IMAGE_TAG, tag);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tag and path can be null when the failure happened before any file was reached, and the
     * intent is still sent with those extras null.
     */
    protected void updateOnFailure(final String tag, final String filePath) {

        Log.d(TAG, "updateStatus() " + "updateOnFailure tag:" + tag + ", path" + filePath);

        Intent intent = new Intent(ACTION_CHANGED_STATUS);
        intent.putExtra(EXTRA_STATUS, STATUS_ERROR);
        intent.putExtra(EXTRA_STATUS_FILE_PATH, filePath);
        intent.putExtra(EXTRA_IMAGE_TAG, tag);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the status, so the intent alone doesn't say which batch finished.
     */
    protected void updateOnMultipleUploadComplete() {

        Log.d(TAG, "updateOnMultipleUploadComplete(): ");

        Intent intent = new Intent(ACTION_CHANGED_STATUS);
        intent.putExtra(EXTRA_STATUS, STATUS_MULTIPLE_COMPLETED);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the tag from the job prefix and one hash per path, in list order. Each hash comes
     * from HashCodeBuilder(17, 31) over the path, and String.valueOf of the list gives bracketed,
     * comma-separated text, so two paths give "post_upload_data_job#[h1, h2]". The same paths in
     * the same order give the same tag, and hashes can collide, so equal tags don't prove equal
     * paths.
     */
    public static String getJobTag(List<String> filePaths) {
        List<String> pathsHashCode = new ArrayList<>();
        for (String filePath: filePaths) {
            pathsHashCode.add(String.valueOf(new HashCodeBuilder(17, 31).
                                                     append(filePath).
                                                     toHashCode()));
        }
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(pathsHashCode)});
    }
}
