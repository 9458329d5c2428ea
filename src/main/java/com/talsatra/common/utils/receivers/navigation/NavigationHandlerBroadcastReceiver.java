/*
 * Base receiver for navigation broadcasts: on each broadcast it asks the subclass for a user state
 * and posts a NavigationEvent carrying it on the shared FBEventBus. Subclasses only choose which
 * state to report.
 */
package com.talsatra.common.utils.receivers.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.NavigationEvent;
import com.talsatra.common.liveVideo.signals.UserStateSignal;

public abstract class NavigationHandlerBroadcastReceiver extends BroadcastReceiver {

    protected abstract UserStateSignal.CurrentState getNavigationState();
    private static final String TAG = "NavigationHandler";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");
        // The intent's contents are ignored; only the receiver's concrete class decides which
        // state is posted.
        FBEventBus.getBus().post(new NavigationEvent(getNavigationState(), true));
    }
}
