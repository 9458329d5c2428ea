/*
 * Tracks whether a network with internet capability over Wi-Fi, cellular, Ethernet or Bluetooth is
 * up, and tells registered listeners on the main thread. startup must run first: it creates the
 * main-looper handler, registers the network callback, seeds networkAvailable from the active
 * network and posts an initial restored or lost notice. From then on the callback sets
 * networkAvailable on onAvailable and onLost and posts the matching notice to each listener in the
 * set. Listeners registered after startup get no initial notice and must read networkAvailable
 * themselves.
 */
package com.renvevex.lime.hlsdk.core.android_util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import java.util.concurrent.CopyOnWriteArraySet

object NetworkAndInternetStateManager {
    var networkAvailable: Boolean = false
        private set
    /**
     * Copy-on-write set, so a listener added twice is kept once, and adding or removing during a
     * notification pass does not disturb the loop.
     */
    private val listeners = CopyOnWriteArraySet<OnConnectivityListener>()
    private val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        .build()
    /**
     * The system may invoke these on a thread other than the main one; the flag is set there,
     * while listeners are reached only through the handler post.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkAvailable = true
            updateAllListenersConnectivityRestored()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            networkAvailable = false
            updateAllListenersConnectivityLost()
        }
    }
    /**
     * Null until startup runs; while null, every notification post is skipped.
     */
    private var handler: Handler? = null

    fun startup(context: Context) {
        handler = Handler(context.mainLooper)
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.apply {
            requestNetwork(networkRequest, networkCallback)
            // Seeded right away from the current active network instead of waiting for the
            // callback to report.
            networkAvailable = isNetworkAvailable(this)
            if (networkAvailable) {
                updateAllListenersConnectivityRestored()
            } else {
                updateAllListenersConnectivityLost()
            }
        }
    }

    fun registerForConnectivityListener(listener: OnConnectivityListener) {
        listeners.add(listener)
    }

    fun unRegisterForConnectivityListener(listener: OnConnectivityListener) {
        listeners.remove(listener)
    }

    /**
     * True only when an active network exists and has one of the four transports; the internet
     * capability in the request is not checked here.
     */
    private fun isNetworkAvailable(connectivityManager: ConnectivityManager): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
    }

    private fun updateAllListenersConnectivityRestored() {
        // Posting to the main looper makes every listener run on the main thread, in set order.
        handler?.post {
            listeners.forEach { listener ->
                listener.onConnectivityRestored()
            }
        }
    }

    private fun updateAllListenersConnectivityLost() {
        handler?.post {
            listeners.forEach { listener ->
                listener.onConnectivityLost()
            }
        }
    }

    interface OnConnectivityListener {
        fun onConnectivityRestored()
        fun onConnectivityLost()
    }
}
