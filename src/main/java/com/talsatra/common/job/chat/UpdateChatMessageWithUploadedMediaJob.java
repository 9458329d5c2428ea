/*
 * Schedules and runs a one-time background job that writes an uploaded media URL and a local file
 * URI onto a stored chat message. scheduleJob packs the three values into the job extras under a
 * per-message tag. onHandleJob reads them back and hands them to the database manager in one
 * synchronous call.
 */
package com.talsatra.common.job.chat;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.job.core.FBJob;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;

public class UpdateChatMessageWithUploadedMediaJob extends FBJob {

    public static final String JOB_TAG = "update_message_with_media_upload";
    private final static String TAG = "UpdateChatMessageWithUploadedMediaJob";

    private static final String CHAT_MESSAGE_ID = "chat_message_id";
    private static final String CHAT_MESSAGE_MEDIA_URL = "chat_message_media_url";
    private static final String CHAT_MESSAGE_LOCAL_URI = "chat_message_local_uri";


    /**
     * Returns without scheduling when the message id or media URL is empty; the local URI is not
     * checked and may be stored as null.
     */
    public static void scheduleJob(String chatMessageId, String mediaS3Url, String localDeviceFileUri) {
        Log.d(TAG, "scheduleJob() called for message: " + chatMessageId
                + " with media url: " + mediaS3Url);

        if (TextUtils.isEmpty(chatMessageId) || TextUtils.isEmpty(mediaS3Url)) {
            Log.d(TAG, "Invalid job params");
            return;
        }

        PersistableBundleCompat bundle = new PersistableBundleCompat();
        bundle.putString(CHAT_MESSAGE_ID, chatMessageId);
        bundle.putString(CHAT_MESSAGE_MEDIA_URL, mediaS3Url);
        bundle.putString(CHAT_MESSAGE_LOCAL_URI, localDeviceFileUri);

        // The per-message tag, for example "update_message_with_media_upload#42", keeps jobs for
        // different messages apart, while the job creator still maps the part before "#" to this
        // class.
        scheduleOneTimeJobNow(getJobTag(chatMessageId), bundle);
    }

    @Override
    protected boolean onHandleJob(@NonNull Job.Params params) {
        PersistableBundleCompat bundle = params.getExtras();

        String chatMessageId = bundle.getString(CHAT_MESSAGE_ID, null);
        String chatMessageMediaUrl = bundle.getString(CHAT_MESSAGE_MEDIA_URL, null);
        String localPathFile = bundle.getString(CHAT_MESSAGE_LOCAL_URI, null);

        DataBaseManager.getInstance()
                .updateChatMessageWithMediaUrlSync(chatMessageId, chatMessageMediaUrl,
                        localPathFile);

        // Returns true whatever the database call did, so the base class reports success unless
        // setError was called.
        return true;
    }

    public static String getJobTag(String chatMessageId) {
        return TextUtils.join(JOB_TAG_SEPARATOR, new String[] {JOB_TAG, chatMessageId});
    }

    /**
     * Returns the bare tag without the message id, so broadcasts built by the base class carry
     * only the job kind.
     */
    @Override
    protected String getJobIdentifierTag(@NonNull Job.Params params) {
        return JOB_TAG;
    }
}
