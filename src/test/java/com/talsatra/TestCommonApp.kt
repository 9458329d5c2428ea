package com.talsatra

import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.help_lightning.TorvaTorApiProvider
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * The application the common part reads: its context, Firebase (its Log reports errors to
 * Crashlytics) and API settings, with the API on [server]. Jobs and the other start-up singletons
 * stay off.
 */
class TestCommonApp : BaseTalsaTraApplication() {

    var server: HttpServer? = null

    override fun onCreate() {
        sInstance = this
        initTestFirebase(this)
    }

    override fun getHLApiProvider() = testApiProvider { "http://localhost:${server?.address?.port ?: 80}" }

    override fun getCallViewHolder() = null
    override fun getHLCallManager() = null
    override fun getHLInCallHandler() = null
    override fun getHLNotificationHelper() = null
    override fun getHLActiveSessionHandler() = null
    override fun getHLConfigurationProvider() = null
    override fun getHLWorkboxManager() = null
    override fun isArSceneUploadRunning(uuid: String?) = false
}

/** Firebase with a local project's settings, once per process. */
fun initTestFirebase(context: Context) {
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
        .setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build())
}

/** The API settings of a signed-in test user, with the API at [url]. */
fun testApiProvider(url: () -> String): TorvaTorApiProvider = object : TorvaTorApiProvider {
    override val baseUrl get() = url()
    override val apiKey = "api-key"
    override val userId = "7"
    override val authToken = "auth-token"
    override fun authenticate() {}
    override fun isTokenRefreshRequired(responseStatus: Int) = false
    override fun refreshAuthToken() = authToken
    override fun getTranslationFieldUrl(): String? = null
}

/** Serves [handler]'s status and body on a free local port. */
fun localServer(handler: (HttpExchange) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = handler(exchange)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT")
            exchange.sendResponseHeaders(status, if (exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
            if (exchange.requestMethod != "HEAD") exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
