package com.renvevex.lime.hlsdk.views.incallnotification

enum class NotificationKillEvent {
    /**
     * The default option
     * */
    NONE,

    /**
     * Will kill the notification once the call quality is known
     * */
    CALL_QUALITY_KNOWN,

    /**
     * Will kill the notification once audio plus mode is exited
     * */
    EXITED_AUDIO_PLUS_MODE,

    /**
     * The progress notification wires up its progress bar only for this event.
     */
    TRANSMITTING_PHOTO_OR_DOCUMENT;
}
