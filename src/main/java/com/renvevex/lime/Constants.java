/*
 * Holds app-wide keys, notification ids and request codes used when saving preferences, posting
 * notifications and matching request results. All values are compile-time constants.
 */
package com.renvevex.lime;

public class Constants {
    // name of the shared preferences file
    public static final String SHARED_PREFERENCES_KEY = "com.renvevex.lime.PREFERENCE_FILE_KEY";

    //  user name shared preference key
    public static final String USERNAME = "username";

    //  name, first and last
    public static final String NAME = "name";

    /**
     * String ids prefixed with the app's package name, unlike the plain short keys above.
     */
    public static final String REQUEST_AUDIO_NOTIFICATION_ID = "com.renvevex.lime.REQUEST_AUDIO";
    public static final String HANGUP_NOTIFICATION_ID = "com.renvevex.lime.HANGUP";

    public static final int NOTIFICATION_ID = -1;

    public static final int NOTIFICATION_PERMISSION_REQUEST = 9;

    public static final int REQUEST_CODE_DISCLAIMER = 8;

    public static final int REQUEST_CODE_INVITE_THIRD_CALLER = 7;

    /**
     * Storage and camera request codes take the values 0 to 5, with disclaimer and third-caller
     * codes at 8 and 7.
     */
    public static final int REQUEST_CODE_STORAGE_IMAGE = 0;

    public static final int REQUEST_CODE_STORAGE_PDF = 1;

    public static final int REQUEST_CODE_STORAGE_SCREEN_CAPTURE = 2;

    public static final int CAMERA_PIC_REQUEST = 3;

    public static final int REQUEST_CODE_CAMERA_AND_STORAGE = 4;
    public static final int REQUEST_CODE_READ_CONTACTS = 5;
    public static final String FAILURE = "FAILURE";
    public static final String IMG_URL = "imgUrl";

    public static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Group key and a numeric summary id paired with it by name; the id of 10000 sits well above
     * the single-digit notification ids below.
     */
    public static final String MISSED_CALL_NOTIFICATION_GROUP = "net.torvator.aristocrat.MISSED_CALL_GROUP";
    public static final int MISSED_CALL_NOTIFICATION_SUMMARY_ID = 10000;

    public static final String INCOMING_CHAT_NOTIFICATION_GROUP = "net.torvator.aristocrat.INCOMING_CHAT_GROUP";
    public static final String ACCOUNT_REFRESH_NOTIFICATION_ID = "net.torvator.aristocrat.ACCOUNT_REFRESH_ALARM";

    public static final int INCOMING_CHAT_NOTIFICATION_ID = 7;

    public static final int AUDIO_FOCUS_NOTIFICATION_ID = 5;

    public static final int INVALID_PROTOCOL_NOTIFICATION_ID = 6;

    public static final int MOVE_TO_ACTIVITY_CONTACT_REQUEST = 1;

    public static final int IN_CALL_NOTIFICATION_ID = 4;

    public static final int MISSING_PERMS_NOTIFICATION_ID = 3;

    public static final String PERMS_GRANTED_KEY = "perms_granted";

    /**
     * The id under which LimeApp posts the incoming-call notification, so a newer one replaces the
     * older one instead of stacking.
     */
    public static final int INCOMING_CALL_NOTIFICATION_ID = 2;

    public static final int CONTACT_REQUEST_NOTIFICATION_ID = 1;
    /**
     * Result codes in the hundreds and thousands, kept apart from the single-digit codes above.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final int CHOOSE_DOCUMENT_REQUEST_CODE = 101;
    public static final int CHOOSE_PHOTO_REQUEST_CODE = 100;
    public static final int TAKE_PHOTO_REQUEST_CODE = 200;
    public static final int TAKE_AND_STORE_PHOTO_REQUEST_CODE = 300;
    /**
     * The standard HTTPS port.
     */
    public static final int HTTPS_PORT = 443;
    public static final int WELCOME_TUTORIAL_VERSION = 1;
}
