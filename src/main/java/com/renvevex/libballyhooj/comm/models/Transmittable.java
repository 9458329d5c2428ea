/*
 * Holds the state every message shares: lowercase-keyed headers, payload streams with parallel
 * sizes and ids, a priority and a numeric UID. Subclass constructors fill the protected fields;
 * callers then add headers, set priority and UID, and ask whether payloads or a stream id are
 * present. Defaults are an empty map, empty arrays and priority 5.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public abstract class Transmittable {

    public final static String HEADER_RELAY = "relay";
    public final static String HEADER_STREAM_ID = "stream-id";

    protected HashMap<String, Object> mHeaders = new HashMap<>();
    protected InputStream[] mPayloads = new InputStream[0];
    protected Integer mPriority = 5;
    protected long mUID;
    protected Integer[] sizes = new Integer[0];
    protected String[] ids = new String[0];

    public void addHeader(String header, Object value) {
        // Keys are lowercased on insert but getHeader looks up the key as given, so lookups need
        // lowercase keys; a null name throws here.
        header = header.toLowerCase();
        this.mHeaders.put(header, value);
    }

    public void printHeaders(String prefixMsg) {
        StringBuilder sb = new StringBuilder(prefixMsg).append("\n");
        Map<String, Object> headers = getHeaders();
        for (Map.Entry<String, Object> e : headers.entrySet()) {
            sb.append(e.getKey()).append(" ").append(e.getValue()).append("\n");
        }
        Timber.d(sb.toString());
    }

    public Object getHeader(String key) {
        return this.mHeaders.get(key);
    }

    /**
     * Returns a copy of the map, so edits to it don't reach this message; the values themselves
     * are shared.
     */
    public HashMap<String, Object> getHeaders() {
        return new HashMap<>(this.mHeaders);
    }

    public InputStream[] getPayloads() {
        return this.mPayloads;
    }

    public void setPayloads(InputStream[] payloads) {
        this.mPayloads = payloads;
    }

    public boolean isMultipart() {
        return hasPayloads();
    }

    public Integer[] getSizes() {
        return sizes;
    }

    public String[] getIds() {
        return ids;
    }

    public boolean hasPayloads() {
        return this.mPayloads != null && this.mPayloads.length > 0;
    }

    /**
     * Accepts 0 to 15 inclusive; anything else returns false and keeps the current value, so 16
     * leaves the default 5.
     */
    public boolean setPriority(Integer priority) {
        if (priority < 0 || priority > 15) {
            return false;
        }
        this.mPriority = priority;
        return true;
    }

    public Integer getPriority() {
        return this.mPriority;
    }

    public long getUID() {
        return mUID;
    }

    public void setUID(long uid) {
        mUID = uid;
    }

    /**
     * True only when the stream-id header holds a non-null value; the relay header is not
     * consulted.
     */
    public boolean isRelayingMessage() {
        return  (getHeader(Transmittable.HEADER_STREAM_ID) != null);
    }
}
