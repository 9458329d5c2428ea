/*
 * Robolectric tests that drive OpenTokService through a real session connect. The service is built
 * with the shared HLGssVideoManager as both its manager and its caption listener, then connected
 * with session info. A second Session with the same session id acts as another participant, who
 * publishes and later leaves or is lost. The main looper is idled after each step so that posted
 * session callbacks run before the list from getHLStreams is checked. Each test ends with
 * shutDownService and a final idle, so the callbacks queued by the shutdown run as well.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.models.galdr.CallLogSender
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.HLVideoServiceListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenTokServiceTest {

    /** Connecting publishes our stream; another participant's stream is subscribed until it drops. */
    @Test
    fun connectPublishesAndSubscribesToARemoteStream() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A fixed ANDROID_ID and the application context on the shared HLGssVideoManager are put
        // in place before the service is built.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        HLGssVideoManager.context = context
        // Each connectTime passed to onVideoEstablished is collected here. Its size counts how
        // often video was reported established, and it is expected to be exactly one after
        // connecting.
        val established = mutableListOf<Int>()
        val listener = object : HLVideoServiceListener {
            override fun onFirstFrameReceived() {}
            override fun onStreamError(streamId: String) {}
            override fun onVideoEstablished(connectTime: Int) { established += connectTime }
        }
        val logs = object : CallLogSender {
            override fun sendCallLogEvent(logLevel: LogLevel, eventMessage: String?) {}
        }
        val service = OpenTokService(context, listener, logs, HLGssVideoManager,
            captionsListener = HLGssVideoManager.liveCaptionsStateManager)

        service.connectToService(GssSessionReadyInfo("session-1", "token", null, null, null))
        // Connection callbacks come through the main looper, so isConnected and the established
        // count are only checked after idling.
        idle()
        assertTrue(service.isConnected)
        assertEquals(1, established.size)

        // This session is built on the same id, session-1, and acts as another participant. It
        // connects with its own token and publishes a stream named remote-participant.
        val remote = Session.Builder(context, "key", "session-1").build()
        remote.connect("other-token")
        val remotePublisher = Publisher.Builder(context).name("remote-participant").build()
        remote.publish(remotePublisher)
        idle()

        // The assertion fixes the order: the remote subscriber's stream comes first and our own
        // published stream last.
        val streamIds = service.getHLStreams().map { it.streamId }
        val ownStreamId = service.getPublisher()!!.stream.streamId
        assertEquals(listOf(remotePublisher.stream.streamId, ownStreamId), streamIds)

        // The other participant leaves: its subscriber goes, our own stream stays.
        remote.unpublish(remotePublisher)
        idle()
        // After the unpublish has been idled, only ownStreamId may remain. The removal of the
        // subscriber must not touch our own stream.
        assertEquals(listOf(ownStreamId), service.getHLStreams().map { it.streamId })
        service.shutDownService()
        idle()
    }

    /** A session lost to the network drops the remote subscribers, so no stale stream stays listed. */
    @Test
    fun lostSessionDropsRemoteStreams() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        HLGssVideoManager.context = context
        val listener = object : HLVideoServiceListener {
            override fun onFirstFrameReceived() {}
            override fun onStreamError(streamId: String) {}
            override fun onVideoEstablished(connectTime: Int) {}
        }
        val logs = object : CallLogSender {
            override fun sendCallLogEvent(logLevel: LogLevel, eventMessage: String?) {}
        }
        val service = OpenTokService(context, listener, logs, HLGssVideoManager,
            captionsListener = HLGssVideoManager.liveCaptionsStateManager)
        // The remote session connects and publishes before any idle. One idle then delivers both
        // the service's connect and the remote stream, so two entries mean our own stream plus one
        // subscriber.
        service.connectToService(GssSessionReadyInfo("session-2", "token", null, null, null))
        val remote = Session.Builder(context, "key", "session-2").build()
        remote.connect("other-token")
        remote.publish(Publisher.Builder(context).name("remote-participant").build())
        idle()
        assertEquals(2, service.getHLStreams().size)

        // onDisconnected is called directly with the remote session object and no idle follows.
        // The subscriber must therefore be dropped within this call.
        service.onDisconnected(remote)
        assertEquals(listOf(service.getPublisher()!!.stream.streamId), service.getHLStreams().map { it.streamId })
        service.shutDownService()
        idle()
    }

    /**
     * Runs every task queued on the main looper, which is where the session callbacks in these
     * tests arrive.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
