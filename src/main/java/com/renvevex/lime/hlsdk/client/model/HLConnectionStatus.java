/*
 * States a connection can be in: connecting, connected or failed.
 */
package com.renvevex.lime.hlsdk.client.model;

public enum HLConnectionStatus {
    CONNECTING,
    CONNECTED,
    ERROR,
}
