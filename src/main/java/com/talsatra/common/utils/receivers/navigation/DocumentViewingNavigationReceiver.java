/*
 * Reports the VIEW_DOCUMENT user state through the shared navigation receiver whenever its
 * broadcast arrives.
 */
package com.talsatra.common.utils.receivers.navigation;

import com.talsatra.common.liveVideo.signals.UserStateSignal;

public class DocumentViewingNavigationReceiver extends NavigationHandlerBroadcastReceiver{

    @Override
    protected UserStateSignal.CurrentState getNavigationState() {
        return UserStateSignal.CurrentState.VIEW_DOCUMENT;
    }
}
