package com.talsatra.common.communication.managers;

import com.evernote.android.job.JobRequest;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.entities.configuration.S3CredentialsAndConfig;
import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.entities.configuration.S3CredentialsResponse;
import com.talsatra.common.gson.RuntimeTypeAdapterFactory;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.s3uploader.AbsS3Task;
import com.talsatra.common.utils.s3uploader.S3MultipleCopyTask;
import com.talsatra.common.utils.s3uploader.S3MultipleUploadTask;
import com.talsatra.common.utils.s3uploader.S3SingleUploadTask;
import com.talsatra.common.utils.s3uploader.S3UploadJobIntentService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Static-only entry point that takes S3 credentials from the organization configuration, caches
 * them for an hour, and schedules upload or copy tasks as background jobs. All state is static and
 * shared by every caller.
 */
public class S3UploadManager {
    private static String LOG_TAG = "S3UploadManager";

    // Static members
    private static S3CredentialsAndConfig mS3CredentialsAndConfig;

    /**
     * The time the credentials were successfully fetched
     */
    private static long msS3CredentialsFetchTime;

    /**
     * One hour in millis
     */
    private static final long CREDENTIALS_EXPIRATION_TIME_MS = (60 * 60 * 1000);

    /**
     * Gson able to serialize and deserialize the AbsS3Task subtypes
     */
    private static final Gson mSGson;

    static {
        // Tasks are written as JSON with a TaskType label naming their subclass, so a task read
        // back keeps its concrete type. Every new AbsS3Task subclass must be registered here.
        RuntimeTypeAdapterFactory adapterFactory = RuntimeTypeAdapterFactory.of(AbsS3Task.class, "TaskType")
                .registerSubtype(S3MultipleCopyTask.class, String.valueOf(AbsS3Task.TaskType.MULTIPLE_COPY))
                .registerSubtype(S3MultipleUploadTask.class, String.valueOf(AbsS3Task.TaskType.MULTIPLE_UPLOAD))
                .registerSubtype(S3SingleUploadTask.class, String.valueOf(AbsS3Task.TaskType.SINGLE_UPLOAD));

        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapterFactory(adapterFactory);
        mSGson = b.create();
    }

    /**
     * Copy the files at the given urls into the s3 bucket
     *
     * @param fileTagsToFileUrls file tags to the urls of the files to be copied
     * @param organizationConfigurationResponseListener notified if the credentials could not be fetched
     */
    public static void copyMultipleFiles(Map<String, String> fileTagsToFileUrls, @Nullable final AbsRequestManager.IClientResponseListener<S3CredentialsAndConfig> organizationConfigurationResponseListener) {
        Log.d(LOG_TAG, "copyMultipleFiles() ");
        checkAndRenewCredentials(new AbsRequestManager.IClientResponseListener<S3CredentialsAndConfig>() {
            @Override
            public void success(S3CredentialsAndConfig s3CredentialsAndConfig) {
                Log.d(LOG_TAG, "copyMultipleFiles() Got credentials");
                // The callback argument is this same cached object, so reading the static field
                // gives the same credentials.
                S3CredentialsResponse s3Credentials = mS3CredentialsAndConfig.getS3Credentials();
                S3CredentialsConfig s3CredentialsConfig = mS3CredentialsAndConfig.getS3CredentialsConfig();
                String accessKey = s3Credentials.getAccessKeyId();
                String secretKey = s3Credentials.getSecretAccessKey();
                String token = s3Credentials.getSessionToken();
                String bucket = s3CredentialsConfig.getBucketName();
                AbsS3Task multipleCopyTask = new S3MultipleCopyTask(fileTagsToFileUrls, accessKey, secretKey, token, bucket);
                sendTaskToS3UploadService(multipleCopyTask);
            }

            @Override
            public void error(RequestError error) {
                Log.d(LOG_TAG, "copyMultipleFiles() Failed getting credentials");
                // The listener hears only about failures; success is never reported to it, because
                // the task is only queued.
                if (organizationConfigurationResponseListener != null) {
                    organizationConfigurationResponseListener.error(error);
                }
            }
        });
    }

    /**
     * Upload a single file to the s3 bucket
     *
     * @param fileTag                                   the file's name as it will appear in the s3 bucket
     * @param filePath                                  the location of the file in the device
     * @param folderNameInS3Bucket                      the folder in the bucket to upload to
     * @param organizationConfigurationResponseListener notified if the credentials could not be fetched
     */
    public static void uploadSingleFile(String fileTag, String filePath, String folderNameInS3Bucket, @Nullable final AbsRequestManager.IClientResponseListener<S3CredentialsAndConfig> organizationConfigurationResponseListener) {
        Log.d(LOG_TAG, "uploadSingleFile() ");
        Map<String, String> filesToUpload = new HashMap<>();
        // A one-entry map; it goes through the same multiple upload path as several files.
        filesToUpload.put(fileTag, filePath);

        uploadFiles(false, filesToUpload, folderNameInS3Bucket, organizationConfigurationResponseListener);
    }

    /**
     * Upload multiple files at once
     * Files will be uploaded with their current names as the names in the s3 bucket
     */
    public static void uploadMultipleFiles(Map<String, String> fileTagsToFilePaths, @Nullable final AbsRequestManager.IClientResponseListener<S3CredentialsAndConfig> organizationConfigurationResponseListener) {
        // The folder passed on is null.
        uploadMultipleFiles(fileTagsToFilePaths, null, organizationConfigurationResponseListener);
    }

    /**
     * Upload multiple files at once
     * Files will be uploaded with their current names as the names in the s3 bucket
     */
    public static void uploadMultipleFiles(Map<String, String> fileTagsToFilePaths, String folderNameInS3Bucket, @Nullable final AbsRequestManager.IClientResponseListener<S3CredentialsAndConfig> organizationConfigurationResponseListener) {
        Log.d(LOG_TAG, "uploadMultipleFiles() ");
        uploadFiles(true, fileTagsToFilePaths, folderNameInS3Bucket, organizationConfigurationResponseListener);
    }

    /////////////////  s3 action logic ///////////////////////////////////
    /**
     * check if we have credentials and renew them if necessary
     */
    private static void checkAndRenewCredentials(final AbsRequestManager.IClientResponseListener<S3CredentialsAndConfig> organizationConfigurationResponseListener) {
        // Cached, unexpired credentials are reported synchronously, so the task is scheduled on
        // the caller's thread before this returns. Every caller in this class passes a non-null
        // listener.
        if (areCredentialsAvailable()) {
            organizationConfigurationResponseListener.success(mS3CredentialsAndConfig);
            return;
        }
        Log.w(LOG_TAG, "checkAndRenewCredentials(): Credentials not available or out of date! re-requesting credentials");
        // No request is shared between callers: each call made while credentials are missing or
        // stale fetches the configuration again.
        RequestManager.getInstance().getUserRequestManager().getOrganizationConfiguration(new AbsRequestManager.IClientResponseListener<OrganizationConfigurationResponse>() {
            @Override
            public void success(OrganizationConfigurationResponse organizationConfigurationResponse) {
                Log.d(LOG_TAG, "checkAndRenewCredentials(): Received s3 credentials successfully");
                // Stored before notifying, so the listener and the code it runs read the fresh
                // credentials from the static field.
                setS3CredentialsAndConfigFromOrganizationConfig(organizationConfigurationResponse);
                if (organizationConfigurationResponseListener != null) {
                    organizationConfigurationResponseListener.success(mS3CredentialsAndConfig);
                }
            }

            @Override
            public void error(RequestError error) {
                Log.e(LOG_TAG, "checkAndRenewCredentials(): Failed fetching s3 credentials");
                Log.e(LOG_TAG, "checkAndRenewCredentials() " + error.getMessage());
                if (organizationConfigurationResponseListener != null) {
                    organizationConfigurationResponseListener.error(error);
                }
            }
        });
    }

    /**
     * Upload files to the bucket, fetch the required credentials.
     * All uploads are sent as a multiple upload task.
     *
     * @param isMultipleUpload                          whether the upload was requested as a multiple upload (not used)
     * @param fileTagsToFilePaths                       filenames to the paths of the files to be uploaded.
     * @param organizationConfigurationResponseListener notified if the credentials could not be fetched
     */
    private static void uploadFiles(final boolean isMultipleUpload, final Map<String, String> fileTagsToFilePaths, final String folderNameInS3Bucket, @Nullable final AbsRequestManager.IClientResponseListener<S3CredentialsAndConfig> organizationConfigurationResponseListener) {
        Log.d(LOG_TAG, "uploadFiles() ");
        checkAndRenewCredentials(new AbsRequestManager.IClientResponseListener<S3CredentialsAndConfig>() {
            @Override
            public void success(S3CredentialsAndConfig s3CredentialsAndConfig) {
                Log.d(LOG_TAG, "uploadFiles() Got credentials");
                onCredentialsReceivedForMultipleFileUpload(fileTagsToFilePaths, folderNameInS3Bucket);
            }

            @Override
            public void error(RequestError error) {
                Log.d(LOG_TAG, "uploadFiles() Failed getting credentials");
                if (organizationConfigurationResponseListener != null) {
                    organizationConfigurationResponseListener.error(error);
                }
            }
        });
    }

    /**
     * The credentials were received succesfully, upload the single file to the bucket
     */
    private static void onCredentialsReceivedForSingleFileUpload(Map<String, String> multipleFileUploadInfos, String folderNameInS3Bucket) {
        Log.d(LOG_TAG, "onCredentialsReceivedForMultipleFileUpload() ");
        String fileTag = multipleFileUploadInfos.keySet().iterator().next();
        String filePath = multipleFileUploadInfos.get(fileTag);

        S3CredentialsResponse s3Credentials = mS3CredentialsAndConfig.getS3Credentials();
        S3CredentialsConfig s3CredentialsConfig = mS3CredentialsAndConfig.getS3CredentialsConfig();

        String accessKey = s3Credentials.getAccessKeyId();

        String secretKey = s3Credentials.getSecretAccessKey();

        String token = s3Credentials.getSessionToken();

        String bucket = s3CredentialsConfig.getBucketName();
        AbsS3Task singleUploadTask = new S3SingleUploadTask(fileTag, filePath, accessKey, secretKey, token, bucket, folderNameInS3Bucket);
        sendTaskToS3UploadService(singleUploadTask);
    }

    /**
     * The credentials were received successfully, upload the files to the bucket
     */
    private static void onCredentialsReceivedForMultipleFileUpload(Map<String, String> multipleFileUploadInfos, String folderNameInS3Bucket) {
        Log.d(LOG_TAG, "onCredentialsReceivedForMultipleFileUpload() ");
        S3CredentialsResponse s3Credentials = mS3CredentialsAndConfig.getS3Credentials();
        S3CredentialsConfig s3CredentialsConfig = mS3CredentialsAndConfig.getS3CredentialsConfig();

        String accessKey = s3Credentials.getAccessKeyId();

        String secretKey = s3Credentials.getSecretAccessKey();

        String token = s3Credentials.getSessionToken();

        String bucket = s3CredentialsConfig.getBucketName();
        // All entries of the map go into one task with one set of credentials.
        AbsS3Task multipleUploadTask = new S3MultipleUploadTask(multipleFileUploadInfos, accessKey, secretKey, token, bucket, folderNameInS3Bucket);
        sendTaskToS3UploadService(multipleUploadTask);
    }

    /**
     * @param absS3Task the task to schedule on the upload service
     */
    private static void sendTaskToS3UploadService(AbsS3Task absS3Task) {
        Log.d(LOG_TAG, "sendTaskToS3UploadService() ");
        // The job waits for a connected network; the upload itself is done by the job service, not
        // here.
        S3UploadJobIntentService.scheduleJob(absS3Task, JobRequest.NetworkType.CONNECTED);
    }

    /**
     * Indicate if the s3 credentials are both not null and still valid
     */
    private static boolean areCredentialsAvailable() {
        return mS3CredentialsAndConfig != null && areCredentialsValid();
    }

    /**
     * Credentials expire an hour after they were fetched
     *
     * @return true if credentials are not out of date false otherwise
     */
    private static boolean areCredentialsValid() {
        // Fetch time starts at 0, so before any fetch the elapsed time is huge and the check
        // fails. Example: fetched at 1,000,000 ms and checked at 4,600,000 ms gives 3,600,000
        // elapsed, not below the limit, so expired.
        long timeElapsedSinceCredentialsFetchTimeMS = System.currentTimeMillis() - msS3CredentialsFetchTime;
        Log.d(LOG_TAG, "areCredentialsValid() Seconds past since credentials were fetched: " + timeElapsedSinceCredentialsFetchTimeMS / 1000);
        return timeElapsedSinceCredentialsFetchTimeMS < CREDENTIALS_EXPIRATION_TIME_MS;
    }

    public static void clear() {
        // Only the credentials are dropped; the fetch time stays, but the null check alone forces
        // a refetch.
        mS3CredentialsAndConfig = null;
    }

    /**
     * @param organizationConfigurationResponse the organization configuration holding the s3 credentials and config
     */
    private static void setS3CredentialsAndConfigFromOrganizationConfig(OrganizationConfigurationResponse organizationConfigurationResponse) {
        // The hour counts from when the response is handled here, not from any expiry given by the
        // server.
        msS3CredentialsFetchTime = System.currentTimeMillis();
        mS3CredentialsAndConfig = new S3CredentialsAndConfig(organizationConfigurationResponse.getS3Credentials(), organizationConfigurationResponse.getS3CredentialsConfig());
    }

    /**
     * @return the credentials for s3 access, fetched in a blocking call if needed, or null if the fetch returned nothing
     */
    public static S3CredentialsAndConfig getS3CredentialsAndConfigSync() {
        if (areCredentialsAvailable()) {
            return mS3CredentialsAndConfig;
        }
        // else - blocking fetch credentials
        OrganizationConfigurationResponse orgConfigurationResponse = RequestManager.getInstance().getUserRequestManager().getOrganizationConfigurationSync();
        // A null response leaves the stale cached credentials in place, so the next call tries
        // again.
        if (orgConfigurationResponse == null) {
            return null;
        }
        setS3CredentialsAndConfigFromOrganizationConfig(orgConfigurationResponse);

        return mS3CredentialsAndConfig;
    }


    /**
     * Tasks must be read and written with this instance so their TaskType labels map back to the
     * right subclass.
     */
    public static Gson getGson() {
        return mSGson;
    }
}
