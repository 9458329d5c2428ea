/*
 * Immutable event holding a URL to connect to and whether to start in mini view.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

public class ConnectToHelpSpaceEvent {
    private final String url;
    private final boolean startInMiniView;

    /**
     * Delegates to the two-argument constructor with startInMiniView set to false.
     */
    public ConnectToHelpSpaceEvent(String url) {
        this(url, false);
    }

    public ConnectToHelpSpaceEvent(String url, boolean startInMiniView) {
        this.url = url;
        this.startInMiniView = startInMiniView;
    }

    public String getUrl() {
        return url;
    }

    public boolean isStartInMiniView() {
        return startInMiniView;
    }
}
