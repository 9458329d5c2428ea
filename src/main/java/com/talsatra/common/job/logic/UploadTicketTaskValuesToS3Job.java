/*
 * Schedules and runs a job, started only when the network is connected, that uploads one ticket
 * task's values as a JSON file to S3 and then records when they were synced. scheduleJob packs the
 * task uuid and an S3SingleUploadTask model, with no file path yet, into the job extras.
 * onHandleJob reads the uuid back before handing off to the superclass, and the overridden hooks
 * then use it. updateS3TaskIfNeeded loads the task from the database and asks S3 for the stored
 * object's metadata. It cancels when S3 is up to date; otherwise it writes the values to a local
 * file and sets that path on the model. After a successful upload, the object's last-modified time
 * becomes the task's sync time.
 */
package com.talsatra.common.job.logic;

import android.text.TextUtils;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.logic.TicketTaskFileUtils;
import com.talsatra.common.utils.s3uploader.AbsS3Task;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.common.utils.s3uploader.S3SingleUploadTask;
import com.talsatra.common.utils.s3uploader.S3UploadJobIntentService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class UploadTicketTaskValuesToS3Job extends S3UploadJobIntentService {

	private static final String LOG_TAG = "UploadTicketTaskValuesToS3Job";

	private static final String PARAM_EXTRA_KEY_TASK_UUID = "task_uuid";

	public static final String JOB_TAG = "upload_ticket_task_values";

	private String mTicketTaskUuid;

	private TicketTask mActualTicketTask;

	private String mCurrentBucket;

	/**
	 * Tolerance when comparing times: local data counts as newer if its latest action time plus
	 * 20000 ms is later than S3's last-modified time. For example, an action at 100000 and an S3
	 * time of 115000 give 120000 > 115000, so the upload goes ahead.
	 */
	private static final long FILE_MODIFICATION_TIME_DIFFERENCE = TimeUnit.SECONDS.toMillis(20);

	/**
	 * The tag carries the uuid, so each ticket task gets its own job tag.
	 */
	public static void scheduleJob(String ticketTaskUuid) {
		scheduleOneTimeJobNow(
			getJobTag(ticketTaskUuid),
			getExtras(ticketTaskUuid),
			JobRequest.NetworkType.CONNECTED
		);
	}

	/**
	 * The file path is null here and is filled in by updateS3TaskIfNeeded once the values are
	 * written. The uuid is also stored under its own key so onHandleJob can read it back.
	 */
	protected static PersistableBundleCompat getExtras(String ticketTaskUuid) {
		S3SingleUploadTask s3TaskModel = new S3SingleUploadTask(
			ticketTaskUuid,
			null,
			S3Manager.TICKET_TASK_BUCKET,
			true
		);
		PersistableBundleCompat extras = getExtras(s3TaskModel);
		extras.putString(PARAM_EXTRA_KEY_TASK_UUID, ticketTaskUuid);
		return extras;
	}

	@Override
	protected boolean onHandleJob(Job.Params params) {
		PersistableBundleCompat bundle = params.getExtras();
		mTicketTaskUuid = bundle.getString(PARAM_EXTRA_KEY_TASK_UUID, null);
		// The uuid has to be set before the superclass runs, because updateS3TaskIfNeeded and
		// generateFileKey both read it.
		return super.onHandleJob(params);
	}

	@Override
	protected void updateS3TaskIfNeeded(AbsS3Task uploadTaskModel) {
		// get actual values
		mActualTicketTask = DataBaseManager.getInstance().getTicketTaskByUuidSync(mTicketTaskUuid);
		// Kept for updateTicketTaskSyncTime, which looks up the uploaded object's metadata after
		// success.
		mCurrentBucket = uploadTaskModel.getBucketName();

		if (!isLocalDataNewerThanS3(mActualTicketTask, uploadTaskModel)) {
			Log.d(LOG_TAG, "No new local data");
			// When S3 already holds data at least as recent, nothing is written and the job is
			// cancelled.
			cancel();
			return;
		}

		// get file to upload to
		File toSaveIn = TicketTaskFileUtils.getFileForTicketTaskValues(mActualTicketTask);
		try {
			FileUtils.writeTextToFile(toSaveIn.getPath(), mActualTicketTask.getValuesJSON().toString());
			((S3SingleUploadTask) uploadTaskModel).setFilePath(toSaveIn.getPath());
		} catch (IOException e) {
			// On a write failure only this log happens, and the model's file path is not set by
			// this method.
			Log.e(LOG_TAG, "Failed to store local values into file:", e);
		}
	}

	/**
	 * Builds the S3 client from the model's credentials before querying. If no metadata comes back
	 * for the key, local data is treated as newer.
	 */
	private boolean isLocalDataNewerThanS3(TicketTask localDataModel, AbsS3Task uploadTaskModel) {
		createClient(
			uploadTaskModel.getAccessKey(),
			uploadTaskModel.getSecretAccessKey(),
			uploadTaskModel.getSessionToken()
		);

		String bucketName = uploadTaskModel.getBucketName();
		ObjectMetadata fileMetaData = getFileMetaData(
			bucketName,
			S3Manager.TICKET_TASK_BUCKET,
			S3Manager.getTicketTaskValuesFileKey(mTicketTaskUuid)
		);

		if (fileMetaData == null) {
			return true;
		}

		return localDataModel.getLatestActionTime() + FILE_MODIFICATION_TIME_DIFFERENCE > fileMetaData.getLastModified().getTime();
	}

	@Override
	protected String generateFileKey(String defaultDir, String fileName) {
		// Ignores both arguments, so every upload for a task goes to the same key derived from its
		// uuid and replaces the earlier object.
		return S3Manager.getTicketTaskValuesFileKey(mTicketTaskUuid);
	}

	@Override
	protected void updateOnSingleUploadSuccess(String fileDir, String fileName, String fileKey) {
		Log.d(LOG_TAG, "updateOnSingleUploadSuccess: " + fileKey);
		updateTicketTaskSyncTime();
	}

	@Override
	protected boolean returnJobResultOnFail(@Nullable AbsS3Task S3Task) {
		// Always reports false on failure, whatever task is passed.
		return false;
	}

	/**
	 * Takes the sync time from S3's last-modified value, the same clock isLocalDataNewerThanS3
	 * compares against, and falls back to the device time only when the metadata can't be read.
	 */
	private void updateTicketTaskSyncTime() {
		ObjectMetadata fileMetaData = getFileMetaData(
			mCurrentBucket,
			S3Manager.TICKET_TASK_BUCKET,
			S3Manager.getTicketTaskValuesFileKey(mTicketTaskUuid)
		);
		if (fileMetaData == null) {
			Log.e(LOG_TAG, "Couldn't get the modify time after uploading a file, using current time");
			mActualTicketTask.setLastSyncTime(System.currentTimeMillis());
		} else {
			mActualTicketTask.setLastSyncTime(fileMetaData.getLastModified().getTime());
		}

		DataBaseManager.getInstance().updateTicketTaskSyncTime(mActualTicketTask);
	}

	public static String getJobTag(String taskUuid) {
		// For example, uuid "t1" gives "upload_ticket_task_values#t1".
		return TextUtils.join("#", new String[] { JOB_TAG, taskUuid });
	}

	@Override
	protected String getJobIdentifierTag(Job.Params params) {
		// Returns the bare tag without the uuid, unlike getJobTag.
		return JOB_TAG;
	}
}
