package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;

import timber.log.Timber;

/**
 * An outgoing call waiting for the server or the other party.
 */
abstract class WaitingForResponse extends HLGaldrClientState {

    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        Timber.d(">>>>>>> %s: cancelVideoRequest (timeout: %s)", this, event.isTimeout());
        stateManager.stopCallTimer();
    }
}
