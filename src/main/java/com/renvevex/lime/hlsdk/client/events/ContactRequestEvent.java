/*
 * Base carrier pairing a ContactRequest with a Direction, both final and set once.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

public class ContactRequestEvent {
    private final ContactRequest contactRequest;
    private final Direction direction;

    /**
     * Protected, so instances come only through subclasses; neither argument is checked for null.
     */
    protected ContactRequestEvent(ContactRequest contactRequest, Direction direction) {
        this.contactRequest = contactRequest;
        this.direction = direction;
    }

    public ContactRequest getContactRequest() {
        return contactRequest;
    }

    public Direction getDirection() {
        return direction;
    }
}
