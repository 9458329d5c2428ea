/*
 * Call request of kind HELP_SPACE that carries a URL. The one-argument constructor sets the
 * mini-view flag to false.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLHelpSpaceCall extends HLAbstractCall{
    private final String mUrl;

    public HLHelpSpaceCall(String url) {
        this(url, false);
    }

    public HLHelpSpaceCall(String url, boolean startCallInMiniView) {
        super(startCallInMiniView);
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public Type getCallType() {
        return Type.HELP_SPACE;
    }
}
