/*
 * Wraps one OpenTok Subscriber in an immutable object so it can be passed around as a single
 * event.
 */
package com.renvevex.lime.hlsdk.events;

import com.opentok.android.Subscriber;

public class NewSubscriberEvent {
    private final Subscriber subscriber;

    public NewSubscriberEvent(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }
}
