/*
 * Callback pair notified when an action mode starts and when it ends.
 */
package com.talsatra.baseclient.activities.main_activity.fragments;

public interface ActionModeListener {
    void onActionModeStarted();
    void onActionModeEnded();
}
