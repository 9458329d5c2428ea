/*
 * Builds, posts and cancels the app's system notifications and registers its notification
 * channels. A push type string picks a channel (TICKET, VIDEO, MESSAGE or GENERAL) and also
 * selects keys in the loaded user data for tone and vibration. Those keys are applied to a
 * NotificationCompat builder after the title, text, icons, optional big text and actions. The
 * sendNotification overloads fill in defaults and end in one that builds and posts through the
 * NotificationManager under a tag, "general" unless one is given. On Android O and later the
 * channels must exist, via createFBNotificationChannels, before notifications on them appear, and
 * cancelling needs the same tag and ID pair used to post.
 */
package com.talsatra.baseclient.utils.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.talsatra.baseclient.application.TalsaTraBaseClientApplication;
import com.talsatra.baseclient.utils.Vibrator;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;

import javax.annotation.Nullable;

public class NotificationsHelper
{
    private static final String TAG = "NotificationsHelper";

    /**
     * ID of the incoming-call notification; cancelIncomingCallNotification cancels it and its
     * negation under the "general" tag.
     */
    public static final int INCOMING_CALL_NOTIFICATION_ID = 111;

    /**
     * Channels registered by createFBNotificationChannels, in this order; a channel missing from
     * this array is not created by this class.
     */
    private static final FBNotificationChannel[] FB_NOTIFICATION_CHANNELS = new FBNotificationChannel[] {
            FBNotificationChannel.VIDEO,
            FBNotificationChannel.INCOMING_CALL,
            FBNotificationChannel.INCOMING_CALL_HIGH_IMPORTANCE,
            FBNotificationChannel.TICKET,
            FBNotificationChannel.MESSAGE,
            FBNotificationChannel.GENERAL };

    private static final String INCOMING_RINGTONE_PATH = "/raw/incoming_call_ringtone";

    /**
     * A stored tone equal to this URI's string form means silent: setNotificationTone then sets no
     * sound on the builder.
     */
    public static final Uri NOTIFICATION_TONE_SILENT_URI = Uri.EMPTY;

    /**
     * Default tag for posting and cancelling; a notification is only cancelled by the same tag and
     * ID it was posted with.
     */
    private static final String GENERAL_NOTIFICATION_TAG = "general";

    /**
     * Posts with no supplied large icon, so the application's large icon from setIcon stays, no
     * big-text style and the "general" tag.
     */
    public static void sendNotification(String title, String text, PendingIntent intentForNotification, String notificationType, int
            notificationId)
    {
        sendNotification(title, text, intentForNotification, notificationType, notificationId, null);
    }

    public static void sendNotification(String title, String text, PendingIntent intentForNotification, String notificationType, int
            notificationId, Bitmap largeIcon)
    {
        sendNotification(title, text, intentForNotification, notificationType, notificationId, largeIcon, false);
    }

    /**
     * Posts under the "general" tag; the actions may be empty.
     */
    public static void sendNotification(String title, String text, PendingIntent intentForNotification, String notificationType, int
            notificationId, Bitmap largeIcon, boolean hasBigText, NotificationCompat.Action... actions)
    {
        sendNotification(title, text, intentForNotification, notificationType, notificationId, largeIcon, hasBigText, GENERAL_NOTIFICATION_TAG,
                actions);
    }

    /**
     * The tag and notificationId together identify the notification, so posting again with the
     * same pair replaces the one already shown.
     */
    public static void sendNotification(String title, String text, PendingIntent intentForNotification, String notificationType, int
            notificationId, Bitmap largeIcon, boolean hasBigText, String tag, NotificationCompat.Action... actions)
    {
        // Building and posting are handed to AndroidUtils.runOnUiThread as a single lambda that
        // captures all parameters.
        AndroidUtils.runOnUiThread(() -> {
            NotificationCompat.Builder notificationBuilder = createNotificationBuilder(title, text, BaseTalsaTraApplication.getContext(),
                    intentForNotification, notificationType, largeIcon, hasBigText, actions);

            Notification notification = notificationBuilder.build();

            notifyNotificationSafely(tag, notificationId, notification);

        });
    }

    private static void notifyNotificationSafely(String tag, int notificationId, Notification notification)
    {
        // Shows the notification, logging instead of throwing on failure
        try
        {
            Log.d(TAG, "notifyNotificationSafely: id=" + notificationId + ", tag=" + tag);
            getNotificationManager().notify(tag, notificationId, notification);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed showing notification!", ex);
        }
    }

    /**
     * Returns the configured builder without posting it, so callers can add to it before build().
     * Example: type "MESSAGE" puts it on the MESSAGE channel and reads NOTIFICATION_MESSAGE_TONE
     * and NOTIFICATION_MESSAGE_VIBRATE from the user's data.
     */
    public static NotificationCompat.Builder createNotificationBuilder(
            String title,
            String text,
            Context context,
            PendingIntent intentForNotification,
            String notificationType,
            Bitmap largeIcon,
            boolean hasBigText,
            NotificationCompat.Action... actions)
    {
        // Priority HIGH and DEFAULT_LIGHTS matter before Android O; from O on the channel's
        // importance governs, and setNotificationTone may later replace these defaults with
        // DEFAULT_VIBRATE.
        NotificationCompat.Builder notificationBuilder =
                setIcon(new NotificationCompat.Builder(context, getFBNotificationChannel(notificationType)), context)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(text)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true)
                        .setContentIntent(intentForNotification);

        // A supplied bitmap replaces the large icon that setIcon just decoded from the
        // application's resources.
        if (largeIcon != null)
        {
            notificationBuilder.setLargeIcon(largeIcon);
        }
        // Big-text style shows the full text when expanded instead of one truncated line.
        if (hasBigText)
        {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        // A null varargs array is skipped; actions are added in the order given.
        if (actions != null)
        {
            for (NotificationCompat.Action action : actions)
            {
                notificationBuilder.addAction(action);
            }

        }
        // Runs last so the tone step can still override the channel ID, sound and defaults set
        // above.
        setSoundAndVibrationForNotification(notificationBuilder, notificationType);
        return notificationBuilder;
    }

    /**
     * Maps a push type to a channel ID: TICKET, VIDEO and MESSAGE get their own channels, while
     * null, "GENERAL" and any other string fall back to GENERAL. Example: "INCOMING_CALL" maps to
     * the GENERAL channel.
     */
    private static String getFBNotificationChannel(String notificationType)
    {
        String channelId = FBNotificationChannel.GENERAL.getChannelId();

        if (notificationType == null)
        {
            return channelId;
        }

        switch (notificationType)
        {
            case "TICKET":
                channelId = FBNotificationChannel.TICKET.getChannelId();
                break;
            case "VIDEO":
                channelId = FBNotificationChannel.VIDEO.getChannelId();
                break;
            case "MESSAGE":
                channelId = FBNotificationChannel.MESSAGE.getChannelId();
                break;
            default:
                break;
        }

        return channelId;
    }

    /**
     * Requires the application instance to be a TalsaTraBaseClientApplication, or the cast throws
     * ClassCastException.
     */
    public static NotificationCompat.Builder setIcon(NotificationCompat.Builder notificationBuilder, Context context)
    {
        // Both icon resources come from the application object, and the large bitmap is decoded
        // again on every call.
        return notificationBuilder
                .setSmallIcon(((TalsaTraBaseClientApplication) BaseTalsaTraApplication.getInstance()).getPushNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        ((TalsaTraBaseClientApplication) BaseTalsaTraApplication.getInstance()).getPushNotificationLargeIcon()));
    }

    /**
     * When the type is null or no user data is loaded, nothing is set, so sound and vibration stay
     * as createNotificationBuilder left them.
     */
    private static void setSoundAndVibrationForNotification(NotificationCompat.Builder notificationBuilder, String notificationType)
    {
        if (notificationType == null)
        {
            return;
        }

        GetUserDataResponse userData = FBStateManager.getInstance().getUserData();
        if (userData == null)
        {
            Log.e(TAG, "setSoundAndVibrationForNotification: userData is null");
            return;
        }

        String tone = null;
        String vibrate = null;

        // VIDEO falls through to default and, like unknown types, leaves tone and vibrate null;
        // the "GENERAL" case sits after default, but a switch still matches it by value.
        switch (notificationType)
        {
            case "TICKET":
                Log.d(TAG, "setSoundAndVibrationForNotification() TICKET");
                tone = userData.getExtraByKey("NOTIFICATION_TICKET_TONE");
                vibrate = userData.getExtraByKey("NOTIFICATION_TICKET_VIBRATE");
                break;
            case "MESSAGE":
                Log.d(TAG, "setSoundAndVibrationForNotification() MESSAGE");
                tone = userData.getExtraByKey("NOTIFICATION_MESSAGE_TONE");
                vibrate = userData.getExtraByKey("NOTIFICATION_MESSAGE_VIBRATE");
                break;
            case "VIDEO":
                Log.d(TAG, "setSoundAndVibrationForNotification() VIDEO");
            default:
                break;
            case "GENERAL":
                Log.d(TAG, "setSoundAndVibrationForNotification() GENERAL");
                tone = userData.getExtraByKey("NOTIFICATION_GENERAL_TONE");
                vibrate = userData.getExtraByKey("NOTIFICATION_GENERAL_VIBRATE");
                break;
        }

        // A null vibrate clears any pattern; a null tone means the device's default notification
        // sound, except on the VIDEO channel, which gets no sound here.
        setVibrationPattern(notificationBuilder, vibrate);
        // The third argument is the channel ID, not the push type, so setNotificationTone compares
        // channel IDs.
        setNotificationTone(notificationBuilder, tone, getFBNotificationChannel(notificationType));
    }

    /**
     * Chooses the sound: none for the VIDEO channel, the device default when no tone is stored,
     * none for the silent marker, else the stored URI, swapped for the default notification URI
     * when RingtoneManager cannot load it.
     */
    private static void setNotificationTone(NotificationCompat.Builder notificationBuilder, String notificationToneUriAsString,
            String notificationType)
    {
        if (notificationType.equals(getFBNotificationChannel("VIDEO")))
        {
            return;
        }

        // Starting value, used directly when no tone is stored and kept if parsing fails below; it
        // may be null.
        Uri notificationToneUri = getNotificationActualDefaultRingtoneUri();

        if (notificationToneUriAsString == null)
        {
            notificationBuilder.setSound(notificationToneUri);
        }
        else if (!JavaUtils.equals(notificationToneUriAsString, NOTIFICATION_TONE_SILENT_URI.toString()))
        {
            // If parsing throws, the device default from above stays in use.
            try
            {
                notificationToneUri = Uri.parse(notificationToneUriAsString);
            }
            catch (Exception e)
            {
                Log.e(TAG, "setNotificationTone(), failed parsing uri, ex = " + e.getMessage(), e);
            }

            // A URI that RingtoneManager cannot turn into a Ringtone is replaced with the default
            // notification sound URI.
            if (RingtoneManager.getRingtone(BaseTalsaTraApplication.getContext(), notificationToneUri) == null)
            {
                Log.d(TAG, "notificationToneUri {" + notificationToneUriAsString + "} is not available in this device, setting default");

                notificationToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            if (notificationToneUri != null)
            {
                // On O and later the builder is also pinned to the given channel ID, and its
                // defaults become DEFAULT_VIBRATE only, dropping the DEFAULT_LIGHTS set in
                // createNotificationBuilder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    notificationBuilder.setSound(notificationToneUri);
                    notificationBuilder.setChannelId(notificationType);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
                else
                {
                    notificationBuilder.setSound(notificationToneUri);
                }
            }
        }
    }

    /**
     * Returns null when the lookup throws; the error log records whether the app may write system
     * settings.
     */
    @Nullable
    private static Uri getNotificationActualDefaultRingtoneUri()
    {
        Uri notificationToneUri = null;

        try
        {
            notificationToneUri = RingtoneManager
                    .getActualDefaultRingtoneUri(BaseTalsaTraApplication.getContext(), RingtoneManager.TYPE_NOTIFICATION);
        }
        catch (Exception e)
        {
            Log.e(TAG, "getActualDefaultRingtoneUri crashed while permission to write=" +
                    Settings.System.canWrite(BaseTalsaTraApplication.getContext()), e);
        }

        return notificationToneUri;
    }

    /**
     * Example: "Long" and "Short" set the two-shot patterns from Vibrator; "None" and unrecognised
     * strings leave the builder's vibration as it was, while null explicitly sets no pattern.
     */
    private static void setVibrationPattern(NotificationCompat.Builder notificationBuilder, String vibrationPattern)
    {
        if (vibrationPattern == null)
        {
            notificationBuilder.setVibrate(null);

        }
        else
        {
            switch (vibrationPattern)
            {
                case "Long":
                    Log.d(TAG, "setVibrationPattern: long");
                    notificationBuilder.setVibrate(Vibrator.TWO_SHOT_LONG_VIBRATION_PATTERN);
                    break;
                case "Short":
                    Log.d(TAG, "setVibrationPattern: short");
                    notificationBuilder.setVibrate(Vibrator.TWO_SHOT_SHORT_VIBRATION_PATTERN);
                    break;
                case "None":
                    Log.d(TAG, "setVibrationPattern: none");
                    break;
                default:
                    break;
            }
        }
    }

    public static void cancelIncomingCallNotification()
    {
        cancelNotification(INCOMING_CALL_NOTIFICATION_ID);
    }

    /**
     * Uses the "general" tag, matching notifications posted through the overloads that take no
     * tag.
     */
    public static void cancelNotification(int notificationId)
    {
        cancelNotification(notificationId, GENERAL_NOTIFICATION_TAG);
    }

    /**
     * Example: id 111 cancels both 111 and -111 under the tag; cancelling an ID that is not shown
     * has no effect.
     */
    public static void cancelNotification(int notificationId, String tag)
    {
        Log.d(TAG, "cancelNotification() for id=" + notificationId);
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.cancel(tag, notificationId);

        // Also cancel the notification posted under the negated ID
        notificationId *= -1;
        notificationManager.cancel(tag, notificationId);
    }

    /**
     * Removes every notification this app posted, whatever its tag or ID.
     */
    public static void cancelAllNotifications()
    {
        getNotificationManager().cancelAll();
    }

    private static NotificationManager getNotificationManager()
    {
        return (NotificationManager) BaseTalsaTraApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Does nothing before Android O, which has no channels; from O on it creates each channel in
     * FB_NOTIFICATION_CHANNELS.
     */
    public static void createFBNotificationChannels()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            for (FBNotificationChannel fbNotificationChannel : FB_NOTIFICATION_CHANNELS)
            {
                createFBNotificationChannel(fbNotificationChannel);
            }
        }
    }

    private static Uri getNotificationToneUriForIncomingCall()
    {
        // Uri pointing to the raw ringtone resource
        String notificationToneUriAsString = "android.resource://"
                + BaseTalsaTraApplication.getContext().getApplicationContext().getPackageName()
                + INCOMING_RINGTONE_PATH;
        return Uri.parse(Uri.parse(notificationToneUriAsString).toString());
    }

    /**
     * Builds one channel with public lock-screen visibility and default importance; both
     * incoming-call channels get the raw ringtone with alarm usage, the high-importance one gets
     * IMPORTANCE_HIGH, and VIDEO gets no sound. When a channel with that ID already exists, the
     * system keeps the user's importance and sound, so changes here do not reach devices where it
     * was created before.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createFBNotificationChannel(FBNotificationChannel fbNotificationChannel)
    {
        String name = ResourcesManager.getString(fbNotificationChannel.getChannelNameResId());
        String description = ResourcesManager.getString(fbNotificationChannel.getChannelDescriptionResId());
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(fbNotificationChannel.getChannelId(), name, importance);
        notificationChannel.setDescription(description);
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        switch (fbNotificationChannel)
        {
            case INCOMING_CALL:
            case INCOMING_CALL_HIGH_IMPORTANCE:
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                // The high importance channel gets IMPORTANCE_HIGH
                if (fbNotificationChannel.equals(FBNotificationChannel.INCOMING_CALL_HIGH_IMPORTANCE))
                {
                    notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                }

                notificationChannel.setSound(getNotificationToneUriForIncomingCall(), audioAttributes);
                break;

            case VIDEO:
                notificationChannel.setSound(null, null);
                break;
            default:
                break;
        }

        // If getSystemService returns null, the channel is simply not created.
        NotificationManager notificationManager = BaseTalsaTraApplication.getContext().getSystemService(NotificationManager.class);
        if (notificationManager != null)
        {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
