package com.renvevex.lime.models.analytics;

import android.content.Context;

import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.UserInterface;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

import timber.log.Timber;

/**
 * class to send tracking events through the app's {@link Tracker}.
 */
public class VIPAnalytics {

    /**
     * volatile is required for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile VIPAnalytics mInstance = null;

    private VIPAnalytics() {
        // private constructor
    }

    /**
     * This method ensures only one instance of VIPAnalytics exists
     *
     * @return a newly created instance of VIPAnalytics if mInstance is null
     * else returns stored instance
     */
    public static VIPAnalytics getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads from both creating one.
        if (VIPAnalytics.mInstance == null) {
            synchronized (VIPAnalytics.class) {
                if (VIPAnalytics.mInstance == null) {
                    VIPAnalytics vipAnalytics = new VIPAnalytics();
                    Timber.d("get the single VIPAnalytics instance.");
                    VIPAnalytics.mInstance = vipAnalytics;
                }
            }
        }

        return VIPAnalytics.mInstance;
    }

    /**
     * function used for tracking
     * @param category category id for tracking
     */
    public void sendGAEvent(Context context, String category) {
        sendGAEvent(context, category, "clicked");
    }

    public void sendGAEvent(Context context, String category, String action) {
        // The application context must be a LimeApp, or this cast throws.
        Tracker t = ((LimeApp)context.getApplicationContext()).getTracker();
        TrackHelper.track().event(category, action).name(getEnterpriseId(context)).with(t);
    }

    /**
     * Get the enterprise id of the default enterprise
     * of current user.
     *
     * @param context Context
     * @return enterpriseId String
     */
    private String getEnterpriseId(Context context) {
        UserInterface activeUser = HLClient.INSTANCE.getCurrentUser();
        // -1 is kept when the user is in no enterprise or has no default enterprise. The label
        // then reads "<prefix>_-1".
        long enterpriseId = -1;
        if (activeUser.inEnterprise() && activeUser.getDefaultEnterprise() != null) {
            // The id is narrowed to int before being stored in the long.
            enterpriseId = activeUser.getDefaultEnterprise().getId().intValue();
        }

        return context.getResources().getString(R.string.google_analytics_event_label_prefix) + "_" + enterpriseId;
    }
}
