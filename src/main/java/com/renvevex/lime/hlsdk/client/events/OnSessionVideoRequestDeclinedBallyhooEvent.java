/*
 * Session event for a declined video request that adds a NoAnswerReason and a message to the entry
 * info and optional error held by HLSessionEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class OnSessionVideoRequestDeclinedBallyhooEvent extends HLSessionEvent {
    /**
     * Not final, but nothing here reassigns reason or message after construction; either may be
     * null, as no constructor checks them.
     */
    private NoAnswerReason reason;
    private String message;

    public OnSessionVideoRequestDeclinedBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo, NoAnswerReason reason, String message) {
        super(galdrVideoEntryInfo);
        this.reason = reason;
        this.message = message;
    }

    public OnSessionVideoRequestDeclinedBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo, Throwable error, NoAnswerReason reason, String message) {
        super(galdrVideoEntryInfo, error);
        this.reason = reason;
        this.message = message;
    }

    public NoAnswerReason getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }


}
