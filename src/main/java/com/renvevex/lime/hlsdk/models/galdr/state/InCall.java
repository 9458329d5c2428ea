package com.renvevex.lime.hlsdk.models.galdr.state;

/**
 * The call is entered; it ends through leaveVideoSession.
 */
class InCall extends HLGaldrClientState {
}
