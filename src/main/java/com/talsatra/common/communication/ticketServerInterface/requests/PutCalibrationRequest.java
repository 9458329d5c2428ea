/*
 * Request body that stores an image calibration under a key.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.talsatra.common.entities.ImageCalibrationModel;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PutCalibrationRequest extends BaseRequest {

    @SerializedName("key")
    private final String mKey;
    @SerializedName("value")
    private final String mValue;

    public PutCalibrationRequest(String key, ImageCalibrationModel value) {
        this.mKey = key;

        Gson gson = new Gson();
        // The model is serialized with a fresh default Gson rather than the manager's configured
        // one, and it is sent as a string inside value, so the receiver must parse that JSON a
        // second time. A null model becomes the string null.
        mValue = gson.toJson(value);
    }

}
