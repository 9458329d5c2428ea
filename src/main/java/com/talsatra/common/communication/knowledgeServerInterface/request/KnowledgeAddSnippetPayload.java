/*
 * Has no getters: the constructor passes thumbnail, parentId, description, name and fields on to
 * KnowledgeAddEntityPayload and keeps url for Gson.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Snippet body; adds "url" to the shared fields.
 */
public class KnowledgeAddSnippetPayload extends KnowledgeAddEntityPayload {

    @SerializedName("url")
    private String mUrl;

    public KnowledgeAddSnippetPayload(String thumbnail, String url, Integer parentId, String description, String name, List<FieldValue> fields) {
        super(thumbnail, parentId, description, name, fields);
        mUrl = url;
    }
}
