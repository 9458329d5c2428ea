package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Fired when a user has canceled the request for Reception.</p>
 */
public class ReceptionRequestCanceledEvent {

    private final String mUserId;

    /**
     * Only the user id is carried, with no null check.
     */
    public ReceptionRequestCanceledEvent(String userId) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
