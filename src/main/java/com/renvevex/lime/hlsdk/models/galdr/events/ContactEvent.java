/*
 * Package-private base that stores one BriefContact for the contact events, exposing it through
 * getContact.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

class ContactEvent {
    private final BriefContact contact;

    protected ContactEvent(BriefContact contact) {
        this.contact = contact;
    }

    public BriefContact getContact() {
        return contact;
    }
}
