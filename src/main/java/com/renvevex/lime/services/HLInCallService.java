/*
 * An in-call service that turns call events into UI and side effects. It registers itself as the
 * client delegate on every start command and subscribes to EventBus from onCreate until onDestroy.
 * It maps declined requests and third-party invite results to toasts, opens activities for invites
 * and knowledge sharing, forwards analytics, and uploads screen captures as call attachments. A
 * successful invite starts a one-minute main-thread timeout that shows a no-answer toast, unless
 * another participant joins first or the service is destroyed.
 */
package com.renvevex.lime.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.talsatra.baseclient.activities.main_activity.fragments.details.DetailsActivity;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.call.HLCallEndedEvent;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.SendInviteToCallActivity;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.events.VideoInviteResultEvent;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.services.InCallService;
import com.renvevex.lime.misc.PictureManager;
import com.renvevex.lime.misc.field_bit.HLActiveSessionsHandler;
import com.renvevex.lime.models.HLAuthenticationHelper;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class HLInCallService extends InCallService {
    private InvitationTimeOut invitationTimeOut;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, which is
     * the main thread, so the timeout runnable and its toast run there.
     */
    private final Handler mainThreadHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every start command and cleared only in onDestroy.
        HLClient.INSTANCE.setHLClientDelegate(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The delegate is cleared and the pending invite timeout is removed here, so no toast
        // fires after the service is gone.
        HLClient.INSTANCE.clearHLClientDelegate();
        cancelInvitationTimer();
    }

    @Override
    public void onCallEnded(HLCall call, String endReason) {
        super.onCallEnded(call, endReason);
        Timber.d("onCallEnded");
        FBEventBus.getBus().post(new HLCallEndedEvent());
        HLActiveSessionsHandler.INSTANCE.onCallEnded();
    }

    @Override
    public void onScreenCaptured(HLCall call, Bitmap screenShot) {
        Timber.d("onScreenCaptured");
        try {
            String path = PictureManager.getInstance().createImageFileForScreenCapture(
                    HLClient.INSTANCE.getHlGaldrClient().getContext(), screenShot);
            // Milliseconds are divided down to whole seconds before the int cast; for example,
            // 12,345,678 ms becomes 12,345. The JPEG bytes are encoded at quality 35.
            long timestamp = System.currentTimeMillis() / 1000;
            HLClient.INSTANCE.getHlGaldrClient().addCallAttachment(
                    HLClient.INSTANCE.getHLCallId(), path,
                    "image/jpeg",
                    "incall", (int)timestamp,
                    PictureManager.getInstance().getJpegByteArrayFromBitmap(screenShot, 35));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInviteThirdParticipant() {
        Timber.d("onInviteThirdParticipant");
        Intent sendInviteItn = SendInviteToCallActivity.createIntent(this, true, true);
        // The activity is started from a Service context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        sendInviteItn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sendInviteItn);
    }

    @Override
    public boolean isShareKnowledgeEnabled() {
        // Requires the enterprise feature to be on and the current user not to be an instant user.
        // isShareQuickKnowledgeEnabled adds a permission check on top of this.
        return HLClient.INSTANCE.getHlGaldrClient().isEnterpriseTalsatraEnabled()
                && !HLAuthenticationHelper.INSTANCE.isCurrentlyInstantUser();
    }

    @Override
    public void onShareKnowledge() {
        Timber.d("shareKnowledge");
        DetailsActivity.Companion.startShareKnowledge(HLInCallService.this, "give_help");
    }

    @Override
    public boolean isShareQuickKnowledgeEnabled() {
        return HLPermissions.check("quick_knowledge")
                && isShareKnowledgeEnabled();
    }

    @Override
    public void onSelectKnowledgeQuickOverlay() {
        Timber.d("onSelectKnowledgeQuickOverlay");
        DetailsActivity.Companion.startQuickKnowledgeOverlay(
                HLInCallService.this, "quick_knowledge");
    }

    @Subscribe
    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent event) {
        Timber.d("onSessionVideoRequestDeclined");
        String callee = event.getDeclinerName();

        // Names longer than 18 characters are cut to their first 15 plus "...", so the result is
        // 18 long; a 20-character name becomes 18, and one of exactly 18 is left as is.
        if (callee.length() > 18) {
            callee = callee.substring(0, 15) + "...";
        }

        int number;

        // Each known reason picks its own format string, and any other reason falls back to
        // CALL_DECLINED. The shortened name fills the format argument.
        switch (event.getReason()) {
            case CALL_BUSY:
                number = R.string.CALL_BUSY;
                break;
            case CALL_NO_ANSWER_TIMEOUT:
                number = R.string.CALL_NO_ANSWER_TIMEOUT;
                break;
            case NO_EXPERTS_AVAILABLE:
                number = R.string.NO_EXPERTS_AVAILABLE;
                break;
            default:
                number = R.string.CALL_DECLINED;
                break;
        }

        String message = getString(number, callee);

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onAnalyticsEvent(AnalyticsEvent event){
        // An empty or null event name sends a category-only event.
        if (TextUtils.isEmpty(event.getEvent())) {
            VIPAnalytics.getInstance().sendGAEvent(this, event.getCategory());
        }
        else {
            VIPAnalytics.getInstance().sendGAEvent(this, event.getCategory(), event.getEvent());
        }
    }

    @Subscribe
    public void onVideoInviteResult(VideoInviteResultEvent event) {
        Timber.d("onVideoInviteResult");
        if (event.isSuccess()) {
            VIPAnalytics.getInstance().sendGAEvent(this, "ThreeParticipantCall", "invitationsent");
            Toast.makeText(this, getString(R.string.three_p_c_invitation_sent_successfully, event.getName()),Toast.LENGTH_SHORT).show();
            // The timeout only starts after a successful invite.
            startInvitationTimer(event.getName());
        } else {
            Throwable e = event.getError();

            if (BallyhooExceptionDB.isUserNotAvailableException(e)) {
                String newMessage;

                if (TextUtils.isEmpty(e.getMessage())) {
                    newMessage = getString(R.string.CALLEE_UNAVAILABLE, event.getName());
                } else {
                    newMessage = getString(
                            R.string.CALLEE_UNAVAILABLE_WITH_MESSAGE, event.getName(), e.getMessage());
                }

                Toast.makeText(this, newMessage, Toast.LENGTH_SHORT).show();
            } else if (BallyhooExceptionDB.isUserNotReachableException(event.getError())) {
                Toast.makeText(this, getString(R.string.USER_NOT_REACHABLE, event.getName()),Toast.LENGTH_SHORT).show();
                return;
            }

            // checked independently of the unavailable case above
            if (BallyhooExceptionDB.isCallBusyException(event.getError())) {
                Toast.makeText(this, getString(R.string.CALL_BUSY, event.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Subscribe
    public void onParticipantAddedEvent(ParticipantAddedEvent event) {
        Timber.d("onParticipantAddedEvent: %s", event);
        // Compares the ids as strings. Any participant other than the current user cancels the
        // timeout, not only the one who was invited.
        if (!TextUtils.equals(String.valueOf(HLClient.INSTANCE.getCurrentUser().getId()),
                String.valueOf(event.getStateParticipant().getUserId()))) {
            cancelInvitationTimer();
        }
    }

    private void startInvitationTimer(String name) {
        // Removing the old runnable first keeps at most one timeout pending.
        cancelInvitationTimer();
        invitationTimeOut = new InvitationTimeOut(name);
        // (1 * 60) * 1000 = 60,000 ms, which is one minute.
        mainThreadHandler.postDelayed(invitationTimeOut, (1 * 60) * 1000);
    }

    private void cancelInvitationTimer() {
        if (invitationTimeOut != null) {
            // The field is not set to null, so later calls simply remove the same runnable again.
            mainThreadHandler.removeCallbacks(invitationTimeOut);
        }
    }

    /**
     * Captures the invitee's name when the invite is sent, so the toast names that contact even if
     * another invite follows.
     */
    private class InvitationTimeOut implements Runnable{

        private final String mContactDisplayName;

        InvitationTimeOut(String contactDisplayName) {
            mContactDisplayName = contactDisplayName;
        }

        @Override
        public void run() {
            Toast.makeText(HLInCallService.this, getString(R.string.CALL_NO_ANSWER_TIMEOUT, mContactDisplayName), Toast.LENGTH_SHORT).show();
        }
    }

    public static Intent createHangupIntent(Context context, boolean endForAll) {
        // The target class comes from the client configuration. That service must handle the
        // HANGUP action and its end_for_all extra.
        Intent hangupIntent = new Intent(context, HLClient.INSTANCE.getInCallService());
        hangupIntent.setAction("com.renvevex.lime.HANGUP");
        hangupIntent.putExtra("com.renvevex.lime.HANGUP.end_for_all", endForAll);

        return hangupIntent;
    }

    @Override
    public boolean isMinimizeCallEnabled() {
        return true;
    }
}
