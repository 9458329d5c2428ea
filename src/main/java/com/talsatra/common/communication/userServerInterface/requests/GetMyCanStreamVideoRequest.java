/*
 * Request body naming one target user by integer id, which Gson writes as targetUserId; the value
 * is fixed at construction because there is no setter.
 */
package com.talsatra.common.communication.userServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class GetMyCanStreamVideoRequest extends BaseRequest {

    @SerializedName("targetUserId")
    private int mTargetUserId;

    public GetMyCanStreamVideoRequest(int targetUserId) {
        this.mTargetUserId = targetUserId;
    }
}
