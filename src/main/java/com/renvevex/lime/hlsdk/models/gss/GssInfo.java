/*
 * Carries a single URL string, fixed at construction and exposed read-only.
 */
package com.renvevex.lime.hlsdk.models.gss;

public class GssInfo {

    private final String url;

    public GssInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
