/*
 * Callback contract taking a new state with helper and receiver ids, the command and the elapsed
 * call time in milliseconds, plus a readiness check and an invalid-state hook.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

public interface OrderedGssStateChangeHandler {
    void handleStateChange(String newState, String helperId, String receiverId, GssStateCommand stateCommand,
                           int elapsedSessionCallTimeMillis);
    boolean canProcessCommands();
    void handleInvalidState();
}
