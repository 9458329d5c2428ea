/*
 * Describes a remote call as a method name plus positional parameters, with optional payload
 * streams, sizes and ids set through the inherited fields. Any payload data a constructor leaves
 * out keeps the base class's empty arrays. The parameters can also be rendered as text for
 * logging, recursing through maps, lists and object arrays.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class Request extends Transmittable {

    private final String mMethod;
    private final Object[] mParams;

    public Request(String method, Object[] params) {
        this.mMethod = method;
        this.mParams = params;
    }

    /**
     * Sizes and ids stay empty arrays here, so getSizes and getIds return nothing for these
     * payloads.
     */
    public Request(String method, Object[] params, InputStream[] payloads) {
        this.mMethod = method;
        this.mParams = params;
        this.mPayloads = payloads;
    }

    public Request(String method, Object[] params, InputStream[] payloads, Integer[] payloadSizes, String[] payloadIds) {
        this.mMethod = method;
        this.mParams = params;
        this.mPayloads = payloads;
        this.sizes = payloadSizes;
        this.ids = payloadIds;
    }

    public String getMethod() {
        return mMethod;
    }

    public Object[] getParams() {
        return this.mParams;
    }

    public void printParams(String prefixMsg) {
        StringBuilder sb = new StringBuilder(prefixMsg).append("\n");
        Object[] arr = getParams();
        for (Object p : arr) {
            sb.append(p).append("\n");
        }
        Timber.d(sb.toString());
    }

    /**
     * Returns the recursive rendering with a leading newline; any exception while walking, such as
     * a null parameter array, yields the fixed error string instead.
     */
    public String getParamsAsString() {
        try{
            StringBuilder sb = new StringBuilder("\n");
            Object[] arr = getParams();
            for (Object p : arr) {
                getParamValue(p, sb);
            }
            return sb.toString();
        } catch (Exception e) {
            return "error while parsing params";
        }
    }

    /**
     * Appends one value per line: null as null, map entries as key, colon and rendered value,
     * lists and object arrays between bracket lines, anything else by toString. A list holding 1
     * and a map {a=2} gives the four lines [, 1, a: 2, ].
     */
    private void getParamValue(Object p, StringBuilder sb) {
        if(p == null) {
            sb.append("null\n");
        }
        else if (p instanceof Map) {
            for (Map.Entry entry : ((Map<?, ?>) p).entrySet()) {
                sb.append(entry.getKey()).append(": ");
                getParamValue(entry.getValue(), sb);
            }
        }
        else if(p instanceof List) {
            sb.append("[\n");
            for(Object inner : (List)p) {
                getParamValue(inner, sb);
            }
            sb.append("]\n");
        }
        else if(p instanceof Object[]) {
            sb.append("[\n");
            Object[] parray = (Object[])p;
            for(int i = 0; i < Array.getLength(parray); i++) {
                Object inner = Array.get(parray, i);
                getParamValue(inner, sb);
            }
            sb.append("]\n");
        }
        else {
            sb.append(p).append("\n");
        }
    }
}
