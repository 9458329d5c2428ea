/*
 * Tracks whether any activity of the app is visible, using one shared instance registered for
 * activity lifecycle callbacks, and tells registered listeners when that state flips. A start
 * marks the app foreground and records that activity as current. A stop marks it background only
 * if the ceasing activity is still current, and so does a pause that sees no resume, start or stop
 * within the delay. Configuration changes are ignored both ways, and init or get with an
 * Application must come before get().
 */
package com.renvevex.lime.hlsdk.misc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Foreground static object acts as an observer for known Application lifecycle states:
 * - isForeground() enables us to query the current 'known' application state
 * - addListener/removeListener allows your object accomplish a delayed action based on this
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * shouldAutoRemove is asked after each notification, and a true answer drops the listener once
     * the loop ends.
     */
    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();

        boolean shouldAutoRemove();
    }

    /**
     * Milliseconds a paused activity has before the delayed check treats it as ceased.
     */
    public static final long CHECK_DELAY = 2000;
    private static Foreground instance;
    private boolean foreground;
    /**
     * Holds only the latest pause check, so each cancel removes that one runnable.
     */
    private Runnable check;
    private WeakReference<Activity> current;
    /**
     * Copy-on-write, so callbacks may add or remove listeners while the loop walks its snapshot.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Handler handler = new Handler();

    /**
     * Registers the callbacks only once; later calls ignore the argument.
     */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Application application) {
        if (instance == null)
            init(application);
        return instance;
    }

    public static Foreground get() {
        if (instance == null)
            throw new IllegalStateException("Foreground is not initialised - first invocation must use parameterised init/get");
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public Activity getCurrent() {
        return current == null ? null : current.get();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (check != null)
            handler.removeCallbacks(check);
    }

    @Override
    public void onActivityPaused(final Activity activity)  {
        if (!activity.isChangingConfigurations()) {
            final WeakReference<Activity> reference = new WeakReference<>(activity);
            // The activity is held weakly; if it is collected before the delay ends,
            // onActivityCeased gets null and changes nothing.
            handler.postDelayed(check = () -> onActivityCeased(reference.get()), CHECK_DELAY);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Set first, so moving from A to B (B starts before A stops) makes A's later stop miss
        // current and keep the app foreground.
        current = new WeakReference<>(activity);

        if (check != null)
            handler.removeCallbacks(check);

        // Only a real transition notifies listeners; configuration restarts and extra activities
        // just log.
        if (!foreground && !activity.isChangingConfigurations()) {
            foreground = true;
            Timber.w("became foreground");
            List<Listener> autoRemoveListeners = new ArrayList<>(listeners.size());
            for (Listener l : listeners) {
                l.onBecameForeground();
                if (l.shouldAutoRemove())
                    autoRemoveListeners.add(l);
            }
            listeners.removeAll(autoRemoveListeners);
            autoRemoveListeners.clear();
        } else
            Timber.i("still foreground");

    }

    @Override
    public void onActivityStopped(final Activity activity) {
        if (check != null)
            handler.removeCallbacks(check);

        // A stop is conclusive, so the pending check is dropped and the ceased logic runs now.
        onActivityCeased(activity);
    }

    private void onActivityCeased(Activity activity) {
        if (foreground) {
            if (activity == current.get() && activity != null && !activity.isChangingConfigurations()) {
                foreground = false;
                Timber.w("went background");
                List<Listener> autoRemoveListeners = new ArrayList<>(listeners.size());
                for (Listener l : listeners) {
                    l.onBecameBackground();
                    if (l.shouldAutoRemove())
                        autoRemoveListeners.add(l);
                }
                listeners.removeAll(autoRemoveListeners);
                autoRemoveListeners.clear();
            } else
                Timber.i("still foreground");
        } else
            Timber.i("still background");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
