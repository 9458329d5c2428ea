/*
 * Builds a fixed-form image message for image recognition. It presets empty annotations, a 640 by
 * 480 size, sent status, the current send time, ticket 0 and the given URL as the marker image.
 */
package com.talsatra.common.quickBlox.messages.image;

import com.talsatra.common.managers.PersistenceManager;
import com.google.gson.annotations.SerializedName;

public class ImageRecognition extends ImageChatMessage {

    /**
     * Always true and serialized, and clone keeps it because clone deserializes into the runtime
     * class.
     */
    @SerializedName("is_image_recognition")
    private boolean mIsImageRecognition = true;
    public static final String DEF_URL = "https://media.example/marker_image";

    public ImageRecognition(String url) {
        super();

        setAnnotationsImageUrl("");
        setAnnotationsInfo(new AnnotationsInfo());
        setFromCalibrationMode(false);
        setOriginalImageSize(640, 480);
        setIsFromGlasses(false);
        updateUser();
        setDeviceType(PersistenceManager.getInstance().getDeviceType());
        setMessageSendStatus(MessageSendStatus.SentSuccessfully);
        setSendTime(System.currentTimeMillis());

        setMarkerImageUrl(url);
        // Fixed QB id, so every instance yields the same annotation-key prefix.
        setMessageQBId("666");
        setTicketId(0);
    }

}
