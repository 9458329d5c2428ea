/*
 * Models a procedure step that asks for a photo. The inherited String value holds the image
 * reference, mLocalImage holds the file on the device, and either one makes the action count as
 * taken. Alongside the image it keeps annotation data, per-layer descriptions, the original size,
 * a description and a message type. These fields travel three ways: into an ImageChatMessage, into
 * the step-value JSON through getValueJson and onJsonValueRestore, and through a Parcel whose
 * field order must match between writeToParcel and the Parcel constructor.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.quickBlox.messages.AbsChatMessage.MessageType;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.ParseUtils;
import com.talsatra.common.utils.preview.ImageWithAnnotationsHolder;
import com.talsatra.fieldbitcommon.R;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TakeImageTaskAction extends TicketTaskMediaAction implements ImageWithAnnotationsHolder {

    @SerializedName("local_image_uri")
    private String mLocalImage;

    /**
     * The Gson names for width and height differ from the keys getValueJson writes
     * (original_width, original_height), so the Gson form and the step-value JSON use different
     * names for the size.
     */
    @SerializedName("image_original_height")
    private float mOriginalImageHeight;

    @SerializedName("image_original_width")
    private float mOriginalImageWidth;

    @SerializedName("image_description")
    private String mImageDescription;

    @SerializedName("annotations_data")
    private AnnotationsInfo mAnnotationData;

    @SerializedName("layers_descriptions")
    private Map<Integer, String> mAnnotationsLayersDescriptions;

    @SerializedName("image_type")
    private MessageType mImageMessageType;

    private static final String JSON_KEY_ANNOTATIONS_DATA = "annotations_data";

    private static final String JSON_KEY_LAYERS_DESCRIPTION = "layers_descriptions";

    private static final String JSON_KEY_ORIGINAL_HEIGHT = "original_height";

    private static final String JSON_KEY_ORIGINAL_WIDTH = "original_width";

    private static final String JSON_KEY_IMAGE_DESCRIPTION = "image_description";

    private static final String JSON_KEY_IMAGE_TYPE = "image_type";

    public TakeImageTaskAction(KnowledgeProcedureStepActionEntityDB action) {
        super(action);
    }

    public String getLocalImage() {
        return mLocalImage;
    }

    /**
     * Recording a local image also stamps the action time. isActionTakenTimeEqualsValue returns
     * false here, so the base setValue no longer stamps it.
     */
    public void setLocalImage(String localImage) {
        mLocalImage = localImage;
        setActionTimeToCurrent();
    }

    @Override
    public boolean isLocalFilePresent() {
        return getLocalImage() != null;
    }

    /**
     * Unlike setLocalImage, this stores the path without touching the action time.
     */
    @Override
    public void setLocalFile(String filePath) {
        mLocalImage = filePath;
    }

    @Override
    protected boolean isActionTakenTimeEqualsValue() {
        return false;
    }

    @Override
    public boolean isActionTaken() {
        return super.isActionTaken() || getLocalImage() != null;
    }

    @Override
    public void resetValue() {
        if (getLocalImage() != null) {
            // The stored path may carry a file URI prefix, which is stripped to get a filesystem
            // path.
            File localImageFile = new File(ImageManager.dropLocalFileUriPrefix(getLocalImage()));
            FileUtils.deleteFile(localImageFile);
            ImageManager.removeItemFromCache(getLocalImage());
        }
        setAnnotationImagePath(null);
        setLocalImage(null);
        super.resetValue();
    }

    @Override
    public void dropLocalDataReferences() {
        mLocalImage = null;
    }

    @Override
    public String getS3UploadTypeTag() {
        return "marker_image";
    }

    /**
     * Builds the image message from the stored metadata. The URL is the local path when one
     * exists, otherwise the value. mImageMessageType stays null until a setter or
     * onJsonValueRestore assigns it.
     */
    public ImageChatMessage convertToObservableMessageItem() {
        ImageChatMessage markerImageMessage = new ImageChatMessage(mImageMessageType, 0);
        if (mAnnotationData != null) {
            markerImageMessage.setAnnotationsInfo(mAnnotationData);
        }
        if (mAnnotationsLayersDescriptions != null) {
            markerImageMessage.setLayersDescription(mAnnotationsLayersDescriptions);
        }
        markerImageMessage.setOriginalImageSize(mOriginalImageWidth, mOriginalImageHeight);
        markerImageMessage.setMarkerImageUrl(mLocalImage == null ? getValue() : mLocalImage);
        markerImageMessage.setImageDescription(getDescription());
        markerImageMessage.setImageDescription(mImageDescription);
        return markerImageMessage;
    }

    @Override
    public ImageChatMessage generateChatMessage(int ticketId, String ticketName, int procedureId,
                                                int stepId, String stepDescription,
                                                int procedureItemId, int checklistItemId,
                                                String checklistName) {
        ImageChatMessage markerImageMessage = convertToObservableMessageItem();
        markerImageMessage.setTicketId(ticketId);
        markerImageMessage.setProcedureInfo(getGeneralChatMessageProcedureInfo(ticketName, procedureId,
                stepId, stepDescription, getItemId(), procedureItemId, checklistItemId, checklistName));
        // Replaces the URL chosen by convertToObservableMessageItem with the local path stripped
        // of its URI prefix, so the value is not used as the URL here.
        markerImageMessage.setMarkerImageUrl(ImageManager.dropLocalFileUriPrefix(mLocalImage));
        return markerImageMessage;
    }

    @Override
    public String getMediaFileUriForS3Upload() {
        // The upload source is the local file, not the value.
        return getLocalImage();
    }

    @Override
    public JSONObject getValueJson() {
        JSONObject actionData = super.getValueJson();
        if (actionData != null) {
            try {
                if (mAnnotationData != null) {
                    actionData.put(JSON_KEY_ANNOTATIONS_DATA, ParseUtils.getParser().
                            toJson(mAnnotationData));
                }
                if (mAnnotationsLayersDescriptions != null) {
                    actionData.put(JSON_KEY_LAYERS_DESCRIPTION, ParseUtils.getParser().
                            toJson(mAnnotationsLayersDescriptions));
                }
                actionData.put(JSON_KEY_ORIGINAL_WIDTH, mOriginalImageWidth);
                actionData.put(JSON_KEY_ORIGINAL_HEIGHT, mOriginalImageHeight);
                if (mImageDescription != null) {
                    actionData.put(JSON_KEY_IMAGE_DESCRIPTION, mImageDescription);
                }
                if (mImageMessageType != null) {
                    // Stored by enum name so MessageType.valueOf can restore it.
                    actionData.put(JSON_KEY_IMAGE_TYPE, mImageMessageType.name());
                }
            } catch (JSONException e) {
            }
        }
        return actionData;
    }

    @Override
    protected void onJsonValueRestore(JSONObject valueJson) throws JSONException {
        if (valueJson.has(JSON_KEY_ANNOTATIONS_DATA)) {
            mAnnotationData = ParseUtils.getParser().fromJson(
                    valueJson.getString(JSON_KEY_ANNOTATIONS_DATA), AnnotationsInfo.class);
        } else {
            mAnnotationData = null;
        }
        if (valueJson.has(JSON_KEY_LAYERS_DESCRIPTION)) {
            // The anonymous TypeToken subclass carries the generic Map<Integer, String> type to
            // Gson, which a plain class literal cannot.
            Type type = new TypeToken<Map<Integer, String>>(){}.getType();
            mAnnotationsLayersDescriptions = ParseUtils.getParser().fromJson(
                    valueJson.getString(JSON_KEY_LAYERS_DESCRIPTION), type);
        } else {
            mAnnotationsLayersDescriptions = null;
        }
        if (valueJson.has(JSON_KEY_ORIGINAL_WIDTH)) {
            mOriginalImageWidth = (float) valueJson.getDouble(JSON_KEY_ORIGINAL_WIDTH);
        }
        if (valueJson.has(JSON_KEY_ORIGINAL_HEIGHT)) {
            mOriginalImageHeight = (float) valueJson.getDouble(JSON_KEY_ORIGINAL_HEIGHT);
        }
        if (valueJson.has(JSON_KEY_IMAGE_DESCRIPTION)) {
            mImageDescription = valueJson.getString(JSON_KEY_IMAGE_DESCRIPTION);
        }
        if (valueJson.has(JSON_KEY_IMAGE_TYPE)) {
            mImageMessageType = MessageType.valueOf(valueJson.getString(JSON_KEY_IMAGE_TYPE));
        } else {
            mImageMessageType = MessageType.Image;
        }
    }

    /**
     * Takes width first, the reverse of the order the fields are parceled.
     */
    public void setOriginalImageSize(float originalImageWidth, float originalImageHeight) {
        mOriginalImageHeight = originalImageHeight;
        mOriginalImageWidth = originalImageWidth;
    }

    public void setAnnotationsLayersDescriptions(Map<Integer, String> annotationsLayersDescriptions) {
        mAnnotationsLayersDescriptions = annotationsLayersDescriptions;
    }

    public void setAnnotationData(AnnotationsInfo annotationData) {
        mAnnotationData = annotationData;
    }

    public void setImageDescription(String imageDescription) {
        mImageDescription = imageDescription;
    }

    public void setImageMessageType(MessageType imageMessageType) {
        mImageMessageType = imageMessageType;
    }

    @Override
    public String getAnnotationImagePath() {
        return mAnnotationImagePath;
    }

    @Override
    public AnnotationsInfo getAnnotationsInfo() {
        return mAnnotationData;
    }

    /**
     * Transient, so Gson skips it by default, and writeToParcel does not write it. The annotated
     * image path exists only in memory for this instance.
     */
    private transient String mAnnotationImagePath;

    @Override
    public void setAnnotationImagePath(String annotationImagePath) {
        mAnnotationImagePath = annotationImagePath;
    }

    @Override
    public boolean hasAnnotationsInfo() {
        AnnotationsInfo annotationInfo = getAnnotationsInfo();
        return annotationInfo != null && !annotationInfo.isEmpty();
    }

    @Override
    public int getImageItemId() {
        return getItemId();
    }

    @Override
    public int getActionStubIcon() {
        return R.drawable.ic_action_image;
    }

    @Override
    public int getActionStubCaption() {
        return R.string.press_to_take_picture;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mLocalImage);
        dest.writeFloat(mOriginalImageHeight);
        dest.writeFloat(mOriginalImageWidth);
        dest.writeString(mImageDescription);
        dest.writeSerializable(mAnnotationData);
        dest.writeSerializable((Serializable) mAnnotationsLayersDescriptions);
        dest.writeValue(mImageMessageType);
    }

    @Override
    protected String readValueFromParcel(Parcel in) {
        return in.readString();
    }

    @Override
    protected void writeValueToParcel(Parcel dest) {
        dest.writeString(getValue());
    }

    protected TakeImageTaskAction(Parcel in) {
        // super(in) first consumes the base fields, the value and the action time. The remaining
        // reads follow the order writeToParcel used.
        super(in);
        mLocalImage = in.readString();
        mOriginalImageHeight = in.readFloat();
        mOriginalImageWidth = in.readFloat();
        mImageDescription = in.readString();
        mAnnotationData = (AnnotationsInfo) in.readSerializable();
        mAnnotationsLayersDescriptions = (Map<Integer, String>) in.readSerializable();
        mImageMessageType = (MessageType) in.readValue(MessageType.class.getClassLoader());
    }

    /**
     * Android's Parcelable contract uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<TakeImageTaskAction> CREATOR = new Parcelable.Creator<TakeImageTaskAction>() {
        @Override
        public TakeImageTaskAction createFromParcel(Parcel in) {
            return new TakeImageTaskAction(in);
        }

        @Override
        public TakeImageTaskAction[] newArray(int size) {
            return new TakeImageTaskAction[size];
        }
    };
}
