package com.torvator.customtabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Utility class to handle Custom tabs services disconnects and connection.
 */
public class ServiceConnection extends CustomTabsServiceConnection {

    /**
     * Reference to an implementation of {@link ServiceConnectionCallback}
     * to notify connection and disconnection.
     */
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    /**
     * Instantiate a ServiceConnection.
     *
     * @param connectionCallback A {@link ServiceConnectionCallback} to take
     *                           action when the service connection changes.
     */
    public ServiceConnection(ServiceConnectionCallback connectionCallback) {

        // Held weakly so this connection does not keep the callback alive; the reference may be
        // cleared at any time.
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {

        // If the callback has already been collected, the connect event is dropped silently.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) connectionCallback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        // Same rule as on connect: a collected callback means the disconnect goes unreported.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) connectionCallback.onServiceDisconnected();
    }


}
