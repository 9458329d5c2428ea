/*
 * Checks that ARCamera's flashlight switch reaches ARCore's flash mode, with ARCore's Session
 * replaced by the DeviceArSession shadow. The test registers back camera "0" with a flash unit and
 * fills in three EGL14 constants. It then builds an ARCamera with a no-op callback and the
 * main-looper handler for both handler arguments. After each setFlashlightOn the main looper is
 * idled, and the flash mode last passed to the shadow's configure is read from its companion
 * field.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.ar.core.CameraConfig
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.torvator.camera.HLCameraCallback
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The flashlight switch in AR mode drives ARCore's torch. ARCore's native part can't run on the JVM, so the
 * device's ARCore session is [DeviceArSession]: it takes the configuration the camera gives it, on back camera "0",
 * whose flash unit the host's camera service reports.
 */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(shadows = [ARCameraTorchTest.DeviceArSession::class])
class ARCameraTorchTest {

    @Test
    fun flashlightSwitchSetsArCoresTorchModeOnACameraWithAFlash() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Camera "0" is the same id the shadow's getCameraConfig reports, so this flash flag
        // belongs to the camera ARCore is configured with.
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", back)
        // a device's EGL constants; the host's EGL14 has no native part to make them
        for ((name, type) in listOf("EGL_NO_DISPLAY" to EGLDisplay::class.java, "EGL_NO_CONTEXT" to EGLContext::class.java, "EGL_NO_SURFACE" to EGLSurface::class.java)) {
            // Each EGL14 field name is paired with its type. The object is made through the
            // constructor that takes a primitive long handle and written into the static field.
            ReflectionHelpers.setStaticField(EGL14::class.java, name, ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 0L)))
        }
        // The proxy answers every HLCameraCallback method with null, so camera callbacks have no
        // effect in this test.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HLCameraCallback::class.java)) { _, _, _ -> null } as HLCameraCallback
        val main = Handler(Looper.getMainLooper())
        // One main-looper handler is passed for both handlers, so anything ARCamera posts to
        // either runs when the main looper is idled. setup(context) runs before availability is
        // asked.
        val camera = ARCamera(callback, main, main, true).apply { setup(context) }
        assertTrue(camera.isFlashlightAvailable())

        camera.setFlashlightOn(true)
        // The new flash mode is read only after idling, as the change may be posted rather than
        // applied inline.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Config.FlashMode.TORCH, DeviceArSession.configured)
        assertTrue(camera.isFlashLightOn())
        camera.setFlashlightOn(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Config.FlashMode.OFF, DeviceArSession.configured)
    }

    @Implements(Session::class, isInAndroidSdk = false)
    class DeviceArSession {
        /**
         * The config object lives on the shadow instance, and getConfig hands out this same object
         * each time. A mode set on it therefore stays on it.
         */
        private val config = object : Config() {
            var mode = FlashMode.OFF
            override fun getFlashMode() = mode
            // apply returns the config itself, keeping setFlashMode chainable like ARCore's own
            // setter.
            override fun setFlashMode(flashMode: FlashMode) = apply { mode = flashMode }
        }

        @Implementation
        fun __constructor__(context: Context, features: Set<Session.Feature>) {}

        @Implementation
        fun getConfig(): Config = config

        @Implementation
        fun configure(config: Config) {
            // Only the flash mode of the config passed in is recorded; the rest of the config is
            // ignored.
            configured = config.flashMode
        }

        @Implementation
        fun getCameraConfig(): CameraConfig = object : CameraConfig() {
            override fun getCameraId() = "0"
        }

        companion object {
            /**
             * The field sits in the companion, so it is shared by every shadow instance. It starts
             * null and keeps the last mode until it is overwritten.
             */
            var configured: Config.FlashMode? = null
        }
    }
}
