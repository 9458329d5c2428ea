/*
 * Bus event that wraps an Intent and hands it unchanged to subscribers through getIntent.
 */
package com.talsatra.common.bus.events.call;

import android.content.Intent;

public class CallCheckPushNavigationEvent {

    private Intent mIntent;

    public CallCheckPushNavigationEvent (Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent () {
        return mIntent;
    }
}
