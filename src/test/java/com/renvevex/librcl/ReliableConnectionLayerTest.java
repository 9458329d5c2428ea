/*
 * Two sockets are connected over loopback, and each is wrapped in a ReliableConnectionLayer whose
 * callback echoes any ByteBuffer request back. The client sends two large random payloads at once
 * with different priorities. The test then waits until both responses have arrived and checks that
 * each response, looked up by the id sendRequest returned, matches its request byte for byte.
 */
package com.renvevex.librcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReliableConnectionLayerTest {

    /** Two requests far larger than a frame, sent at once, each come back whole to their own uid. */
    @Test
    public void largeRequestsAreReassembledAndAnsweredByUid() throws Exception {
        // The listener binds a free loopback port with a backlog of 1, so the near socket's
        // connection waits in that backlog until accept picks it up.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket near = new Socket(listener.getInetAddress(), listener.getLocalPort());
             Socket far = listener.accept()) {
            // createPeerConnection throws, so neither layer can open a connection of its own; both
            // use only the given socket.
            Callback echoBack = new Callback() {
                public Object[] createPeerConnection() throws IOException { throw new IOException("passive"); }
                public Object handleRequest(InputStream body, int priority, int timeout) { return null; }
                public Object handleRequest(ByteBuffer body, int priority, int timeout, boolean atomic) {
                    ByteBuffer copy = ByteBuffer.allocate(body.remaining());
                    // The request's remaining bytes are copied, and flip rewinds the copy so the
                    // reply is read from its first byte up to its length.
                    return copy.put(body).flip();
                }
            };
            ReliableConnectionLayer echo = new ReliableConnectionLayer(far, "near", echoBack);
            ReliableConnectionLayer client = new ReliableConnectionLayer(near, "far", echoBack);
            Map<Long, byte[]> answers = new ConcurrentHashMap<>();
            CountDownLatch done = new CountDownLatch(2);
            // Only ByteBuffer responses are counted; a failure is ignored and shows up as the
            // latch timing out below.
            RequestCallback collect = new RequestCallback() {
                public void handleFailure(long id, FailureReason reason) { }
                public void handleResponse(long id, InputStream content) { }
                public void handleResponse(long id, ByteBuffer content) {
                    byte[] bytes = new byte[content.remaining()];
                    content.get(bytes);
                    answers.put(id, bytes);
                    done.countDown();
                }
            };
            byte[] big = new byte[200_000];
            byte[] other = new byte[70_001];
            // Fixed seeds make both payloads the same on every run.
            new Random(1).nextBytes(big);
            new Random(2).nextBytes(other);

            // priority, then timeout
            long bigId = client.sendRequest(ByteBuffer.wrap(big), 9, 10_000, false, collect);
            // This request is sent second with priority 1 against the first one's 9, with the same
            // 10 s timeout.
            long otherId = client.sendRequest(ByteBuffer.wrap(other), 1, 10_000, false, collect);

            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertArrayEquals(big, answers.get(bigId));
            assertArrayEquals(other, answers.get(otherId));
            client.close();
            echo.close();
        }
    }
}
