/*
 * Session event for a canceled video request that adds two final flags, isTimeout and isCaller, to
 * the entry info and error held by HLSessionEvent. Seven constructors cover the combinations:
 * built from a CancelVideoRequestEvent, from nothing, from an HLVideoEntryInfo, or with an error.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

/**
 * Constructors without an isCaller argument set it to true. isTimeout is false everywhere except
 * the constructors taking a cancel event, which carry its timeout flag.
 */
public class OnSessionVideoRequestCanceledBallyhooEvent extends HLSessionEvent {
    private final boolean isTimeout;
    private final boolean isCaller;

    /**
     * Copies the entry info and timeout flag out of the cancel event; the event must be non-null,
     * since it is dereferenced without a check.
     */
    public OnSessionVideoRequestCanceledBallyhooEvent(CancelVideoRequestEvent event) {
        super(event.getGaldrVideoEntryInfo());
        this.isTimeout = event.isTimeout();
        this.isCaller = true;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(CancelVideoRequestEvent event,
                                                      boolean isCaller) {
        super(event.getGaldrVideoEntryInfo());
        this.isTimeout = event.isTimeout();
        this.isCaller = isCaller;
    }

    /**
     * No entry info: super(null) resolves to the single-argument HLSessionEvent constructor, so
     * the error is also null.
     */
    public OnSessionVideoRequestCanceledBallyhooEvent() {
        super(null);
        this.isTimeout = false;
        this.isCaller = true;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(boolean isCaller) {
        super(null);
        this.isTimeout = false;
        this.isCaller = isCaller;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo) {
        super(galdrVideoEntryInfo);
        this.isTimeout = false;
        this.isCaller = true;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo,
                                                      boolean isCaller) {
        super(galdrVideoEntryInfo);
        this.isTimeout = false;
        this.isCaller = isCaller;
    }

    /**
     * The only constructor here that records an error; like the others without an event, it fixes
     * isTimeout to false.
     */
    public OnSessionVideoRequestCanceledBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo,
                                                      Throwable error) {
        super(galdrVideoEntryInfo, error);
        this.isTimeout = false;
        this.isCaller = true;
    }

    public boolean isTimeout() {
        return isTimeout;
    }

    public boolean isCaller() {
        return isCaller;
    }
}
