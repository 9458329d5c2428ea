/*
 * Request body that asks for a stored calibration by its key, sent as the single JSON field key
 * next to whatever BaseRequest adds.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class GetCalibrationRequest extends BaseRequest{

    @SerializedName("key")
    private String mKey;

    public GetCalibrationRequest(String key) {
        this.mKey = key;
    }

}
