/*
 * Holds a selected QKO's uid, owner and on-screen rectangle for its selection frame.
 */
package com.renvevex.lime.hlsdk.controllers.qko

import android.graphics.RectF

data class QkoSelectedModel(
    val uid: String,
    val owner: String,
    val position: RectF,
)
