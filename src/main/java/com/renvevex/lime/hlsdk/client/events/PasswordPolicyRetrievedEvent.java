/*
 * Success-or-error notice carrying a PasswordPolicy.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class PasswordPolicyRetrievedEvent extends SuccessOrErrorEvent {
    private PasswordPolicy mPolicy;

    public PasswordPolicyRetrievedEvent(PasswordPolicy policy) {
        this.mPolicy = policy;
    }

    /**
     * Leaves mPolicy unset, so getPolicy returns null after a failure.
     */
    public PasswordPolicyRetrievedEvent(Throwable error) {
        super(error);
    }

    public PasswordPolicy getPolicy() {
        return mPolicy;
    }
}
