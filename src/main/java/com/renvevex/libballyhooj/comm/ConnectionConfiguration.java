/*
 * Holds the settings a client connects with: host, port, TLS flag, protocol and API versions, and
 * a header map. The API key is required and lives only as a header under API_KEY_HEADER, and
 * getApiKey reads it back from that map.
 */
package com.renvevex.libballyhooj.comm;

import java.util.HashMap;

import java8.util.Optional;

/**
 * Connection configuration for a client.
 */

public class ConnectionConfiguration {
    private String mHost;
    private int mPort;
    private boolean mTls;
    private String mProtocolVersion;
    private String mApiVersion;
    private HashMap<String, String> mHeaders;

    public final static String API_KEY_HEADER = "x-torvator-api-key";

    public ConnectionConfiguration(String host,
                                   int port,
                                   boolean tls,
                                   String protocolVersion,
                                   String apiVersion,
                                   String apiKey) {
        // Delegates with null headers, so a fresh map holding only the API key is created.
        this(host, port, tls, protocolVersion, apiVersion, null, apiKey);
    }

    public ConnectionConfiguration(String host,
                                   int port,
                                   boolean tls,
                                   String protocolVersion,
                                   String apiVersion,
                                   HashMap<String, String> mHeaders,
                                   String apiKey) throws IllegalStateException {
        this.mHost = host;
        this.mPort = port;
        this.mTls = tls;
        this.mProtocolVersion = protocolVersion;
        this.mApiVersion = apiVersion;
        // A caller's map is kept as the same object, not copied, so the key header is added to it
        // and later changes on either side are shared.
        this.mHeaders = Optional.ofNullable(mHeaders).orElseGet(() -> new HashMap<String, String>());
        // Only this argument is checked: a key already in the given headers does not prevent the
        // exception, and a non-null argument overwrites it.
        if (apiKey == null) {
            throw new IllegalStateException("API key must be specified");
        } else {
            this.mHeaders.put(API_KEY_HEADER, apiKey);
        }
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isTls() {
        return mTls;
    }

    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    public String getApiVersion() {
        return mApiVersion;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public String getApiKey() {
        return getHeaders().get(API_KEY_HEADER);
    }

    @Override
    public String toString() {
        // Only host and port are printed, so the API key never appears here.
        String str = "";
        str += String.format("host: %s\n", mHost);
        str += String.format("port: %s\n", mPort);
        return str;
    }
}
