/*
 * Bus event carrying a UserStateSignal.CurrentState and a flag that says whether the navigation
 * affects state.
 */
package com.talsatra.common.bus.events.user;

import com.talsatra.common.liveVideo.signals.UserStateSignal;

public class NavigationEvent {

    private UserStateSignal.CurrentState mNavigationState;
    private boolean mAffectsState;

    /**
     * The one-argument form leaves mAffectsState at Java's default of false.
     */
    public NavigationEvent(UserStateSignal.CurrentState navigationState) {
        mNavigationState = navigationState;
    }

    public NavigationEvent(UserStateSignal.CurrentState navigationState, boolean affectsState) {
        mNavigationState = navigationState;
        mAffectsState = affectsState;
    }

    public UserStateSignal.CurrentState getNavigationState() {
        return mNavigationState;
    }

    public boolean isAffectsState() {
        return mAffectsState;
    }
}
