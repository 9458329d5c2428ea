package com.renvevex.lime

import android.view.View
import com.renvevex.lime.controllers.welcome.WelcomeActivity
import java.io.File
import java.lang.reflect.Method
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

/**
 * The start as a device does it, with Robolectric as the device (Device): its network leads to the stand-ins when
 * they run (-Dstandin.dir, default /tmp/lime-standins), the manifest's content providers, then LimeApp; the
 * launcher activity the manifest names, then each activity the app starts in turn. It then takes the user's
 * actions (-Dactions="…" or -Dactions.file=…), prints the screen after each, and saves the last screen as
 * <build dir>/start-screen.png; with -Ddevice.dir=<folder> the device keeps its storage there between starts.
 * A new user (nothing saved) with no actions ends on the Welcome screen.
 */
@RunWith(DeviceRunner::class)
@Config(application = LimeApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {

    @Test
    fun start() {
        Device().use { device ->
            val actions = Device.actions()
            device.start().run(actions)
            device.screenshot(File(System.getProperty("build.dir", "target"), "start-screen.png"))
            assertEquals("actions that failed", 0, device.failures)
            if (actions.isEmpty() && !device.restored) {
                val activity = device.activity
                assertTrue(activity is WelcomeActivity)
                assertTrue(activity!!.findViewById<View>(R.id.signin_email_or_username_txt)?.isShown == true)
                assertTrue(activity.findViewById<View>(R.id.signin_button)?.isShown == true)
            }
        }
    }
}

/**
 * Robolectric as a device starting the app: a process (sandbox) of its own, the manifest's content providers
 * created before the Application.
 */
open class DeviceHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquireClass(javaClass).build()

    private var crashHandler: Thread.UncaughtExceptionHandler? = null

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    // the app's crash handler (Crashlytics ends the process) goes with the process
    override fun finallyAfterTest(method: FrameworkMethod) {
        super.finallyAfterTest(method)
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }
}

/**
 * The start's device: what the device has and Robolectric lacks (DeviceShadows: TLS sockets, cameras, audio output,
 * telephony, the FCM token, search), and the stand-ins (package standin) left to the host, so that a test can run them
 * in-process.
 */
open class DeviceRunner(testClass: Class<*>) : DeviceHostRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("standin")
            .addInstrumentedClass("com.google.firebase.messaging.FirebaseMessaging")
            // the JNI library "yuv" loads into one class loader of the JVM: the devices (sandboxes) share its class
            .doNotAcquireClass("com.renvevex.libyuv.ImageTransform").build()

    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> =
        arrayOf(DeviceShadows.TlsSockets::class.java, DeviceShadows.Cameras::class.java, DeviceShadows.Audio::class.java,
            DeviceShadows.Fcm::class.java, DeviceShadows.Packages::class.java,
            DeviceShadows.Search::class.java, DeviceShadows.Telephony::class.java, DeviceShadows.TaskStack::class.java)
}
