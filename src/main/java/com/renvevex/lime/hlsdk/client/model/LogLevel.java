/*
 * Log severities, in declaration order from DEBUG up to ERROR.
 */
package com.renvevex.lime.hlsdk.client.model;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
