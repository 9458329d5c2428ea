/*
 * Fallback InCallService whose callbacks only log a warning telling the integrator to subclass
 * InCallService and register it in HLClient. Each feature query here returns false, so
 * share-knowledge, quick-knowledge and call minimizing are all reported as disabled.
 */
package com.renvevex.lime.hlsdk.services;

import android.graphics.Bitmap;

import com.renvevex.lime.hlsdk.client.HLCall;

import timber.log.Timber;

public class DefaultInCallService extends InCallService {

    @Override
    public void onCallEnded(HLCall call, String reason) {
        // Only onCallEnded delegates to the superclass before warning, so whatever base handling
        // it does still runs.
        super.onCallEnded(call, reason);
        Timber.w("Default service onCallEnded. Override InCallService and set in HLClient");
    }

    @Override
    public void onScreenCaptured(HLCall call, Bitmap bmpShot) {
        Timber.w("Default service onScreenCaptured. Override InCallService and set in HLClient");
    }

    @Override
    public void onInviteThirdParticipant() {
        Timber.w("Default service onInviteThirdParticipant. Override InCallService and set in HLClient");
    }

    @Override
    public boolean isShareKnowledgeEnabled() {
        Timber.w("Default service isShareKnowledgeEnabled. Override InCallService and set in HLClient");
        return false;
    }

    @Override
    public void onShareKnowledge() {
        Timber.w("Default service shareKnowledge. Override InCallService and set in HLClient");
    }

    @Override
    public boolean isShareQuickKnowledgeEnabled() {
        Timber.w("Default service isShareQuickKnowledgeEnabled. Override InCallService and set in HLClient");
        return false;
    }

    @Override
    public void onSelectKnowledgeQuickOverlay() {
        Timber.w("Default service onSelectKnowledgeQuickOverlay. Override InCallService and set in HLClient");
    }

    @Override
    public boolean isMinimizeCallEnabled() {
        // Unlike the other feature flags, this one returns false without logging.
        return false;
    }
}
