/*
 * Lets the activity close the telestration menu popup it is currently showing.
 */
package com.renvevex.lime.hlsdk.controllers

interface InCallActionsForTelestrationMenu {
    fun closeCurrent()
}
