package com.renvevex.lime.hlsdk.client;

import android.graphics.Bitmap;

/**
 * Callbacks the app implements. The SDK keeps only a weak reference, so the app must hold its own;
 * otherwise the callbacks stop and the enabled queries read as false.
 */
public interface HLClientDelegate {

    void onScreenCaptured(HLCall call, Bitmap capturedScreen);

    void onInviteThirdParticipant();

    /*
        Methods for sharing knowledge overlay.
     */
    boolean isShareKnowledgeEnabled();

    void onShareKnowledge();

    /*
        Methods for sharing quick knowledge overlay.
     */
    public boolean isShareQuickKnowledgeEnabled();

    public void onSelectKnowledgeQuickOverlay();

    void onCallEnded(HLCall hlCall, String closeReason);

    /*
        Method for enabling minimize call button.
     */
    public boolean isMinimizeCallEnabled();
}
