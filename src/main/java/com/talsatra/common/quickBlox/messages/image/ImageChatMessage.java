/*
 * Holds an image chat message: the marker image URL, an optional annotated-image URL, the original
 * image size, the annotation data, an image description and a map from layer number to layer
 * description. Several of the layer-description methods keep the layer keys packed, so deleting a
 * layer shifts every higher key down by one. Equality and hashing use only the two image URLs and
 * the image description. The marker URL also serves as the attachment URL, the marker location and
 * the recognition id. Annotation keys join the QuickBlox message id and a layer number with a
 * fixed separator.
 */
package com.talsatra.common.quickBlox.messages.image;

import android.text.TextUtils;

import com.talsatra.common.quickBlox.interfaces.ARImageMessageContainer;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Chat message carrying an image, its annotations and per-layer descriptions.
 */
@SuppressWarnings("WeakerAccess")
public class ImageChatMessage extends AttachmentChatMessage implements ARImageMessageContainer {

    /**
     * Separates the message id from the layer number in annotation keys. String.split treats it as
     * a regular expression, and it matches literally because it contains no special characters.
     */
    private final static String ANNOTATION_KEY_SEPARATOR = "%message_annotation%";

    /**
     * List of the descriptions for annotations of the message. Description is set for image layer,
     * and might be present for each layer.
     */
    @SerializedName("layers_descriptions")
    private Map<Integer, String> mAnnotationsLayersDescriptions;

    /**
     * URL of clear image.
     */
    @SerializedName("image_marker")
    private String mMarkerImageUrl;
    /**
     * URL of image with annotations on it.
     */
    @SerializedName("image_annotations")
    private String mAnnotationsImageUrl;

    /**
     * Transient, so Gson neither writes nor reads this field; clone and deserialization both lose
     * this local path.
     */
    private transient String mAnnotationImagePath;

    /**
     * Original image width in pixels
     */
    @SerializedName("image_original_width")
    private float mOriginalImageWidth;

    /**
     * Original image height in pixels
     */
    @SerializedName("image_original_height")
    private float mOriginalImageHeight;

    /**
     * Annotations info JSON object
     */
    @SerializedName("annotations_info")
    private AnnotationsInfo mAnnotationsInfo;

    /**
     * Whether the message was sent from calibration mode.
     */
    @SerializedName("is_from_calibration_mode")
    private boolean mIsFromCalibrationMode;

    /**
     * Description of the image.
     */
    @SerializedName("image_description")
    private String mImageDescription;

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    @SerializedName("is_from_fast_ar")
    private boolean mIsFromFastAR;

    /**
     * This field and the two below have no SerializedName, so Gson uses their field names as JSON
     * keys; they are not transient, so they are serialized too.
     */
    private String originalRemoteUrl;

    private String mFileName;
    private String mSkeletonMarkerImageUrl;

    /**
     * Defaults to type Image and ticket 0. Gson can call this constructor when deserializing, so
     * the descriptions map starts non-null before JSON fields are assigned.
     */
    public ImageChatMessage() {
        this(MessageType.Image, 0);
    }

    public ImageChatMessage(int ticketId) {
        this(MessageType.Image, ticketId);
    }

    /**
     * Each typed constructor starts with an empty description map, and the mutators below rely on
     * that map not being null.
     */
    public ImageChatMessage(MessageType messageType, int ticketId) {
        super(messageType, ticketId);
        mAnnotationsLayersDescriptions = new HashMap<>();
    }


    /**
     * Copies the image fields into a new message of another type. File name, skeleton URL,
     * original remote URL, annotation path and FastAR flag are not carried over.
     */
    public ImageChatMessage(ImageChatMessage imageMessage, MessageType messageType) {
        super(messageType, imageMessage.getTicketId());
        mMarkerImageUrl = imageMessage.getMarkerImageUrl();
        mAnnotationsImageUrl = imageMessage.getAnnotationsImageUrl();
        mOriginalImageWidth = imageMessage.getOriginalImageWidth();
        mOriginalImageHeight = imageMessage.getOriginalImageHeight();
        // The same AnnotationsInfo instance is shared, so later changes to its annotations show in
        // both messages.
        mAnnotationsInfo = imageMessage.getAnnotationsInfo();
        mIsFromCalibrationMode = imageMessage.isFromCalibrationMode();
        mImageDescription = imageMessage.getImageDescription();

        // The description map, by contrast, is copied into a new map, so later edits to either
        // message's descriptions stay separate.
        mAnnotationsLayersDescriptions = new HashMap<>();
        if (imageMessage.getAnnotationsLayersDescriptions() != null) {
            mAnnotationsLayersDescriptions.putAll(imageMessage.getAnnotationsLayersDescriptions());
        }

        // The glasses flag belongs to the base class, so it is copied through its setter.
        setIsFromGlasses(imageMessage.isFromGlasses());
    }

    /**
     * Returns the live map rather than a copy; AnnotationUtils.removeEmptyLayers edits it in place
     * through this getter.
     */
    public Map<Integer, String> getAnnotationsLayersDescriptions() {
        return mAnnotationsLayersDescriptions;
    }

    /**
     * Returns null both when the map is null and when the layer has no entry.
     */
    public String getDescriptionForLayer(int layer) {
        return mAnnotationsLayersDescriptions == null ? null : mAnnotationsLayersDescriptions.get(layer);
    }

    /**
     * Overwrites any existing description for this layer and leaves other layers where they are.
     */
    public void setLayerDescription(int layer, String description) {
        mAnnotationsLayersDescriptions.put(layer, description);
    }

    /**
     * A null argument clears all descriptions by installing a fresh map. A non-null argument is
     * merged in, replacing equal keys and keeping the rest: {0:a,1:b} merged with {1:c} gives
     * {0:a,1:c}.
     */
    public void setLayersDescription(Map<Integer, String> descriptions) {
        if (descriptions == null) {

            mAnnotationsLayersDescriptions = new HashMap<>();
        } else {

            mAnnotationsLayersDescriptions.putAll(descriptions);
        }
    }

    /**
     * Deletes one layer and moves each higher key down by one. Results are built in a second map
     * so that shifted keys cannot overwrite keys that have not been read yet. Example:
     * {0:a,1:b,2:c} with number 1 becomes {0:a,1:c}. A number with no entry still shifts the
     * higher keys.
     */
    public void removeLayerDescription(int number) {

        Map<Integer, String> newMap = new HashMap<>();
        Iterator<Map.Entry<Integer, String>> iterator = mAnnotationsLayersDescriptions.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry<Integer, String> entry = iterator.next();
            int key = entry.getKey();

            if (key == number) {
                iterator.remove();

            } else if (key > number) {
                newMap.put(key - 1, entry.getValue());

            } else {
                newMap.put(entry.getKey(), entry.getValue());
            }
        }

        // Clearing and refilling keeps the same map instance that getAnnotationsLayersDescriptions
        // hands out, so holders of that reference see the change.
        mAnnotationsLayersDescriptions.clear();
        mAnnotationsLayersDescriptions.putAll(newMap);
    }

    /**
     * Keeps only the layer 0 description. With one entry or none, nothing is removed, so a single
     * entry such as {2:x} stays as it is.
     */
    public void removeAllLayerDescriptionsButFirst() {

        if (mAnnotationsLayersDescriptions.size() > 1) {

            Iterator<Map.Entry<Integer, String>> iterator = mAnnotationsLayersDescriptions.entrySet().iterator();

            while (iterator.hasNext()) {

                Map.Entry<Integer, String> entry = iterator.next();
                int key = entry.getKey();

                if (key != 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Replaces all descriptions inside the same map instance; the argument must not be null,
     * because putAll on null throws.
     */
    public void resetLayerDescriptions(Map<Integer, String> descriptionsList) {
        mAnnotationsLayersDescriptions.clear();
        mAnnotationsLayersDescriptions.putAll(descriptionsList);
    }

    /**
     * Returns the highest key plus one, not the number of entries, so gaps count as layers: keys
     * {0,3} give 4, and an empty map gives 0.
     */
    public int getLayerCountAccordingToAvailableDescriptions() {

        int layerCount = 0;

        if (!mAnnotationsLayersDescriptions.isEmpty()) {
            Iterator<Map.Entry<Integer, String>> iterator = mAnnotationsLayersDescriptions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> integerStringEntry = iterator.next();
                if (integerStringEntry.getKey() > layerCount) {
                    layerCount = integerStringEntry.getKey();
                }
            }
            layerCount++;
        }

        return layerCount;
    }

    /**
     * Builds one slot per entry, following the map's own iteration order, which is not guaranteed
     * to match layer order. Gaps between layer numbers leave no empty slots.
     */
    public String[] layerDescriptionsAsStringArray() {
        String[] descriptions = new String[mAnnotationsLayersDescriptions.size()];
        int i = 0;
        Iterator<Map.Entry<Integer, String>> iterator = mAnnotationsLayersDescriptions.entrySet().iterator();
        while (iterator.hasNext()) {
            descriptions[i] = iterator.next().getValue();
            i++;
        }

        return descriptions;
    }

    public String getImageDescription() {
        return mImageDescription;
    }

    public void setImageDescription(String imageDescription) {
        mImageDescription = imageDescription;
    }

    public void setMarkerImageUrl(String url) {
        mMarkerImageUrl = url;
    }

    public void setAnnotationsImageUrl(String url) {
        mAnnotationsImageUrl = url;
    }

    public void setAnnotationsInfo(AnnotationsInfo annotationsInfo) {
        mAnnotationsInfo = annotationsInfo;
    }

    /**
     * @return The original image height in pixels
     */
    public float getOriginalImageHeight() {
        return mOriginalImageHeight;
    }

    /**
     * @return The original image width in pixels
     */
    public float getOriginalImageWidth() {
        return mOriginalImageWidth;
    }

    /**
     * Set width and height of message image
     */
    public void setOriginalImageSize(float imageWidth, float imageHeight) {
        mOriginalImageHeight = imageHeight;
        mOriginalImageWidth = imageWidth;
    }

    public String getMarkerImageUrl() {
        return mMarkerImageUrl;
    }

    @Deprecated
    public String getAnnotationsImageUrl() {
        return mAnnotationsImageUrl;
    }

    public String getAnnotationImagePath() {
        return mAnnotationImagePath;
    }

    public void setAnnotationImagePath(String annotationsImagePath) {
        this.mAnnotationImagePath = annotationsImagePath;
    }

    /**
     * Check if image was taken with FastAR mode
     */
    public boolean isFromFastAR() {
        return mIsFromFastAR;
    }

    public void setIsFromFastAR(boolean is) {
        mIsFromFastAR = is;
    }

    @Override
    public boolean hasAnnotationsInfo() {
        // True only if the info object exists and reports itself non-empty; getLayers depends on
        // this to avoid calling into a null AnnotationsInfo.
        return mAnnotationsInfo != null && !mAnnotationsInfo.isEmpty();
    }

    @Override
    public String getMarkerImageLocation() {
        return getMarkerImageUrl();
    }

    @Override
    public boolean searchText(String searchString) {

        // The base-class text match is tried first; the image description is checked only if it
        // fails.
        if (super.searchText(searchString)) {
            return true;
        }

        // Case-insensitive substring match; toLowerCase uses the default locale on both sides.
        return mImageDescription != null && mImageDescription.toLowerCase()
                .contains(searchString.toLowerCase());
    }

    @Override
    public String toString() {
        return "ImageChatMessage{" +
                "mMarkerImageUrl='" + mMarkerImageUrl + '\'' +
                ", mAnnotationsImageUrl='" + mAnnotationsImageUrl + '\'' +
                ", mImageDescription = " + mImageDescription + '\'' +
                ", ticketId = " + getTicketId() + '\'' +
                '}';
    }

    /**
     * @return annotations info JSON object
     */
    public AnnotationsInfo getAnnotationsInfo() {
        return mAnnotationsInfo;
    }

    /**
     * Returns a fresh empty list when there are no annotations, so callers can iterate without
     * checking for null.
     */
    public List<Integer> getLayers() {

        if (!hasAnnotationsInfo()) {
            return new ArrayList<>();
        }

        return getAnnotationsInfo().getAnnotations().getLayers();
    }


    @Override
    public AbsChatMessage clone(Gson gson) {

        // Round-trips through JSON. Transient fields are lost; the result has this message's own
        // class, so subclass fields such as is_image_recognition are kept.
        return gson.fromJson(gson.toJson(this), getClass());
    }


    /**
     * Compares the annotations image URL, the marker image URL and the image description.
     */
    @Override
    public boolean equals(Object that) {

        if (this == that) {

            return true;
        }

        // Requires an exact class match, so an ImageChatMessage never equals an HQImageChatMessage
        // with the same URLs, and equals stays symmetric across subclasses.
        if (that == null || getClass() != that.getClass()) {

            return false;
        }

        ImageChatMessage thatImage = (ImageChatMessage) that;

        // Ticket id, annotations and layer descriptions are not compared, so messages that differ
        // only in those fields are equal.
        if (!safeEquals(mAnnotationsImageUrl, thatImage.mAnnotationsImageUrl)) {

            return false;
        }

        if (!safeEquals(mMarkerImageUrl, thatImage.mMarkerImageUrl)) {

            return false;
        }

        // Images with different descriptions are not equal
        return safeEquals(mImageDescription, thatImage.mImageDescription);
    }

    /**
     * Uses the same fields as {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {

        // Uses the usual 31-multiplier mix over the same three fields as equals, so equal messages
        // hash alike; a null field adds 0.
        int result = mAnnotationsImageUrl != null ? mAnnotationsImageUrl.hashCode() : 0;
        result = 31 * result + (mMarkerImageUrl != null ? mMarkerImageUrl.hashCode() : 0);
        result = 31 * result + (mImageDescription != null ? mImageDescription.hashCode() : 0);
        return result;
    }

    /**
     * Null-tolerant equality: two nulls are equal, while a null and a non-null are not.
     */
    private boolean safeEquals(Object first, Object second) {

        if (first == null) {

            return second == null;
        }

        return first.equals(second);
    }

    /**
     * Return true if image was sent from calibration mode
     */
    public boolean isFromCalibrationMode() {
        return mIsFromCalibrationMode;
    }

    public void setFromCalibrationMode(boolean isFromCalibrationMode) {
        mIsFromCalibrationMode = isFromCalibrationMode;
    }

    @Override
    public String getAttachmentUrl() {

        // The attachment URL is the marker image URL itself, so this getter and setAttachmentUrl
        // share one field with setMarkerImageUrl.
        return mMarkerImageUrl;
    }

    @Override
    public void setAttachmentUrl(String url) {

        setMarkerImageUrl(url);
    }

    @Override
    public List<String> getMessageMedia() {

        // TextUtils.isEmpty treats null and the empty string alike, so a message with no annotated
        // image yields one item.
        if (TextUtils.isEmpty(mAnnotationsImageUrl)) {

            // The marker URL is returned even when it is null.
            return Collections.singletonList(mMarkerImageUrl);
        } else {

            return Arrays.asList(mMarkerImageUrl, mAnnotationsImageUrl);
        }
    }


    @Override
    public void setFileName(String fileName) {

        mFileName = fileName;
    }

    @Override
    public String getFileName() {

        return mFileName;
    }

    @Override
    public void setDescription(String description) {

        // Writes the same field as setImageDescription, and getDescription reads it back through
        // getImageDescription.
        mImageDescription = description;
    }

    @Override
    public String getDescription() {
        return getImageDescription();
    }

    public String getSkeletonMarkerImageUrl() {

        return mSkeletonMarkerImageUrl;
    }

    public void setSkeletonMarkerImageUrl(String url) {

        mSkeletonMarkerImageUrl = url;
    }

    public String getOriginalRemoteUrl() {
        return originalRemoteUrl;
    }

    public void setOriginalRemoteUrl(String url) {

        originalRemoteUrl = url;
    }

    @Override
    public AbsChatMessage getChatMessage() {
        return this;
    }

    /**
     * Reuses the marker image URL, so changing the marker or attachment URL also changes this id.
     */
    public String getImageRecognitionId() {
        return getMarkerImageUrl();
    }

    /**
     * Annotations are saved with a key: QBID+separator+LayerNumber to ensure unique keys
     *
     * @param layer requested layer
     * @return pair message id from QB and requested layer
     */
    public String getMessageIdAndLayerKey(int layer) {

        // Example: QB id abc and layer 2 give abc%message_annotation%2. A null QB id is turned
        // into the text null by string concatenation.
        return getMessageQBId() + ANNOTATION_KEY_SEPARATOR + layer;
    }

    /**
     * @param annotationKey key of the annotation, form {@link #getMessageIdAndLayerKey(int)}
     * @return message id of this annotation, or null
     */
    public static String getMessageIdFromAnnotationId(String annotationKey) {

        // A null key, or one without the separator, gives null. Example: abc%message_annotation%2
        // gives abc, the part before the first separator.
        if (annotationKey != null && annotationKey.contains(ANNOTATION_KEY_SEPARATOR)) {

            return annotationKey.split(ANNOTATION_KEY_SEPARATOR)[0];
        }

        return null;
    }
}
