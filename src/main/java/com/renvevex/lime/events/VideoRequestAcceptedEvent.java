/*
 * Wraps one HLVideoEntryInfo, which is set once in the constructor and returned by the getter.
 */
package com.renvevex.lime.events;

import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class VideoRequestAcceptedEvent {

    private final HLVideoEntryInfo mGaldrVideoEntryInfo;

    /**
     * Stores the reference as given, including null, without checking it.
     */
    public VideoRequestAcceptedEvent(HLVideoEntryInfo videoEntryInfo) {
        mGaldrVideoEntryInfo = videoEntryInfo;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return mGaldrVideoEntryInfo;
    }
}
