/*
 * Shared fakes for the galdr tests. FakeGaldrServer stands behind GaldrClientInterface, signIn
 * wires a client to it as user 7, and EventRecorder collects EventBus events. A test sets answers
 * on the server, signs a client in, and then reads the calls back with args and called.
 */
package com.renvevex.lime.hlsdk.models.galdr

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.GaldrClientInterface
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.hlsdk.models.UserInterface
import java.lang.reflect.Proxy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/** A galdr server answering each call from [answers] (resolved at once) and recording the calls. */
class FakeGaldrServer {
    val answers = HashMap<String, Any?>()
    val calls = ArrayList<Pair<String, List<Any?>>>()

    /**
     * Every call is recorded first. Methods not returning Deferred get a default value. A Deferred
     * in answers is returned as it is so the test can resolve it later. Any other answer, or true
     * when none is set, comes back already resolved.
     */
    val client: GaldrClientInterface = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(GaldrClientInterface::class.java)) { _, method, args ->
        calls.add(method.name to (args?.toList() ?: emptyList()))
        when {
            method.returnType != Deferred::class.java -> defaultFor(method.returnType)
            // raiseError returns a Deferred already rejected with the Throwable passed in.
            method.name == "raiseError" -> Deferred().apply { reject(args[0] as Throwable) }
            else -> answers[method.name] as? Deferred ?: Deferred().apply { resolve(answers[method.name] ?: true) }
        }
    } as GaldrClientInterface

    /**
     * Arguments of the latest call of that name. Throws NoSuchElementException if the method was
     * never called.
     */
    fun args(name: String) = calls.last { it.first == name }.second
    fun called(name: String) = calls.any { it.first == name }
}

/**
 * A proxy cannot return null for a primitive return type, so those get false, 0 or 0L; every other
 * type gets null.
 */
private fun defaultFor(type: Class<*>): Any? = when (type) {
    Boolean::class.javaPrimitiveType -> false
    Int::class.javaPrimitiveType -> 0
    Long::class.javaPrimitiveType -> 0L
    else -> null
}

/** Signs [client] in as user 7 on [server] (or on [galdr], a client of another server). */
fun signIn(client: HLGaldrClient, server: FakeGaldrServer, galdr: GaldrClientInterface = server.client) {
    // getRecentGaldrSessions returns this same map on each call, so entries the client puts there
    // persist.
    val sessions = HashMap<String, GaldrSession>()
    client.mGaldrClient = galdr
    client.mCurrentUser = Proxy.newProxyInstance(UserInterface::class.java.classLoader,
        arrayOf(UserInterface::class.java)) { _, method, _ ->
        when (method.name) {
            "getAuthToken" -> "auth-token"
            "getId" -> 7
            "getName" -> "Me"
            "getUsername" -> "me"
            "getAvatar" -> Avatar()
            "getRecentGaldrSessions" -> sessions
            else -> defaultFor(method.returnType)
        }
    } as UserInterface
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Fixes the device id read through Settings.Secure to device-1.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    client.setContext(context)
    // Connection and authentication are set as done without any network exchange.
    client.setConnectionStatus(HLGaldrClient.ConnectionStatus.CONNECTED)
    client.authenticationManager.setAuthenticationStatus(AuthenticationStatus.PASSED_DISCLAIMER_CHECK)
}

/** Keeps every event posted while registered. */
class EventRecorder {
    val events = ArrayList<Any>()

    /**
     * Subscribing to Any receives every event posted on the default bus while the recorder is
     * registered.
     */
    @Subscribe
    fun onEvent(event: Any) {
        events.add(event)
    }

    /**
     * The latest recorded event of type T, or null if none. T is reified so it can be checked at
     * run time.
     */
    inline fun <reified T> last(): T? = events.filterIsInstance<T>().lastOrNull()

    fun start() = EventBus.getDefault().register(this)
    fun stop() = EventBus.getDefault().unregister(this)
}

/** The client [client] started, dialling the main server, gives way to [server], which answers as that server. */
fun answerAsMainServer(client: HLGaldrClient, server: FakeGaldrServer) {
    // The client being replaced is stopped before the swap.
    client.mGaldrClient.stop()
    client.mGaldrClient = server.client
}
