/*
 * Drives HLZebraCamera under Robolectric through a connect broadcast, an open and the first frame.
 * The package manager gets a service that answers the Constants service action. A reflective proxy
 * stands in for HLCameraCallback: frame calls go into one queue, and every other call is recorded
 * by name and arguments in another, so the test can check both without blocking the callback.
 */
package com.renvevex.lime.zebracamera

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.quavirix.hudservice.Constants
import com.torvator.camera.CallProfile
import com.torvator.camera.HLCameraCallback
import com.torvator.camera.HLCameraSetup
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** With the HUD service app installed and the headset plugged in, the headset camera, once opened, delivers its frames. */
@RunWith(RobolectricTestRunner::class)
class HLZebraCameraTest {

    @Test
    fun connectedHeadsetCameraDeliversFramesOfItsSize() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val hudService = ComponentName("com.quavirix.hudservice", "com.quavirix.hudservice.HudService")
        shadowOf(activity.packageManager).apply {
            addServiceIfNotPresent(hudService)
            addIntentFilterForService(hudService, IntentFilter(Constants.ACTION_HUD_SERVICE))
        }
        val events = LinkedBlockingQueue<String>()
        val frames = LinkedBlockingQueue<List<Int>>()
        // For onFrameCaptured, arguments 1, 2 and 4 are kept, and the assertion below reads them
        // as the frame size and the camera id.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HLCameraCallback::class.java)) { _, method, args ->
            if (method.name == "onFrameCaptured") frames.add(listOf(args[1] as Int, args[2] as Int, args[4] as Int))
            else events.add(method.name + args.orEmpty().toList())
            // Boolean methods must get false because null cannot be unboxed to a primitive; every
            // other method gets null.
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as HLCameraCallback
        val camera = HLZebraCamera(activity, callback)

        activity.sendBroadcast(Intent(Constants.ACTION_USB_SIX15_CONNECTED))
        // The broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(camera.isCameraAppropriate)
        // The recorded entry is the method name followed by its argument list, which here holds
        // one value.
        assertTrue("onExternalCameraConnected[102]" in events)
        camera.openCamera(HLCameraSetup(HLCameraCallback.ZEBRA_CAMERA_ID, CallProfile.HD))
        // poll waits up to five seconds because frames may come from another thread; a timeout
        // gives null, which fails the comparison.
        assertEquals(listOf(640, 480, HLCameraCallback.ZEBRA_CAMERA_ID), frames.poll(5, TimeUnit.SECONDS))
        camera.shutdown()
    }
}
