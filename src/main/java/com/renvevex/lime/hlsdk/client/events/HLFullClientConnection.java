/*
 * Carries one HLConnectionStatus given at construction; the field is not final, but nothing here
 * reassigns it.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;

public class HLFullClientConnection {


    private HLConnectionStatus mStatus;

    public HLFullClientConnection(HLConnectionStatus status) {
        this.mStatus = status;
    }

    public HLConnectionStatus getStatus() {
        return mStatus;
    }
}
