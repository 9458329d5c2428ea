package com.talsatra.baseclient.utils.fcm;

import com.talsatra.common.entities.PushObject;
import com.google.gson.annotations.SerializedName;

/**
 * A GENERIC push: a notification with a title, a message and a thumbnail image URL.
 */
public class GenericPushObject extends PushObject {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("thumbnail")
    private String mThumbnail;

    public GenericPushObject() {
        super(PushTypes.GENERIC);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getThumbnail() {
        return mThumbnail;
    }
}
