/*
 * Request body for adding an audio entity: the parent's thumbnail, parent id, description, name
 * and field values, plus a URL and a length held as a string under the JSON keys "url" and
 * "length". Size and the sharing fields stay unset.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeAddAudioPayload extends KnowledgeAddEntityPayload {
    @SerializedName("url")
    private String mUrl;

    @SerializedName("length")
    private String mLength;

    public KnowledgeAddAudioPayload(String thumbnail, String url, Integer parentId, String description, String name, String length, List<FieldValue> fields) {
        super(thumbnail, parentId, description, name,fields);
        mUrl = url;
        mLength = length;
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
        // Appends the parent's toString, so the output shows both the audio fields and the shared
        // ones.
        return "KnowledgeAddAudioPayload{" +
                "mUrl='" + mUrl + '\'' +
                ", mLength='" + mLength + '\'' +
                "} " + super.toString();
    }
}
