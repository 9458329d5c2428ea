/*
 * Marker type with no fields; only its class carries meaning.
 */
package com.renvevex.lime.hlsdk.client.events;

public class RefreshUserInfoEvent {
    public RefreshUserInfoEvent() {}
}
