/*
 * Contract for a screen that hosts screen sharing and is told when sharing starts and stops.
 */
package com.renvevex.lime.hlsdk.controllers.screenSharing

import androidx.activity.ComponentActivity

interface ScreenSharingActivity {

    val activity: ComponentActivity

    fun onScreenSharingStarted()
    fun onScreenSharingStopped()
}
