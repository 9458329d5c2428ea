package com.renvevex.lime.events;

public class VideoRequestedEvent {

    private final Throwable mError;
    private final String mName;
    private final String mId;

    /**
     * Any argument may be null: the error when the request succeeded, the name and id when the
     * request carried no entry info.
     */
    public VideoRequestedEvent(Throwable error, String name, String id) {
        mError = error;
        mName = name;
        mId = id;
    }

    public Throwable getError() {
        return mError;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }
}
