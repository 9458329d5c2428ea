package com.renvevex.lime.hlsdk.events;

/**
 * Event created when a request-video-call was sent or canceled,
 * carrying the name of the person being called or canceled.
 */
public class VideoInviteResultEvent extends SuccessOrErrorEvent {

    private String mName;

    /**
     * Success result for the named person.
     */
    public VideoInviteResultEvent(String mName) {
        super();
        this.mName = mName;
    }

    /**
     * Failure result keeping both the cause and the name of the person called or canceled.
     */
    public VideoInviteResultEvent(Throwable e, String mName) {
        super(e);
        this.mName = mName;
    }

    public String getName() {
        return mName;
    }
}
