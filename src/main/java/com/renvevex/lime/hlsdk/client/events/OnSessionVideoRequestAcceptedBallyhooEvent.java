/*
 * Session event for an accepted video request; both constructors forward unchanged to
 * HLSessionEvent, and the one-argument form leaves the error null.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class OnSessionVideoRequestAcceptedBallyhooEvent extends HLSessionEvent {
    public OnSessionVideoRequestAcceptedBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo) {
        super(galdrVideoEntryInfo);
    }

    public OnSessionVideoRequestAcceptedBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo, Throwable error) {
        super(galdrVideoEntryInfo, error);
    }
}
