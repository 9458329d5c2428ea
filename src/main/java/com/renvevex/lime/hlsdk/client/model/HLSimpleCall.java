/*
 * Call request of kind SIMPLE aimed at one contact. It pairs the contact summary with that
 * contact's token, and both are set only in the constructors.
 */
package com.renvevex.lime.hlsdk.client.model;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class HLSimpleCall extends HLAbstractCall{
    private BriefContact mContact;
    private String mContactToken;

    /**
     * Sets the mini-view flag to false; otherwise it matches the three-argument form.
     */
    public HLSimpleCall(BriefContact contact, String contactToken) {
        super(false);
        this.mContact = contact;
        this.mContactToken = contactToken;
    }

    public HLSimpleCall(BriefContact contact, String contactToken, boolean startCallInMiniView) {
        super(startCallInMiniView);
        this.mContact = contact;
        this.mContactToken = contactToken;
    }

    public BriefContact getContact() {
        return mContact;
    }

    public String getContactToken() {
        return mContactToken;
    }

    @Override
    public Type getCallType() {
        return Type.SIMPLE;
    }
}
