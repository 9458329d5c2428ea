/*
 * Request body holding a single URL that Gson writes under the JSON key url; the constructor is
 * the only place the value is set.
 */
package com.talsatra.common.communication.userServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class GenerateSecureLink extends BaseRequest {

    @SerializedName("url")
    private String mUrl;

    public GenerateSecureLink(String url) {
        mUrl = url;
    }
}
