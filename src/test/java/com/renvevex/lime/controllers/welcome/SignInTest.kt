/*
 * Drives a password sign-in from the Welcome screen to the main screen. For the user-name step,
 * httpsServer replaces the process-wide proxy selector and default HttpsURLConnection socket
 * factory. As a result, https requests tunnel through a loopback proxy to one local HTTPS server,
 * whose replies the test scripts and records. The password step is answered by a FakeGaldrServer
 * acting as the main server. restore puts both defaults back and closes the loopback sockets.
 */
package com.renvevex.lime.controllers.welcome

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.models.Account
import com.renvevex.libballyhooj.client.models.ContactRequest
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.RecentCall
import com.renvevex.libballyhooj.client.models.SessionChat
import com.renvevex.libballyhooj.client.models.Workspace
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.answerAsMainServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A new user signs in on the Welcome screen: the user name goes to the data-center lookup, then to /auth/federate,
 * which asks for a password; the password step signs in on the main server and the main screen follows.
 */
@RunWith(SignInTest.SignInHostRunner::class)
@Config(application = LimeApp::class)
class SignInTest {

    @Test
    fun passwordSignInEndsOnMainScreen() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        val requests = ArrayList<String>()
        // Each request is recorded as method, path and body. Lookup paths starting with /auth? get
        // a one-entry environment list, and every other path, here /auth/federate, is told to ask
        // for a password.
        val server = httpsServer { method, path, body ->
            requests += "$method $path $body"
            if (path.startsWith("/auth?")) """[{"environment":"proda"}]""" else """{"type":"password"}"""
        }
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // the main server is the one the app's settings name: a loopback port
        SharedPrefsUtil.saveSharedSetting(app, "hl.ballyhoo_host", InetAddress.getLoopbackAddress().hostAddress)
        SharedPrefsUtil.saveSharedSetting(app, "hl.ballyhoo_host_port", galdrPort.localPort)

        welcome.requireViewById<EditText>(R.id.signin_email_or_username_txt).setText("Jane.Doe")
        welcome.requireViewById<View>(R.id.signin_button).performClick()
        val passwordLayout = welcome.requireViewById<View>(R.id.signin_password_layout)
        // Waits at most 200 rounds of 50 ms, about 10 seconds, for the password field to appear,
        // idling the main looper each round so replies from network threads reach the views.
        repeat(200) { if (passwordLayout.visibility != View.VISIBLE) { Thread.sleep(50); idle() } }
        // The lookup hash is the hex MD5 of the lower-cased name, so the typed Jane.Doe is hashed
        // as jane.doe.
        val hash = MessageDigest.getInstance("MD5").digest("jane.doe".toByteArray()).joinToString("") { "%02x".format(it) }
        // The GET entry ends in a space because its body is empty; the federate call sends the
        // name as typed.
        assertEquals(listOf("GET /auth?hash=$hash ", """POST /auth/federate {"email":"Jane.Doe"}"""), requests)
        assertEquals(View.VISIBLE, passwordLayout.visibility)
        server.stop(0)

        // the client the lookup started can't open TLS under Robolectric: one that answers as the server takes over
        val galdr = FakeGaldrServer()
        answerAsMainServer(HLClient.hlGaldrClient, galdr)
        // A three-part, dot-separated token whose middle part is base64 JSON naming the subject
        // user-7.
        val token = "h." + java.util.Base64.getEncoder().encodeToString("""{"sub":"user-7"}""".toByteArray()) + ".s"
        // All three token calls answer with the same token and refresh-token pair.
        for (call in listOf("userAuthenticate", "workspaceSwitch", "userRefreshToken")) galdr.answers[call] = arrayOf<Any>(token, "refresh-token")
        galdr.answers["userGetInfo"] = Account.Builder(7, "Jane Doe").setUsername("Jane.Doe").setLanguage("en").build()
        galdr.answers["userGetWorkspaces"] = arrayListOf(Workspace(3, "Field", 1))
        galdr.answers["userGetPermissions"] = arrayOf<Any>()
        galdr.answers["sessionGetRecent"] = arrayOf<GaldrSession>()
        galdr.answers["sessionGetRecentCalls"] = arrayOf<RecentCall>()
        galdr.answers["sessionGetRecentChats"] = arrayOf<SessionChat>()
        for (call in listOf("contactRequestGetIncoming", "contactRequestGetOutgoing")) galdr.answers[call] = arrayOf<ContactRequest>()
        welcome.requireViewById<EditText>(R.id.signin_password_txt).setText("s3cret")
        welcome.requireViewById<View>(R.id.signin_button).performClick()
        idle()
        // The first two arguments of userAuthenticate are the name as typed and the password.
        assertEquals(listOf("Jane.Doe", "s3cret"), galdr.args("userAuthenticate").take(2))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AppMainScreen::class.java.name, next.component!!.className)

        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        val main = Robolectric.buildActivity(AppMainScreen::class.java, next).setup().get()
        idle()
        assertTrue(main.requireViewById<View>(R.id.bottom_nav_view).isShown && !main.isFinishing)
        // Drains the remaining started-activity queue until it returns null; a Welcome entry there
        // would mean the main screen sent the user back to sign in.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == WelcomeActivity::class.java.name })
    }

    /**
     * Binds a free loopback port whose number is saved as the main server's port.
     */
    private val galdrPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * The tunnelling proxy's listening socket, with a backlog of 50; the accept loop in
     * httpsServer runs until restore closes it.
     */
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * The process-wide proxy selector and default HTTPS socket factory are captured at
     * construction so restore can put them back.
     */
    private val proxySelector = ProxySelector.getDefault()
    private val sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun restore() {
        ProxySelector.setDefault(proxySelector)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory)
        proxy.close()
        galdrPort.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The app's HTTPS hosts, reached through a loopback proxy that hands each tunnel to [answer]. */
    private fun httpsServer(answer: (String, String, String) -> String): HttpsServer {
        // The old keystore is deleted first because keytool refuses an alias that already exists;
        // waitFor makes sure the new file is written before it is loaded.
        val keys = File("target/signin-test.p12").apply { delete() }
        // The self-signed certificate names both HTTPS hosts, so hostname checks pass whichever
        // one the app reaches through the tunnel.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", keys.path,
            "-storepass", "secret", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=loopback",
            "-ext", "san=dns:auth.service.example,dns:api.vendor.example").inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        // The same keystore serves as key and trust material, so the client side trusts the
        // server's self-signed certificate.
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        // One handler for every path: it reads the whole body, asks answer for the reply and
        // always sends status 200 with the exact byte length.
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val reply = answer(exchange.requestMethod, exchange.requestURI.toString(), body).toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        thread(isDaemon = true) {
            while (!proxy.isClosed) runCatching { proxy.accept() }.getOrNull()?.let { client ->
                runCatching {
                    val input = client.getInputStream()
                    var end = 0
                    // Skips the CONNECT request head. end counts how many bytes of CRLFCRLF have
                    // matched in a row and drops to 0 on a mismatch. check throws at end of
                    // stream, and that failure closes the client.
                    while (end < 4) end = input.read().also { check(it >= 0) }.let { if (it == "\r\n\r\n"[end].code) end + 1 else 0 }
                    // Every tunnel goes to the local HTTPS server, whatever host the CONNECT
                    // named.
                    val upstream = java.net.Socket(InetAddress.getLoopbackAddress(), server.address.port)
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    // Two daemon threads copy bytes in each direction, so TLS runs end to end
                    // between the app and the server.
                    thread(isDaemon = true) { runCatching { input.copyTo(upstream.getOutputStream()) } }
                    thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) } }
                }.onFailure { client.close() }
            }
        }
        ProxySelector.setDefault(object : ProxySelector() {
            // Only https URIs are routed through the proxy; every other scheme connects directly.
            override fun select(uri: URI) = listOf(if (uri.scheme == "https") Proxy(Proxy.Type.HTTP, proxy.localSocketAddress) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        })
        return server
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class SignInHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
