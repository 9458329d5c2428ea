/*
 * Collects shared preference and notification keys, integer request and notification codes, two
 * call time-out values and the table of supported languages.
 */
package com.renvevex.lime.hlsdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Constants {

    public static final String SHARED_PREFERENCES_KEY = "com.renvevex.lime.PREFERENCE_FILE_KEY";
    public static final String REQUEST_AUDIO_NOTIFICATION_ID = "com.renvevex.lime.hlsdk.REQUEST_AUDIO";
    public static final String ACCOUNT_REFRESH_NOTIFICATION_ID = "com.renvevex.lime.hlsdk.ACCOUNT_REFRESH_ALARM";
    public static final String HANGUP_NOTIFICATION_ID = "com.renvevex.lime.HANGUP";
    public static final String HANGUP_NOTIFICATION_ARG_END_FOR_ALL = "com.renvevex.lime.HANGUP.end_for_all";
    public static final int CHOOSE_PHOTO_REQUEST_CODE = 100;
    public static final int CHOOSE_DOCUMENT_REQUEST_CODE = 101;
    public static final int TAKE_AND_STORE_PHOTO_REQUEST_CODE = 300;
    public static final int CAMERA_PIC_REQUEST = 3;
    public static final int DEFAULT_DEBUG_NETWORK_BARS_NUMBER = 5;
    public static final int IN_CALL_NOTIFICATION_ID = 4;
    public static final int OUTGOING_CALL_TIME_OUT = 40000;
    public static final int INCOMING_CALL_TIME_OUT = 60000;
    public static final String ARG_START_MINI_VIEW = "com.renvevex.lime.start_mini_view";
    /**
     * The REQUEST_CODE_ values and START_VIDEO_REQUEST, together with CAMERA_PIC_REQUEST, use each
     * number from 0 through 9 exactly once, so a handler comparing against them can tell them
     * apart; a new one should take an unused value.
     */
    public static final int REQUEST_CODE_STORAGE_IMAGE = 0;
    public static final int REQUEST_CODE_STORAGE_PDF = 1;
    public static final int REQUEST_CODE_STORAGE_SCREEN_CAPTURE = 2;
    public static final int REQUEST_CODE_CAMERA = 4;
    public static final int REQUEST_CODE_READ_CONTACTS = 5;
    public static final int REQUEST_CODE_MIC = 6;
    public static final int REQUEST_CODE_INVITE_THIRD_CALLER = 7;
    public static final int REQUEST_CODE_CAMERA_AND_MIC_AND_BLUETOOTH_PHONE_STATE = 8;
    public static final int START_VIDEO_REQUEST = 9;

    /**
     * Maps a two-letter language code to a full locale string with a fixed region, e.g. "fr" gives
     * "fr_CH" and "zh" gives "zh_HK"; an unlisted code such as "nl" returns null from get. The
     * double-brace initialiser builds an anonymous HashMap subclass, and the unmodifiable wrapper
     * makes any put or remove throw UnsupportedOperationException.
     */
    public static final Map<String, String> VALID_LANGUAGES =
            Collections.unmodifiableMap(new HashMap<String, String>() {{
                put("en", "en_US");
                put("es", "es_ES");
                put("fr", "fr_CH");
                put("pt", "pt_PT");
                put("de", "de_DE");
                put("zh", "zh_HK");
                put("ja", "ja_JP");
                put("it", "it_IT");
                put("ko", "ko_KR");
            }});
}
