/*
 * Contact event pairing the added BriefContact with an int enterprise id, both fixed at
 * construction.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class EnterpriseContactAddedEvent extends ContactEvent {
    private final int enterpriseId;

    public EnterpriseContactAddedEvent(int enterpriseId, BriefContact contact) {
        super(contact);
        this.enterpriseId = enterpriseId;
    }

    public int getEnterpriseId() {
        return enterpriseId;
    }
}
