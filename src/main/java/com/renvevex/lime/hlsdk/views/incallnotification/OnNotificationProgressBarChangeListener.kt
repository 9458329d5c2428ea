/*
 * Receives integer progress updates; ProgressInCallNotification treats 100 as completion.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

interface OnNotificationProgressBarChangeListener {
    fun onProgressBarChange(value: Int)
}
