/*
 * Single-method callback that receives the StateParticipant chosen for a details view.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public interface ParticipantMenuClickListener {
    void onShowParticipantDetails(StateParticipant participant);
}
