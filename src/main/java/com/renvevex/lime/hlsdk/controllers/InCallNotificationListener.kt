/*
 * Tells the host when a permanent in-call notification appears or goes away, for example to move
 * its recording button.
 */
package com.renvevex.lime.hlsdk.controllers

interface InCallNotificationListener {
    fun onPermanentNotificationShowed()
    fun onPermanentNotificationDismissed()
}
