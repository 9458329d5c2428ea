package com.renvevex.lime.events;

import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

/**
 * Event that is sent out to communicate that the receiver has
 * declined the video request
 */
public class VideoRequestDeclinedEvent {

    private final String contactDisplayName;
    private NoAnswerReason reason = null;
    private String message = "";

    /**
     * The constructor always overwrites the field defaults, so a null message argument is returned
     * as null rather than an empty string.
     */
    public VideoRequestDeclinedEvent(NoAnswerReason reason, String message, String contactDisplayName) {
        this.reason = reason;
        this.message = message;
        this.contactDisplayName = contactDisplayName;
    }

    public NoAnswerReason getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    public String getContactDisplayName() {
        return contactDisplayName;
    }
}
