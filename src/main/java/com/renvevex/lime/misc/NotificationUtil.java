/*
 * Builds and manages the app's Android notifications: channel setup, the incoming-call alert, chat
 * and workbox messages, contact requests, protocol errors and grouped missed calls. Most builder
 * methods return a Notification without posting it, so the caller picks the id and calls notify;
 * only the missed-call path posts its own notifications. Each builder targets one of the four
 * channels whose ids come from string resources, so on Android 8.0 and later
 * setupNotificationChannels has to run before anything is posted. The missed-call ids live in two
 * static fields shared by displayMissedCallNotification and clearMissedCallNotifications. Avatars
 * are fetched through a Picasso-backed AsyncTask, waiting at most two seconds per fetch.
 */
package com.renvevex.lime.misc;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.squareup.picasso.Picasso;
import com.renvevex.lime.Constants;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.controllers.ContactRequestActivity;
import com.renvevex.lime.controllers.MessagingActivity;
import com.renvevex.lime.controllers.session.IncomingCallActivity;
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.services.NotificationDismissReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Every member is static; the only mutable state is the pair of missed-call fields.
 */
public class NotificationUtil {
	//Pending Intent RequestCodes
	private final static int INCOMING_CALL_PI_REQUEST_CODE_NOTIFICATION_BODY = 1337;
	/**
	 * Distinct request codes keep the body and accept PendingIntents apart: both target
	 * IncomingCallActivity, and extras are ignored when the system matches PendingIntents.
	 */
	private final static int INCOMING_CALL_PI_REQUEST_CODE_ACTION_ACCEPT = 1338;
	private final static int INCOMING_CALL_PI_REQUEST_CODE_ACTION_DECLINE = 1339;
	/**
	 * Derived from the body code: 1337 - 2 = 1335, and the next line gives 1336, so the five codes
	 * fill 1335 to 1339 without overlap.
	 */
	private final static int MISSING_PERMS_REQUEST_CODE = INCOMING_CALL_PI_REQUEST_CODE_NOTIFICATION_BODY - 2;
	private final static int CONTACT_REQUEST_CODE_MOVE = INCOMING_CALL_PI_REQUEST_CODE_NOTIFICATION_BODY - 1;

	//Missed Call Notification
	private final static int MISSED_CALL_NOTIFICATION_DEFAULT_BASE_ID = 10000;
	/**
	 * Both missed-call builders use this key, so the summary posted under the base id gathers the
	 * individual missed-call notifications.
	 */
	private final static String MISSED_CALL_NOTIFICATION_GROUP_KEY = "net.torvator.aristocrat.MISSED_CALL_GROUP";

	/**
	 * Chat, workbox message and workbox-created notifications all share this group.
	 */
	private final static String MESSAGE_NOTIFICATION_GROUP_KEY = "net.torvator.aristocrat.INCOMING_CHAT_GROUP";
	
	/**
	 * Vibration timings in milliseconds, alternating off and on and starting with a delay; used
	 * only for the incoming-call channel.
	 */
	private final static long[] SOS_PATTERN = new long[]{0, 200, 200, 200, 200, 200, 400, 600, 200, 600, 200, 600, 400, 200, 200, 200, 200, 200, 800};

	/**
	 * Ids of missed-call notifications posted since the last clear; a size above one triggers the
	 * group summary.
	 */
	private static List<Integer> missedCallNotificationIds = new ArrayList<>();
	/**
	 * Starts at the base id and is advanced with incrementAndGet, so individual ids are 10001,
	 * 10002 and so on and stay distinct from the summary id 10000.
	 */
	private static AtomicInteger missedCallNotificationId = new AtomicInteger(MISSED_CALL_NOTIFICATION_DEFAULT_BASE_ID);

	/***
	 * This Setups 4 Notification Channels
	 *
	 * 1. The channel for Contact Requests (default importance)
	 *
	 * 2. The channel for all the normal notifications, such as workboxes (high importance)
	 *
	 * 3. The channel for incoming video calls (high importance)
	 *
	 * 4. The channel for MISSED video calls (low importance)
	 */
	public static void setupNotificationChannels(final  Context context) {
		// Channels exist only from Android 8.0; on older releases nothing is created, and
		// per-notification settings such as the sound and priority in
		// buildIncomingCallNotification apply instead.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(context.getString(R.string.notification_channel_name_1), context.getString(R.string.notification_channel_1_description), context.getString(R.string.notification_channel_1_id), NotificationManager.IMPORTANCE_DEFAULT);
			createNotificationChannel(context.getString(R.string.notification_channel_name_2), context.getString(R.string.notification_channel_2_description), context.getString(R.string.notification_channel_2_id), NotificationManager.IMPORTANCE_HIGH);
			createNotificationChannel(context.getString(R.string.notification_channel_name_3), context.getString(R.string.notification_channel_3_description), context.getString(R.string.notification_channel_3_id), NotificationManager.IMPORTANCE_HIGH);
			createNotificationChannel(context.getString(R.string.notification_channel_name_4), context.getString(R.string.notification_channel_4_description), context.getString(R.string.notification_channel_4_id), NotificationManager.IMPORTANCE_LOW);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void createNotificationChannel(CharSequence name, String description, String channelID, int importance) {
		// Once the system has registered a channel id, recreating it only updates name and
		// description, so sound or vibration changes here do not reach an existing channel.
		NotificationChannel channel = new NotificationChannel(channelID, name, importance);
		channel.setDescription(description);
		channel.enableVibration(true);
		// Only the incoming-call channel gets the custom ringtone and vibration pattern; it is
		// matched by comparing against the id string read through the application context.
		if (TextUtils.equals(channel.getId(), LimeApp.getContext().getString(R.string.notification_channel_3_id))) {
			// Marks the channel sound as a ringtone rather than a plain notification sound.
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			// Points at the raw resource incoming_call inside this app's own package.
			channel.setSound(Uri.parse("android.resource://" + LimeApp.getContext().getPackageName() + "/raw/" + "incoming_call"), audioAttributes);
			channel.setVibrationPattern(SOS_PATTERN);
		}

		// Register the channel with the system
		NotificationManager notificationManager = (NotificationManager) LimeApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// If the service is unavailable, the channel is silently not registered.
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Builds the incoming-call notification and, when it might not be seen, also raises the call
	 * screen directly; the caller must still post the returned notification. context supplies
	 * resources and the notification service, while activityContext reads the keyguard state and
	 * starts the activity. Example: on a locked device IncomingCallActivity starts at once and the
	 * notification is still returned.
	 */
	public static Notification fireIncomingCallNotification(Context context, Context activityContext, NotificationManagerCompat notificationManagerCompat, String senderName, String callText, String avatarUrl, boolean isKioskSession) {
		Notification notification = buildIncomingCallNotification(context, senderName, callText, avatarUrl, isKioskSession);
		Intent incomingCallActivity = null;

		KeyguardManager keyguardManager = (KeyguardManager) activityContext.getSystemService(Context.KEYGUARD_SERVICE);
		// A locked screen or disabled notifications means a heads-up would not be seen, so the
		// activity is launched too; with a null KeyguardManager only the notifications check
		// decides.
		if ((keyguardManager != null && keyguardManager.isKeyguardLocked()) || !notificationManagerCompat.areNotificationsEnabled()) {
			//keyguard is locked or notifications are off, raise fullscreen call
			incomingCallActivity = new Intent(activityContext, IncomingCallActivity.class);
		}

		if (incomingCallActivity != null) {
			// NEW_TASK is required when starting an activity from a non-activity context, which
			// activityContext may be; without it the start throws.
			incomingCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityContext.startActivity(incomingCallActivity);
		}

		// From Android 14 the full-screen intent permission can be withheld;
		// buildIncomingCallNotification then leaves out the full-screen intent, so the app is
		// woken here instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			//canUseFullScreenIntent will return true if user allows this app to show FullScreenIntent notifications, if this value is false,
			//then we will be waking the app ourselves
			if (notificationManager == null || !notificationManager.canUseFullScreenIntent()) {
				PowerManagerUtil.INSTANCE.wakeApp(context);
			}
		}

		return notification;
	}

	/**
	 * Assembles the ongoing, insistent call notification with a body intent plus decline and join
	 * actions; it blocks the calling thread for up to two seconds while the avatar loads.
	 */
	private static Notification buildIncomingCallNotification(Context context, String senderName, String callText, String avatarUrl, boolean isKioskSession) {
		HLClient.INSTANCE.sendUserLogEvent(LogLevel.DEBUG, "buildIncomingCallNotification");
		Intent contentIntent = new Intent(context, IncomingCallActivity.class);
		PendingIntent contentPendingIntent;
		// Outside a kiosk session the call screen opens on its own; in a kiosk session
		// AppMainScreen is placed beneath it via addAppMainScreenToPendingIntent.
		// FLAG_CANCEL_CURRENT discards any earlier body PendingIntent with this code, so one left
		// from a previous call stops working.
		if (!isKioskSession) {
			contentPendingIntent = PendingIntent.getActivity(context, INCOMING_CALL_PI_REQUEST_CODE_NOTIFICATION_BODY, contentIntent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			contentPendingIntent = addAppMainScreenToPendingIntent(context, contentIntent, INCOMING_CALL_PI_REQUEST_CODE_NOTIFICATION_BODY,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		Intent acceptIntent = new Intent(context, IncomingCallActivity.class);
		// This extra is the only difference from the body intent.
		acceptIntent.putExtra("acceptedCallFromNotification", true);
		PendingIntent acceptPendingIntent;
		if (!isKioskSession) {
			// The join action is one-shot, so its PendingIntent can be sent only once.
			acceptPendingIntent = PendingIntent.getActivity(context, INCOMING_CALL_PI_REQUEST_CODE_ACTION_ACCEPT, acceptIntent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			acceptPendingIntent = addAppMainScreenToPendingIntent(context, acceptIntent, INCOMING_CALL_PI_REQUEST_CODE_ACTION_ACCEPT,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		}

		// Decline goes to a broadcast receiver rather than an activity, carrying the incoming-call
		// notification id as the notificationId extra.
		Intent decline = new Intent(context, NotificationDismissReceiver.class);
		decline.putExtra("notificationId", Constants.INCOMING_CALL_NOTIFICATION_ID);
		PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context, INCOMING_CALL_PI_REQUEST_CODE_ACTION_DECLINE, decline,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_3_id));
		// Below Android 8.0 there are no channels, so the ringtone and top priority are set on the
		// notification itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			//able to set this manually but if its 8.0+ this is set in the channel
			builder.setSound(Uri.parse("android.resource://" + LimeApp.getContext().getPackageName() + "/raw/" + "incoming_call"));
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
		}

		builder.setContentTitle(senderName);
		builder.setContentText(callText);
		// BigTextStyle lets long call text expand beyond one line.
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(callText));

		// small icon in the status bar
		builder.setSmallIcon(R.drawable.ic_notification_24px);

		// large icon in the notification UI
		Bitmap largeIconBitmap = null;
		// The avatar URL is fetched on the AsyncTask's background thread while this thread waits
		// up to 2000 ms; a timeout, interruption or load failure leaves the bitmap null.
		try {
			//noinspection ConstantConditions
			largeIconBitmap = new GetBitmapFromURL().execute(avatarUrl).get(2000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
		}
		// Fallback: the default avatar drawable is rasterised at its intrinsic size onto an
		// ARGB_8888 bitmap; if that drawable cannot be loaded either, null is passed to
		// setLargeIcon.
		if (largeIconBitmap == null) {
			Drawable drawable = ContextCompat.getDrawable(context, R.drawable.hltheme_ic_user_avatar);
			if (null != drawable) {
				largeIconBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(largeIconBitmap);
				// Bounds must match the canvas, because a drawable's default bounds are empty and
				// it would otherwise draw nothing.
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		}
		builder.setLargeIcon(largeIconBitmap);
		builder.setColor(Util.getAttributeColor(context, R.attr.colorPrimary));

		// Ongoing and not auto-cancelling, so the user cannot swipe it away and tapping it does
		// not remove it; it stays until cancelled, for example by cancelIncomingCallNotification,
		// or until the 60 000 ms timeout.
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		builder.setTimeoutAfter(60 * 1000); //Dismiss after 1 minute
		builder.setCategory(NotificationCompat.CATEGORY_CALL);
		// On Android 14 and later the full-screen intent is attached only when the user has
		// granted it; earlier releases always get it. The same body PendingIntent serves as both
		// the full-screen and the content intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			//the canUseFullScreenIntent method will return true if the user grants this app the FULL SCREEN INTENT notification permission
			if (notificationManager != null && notificationManager.canUseFullScreenIntent()) {
				builder.setFullScreenIntent(contentPendingIntent, true);
			}
		} else {
			builder.setFullScreenIntent(contentPendingIntent, true);
		}

		// Actions appear in the order added: decline first, then join.
		builder.addAction(R.drawable.ic_close_white_24dp, context.getString(R.string.decline), declinePendingIntent);
		builder.addAction(R.drawable.ic_phone, context.getString(R.string.join), acceptPendingIntent);

		builder.setContentIntent(contentPendingIntent);

		// Set for every API level; on Android 8.0 and later the channel importance takes
		// precedence over this priority.
		builder.setPriority(NotificationCompat.PRIORITY_MAX);

		Notification notification = builder.build();
		// FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
		// notification shade is opened.
		notification.flags |= Notification.FLAG_INSISTENT;

		return notification;
	}

	/**
	 * Cancels by the fixed id with no tag, so it removes the call notification only if the caller
	 * posted it under Constants.INCOMING_CALL_NOTIFICATION_ID.
	 */
	public static void cancelIncomingCallNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(Constants.INCOMING_CALL_NOTIFICATION_ID);
	}

	/**
	 * Builds a single-message MessagingStyle chat notification. messageId must be non-null because
	 * its hash code becomes the request code, giving each message its own PendingIntent;
	 * FLAG_UPDATE_CURRENT refreshes the session extras when the same message is rebuilt. timestamp
	 * is unboxed for the Message, so it must be non-null too.
	 */
	public static Notification buildReceivedChatMessageNotification(Context context, String senderName, String messageText, String senderName_mobile, String sessionId, String messageId, Long timestamp){
		Intent contentIntent = new Intent(context, MessagingActivity.class);
		contentIntent.putExtra("SESSION_ID", sessionId);
		contentIntent.putExtra("SESSION_MESSAGE_ID", messageId);
		// The back stack puts AppMainScreen under MessagingActivity, so leaving the chat returns
		// to the main screen.
		PendingIntent contentPendingIntent = addAppMainScreenToPendingIntent(context, contentIntent, messageId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap largeIconBitmap = null;
		// The value passed as senderName_mobile is loaded as the avatar image, with the same
		// two-second wait as the call notification; on any failure the person simply has no icon.
		try {
			//noinspection ConstantConditions
			largeIconBitmap = new GetBitmapFromURL().execute(senderName_mobile).get(2000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
		}

		//Build Person For Latest Message
		Person.Builder personBuilder = new Person.Builder();
		// The same Person is built twice from this builder, once as the style's user and once as
		// the message sender.
		personBuilder.setName(senderName);
		if(null != largeIconBitmap)
			personBuilder.setIcon(IconCompat.createWithAdaptiveBitmap(largeIconBitmap));

		NotificationCompat.MessagingStyle.Message notificationMessage = new NotificationCompat.MessagingStyle.Message(messageText, timestamp, personBuilder.build());

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_2_id));

		// small icon in the status bar
		builder.setSmallIcon(R.drawable.ic_notification_24px);

		// The style is created fresh with one message, so rebuilding the notification does not
		// accumulate earlier messages.
		builder.setStyle(new NotificationCompat.MessagingStyle(personBuilder.build())
				.addMessage(notificationMessage));

		builder.setColor(Util.getAttributeColor(context, R.attr.colorPrimary));

		builder.setContentIntent(contentPendingIntent);

		builder.setGroup(MESSAGE_NOTIFICATION_GROUP_KEY);

		builder.setPriority(NotificationCompat.PRIORITY_HIGH);

		Notification notification = builder.build();
		// Setting FLAG_AUTO_CANCEL on the built notification has the same effect as
		// setAutoCancel(true): tapping removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	/**
	 * Plain workbox message: the text is wrapped by the notification_workbox_message string.
	 */
	public static Notification buildReceivedWorkboxMessageNotification(Context context, String messageText, String senderName_mobile, int workboxId, String senderSubText, int contactId) {
		return buildReceivedWorkboxGeneralNotification(context, messageText, senderName_mobile, workboxId, senderSubText, R.string.notification_workbox_message, contactId);
	}

	/**
	 * Maps the procedure state name to a string resource and delegates. state must match a
	 * ProcedureState constant name exactly, otherwise valueOf throws IllegalArgumentException, and
	 * a null state throws NullPointerException. Example: "PAUSED" picks
	 * notification_workbox_procedure_state_paused.
	 */
	public static Notification buildReceivedWorkboxProcedureStateNotification(Context context, String messageText, String senderName_mobile, int workboxId, String senderSubText, String state, int contactId) {
		int resId;
		switch (ProcedureState.valueOf(state)) {
			case ENDED:
				resId = R.string.notification_workbox_procedure_state_ended;
				break;
			case PAUSED:
				resId = R.string.notification_workbox_procedure_state_paused;
				break;
			case CANCELED:
				resId = R.string.notification_workbox_procedure_state_canceled;
				break;
			case STARTED:
				resId = R.string.notification_workbox_procedure_state_started;
				break;
			case NEW:
				resId = R.string.notification_workbox_procedure_state_new;
				break;
			case DELETED:
				resId = R.string.notification_workbox_procedure_state_deleted;
				break;
			case RESUMED:
				resId = R.string.notification_workbox_procedure_state_resumed;
				break;
			// Reached only by a constant that has no case here, which then throws
			// IncompatibleClassChangeError.
			default:
				throw new IncompatibleClassChangeError();
		}
		return buildReceivedWorkboxGeneralNotification(context, messageText, senderName_mobile, workboxId, senderSubText, resId, contactId);
	}

	/**
	 * Shared body for both workbox builders; stringResId must name a format string that takes the
	 * message text as its argument.
	 */
	private static Notification buildReceivedWorkboxGeneralNotification(Context context, String messageText, String senderName_mobile, int workboxId, String senderSubText, int stringResId, int contactId) {
		Intent contentIntent = WorkboxAndKnowledgeLinkActivity.Companion.createIntent(context, workboxId, contactId);
		// The workbox id doubles as the request code, so notifications for one workbox share a
		// PendingIntent whose extras FLAG_UPDATE_CURRENT replaces with the latest ones.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context, workboxId, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap largeIconBitmap = null;
		try {
			//noinspection ConstantConditions
			largeIconBitmap = new GetBitmapFromURL().execute(senderName_mobile).get(2000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
		}

		//Build Person For Latest Message
		Person.Builder personBuilder = new Person.Builder();
		// A null or empty sub-text falls back to the workbox id as the name; for example,
		// workboxId 42 with "" gives the name "42".
		if (senderSubText != null && !senderSubText.isEmpty())
			personBuilder.setName(senderSubText);
		else
			personBuilder.setName(String.valueOf(workboxId));

		if(null != largeIconBitmap)
			personBuilder.setIcon(IconCompat.createWithAdaptiveBitmap(largeIconBitmap));

		// The message text is substituted into the chosen resource string, so the wording for the
		// state and the text appear together.
		String messageTextFinal = context.getResources().getString(stringResId, messageText);

		// The timestamp is the build time, not a time carried by the message.
		NotificationCompat.MessagingStyle.Message notificationMessage = new NotificationCompat.MessagingStyle.Message(messageTextFinal, new Date().getTime(), personBuilder.build());

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_2_id));

		// small icon in the status bar
		builder.setSmallIcon(R.drawable.ic_notification_24px);

		builder.setStyle(new NotificationCompat.MessagingStyle(personBuilder.build())
				.addMessage(notificationMessage));

		builder.setColor(Util.getAttributeColor(context, R.attr.colorPrimary));
		builder.setContentIntent(contentPendingIntent);
		builder.setGroup(MESSAGE_NOTIFICATION_GROUP_KEY);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);

		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	/**
	 * Announces a created workbox; tapping opens it through the same intent and request code as
	 * the workbox message notifications for that workbox.
	 */
	public static Notification buildWorkboxCreatedNotification(Context context, int workboxId, String workboxTitle, int contactId) {
		Intent contentIntent = WorkboxAndKnowledgeLinkActivity.Companion.createIntent(context, workboxId, contactId);
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context, workboxId, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_2_id));

		builder.setColor(Util.getAttributeColor(context, R.attr.colorPrimary));
		// small icon in the status bar
		builder.setSmallIcon(R.drawable.ic_notification_24px);
		builder.setContentTitle(context.getResources().getString(R.string.notification_open_workbox_title));
		// TextUtils.isEmpty covers both null and "", so a missing title selects the wording
		// without a title.
		if (TextUtils.isEmpty(workboxTitle)) {
			builder.setContentText(context.getResources().getString(R.string.notification_open_workbox_message_no_title));
		} else {
			builder.setContentText(context.getResources().getString(R.string.notification_open_workbox_message, workboxTitle));
		}
		// PRIORITY_MAX matters only below Android 8.0; on newer releases the high importance of
		// channel 2 decides.
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setContentIntent(contentPendingIntent);
		builder.setGroup(MESSAGE_NOTIFICATION_GROUP_KEY);

		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	public static Notification buildContactRequestNotification(Context context, String contactName, String contactRole) {
		Intent contentIntent = new Intent(context, ContactRequestActivity.class);
		PendingIntent contentPendingIntent;
		// Request code 0 with only FLAG_IMMUTABLE means an existing PendingIntent for this intent
		// is reused as is; the intent carries no extras, so nothing differs.
		contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent,
				PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_1_id));
		builder.setContentTitle(contactName);
		builder.setContentText(contactRole);
		builder.setColor(Util.getAttributeColor(context, R.attr.colorPrimary));
		// small icon in the status bar
		builder.setSmallIcon(R.drawable.ic_notification_24px);
		builder.setContentIntent(contentPendingIntent);

		Notification notification = builder.build();
		// Defaults add the system sound and vibration; on Android 8.0 and later the settings of
		// channel 1 govern instead.
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}


    /***
     * Build the Contact Request Notifications built from Firebase Cloud Messaging Messages
	 */
	public static Notification buildGCMContactRequestNotification(Context context, String contactOrg, String contactName) {
		Intent contentIntent = new Intent(context, ContactRequestActivity.class);
		PendingIntent contentPendingIntent;
		// Request code 1336 keeps this one-shot PendingIntent apart from the code-0 one built by
		// buildContactRequestNotification for the same activity, and it works for a single tap.
		contentPendingIntent = PendingIntent.getActivity(context, CONTACT_REQUEST_CODE_MOVE, contentIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_1_id));
		// Here the organisation is the title and the contact name is the body, unlike
		// buildContactRequestNotification, which uses the name as the title.
		builder.setContentTitle(contactOrg);
		builder.setContentText(contactName);
		builder.setColor(Util.getAttributeColor(context, R.attr.colorPrimary));
		// small icon in the status bar
		builder.setSmallIcon(R.drawable.ic_notification_24px);
		builder.setContentIntent(contentPendingIntent);

		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	@SuppressLint("StringFormatInvalid")
	public static Notification buildInvalidProtocolNotification(Context context, String org, String contactId) {
		// Tapping opens a VIEW intent on a help address built from a string resource.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.HELP_LIGHTNING_URL, "net.torvator.aristocrat")));
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_1_id));
		builder.setContentTitle(context.getString(R.string.ALERT_INVALID_PROTOCOL_HEADING));
		// The organisation and contact id are inserted into the INVALID_PROTOCOL_CALL_MSG format.
		builder.setContentText(context.getString(R.string.INVALID_PROTOCOL_CALL_MSG, org, contactId));
		builder.setColor(Util.getAttributeColor(context, R.attr.colorPrimary));
		// notification may be large ("click to see more") ...so set the expanded style
		builder.setStyle(new NotificationCompat.BigTextStyle());
		// small icon in the status bar
		builder.setSmallIcon(R.drawable.ic_notification_24px);
		builder.setContentIntent(contentPendingIntent);

		// build the notification
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * Build a notification that signals a missed call, clicking on this notification
	 * will bring us to the App Main Activity.
	 *
	 * @param context Application Context
	 * @param callerName The name of the person who called
	 * @param sessionId The session of the missed call
	 * @param notificationBaseId This is the unique ID used to identify this Notification
	 * @return the Notification to be displayed
	 */
	private static Notification buildMissedCallNotification(Context context, String callerName, String sessionId, int notificationBaseId) {
		//Opens the App Main Screen in a fresh task
		Intent newIntent = new Intent(context, AppMainScreen.class);
		// CLEAR_TASK together with NEW_TASK removes any existing activities from the task, so
		// AppMainScreen starts as its only one.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);

		Intent joinCallIntent = new Intent(context, IncomingCallActivity.class);

		joinCallIntent.putExtra("acceptedCallFromNotification", true);
		joinCallIntent.putExtra("EXTRA_MISSED_CALL_LABEL", true);
		joinCallIntent.putExtra("EXTRA_SESSION_ID_LABEL", sessionId);
		// The notification's own id travels in the join intent along with the session id.
		joinCallIntent.putExtra("hl_missed_call_notification_id_label", notificationBaseId);

		// Each missed call uses its notification id as the request code, so its join action keeps
		// its own session extras; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with that
		// code.
		PendingIntent joinCallPendingIntent = NotificationUtil.addAppMainScreenToPendingIntent(context, joinCallIntent,
				notificationBaseId, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Missed calls go to low-importance channel 4; the individual notifications and the
		// summary share MISSED_CALL_NOTIFICATION_GROUP_KEY.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_4_id))
				.setContentTitle(context.getString(R.string.missed_call_title))
				.setSmallIcon(R.drawable.ic_notification_24px)
				.setContentIntent(contentIntent)
				.setOngoing(false)
				.setGroup(MISSED_CALL_NOTIFICATION_GROUP_KEY)
				.addAction(new NotificationCompat.Action(R.drawable.ic_phone, context.getString(R.string.join), joinCallPendingIntent));

		//No caller name, use the anonymous text
		if (TextUtils.isEmpty(callerName)) {
			// A null or empty name uses the anonymous wording; otherwise the name fills the
			// missed_call_body_name format.
			builder.setContentText(context.getString(R.string.missed_call_body_anon));
		}
		else
		{
			builder.setContentText(context.getString(R.string.missed_call_body_name, callerName));
		}
		Notification notification = builder.build();
		// On Android 8.0 and later these defaults give way to the channel settings.
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * Build a summary notification for grouping of multiple missed call notifications.
	 * It is posted with the Base of the Missed Call Notification Id.
	 *
	 * @param context Application Context
	 * @return the Notification to be displayed
	 */
	private static Notification buildMissedCallNotificationSummary(Context context) {
		//Opens the recents page through a deep link
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		// Tapping the summary sends a VIEW intent for a deep-link URI instead of naming an
		// activity class.
		newIntent.setData(Uri.parse("https://portal.example/open/recents_page"));

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_4_id))
				.setContentTitle(context.getString(R.string.missed_call_title))
				.setSmallIcon(R.drawable.ic_notification_24px)
				.setContentIntent(contentIntent);

		// Marks this notification as the summary of the missed-call group, so the system can
		// collapse the child notifications under it.
		builder.setGroupSummary(true);
		builder.setGroup(MISSED_CALL_NOTIFICATION_GROUP_KEY);

		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * Display the Missed Call Notification, it is different from the other notifications because
	 * If there is more than one we create a summary Notification.
	 *
	 * Additionally, we keep track of the Missed Call Notification Ids currently posted,
	 * so that we can cancel them all later.
	 *
	 * @param context Application Context
	 * @param callEntryInfo HLVideoEntryInfo that describes the missed call
	 */
	public static void displayMissedCallNotification(Context context, HLVideoEntryInfo callEntryInfo) {
		// A null entry still produces a notification, with an empty name, which selects the
		// anonymous text, and an empty session id.
		String contactDisplayName = callEntryInfo != null ? callEntryInfo.getContactDisplayName() : "";
		String sessionId = callEntryInfo != null ? callEntryInfo.getSessionId() : "";
		// Example: the first missed call since start gets 10001 and the list reaches size 1, so no
		// summary is posted; a second call gets 10002, the size becomes 2, and the summary is
		// posted under 10000 before the child.
		int notificationId = missedCallNotificationId.incrementAndGet();
		Notification newMissedCallNotification = buildMissedCallNotification(context, contactDisplayName, sessionId, notificationId);

		missedCallNotificationIds.add(notificationId);
		// Once more than one id is tracked, the summary is re-posted on every further missed call.
		if (missedCallNotificationIds.size() > 1) {
			Notification builtMissedCallSummaryNotification = buildMissedCallNotificationSummary(context);
			NotificationManagerCompat.from(context).notify(MISSED_CALL_NOTIFICATION_DEFAULT_BASE_ID, builtMissedCallSummaryNotification);
		}

		NotificationManagerCompat.from(context).notify(notificationId, newMissedCallNotification);
	}

	/**
	 * Used to easily clear all Missed Call Notifications that are currently active.
	 *
	 * @param context Application Context
	 */
	public static void clearMissedCallNotifications(Context context) {
		// Every tracked child is cancelled and the list emptied, so the next missed call starts a
		// fresh group of one; the counter is not reset, so ids keep rising. Cancelling the summary
		// id has no effect when no summary was posted.
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
		for(int missedCallId : missedCallNotificationIds) {
			notificationManagerCompat.cancel(missedCallId);
		}
		missedCallNotificationIds.clear();
		notificationManagerCompat.cancel(MISSED_CALL_NOTIFICATION_DEFAULT_BASE_ID);
	}

	/**
	 * Cancel a single notification, handy mainly for fire and forget Notification
     * @param context Application Context
     * @param id the Notification to be cancelled
     */
	public static void cancelNotificationsById(final  Context context, int id) {
	    // Any failure, including a null service, is logged with Timber instead of being thrown.
	    try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        } catch (Exception ex) {
            Timber.e(ex, "Error cancelling notification");
        }
	}

	/**
	 * Builds a PendingIntent whose back stack has the App Main Screen below the given intent.
	 */
	public static PendingIntent addAppMainScreenToPendingIntent(final Context context,
																Intent actionWhenClicked,
																int requestCode, int flags) {
		// The resulting task holds AppMainScreen first with the given intent on top, so going back
		// from the target returns to the main screen; requestCode and flags apply to the whole
		// PendingIntent.
		return TaskStackBuilder.create(context).addNextIntent(new Intent(context, AppMainScreen.class))
				.addNextIntent(actionWhenClicked).getPendingIntent(requestCode, flags);
	}

	/***
	 * This function removes a Message Notification that as been dismissed from context
	 * @param senderName Used as Alphanumeric String to map to Notification Id
	 */
	public static void removeMessageNotification(Context context, String senderName) {
		// Cancels by tag and id together, so it removes only a chat notification posted with
		// senderName as its tag and INCOMING_CHAT_NOTIFICATION_ID as its id.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(senderName, Constants.INCOMING_CHAT_NOTIFICATION_ID);
	}

	/**
	 * Loads one image through Picasso off the calling thread; each caller waits on it with a timed
	 * get.
	 */
	private static class GetBitmapFromURL extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap mIcon11 = null;
			try {
				// Only the first argument is used.
				String str = params[0];
				if (null != str && str.isEmpty()) //if str is empty send null to Picasso to load Resource instead
					str = null;
				// Picasso's synchronous get runs here on the background thread; an IOException
				// leaves the result null, which callers treat as no avatar.
				mIcon11 = Picasso.get().load(str).get();
			} catch (IOException e) {
				// Just ignore this and show resource Drawable instead
			}
			return mIcon11;
		}
	}
}
