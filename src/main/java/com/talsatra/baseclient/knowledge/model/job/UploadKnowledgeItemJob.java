/*
 * Uploads or copies a knowledge item's file to S3, and for images and videos its thumbnail too,
 * then registers the item with the knowledge server and replaces the local database row with the
 * server's answer. scheduleJob builds the S3 tasks from the organization's stored credentials and
 * packs them into job extras, together with the entity id, type, file URL and copy flag.
 * onHandleJob reads those values back into fields before delegating to the base service. The
 * success hook records each S3 URL under the thumbnail tag or the entity id. Once the needed URLs
 * are in place, onFilesUploaded runs on a pool thread, rebuilds the full entity from the database,
 * sets the new URLs and sends the type-specific add request.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.callbacks.job.JobResponseListener;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.knowledgeServerInterface.KnowledgeRequestManager;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeMediaDb;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddEntityPayload;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.entities.configuration.S3CredentialsAndConfig;
import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.entities.configuration.S3CredentialsResponse;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.s3uploader.AbsS3Task;
import com.talsatra.common.utils.s3uploader.S3MultipleCopyTask;
import com.talsatra.common.utils.s3uploader.S3MultipleUploadTask;
import com.talsatra.common.utils.s3uploader.S3SingleUploadTask;
import com.talsatra.common.utils.s3uploader.S3UploadJobIntentService;
import com.google.android.gms.common.util.CollectionUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class UploadKnowledgeItemJob extends S3UploadJobIntentService {

    /**
     * Used two ways: as the prefix of the per-item tag built by getJobTag, and on its own as the
     * identifier returned by getJobIdentifierTag.
     */
    public static final String JOB_TAG = "knowledge_item_upload";

    /**
     * Keys under which getExtras stores the item's values in the job extras, so that onHandleJob
     * can restore them in a later run.
     */
    private static final String PARAM_EXTRA_KEY_ENTITY_ID = "entity_id";
    private static final String PARAM_EXTRA_KEY_FILE_URL = "file_url";
    private static final String PARAM_EXTRA_KEY_ENTITY_TYPE = "entity_type";
    private static final String PARAM_EXTRA_IS_COPY = "is_copy";

    /**
     * Tag given to the thumbnail in the upload and copy maps and in the single-upload task; it
     * keeps thumbnail results apart from file results, which are tagged with the entity id.
     */
    private static final String TAG_THUMBNAIL = "thumbnail";
    private static final String TAG = "UploadKnowledgeItemJob";

    /**
     * String form of the item id; it is compared with result tags in the success hook and parsed
     * back to an Integer in onFilesUploaded.
     */
    private String mEntityID;
    private String mType;
    /**
     * Both URLs stay null until the success hook stores them; a null value is what
     * checkIfUrlsAreMissing treats as a failed upload.
     */
    private String mUploadedThumbnailUrl;
    private String mUploadedFileUrl;
    private boolean mIsCopy;

    /**
     * If getExtras returns null, for example for a type with no matching case, nothing is
     * scheduled. The tag contains the item id, so each item gets its own one-time job, and that
     * job needs a connected network.
     */
    public static void scheduleJob(KnowledgeItem knowledgeItem, String fileUrl, boolean isCopy) {
        Log.d(TAG, "scheduleJob() called with: knowledgeItem = [" + knowledgeItem + "], fileUrl = [" + fileUrl + "]");
        final PersistableBundleCompat extras = getExtras(knowledgeItem, fileUrl, isCopy);
        if (extras == null) {
            Log.e(TAG, "Wrong arguments, deny scheduling the job");
            return;
        }
        scheduleOneTimeJobNow(getJobTag(knowledgeItem.getId()), extras, JobRequest.NetworkType.CONNECTED);
    }

    /**
     * The S3 credentials are read from the persisted organization configuration when the job is
     * scheduled, and are passed into every task built here.
     */
    private static PersistableBundleCompat getExtras(KnowledgeItem knowledgeItem, String fileUrl, boolean isCopy) {
        Log.d(TAG, "getExtras() called with: knowledgeItem = [" + knowledgeItem + "], fileUrl = [" + fileUrl + "], isCopy = [" + isCopy + "]");
        final OrganizationConfigurationResponse organizationConfiguration = PersistenceManager.getInstance().getOrganizationConfiguration();
        final S3CredentialsAndConfig s3CredentialsAndConfig = new S3CredentialsAndConfig(organizationConfiguration.getS3Credentials(), organizationConfiguration.getS3CredentialsConfig());
        final S3CredentialsResponse s3Credentials = s3CredentialsAndConfig.getS3Credentials();
        final S3CredentialsConfig s3CredentialsConfig = s3CredentialsAndConfig.getS3CredentialsConfig();

        final List<AbsS3Task> tasks = new ArrayList<>();

        final String type = knowledgeItem.getType();
        // A thumbnail path is only computed for IMAGE and VIDEO, with the local-file prefix
        // stripped; for other types it stays null and is never used.
        final String thumbnailLocalFileUri = (type.equals("IMAGE") || type.equals("VIDEO")) ?
                ImageManager.dropLocalFileUriPrefix(knowledgeItem.getThumbnail()) : null;
        final String id = String.valueOf(knowledgeItem.getId());

        // The keys in this map are the tags that updateOnSingleUploadSuccess later compares with
        // TAG_THUMBNAIL and the entity id. The file always goes under the id, and images and
        // videos add a thumbnail entry.
        final Map<String, String> filesForUploadOrCopy = new HashMap<>();
        filesForUploadOrCopy.put(id, fileUrl);

        switch (type) {
            // When an image is copied, its thumbnail is still uploaded from the local file while
            // the main file is copied, so two tasks come from getImageCopyTasks. Without copying,
            // a single task uploads both files under the parent id.
            case "IMAGE":
                filesForUploadOrCopy.put(TAG_THUMBNAIL, thumbnailLocalFileUri);
                if (isCopy) {
                    final List<AbsS3Task> imageCopyTasks = getImageCopyTasks(knowledgeItem, fileUrl, s3Credentials, s3CredentialsConfig, thumbnailLocalFileUri);
                    tasks.addAll(imageCopyTasks);
                } else {
                    tasks.add(new S3MultipleUploadTask(filesForUploadOrCopy, s3Credentials.getAccessKeyId(), s3Credentials.getSecretAccessKey(), s3Credentials.getSessionToken(), s3CredentialsConfig.getBucketName(), String.valueOf(knowledgeItem.getParentId())));
                }
                break;
            case "VIDEO":
                if (isCopy) {
                    // In copy mode the item must be a KnowledgeVideo, because the thumbnail is
                    // copied from its remote thumbnail rather than uploaded from disk.
                    final KnowledgeVideo knowledgeVideo = ((KnowledgeVideo) knowledgeItem);
                    filesForUploadOrCopy.put(TAG_THUMBNAIL, knowledgeVideo.getRemoteThumbnail());
                    tasks.add(new S3MultipleCopyTask(filesForUploadOrCopy, s3Credentials.getAccessKeyId(), s3Credentials.getSecretAccessKey(), s3Credentials.getSessionToken(), s3CredentialsConfig.getBucketName()));
                } else {
                    filesForUploadOrCopy.put(TAG_THUMBNAIL, thumbnailLocalFileUri);
                    tasks.add(new S3MultipleUploadTask(filesForUploadOrCopy, s3Credentials.getAccessKeyId(), s3Credentials.getSecretAccessKey(), s3Credentials.getSessionToken(), s3CredentialsConfig.getBucketName(), String.valueOf(knowledgeItem.getParentId())));
                }
                break;
            // Audio and documents have no thumbnail, so the copy map holds only the id entry and a
            // plain upload is a single-file task.
            case "AUDIO":
            case "DOCUMENT":
                if (isCopy) {
                    tasks.add(new S3MultipleCopyTask(filesForUploadOrCopy, s3Credentials.getAccessKeyId(), s3Credentials.getSecretAccessKey(), s3Credentials.getSessionToken(), s3CredentialsConfig.getBucketName()));
                } else {
                    tasks.add(new S3SingleUploadTask(id, fileUrl, s3Credentials.getAccessKeyId(), s3Credentials.getSecretAccessKey(), s3Credentials.getSessionToken(), s3CredentialsConfig.getBucketName(), String.valueOf(knowledgeItem.getParentId())));
                }

                break;
        }

        // Types outside the four cases add no task, and this check turns that into a null return,
        // which scheduleJob refuses to schedule.
        if (CollectionUtils.isEmpty(tasks)) {
            Log.e(TAG, "getExtras: ", new InvalidParameterException("Tasks are empty/null"));
            return null;
        }

        // The inherited overload turns the tasks into extras, and the item's own keys are added to
        // the same bundle.
        final PersistableBundleCompat extras = getExtras(tasks);
        extras.putString(PARAM_EXTRA_KEY_ENTITY_ID, id);
        extras.putString(PARAM_EXTRA_KEY_ENTITY_TYPE, type);
        extras.putString(PARAM_EXTRA_KEY_FILE_URL, fileUrl);
        extras.putBoolean(PARAM_EXTRA_IS_COPY, isCopy);

        return extras;
    }

    /**
     * Returns the thumbnail upload first and the file copy second. The copy map is a one-entry map
     * keyed by the item id, so the copy result reports the id tag that the success hook expects.
     */
    private static List<AbsS3Task> getImageCopyTasks(KnowledgeItem knowledgeItem, String fileUrl, S3CredentialsResponse s3Credentials, S3CredentialsConfig s3CredentialsConfig, String thumbnailUrl) {
        List<AbsS3Task> tasks = new ArrayList<>();
        final S3SingleUploadTask uploadTask = new S3SingleUploadTask(TAG_THUMBNAIL, thumbnailUrl, s3Credentials.getAccessKeyId(), s3Credentials.getSecretAccessKey(), s3Credentials.getSessionToken(), s3CredentialsConfig.getBucketName(), String.valueOf(knowledgeItem.getParentId()));
        tasks.add(uploadTask);
        final Map<String, String> imageCopyMap = Collections.singletonMap(String.valueOf(knowledgeItem.getId()), fileUrl);
        final S3MultipleCopyTask copyTask = new S3MultipleCopyTask(imageCopyMap, s3Credentials.getAccessKeyId(), s3Credentials.getSecretAccessKey(), s3Credentials.getSessionToken(), s3CredentialsConfig.getBucketName());
        tasks.add(copyTask);
        return tasks;
    }

    /**
     * The fields are set before calling super, so the hooks that read mEntityID, mType and mIsCopy
     * see this job's values. A missing flag defaults to false, meaning no copy.
     */
    @Override
    protected boolean onHandleJob(Job.Params params) {
        Log.d(TAG, "onHandleJob() ");
        final PersistableBundleCompat extras = params.getExtras();
        mEntityID = extras.getString(PARAM_EXTRA_KEY_ENTITY_ID, null);
        mType = extras.getString(PARAM_EXTRA_KEY_ENTITY_TYPE, null);
        mIsCopy = extras.getBoolean(PARAM_EXTRA_IS_COPY, false);
        return super.onHandleJob(params);
    }

    /**
     * Stores each result by its tag. A DOCUMENT or AUDIO item completes as soon as its file URL
     * arrives. Example for an image copy: the thumbnail upload sets mUploadedThumbnailUrl, then
     * the copy tagged with the id sets mUploadedFileUrl, and the copy check below finishes the
     * job.
     */
    @Override
    protected void updateOnSingleUploadSuccess(String imageTag, String filePath, String fileUrlOnS3) {
        Log.d(TAG, "updateOnSingleUploadSuccess() called with: imageTag = [" + imageTag + "], fileUrlOnS3 = [" + fileUrlOnS3 + "]");
        if (imageTag.equals(TAG_THUMBNAIL)) {
            mUploadedThumbnailUrl = fileUrlOnS3;
        } else if (imageTag.equals(mEntityID)) {
            mUploadedFileUrl = fileUrlOnS3;
            if (mType.equals("DOCUMENT") || mType.equals("AUDIO")) {
                updateOnMultipleUploadComplete();
            }
        }

        // In copy mode completion waits for both URLs, so tasks may finish in either order. Audio
        // and document copies never get a thumbnail URL and complete through the type check above.
        if (mIsCopy) {
            if (mUploadedThumbnailUrl != null && mUploadedFileUrl != null) {
                updateOnMultipleUploadComplete();
            }
        }
    }

    /**
     * The database and network work in onFilesUploaded is handed to the shared AsyncTask pool
     * instead of running on the calling thread.
     */
    @Override
    protected void updateOnMultipleUploadComplete() {
        Log.d(TAG, "updateOnMultipleUploadComplete: mUploadedFileUrl = [" + mUploadedFileUrl + "] mUploadedThumbnailUrl = [" + mUploadedThumbnailUrl);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this::onFilesUploaded);
    }

    private void onFilesUploaded() {
        Log.d(TAG, "onFilesUploaded");
        final DataBaseManager.KnowledgeEntitiesManager knowledgeEntitiesDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
        // If the row is gone, nothing is sent and the job silently stops here.
        final KnowledgeBaseEntityDB knowledgeEntityDBById = knowledgeEntitiesDbManager.getBaseEntityByIdSync(Integer.valueOf(mEntityID));
        if (knowledgeEntityDBById == null) {
            Log.e(TAG, "onHandleJob: could not fetch knowledge entity");
            return;
        }
        // For media rows the length is divided by 1000, converting milliseconds to seconds on this
        // loaded instance; for example, 90000 becomes 90.
        if (knowledgeEntityDBById instanceof KnowledgeMediaDb) {
            final KnowledgeMediaDb knowledgeMediaDb = (KnowledgeMediaDb) knowledgeEntityDBById;
            knowledgeMediaDb.setLength(knowledgeMediaDb.getLength() / TimeUnit.SECONDS.toMillis(1));
        }
        final List<KnowledgeBaseEntityDB> entitiesList = new ArrayList<>();
        entitiesList.add(knowledgeEntityDBById);

        // If a required URL is missing, the locally created entity is deleted and a toast is shown
        // instead of sending a half-finished item to the server.
        if (checkIfUrlsAreMissing()) {
            Toaster.show("Uploading knowledge item failed");
            Log.e(TAG, "updateOnMultipleUploadComplete() with wrong values, deleting knowledge entity");
            knowledgeEntitiesDbManager.deleteKnowledgeEntitiesSync(entitiesList);
            return;
        }

        // On success the local row is replaced with the server's entity, then the parent folder is
        // refreshed. A null response is routed to onRequestFailed after the parent listener has
        // been notified.
        @SuppressWarnings("unchecked") final JobResponseListener<KnowledgeBaseEntity> listener = new JobResponseListener<KnowledgeBaseEntity>(null, null) {
            @Override
            public void onRequestSucceed(KnowledgeBaseEntity response) {
                Log.d(TAG, "onRequestSucceed: ");
                if (response != null) {
                    knowledgeEntitiesDbManager.deleteKnowledgeEntitiesSync(entitiesList);

                    final ArrayList<KnowledgeBaseEntity> responseArrayList = new ArrayList<>();
                    responseArrayList.add(response);
                    knowledgeEntitiesDbManager.insertKnowledgeEntitiesSync(responseArrayList);
                    knowledgeEntitiesDbManager.insertKnowledgeBaseEntitiesSync(responseArrayList);
                }

                Toaster.showForDevDebug("UploadKnowledgeItemJob - onRequestSucceed");

                // Cancellation is checked only after the local database has been updated, so a
                // canceled job still stores the server's entity.
                if (UploadKnowledgeItemJob.this.isCanceled()) {
                    return;
                }
                super.onRequestSucceed(response);
                if (response == null) {
                    onRequestFailed(RequestError.getGeneralError("response == null ", new Exception()));
                } else {
                    Log.d(TAG, "onRequestSucceed: calling GetAllEntitiesOfFolderJob to update deltas after knowledge upload.");
                    GetAllEntitiesOfFolderJob.scheduleJob(response.getParentId());
                }
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                Log.e(TAG, "UploadKnowledgeItemJob - uploading - onRequestFailed() called with: requestError = [" + requestError.toString() + "]");
                if (UploadKnowledgeItemJob.this.isCanceled()) {
                    return;
                }
                // The error is recorded on the job before the parent listener sees the failure.
                UploadKnowledgeItemJob.this.setError(requestError.getThrowable());
                super.onRequestFailed(requestError);
                // For error code 716 with an add-entity payload, the payload's parent folder is
                // fetched again.
                if (requestError.getErrorCode() == 716 && requestError.getPayloadObject() instanceof KnowledgeAddEntityPayload) {
                    final KnowledgeAddEntityPayload payload = (KnowledgeAddEntityPayload) requestError.getPayloadObject();
                    GetAllEntitiesOfFolderJob.scheduleJob(payload.getParentId());
                }
            }
        };

        // The full entity is loaded with its details, and the work inside the callback is moved to
        // the pool executor again before the request is built.
        knowledgeEntitiesDbManager.getFullDetailedItemById(knowledgeEntityDBById, knowledgeEntityDBById.getItemId(), db -> {
            Log.d(TAG, "onHandleJob() called with: knowledgeBaseEntityDB = [" + db + "]");
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                // Custom fields are filled in first, because uploadEntity reads them through the
                // KnowledgeCustomFieldsEntityDB cast.
                DataBaseManager.getInstance().populateKnowledgeItemsWithCustomFields(Collections.singletonList(db));
                final KnowledgeBaseUriEntityDB knowledgeBaseUriEntityDB = ((KnowledgeBaseUriEntityDB) db);
                // The stored URI is replaced with the S3 URL; the thumbnail is overwritten only
                // for image and video items.
                knowledgeBaseUriEntityDB.setUri(mUploadedFileUrl);
                if (mType.equals("IMAGE") || mType.equals("VIDEO")) {
                    knowledgeBaseUriEntityDB.setThumbnail(mUploadedThumbnailUrl);
                }

                // Anything uploadEntity throws, such as a null type or a failed cast, goes through
                // the listener's failure path, so the error is handled in the same way as a server
                // failure.
                try {
                    uploadEntity(knowledgeBaseUriEntityDB, mType, listener);
                } catch (Exception e) {
                    Log.e(TAG, "UploadKnowledgeItemJob failed");
                    setError(e);
                    listener.onRequestFailed(RequestError.getGeneralError(e.getMessage(), e));
                }
            });
        });
    }

    /**
     * Returns true when an IMAGE or VIDEO item lacks either URL, or a DOCUMENT item lacks its file
     * URL; every other case returns false.
     */
    private boolean checkIfUrlsAreMissing() {
        Log.d(TAG, "checkIfUrlsAreMissing: mUploadedFileUrl = " + mUploadedFileUrl + "\n mUploadedThumbnailUrl = " + mUploadedThumbnailUrl + "\n mType = " + mType);
        return ((mType.equals("IMAGE") || mType.equals("VIDEO"))
                && (mUploadedFileUrl == null || mUploadedThumbnailUrl == null))
                || ((mType.equals("DOCUMENT")) && mUploadedFileUrl == null);
    }

    /**
     * A failed task is only logged here; the fields and the local entity are left as they are.
     */
    @Override
    protected void updateOnFailure(String imageTag, String filePath) {
        Log.d(TAG, "updateOnFailure() called with: imageTag = [" + imageTag + "], filePath = [" + filePath + "]");
    }

    /**
     * Every type is cast to KnowledgeCustomFieldsEntityDB to read its fields, and then to its own
     * row class. Documents are sent with separate arguments, while the other types are first
     * converted to a payload. An unknown type is logged, no request is made, and the listener is
     * never called.
     */
    private void uploadEntity(KnowledgeBaseEntityDB knowledgeBaseEntityDB, String type, JobResponseListener<KnowledgeBaseEntity> listener) throws Exception {
        Log.d(TAG, "uploadEntity: ");
        if (type == null) {
            throw new Exception("Type is null, aborting UploadKnowledgeItemJob");
        }

        final String description = knowledgeBaseEntityDB.getDescription();
        final Integer parentId = knowledgeBaseEntityDB.getParentId();
        final String name = knowledgeBaseEntityDB.getName();

        final KnowledgeRequestManager knowledgeRequestManager = RequestManager.getInstance().getKnowledgeRequestManager();
        final List<FieldValue> fields = KnowledgeUtil.getFieldsAsFieldValues((KnowledgeCustomFieldsEntityDB) knowledgeBaseEntityDB);

        switch (type) {
            case "AUDIO":
                final KnowledgeAudioEntityDB knowledgeAudioEntityDB = (KnowledgeAudioEntityDB) knowledgeBaseEntityDB;
                knowledgeRequestManager.addAudio(KnowledgeUtil.convertToAudionPayload(knowledgeAudioEntityDB), listener);
                break;
            case "VIDEO":
                final KnowledgeVideoEntityDB knowledgeVideoEntityDB = (KnowledgeVideoEntityDB) knowledgeBaseEntityDB;
                knowledgeRequestManager.addVideo(KnowledgeUtil.convertToVideoPayload(knowledgeVideoEntityDB), listener);
                break;
            case "DOCUMENT":
                final KnowledgeDocumentEntityDB knowledgeDocumentEntityDB = (KnowledgeDocumentEntityDB) knowledgeBaseEntityDB;
                knowledgeRequestManager.addDocument(knowledgeDocumentEntityDB.getRemoteUri(), parentId, description, name, knowledgeDocumentEntityDB.getSubType(), fields, knowledgeDocumentEntityDB.getSize(), listener);
                break;
            case "IMAGE":
                final KnowledgeImageEntityDB knowledgeImageEntityDB = (KnowledgeImageEntityDB) knowledgeBaseEntityDB;
                knowledgeRequestManager.addImage(KnowledgeUtil.convertToImagePayload(knowledgeImageEntityDB), listener);
                break;
            default:
                Log.e(TAG, "Unknown knowledge entity type");
                break;
        }
    }

    /**
     * For example, id 42 gives "knowledge_item_upload#42", and a null id gives
     * "knowledge_item_upload#null".
     */
    public static String getJobTag(Integer id) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(id)});
    }

    /**
     * Returns the same JOB_TAG for every item, unlike the per-item tag used when scheduling.
     */
    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * Returns false for every task, including a null one.
     */
    @Override
    protected boolean returnJobResultOnFail(@Nullable AbsS3Task task) {
        return false;
    }
}
