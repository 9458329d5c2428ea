/*
 * Request body base that adds a ticketId to BaseRequest; a null id is left out of the JSON under
 * Gson's default settings.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class BaseTicketRequest extends BaseRequest {

    @SerializedName("ticketId")
    private Integer mTicketId;

    public BaseTicketRequest(Integer ticketId) {
        mTicketId = ticketId;
    }

}
