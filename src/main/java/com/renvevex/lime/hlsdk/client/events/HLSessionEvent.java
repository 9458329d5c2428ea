/*
 * Base carrier for session events, holding an HLVideoEntryInfo and an optional Throwable, both
 * final and fixed at construction.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class HLSessionEvent {
    private final HLVideoEntryInfo galdrVideoEntryInfo;
    private final Throwable error;

    /**
     * Success form: delegates with a null error, so getError returns null.
     */
    public HLSessionEvent(HLVideoEntryInfo galdrVideoEntryInfo) {
        this(galdrVideoEntryInfo, null);
    }

    public HLSessionEvent(HLVideoEntryInfo galdrVideoEntryInfo, Throwable error) {
        this.galdrVideoEntryInfo = galdrVideoEntryInfo;
        this.error = error;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return galdrVideoEntryInfo;
    }

    public Throwable getError() {
        return error;
    }
}
