/*
 * Request body carrying an online state string, which Gson writes under the key onlineState.
 */
package com.talsatra.common.communication.userServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class SetOnlineStateRequest extends BaseRequest {

    public static final String ONLINE = "ONLINE";
    public static final String OFFLINE = "OFFLINE";

    @SerializedName("onlineState")
    private String mOnlineState;

    /**
     * The string is stored as given with no check, so the two constants above are the values
     * callers are expected to pass.
     */
    public SetOnlineStateRequest(String onlineState) {
        mOnlineState = onlineState;
    }

    /**
     * Maps a flag onto the constants: true gives ONLINE and false gives OFFLINE, ready to hand to
     * the constructor.
     */
    public static String getOnlineStateString(boolean online) {
        return online ? ONLINE : OFFLINE;
    }
}
