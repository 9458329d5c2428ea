/*
 * Paged request for history tickets: pageNumber picks the page and numberRecordsPerPage sets its
 * size. Neither value is range-checked; both are sent exactly as given.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.google.gson.annotations.SerializedName;

public class GetHistoryTicketsRequest extends BaseRequest {

    @SerializedName("pageNumber")
    private int mPageNumber;
    @SerializedName("numberRecordsPerPage")
    private int mNumberOfRecordsPerPage;

    public GetHistoryTicketsRequest(int mPageNumber,
                                    int mNumberOfRecordsPerPage) {
        this.mPageNumber = mPageNumber;
        this.mNumberOfRecordsPerPage = mNumberOfRecordsPerPage;
    }
}
