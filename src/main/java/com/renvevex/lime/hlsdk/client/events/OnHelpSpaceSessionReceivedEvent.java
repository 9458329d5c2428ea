/*
 * Error-only session event: its sole constructor passes null entry info.
 */
package com.renvevex.lime.hlsdk.client.events;

public class OnHelpSpaceSessionReceivedEvent extends HLSessionEvent {
    public OnHelpSpaceSessionReceivedEvent(Throwable error) {
        super(null, error);
    }
}
