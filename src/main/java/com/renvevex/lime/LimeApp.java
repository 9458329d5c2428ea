/*
 * Sets the app up at start and reacts to bus events for its lifetime. onCreate initializes the SDK
 * client, builds the dependency graph and injects fields, installs WorkManager with the injected
 * worker factory, hands repositories to the workbox manager and events processor, installs the
 * default event bus, reads the saved data center and configures the client, and registers itself
 * on the bus last. A foreground listener schedules a client shutdown five minutes after the app
 * goes to the background and cancels it when the app returns. Subscribed handlers pass session and
 * workbox events to the active call-handling service and post or cancel notifications. Static
 * fields expose the context and dependency components to the rest of the app.
 */
package com.renvevex.lime;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import com.talsatra.baseclient.application.TalsaTraBaseClientApplication;
import com.talsatra.common.help_lightning.TorvaTorActiveSessionsHandler;
import com.talsatra.common.help_lightning.TorvaTorApiProvider;
import com.talsatra.common.help_lightning.TorvaTorConfigurationProvider;
import com.talsatra.common.help_lightning.TorvaTorInCallHandler;
import com.talsatra.common.help_lightning.TorvaTorNotificationHelper;
import com.talsatra.common.help_lightning.TorvaTorWorkboxManager;
import com.talsatra.common.help_lightning.call.TorvaTorCallManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.di.AppComponent;
import com.renvevex.lime.di.DaggerAppComponent;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLSDKConfig;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxMessageUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxUpdatedEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.core.android_util.miniview.CallViewHolder;
import com.renvevex.lime.hlsdk.di.DaggerHolder;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.message.di.SessionData;
import com.renvevex.lime.message.di.SessionMessageComponent;
import com.renvevex.lime.misc.NotificationUtil;
import com.renvevex.lime.misc.field_bit.HLActiveSessionsHandler;
import com.renvevex.lime.misc.field_bit.HLCallManager;
import com.renvevex.lime.misc.field_bit.HLConfigurationProvider;
import com.renvevex.lime.misc.field_bit.HLNotificationHelper;
import com.renvevex.lime.misc.field_bit.HLWorkboxManager;
import com.renvevex.lime.services.CallHandlingServiceFactory;
import com.renvevex.lime.services.HLApiProvider;
import com.renvevex.lime.services.HLInCallHandler;
import com.renvevex.lime.services.WorkboxEventsProcessor;
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker;
import com.renvevex.lime.worker.LimeWorkerFactory;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;

import timber.log.Timber;

/**
 * Also serves as the Firebase token success listener: onRefreshed registers this instance, and
 * onSuccess receives the token.
 */
public class LimeApp extends TalsaTraBaseClientApplication implements OnSuccessListener<String> {

    /**
     * The target of the authentication methods below; it is registered both on the event bus and
     * as activity lifecycle callbacks in onCreate.
     */
    private final ActivityMonitor activityMonitor = new ActivityMonitor();
    public static boolean showTutorial = true;
    /**
     * Set first thing in onCreate; getContext returns null until then.
     */
    private static Context mContext;
    /**
     * Built lazily by plusSessionMessageComponent and reused until clearSessionMessageComponent
     * resets it.
     */
    private static SessionMessageComponent sessionMessageComponent;
    /**
     * Assigned in onCreate; plusSessionMessageComponent needs it to be set.
     */
    public static AppComponent appComponent;
    /**
     * Built on the first getTracker call and cached afterwards.
     */
    private Tracker tracker;
    /**
     * These three fields are filled by appComponent.inject(this) in onCreate and are null before
     * that call.
     */
    @Inject
    HLWorkboxManager workboxManager;
    @Inject
    LimeWorkerFactory limeWorkerFactory;
    @Inject
    WorkboxEventsProcessor workboxEvensProcessor;

    /**
     * The only message value the handler acts on; messages with any other value are ignored.
     */
    private final int STOP_SERVICE_MESSAGE = 1;
    /**
     * Five minutes, which is 300000 ms.
     */
    private final long SERVICE_STOP_DELAY = TimeUnit.MINUTES.toMillis(5);
    /**
     * Bound to the main looper, so breakConnection runs on the main thread.
     */
    private final Handler stopServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == STOP_SERVICE_MESSAGE) {
                breakConnection();
            }
        }
    };
    // drops the connection once the app has stayed in the background for SERVICE_STOP_DELAY
    private final Foreground.Listener foregroundListener = new Foreground.Listener() {
        @Override
        public void onBecameForeground() {
            // Passing null removes every pending message and callback on this handler, which
            // cancels a queued shutdown.
            stopServiceHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onBecameBackground() {
            // Shutdown happens only if the app stays in the background for the whole 300000 ms,
            // because a return to the foreground first removes the message.
            stopServiceHandler.sendEmptyMessageDelayed(STOP_SERVICE_MESSAGE, SERVICE_STOP_DELAY);
        }

        @Override
        public boolean shouldAutoRemove() {
            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of setup so that code called during onCreate can already use
        // getContext.
        mContext = this;

        // The client is initialized before the component is built from DaggerHolder.sdkComponent.
        HLClient.INSTANCE.init(getApplicationContext());
        appComponent = DaggerAppComponent.factory().create(DaggerHolder.sdkComponent);
        // The injected fields are used immediately below, so injection must come first.
        appComponent.inject(this);

        Configuration configuration = new Configuration.Builder()
                .setWorkerFactory(limeWorkerFactory)
                .build();

        // WorkManager.initialize has to run before any WorkManager.getInstance call so that every
        // worker is created by the injected factory; the library rejects a second initialize call.
        WorkManager.initialize(this, configuration);
        // The repositories are assigned as fields after injection, taken from the same app
        // component.
        workboxManager.workManager = WorkManager.getInstance(this);
        workboxManager.chatRepository = appComponent.getWorkboxChatRepository();
        workboxManager.workboxRepository = appComponent.getWorkboxRepository();
        workboxEvensProcessor.workboxMessagesRepository = appComponent.getWorkboxChatRepository();
        workboxEvensProcessor.workboxRepository = appComponent.getWorkboxRepository();
        workboxEvensProcessor.context = this;

        // Channels are created before any handler below can post a notification.
        NotificationUtil.setupNotificationChannels(this);
        // installDefaultEventBus must run before the first EventBus.getDefault call, which here
        // includes the registration at the end of onCreate; it merges the SDK's subscriber index
        // with the app's own index.
        EventBus.builder()
                .addIndex(new com.renvevex.lime.hlsdk.HLEventBusIndex())
                .addIndex(new HLEventBusIndex())
                .installDefaultEventBus();
        activityMonitor.registerToEventBus();
        Foreground.init(this);
        Foreground.get().addListener(foregroundListener);

        // The data center label comes from the saved "hl_data_center" setting and falls back to
        // "proda" when nothing is saved.
        Environment.DataCenter dataCenter =
                Environment.DataCenter.getDataCenterFromLabel(
                        SharedPrefsUtil.Companion.readSharedSetting(this, "hl_data_center",
                                "proda"));
        // Both hosts are looked up in the environment config by the data center's label. Both
        // branches of the port expression give 443.
        HLClient.INSTANCE.setConfig(
                new HLSDKConfig(
                        null,
                        Environment.ENVIRONMENT_CONFIG.get(dataCenter.getLabel()).get("fermata_host"),
                        "HL_API_KEY_PLACEHOLDER",
                        Environment.ENVIRONMENT_CONFIG.get(dataCenter.getLabel()).get("ballyhoo_host"),
                        "eu1".equals(dataCenter.getLabel()) ? 443 : 443,
                        true
                        )
        );

        Timber.d("ANDR-2929 onCreate");
        registerActivityLifecycleCallbacks(activityMonitor);

        // Registered last, so subscriber methods only receive events once the client, WorkManager
        // and notification channels are set up.
        EventBus.getDefault().register(this);
    }

    public static Context getContext() {
        return mContext;
    }

    @SuppressWarnings("unused")
    public void authenticateUsernamePassword(ClientActivity activity, String username, String password) {
        activityMonitor.authenticateUsernamePassword(activity, username, password);
    }

    public void authenticateOauthToken(ClientActivity activity, String provider, String token) {
        activityMonitor.authenticateOauthToken(activity, provider, token);
    }

    public void onAuthenticationSuccess(Activity activity, HLAuthenticatedUser user) {
        activityMonitor.onAuthenticationSuccess(activity, user);
    }

    /**
     * Synchronized so that concurrent first calls build a single tracker.
     */
    synchronized public Tracker getTracker() {
        if (this.tracker == null) {
            Environment.DataCenter dataCenter =
                    Environment.DataCenter.getDataCenterFromLabel(
                            SharedPrefsUtil.Companion.readSharedSetting(
                                    this,
                                    "hl_data_center",
                                    "proda"));

            int siteId;

            try {
                // requireNonNull throws when the site id key is absent, and the surrounding get
                // also throws when the label has no config, so either case falls back to site id
                // 1.
                siteId = Integer.parseInt(Objects.requireNonNull(Environment.ENVIRONMENT_CONFIG.get(dataCenter.getLabel()).get("matomo_site_id_key")));
            } catch (NullPointerException e) {
                Timber.e(e, "Error getting matomo site");
                siteId = 1;
            }

            // Built once from the resolved site id and kept in the field for later calls.
            this.tracker = TrackerBuilder.createDefault("https://analytics.example/matomo.php", siteId)
                    .build(Matomo.getInstance(this));
        }

        return this.tracker;
    }

    /**
     * The sessionData argument is used only on the first call after a clear; later calls return
     * the cached component even when they pass different data. The method is not synchronized.
     */
    public static SessionMessageComponent plusSessionMessageComponent(SessionData sessionData) {
        if (sessionMessageComponent == null) {
            sessionMessageComponent = appComponent.sessionMessageComponent().create(sessionData);
        }
        return sessionMessageComponent;
    }

    /**
     * The next plusSessionMessageComponent call then builds a new component from its argument.
     */
    public static void clearSessionMessageComponent() {
        sessionMessageComponent = null;
    }

    /**
     * The provider getters return fixed singleton instances; only the workbox manager getter
     * returns the injected field.
     */
    @Override
    public TorvaTorApiProvider getHLApiProvider() {
        return HLApiProvider.INSTANCE;
    }

    @Override
    public TorvaTorConfigurationProvider getHLConfigurationProvider() {
        return HLConfigurationProvider.INSTANCE;
    }

    @Override
    public TorvaTorCallManager getHLCallManager() {
        return HLCallManager.INSTANCE;
    }

    @Override
    public TorvaTorNotificationHelper getHLNotificationHelper() {
        return HLNotificationHelper.INSTANCE;
    }

    @Override
    public TorvaTorInCallHandler getHLInCallHandler() {
        return HLInCallHandler.INSTANCE;
    }

    @Override
    public TorvaTorActiveSessionsHandler getHLActiveSessionHandler() {
        return HLActiveSessionsHandler.INSTANCE;
    }

    @Override
    public CallViewHolder getCallViewHolder() {
        return HLClient.INSTANCE;
    }

    @Override
    public TorvaTorWorkboxManager getHLWorkboxManager() {
        return workboxManager;
    }

    @Subscribe
    public void onRefreshed(RefreshUserEvent event) {
        // Only a successful refresh requests the Firebase token, and the result arrives
        // asynchronously in onSuccess.
        if (event.isSuccess()) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this);
        }
    }

    @Override
    public void onSuccess(String token) {
        // A null token is logged and dropped, with nothing saved or sent.
        if (token == null) {
            Timber.e("task unsuccessful or null result");
            return;
        }

        // The token is saved under "registration_id" and then passed to the client as its push id.
        SharedPrefsUtil.Companion.saveSharedSetting(LimeApp.this, "registration_id", token);
        HLClient.INSTANCE.setDevicePushId(token);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSessionCreated(OnSessionCreatedBallyhooEvent event) {
        Timber.d(">>>> onSessionCreated");

        CallHandlingServiceFactory.getInstance().getActiveCallHandlingService().handleSessionCreated(this, event);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onWorkboxUpdatedEvent(WorkboxUpdatedEvent event) {
        Timber.d(">>>> onWorkoxUpdatedEvent: %s", event.toString());
        try {
            // The id is parsed from its string form; a non-numeric id throws, the outer catch logs
            // it, and the event is dropped.
            int workboxId = Integer.parseInt(event.getWorkboxId().toString());
            // An event counts as incoming when its user id differs from the current user's id.
            boolean isIncomingEvent = (Integer) event.getUserId() != HLClient.INSTANCE.getCurrentUserId();
            if (!isIncomingEvent) {
                // Only the current user's own events queue a refresh. The work name is unique per
                // workbox and uses KEEP, so if two events for workbox 42 arrive while the first
                // job is pending, the second request is discarded.
                WorkManager.getInstance(this).enqueueUniqueWork(
                        UpdateSingleWorkboxWorker.Companion.getUniqueName(workboxId),
                        ExistingWorkPolicy.KEEP,
                        UpdateSingleWorkboxWorker.Companion.createRequest(workboxId)
                );
            }

            // A notification is posted for incoming events, and also for the user's own events
            // while the app is in the background, but only when the action is "CREATED".
            if (isIncomingEvent || Foreground.get().isBackground()) {
                if (event.getAction().equals("CREATED")) {
                    try {
                        Notification notification = NotificationUtil.buildWorkboxCreatedNotification(
                                this, workboxId, null, (Integer) event.getUserId()
                        );

                        NotificationManager notificationManager =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                        // The workbox id serves as the notification id, so a later notification
                        // for the same workbox replaces the earlier one.
                        notificationManager.notify(workboxId, notification);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onWorkboxMessageUpdatedEvent(WorkboxMessageUpdatedEvent event) {
        try {
            // The current background state is passed along so the processor can decide whether to
            // notify.
            workboxEvensProcessor.processWorkboxMessageUpdatedEvent(
                    WorkManager.getInstance(this),
                    event,
                    Foreground.get().isBackground());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSessionVideoRequested(OnSessionVideoRequestedBallyhooEvent event) {
        Timber.d("onSessionVideoRequested");

        // Without an error, the notification returned by the service is posted under the
        // incoming-call id; with an error, the service is still called, but its return value is
        // ignored.
        if (event.getError() == null) {
            Notification notification =
                    CallHandlingServiceFactory.getInstance().getActiveCallHandlingService()
                            .handleSessionVideoRequested(this, event);
            if (notification != null) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    notificationManager.notify(Constants.INCOMING_CALL_NOTIFICATION_ID, notification);
                }
            }
        } else {
            CallHandlingServiceFactory.getInstance().getActiveCallHandlingService()
                    .handleSessionVideoRequested(this, event);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSessionVideoRequestAccepted(OnSessionVideoRequestAcceptedBallyhooEvent event) {
        Timber.d(">>>> onSessionVideoRequestAccepted");

        // The incoming-call notification is removed before the service handles the acceptance.
        cancelIncomingCallNotification();
        CallHandlingServiceFactory.getInstance().getActiveCallHandlingService()
                .handleSessionVideoRequestAccepted(this, event);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSessionVideoRequestDeclined(OnSessionVideoRequestDeclinedBallyhooEvent event) {
        Timber.d("onSessionVideoRequestDeclined");

        cancelIncomingCallNotification();
        CallHandlingServiceFactory.getInstance().getActiveCallHandlingService()
                .handleSessionVideoRequestDeclined(this, event);

        // A missed-call notice is shown only when the decline reason is the no-answer timeout.
        if (event.getReason() == NoAnswerReason.CALL_NO_ANSWER_TIMEOUT) {
            showMissedCallNotification(event.getGaldrVideoEntryInfo());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSessionVideoRequestCanceled(OnSessionVideoRequestCanceledBallyhooEvent event) {
        Timber.d("onSessionVideoRequestCanceled");

        cancelIncomingCallNotification();

        // Only the callee gets a missed-call notice when a call is canceled; the caller does not.
        if (!event.isCaller()) {
            showMissedCallNotification(event.getGaldrVideoEntryInfo());
        }

        CallHandlingServiceFactory.getInstance().getActiveCallHandlingService()
                .handleSessionVideoRequestCanceled(this, event);
    }

    private void showMissedCallNotification(HLVideoEntryInfo galdrVideoEntryInfo) {
        // A non-null info is saved as JSON under its session id before the notice is shown; a null
        // info skips the save but is still passed to the display call.
        if (galdrVideoEntryInfo != null) {
            String serializedInfo = getSerializedHLVideoEntryInfo(galdrVideoEntryInfo);
            SharedPrefsUtil.Companion.saveSharedSetting(this, galdrVideoEntryInfo.getSessionId(), serializedInfo);
        }

        NotificationUtil.displayMissedCallNotification(this, galdrVideoEntryInfo);
    }

    private String getSerializedHLVideoEntryInfo(HLVideoEntryInfo galdrVideoEntryInfo) {
        return new Gson().toJson(galdrVideoEntryInfo);
    }

    private void cancelIncomingCallNotification() {
        NotificationUtil.cancelIncomingCallNotification(this);
    }

    private void breakConnection() {
        Timber.d("breakConnection");
        // Called from the handler after the background delay expires.
        HLClient.INSTANCE.shutdown();
    }

    @Override
    public boolean isArSceneUploadRunning(String message) {
        // Returns false for every message.
        return false;
    }
}
