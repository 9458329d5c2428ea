package com.renvevex.lime.hlsdk.views.actionbar;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * A package-private interface used to inform the mode menu of a clicked participant item.
 */
interface OnModeMenuParticipantClickedListener {
    /**
     * Receives the clicked participant together with a view id from the menu item.
     */
    void onModeMenuParticipantClicked(StateParticipant participant, int viewId);
}
