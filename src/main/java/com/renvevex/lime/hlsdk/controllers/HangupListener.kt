/*
 * Callbacks for each choice offered by the hang-up dialog, plus the dismissal callback inherited
 * from Dismissible.
 */
package com.renvevex.lime.hlsdk.controllers

interface HangupListener : Dismissible {
    fun onExitCall()
    fun onLeaveCall()
    fun onCancelEndCall()
    fun onEndCallForAll()
}
