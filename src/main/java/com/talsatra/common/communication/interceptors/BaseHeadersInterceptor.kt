/*
 * Sets the api key, auth token, platform and JSON content-type headers on each request,
 * authenticating first when the provider's token is empty. The first thread to find the token
 * empty claims authHLLock, registers on the event bus and starts authentication. That thread and
 * any others then poll every 300 ms until onUserAuthenticated clears the flag or 30 s pass. After
 * a timeout the headers still carry whatever token the provider holds.
 */
package com.talsatra.common.communication.interceptors

import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.bus.FBEventBus
import com.talsatra.common.bus.events.user.HLUserAuthenticatedEvent
import com.talsatra.common.help_lightning.TorvaTorApiProvider

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class BaseHeadersInterceptor: Interceptor{

	private val authHLLock = AtomicBoolean(false)
	@Volatile
	private var authHLStartTime: Long = 0

	override fun intercept(chain: Interceptor.Chain): Response {
		val request = chain.request()

		val builder = request.newBuilder()
		val hlApiProvider = BaseTalsaTraApplication.getInstance().hlApiProvider
		if (hlApiProvider.authToken.isEmpty()) {
			authenticateHLUser(hlApiProvider)
		}
		builder
				.header(HLHeader.API_KEY.headerName, hlApiProvider.apiKey)
				.header(HLHeader.AUTH.headerName, hlApiProvider.authToken)
				.header(HLHeader.PLATFORM.headerName, "ANDROID")
				.header("content-type", "application/json")

		val newRequest: Request = builder.build()
		return chain.proceed(newRequest)
	}

	// Blocks the calling thread until the HL user is authenticated or the timeout elapses
	private fun authenticateHLUser(hlApiProvider: TorvaTorApiProvider) {
		if (!authHLLock.getAndSet(true)) {
			Timber.d("No HL user -> start authentication")
			if (!FBEventBus.getBus().isRegistered(this)) {
				FBEventBus.getBus().register(this)
			}
			authHLStartTime = System.currentTimeMillis()
			hlApiProvider.authenticate()
		}
		val waitStart = System.currentTimeMillis()

		while (authHLLock.get()) {
			// Each thread counts from the later of the auth start and its own wait start.
			// Whichever thread times out first clears the shared flag, and that releases every
			// waiting thread.
			if (System.currentTimeMillis() - maxOf(authHLStartTime, waitStart) >= HL_AUTH_TIMEOUT) {
				Timber.d("Timeout in authenticating HL user")
				authHLLock.set(false)
			}
			else {
				Thread.sleep(HL_AUTH_CHECK_DELAY)
			}
		}
	}

	enum class HLHeader(val headerName: String) {
		API_KEY("x-torvator-api-key"),
		AUTH("authorization"),
		PLATFORM("platform")
	}

	@Subscribe
	fun onUserAuthenticated(event: HLUserAuthenticatedEvent) {
		Timber.d("onUserAuthenticated: $event")
		// Clearing the flag ends all polling loops. Unregistering lets a later empty-token request
		// register again.
		authHLLock.set(false)
		FBEventBus.getBus().unregister(this)
	}

	companion object {

		private const val HL_AUTH_TIMEOUT: Long = 30000
		private const val HL_AUTH_CHECK_DELAY: Long = 300

	}
}
