/*
 * Carries the video entry info of a session whose video request was accepted, handing it to
 * HLSessionEvent.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class AcceptVideoRequestEvent extends HLSessionEvent {
    public AcceptVideoRequestEvent(HLVideoEntryInfo currentSession) {
        super(currentSession);
    }
}
