/*
 * Immutable connection settings for the SDK: two service URLs, an API key, and a host, port and
 * TLS flag for one endpoint, all set once in the constructor and then read through getters.
 */
package com.renvevex.lime.hlsdk.client;

public class HLSDKConfig {

    private final String citronUrl;
    private final String fermataUrl;
    private final String torvaTorApiKey;
    private final String antiphonyHost;
    /**
     * Stored as given, with no range check in this class.
     */
    private final int antiphonyPort;
    private final boolean antiphonyUseTls;

    public HLSDKConfig(String citronUrl, String fermataUrl, String torvaTorApiKey,
                       String antiphonyHost, int antiphonyPort, boolean antiphonyUseTls) {

        this.citronUrl = citronUrl;
        this.fermataUrl = fermataUrl;
        this.torvaTorApiKey = torvaTorApiKey;
        this.antiphonyHost = antiphonyHost;
        this.antiphonyPort = antiphonyPort;
        this.antiphonyUseTls = antiphonyUseTls;
    }

    public String getCitronUrl() {
        return citronUrl;
    }

    public String getFermataUrl() {
        return fermataUrl;
    }

    public String getTorvaTorApiKey() {
        return torvaTorApiKey;
    }

    public String getAntiphonyHost() {
        return antiphonyHost;
    }

    public int getAntiphonyPort() {
        return antiphonyPort;
    }

    public boolean isAntiphonyUseTls() {
        return antiphonyUseTls;
    }

    /**
     * Builds multi-line text with one label-and-value line per listed field, each ending in a
     * newline. The int port goes through %s and so prints as its decimal digits, for example 443
     * gives the line "antiphonyPort: 443".
     */
    @Override
    public String toString() {
        String config = "";
        config += String.format("citronUrl: %s\n", citronUrl);
        config += String.format("fermataUrl: %s\n", fermataUrl);
        config += String.format("torvaTorApiKey: %s\n", torvaTorApiKey);
        config += String.format("antiphonyHost: %s\n", antiphonyHost);
        config += String.format("antiphonyPort: %s\n", antiphonyPort);

        return config;
    }
}
