/*
 * Subtype of ContactRequestEvent that passes the request and its Direction straight to the
 * protected parent constructor, adding nothing.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

public class ContactRequestRemovedEvent extends ContactRequestEvent {
    public ContactRequestRemovedEvent(ContactRequest contactRequest, Direction direction) {
        super(contactRequest, direction);
    }
}
