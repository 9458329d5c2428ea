package com.renvevex.lime.events;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;

/**
 * Event that is sent out to communicate that the video request
 * has been canceled
 */
public class VideoRequestCanceledEvent {

    private final boolean isTimeout;

    /**
     * Copies only the timeout flag, so the source event is not retained; a null event throws.
     */
    public VideoRequestCanceledEvent(OnSessionVideoRequestCanceledBallyhooEvent event) {
        isTimeout = event.isTimeout();
    }

    public boolean isTimeout() {
        return isTimeout;
    }
}
