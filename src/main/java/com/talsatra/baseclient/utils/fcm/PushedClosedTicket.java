/*
 * Closed-ticket push that adds an optional feedback URL from the "feedbackUrl" key. A URL starting
 * with "!!" marks feedback as mandatory; getFeedbackUrl strips that prefix, while
 * getFeedbackUrlRaw keeps it.
 */
package com.talsatra.baseclient.utils.fcm;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.google.gson.annotations.SerializedName;

public class PushedClosedTicket extends PushedTicket {

    public static final String MANDATORY_FEEDBACK_PREFIX = "!!";

    @Nullable
    @SerializedName("feedbackUrl")
    private String mFeedbackUrl;

    public PushedClosedTicket(PushTypes pushType, int ticketId) {
        super(pushType, ticketId);
    }

    /**
     * Always tags the push as TICKET_CLOSED and takes the ID from the ticket.
     */
    public PushedClosedTicket(@NonNull Ticket ticket, String feedbackUrl) {
        super(PushTypes.TICKET_CLOSED, ticket);
        mFeedbackUrl = feedbackUrl;
    }

    public PushedClosedTicket() {
        // Empty for Gson
    }

    /**
     * Example: a stored "!!abc" returns "abc", "abc" returns unchanged, and null or empty values
     * come back as stored.
     */
    public String getFeedbackUrl() {
        if (isFeedbackMandatory()) {
            return mFeedbackUrl.substring(MANDATORY_FEEDBACK_PREFIX.length());
        }

        return mFeedbackUrl;
    }

    @Nullable
    public String getFeedbackUrlRaw()
    {
        return mFeedbackUrl;
    }

    /**
     * Null and empty strings both count as having no URL.
     */
    public boolean hasFeedbackUrl()
    {
        return !TextUtils.isEmpty(mFeedbackUrl);
    }

    public boolean isFeedbackMandatory()
    {
        return hasFeedbackUrl() && mFeedbackUrl.startsWith(MANDATORY_FEEDBACK_PREFIX);
    }
}
