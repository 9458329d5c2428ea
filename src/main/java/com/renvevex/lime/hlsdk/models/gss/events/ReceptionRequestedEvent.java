/*
 * Immutable event carrying the user who asked for reception, exactly as given to the constructor,
 * with no null check.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.ReceptionUser;

/**
 * <p>Fired when a user has requested Reception.</p>
 */
public class ReceptionRequestedEvent {

    private final ReceptionUser mUser;

    public ReceptionRequestedEvent(ReceptionUser user) {
        this.mUser = user;
    }

    public ReceptionUser getUser() {
        return mUser;
    }
}
