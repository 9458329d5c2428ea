/*
 * Subtype of ContactRequestEvent that forwards its request and Direction unchanged to the
 * protected parent constructor.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

public class ContactRequestAddedEvent extends ContactRequestEvent {
    public ContactRequestAddedEvent(ContactRequest cr, Direction d) {
        super(cr, d);
    }
}
