/*
 * Binds the controller to a screen that counts stop calls, then hands it a consent result whose
 * extras carry a binder for a proxied IMediaProjection. The proxy captures the callback that the
 * controller's projection passes to start. The test then invokes onStop on that callback, as the
 * system does when the user ends sharing, and expects exactly one onScreenSharingStopped on the
 * bound screen.
 */
package com.renvevex.lime.hlsdk.controllers.screenSharing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenSharingControllerImplTest {

    @Test
    fun theSystemEndingTheShareTellsTheBoundScreen() {
        var stopped = 0
        val screen = object : ScreenSharingActivity {
            // Reading this throws, so the test passes only if this path never asks for the
            // activity.
            override val activity: ComponentActivity get() = TODO()
            override fun onScreenSharingStarted() {}
            override fun onScreenSharingStopped() { stopped++ }
        }
        val controller = ScreenSharingControllerImpl(ApplicationProvider.getApplicationContext<Context>())
        controller.bindActivity(screen)
        var system: Any? = null
        // The capture callback is filled in while the consent result is handled.
        controller.onScreenCaptureRequestResult(ActivityResult(Activity.RESULT_OK, projection { system = it }))

        // the user ends the share from the status bar: the system stops the projection
        system!!.javaClass.getMethod("onStop").invoke(system)
        // Runs anything the stop posted to the main thread before the count is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, stopped)
    }

    /** The consent's projection as the system hands it out; [started] gets the callback the system stops it through. */
    private fun projection(started: (Any) -> Unit): Intent {
        val binder = Binder()
        val type = Class.forName("android.media.projection.IMediaProjection")
        // The proxy answers each call by its return type; a call to start hands its first
        // argument, the callback, to started.
        val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "start") started(args[0])
            when (method.returnType) {
                IBinder::class.java -> binder
                Boolean::class.javaPrimitiveType -> true
                // applyVirtualDisplayFlags returns its flags unchanged; every other int-returning
                // call answers 0.
                Int::class.javaPrimitiveType -> if (method.name == "applyVirtualDisplayFlags") args[0] else 0
                else -> null
            }
        } as IInterface
        // With the interface attached, a lookup on this binder inside the process returns the
        // proxy itself, with no IPC.
        binder.attachInterface(projection, type.name)
        // The binder travels in the result's extras, where the controller, given this intent as
        // the consent data, finds the projection.
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }
}
