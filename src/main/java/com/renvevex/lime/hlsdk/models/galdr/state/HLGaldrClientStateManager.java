package com.renvevex.lime.hlsdk.models.galdr.state;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;

import timber.log.Timber;

/**
 * Holds the client's current state, the entry of the active call, a pending call intent and the
 * ring timer of the call being set up.
 */
public class HLGaldrClientStateManager {
    private HLGaldrClientState clientState;
    private HLVideoEntryInfo activeGaldrCallEntryInfo;
    private CallIntent callIntent;
    private final Handler callTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable callTimer;

    public HLGaldrClientStateManager(HLGaldrClient hlGaldrClient) {
        HLGaldrClientState.hlGaldrClient = hlGaldrClient;
        HLGaldrClientState.stateManager = this;
    }

    public HLGaldrClientState getClientState() {
        return clientState;
    }

    /**
     * A call intent belongs to the state it was recorded in, so every change drops it.
     */
    public synchronized void setClientState(HLGaldrClientState clientState) {
        Timber.d(">>>>>>> client state %s -> %s", this.clientState, clientState);
        this.clientState = clientState;
        this.callIntent = null;
    }

    public synchronized void setCallIntent(CallIntent callIntent) {
        this.callIntent = callIntent;
    }

    /**
     * Returns the pending call intent, or null, and clears it.
     */
    synchronized CallIntent takeCallIntent() {
        CallIntent intent = callIntent;
        callIntent = null;
        return intent;
    }

    public HLVideoEntryInfo getActiveGaldrCallEntryInfo() {
        return activeGaldrCallEntryInfo;
    }

    public void setActiveGaldrCallEntryInfo(HLVideoEntryInfo activeGaldrCallEntryInfo) {
        this.activeGaldrCallEntryInfo = activeGaldrCallEntryInfo;
    }

    public boolean isGaldrSessionActiveSession(String galdrSessionId) {
        return activeGaldrCallEntryInfo != null && galdrSessionId != null
                && TextUtils.equals(activeGaldrCallEntryInfo.getSessionId(), galdrSessionId);
    }

    public void onJoinActiveSession(HLVideoEntryInfo videoEntryInfo) {
        setActiveGaldrCallEntryInfo(videoEntryInfo);
        setClientState(HLGaldrClientState.States.IN_CALL.getState());
    }

    /**
     * After timeoutMs the unanswered request of the session is canceled as timed out, if that
     * session is still the active one. A new timer replaces the previous one.
     */
    public synchronized void startCallTimer(String sessionId, int timeoutMs) {
        stopCallTimer();
        callTimer = () -> {
            synchronized (this) {
                callTimer = null;
            }
            if (isGaldrSessionActiveSession(sessionId)) {
                Timber.d(">>>>>>> call timer ran out for %s", sessionId);
                clientState.cancelVideoRequest(new CancelVideoRequestEvent(activeGaldrCallEntryInfo, true));
            }
        };
        callTimerHandler.postDelayed(callTimer, timeoutMs);
    }

    public synchronized void stopCallTimer() {
        if (callTimer != null) {
            callTimerHandler.removeCallbacks(callTimer);
            callTimer = null;
        }
    }
}
