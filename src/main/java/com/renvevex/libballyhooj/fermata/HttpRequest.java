/*
 * Holds everything needed to describe one HTTP call: a target address, a method string and an API
 * key fixed at construction, plus header and parameter maps that callers fill in after creating
 * the object. FermataClient builds one per call and passes it with a timeout to its HttpCommand.
 */
package com.renvevex.libballyhooj.fermata;

import java.util.HashMap;

/**
 * Represents a HTTP request and all its properties: host, method, API key, headers and parameters.
 */
public class HttpRequest {

    public static final String GET = "GET";
    public static final String POST = "POST";

    private final String host;
    private final String method;
    private final String apiKey;

    /**
     * Getters hand out these maps themselves, not copies, so a caller adds headers or parameters
     * by calling put on the returned map.
     */
    private HashMap<String,String> headers = new HashMap<>();
    private HashMap<String,String> params = new HashMap<>();

    /**
     * The argument order is host, apiKey, method, which differs from the field order; the method
     * is not checked against GET or POST.
     */
    public HttpRequest(String host, String apiKey, String method) {
        this.host = host;
        this.method = method;
        this.apiKey = apiKey;
    }
    public String getHost() {
        return host;
    }

    public String getMethod() {
        return method;
    }

    public String getApiKey() {
        return apiKey;
    }

    public HashMap<String,String> getHeaders() {
        return headers;
    }

    public HashMap<String,String> getParameters() {
        return params;
    }
}
