/*
 * Connects call-layer events to the app. It opens the in-call screen when the call is ready and
 * tracks a deferred object held by HLClientBase. It also relays screen captures, third-participant
 * invites, knowledge-sharing and minimize queries to an optional app delegate. The deferred is the
 * shared state: onCallReady enters the call only while it is pending, enterCall resolves it with
 * the call info, onCallFailed rejects it, and onCallEnded sets it to null after notifying the app.
 * The app delegate is held weakly, so every relay checks both the reference and its referent, and
 * otherwise does nothing or returns false.
 */
package com.renvevex.lime.hlsdk.client;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.TaskStackBuilder;

import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.HLCallDelegate;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

import java.lang.ref.WeakReference;
import java.util.List;

public class HLCallDelegateImpl implements HLCallDelegate {

    private final HLClientBase hlClientBase;

    /**
     * Null until setHLClientDelegate runs, and weak so this object does not keep the app's
     * listener alive; both facts are why each relay checks it before calling get().
     */
    private WeakReference<HLClientDelegate> hlClientDelegate;

    public HLCallDelegateImpl(HLClientBase hlClientBase)
    {
        this.hlClientBase = hlClientBase;
    }

    /**
     * Package-private; replaces any earlier delegate with a fresh weak reference.
     */
    void setHLClientDelegate(HLClientDelegate d)
    {
        this.hlClientDelegate = new WeakReference<>(d);
    }

    @Override
    public void onCallReady(String sessionId, boolean startInMiniView) {
        // The pending state is read before the client state is told the call is ready, and that
        // earlier reading is what decides whether the call is entered below.
        boolean pending = hlClientBase.getDeferredObject().isPending();
        hlClientBase.getHlGaldrClient().getClientState().onCallReady();
        // The call is entered only while the deferred is pending, so a repeated ready event does not
        // open a second call screen and a rejected deferred is not resolved.
        if (pending) {
            enterCall(sessionId, startInMiniView);
        }
    }

    private Object enableCallPermissionsAndEnterCall(String sessionId, boolean startInMiniView, List<String> enabledCallPermissions) throws Exception {
        HLPermissions.reset();
        for (String permission : enabledCallPermissions) {
            HLPermissions.enable(permission);
        }

        enterCall(sessionId, startInMiniView);
        return null;
    }

    private Object rejectCallReady(Throwable t) throws Exception {
        hlClientBase.getDeferredObject().reject(t);
        return t;
    }

    /**
     * Only a pending deferred is rejected. The app delegate then receives the error message as the
     * close reason whether or not the deferred was pending.
     */
    @Override
    public void onCallFailed(String errorMessage) {
        if (hlClientBase.getDeferredObject().isPending())
            hlClientBase.getDeferredObject().reject(new Exception(errorMessage));

        if(hlClientDelegate != null && hlClientDelegate.get() != null){
            hlClientDelegate.get().onCallEnded(hlClientBase.getHlCall(),errorMessage);
        }
    }

    @Override
    public void onCallEnded(CallFinishedEvent callFinishEvent) {
        // The video session is left first, with the active call entry info and the end reason from
        // the event.
        hlClientBase.getHlGaldrClient().getClientState().leaveVideoSession(
                new LeaveVideoSessionEvent(hlClientBase.getHlGaldrClient().getActiveGaldrCallEntryInfo(),
                        callFinishEvent.getCallEndReason()));

        // Saved back-stack intents are dropped so that a later enterCall does not rebuild this
        // call's stack.
        hlClientBase.getTaskStackIntents().clear();
        // The app hears of the end only if the call was entered (deferred resolved); a call that
        // ends before that, or with no deferred set, ends without a callback here.
        if (hlClientBase.getDeferredObject() != null && hlClientBase.getDeferredObject().isResolved()) {
            if(hlClientDelegate != null && hlClientDelegate.get() != null){
                hlClientDelegate.get().onCallEnded(hlClientBase.getHlCall(),callFinishEvent.getCallEndReason().toString());
            }
        }
        // Cleared after the callback, so a new call needs a fresh deferred set on HLClientBase
        // before onCallReady can enter it.
        hlClientBase.setDeferredObject(null);
    }

    @Override
    public void onScreenCaptured(Bitmap bitmap) {
        if(hlClientDelegate != null && hlClientDelegate.get() != null){
            hlClientDelegate.get().onScreenCaptured(hlClientBase.getHlCall(),bitmap);
        }
    }

    @Override
    public void onInviteThirdParticipant() {
        if(hlClientDelegate != null && hlClientDelegate.get() != null){
            hlClientDelegate.get().onInviteThirdParticipant();
        }
    }

    /**
     * Returns false when no app delegate is reachable, so the feature stays off by default; the
     * other is-...Enabled queries below follow the same rule.
     */
    @Override
    public boolean isShareKnowledgeEnabled() {
        if(hlClientDelegate != null && hlClientDelegate.get() != null){
            return hlClientDelegate.get().isShareKnowledgeEnabled();
        }
        return false;
    }

    @Override
    public void onShareKnowledge() {
        if(hlClientDelegate != null && hlClientDelegate.get() != null){
            hlClientDelegate.get().onShareKnowledge();
        }
    }

    @Override
    public boolean isShareQuickKnowledgeEnabled() {
        if(hlClientDelegate != null && hlClientDelegate.get() != null){
            return hlClientDelegate.get().isShareQuickKnowledgeEnabled();
        }
        return false;
    }

    @Override
    public void onSelectQuickKnowledgeOverlay() {
        if(hlClientDelegate != null && hlClientDelegate.get() != null){
            hlClientDelegate.get().onSelectKnowledgeQuickOverlay();
        }
    }

    @Override
    public boolean isMinimizeCallEnabled() {
        if(hlClientDelegate != null && hlClientDelegate.get() != null) {
            return hlClientDelegate.get().isMinimizeCallEnabled();
        }

        return false;
    }

    /**
     * Either route ends by storing the session id in the call info under HLCallInfoCallID and
     * resolving the deferred with that map, so a second call for the same deferred falls through
     * the check and opens nothing.
     */
    private void enterCall(String sessionId, boolean startInMiniView) {

        // enter the call only while the deferred is not yet resolved
        if (!hlClientBase.getDeferredObject().isResolved()) {

            // Mini view starts the in-call service with only the mini-view extra, while the
            // full-screen route passes the session id as call_id to the activity.
            if (startInMiniView) {
                Intent inCallIntent = new Intent(hlClientBase.getContext(), HLClient.INSTANCE.getInCallService());
                inCallIntent.putExtra("com.renvevex.lime.start_mini_view", true);
                hlClientBase.getContext().startService(inCallIntent);
            } else {
                final Intent inCallIntent = new Intent(hlClientBase.getContext(), InCallActivity.class);
                inCallIntent.putExtra("call_id", sessionId);
                // Starting an activity from a context that is not an Activity throws without this
                // flag, and the context here is whatever HLClientBase holds.
                inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TaskStackBuilder taskStack = TaskStackBuilder.create(hlClientBase.getContext());
                // Saved intents are added first and the in-call intent last, so it lands on top
                // with the saved screens beneath it for Back; for example two saved intents give a
                // three-activity stack, each entry carrying call_id.
                if (hlClientBase.getTaskStackIntents().size() > 0) {
                    for (Intent i : hlClientBase.getTaskStackIntents()) {
                        i.putExtra("call_id", sessionId);
                        taskStack.addNextIntent(i);
                    }

                    taskStack.addNextIntent(inCallIntent);
                    taskStack.startActivities();
                } else {
                    hlClientBase.getContext().startActivity(inCallIntent);
                }
            }

            hlClientBase.getCallInfo().put("HLCallInfoCallID", sessionId);
            hlClientBase.getDeferredObject().resolve(hlClientBase.getCallInfo());
        }
    }
}
