/*
 * Contact event for a personal contact being added; it holds only the contact.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class PersonalContactAddedEvent extends ContactEvent {

    public PersonalContactAddedEvent(BriefContact contact) {
        super(contact);
    }
}
