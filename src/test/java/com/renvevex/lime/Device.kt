package com.renvevex.lime

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.QueuedWork
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.MailTo
import android.net.NetworkCapabilities
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.menu.MenuView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.util.IdentityHashMap
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The device the README's start runs the app on, Robolectric being the Android host. It does the device's part
 * only: its network leads to the stand-ins (standins.properties: proxy, trusted CA, system properties), its storage
 * can be kept in a folder between starts, it has a browser, a mail app, a document viewer, a back and a front camera,
 * a microphone, runs the app's services, fetches DownloadManager's files and hands on pushes as FCM does; it shows
 * activities as the system does (a task of them, results, dialogs on top) and takes a user's actions, printing the
 * screen after each.
 */
class Device(private val standins: File = File(System.getProperty("standin.dir", "/tmp/lime-standins"))) : Closeable {
    lateinit var app: Application
    /** Actions that failed (not found, the app failed). */
    var failures = 0
    /** True when the storage came from a device folder (a restart rather than a new device). */
    var restored = false
    val activity: Activity? get() = if (home) null else stack.lastOrNull()?.controller?.get()

    private val deviceDir = System.getProperty("device.dir")?.let(::File)
    private val undo = ArrayList<() -> Unit>()
    private val stack = ArrayList<Shown>()
    private val closing = ArrayList<Pair<Shown, Instant>>()
    private val below = IdentityHashMap<Intent, List<Intent>>()
    private val asked = ArrayList<Pair<Activity?, Intent>>()
    private val picking = ArrayList<Pair<Activity?, Intent>>()
    private val fromThreads = ConcurrentLinkedQueue<() -> Unit>()
    private val notified = WeakHashMap<Any, Boolean>()
    private val posted = HashSet<String>()
    private var toasts = 0
    /** The toasts shown, and how many had shown before the action before this one (a wait sees the ones after). */
    private val toastTexts = ArrayList<String>()
    private var lastToasts = 0
    private var actionToasts = 0
    private var nextDownload = 0L
    private var startIds = 0
    private val starts = ArrayList<Intent>()
    private var lastFrame = Instant.EPOCH
    private var display: Bitmap? = null
    private var lastStep = Instant.now()
    /** How far the last step's frames moved the looper's clock past the real time. */
    private var ahead = 0L
    /** The user is on the home screen (`home`): the app's task is in the background. */
    private var home = false

    private class Shown(val controller: ActivityController<out Activity>, val request: Intent, val requestCode: Int,
                        val caller: Activity?, var resumed: Boolean = true, var below: List<Intent> = emptyList())

    /** Points the network, restores the storage, creates the app and starts its launcher activity. */
    fun start(): Device {
        // a crash on another of the app's threads is printed, then ends the process, as Android's handler does
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            println("FATAL EXCEPTION: ${thread.name}")
            e.printStackTrace(System.out)
            System.exit(10)
        }
        point()
        val id = storage()
        pushToken = "fcm-$id"
        property("robolectric.bindRealServices", "true")
        for ((index, facing) in listOf(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT).withIndex()) {
            ShadowCamera.addCameraInfo(index, Camera.CameraInfo().apply { this.facing = facing; orientation = if (index == 0) 90 else 270 })
        }
        // its shared storage is mounted, with 8 GB of 16 free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        for (volume in listOf(Environment.getExternalStorageDirectory(), Environment.getDataDirectory())) {
            ShadowStatFs.registerStats(volume, 4_000_000, 2_000_000, 2_000_000)
        }
        // every sound or video the app plays is a second long; a looping one starts over once a second (Robolectric's own
        // restart is scheduled twice, so a looping tone's rounds doubled each second until the looper never came to rest)
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(1000, 0).apply {
                events.clear()
                scheduleEventAtOffset(1000) { player, shadow ->
                    if (!player.isLooping) { shadow.doStop(); shadow.invokeCompletionListener() }
                    else { shadow.setCurrentPosition(0); shadow.doStart(); shadow.handler.removeMessages(ShadowMediaPlayer.MEDIA_EVENT) }
                }
            }
        }
        // the display's frames come in the looper's steps only, so an endless animation holds up no activity's start
        ShadowChoreographer.setPaused(true)
        undo += { ShadowChoreographer.setPaused(false) }
        // the maker the device reports (-Ddevice.maker=vuzix, "RealWear inc.", Zebra), read by the app's device profile
        System.getProperty("device.maker")?.let(ShadowBuild::setManufacturer)
        // the device's language (-Ddevice.locale=de): its default locale and its resources' configuration
        System.getProperty("device.locale")?.let { tag ->
            val old = Locale.getDefault()
            Locale.setDefault(Locale.forLanguageTag(tag))
            undo += { Locale.setDefault(old) }
            RuntimeEnvironment.setQualifiers("+" + Locale.forLanguageTag(tag).let { if (it.country.isEmpty()) it.language else "${it.language}-r${it.country}" })
        }
        app = ApplicationProvider.getApplicationContext()
        // the cameras above and a microphone
        for (feature in listOf(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_MICROPHONE)) {
            shadowOf(app.packageManager).setSystemFeature(feature, true)
        }
        // its network reaches the internet and is validated (WorkManager's network constraint asks both)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, NetworkCapabilities(connectivity.getNetworkCapabilities(connectivity.activeNetwork))
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // installed from a downloaded APK: a device records no installer for it
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        installApps()
        // a media player, as most devices have one
        installApp(PLAYER, IntentFilter(Intent.ACTION_VIEW).apply {
            listOf("http", "https", "content", "file").forEach(::addDataScheme)
            addDataType("video/*")
            addDataType("audio/*")
        })
        installApp(FILES, *listOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK)
            .map { IntentFilter(it, "*/*").apply { addCategory(Intent.CATEGORY_OPENABLE) } }.toTypedArray())
        Robolectric.setupContentProvider(DeviceFiles::class.java, DeviceFiles.AUTHORITY)
        // with -Ddevice.hud the HUD service app of a Six15 headset is installed (`headset on` / `headset off` plugs it)
        if (System.getProperty("device.hud") != null) ComponentName("com.quavirix.hudservice", "com.quavirix.hudservice.HudService").let {
            shadowOf(app.packageManager).addServiceIfNotPresent(it)
            shadowOf(app.packageManager).addIntentFilterForService(it, android.content.IntentFilter("com.quavirix.hudservice.SERVICE"))
        }
        // FCM hands a new device its token
        if (!restored) fcm(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", pushToken))
        // with -Ddevice.launch=false only the app's process starts (as for a push), no activity
        if (System.getProperty("device.launch") != "false") launcher()
        settle()
        printScreen()
        return this
    }

    /** Runs the user's actions, printing the screen after each. */
    fun run(actions: List<String>) = actions.forEach(::act)

    /** Lets the app finish writing its storage (in the device folder) and gives the JVM its network back. */
    override fun close() {
        try {
            if (::app.isInitialized && deviceDir != null) {
                QueuedWork.waitToFinish()
                val saved = File(deviceDir, "data")
                File(saved, "cache").deleteRecursively()
                File(saved, "code_cache").deleteRecursively()
                println("Device storage saved to $saved")
            }
        } finally {
            undo.asReversed().forEach { it() }
        }
    }

    // ---- the network: the stand-ins' proxy for every name but this machine's own, their CA trusted

    private fun point() {
        val file = File(standins, "standins.properties")
        if (!file.exists()) {
            println("No stand-ins: $file is missing, so the device reaches no server")
            return
        }
        val published = Properties().apply { file.reader().use(::load) }
        for (name in published.stringPropertyNames()) {
            if (name.startsWith("sysprop.")) property(name.removePrefix("sysprop."), published.getProperty(name))
        }
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), published.getProperty("proxy.port").toInt()))
        val selector = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(
                if (uri.scheme in setOf("http", "https") && !loopback(uri.host)) proxy else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) {}
        })
        undo += { ProxySelector.setDefault(selector) }
        val password = published.getProperty("truststore.password")
        property("javax.net.ssl.trustStore", published.getProperty("truststore"))
        property("javax.net.ssl.trustStorePassword", password)
        property("javax.net.ssl.trustStoreType", published.getProperty("truststore.type"))
        val store = KeyStore.getInstance(published.getProperty("truststore.type"))
        File(published.getProperty("truststore")).inputStream().use { store.load(it, password.toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        val defaults = SSLContext.getDefault() to HttpsURLConnection.getDefaultSSLSocketFactory()
        SSLContext.setDefault(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        undo += { SSLContext.setDefault(defaults.first); HttpsURLConnection.setDefaultSSLSocketFactory(defaults.second) }
        println("Network: stand-ins' proxy on port ${published.getProperty("proxy.port")}, their CA trusted ($file)")
    }

    private fun loopback(host: String?) = host == null || host == "localhost" || host.startsWith("127.") || host == "[::1]" || host == "::1"

    private fun property(name: String, value: String?) {
        val old = System.getProperty(name)
        if (value == null) System.clearProperty(name) else System.setProperty(name, value)
        undo += { if (old == null) System.clearProperty(name) else System.setProperty(name, old) }
    }

    // ---- storage: the app's data folder is the device folder's, as the app writes it (a stopped run keeps it); the device's id

    private fun storage(): String {
        val idFile = deviceDir?.let { File(it, "android_id") }
        val id = idFile?.takeIf { it.exists() }?.readText()?.trim()
            ?: UUID.randomUUID().toString().replace("-", "").take(16).also { idFile?.apply { parentFile.mkdirs(); writeText(it) } }
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, id)
        val saved = deviceDir?.let { File(it, "data") }
        if (saved != null) {
            restored = saved.isDirectory
            val data = RuntimeEnvironment.getTempDirectory().createIfNotExists(BuildConfig.APPLICATION_ID + "-dataDir")
            data.toFile().deleteRecursively()
            Files.createSymbolicLink(data, saved.apply { mkdirs() }.absoluteFile.toPath())
            if (restored) println("Device storage restored from $saved")
        }
        return id
    }

    // ---- time: the main looper runs in small steps, its clock moving with the real one, so other threads' work lands

    private fun step() {
        Thread.sleep(STEP)
        // whole milliseconds, as the looper's clock takes them; the rest goes to the next step
        val elapsed = Duration.ofMillis(Duration.between(lastStep, Instant.now()).toMillis())
        lastStep += elapsed
        val until = SystemClock.uptimeMillis() - ahead + elapsed.toMillis()
        val looper = shadowOf(Looper.getMainLooper())
        // the tasks due by the real time, one at a time: a frame drawn moves the clock on a frame (15 ms) and asks for
        // the next at once, so an endless animation's frames wait for the real time to reach them (idleFor ran them on)
        ShadowChoreographer.setPaused(false)
        try {
            while (looper.nextScheduledTaskTime.toMillis() in 1..until) looper.runOneTask()
        } finally {
            ShadowChoreographer.setPaused(true)
        }
        if (SystemClock.uptimeMillis() < until) ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()))
        ahead = SystemClock.uptimeMillis() - until
        follow()
    }

    /** Lets the app work until the screen stays the same for a second (at least 1.5 s, at most 6 s). */
    private fun settle() {
        val start = Instant.now()
        var last = ""
        var since = start
        while (true) {
            step()
            val now = Instant.now()
            val shown = signature()
            if (shown != last) { last = shown; since = now }
            val elapsed = Duration.between(start, now).toMillis()
            if (elapsed > 6000 || elapsed > 1500 && Duration.between(since, now).toMillis() > 1000) return
        }
    }

    private fun signature() = activity?.javaClass?.name + windows().joinToString { shownTexts(it).joinToString() }

    /** What the system does between the app's steps: activities started and finished, services, downloads... */
    private fun follow() {
        while (true) fromThreads.poll()?.invoke() ?: break
        // FCM: what the stand-ins' main server sent to this device's token (<standin.dir>/fcm/<token>) reaches the app as it comes
        File(standins, "fcm/$pushToken").takeIf { it.isFile && it.readText().endsWith("\n") }
            ?.let { outbox -> outbox.readLines().also { outbox.delete() }.filter(String::isNotBlank).forEach(::push) }
        val started = generateSequence { shadowOf(app).nextStartedActivityForResult }.toList().asReversed()
        @Suppress("ControlFlowWithEmptyBody") while (shadowOf(app).nextStartedActivity != null) {}
        val together = DeviceShadows.TaskStack.together
        val waiting = ArrayList<Intent>()
        for ((i, next) in started.withIndex()) {
            // activities started together: the last starts now, the ones below it wait in the task until they are reached
            if (together.remove(next.intent) && started.getOrNull(i + 1)?.intent in together) {
                waiting += next.intent
                continue
            }
            below[next.intent] = waiting.toList()
            waiting.clear()
            launch(next.intent, next.requestCode)
        }
        for (shown in stack.toList().asReversed()) if (shown.controller.get().isFinishing) finished(shown)
        for ((shown, since) in closing.toList()) {
            if (Duration.between(since, Instant.now()) < CLOSING) continue
            closing.remove(shown to since)
            if (shown.resumed) shown.controller.stop()
            shown.controller.destroy()
        }
        services()
        downloads()
        surfaces()
        if (Duration.between(lastFrame, Instant.now()).toMillis() >= 100) {
            lastFrame = Instant.now()
            DeviceShadows.Cameras.previewing().forEach { it.deliverFrame() }
            drawFrame()
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            toastTexts += ShadowToast.getTextOfLatestToast()
        }
        for (sbn in notifications()) {
            val line = texts(sbn.notification).joinToString(" — ")
            if (posted.add("${sbn.key} $line")) println("Notification: $line")
        }
    }

    // ---- activities: a task, as the system keeps it

    private fun launch(intent: Intent, requestCode: Int) {
        if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            asked += activity to intent
            println("Asked the system: ${intent.action} " +
                intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.toList().orEmpty())
            return
        }
        val target = intent.component ?: app.packageManager.queryIntentActivities(intent, 0)
            .sortedBy { it.activityInfo.packageName != app.packageName }.firstOrNull()?.activityInfo
            ?.let { ComponentName(it.packageName, it.name) }
        when (target?.packageName) {
            app.packageName -> open(target, intent, requestCode)
            BROWSER -> browse(intent.dataString)
            CAMERA -> takePicture(intent)
            MAIL -> mail(intent)
            VIEWER -> view(intent)
            PLAYER -> play(intent.data)
            FILES -> picking += activity to intent
            else -> {
                println("Asked the system: ${intent.action ?: intent.component?.className} ${intent.dataString ?: intent.type ?: ""}")
                // a question for a result (a file to pick, the screen capture's consent) waits for the user's answer
                if (requestCode >= 0) asked += activity to intent
            }
        }
    }

    /** The launcher's icon: the app's task comes back to the front, or its launcher activity starts. */
    private fun launcher() {
        val top = stack.lastOrNull()
        home = false
        if (top == null) launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
        else if (!top.resumed) { top.controller.restart().resume().topActivityResumed(true); top.resumed = true }
    }

    private fun open(target: ComponentName, intent: Intent, requestCode: Int) {
        home = false
        val cls = Class.forName(target.className).asSubclass(Activity::class.java)
        val mode = app.packageManager.getActivityInfo(target, 0).launchMode
        val waiting = below.remove(intent).orEmpty()
        val clearTask = (waiting + intent).any { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 }
        val existing = stack.indexOfLast { it.controller.get().javaClass == cls }
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE
        val clearTop = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK ||
            mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
        if (!clearTask && existing >= 0 && (clearTop || singleTop && existing == stack.lastIndex)) {
            while (stack.lastIndex > existing) destroy(stack.last())
            if (singleTop) {
                val shown = stack.last()
                if (shown.resumed) shown.controller.pause() else shown.controller.restart()
                shown.controller.newIntent(intent).resume()
                shown.resumed = true
                return
            }
            destroy(stack.last())
        }
        val caller = activity
        val previous = stack.lastOrNull()
        if (previous?.resumed == true) previous.controller.pause()
        val controller = Robolectric.buildActivity(cls, Intent(intent).setComponent(target)).create()
        // one that finishes in onCreate is not started, as on a phone
        val started = !controller.get().isFinishing
        if (started) controller.start().postCreate(null).resume().visible().topActivityResumed(true)
        stack += Shown(controller, intent, requestCode, caller, started, waiting)
        if (clearTask) stack.dropLast(1).forEach(::destroy)
        else if (previous?.resumed == true) { previous.controller.stop(); previous.resumed = false }
    }

    private fun destroy(shown: Shown) {
        stack.remove(shown)
        if (shown.resumed) shown.controller.pause().stop()
        shown.controller.destroy()
    }

    /**
     * An activity finished: it pauses, its result goes to the one that asked, the one below comes back; it is stopped
     * and destroyed once the screen has changed over (CLOSING), as the system does when the next one is idle.
     */
    private fun finished(shown: Shown) {
        val wasTop = shown === stack.last()
        val index = stack.indexOf(shown)
        stack.remove(shown)
        if (shown.resumed) shown.controller.pause()
        closing += shown to Instant.now()
        // the activities waiting below it in the task: now below the one above it, or the last of them starts
        val waiting = shown.below.lastOrNull()
        if (!wasTop) stack[index].below = shown.below + stack[index].below
        else if (waiting != null) {
            below[waiting] = shown.below.dropLast(1)
            return launch(waiting, -1)
        }
        val next = stack.lastOrNull()
        if (wasTop && next != null && !next.resumed) next.controller.restart()
        val caller = shown.caller
        if (shown.requestCode >= 0 && caller != null && !caller.isDestroyed) {
            val finished = shadowOf(shown.controller.get())
            shadowOf(caller).receiveResult(shown.request, finished.resultCode, finished.resultIntent)
        }
        if (wasTop && next != null && !next.resumed) { next.controller.resume().topActivityResumed(true); next.resumed = true }
    }

    // ---- the screen

    /** The top activity's window and the windows over it (dialogs, popups), bottom first. */
    private fun windows(): List<View> {
        val top = activity ?: return emptyList()
        val decor = top.window.decorView
        return WindowManagerGlobal.getInstance().windowViews.filter { view ->
            view === decor || view.isShown && (view.layoutParams as? WindowManager.LayoutParams)?.token
                .let { it == null || it === top.window.attributes.token || it === decor.windowToken }
        }
    }

    fun printScreen() {
        val top = activity
        if (top == null) {
            println("Screen: the home screen (no activity of the app)")
            return
        }
        println("Screen: ${top.javaClass.name}")
        for (window in windows()) {
            if (window !== top.window.decorView) println("  [window]")
            shownTexts(window).forEach { println("  $it") }
        }
    }

    fun shownTexts(v: View): List<String> = when {
        !seen(v) -> emptyList()
        v is ViewRootForTest -> nodes(v).flatMap(::labels)
        v is TextInputLayout -> listOfNotNull(v.hint?.toString()) + shownTexts(v.getChildAt(0)) + listOfNotNull(v.error?.toString())
        // a tab's badge shows beside its title: "Messages (2)"
        v is NavigationBarView -> (0 until v.menu.size()).map(v.menu::getItem).map { item -> item.title.toString() +
            (v.getBadge(item.itemId)?.takeIf { it.isVisible }?.let { " (${if (it.hasNumber()) it.number else "•"})" } ?: "") }
        v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
        v is TextView -> listOfNotNull(when {
            v is CompoundButton -> (if (v.isChecked) "[x] " else "[ ] ") + v.text
            v.text.isNullOrBlank() -> v.hint?.toString()
            v.transformationMethod is PasswordTransformationMethod -> "•".repeat(v.text.length)
            else -> v.text.toString()
        }, v.error?.toString())
        else -> emptyList()
    }

    /** The screen as a PNG: the activity's window and the windows over it where the system puts them. */
    fun screenshot(png: File) {
        val shown = drawFrame() ?: return
        png.parentFile?.mkdirs()
        png.outputStream().use { shown.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /** Draws the screen as the display does each frame (scrolls and drags that move in draw move on). */
    private fun drawFrame(): Bitmap? {
        val decor = activity?.window?.decorView?.takeIf { it.width > 0 && it.height > 0 } ?: return null
        val bitmap = display?.takeIf { it.width == decor.width && it.height == decor.height }
            ?: Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { display = it }
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (window in windows()) {
            val params = window.layoutParams as? WindowManager.LayoutParams
            if (window !== decor && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val sub = params != null && params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
            val vertical = (params?.gravity ?: 0) and Gravity.VERTICAL_GRAVITY_MASK
            canvas.save()
            when {
                window === decor -> {}
                sub -> canvas.translate(params!!.x.toFloat(), params.y.toFloat())
                else -> canvas.translate((decor.width - window.width) / 2f, when (vertical) {
                    Gravity.BOTTOM -> decor.height - window.height
                    Gravity.TOP -> 0
                    else -> (decor.height - window.height) / 2
                }.toFloat())
            }
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    // ---- the user's actions

    private fun act(line: String) {
        println("> $line")
        lastToasts = actionToasts.also { actionToasts = toastTexts.size }
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        // while the system asks (a permission, a consent), nothing behind its question can be touched; back denies
        val error = if (asked.isNotEmpty() && verb !in setOf("allow", "deny", "back", "pick", "wait", "push", "headset", "home", "launch")) {
            "the system's question is open: answer it first (allow, deny, or back to deny)"
        } else attempt {
            when (verb) {
                "type" -> type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "enter" -> enter()
                "tap" -> tap(rest, false)
                "long" -> tap(rest, true)
                "back" -> if (asked.isNotEmpty()) answer(false) else back()
                "menu" -> menu(rest)
                "scroll" -> scroll(if (rest == "up") -1 else 1)
                "open" -> null.also { launch(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1) }
                "push" -> push(rest)
                "notification" -> notification(rest)
                "allow", "deny" -> answer(verb == "allow")
                "pick" -> pick(File(rest))
                "home" -> null.also { stack.lastOrNull()?.takeIf { it.resumed }?.let { it.controller.pause().stop(); it.resumed = false }; home = true }
                "launch" -> null.also { launcher() }
                "headset" -> null.also { app.sendBroadcast(Intent("com.quavirix.usbservice.USB_" + if (rest == "off") "DISCONNECTED" else "CONNECTED")) }
                "swipe" -> swipe(rest.substringBeforeLast(' ').takeIf { rest.substringAfterLast(' ') in DIRECTIONS } ?: rest,
                    rest.substringAfterLast(' ').takeIf { it in DIRECTIONS } ?: "right")
                "wait" -> wait(rest)
                else -> "unknown action; known: type, enter, tap, long, back, menu, scroll, open, push, notification, allow, deny, pick, swipe, home, launch, headset, wait"
            }
        } ?: if (verb == "wait" && rest.toLongOrNull() != null) null else attempt { settle(); null }
        if (error != null) {
            println("! $error")
            failures++
        }
        printScreen()
    }

    /** Runs a step of the user's; what the app throws meanwhile is a crash, printed and counted as a failure. */
    private fun attempt(work: () -> String?): String? = try {
        work()
    } catch (e: Throwable) {
        e.printStackTrace(System.out)
        "the app failed: $e"
    }

    private fun byId(name: String): View? = runCatching { R.id::class.java.getField(name).getInt(null) }.getOrNull()
        ?.let { id -> windows().asReversed().firstNotNullOfOrNull { w -> walk(w).firstOrNull { it.id == id || (it as? MenuView.ItemView)?.itemData?.itemId == id } } }

    private fun type(id: String, text: String): String? {
        val view = byId(id) ?: windows().asReversed().flatMap(::walk).firstOrNull { it is EditText && it.hint?.contains(id, true) == true }
            ?: return "no field $id on the screen"
        val field = (view as? TextInputLayout)?.editText ?: view as? EditText
            ?: walk(view).firstNotNullOfOrNull { it as? EditText } ?: return "$id is no text field"
        field.requestFocus()
        field.setText(text)
        field.setSelection(field.text.length)
        return null
    }

    /** The keyboard's action key (search, send, done) on the field that has the focus. */
    private fun enter(): String? {
        val field = windows().asReversed().flatMap(::walk).firstOrNull { it is EditText && it.isFocused } as EditText?
            ?: return "no field has the focus"
        field.onEditorAction((field.imeOptions and EditorInfo.IME_MASK_ACTION).takeIf { it != EditorInfo.IME_ACTION_UNSPECIFIED }
            ?: EditorInfo.IME_ACTION_DONE)
        return null
    }

    private fun tap(what: String, long: Boolean): String? {
        byId(what)?.let { return click(it, long) }
        val views = windows().asReversed().flatMap(::walk)
        var miss: String? = null
        // a label on a view that takes no tap (a heading) is passed over for the next one showing the text (its button)
        for (matches in listOf<(String) -> Boolean>({ it.equals(what, true) }, { it.contains(what, true) })) {
            for (v in views) {
                val missed = if (v is ViewRootForTest) nodes(v).firstOrNull { node -> labels(node).any(matches) }?.let { click(it, long) ?: return null }
                    else if (labels(v).any(matches)) click(v, long) ?: return null else null
                miss = miss ?: missed
            }
        }
        return miss ?: "nothing shows \"$what\""
    }

    /** Shown and not beside the window (as a pager's other pages are); laid out with no width, it draws nothing. */
    private fun seen(v: View): Boolean {
        val at = IntArray(2).also(v::getLocationInWindow)
        return v.isShown && (v.width == 0 && !v.isLaidOut || v.width > 0 && at[0] < v.rootView.width && at[0] + v.width > 0)
    }

    private fun walk(v: View): List<View> =
        if (!seen(v)) emptyList() else listOf(v) + if (v is ViewGroup && v !is ViewRootForTest) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()

    private fun labels(v: View) = listOfNotNull((v as? TextView)?.text?.toString(), v.contentDescription?.toString(),
        (v as? TextInputLayout)?.hint?.toString(), (v as? TextView)?.hint?.toString()).filter(String::isNotBlank)

    /** Taps the view, or the list item or clickable view holding it, as a finger on it would. */
    private fun click(view: View, long: Boolean): String? {
        var v: View? = view
        while (v != null) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                val id = parent.getItemIdAtPosition(position)
                if (long) parent.onItemLongClickListener?.onItemLongClick(parent, v, position, id) else parent.performItemClick(v, position, id)
                return null
            }
            if (if (long) v.isLongClickable else v.isClickable || v.hasOnClickListeners()) {
                // a menu item's row with an action view (the drawer's switch): the finger lands on the action view
                (v as? MenuView.ItemView)?.itemData?.actionView?.takeIf { it.isShown && it.isClickable && !long }?.let { return click(it, false) }
                if (!v.isEnabled) return "it is disabled"
                // a view that acts on touch itself (an exposed dropdown opens on it) gets a finger's touch, which also clicks it
                if (!long && shadowOf(v).onTouchListener != null) return touchMiddle(v)
                if (long) v.performLongClick() else v.performClick()
                return null
            }
            v = parent as? View
        }
        // a group that takes no tap itself: the finger on its middle lands on what lies there (a rating bar's star)
        if (!long && view is ViewGroup) return touchMiddle(view)
        return if (long) "it does not respond to a long press" else "it does not respond to a tap"
    }

    private fun touchMiddle(view: View): String? {
        val at = IntArray(2).also(view::getLocationInWindow)
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        return null
    }

    private fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(root.semanticsOwner.rootSemanticsNode)
    }

    private fun labels(node: SemanticsNode) = with(node.config) {
        getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun click(node: SemanticsNode, long: Boolean): String? {
        var n: SemanticsNode? = node
        while (n != null) {
            val action = n.config.getOrNull(if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick)?.action
            if (action != null) return null.also { action() }
            n = n.parent
        }
        return if (long) "it does not respond to a long press" else "it does not respond to a tap"
    }

    /** The back key: to the dialog or popup on top, else to the activity (targetSdk 34, no predictive back). */
    private fun back(): String? {
        val top = activity ?: return "no activity of the app is shown"
        val window = windows().last()
        if (window === top.window.decorView) {
            top.onBackPressed()
        } else {
            val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
            window.dispatchKeyEvent(down)
            window.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
        }
        return null
    }

    private fun menu(title: String): String? {
        for (v in windows().asReversed().flatMap(::walk)) {
            val menu = (v as? androidx.appcompat.widget.Toolbar)?.menu ?: (v as? android.widget.Toolbar)?.menu ?: continue
            fun items(m: android.view.Menu): List<android.view.MenuItem> =
                (0 until m.size()).map(m::getItem).flatMap { listOf(it) + (it.subMenu?.let(::items) ?: emptyList()) }
            val item = items(menu).firstOrNull { it.title?.toString().equals(title, true) } ?: continue
            if (!item.isVisible || !item.isEnabled) return "\"$title\" is ${if (item.isVisible) "disabled" else "hidden"}"
            // an item shown as its action view (a Save button) is tapped there
            item.actionView?.takeIf { it.isShown }?.let { return click(it, false) }
            return if (menu.performIdentifierAction(item.itemId, 0)) null else "\"$title\" did nothing"
        }
        return "no menu item \"$title\""
    }

    private fun scroll(direction: Int): String? {
        val list = windows().asReversed().flatMap(::walk).filter { it.canScrollVertically(direction) }.maxByOrNull { it.height }
            ?: return "nothing to scroll"
        list.scrollBy(0, direction * list.height * 3 / 4)
        return null
    }

    private fun wait(what: String): String? {
        val seconds = what.toLongOrNull()
        val until = Instant.now().plusSeconds(seconds ?: 60)
        while (Instant.now().isBefore(until)) {
            if (seconds == null && (windows().flatMap(::shownTexts) + notifications().flatMap { texts(it.notification) } + toastTexts.drop(lastToasts))
                    .any { it.contains(what, true) }) return null
            step()
        }
        return if (seconds == null) "\"$what\" did not show within 60 s" else null
    }

    /** The user answers the system's latest question: permissions, or another's (the screen capture's consent). */
    private fun answer(allow: Boolean): String? {
        val (caller, intent) = asked.removeLastOrNull() ?: return "the system asks nothing"
        if (intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") {
            // the screen capture's consent hands back the projection the system made for the app
            val consent = if (allow && intent.component?.className?.endsWith("MediaProjectionPermissionActivity") == true) projection() else Intent()
            caller?.let { shadowOf(it).receiveResult(intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, consent) }
            return null
        }
        val names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
        if (allow) shadowOf(app).grantPermissions(*names)
        val result = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        caller?.let { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", result)) }
        return null
    }

    /** A finger's stroke over the view (or the one showing the text), through its middle across half of it (a drawn line, a page turned). */
    private fun swipe(what: String, direction: String): String? {
        val view = byId(what) ?: windows().asReversed().flatMap(::walk).firstOrNull { v -> labels(v).any { it.equals(what, true) } }
            ?: return "nothing shows \"$what\""
        val start = SystemClock.uptimeMillis()
        val (dx, dy) = mapOf("right" to (1 to 0), "left" to (-1 to 0), "down" to (0 to 1), "up" to (0 to -1)).getValue(direction)
        for (i in 0..10) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val f = (i - 5) * 0.05f
            val event = MotionEvent.obtain(start, start + i * 20L, action, view.width * (0.5f + dx * f), view.height * (0.5f + dy * f), 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            step()
        }
        return null
    }

    // ---- services, pushes, notifications

    /** The app's own services: one instance each, shared with Robolectric's real bound services (bindRealServices). */
    private fun service(component: ComponentName): Service? = withRecords { records ->
        val record = records.getOrPut(component) {
            Class.forName("org.robolectric.shadows.RealBoundServices\$ServiceRecord").getDeclaredConstructor(ComponentName::class.java)
                .apply { isAccessible = true }.newInstance(component)
                .also { r -> r.javaClass.getDeclaredMethod("create").apply { isAccessible = true }.invoke(r) }
        }
        field(record, "service") as Service?
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> withRecords(use: (MutableMap<ComponentName, Any>) -> T): T {
        val bound = field(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "realBoundServices",
            ShadowInstrumentation::class.java)!!
        return synchronized(bound) { use(field(bound, "records") as MutableMap<ComponentName, Any>) }
    }

    private fun field(target: Any, name: String, type: Class<*> = target.javaClass): Any? =
        type.getDeclaredField(name).apply { isAccessible = true }.get(target)

    private fun services() {
        starts += generateSequence { shadowOf(app).nextStartedService }.toList().asReversed()
        for (intent in starts.toList()) {
            val component = intent.component ?: app.packageManager.resolveService(intent, 0)?.serviceInfo
                ?.let { ComponentName(it.packageName, it.name) }
            if (component?.packageName != app.packageName) { starts.remove(intent); continue }
            // a service still being created for a bind gets its start at the next step
            val service = service(component) ?: continue
            starts.remove(intent)
            service.onStartCommand(intent, 0, ++startIds)
            // a started service runs on when its clients unbind (Robolectric's would end), until it is stopped
            withRecords { @Suppress("UNCHECKED_CAST") (field(it.getValue(component), "connections") as MutableSet<Any>).add(STARTED) }
        }
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.mapNotNull { it.component }.toSet()
        withRecords { records ->
            for ((component, record) in records.entries.toList()) {
                val service = field(record, "service") as Service? ?: continue
                val stop = component in stopped || shadowOf(service).isStoppedBySelf
                val connections = field(record, "connections") as MutableSet<*>
                if (stop) connections.remove(STARTED)
                if (stop && connections.isEmpty()) {
                    records.remove(component)
                    record.javaClass.getDeclaredMethod("unbindAndDestroy").apply { isAccessible = true }.invoke(record)
                }
            }
        }
    }

    /** A message as FCM hands it to the app's messaging service, on a thread of its own. */
    private fun push(data: String): String? {
        fcm(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", UUID.randomUUID().toString())
            .putExtra("from", "device-push").apply {
                data.split(Regex(",(?=[\\w.-]+=)")).forEach { putExtra(it.substringBefore('=').trim(), it.substringAfter('=')) }
            })
        return null
    }

    private fun fcm(intent: Intent) {
        val info = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!.serviceInfo
        val service = service(ComponentName(info.packageName, info.name)) as FirebaseMessagingService
        val worker = thread { service.handleIntent(intent.setComponent(ComponentName(info.packageName, info.name))) }
        while (worker.isAlive) step()
    }

    private fun notifications() = app.getSystemService(NotificationManager::class.java).activeNotifications.toList()

    private fun texts(n: Notification) = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT)
        .mapNotNull { n.extras.getCharSequence(it)?.toString() }.distinct() +
        (n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.mapNotNull { (it as? android.os.Bundle)?.getCharSequence("text")?.toString() } ?: emptyList())

    /** The user taps a posted notification (one showing the text), or its action button with that title. */
    private fun notification(what: String): String? {
        val manager = app.getSystemService(NotificationManager::class.java)
        for (sbn in notifications().reversed()) {
            val n = sbn.notification
            n.actions?.firstOrNull { it.title?.toString().equals(what, true) }?.let { it.actionIntent.send(); return null }
            if (texts(n).any { it.contains(what, true) }) {
                val content = n.contentIntent ?: return "the notification opens nothing"
                content.send()
                if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(sbn.tag, sbn.id)
                return null
            }
        }
        return "no notification shows \"$what\""
    }

    // ---- the browser (custom tabs, links the app does not handle), the camera app, the mail app, the document viewer
    // and DownloadManager

    private fun installApps() {
        val packages = shadowOf(app.packageManager)
        val browser = ComponentName(BROWSER, "$BROWSER.Browser")
        packages.installPackage(android.content.pm.PackageInfo().apply {
            packageName = BROWSER
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = BROWSER }
        })
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, android.content.IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        val tabs = ComponentName(BROWSER, "$BROWSER.CustomTabs")
        packages.addServiceIfNotPresent(tabs)
        packages.addIntentFilterForService(tabs, android.content.IntentFilter("android.support.customtabs.action.CustomTabsService"))
        installApp(CAMERA, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE))
        // a mail app and a document viewer (its files: content and file Uris), unless -Ddevice.office=false
        if (System.getProperty("device.office") != "false") {
            installApp(MAIL, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
            installApp(VIEWER, IntentFilter(Intent.ACTION_VIEW).apply { DOCUMENTS.forEach(::addDataType) })
        }
        // the system's own screens: permissions, the chooser, the dialer, an app's settings, the screen capture's consent
        installApp(app.packageManager.permissionControllerPackageName, IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS"))
        installApp(SYSTEM, IntentFilter(Intent.ACTION_CHOOSER), IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel") },
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package") })
        app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component?.let(packages::addActivityIfNotPresent)
        // starting what no app on the device handles throws ActivityNotFoundException, as on a phone
        shadowOf(app).checkActivities(true)
    }

    /**
     * The camera app takes a picture with the back camera (DeviceCamera), or records a 2 s video, into the place the
     * app names, and returns.
     */
    private fun takePicture(intent: Intent) {
        val output = IntentCompat.getParcelableExtra(intent, MediaStore.EXTRA_OUTPUT, Uri::class.java)
        val video = intent.action == MediaStore.ACTION_VIDEO_CAPTURE
        val bytes = if (video) standin.http.Media.mp4("camera", 2) else DeviceCamera.jpeg(1280, 960)
        output?.let { app.contentResolver.openOutputStream(it)!!.use { out -> out.write(bytes) } }
        println("Camera app: ${if (video) "a video" else "a picture"} into $output")
        activity?.let { shadowOf(it).receiveResult(intent, if (output != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent()) }
    }

    /** The mail app opens a new mail to the link's address, with its subject. */
    private fun mail(intent: Intent) {
        val mail = MailTo.parse(intent.dataString!!)
        println("Mail app: a mail to ${mail.to}, subject \"${mail.subject.orEmpty()}\"")
    }

    /** The document viewer shows the document, read through the Uri the app granted it. */
    private fun view(intent: Intent) {
        val uri = intent.data!!
        println("Viewer: " + try {
            val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
            val size = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size }
            "$name (${intent.type ?: app.contentResolver.getType(uri)}, $size bytes)"
        } catch (e: Exception) {
            "$uri failed: $e"
        })
    }

    /** Another app on the device, with an activity for each of the filters (all in the default category). */
    private fun installApp(name: String, vararg filters: IntentFilter) {
        val activity = ComponentName(name, "$name.Main")
        shadowOf(app.packageManager).apply {
            installPackage(android.content.pm.PackageInfo().apply {
                packageName = name
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = name }
            })
            addActivityIfNotPresent(activity)
            filters.forEach { addIntentFilterForActivity(activity, it.apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        }
    }

    /** The user picks a file in the system's file picker the app opened (the latest one); the app gets it to read. */
    private fun pick(file: File): String? {
        val (caller, intent) = picking.removeLastOrNull() ?: asked.lastOrNull { it.second.action in PICKERS }?.also(asked::remove)
            ?: return "no file picker is open"
        if (!file.isFile) return "no file $file"
        caller?.let { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, Intent().setData(DeviceFiles.uri(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
        return null
    }

    /** The player loads the video or sound (through the network, or from the app's file) and plays it. */
    private fun play(uri: Uri?) {
        println("Player: $uri")
        thread(isDaemon = true) {
            val played = try {
                val bytes = (if (uri!!.scheme!!.startsWith("http")) URL(uri.toString()).openStream() else app.contentResolver.openInputStream(uri)!!)
                    .use { it.readBytes() }
                "plays $uri (${bytes.size} bytes)"
            } catch (e: Exception) {
                "$uri failed: $e"
            }
            fromThreads += { println("Player $played") }
        }
    }

    /** The browser loads the page, following redirects; a redirect to a link of another scheme opens that link. */
    private fun browse(url: String?) {
        println("Browser: $url")
        thread(isDaemon = true) {
            var next = url ?: return@thread
            try {
                repeat(10) {
                    val connection = URL(next).openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = false
                    val code = connection.responseCode
                    val location = connection.getHeaderField("Location")
                    if (code in 300..399 && location != null) {
                        next = URI(next).resolve(location).toString()
                        if (!next.startsWith("http")) {
                            val link = next
                            fromThreads += { println("Browser opens $link"); launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), -1) }
                            return@thread
                        }
                    } else {
                        val page = ((if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() } ?: "")
                            .replace(Regex("(?s)<(script|style).*?</\\1>|<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
                        val shown = next
                        fromThreads += { println("Browser shows $shown ($code): ${page.take(400)}") }
                        return@thread
                    }
                }
            } catch (e: IOException) {
                val failed = next
                fromThreads += { println("Browser: $failed failed: $e") }
            }
        }
    }

    /** DownloadManager fetches each enqueued file into its destination, then broadcasts its completion. */
    private fun downloads() {
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        while (true) {
            val id = nextDownload
            val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(id) ?: return)
            nextDownload++
            request.status = DownloadManager.STATUS_RUNNING
            thread(isDaemon = true) {
                val done = try {
                    val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
                    request.requestHeaders.forEach { connection.addRequestProperty(it.first, it.second) }
                    val file = request.destination?.path?.let(::File) ?: File(app.cacheDir, "download-$id")
                    file.parentFile?.mkdirs()
                    if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    request.totalSize = file.length()
                    request.bytesSoFar = file.length()
                    "${request.uri} → $file (${file.length()} bytes)"
                } catch (e: IOException) {
                    "${request.uri} failed: $e"
                }
                request.status = if (done.contains(" failed: ")) DownloadManager.STATUS_FAILED else DownloadManager.STATUS_SUCCESSFUL
                fromThreads += {
                    println("Download: $done")
                    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.packageName))
                }
            }
        }
    }

    /**
     * A surface or texture view's surface is made once it is shown, as the system makes it (camera previews wait for
     * it); not a GL one's: the host has no EGL, so its GL thread would fail and the video it draws is not drawn.
     */
    private fun surfaces() {
        for (view in windows().flatMap(::walk)) {
            if (view is TextureView) {
                val listener = view.surfaceTextureListener ?: continue
                if (notified.put(listener, true) != null) continue
                val texture = view.surfaceTexture ?: SurfaceTexture(0).also(view::setSurfaceTexture)
                listener.onSurfaceTextureAvailable(texture, view.width, view.height)
            }
            if (view !is SurfaceView || view is GLSurfaceView) continue
            val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
            for (callback in holder.callbacks.toList()) {
                if (notified.put(callback, true) != null) continue
                callback.surfaceCreated(holder)
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height)
            }
        }
    }

    companion object {
        private const val STEP = 20L
        private const val BROWSER = "device.browser"
        private const val CAMERA = "device.camera"
        private const val SYSTEM = "device.system"
        private const val MAIL = "device.mail"
        private const val VIEWER = "device.viewer"
        private val DOCUMENTS = listOf("application/pdf", "application/msword", "application/vnd.ms-excel",
            "application/vnd.ms-powerpoint", "text/plain")
        /** Held among a started service's connections while it is started. */
        private val STARTED = Any()
        private val DIRECTIONS = setOf("up", "down", "left", "right")

        /** The screen capture's consent as the system's media projection service hands it out: a valid projection. */
        fun projection(): Intent {
            val binder = android.os.Binder()
            val type = Class.forName("android.media.projection.IMediaProjection")
            val projection = java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                when (method.returnType) {
                    android.os.IBinder::class.java -> binder
                    Boolean::class.javaPrimitiveType -> true
                    Int::class.javaPrimitiveType -> if (method.name == "applyVirtualDisplayFlags") args[0] else 0
                    else -> null
                }
            } as android.os.IInterface
            binder.attachInterface(projection, type.name)
            return Intent().putExtras(android.os.Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
        }

        /** How long a finished activity stays (paused) before it is stopped and destroyed: the close transition. */
        private val CLOSING = Duration.ofMillis(400)
        private const val PLAYER = "device.player"
        private const val FILES = "device.files"
        private val PICKERS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK)

        /** The token FCM gave this device. */
        @JvmStatic
        var pushToken = ""
            private set

        /** The user's actions: -Dactions.file=<file> (a line each) or -Dactions="…" (lines or ';' between them). */
        fun actions(): List<String> = (System.getProperty("actions.file")?.let { File(it).readText() }
            ?: System.getProperty("actions")?.replace(';', '\n') ?: "")
            .lines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
    }
}

/** The picture the device's cameras show: -Dcamera.qr=<text> (a QR code), -Dcamera.picture=<png>, or a grey ramp. */
object DeviceCamera {
    private val frames = HashMap<Pair<Int, Int>, ByteArray>()

    private fun pixels(w: Int, h: Int): IntArray {
        System.getProperty("camera.qr")?.let { text ->
            val side = minOf(w, h) * 3 / 4
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
            return IntArray(w * h) { i ->
                val x = i % w - (w - side) / 2
                val y = i / w - (h - side) / 2
                if (x in 0 until side && y in 0 until side && matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        System.getProperty("camera.picture")?.let { path ->
            val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), w, h, true)
            return IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        }
        return IntArray(w * h) { i -> (i % w * 255 / w).let { Color.rgb(it, it, it) } }
    }

    /** A preview frame, NV21, w×h. */
    fun frame(w: Int, h: Int): ByteArray = synchronized(frames) {
        frames.getOrPut(w to h) {
            val p = pixels(w, h)
            val out = ByteArray(w * h * 3 / 2)
            for (y in 0 until h) for (x in 0 until w) {
                val c = p[y * w + x]
                val r = Color.red(c)
                val g = Color.green(c)
                val b = Color.blue(c)
                out[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (y % 2 == 0 && x % 2 == 0 && x + 1 < w) {
                    val i = w * h + y / 2 * w + x
                    out[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    out[i + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                }
            }
            out
        }
    }

    /** A picture taken, JPEG, w×h. */
    fun jpeg(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(pixels(w, h), w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
}

/** The device's documents: any file the user picks, as the system's file picker hands it to an app (name, size, type). */
class DeviceFiles : android.content.ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE))
            .apply { File(uri.path!!).let { addRow(arrayOf<Any>(it.name, it.length())) } }

    override fun getType(uri: Uri): String? = java.net.URLConnection.guessContentTypeFromName(uri.path)
        ?: mapOf("mp4" to "video/mp4", "pdf" to "application/pdf")[uri.path!!.substringAfterLast('.').lowercase()]

    override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(File(uri.path!!), android.os.ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "device.files"
        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
    }
}
