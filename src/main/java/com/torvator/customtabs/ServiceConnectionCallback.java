package com.torvator.customtabs;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * A callback for when the service is connected or disconnected. Used for
 * handling different UI changes based on the connection to the Custom Tabs
 * service.
 */
public interface ServiceConnectionCallback {

    /**
     * Called when the service is connected.
     *
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
