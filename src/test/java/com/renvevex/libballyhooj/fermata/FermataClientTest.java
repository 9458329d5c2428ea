/*
 * A loopback HttpServer on a free port answers the token-info path, and a FermataClient is pointed
 * at it. The test checks how the token is encoded in the query, that the API key header is sent,
 * and that a non-200 status comes back as an IOException.
 */
package com.renvevex.libballyhooj.fermata;

import static com.renvevex.libballyhooj.GaldrClientWireTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FermataClientTest {

    @Test
    public void permissionsAreFetchedWithTokenAndKeyAndAFailedStatusRejects() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicReference<String> seen = new AtomicReference<>();
        server.createContext("/api/v1/token/info", exchange -> {
            // The raw query and the key header are recorded so that the check below sees exactly
            // what the client sent.
            seen.set(exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("x-torvator-api-key"));
            // Only the encoded form of "t 1", with the space as '+', counts as known.
            boolean known = exchange.getRequestURI().getRawQuery().equals("token=t+1");
            byte[] body = "{\"permissions\":{\"user\":[\"call\",\"chat\"]}}".getBytes(StandardCharsets.UTF_8);
            // The body is the same for both answers, so only the status decides whether the call
            // resolves or rejects.
            exchange.sendResponseHeaders(known ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            FermataClient client = new FermataClient();
            client.setHost("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
            client.setApiKey("k-9");

            assertEquals(List.of("call", "chat"), await(client.getUserPermissions("t 1")));
            assertEquals("token=t+1 k-9", seen.get());
            // Any other token gets 403, and await is expected to give back an IOException instead
            // of a list.
            assertTrue(await(client.getUserPermissions("other")) instanceof IOException);
        } finally {
            server.stop(0);
        }
    }
}
