/*
 * Client analytics tracker whose logEvent discards every event and its parameters without doing
 * anything.
 */
package com.talsatra.baseclient.analytics;

import android.os.Bundle;

import com.talsatra.common.analytics.IAnalyticsTracker;

public class ClientAnalyticsTracker implements IAnalyticsTracker {

    @Override
    public void logEvent(String event, Bundle params) {
    }
}
