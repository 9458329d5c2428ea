/*
 * Holds one shared constant: the no-cache value for HTTP headers.
 */
package com.talsatra.common.utils;

public class HttpUtils {
    public static final String HTTP_HEADER_NO_CACHE_VALUE = "no-cache";
}
