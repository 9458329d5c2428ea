/*
 * Carries two feedback URLs, filled by Gson from the techFeedbackUrl and expertFeedbackUrl keys,
 * on top of the base ticket response; the ticket constructor hands its ticket to the base class.
 */
package com.talsatra.common.communication.ticketServerInterface.responses;

import com.google.gson.annotations.SerializedName;

public class TicketCloseResponse extends BaseTicketResponse {

    @SerializedName("techFeedbackUrl")
    private String mTechFeedbackUrl;

    @SerializedName("expertFeedbackUrl")
    private String mExpertFeedbackUrl;

    public TicketCloseResponse() {
    }

    public TicketCloseResponse(Ticket ticket) {
        super(ticket);
    }

    public String getExpertFeedbackUrl() {
        return mExpertFeedbackUrl;
    }

    public String getTechFeedbackUrl() {
        return mTechFeedbackUrl;
    }
}
