package com.talsatra.baseclient.managers.pushes;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.utils.fcm.FcmUtility;
import com.talsatra.baseclient.utils.fcm.GenericPushObject;
import com.talsatra.baseclient.utils.fcm.NotificationsHelper;
import com.talsatra.baseclient.utils.fcm.PushedBaseDescription;
import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.OrgConfigEvent;
import com.talsatra.common.bus.events.user.PushEvent;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.entities.PushObject;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ParseUtils;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.java.LimitedSizeList;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URLDecoder;
import java.util.Map;

import timber.log.Timber;

/**
 * Turns incoming FCM pushes into app actions: handleFcmPush URL-decodes the message, and
 * handlePush parses it as JSON into a PushObject, drops repeats by request id and switches on the
 * push type to refresh user data, fetch organization configuration, reset assets or post
 * notifications. Generic pushes go through createAndBroadcastPushIntent, which sends an ordered
 * PUSH_FILTER broadcast so in-app receivers can mark the push as handled; its final receiver then
 * decides per push type whether to show a system notification. The single shared instance owns the
 * handled request ids and persists them after each addition.
 */
public class PushHandler {

    private static final String LOG_TAG = "PushHandler";

    private static final String TAG = LOG_TAG;

    public static final String PUSH_MESSAGE = "message";

    /**
     * Created eagerly during class initialization; building it reads the stored handled ids
     * through PersistenceManager, so that manager must be usable when this class is first loaded.
     */
    private static final PushHandler INSTANCE = new PushHandler();

    public static final String PUSH_FILTER = "PUSH_FILTER";
    public static final String WRAPPED_INTENT = "WRAPPED_INTENT";
    public static final String PUSH_HANDLED = "PUSH_HANDLED";

    public static final String IS_LATER_CLICKED = "IS_LATER_CLICKED";

    private static final int HANDLED_PUSHES_STORE_SIZE = 200;
    /**
     * Seeded with the request ids persisted earlier and given a size of 200, so ids handled in
     * earlier runs are still recognized as repeats.
     */
    private final LimitedSizeList<String> mHandledPushes = new LimitedSizeList<>(PersistenceManager.getInstance().getHandledPushesIds(), HANDLED_PUSHES_STORE_SIZE);

    private static final int USER_LOGOUT_NOTIFICATION_ID = Integer.MAX_VALUE;
    private static final int GENERIC_NOTIFICATION_ID = Integer.MAX_VALUE - 1;


    private PushHandler() {
    }

    public static PushHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Receives and decodes messages received by Firebase Cloud Messaging (FCM)
     */
    public void handleFcmPush(Map<String, String> jsonMap) {
        try {
            // A map without the message key yields null and decoding null throws; that, like a bad
            // encoding, is caught below and only logged.
            final String urlEncodedMessage = jsonMap.get(PUSH_MESSAGE);

            // The FCM message is URL encoded.
            final String message = URLDecoder.decode(urlEncodedMessage, "UTF-8");
            handlePush(message);
        } catch (Exception e) {
            Timber.e(e,"Failed to handle FCM push");
        }
    }

    /**
     * Synchronized on the singleton so the contains check, the add and the persist of a request id
     * happen as one step, and two threads delivering the same id cannot both get past the check.
     */
    public synchronized void handlePush(String intentData) {
        try {
            Log.d(LOG_TAG, "onHandleIntent(), Push data: " + intentData);
            Gson gson = ParseUtils.getParser();
            PushObject pushObject = gson.fromJson(intentData, PushObject.class);
            // Unparseable JSON throws into the catch below, while a null object or a null push
            // type is ignored without any log.
            if(pushObject != null && pushObject.getPushType() != null) {
                PushObject.PushTypes pushType = pushObject.getPushType();

                // Ensures that this push is only handled once
                final String requestId = pushObject.getRequestId();
                // Pushes with a null or empty request id skip deduplication and are handled every
                // time. For example, an id arriving twice is added and stored the first time and
                // stops at the contains check the second time.
                if (!TextUtils.isEmpty(requestId)) {
                    if (mHandledPushes.contains(requestId)) {
                        Log.d(LOG_TAG, "Push already handled: " + intentData);
                        // A repeated id stays in the store and the push is skipped.
                        return; // Done handling this push.
                    } else {
                        mHandledPushes.add(requestId);
                        // Persisting right after the add records the id even if the handling below
                        // then fails.
                        storeHandledPushesIds();
                        // Let's go on handling this push.
                    }
                }

                // Types not listed fall to default and do nothing; only GENERIC reaches the
                // ordered broadcast, and it does so without a ticket.
                switch (pushType) {
                    case USER_DATA_CHANGED:
                        RequestManager.getInstance().getUserRequestManager().refreshUserData();
                        break;
                    case KNOWLEDGE_ITEM_VERIFIED:
                    case KNOWLEDGE_ITEM_DELETED:
                        showKnowledgeItemVerifiedOrDeletedNotification(intentData, pushType);
                        break;
                    case ORGANIZATION_CONFIGURATION_UPDATED:
                        handleOrganizationConfigurationUpdatedPushMessage();
                        break;
                    case RESET_ASSETS:
                        KnowledgeUtil.resetAssets();
                        break;
                    case GENERIC:
                        // The same JSON is parsed a second time into GenericPushObject to get its
                        // title, message and thumbnail; the notification type is fixed to GENERAL.
                        GenericPushObject genericPushObject = gson.fromJson(intentData, GenericPushObject.class);
                        String pushNotificationType = "GENERAL";
                        createAndBroadcastPushIntent(genericPushObject, pushType, genericPushObject.getMessage(),
                                genericPushObject.getTitle(), GENERIC_NOTIFICATION_ID, pushNotificationType);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to process incoming push, " + e.getMessage(), e);
        }
    }

    private void storeHandledPushesIds() {
        PersistenceManager.getInstance().setHandledPushesIds(mHandledPushes);
    }

    private void showKnowledgeItemVerifiedOrDeletedNotification(String pushBaseData, PushObject.PushTypes pushType) {
        Gson gson = new Gson();
        PushedBaseDescription pushedKnowledgeItem = PushedBaseDescription.fromJson(pushBaseData, gson);

        String title = "";
        // Any other type would leave the title empty; the only caller passes just the verified and
        // deleted types.
        switch (pushType){
            case KNOWLEDGE_ITEM_VERIFIED:
                title = ResourcesManager.getString(R.string.knowledg_item_verified_notification_title);
                break;
            case KNOWLEDGE_ITEM_DELETED:
                title = ResourcesManager.getString(R.string.knowledg_item_deleted_notification_title);
                break;
        }

        // Request code 0 with an empty, immutable intent; the item's description is passed both as
        // the body and as the last argument.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                BaseTalsaTraApplication.getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        NotificationsHelper.sendNotification(title, pushedKnowledgeItem.getDescription(),
                pendingIntent, "GENERAL", 0, null, true,
                pushedKnowledgeItem.getDescription());
    }

    private void handleOrganizationConfigurationUpdatedPushMessage() {
        // The result arrives asynchronously: success is forwarded on the event bus as an
        // OrgConfigEvent, while an error produces no event and no retry.
        RequestManager.getInstance().getUserRequestManager().getOrganizationConfiguration(
                new AbsRequestManager.IClientResponseListener<OrganizationConfigurationResponse>() {
                    @Override
                    public void success(OrganizationConfigurationResponse result) {
                        FBEventBus.getBus().post(new OrgConfigEvent(result));
                    }

                    @Override
                    public void error(RequestError error) {
                    }
                });
    }

    private void createAndBroadcastPushIntent(final PushObject pushObject, final PushObject.PushTypes pushType, final String message,
                                              final String title, final int notificationId, final String pushNotificationType) {
        // Delegates with a null ticket, so in the final receiver every branch that tests the
        // ticket sees it as absent.
        createAndBroadcastPushIntent(pushObject, pushType, message, title,
                notificationId, pushNotificationType, null);
    }

    private void createAndBroadcastPushIntent(final PushObject pushObject, final PushObject.PushTypes pushType, final String message,
                                              final String title, final int notificationId, final String pushNotificationType, final Ticket ticket) {
        Log.d(LOG_TAG, "createAndBroadcastPushIntent() ");

        // handleIntent is what a tapped notification launches once wrapped in a PendingIntent, and
        // filterIntent is the in-app broadcast; both carry the push object under PUSH_MESSAGE.
        final Intent handleIntent = FcmUtility.createHandleIntent(BaseTalsaTraApplication.getContext());
        handleIntent.putExtra(PUSH_MESSAGE, pushObject);

        final Intent filterIntent = new Intent(PUSH_FILTER);
        // Setting the package limits the broadcast to receivers inside this app.
        filterIntent.setPackage(BaseTalsaTraApplication.getContext().getPackageName());
        filterIntent.putExtra(PUSH_MESSAGE, pushObject);

        // Receivers registered with getIntentFilter run one after another and can add PUSH_HANDLED
        // to the result extras; the receiver passed here runs last, on the main thread because the
        // scheduler is null, with initial code -1 and no initial data or extras.
        BaseTalsaTraApplication.getContext().sendOrderedBroadcast(filterIntent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Passing true creates an empty bundle when no receiver set one, so handled is
                // false when nothing claimed the push; only the key's presence counts, not its
                // value.
                Bundle extras = getResultExtras(true);
                final boolean handled = extras.containsKey(PUSH_HANDLED);

                // The cases are the ordinals of PushObject.PushTypes.
                switch (pushType.ordinal()) {
                    case 3:
                        if (ticket != null && pushObject instanceof PushedTicket) {
                            if (TicketUtils.isEndUserTicket(ticket)) {
                                displayNotification(pushNotificationType);
                                return;
                            }
                            Log.d(TAG, "ticket = " + String.valueOf(ticket));
                            displayNotification(pushNotificationType);
                        }
                        break;
                    case 7:
                        // Reposts on the event bus with the OTHER_ACQUIRED_TICKET ordinal as the
                        // first argument, carrying the original push type and object, whether or
                        // not an earlier receiver handled it.
                        FBEventBus.getBus().post(
                                new PushEvent(PushObject.PushTypes.OTHER_ACQUIRED_TICKET.ordinal(), ticket, null, pushType, pushObject));
                        break;
                    case 12:
                        handleGenericPush();
                        break;
                    case 15:
                        // Only when no receiver claimed the push is the ticket deleted from the
                        // local database and the notification shown.
                        if (!handled) {
                            if (ticket != null) {
                                DataBaseManager.getInstance().deleteTicket(ticket.getTicketId());
                            }
                            displayNotification(pushNotificationType);
                        }
                        break;
                    case 16:
                        if (ticket != null && pushObject instanceof PushedTicket) {
                            Log.d(TAG, "you are invited to ticket = " + String.valueOf(ticket));
                            displayNotification(pushNotificationType);
                        } else {
                            Log.d(LOG_TAG, "return inside sendOrderedBroadcast");
                            return;
                        }
                        break;
                    case 19:
                        // The notification is shown only when unhandled, but the thumbnail load
                        // runs either way, and its callbacks post a notification of their own.
                        if (!handled) {
                            displayNotification(pushNotificationType);
                        }
                        handleGenericPush();
                        break;
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 21:
                        // These types show a notification only when no earlier receiver marked the
                        // push handled.
                        if (!handled) {
                            displayNotification(pushNotificationType);
                        }
                        break;
                    default:
                        // Do nothing.
                        break;
                }
            }


            private void handleGenericPush() {
                // Non-generic objects do nothing here; the load is asynchronous, so the
                // notification is posted later from the listener, with the bitmap on success and
                // without it on failure.
                if (pushObject instanceof GenericPushObject) {
                    GenericPushObject genericObj = (GenericPushObject) pushObject;
                    String thumbStr = genericObj.getThumbnail();
                    ImageLoaderListener imageLoaderListener = new ImageLoaderListener();
                    ImageLoader.getInstance().loadImage(thumbStr, imageLoaderListener);
                }
            }

            class ImageLoaderListener extends SimpleImageLoadingListener {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    NotificationsHelper.sendNotification(title, message, createWrapperIntent(handleIntent),
                            "GENERAL", notificationId, loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.logRemoteAndLocal(TAG, "Failed loading thumbnail of a generic notification push!");
                    if (failReason != null) {
                        // failReason may be null, and its type and cause are logged only when it
                        // is present.
                        Log.e(TAG, failReason.getType().toString(), failReason.getCause());
                    }
                    NotificationsHelper.sendNotification(title, message, createWrapperIntent(handleIntent),
                            "GENERAL", notificationId);
                }

            }

            private void displayNotification(String pushNotificationType) {
                GetUserDataResponse currentUser = FBStateManager.getInstance().getUserData();
                // Nothing is shown when there is no user data or the user is offline, and
                // VIEWER_INVITED, CALL_ME and TICKET_OPENED are never shown from here.
                if (currentUser != null && currentUser.isOnline()) {
                    switch (pushType) {
                        case VIEWER_INVITED:
                        case CALL_ME:
                        case TICKET_OPENED:
                            break;
                        default:

                            boolean cancelable = true;

                            NotificationsHelper.sendNotification(title, message,
                                    createWrapperIntent(handleIntent), pushNotificationType,
                                    notificationId, null, cancelable);
                    }
                }
            }
        }, null, -1, null, null);
    }


    private PendingIntent createWrapperIntent(Intent intent) {
        return createWrapperIntent(BaseTalsaTraApplication.getContext(), intent);
    }

    private static PendingIntent createWrapperIntent(Context context, Intent intent) {
        // The long millisecond time is cast to int, keeping only its low 32 bits, so the code can
        // be negative; calls made in different milliseconds get different codes.
        int requestCode = (int) System.currentTimeMillis();
        return BaseTalsaTraApplication.getInstance().getHLNotificationHelper().createNotificationWrapperIntent(context, intent, requestCode);
    }


    public static IntentFilter getIntentFilter() {
        // Receivers registered with this filter take part in the ordered PUSH_FILTER broadcast and
        // can claim a push by putting PUSH_HANDLED in its result extras.
        return new IntentFilter(PUSH_FILTER);
    }


}
