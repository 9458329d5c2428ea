/*
 * Default strategy for incoming video calls. When the device profile asks for auto-accept, it
 * opens the incoming call screen at once; otherwise it builds an incoming-call notification with
 * the caller's name and avatar. The other callbacks only log through the adapter. When obtained
 * from CallHandlingServiceFactory, the returned notification, or null on auto-accept, passes back
 * through the wrapping EventFiringCallHandlingService.
 */
package com.renvevex.lime.services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.session.IncomingCallActivity;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.misc.NotificationUtil;

class DefaultCallHandlingService extends CallHandlingServiceAdapter {

    @Override
    public void handleSessionCreated(Context context, OnSessionCreatedBallyhooEvent event) {
        super.handleSessionCreated(context, event);
    }

    @Override
    @Nullable
    public Notification handleSessionVideoRequested(
            Context context,
            OnSessionVideoRequestedBallyhooEvent event
    ) {
        // super only logs, and its result is ignored because the adapter always returns null.
        super.handleSessionVideoRequested(context, event);
        if (DeviceProfileFactory.getInstance().getDeviceProfile().isAutoAcceptIncomingCalls()) {
            // directly start the call
            Intent intent = new Intent(context, IncomingCallActivity.class);
            // NEW_TASK is required because context need not be an Activity, and starting an
            // activity from a non-activity context needs this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tells IncomingCallActivity that the call is already accepted; no notification is
            // built on this path, hence the null return.
            intent.putExtra("acceptedCallFromNotification", true);
            context.startActivity(intent);
            return null;
        }

        // normal behaviour
        String callerAvatar = "";
        if (event.getGaldrVideoEntryInfo() != null) {
            callerAvatar = event.getGaldrVideoEntryInfo().getContactAvatarUrl();
        }

        String callStatus = context.getString(R.string.incoming_call);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(
                context.getApplicationContext()
        );

        // This fallback name is used when entry info or its display name is missing.
        String callerDisplayName = "Anonymous User";
        if (event.getGaldrVideoEntryInfo() != null && event.getGaldrVideoEntryInfo().getContactDisplayName() != null) {
            callerDisplayName = event.getGaldrVideoEntryInfo().getContactDisplayName();
        }
        // The notification manager is taken from the application context, and the notification
        // built here is returned to the caller.
        return NotificationUtil.fireIncomingCallNotification(
                context.getApplicationContext(),
                context,
                notificationManager,
                callerDisplayName,
                callStatus,
                callerAvatar,
                true
        );
    }

    /**
     * This and the remaining overrides only delegate to the adapter's logging.
     */
    @Override
    public void handleSessionVideoRequestAccepted(
            Context context,
            OnSessionVideoRequestAcceptedBallyhooEvent event
    ) {
        super.handleSessionVideoRequestAccepted(context, event);
    }

    @Override
    public void handleSessionVideoRequestDeclined(
            Context context,
            OnSessionVideoRequestDeclinedBallyhooEvent event
    ) {
        super.handleSessionVideoRequestDeclined(context, event);
    }

    @Override
    public void handleSessionVideoRequestCanceled(
            Context context,
            OnSessionVideoRequestCanceledBallyhooEvent event
    ) {
        super.handleSessionVideoRequestCanceled(context, event);
    }
}
