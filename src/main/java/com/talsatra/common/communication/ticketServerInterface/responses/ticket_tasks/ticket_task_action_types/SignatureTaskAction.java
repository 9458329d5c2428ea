/*
 * Handles a signature step. The drawn signature is kept as a local URI until upload, alongside the
 * String value managed by the base class. setLocalSignatureUri stores a signature and stamps the
 * action time, resetValue deletes the file and clears the state, and dropLocalDataReferences
 * forgets the URI without deleting anything. The signature goes to chat as a high-quality image
 * message and is uploaded with the "marker_image" tag. Parcelling appends the URI after the base
 * fields.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.quickBlox.messages.image.HQImageChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.fieldbitcommon.R;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class SignatureTaskAction extends TicketTaskMediaAction {
    public SignatureTaskAction(KnowledgeProcedureStepActionEntityDB originalAction) {
        super(originalAction);
    }

    /**
     * Local URI of the signature image, possibly carrying a file URI prefix; null when no
     * signature is held.
     */
    @SerializedName("local_signature_uri")
    private String mLocalSignatureUri;

    public String getLocalSignatureUri () {
        return mLocalSignatureUri;
    }

    public void setLocalSignatureUri (String signatureUri) {
        mLocalSignatureUri = signatureUri;
        setActionTimeToCurrent();
    }

    @Override
    public boolean isLocalFilePresent() {
        return getLocalSignatureUri() != null;
    }

    /**
     * Stores the URI without stamping the action time, unlike setLocalSignatureUri.
     */
    @Override
    public void setLocalFile(String localFile) {
        mLocalSignatureUri = localFile;
    }

    /**
     * A signature that has been drawn but not yet uploaded already counts as taken.
     */
    @Override
    public boolean isActionTaken () {
        return super.isActionTaken() || mLocalSignatureUri != null;
    }

    @Override
    protected boolean isActionTakenTimeEqualsValue() {
        return false;
    }

    /**
     * The file is deleted at the prefix-stripped path, but the cache entry is removed by the full
     * URI. Then the URI is cleared, which stamps the action time, and the base reset runs last.
     */
    @Override
    public void resetValue() {
        if (getLocalSignatureUri() != null) {
            FileUtils.deleteFile(new File(ImageManager.dropLocalFileUriPrefix(getLocalSignatureUri())));
            ImageManager.removeItemFromCache(getLocalSignatureUri());
        }
        setLocalSignatureUri(null);
        super.resetValue();
    }

    /**
     * Uses HQImageChatMessage and sets the stripped local path as the marker image URL, together
     * with the procedure info.
     */
    @Override
    public ImageChatMessage generateChatMessage (int charId, String procedureId, int procedureVersion, int stepVersion, String stepId, int index, int total, String workId) {
        ImageChatMessage result = new HQImageChatMessage(charId);
        result.setMarkerImageUrl(ImageManager.dropLocalFileUriPrefix(mLocalSignatureUri));
        result.setProcedureInfo(getGeneralChatMessageProcedureInfo(procedureId, procedureVersion, stepVersion, stepId, getItemId(), index, total, workId));
        return result;
    }

    @Override
    public String getMediaFileUriForS3Upload() {
        return getLocalSignatureUri();
    }

    /**
     * Leaves the file in place. Afterwards isLocalFilePresent is false and
     * getMediaFileUriForS3Upload returns null.
     */
    @Override
    public void dropLocalDataReferences() {
        mLocalSignatureUri = null;
    }

    @Override
    public String getS3UploadTypeTag() {
        return "marker_image";
    }

    @Override
    public int getActionStubIcon() {
        return R.drawable.ic_action_signature;
    }

    @Override
    public int getActionStubCaption() {
        return R.string.please_sign;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PARCELABLE
    ///////////////////////////////////////////////////////////////////////////

    protected SignatureTaskAction(Parcel in) {
        // The URI is read right after the base data, in the same position where writeToParcel
        // writes it; the two orders must stay in step.
        super(in);

        mLocalSignatureUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mLocalSignatureUri);
    }

    @Override
    protected String readValueFromParcel(Parcel in) {
        return in.readString();
    }

    @Override
    protected void writeValueToParcel(Parcel dest) {
        dest.writeString(getValue());
    }

    public static final Parcelable.Creator<SignatureTaskAction> CREATOR = new Parcelable.Creator<SignatureTaskAction>() {
        public SignatureTaskAction createFromParcel(Parcel in) {
            return new SignatureTaskAction(in);
        }

        public SignatureTaskAction[] newArray(int size) {
            return new SignatureTaskAction[size];
        }
    };

}
