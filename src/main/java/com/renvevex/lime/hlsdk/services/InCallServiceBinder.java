/*
 * Binder handed to clients of the in-call service. It carries a replaceable service reference and
 * a weak reference to the current in-call activity. Ending a call is routed to that activity while
 * it is alive, or straight to the video manager otherwise.
 */
package com.renvevex.lime.hlsdk.services;

import android.os.Binder;

import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

public class InCallServiceBinder extends Binder {
    private InCallService service;
    /**
     * Starts as an empty weak reference, so finishCall works before any activity registers, and a
     * registered activity is not kept alive by the binder.
     */
    WeakReference<InCallActivity> mInCallActivity = new WeakReference<>(null);

    /**
     * Constructor.
     *
     * @param service the in-call service.
     */
    public InCallServiceBinder(InCallService service) {
        this.service = service;
    }

    /**
     * Returns the service instance
     *
     * @return The service instance.
     */
    @Nullable
    public InCallService getService() {
        return service;
    }

    public void setInCallActivity(InCallActivity inCallActivity) {
        this.mInCallActivity = new WeakReference<InCallActivity>(inCallActivity);
    }

    void finishCall(boolean shouldForceClose) {
        // Both paths end the call as a local hang-up and pass shouldForceClose through unchanged.
        if(mInCallActivity.get() != null) {
            mInCallActivity.get().endCall(CallEndReason.LOCAL_HUNGUP, shouldForceClose);
        } else {
            HLGssVideoManager.INSTANCE.leaveVideoSessionFromInCallActivity(
                    CallEndReason.LOCAL_HUNGUP, shouldForceClose
            );
        }
    }

    /**
     * Lets the owner swap the service without recreating the binder; getService returns whatever
     * was set last, which the annotation allows to be null.
     */
    void setService(InCallService service) {
        this.service = service;
    }
}
