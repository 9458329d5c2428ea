/*
 * Carries one authentication status from construction to its subscribers; it holds nothing else
 * and has no setter.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus;

/**
 * Posted each time the authentication status is set.
 */
public class AuthenticationEvent {
    private final AuthenticationStatus authenticationStatus;

    public AuthenticationEvent(AuthenticationStatus authenticationStatus) {
        this.authenticationStatus = authenticationStatus;
    }

    public AuthenticationStatus getAuthenticationStatus() {
        return authenticationStatus;
    }
}
