/*
 * Picks the call-handling strategy from the activity class currently reported by CurrentActivity
 * and its CallHandling annotation. Both strategies are built once and wrapped in
 * EventFiringCallHandlingService, so the app-level events are posted whichever one is chosen.
 */
package com.renvevex.lime.services;

import android.app.Activity;

import com.renvevex.lime.annotation.CallHandling;
import com.renvevex.lime.models.CurrentActivity;

public final class CallHandlingServiceFactory {
    private static final CallHandlingServiceFactory INSTANCE = new CallHandlingServiceFactory();

    private static final CallHandlingService NOOP = new EventFiringCallHandlingService(
            new CallHandlingServiceAdapter()
    );

    private static final CallHandlingService DEFAULT = new EventFiringCallHandlingService(
            new DefaultCallHandlingService()
    );

    private CallHandlingServiceFactory() {}

    public static CallHandlingServiceFactory getInstance() {
        return INSTANCE;
    }

    public CallHandlingService getActiveCallHandlingService() {
        CallHandlingService callHandlingService = DEFAULT;
        Class<? extends Activity> activeActivity = CurrentActivity.getActive();
        // With no tracked activity, or an activity without the annotation, the default handler is
        // returned.
        if (activeActivity == null || activeActivity.getAnnotation(CallHandling.class) == null) {
            return callHandlingService;
        }
        CallHandling callHandlingAnnotation = activeActivity.getAnnotation(CallHandling.class);
        // An annotated activity gets the default handler only if it asks for
        // CallHandlingServiceType.DEFAULT; NOOP or any other value selects the logging-only
        // adapter.
        if (
                callHandlingAnnotation == null ||
                callHandlingAnnotation.service() == null ||
                callHandlingAnnotation.service() != CallHandlingServiceType.DEFAULT
        ) {
            callHandlingService = NOOP;
        }
        return callHandlingService;
    }
}
