/*
 * Tracks an outgoing image message together with an optional local annotations file that must be
 * uploaded before sending. Setting a non-empty annotations path marks that upload as pending, and
 * recording the uploaded URL clears it again. isReadyForSending requires both the base conditions
 * and this flag.
 */
package com.talsatra.common.quickBlox.messages.image;

import android.text.TextUtils;

import com.talsatra.common.quickBlox.messages.MediaChatMessageSendRequest;

public class ImageChatMessageSendRequest extends MediaChatMessageSendRequest {

    private String mAnnotationsPath;
    /**
     * Starts true, so requests without an annotations file are not held back; only
     * setAnnotationsPath sets it to false.
     */
    private boolean mAnnotationsUploaded = true;

    public ImageChatMessageSendRequest() {
        super();
    }

    public ImageChatMessageSendRequest(ImageChatMessage message) {
        super(message);
    }

    public ImageChatMessageSendRequest(ImageChatMessage message, boolean shouldNotify) {
        super(message, shouldNotify);
    }

    public ImageChatMessageSendRequest(
            String imagePath, String imageAnnotationsPath,
            String descriptionFromCalibrationTutorial,
            boolean isFromCalibrationMode) {
        super(imagePath, descriptionFromCalibrationTutorial, isFromCalibrationMode);
        setAnnotationsPath(imageAnnotationsPath);
    }

    @Override
    public ImageChatMessage getPendingImageMessage() {
        // Assumes the pending message held by the base class is an ImageChatMessage; any other
        // type makes the cast throw.
        return (ImageChatMessage) mPendingMessage;
    }

    public String getAnnotationsPath() {
        return mAnnotationsPath;
    }

    @Override
    public boolean hasAnnotationsPath() {
        // A non-null check is enough here, because setAnnotationsPath only ever stores non-empty
        // paths.
        return mAnnotationsPath != null;
    }

    public void setAnnotationsPath(String annotationsPath) {
        // Null or empty paths are ignored, leaving any earlier path and the upload flag unchanged.
        if (!TextUtils.isEmpty(annotationsPath)) {
            mAnnotationsPath = annotationsPath;
            mAnnotationsUploaded = false;
        }
    }

    /**
     * Writes the uploaded URL into the pending message and opens the send gate; call it once the
     * annotations upload has finished.
     */
    public void setAnnotationImageUrlFromUpload(String url) {
        ((ImageChatMessage) mPendingMessage).setAnnotationsImageUrl(url);
        mAnnotationsUploaded = true;
    }

    @Override
    public boolean isReadyForSending() {
        return super.isReadyForSending() && mAnnotationsUploaded;
    }
}
