/*
 * Request body for adding an image, adding URL, annotation data, type, sub type and a location
 * with its capture time to the shared entity fields and size. The capture time is recorded only
 * when a location is given, so "timeTaken" appears in the JSON only beside a location.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeAddImagePayload extends KnowledgeAddEntityPayload {
    @SerializedName("url")
    private String mUrl;

    @SerializedName("annotationData")
    private String mAnnotationData;

    @SerializedName("type")
    private String mType;

    @SerializedName("sub_type")
    private String mSubType;


    @SerializedName("location")
    private MediaLocation mLocation;

    /**
     * Boxed so it can stay null and, under Gson defaults, be left out of the JSON.
     */
    @SerializedName("timeTaken")
    private Long mLocationTakenTime;

    public KnowledgeAddImagePayload(String thumbnail, String url, Integer parentId, String description, String name, String annotationData,
                                    List<FieldValue> fields, long size, String type, String subType, MediaLocation location,
                                    long timeTaken) {
        super(thumbnail, parentId, description, name, fields, size);
        mUrl = url;
        mAnnotationData = annotationData;
        mType = type;
        mSubType = subType;
        mLocation = location;
        // A zero time counts as unknown. For example, a location with timeTaken 0 leaves the field
        // null, and timeTaken 1500 with a null location is also dropped.
        if (location != null && timeTaken != 0)
            mLocationTakenTime = timeTaken;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getAnnotationData() {
        return mAnnotationData;
    }

    public void setAnnotationData(String annotationData) {
        mAnnotationData = annotationData;
    }

    @Override
    public String toString() {
        // Prints only URL and annotation data before the parent's string; type, sub type and
        // location are not shown.
        return "KnowledgeAddImagePayload{" +
                "mUrl='" + mUrl + '\'' +
                ", mAnnotationData='" + mAnnotationData + '\'' +
                "} " + super.toString();
    }
}
