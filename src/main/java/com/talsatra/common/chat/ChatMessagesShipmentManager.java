/*
 * Holds the intent action names and extra keys shared by the code that broadcasts chat send events
 * and the receivers that read them. The constants are compile-time strings, so they can be used
 * without an instance even though the nested class is not static.
 */
package com.talsatra.common.chat;

public class ChatMessagesShipmentManager {

    public class ChatServiceBroadcastManager {
        public static final String EXTRA_TICKET_ID = "extra_ticket_id";
        public static final String EXTRA_PROGRESS = "extra_message_progress";
        public static final String EXTRA_MESSAGE_ID = "extra_message_id";
        public static final String EXTRA_MESSAGE_NEW_ID = "extra_new_message_id";
        public static final String EXTRA_SUCCESS = "extra_message_success";
        public static final String EXTRA_MEDIA_URL = "extra_media_url";
        public static final String EXTRA_THUMBNAIL_URL = "extra_thumbnail_url";
        public static final String EXTRA_ANNOTATIONS_URL = "extra_annotations_url";
        public static final String EXTRA_MESSAGE_TYPE = "extra_message_type";
        public static final String EXTRA_MESSAGE_CHANNEL_SID = "extra_message_channel_sid";

        /**
         * Receivers register filters on these actions; the extras above carry the per-message data
         * for each one.
         */
        public static final String ACTION_PROGRESS_CHANGE = "action_progress";
        public static final String ACTION_SEND_COMPLETE = "action_send_complete";
        public static final String ACTION_MESSAGE_DELETED = "message_deleted";
    }
}
