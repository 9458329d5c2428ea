/*
 * Immutable request to start a video session with a contact, optionally with a contact token and
 * two boolean call options. Each of the four telescoping constructors sets every field directly;
 * any option not taken as an argument is set to false, and a missing token to null.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class StartVideoSessionEvent {
    private final BriefContact contact;
    /**
     * Null when built with the one-argument constructor.
     */
    private final String contactToken;

    /**
     * Whether to automatically enable audio Plus mode upon call connection.
     */
    private final boolean autoEnableAudioPlusMode;

    /**
     * Whether to start the call in mini view instead of full view.
     */
    private final boolean startCallInMiniView;

    /**
     * Contact only: the token is null and both options are false.
     */
    public StartVideoSessionEvent(BriefContact contact) {
        this.contact = contact;
        this.contactToken = null;
        this.autoEnableAudioPlusMode = false;
        this.startCallInMiniView = false;
    }

    /**
     * Adds the token; both options stay false.
     */
    public StartVideoSessionEvent(BriefContact contact, String contactToken) {
        this.contact = contact;
        this.contactToken = contactToken;
        this.autoEnableAudioPlusMode = false;
        this.startCallInMiniView = false;
    }

    /**
     * Adds the audio Plus flag; mini view stays false.
     */
    public StartVideoSessionEvent(BriefContact contact, String contactToken,
                                  boolean autoEnableAudioPlusMode) {
        this.contact = contact;
        this.contactToken = contactToken;
        this.autoEnableAudioPlusMode = autoEnableAudioPlusMode;
        this.startCallInMiniView = false;
    }

    /**
     * Full form that sets all four fields from the arguments.
     */
    public StartVideoSessionEvent(BriefContact contact, String contactToken,
                                  boolean autoEnableAudioPlusMode,
                                  boolean startCallInMiniView) {
        this.contact = contact;
        this.contactToken = contactToken;
        this.autoEnableAudioPlusMode = autoEnableAudioPlusMode;
        this.startCallInMiniView = startCallInMiniView;
    }

    public BriefContact getContact() {
        return contact;
    }

    public String getContactToken() {
        return contactToken;
    }

    public boolean isAutoEnableAudioPlusMode() {
        return autoEnableAudioPlusMode;
    }

    public boolean isStartCallInMiniView() {
        return startCallInMiniView;
    }
}
