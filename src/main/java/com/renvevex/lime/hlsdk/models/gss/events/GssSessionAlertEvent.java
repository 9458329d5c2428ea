/*
 * Wraps one alert message. The field is package-private and not final, so same-package code can
 * reassign it.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Carries a session alert message.</p>
 */
@SuppressWarnings("unused")
public class GssSessionAlertEvent {

    String message;

    public GssSessionAlertEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
