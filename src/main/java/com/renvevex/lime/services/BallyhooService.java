/*
 * Background service that stays subscribed to the default EventBus while it exists and turns
 * incoming contact requests into a system notification. It cannot be bound, and the system does
 * not recreate it after killing it.
 */
package com.renvevex.lime.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.hlsdk.models.Direction;
import com.renvevex.lime.misc.NotificationUtil;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * A Service which listens for Ballyhoo events and shows notifications for incoming contact requests
 */
public class BallyhooService extends Service {

    @Inject AppNameRepository appNameRepository;

    public BallyhooService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Injection runs before registration so that appNameRepository is set before any event can
        // be delivered.
        LimeApp.appComponent.limeServiceComponent().create().inject(this);
        Timber.d("onCreate");
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        super.onDestroy();
        // Unregistering pairs with the registration in onCreate, so a destroyed service stops
        // receiving events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand");
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onContactRequestAdded(ContactRequestAddedEvent cre) {
        // Requests in any direction other than INCOMING produce no notification.
        if (cre.getDirection() != Direction.INCOMING) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // A fixed id means each new request notification replaces the previous one instead of
            // stacking. The title is filled with the app name and the body with the requester's
            // name.
            int uniqueContactRequestAddedEventId = 1;
            notificationManager.notify(
                    uniqueContactRequestAddedEventId,
                    NotificationUtil.buildContactRequestNotification(
                            this,
                            getResources().getString(R.string.FRIEND_REQUEST_TITLE, appNameRepository.getAppName()),
                            getResources().getString(R.string.FRIEND_REQUEST_BODY, cre.getContactRequest().getName())
                    )
            );
        }
    }
}
