/*
 * Turns Firebase push messages into system notifications or an incoming-call hand-off. A push is
 * handled only when stored credentials exist and the data map is not empty. The JSON string under
 * the "lime" key is parsed, and its "action" picks a handler that builds, replaces or cancels a
 * notification. An incoming-call push is different: it stores the call details in an Intent field,
 * starts the full client and listens on EventBus. A CONNECTED event then passes the call to the
 * client state, and an ERROR event shows a notification. A 10-second timer drops the subscription
 * if neither event arrives; startClientAuth, the timer task and unregisterEventBus all lock the
 * service while they swap or clear that timer.
 */
package com.renvevex.lime.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvevex.lime.Constants;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.hlsdk.models.galdr.state.GaldrRequestArray;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfoBuilder;
import com.renvevex.lime.misc.ModulesAuthFlowManager;
import com.renvevex.lime.misc.NotificationUtil;
import com.renvevex.lime.models.HLAuthenticationHelper;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Holds the latest incoming call's details as a bundle extra, read back by
     * checkPendingIncomingCall and onErrorConnectingToGaldr. It is only assigned in
     * sendCallNotification, and nothing here resets it, so it keeps the last call's values for the
     * rest of the service's life.
     */
    private Intent mIncomingCallIntent;
    /**
     * Filled by the injector during onCreate; it is read only when the connection-error
     * notification needs the app name.
     */
    @Inject AppNameRepository appNameRepository;

    /**
     * The one pending unsubscribe timer, or null once unregisterEventBus has run. Its timer task
     * compares identities against this field, so an older timer cannot end a newer wait.
     */
    private Timer mTimer;

    @Override
    public void onCreate() {
        // Injection runs first in onCreate, so appNameRepository is set before any later callback
        // can reach onErrorConnectingToGaldr.
        LimeApp.appComponent
                .limeServiceComponent()
                .create()
                .inject(this);

        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Timber.d("ANDR-2571 onMessageReceived: " + message.getFrom());
        //noinspection ConstantConditions
        Map<String, String> data = message.getData();

        // These stored credentials only gate whether the push is processed; their values are not
        // sent anywhere from this method.
        String userName = SharedPrefsUtil.Companion.readSharedSetting(this, "pref_username", "");
        String password = SharedPrefsUtil.Companion.readSharedSetting(this, "pref_password", "");
        String refreshToken = SharedPrefsUtil.Companion.readSharedSetting(this, "pref_refreshToken", "");
        SharedPrefsUtil.Companion.readSharedSetting(this, "pref_current_user_id", "");

        // Needs either both a username and a password, or a refresh token, plus a non-empty data
        // map. For example, username "a" with an empty password and no refresh token drops the
        // push silently.
        if (((!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) || (!TextUtils.isEmpty(refreshToken)))
                && !data.isEmpty()) {
            try {
                // If the "lime" key is missing or the "action" field is absent, the exception
                // lands in the catch below, which logs it and drops the push. Each handler
                // re-parses the same string on its own.
                JSONObject renvevex = new JSONObject(data.get("lime"));

                String action = renvevex.get("action").toString();

                // Actions are tested in order. FCM_CHAT_MESSAGE_FLAG_UPDATED is matched only so
                // that it is ignored, and any action not listed falls through to the generic
                // processNotification.
                if (action.equals(getString(R.string.FCM_INCOMING_CALL_KEY))) {
                    processIncomingCallNotification(data);
                } else
                if (action.equals(getString(R.string.FCM_CHAT_MESSAGE))) {
                    processMessageReceivedNotification(data);
                } else
                if (action.equals(getString(R.string.FCM_CHAT_MESSAGE_BATCH_FLAG_UPDATED))) {
                    processMessageReadNotification(data);
                } else
                if (action.equals(getString(R.string.FCM_CHAT_MESSAGE_FLAG_UPDATED))) {
                    // do nothing
                } else
                if (action.equals("workbox-new")) {
                    processWorkboxCreatedNotification(data);
                } else
                if (action.equals("workbox-message-received")) {
                    processWorkboxMessageNotification(data);
                } else {
                    processNotification(data);
                }

                Timber.d("andr-828 json action: %s", action);

            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Timber.d("sendRegistrationIdToBackend");
        
        // The token is only re-registered after the disclaimer is accepted and a token was saved
        // earlier, so a first-ever token is not sent from here.
        if (HLClient.INSTANCE.isDisclaimerAccepted()
                && SharedPrefsUtil.Companion.readSharedSetting(this,"registration_id", null) != null) {

            // The delete is keyed by this device's id. Both callbacks do the same thing, so the
            // new token is saved and registered whether or not the delete succeeds.
            HLClient.INSTANCE.deleteDevicePushId(Util.getDeviceId(getBaseContext())).then(
                    aBoolean -> {
                        SharedPrefsUtil.Companion.saveSharedSetting(this, "registration_id", s);
                        HLClient.INSTANCE.setDevicePushId(s);
                    },
                    error -> {
                        SharedPrefsUtil.Companion.saveSharedSetting(this, "registration_id", s);
                        HLClient.INSTANCE.setDevicePushId(s);
                    }
            );
        }
    }

    /**
     * Fallback for unrecognised actions. sendNotification then decides between the contact-request
     * notification and a generic text notification.
     */
    private void processNotification(Map<String, String> data) {
        try {
            JSONObject renvevex = new JSONObject(data.get("lime"));
            String action = renvevex.get("action").toString();
            // Removes every backslash character, so a title sent as Tom\'s is shown as Tom's.
            String message = renvevex.get("title").toString().replace("\\", "");

            sendNotification(action, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every field here is required; a single missing key throws JSONException, which is logged,
     * and no call is started. The current user id comes from preferences, not from the push.
     */
    private void processIncomingCallNotification(Map<String, String> data) {
        try {
            JSONObject renvevex = new JSONObject(data.get("lime"));
            String action = renvevex.get("action").toString();
            String message = renvevex.get("title").toString().replace("\\", "");
            String session_id = renvevex.get("session_id").toString();
            String session_token = renvevex.get("session_token").toString();
            String request_id = renvevex.get("request_id").toString();
            JSONObject contact = renvevex.getJSONObject("contact");
            String contact_avatar_url = contact.get("avatar").toString().replace("\\", "");
            String contact_name = contact.get("name").toString().replace("\\", "");
            String callerId = contact.get("contact_id").toString().replace("\\", "");
            String currentUserId = SharedPrefsUtil.Companion.readSharedSetting(this, "pref_current_user_id", "");
            sendCallNotification(action, message, session_id, session_token, request_id, contact_name, contact_avatar_url, currentUserId, callerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processMessageReceivedNotification(Map<String, String> data) {
        try {
            JSONObject renvevex = new JSONObject(data.get("lime"));
            String action = renvevex.get("action").toString();
            String title = renvevex.get("title").toString().replace("\\", "");
            String session_id = renvevex.get("session_id").toString();
            String body = renvevex.get("body").toString();
            String id = renvevex.get("id").toString();
            long timestamp = renvevex.getLong("timestamp");
            JSONObject owner = renvevex.getJSONObject("owner");
            String avatar = owner.getString("avatar");
            String ownerName = owner.getString("name");

            // Logged before the manager lookup, so this line appears even when no notification is
            // posted.
            Timber.d("ANDR-2571 sendNotification:\n%s\n%s\n%s\n%s\n%s", action, title, body, avatar, session_id);

            NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    Notification notification = NotificationUtil.buildReceivedChatMessageNotification(
                        this, ownerName, body, avatar, session_id, id, timestamp);

                    // The session id is the tag and the id is fixed, so each chat session has one
                    // notification that later messages replace. processMessageReadNotification
                    // cancels by the same tag and id pair.
                    notificationManager.notify(session_id, Constants.INCOMING_CHAT_NOTIFICATION_ID, notification);
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processWorkboxMessageNotification(Map<String, String> data) {
        try {
            // The manager is checked before parsing here, so a missing manager skips the JSON work
            // entirely.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                return;
            }

            JSONObject renvevex = new JSONObject(data.get("lime"));
            int workboxId = renvevex.getInt("workbox_id");
            // The "target_user_id" value is what gets passed on as the workbox message id.
            int workboxMessageId = renvevex.getInt("target_user_id");
            String workboxTitle = renvevex.getString("workbox_title");
            String userAvatar = renvevex.getString("avatar_url");
            String userName = renvevex.getString("user_name");

            // A missing "type" key throws here and no notification is shown.
            if (renvevex.getString("type").equals("ProcedureState")) {
                String procedureStateTitle = renvevex.getString("procedure_state");

                Notification notification = NotificationUtil.buildReceivedWorkboxProcedureStateNotification(
                        this, userName, userAvatar, workboxId, workboxTitle, procedureStateTitle, workboxMessageId);
                // The procedure-state notification uses the negated workbox id and the message
                // notification uses the positive one, so workbox 42 gets ids -42 and 42 and the
                // two kinds do not replace each other.
                notificationManager.notify(workboxId * -1, notification);
            } else {
                Notification notification = NotificationUtil.buildReceivedWorkboxMessageNotification(
                        this, userName, userAvatar, workboxId, workboxTitle, workboxMessageId);
                notificationManager.notify(workboxId, notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processWorkboxCreatedNotification(Map<String, String> data) {
        try {
            JSONObject renvevex = new JSONObject(data.get("lime"));
            int workboxId = renvevex.getInt("workbox_id");
            int workboxMessageId = renvevex.getInt("target_user_id");
            String workboxTitle = renvevex.getString("workbox_title");

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                Notification notification = NotificationUtil
                        .buildWorkboxCreatedNotification(this, workboxId, workboxTitle, workboxMessageId);

                // Always id -1, which is the same id sendNotification uses for generic
                // notifications, so each new one replaces whatever is showing under -1.
                notificationManager.notify(-1, notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processMessageReadNotification(Map<String, String> data) {
        try {
            JSONObject renvevex = new JSONObject(data.get("lime"));
            String session_id = renvevex.getString("session_id");
            int unreadCount = renvevex.getInt("unread_count");

            // Only a count of exactly zero clears the session's chat notification; any other count
            // leaves it in place.
            if (unreadCount == 0) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(session_id, Constants.INCOMING_CHAT_NOTIFICATION_ID);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the action test from the dispatch in onMessageReceived, so for pushes arriving
     * through that path the branch always runs.
     */
    private void sendCallNotification(String action, String message,
                                      String sessionId, String sessionToken, String request_id,
                                      String user_name, String avatar_url, String sp_userName, String callerId) {
        Timber.d("sendCallNotification: " + user_name + " " + sp_userName);
        if (action.equals(getString(R.string.FCM_INCOMING_CALL_KEY))) {
                Timber.d("Got an incoming call notification.");
                // The intent is not started here; it only carries the bundle that the connection
                // callbacks read later.
                mIncomingCallIntent = new Intent(this, BallyhooService.class);
                Bundle notificationBundle = new Bundle();
                notificationBundle.putString("user_name", user_name);
                notificationBundle.putString("message", message);
                notificationBundle.putString("avatar_url", avatar_url);
                notificationBundle.putString("session_id", sessionId);
                notificationBundle.putString("session_token", sessionToken);
                notificationBundle.putString("request_id", request_id);
                // Stored with putSerializable rather than putString; getString on the same key
                // still returns it, because the value is a String.
                notificationBundle.putSerializable("current_user_id", sp_userName);
                notificationBundle.putString("caller_id", callerId);
                mIncomingCallIntent.putExtra("incoming_call_notification_bundle", notificationBundle);
                startClientAuth();
        }
    }

    /**
     * Registers on the bus before starting the client, so a connection event posted right after
     * the start still reaches onHLConnectionEventChanged.
     */
    private synchronized void startClientAuth() {
        // register event bus so we can listen for HLFullClient connection
        // status from HLClient, needed to trigger incoming call
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A second call push within the window cancels the old timer, so the 10-second wait
        // restarts from the newest push.
        if (mTimer != null) {
            mTimer.cancel();
        }

        HLAuthenticationHelper.INSTANCE.startHLFullClient();

        final Timer timer = new Timer();
        mTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Taking the same lock as startClientAuth and unregisterEventBus keeps the
                // identity check and the unregister atomic while another thread swaps mTimer.
                synchronized (FcmListenerService.this) {
                    // If a newer startClientAuth replaced mTimer, or unregisterEventBus already
                    // set it to null, this stale task does nothing.
                    if (mTimer == timer) {
                        unregisterEventBus();
                    }
                }
            }
        }, TimeUnit.SECONDS.toMillis(10L));
    }

    /**
     * Create and show a simple notification containing the received push message.
     *
     * @param message push message received.
     */
    private void sendNotification(String action, String message) {
        Timber.d("andr-1175 sendNotification: " + action + " " + message);

        NotificationManager notificationManager =
            (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Contact requests use a fixed constant id, so a newer request replaces the one
            // already shown.
            if (action.equals(getString(R.string.FCM_CONTACT_REQUEST_KEY))) {
                Notification notification = NotificationUtil.buildGCMContactRequestNotification(
                        this, "Friend Request", message);
                notificationManager.notify(Constants.CONTACT_REQUEST_NOTIFICATION_ID, notification);
            } else {
                // Generic push: the app name is the title, the message is the body and expanded
                // text, and the vibrate pattern means no delay, then 100 ms.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_1_id))
                        .setColor(com.renvevex.lime.misc.Util.getAttributeColor(this, R.attr.colorPrimary))
                        .setSmallIcon(R.drawable.ic_notification_24px)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(new long[]{0L, 100L})
                        .setContentText(message);

                // Shares id -1 with workbox-created notifications, so the two overwrite each
                // other.
                notificationManager.notify(-1, notificationBuilder.build());
            }
        }
    }

    /**
     * Receives events only between startClientAuth and unregisterEventBus. With EventBus's default
     * posting mode, it runs on whatever thread posts the event.
     */
    @Subscribe
    public void onHLConnectionEventChanged(HLFullClientConnection event) {
        Timber.d("onGaldrConnectionEvent: %s", event.getStatus());
        switch (event.getStatus()) {
            // On CONNECTED, the call is handed off before the subscription and timer are dropped.
            // On ERROR, onErrorConnectingToGaldr does the unregistering. Any other status keeps
            // both alive until the timer fires.
            case CONNECTED:
                checkPendingIncomingCall();
                unregisterEventBus();
                break;
            case ERROR:
                onErrorConnectingToGaldr();
                break;
            default:
                break;
        }
        
    }

    private void checkPendingIncomingCall() {
        if (mIncomingCallIntent != null) {
            // Authentication is only started here and not awaited; the hand-off below runs at
            // once, before authentication finishes.
            if (HLAuthenticationHelper.INSTANCE.needAuthenticate()) {
                // not authenticated yet, so authenticate before handling the call
                HLAuthenticationHelper.INSTANCE
                    .authenticate(false)
                    .done(this::onAuthenticationSuccess);
            }

            Bundle bundle = mIncomingCallIntent.getBundleExtra("incoming_call_notification_bundle");

            // Null only if the intent lacks the extra, which sendCallNotification always adds.
            if (bundle != null) {
                String sessionId = bundle.getString("session_id");
                String sessionToken = bundle.getString("session_token");
                String requestId = bundle.getString("request_id");

                // The entry is built from the stored bundle and carries a single incoming request
                // id.
                HLVideoEntryInfo videoEntryInfo = new HLVideoEntryInfoBuilder(sessionId, sessionToken)
                        .setContactDisplayName(bundle.getString("user_name"))
                        .setContactAvatarUrl(bundle.getString("avatar_url"))
                        .setContactId(bundle.getString("caller_id"))
                        .setGaldrRequestArray(new GaldrRequestArray(
                                new String[]{ requestId },
                                GaldrRequestArray.RequestDirection.INCOMING))
                        .createHLVideoEntryInfo();

                HLClient.INSTANCE.getHlGaldrClient().getClientState().onVideoRequestReceived(videoEntryInfo);
            }
        }
    }

    public void onAuthenticationSuccess(HLAuthenticatedUser user) {
        // Saving the refresh token for non-anonymous users lets later pushes pass the credential
        // check in onMessageReceived.
        if (!user.isAnonymous()) {
            SharedPrefsUtil.Companion.saveSharedSetting(this, "pref_refreshToken", user.getRefreshToken());
            ModulesAuthFlowManager.INSTANCE.onUserAuthenticated();
        }
    }

    private void onErrorConnectingToGaldr() {
        Timber.e("error connecting to Galdr");
        unregisterEventBus();

        // Non-null only once a call push has been handled, so errors from other connection
        // attempts show nothing.
        if (mIncomingCallIntent != null) {
            // mIncomingCallIntent is only set when an incoming call push was received
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Reads the bundle without a null check; sendCallNotification always attaches it
                // before assigning the field.
                String contactDisplayName = mIncomingCallIntent.getBundleExtra("incoming_call_notification_bundle").getString("user_name");
                Notification notification =
                        NotificationUtil.buildInvalidProtocolNotification(this, contactDisplayName, appNameRepository.getAppName());
                // A fixed id, so repeated errors replace one notification instead of stacking.
                notificationManager.notify(Constants.INVALID_PROTOCOL_NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Both steps are guarded, so repeated calls from the timer, CONNECTED and ERROR paths do
     * nothing after the first.
     */
    private synchronized void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
