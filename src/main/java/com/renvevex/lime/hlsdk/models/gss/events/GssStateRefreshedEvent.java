/*
 * Carries only the doc sharing mode from before the refresh; the current mode is not part of this
 * event.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.DocSharingMode;

public class GssStateRefreshedEvent {

    DocSharingMode mOldDocSharingMode;

    public GssStateRefreshedEvent(DocSharingMode oldDocSharingMode) {
        this.mOldDocSharingMode = oldDocSharingMode;
    }

    public DocSharingMode getOldDocSharingMode() {
        return mOldDocSharingMode;
    }
}
