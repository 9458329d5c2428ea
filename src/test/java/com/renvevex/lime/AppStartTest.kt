package com.renvevex.lime

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.renvevex.lime.controllers.welcome.WelcomeActivity
import java.io.File
import java.lang.reflect.Method
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

/**
 * The start as a device does it, with Robolectric as the device: the manifest's content providers, then LimeApp;
 * the launcher activity the manifest names, then each activity the app starts in turn (the one before paused, then
 * stopped), the main looper run after each. It prints the texts the last screen shows and saves it as
 * target/start-screen.png. A new user (nothing saved) ends on the Welcome screen.
 */
@RunWith(DeviceHostRunner::class)
@Config(application = LimeApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun newUserEndsOnWelcomeScreen() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        // installed from a downloaded APK: a device records no installer for it
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown: ActivityController<out Activity>? = null
        var hops = 0
        while (intent != null && hops++ < 10) {
            val component = intent.component ?: intent.resolveActivity(app.packageManager)
            if (component?.packageName == app.packageName) {
                val previous = shown?.pause()
                shown = Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), intent).setup()
                if (previous != null) if (previous.get().isFinishing) previous.stop().destroy() else previous.stop()
                shadowOf(Looper.getMainLooper()).idle()
            } else {
                // the system's own screens (a permission request) stay unanswered
                println("Asked the system: ${intent.action} " +
                    intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.toList().orEmpty())
            }
            intent = shadowOf(app).nextStartedActivity
        }
        val activity = shown!!.get()
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.name}")
        shownTexts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")

        assertTrue(activity is WelcomeActivity)
        assertTrue(activity.findViewById<View>(R.id.signin_email_or_username_txt)?.isShown == true)
        assertTrue(activity.findViewById<View>(R.id.signin_button)?.isShown == true)
    }

    private fun shownTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextInputLayout -> listOfNotNull(v.hint?.toString()) + shownTexts(v.getChildAt(0))
        v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.toString())
        else -> emptyList()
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
