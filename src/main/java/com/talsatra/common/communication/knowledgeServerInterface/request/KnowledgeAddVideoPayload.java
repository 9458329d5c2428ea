/*
 * Request body for adding a video: a URL, a length held as a string, and an optional location with
 * a capture time, on top of the shared entity fields and size.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeAddVideoPayload extends KnowledgeAddEntityPayload {
    @SerializedName("url")
    private String mUrl;

    @SerializedName("length")
    private String mLength;

    @SerializedName("location")
    private MediaLocation mLocation;

    /**
     * Boxed and left null unless set below, so Gson's defaults omit "timeTaken" from the JSON.
     */
    @SerializedName("timeTaken")
    private Long mLocationTakenTime;

    public KnowledgeAddVideoPayload(String thumbnail, String url, Integer parentId, String description, String name, String length, List<FieldValue> fields, long size, MediaLocation location, long timeTaken) {
        super(thumbnail, parentId, description, name, fields, size);
        mUrl = url;
        mLength = length;
        mLocation = location;
        // Records the time only when there is a location and a nonzero value, the same rule the
        // image payload uses. For example, timeTaken 0 with a location leaves the key out.
        if (location != null && timeTaken != 0)
            mLocationTakenTime = timeTaken;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getLength() {
        return mLength;
    }

    public void setLength(String length) {
        mLength = length;
    }

    @Override
    public String toString() {
        // Location and capture time are not included in this output.
        return "KnowledgeAddVideoPayload{" +
                "mUrl='" + mUrl + '\'' +
                ", mLength='" + mLength + '\'' +
                "} " + super.toString();
    }
}
