/*
 * Abstract application base that, on creation, stores itself and a main-thread Handler in static
 * fields, then sets up crash reporting, the job manager, and the image, device-info and
 * translation singletons. Subclasses supply the call-view and TorvaTor helpers. An integer app
 * state changes through a debounced timer on the main handler, and each change is sent as a local
 * broadcast. Translation loads are re-posted on the event bus.
 */
package com.talsatra.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.evernote.android.job.JobManager;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.help_lightning.TorvaTorActiveSessionsHandler;
import com.talsatra.common.help_lightning.TorvaTorApiProvider;
import com.talsatra.common.help_lightning.TorvaTorConfigurationProvider;
import com.talsatra.common.help_lightning.TorvaTorInCallHandler;
import com.talsatra.common.help_lightning.TorvaTorNotificationHelper;
import com.talsatra.common.help_lightning.TorvaTorWorkboxManager;
import com.talsatra.common.help_lightning.call.TorvaTorCallManager;
import com.talsatra.common.job.core.FBCommonJobCreator;
import com.talsatra.common.managers.StethoManager;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.DeviceInfoManager;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.translationrepository.OnTranslationLoadEventListener;
import com.talsatra.translationrepository.TranslationManager;
import com.talsatra.translationrepository.event.TranslationUpdatedEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvevex.lime.hlsdk.core.android_util.miniview.CallViewHolder;

import java.util.concurrent.TimeUnit;

public abstract class BaseTalsaTraApplication extends MultiDexApplication
        implements OnTranslationLoadEventListener {

    private static final String LOG_TAG = BaseTalsaTraApplication.class.getSimpleName();

    public static final String INTENT_ACTION_APP_STATE_CHANGED = "action.app.state_changed";
    public static final String INTENT_EXTRA_APP_STATE = "extra.app.state";

    /**
     * Null until onCreate runs, so getContext and getInstance return null before then.
     */
    protected static BaseTalsaTraApplication sInstance;
    protected static Handler sMainAppHandler;
    /**
     * Nothing in this class assigns it, so getAppType returns null unless a subclass sets it.
     */
    protected static AppType msAppType;

    /**
     * Holds the pending delayed state change so that a later call can cancel it.
     */
    private static Runnable sSetAppStateTimer;

    public enum AppType {
        GLASSES,
        CLIENT,
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so that the base context is already attached.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "OnCreate()");
        initCrashlytics();

        // Both fields must be set before initSingletons, which passes sInstance to every
        // initializer, and before any setAppState call uses the handler.
        sInstance = this;
        sMainAppHandler = new Handler();

        // Must precede addEvernoteJobCreator, because JobManager.instance() needs the manager
        // created in initSingletons.
        initSingletons();

        addEvernoteJobCreator();
    }

    private void initCrashlytics() {
        FirebaseCrashlytics.getInstance().setCustomKey("Firmware", Build.DISPLAY);
    }

    private void initSingletons() {
        initEvernoteJobManager();

        ImageManager.initInstance(sInstance);
        DeviceInfoManager.initialize();

        StethoManager.initStetho(sInstance);

        // Registering the listener makes TranslationManager call onTranslationLoad on this
        // instance.
        TranslationManager.INSTANCE.registerBroadcastReceiver(sInstance);
        TranslationManager.INSTANCE.setOnTranslationLoadEventListener(sInstance);
    }

    public abstract CallViewHolder getCallViewHolder();

    public BrandingManager getBrandingManager() {
        return BrandingManager.getInstance();
    }

    public abstract TorvaTorApiProvider getHLApiProvider();
    public abstract TorvaTorCallManager getHLCallManager();
    public abstract TorvaTorInCallHandler getHLInCallHandler();
    public abstract TorvaTorNotificationHelper getHLNotificationHelper();
    public abstract TorvaTorActiveSessionsHandler getHLActiveSessionHandler();
    public abstract TorvaTorConfigurationProvider getHLConfigurationProvider();
    public abstract TorvaTorWorkboxManager getHLWorkboxManager();

    /**
     * Builds a new RequestManager on every call rather than caching one.
     */
    public RequestManager initRequestManager() {
        return new RequestManager();
    }

    private static void initEvernoteJobManager() {
        // Initialize the Evernote JobManager with the application context.
        JobManager.create(sInstance);
    }

    protected void addEvernoteJobCreator() {
        // Adds a JobCreator to the singleton JobManager instance.
        JobManager.instance().addJobCreator(new FBCommonJobCreator());
    }

    public static Context getContext() {
        return sInstance;
    }

    public static AppType getAppType() {
        return msAppType;
    }

    public static Handler getMainAppHandler() {
        return sMainAppHandler;
    }

    /**
     * Uses the 2000 ms threshold, so a state only takes effect if no other call replaces it within
     * two seconds.
     */
    public static void setAppState(int nNewAppState) {
        setAppState(nNewAppState, APP_STATE_CHANGED_THRESHOLD_IN_MSEC);
    }

    /**
     * Cancels any pending change and sets state 1 at once, broadcasting even if the state is
     * already 1.
     */
    public static void setAppForegroundImmediately() {
        getMainAppHandler().removeCallbacks(sSetAppStateTimer);
        changeAppState(1);
    }

    /**
     * Debounce example: setAppState(0) followed by setAppState(1) within 2000 ms removes the first
     * runnable, so only the second runs. If sAppState is already 1 when it runs, nothing is
     * broadcast.
     */
    private static void setAppState(int nNewAppState, int nDelayInMsec) {
        Log.d(LOG_TAG, "setAppState(), newAppState=" + nNewAppState + " previousAppState=" + sAppState);

        getMainAppHandler().removeCallbacks(sSetAppStateTimer);

        sSetAppStateTimer = () -> {
            // Cleared first, so that a later removeCallbacks does not target a runnable that has
            // already run.
            sSetAppStateTimer = null;
            if (sAppState == nNewAppState) {
                return;
            }

            changeAppState(nNewAppState);
        };

        getMainAppHandler().postDelayed(sSetAppStateTimer, nDelayInMsec);
    }

    /**
     * Assigns the state and broadcasts without comparing it to the old value; callers do that
     * check themselves.
     */
    private static void changeAppState(int nAppState) {
        sAppState = nAppState;
        broadcastAppStateChanged();
    }

    public static int getAppState() {
        return sAppState;
    }

    private static void broadcastAppStateChanged() {

        Intent appStateChangedIntent = new Intent(INTENT_ACTION_APP_STATE_CHANGED);
        // Receivers read the new integer state from this extra.
        appStateChangedIntent.putExtra(INTENT_EXTRA_APP_STATE, sAppState);

        // Local broadcast app state changed to all local recipients.
        LocalBroadcastManager.getInstance(sInstance).sendBroadcast(appStateChangedIntent);
    }

    public static BaseTalsaTraApplication getInstance() {
        return sInstance;
    }

    public abstract boolean isArSceneUploadRunning(String uuid);

    /**
     * TimeUnit converts 2 seconds to 2000 ms, narrowed to int for postDelayed.
     */
    public static final int APP_STATE_CHANGED_THRESHOLD_IN_MSEC = (int)TimeUnit.SECONDS.toMillis(2);
    /**
     * Starts at 3, so getAppState returns 3 until the first change is applied.
     */
    private static int sAppState = 3;

    @Override
    public void onTranslationLoad() {
        // Publish Change Event.
        FBEventBus.getBus().post(new TranslationUpdatedEvent());
    }
}
