/*
 * Enumerates the app's notification channels, pairing each fixed channel id string with string
 * resource ids for the user-visible name and description. The NotificationChannelID annotation
 * lists the allowed id strings so lint can check String parameters annotated with it; its SOURCE
 * retention means it exists only at compile time.
 */
package com.talsatra.baseclient.utils.fcm;

import androidx.annotation.StringDef;

import com.talsatra.baseclient.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum FBNotificationChannel {
    VIDEO(NotificationChannelID.VIDEO_SESSION,
            R.string.channel_video_session_notification_name,
            R.string.channel_video_session_notification_description),
    INCOMING_CALL(NotificationChannelID.INCOMING_CALL_SESSION,
            R.string.channel_call_session_notification_name,
            R.string.channel_call_session_notification_description),
    /**
     * Reuses the name and description resources of INCOMING_CALL with a distinct id, so the two
     * show the same label yet are separate channels.
     */
    INCOMING_CALL_HIGH_IMPORTANCE(NotificationChannelID.INCOMING_CALL_SESSION_HIGH_IMPORTANCE,
            R.string.channel_call_session_notification_name,
            R.string.channel_call_session_notification_description),
    TICKET(NotificationChannelID.TICKET_NOTIFICATIONS,
            R.string.channel_ticket_notification_name,
            R.string.channel_ticket_notification_description),
    MESSAGE(NotificationChannelID.MESSAGE_NOTIFICATIONS,
            R.string.channel_message_notification_name,
            R.string.channel_message_notification_description),
    GENERAL(NotificationChannelID.GENERAL_NOTIFICATIONS,
            R.string.channel_general_notification_name,
            R.string.channel_general_notification_description);

    /**
     * Package-private, so code in this package may read them directly as well as through the
     * getters.
     */
    final String mChannelId;
    final int mChannelNameResId;
    final int mChannelDescriptionResId;

    FBNotificationChannel(String channelId, int channelNameResId, int channelDescriptionResId) {
        mChannelId = channelId;
        mChannelNameResId = channelNameResId;
        mChannelDescriptionResId = channelDescriptionResId;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public int getChannelNameResId() {
        return mChannelNameResId;
    }

    public int getChannelDescriptionResId() {
        return mChannelDescriptionResId;
    }

    /**
     * The StringDef list must match the constants below; adding a channel id means adding it both
     * to the interface and to this list.
     */
    @StringDef({
            NotificationChannelID.GENERAL_NOTIFICATIONS,
            NotificationChannelID.INCOMING_CALL_SESSION,
            NotificationChannelID.INCOMING_CALL_SESSION_HIGH_IMPORTANCE,
            NotificationChannelID.MESSAGE_NOTIFICATIONS,
            NotificationChannelID.TICKET_NOTIFICATIONS,
            NotificationChannelID.VIDEO_SESSION
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationChannelID {
        // Interface fields are implicitly public static final, so these compile-time constants can
        // appear in both the StringDef and the enum constructors.
        String GENERAL_NOTIFICATIONS = "generalNotifications",
                INCOMING_CALL_SESSION = "incomingCallSession",
                INCOMING_CALL_SESSION_HIGH_IMPORTANCE = "incomingCallSessionHighImportance",
                MESSAGE_NOTIFICATIONS = "messageNotifications",
                TICKET_NOTIFICATIONS = "ticketNotifications",
                VIDEO_SESSION = "videoSession";
    }
}
