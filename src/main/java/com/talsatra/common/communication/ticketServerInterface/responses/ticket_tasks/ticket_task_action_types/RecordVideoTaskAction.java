/*
 * Handles a video-capture step. A recorded clip is kept as a local URI with a resolution, next to
 * the String value, which the preview uses as its attachment URL when no clip is held.
 * setLocalVideo records a clip and stamps the action time, resetValue deletes the clip and clears
 * the state, and dropLocalDataReferences forgets the path without touching the file. The local
 * path, stripped of its file URI prefix, feeds the upload, the preview item and the chat message
 * with its thumbnail. Parcelling appends the path and resolution after the base fields.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.quickBlox.messages.VideoChatMessage;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.video.VideoManagerHelper;
import com.talsatra.fieldbitcommon.R;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class RecordVideoTaskAction extends TicketTaskMediaAction {

    public RecordVideoTaskAction(KnowledgeProcedureStepActionEntityDB originalAction) {
        super(originalAction);
    }

    /**
     * Local URI of the captured clip, possibly carrying a file URI prefix that callers strip
     * before using it as a path; null when no clip is held.
     */
    @SerializedName("local_video_uri")
    private String mLocalVideo;
    @SerializedName("video_resolution")
    private int mVideoResolution;

    @Override
    public boolean isLocalFilePresent() {
        return getLocalVideo() != null;
    }

    @Override
    protected boolean isActionTakenTimeEqualsValue() {
        return false;
    }

    public String getLocalVideo() { return mLocalVideo; }

    public int getVideoResolution() { return mVideoResolution; }

    /**
     * Sets the path only; unlike setLocalVideo, it leaves the resolution and the action time
     * unchanged.
     */
    public void setLocalFile(String localFile) {
        mLocalVideo = localFile;
    }

    public void setLocalVideo(String localVideo, int resolution) {
        mLocalVideo = localVideo;
        mVideoResolution = resolution;
        setActionTimeToCurrent();
    }

    /**
     * Builds a preview item with char id 0. With no local clip it points at the value, otherwise
     * at the local path without its prefix.
     */
    public VideoChatMessage convertToObservableMessageItem() {
        VideoChatMessage uploadItem = new VideoChatMessage(0);
        if (mLocalVideo == null) {
            uploadItem.setAttachmentUrl(getValue());
        } else {
            uploadItem.setLocalUri(ImageManager.dropLocalFileUriPrefix(mLocalVideo));
        }
        return  uploadItem;
    }

    @Override
    public String getS3UploadTypeTag() {
        return "video";
    }

    /**
     * A clip that has been captured but not yet uploaded already counts as taken.
     */
    @Override
    public boolean isActionTaken() {
        return super.isActionTaken() || getLocalVideo() != null;
    }

    /**
     * Deletes the clip file and evicts its cache entry by the stripped path, then clears the path
     * and resolution. The base reset runs last, after setLocalVideo has stamped the action time.
     */
    @Override
    public void resetValue() {
        if (getLocalVideo() != null) {
            String imagePath = ImageManager.dropLocalFileUriPrefix(getLocalVideo());
            FileUtils.deleteFile(new File(imagePath));
            ImageManager.removeItemFromCache(imagePath);
        }
        setLocalVideo(null, 3);
        super.resetValue();
    }

    public File getLocalFile () {
        return new File(ImageManager.dropLocalFileUriPrefix(getLocalVideo()));
    }

    @Override
    public VideoChatMessage generateChatMessage (int charId, String procedureId, int procedureVersion, int stepVersion, String stepId, int index, int total, String workId) {
        VideoChatMessage result = new VideoChatMessage(charId);
        // The same stripped local path is used as both the video URL and the local URI; the
        // thumbnail is set only when VideoManagerHelper returns one.
        String filePath = ImageManager.dropLocalFileUriPrefix(mLocalVideo);
        result.setVideoUrl(filePath);
        result.setLocalUri(filePath);
        result.setProcedureInfo(getGeneralChatMessageProcedureInfo(procedureId, procedureVersion, stepVersion, stepId, getItemId(), index, total, workId));
        Uri thumbFileUri = VideoManagerHelper.getThumbnail(filePath);
        if (thumbFileUri != null) {
            result.setVideoThumbUrl(thumbFileUri.toString());
        }
        return result;
    }

    @Override
    public String getMediaFileUriForS3Upload() {
        return getLocalVideo();
    }

    /**
     * Only forgets the path and leaves the file on disk. Afterwards isLocalFilePresent is false
     * and getMediaFileUriForS3Upload returns null.
     */
    @Override
    public void dropLocalDataReferences() {
        mLocalVideo = null;
    }

    @Override
    public int getActionStubIcon() {
        return R.drawable.ic_action_video;
    }

    @Override
    public int getActionStubCaption() {
        return R.string.press_to_capture_video;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PARCELABLE
    ///////////////////////////////////////////////////////////////////////////

    protected RecordVideoTaskAction(Parcel in) {
        // Reads the two extra fields in the same order that writeToParcel appends them after the
        // base data; changing one order without the other misaligns every later read.
        super(in);
        mLocalVideo = in.readString();
        mVideoResolution = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mLocalVideo);
        dest.writeInt(mVideoResolution);
    }

    @Override
    protected String readValueFromParcel(Parcel in) {
        return in.readString();
    }

    @Override
    protected void writeValueToParcel(Parcel dest) {
        dest.writeString(getValue());
    }

    public static final Parcelable.Creator<RecordVideoTaskAction> CREATOR = new Parcelable.Creator<RecordVideoTaskAction>() {
        public RecordVideoTaskAction createFromParcel(Parcel in) {
            return new RecordVideoTaskAction(in);
        }

        public RecordVideoTaskAction[] newArray(int size) {
            return new RecordVideoTaskAction[size];
        }
    };
}
