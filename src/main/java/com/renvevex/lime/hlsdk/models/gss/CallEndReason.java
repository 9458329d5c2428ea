package com.renvevex.lime.hlsdk.models.gss;

/**
 * Indicates the reason for call termination.
 */
public enum CallEndReason {

    /**
     * Indicates reason was unknown or did not fall into any of the following provided reasons
     */
    UNKNOWN,

    /**
     * Indicates session ended from the server side
     */
    SESSION_ENDED,

    /**
     * Indicates client disconnected.
     */
    CLIENT_DISCONNECTED,

    /**
     * Indicates that the hang-up occurred by the remote caller (Expert/Tech)
     */
    REMOTE_HUNGUP,

    /**
     * Indicates that the hang-up occurred by the local caller (endpoint user)
     */
    LOCAL_HUNGUP,

    /**
     * Indicates that the dialer cancelled the call before the receiving party has accepted/declined.
     */
    DIALER_ABORTED,

    /**
     * Indicates that the call was NOT successful because the receiving party declined the call
     */
    RECEIVER_DECLINED,

    /**
     * Indicates that the call was answered on a different device
     */
    ANSWERED_ON_ANOTHER_DEVICE,

    /**
     * Indicates that the user has been removed/kicked out of the call by the session host
     */
    REMOVED_BY_HOST,

    /**
     * Indicates that the call was closed by OpenTok, because the peer session disconnected.
     */
    OT_SESSION_DISCONNECTED,

    /**
     * Indicates that OpenTok stopped this call because its connection to server was destroyed or dropped.
     */
    OT_CONNECTION_DESTROYED,
    /**
     * Indicates that the call was closed because of an OpenTok error
     */
    OT_ERROR,

    /**
     * Indicates that the call was closed because of the unavailability of experts
     */
    NO_EXPERTS_AVAILABLE
}
