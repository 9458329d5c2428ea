/*
 * Declares a navigation receiver that reports the BACKGROUND user state whenever its broadcast
 * arrives.
 */
package com.talsatra.common.utils.receivers.navigation;

import com.talsatra.common.liveVideo.signals.UserStateSignal;

public class DefaultNavigationReceiver extends NavigationHandlerBroadcastReceiver {

    @Override
    protected UserStateSignal.CurrentState getNavigationState() {
        return UserStateSignal.CurrentState.BACKGROUND;
    }
}
