/*
 * Builds the ongoing notification shown during an active call. On Android O and later it first
 * registers the SDK channel. It then builds a silent notification with a running chronometer.
 * Tapping it reopens InCallActivity, and its action button sends a hangup intent to the service
 * class that HLClient returns.
 */
package com.renvevex.lime.hlsdk.misc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;

public class NotificationUtil {

    public static Notification buildInCallNotification(Context context, String recipientName) {

        // Channels exist only from API 26, and creating one again with the same id just updates
        // its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // initialise the notification channel
            createNotificationChannel(context,
                    context.getString(R.string.notification_channel_sdk_name_2),
                    context.getString(R.string.notification_channel_sdk_2_description),
                    context.getString(R.string.notification_channel_sdk_2_id),
                    NotificationManager.IMPORTANCE_DEFAULT);
        }
        // the intent to launch in response to receiving the notification
        Intent notificationIntent = new Intent(context, InCallActivity.class);
        // ensures that we get the current InCallActivity, rather than a new one
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // creates a pending intent
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        // get a pending hangup intent
        Intent hangupIntent = new Intent(context, HLClient.INSTANCE.getInCallService());
        // The action is what sets this intent apart; the target service class is read from
        // HLClient each time a notification is built.
        hangupIntent.setAction("com.renvevex.lime.HANGUP");
        // Request code 0 can be shared with the content intent because activity and service
        // PendingIntents are kept apart by the platform.
        PendingIntent hangupPendingIntent = PendingIntent.getService(context, 0, hangupIntent, PendingIntent.FLAG_IMMUTABLE);

        // create the notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_sdk_2_id))
                .setContentTitle(context.getString(R.string.ACTIVE_CALL_NOTIFICATION_TITLE,
                        recipientName))
                .setContentText(context.getString(R.string.ACTIVE_CALL_NOTIFICATION_MESSAGE))
                .setSmallIcon(R.drawable.ic_notification_24px)
                .setOngoing(true)
                .setSilent(true)
                .setUsesChronometer(true);

        // The end-call button fires the hangup service intent directly, without opening any
        // activity.
        builder.addAction(R.drawable.ic_call_end_white_48dp, context.getString(R.string.ACTIVE_CALL_NOTIFICATION_EXIT_CALL), hangupPendingIntent);

        // create the return to call notification
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /**
     * Builds the channel and sets its description, then registers it if the notification service
     * is available. It gives the channel the bundled incoming_call sound only when its id equals
     * the notification_channel_3_id string.
     */
    private static void createNotificationChannel(Context context, CharSequence channelTitle, String description, String channelId, int importance) {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, importance);

        // Set the description
        notificationChannel.setDescription(description);

        // the incoming call channel plays the bundled ringtone
        if (TextUtils.equals(notificationChannel.getId(), context.getString(R.string.notification_channel_3_id))) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/incoming_call"),
                    audioAttributes);
        }

        // get the app notification service
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Register the channel
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
