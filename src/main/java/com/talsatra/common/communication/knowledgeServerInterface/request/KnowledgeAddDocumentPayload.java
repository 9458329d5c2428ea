/*
 * Request body for adding a document: a URL and a sub type (JSON key "sub_type") on top of the
 * parent's fields. A file size is passed through the six-argument parent constructor.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeAddDocumentPayload extends KnowledgeAddEntityPayload{

    @SerializedName("url")
    private String mUrl;

    @SerializedName("sub_type")
    private String mSubType;

    public KnowledgeAddDocumentPayload(String url, Integer parentId, String description, String name, String subType, List<FieldValue> fields, long size) {
        // The thumbnail is always null for documents.
        super(null, parentId, description, name, fields, size);
        mUrl = url;
        mSubType = subType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getSubType() {
        return mSubType;
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    @Override
    public String toString() {
        // Does not append super.toString(), so shared fields such as name and size are absent from
        // this output.
        return "KnowledgeAddDocumentPayload{" +
                "mUrl='" + mUrl + '\'' +
                ", mSubType='" + mSubType + '\'' +
                '}';
    }
}
