package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;

import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

/**
 * Implemented by the host app: receives call lifecycle callbacks and answers the enable queries
 * that decide which in-call buttons appear.
 */
public interface HLCallDelegate {

    /**
     * Called after the call is established and is ready for other operations such as
     * share knowledge / minimize / screen capture, etc.
     */
    void onCallReady(final String streamId, boolean isVideo);

    /**
     * Called when the delegate desires to close itself, most likely due to the call being ended,
     * whether it's due to clean hung up or failure on the call;
     *
     * @param event: an event detailing the reason call was ended including call duration
     */
    void onCallEnded(CallFinishedEvent event);

    /**
     * Called when a screenshot is captured on call.
     *
     * @param screenshot: an Android Bitmap that contains the screenshot of the view
     */
    void onScreenCaptured(final Bitmap screenshot);

    /**
     * Called client wants to invite a third-party to a call.
     */
    void onInviteThirdParticipant();

    /**
     * @return true to enable "Minimize Call" button whether it's video or screenshare frame.
     */
    boolean isMinimizeCallEnabled();

    /**
     * @return true to enable "Share Knowledge" or "My Screen" button for the tech.
     */
    boolean isShareKnowledgeEnabled();

    /**
     * @return true to enable "Quick Knowledge" button and "Send Screen Capture" buttons
     * for the tech.
     */
    boolean isShareQuickKnowledgeEnabled();

    /**
     * Called if the call leg fails for any reason.
     *
     * @param reason: the human readable reason why a call failed -- this should not be used
     *                for the displaying the reason to the user, rather it is to be used
     *                internally as bug report
     */
    void onCallFailed(String reason);

    /**
     * Called when the "share knowledge" is tapped by the Expert or Tech.
     */
    void onShareKnowledge();

    /**
     * Called when the "manage quick knowledge" payload action button is tapped by
     * the Expert or Tech.
     */
    void onSelectQuickKnowledgeOverlay();
}
