/*
 * Sets the application up as the client app. It marks the app type as client before the shared
 * startup runs, then installs client analytics and creates the notification channels. It also
 * supplies client branding, one more background job creator and the icons for push notifications.
 */
package com.talsatra.baseclient.application;

import com.evernote.android.job.JobManager;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.analytics.ClientAnalyticsTracker;
import com.talsatra.baseclient.job.core.FBClientJobCreator;
import com.talsatra.baseclient.utils.ClientBrandingManager;
import com.talsatra.baseclient.utils.fcm.NotificationsHelper;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.analytics.AnalyticsTracker;
import com.talsatra.common.utils.BrandingManager;

public abstract class TalsaTraBaseClientApplication extends BaseTalsaTraApplication {

    @Override
    public void onCreate() {
        // Assigned before super.onCreate(), so anything the shared startup reads from this field
        // already holds CLIENT.
        msAppType = AppType.CLIENT;

        super.onCreate();

        AnalyticsTracker.init(new ClientAnalyticsTracker());

        NotificationsHelper.createFBNotificationChannels();
    }

    @Override
    public BrandingManager getBrandingManager() {
        return ClientBrandingManager.getInstance();
    }

    @Override
    protected void addEvernoteJobCreator() {
        super.addEvernoteJobCreator();

        // Keeps every creator the base class registers and adds the client creator alongside them.
        JobManager.instance().addJobCreator(new FBClientJobCreator());
    }

    public int getPushNotificationIcon() {
        return R.drawable.ic_notification_b;
    }

    public int getPushNotificationLargeIcon() {
        return R.drawable.ic_launcher_client;
    }
}
