/*
 * Static facade that turns app analytics calls into named events on one pluggable
 * IAnalyticsTracker backend. init stores the backend in a shared static field, and that call must
 * come before any send call. Each helper except sendEventWithParams goes through
 * sendEvent(category, action, label). That method logs the call, puts the non-null category and
 * label into a Bundle under the interface's keys, and passes the Bundle to logEvent with the
 * action as the event name.
 */
package com.talsatra.common.analytics;

import android.os.Bundle;

import com.talsatra.common.utils.Log;

public class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    /**
     * Set only by init. While it is null, every send method throws a NullPointerException when it
     * calls logEvent.
     */
    private static IAnalyticsTracker mTracker;

    private static final String ACTION_SCREEN_VIEW = "ScreenView";
    private static final String EXCEPTION_CATEGORY = "UncaughtException";

    public static final String PROCEDURE_ANALYTICS_CATEGORY = "Procedures";
    public static final String ANNOTATIONS_OVERLAY_FRAGMENTS_ANALYTICS_CATEGORY = "Annotations_overlay_fragments";


    public static void init (IAnalyticsTracker mTracker) {
        AnalyticsTracker.mTracker = mTracker;
    }

    public static void sendException(Throwable thrown) {

        Log.d(TAG, "sendException() called with: thrown = [" + thrown + "]");

        // The action is the exception's simple class name, for example "IllegalStateException",
        // and the label is the full stack trace text.
        sendEvent(EXCEPTION_CATEGORY,
                thrown.getClass().getSimpleName(),
                android.util.Log.getStackTraceString(thrown));
    }

    /**
     *
     * @param category - "Category" extra of event
     * @param action - event action
     */
    public static void sendEvent (String category, String action) {
        sendEvent(category, action, null);
    }

    /**
     *
     * @param category - "Category" extra of event
     * @param action - event action
     * @param label - "Label" extra of event
     */
    public static void sendEvent (String category, String action, String label) {

        Log.d(TAG, "sendEvent() called with: category = [" + category + "], action = [" + action + "], label = [" + label + "]");

        Bundle payload = new Bundle();

        // A null category or label is left out of the Bundle instead of being stored as null.
        // Screen views rely on this, because they pass no category.
        if(category != null)
            payload.putString(IAnalyticsTracker.PARAM_KEY_CATEGORY, category);

        if(label != null)
            payload.putString(IAnalyticsTracker.PARAM_KEY_LABEL, label);

        mTracker.logEvent(action, payload);
    }

    public static void sendBatteryUsageEvent(String category, String action, String devID, int batteryLevel, boolean isConnectedToCharger) {

        Log.d(TAG, "sendBatteryUsageEvent() called with deviceID = [" + devID + "], batteryLevel = [" + batteryLevel + "], isConnectedToCharger = [" + isConnectedToCharger + "]");

        // With devID "A1" and batteryLevel 80 the text is "Device ID =[A1], Battery level =[80] ".
        // When a charger is connected, ", Connected to charger" is added after the trailing space.
        final String str = String.format("Device ID =[%s], Battery level =[%d] ", devID, batteryLevel);

        sendEvent(category, action, isConnectedToCharger ? str + ", Connected to charger": str);
    }

    public static void sendScreenView(String value) {

        Log.d(TAG, "sendScreenView() called with: value = [" + value + "]");

        // With a null category, the Bundle holds only the Label key, which carries the screen
        // name.
        sendEvent(null, ACTION_SCREEN_VIEW, value);
    }

    public static void sendEventWithParams(String eventName, Bundle eventParams) {
        // Skips the debug log and the Bundle building, and hands the caller's Bundle to the
        // backend unchanged.
        mTracker.logEvent(eventName, eventParams);
    }

}
