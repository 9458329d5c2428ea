/*
 * Contact event signalling that a contact was removed; it adds nothing beyond the stored contact.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class ContactRemovedEvent extends ContactEvent {

    public ContactRemovedEvent(BriefContact contact) {
        super(contact);
    }
}
