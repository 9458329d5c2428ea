/*
 * Wraps the raw byte body of an HTTP response and decodes it on demand as UTF-8 text or as a JSON
 * object. Each getter decodes again on every call; nothing is cached.
 */
package com.renvevex.libballyhooj.fermata;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a HTTP response and all its properties.
 */
public class HttpResponse {

    protected byte[] mResponseBody;

    /**
     * @param aResponseBody A response body.
     */
    public HttpResponse(final byte[] aResponseBody) {
        mResponseBody = aResponseBody;
    }

    public byte[] getBodyData() {
        return mResponseBody;
    }

    public String getBodyString() throws UnsupportedEncodingException {
        return new String(mResponseBody, "UTF-8");
    }

    /**
     * Parses the body as one top-level JSON object. A null body gives an empty JSONObject, while a
     * body that is not a JSON object, such as a bare array, throws JSONException.
     */
    public JSONObject getJsonResponse() throws JSONException, UnsupportedEncodingException {
        if (mResponseBody != null) {
            String response = new String(mResponseBody, "UTF-8");
            return new JSONObject(response);
        } else {
            return new JSONObject();
        }
    }
}
