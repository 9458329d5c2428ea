/*
 * Drives GaldrClient end to end against LoopbackServer. Setup starts the server with a request
 * handler, builds a client from the server's configuration and installs a proxy delegate that logs
 * every call. Calls from client to server are awaited through await, which pumps Robolectric's
 * main looper until the Deferred settles. Calls from server to client go through serverCall, which
 * blocks on a second thread while the main looper runs. After each test the client is stopped and
 * then the server is closed.
 */
package com.renvevex.libballyhooj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** GaldrClient against a loopback server: XML-RPC, deflate and RCL framing over a real socket, both ways. */
@RunWith(RobolectricTestRunner.class)
public class GaldrClientWireTest {
    /**
     * Each delegate call is logged as its method name followed by its argument list, such as
     * "clientUserRefresh[u1]", or as the bare name when it has no arguments, such as
     * "onGaldrClientConnected".
     */
    private final List<String> delegateCalls = Collections.synchronizedList(new ArrayList<>());
    private LoopbackServer server;
    private GaldrClient client;

    @Before
    public void connect() throws Exception {
        // user_authenticate succeeds only when its second argument is "secret".
        // recommend_sync_addressbook returns one digest. Every other request, including
        // user_authenticate with another password, gets Fault 201.
        server = new LoopbackServer(request -> {
            if (request.getMethod().equals("user_authenticate") && "secret".equals(request.getParams()[1])) {
                Map<String, Object> account = new HashMap<>();
                account.put("user_id", "u1");
                account.put("tags", new Object[] {"a", 2});
                return new Response<>(account);
            }
            if (request.getMethod().equals("recommend_sync_addressbook")) {
                // the server answers with the contacts' MD5 hex digests, 32 digits each
                return new Response<>(new Object[] {"c160f8cc69a4f0bf2b0362752353d060"});
            }
            return new Fault(201, "Authentication failed");
        });
        client = new GaldrClient(server.clientConfiguration());
        // Every delegate method answers TRUE when it returns boolean, an empty list when it
        // returns List, and null otherwise, so boolean callbacks such as clientGlobalRefresh
        // report success.
        client.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GaldrClientDelegate.class}, (proxy, method, args) -> {
                    delegateCalls.add(method.getName() + (args == null ? "" : List.of(args)));
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == List.class ? Collections.emptyList() : null;
                }));
    }

    @After
    public void close() throws Exception {
        client.stop();
        server.close();
    }

    @Test
    public void aCallCarriesItsArgumentsAndResolvesWithTheAnswer() throws Exception {
        // await returns the failure in place of the value when the call is rejected, so account
        // may be a Throwable here.
        Object account = await(client.userAuthenticate("bob", "secret", "org-7"));

        Request seen = server.received.poll(1, java.util.concurrent.TimeUnit.SECONDS);
        // A null poll means no request reached the server within a second; a Throwable outcome is
        // attached as the cause to show why.
        if (seen == null) throw new AssertionError("not sent: " + account, account instanceof Throwable ? (Throwable) account : null);
        assertEquals("user_authenticate", seen.getMethod());
        assertArrayEquals(new Object[] {"bob", "secret", "org-7"}, seen.getParams());
        assertEquals("u1", ((Map<?, ?>) account).get("user_id"));
        assertArrayEquals(new Object[] {"a", 2}, (Object[]) ((Map<?, ?>) account).get("tags"));
        assertTrue(delegateCalls.contains("onGaldrClientConnected"));
    }

    @Test
    public void aFaultRejectsWithItsCodeAndMessage() throws Exception {
        // The handler faults with 201 for any password but "secret", and the rejection carries
        // that code and message.
        Object failure = await(client.userAuthenticate("bob", "wrong", "org-7"));

        assertEquals(201, ((BallyhooException) failure).getErrorCode());
        assertEquals("Authentication failed", ((BallyhooException) failure).getMessage());
    }

    @Test
    public void recommendedContactsAreMatchedByTheirDigest() throws Exception {
        Object contacts = await(client.recommendSyncAddressbook("u1", new ArrayList<>(List.of("alice@example.com"))));

        // The client is expected to map the digest the server returns back to the address it sent.
        assertEquals(List.of("alice@example.com"), contacts);
    }

    @Test
    public void serverCallsReachTheirRemoteMethods() throws Exception {
        await(client.userAuthenticate("bob", "secret", "org-7"));
        client.setUserId("u1");

        // global_refresh, and user_refresh for the id given to setUserId, come back true from the
        // proxy. For another id the client answers false itself, since the log below holds only
        // one clientUserRefresh.
        assertEquals(true, answer(new Request("global_refresh", new Object[0])));
        assertEquals(true, answer(new Request("user_refresh", new Object[] {"u1"})));
        assertEquals(false, answer(new Request("user_refresh", new Object[] {"someone-else"})));
        // a handler's null (no diagnostic summary) is answered as nil, not as the queue's NullPointerException
        java.util.concurrent.BlockingQueue<Object> summary = new java.util.concurrent.LinkedBlockingQueue<>();
        // processRequest puts its reply on the given queue, which stays empty until the main
        // looper has run the handler.
        client.processRequest(new Request("diagnostic_get_summary", new Object[0]), summary);
        runMainLooperUntil(() -> !summary.isEmpty());
        assertNull(((Response<?>) summary.peek()).getResponse());
        assertEquals(List.of("clientGlobalRefresh", "clientUserRefresh[u1]", "clientDiagnosticGetSummary"),
                delegateCalls.stream().filter(c -> c.startsWith("client")).collect(java.util.stream.Collectors.toList()));

        // A method the client does not know is answered with Fault 400 and not with a Response.
        Transmittable unknown = serverCall(new Request("no_such_method", new Object[] {1}));
        assertEquals(400, (int) ((Fault) unknown).getCode());
    }

    private Object answer(Request request) throws Exception {
        return ((Response<?>) serverCall(request)).getResponse();
    }

    /** The client runs remote methods on the main thread, so it is kept running meanwhile. */
    private Transmittable serverCall(Request request) throws Exception {
        // Holds either the decoded reply or the exception server.call threw. server.call blocks,
        // so it runs on its own thread while this thread pumps the main looper until one of them
        // is set.
        AtomicReference<Object> result = new AtomicReference<>();
        Thread caller = new Thread(() -> {
            try {
                result.set(server.call(request));
            } catch (Exception e) {
                result.set(e);
            }
        });
        caller.start();
        runMainLooperUntil(() -> result.get() != null);
        if (result.get() instanceof Exception) throw (Exception) result.get();
        return (Transmittable) result.get();
    }

    /** The value the deferred resolves with after its own callbacks, or the failure it is rejected with. */
    public static Object await(Deferred deferred) throws Exception {
        // Both blocks store what they receive and pass it on unchanged. A deferred resolved with
        // null leaves outcome unset, so await then fails with "timed out" at the 20-second
        // deadline.
        AtomicReference<Object> outcome = new AtomicReference<>();
        deferred.addBlocks(value -> {
            outcome.set(value);
            return value;
        }, failure -> {
            outcome.set(failure);
            return failure;
        });
        runMainLooperUntil(() -> outcome.get() != null);
        return outcome.get();
    }

    private static void runMainLooperUntil(Callable<Boolean> done) throws Exception {
        // Each round runs all pending main-looper work, then sleeps 5 ms before checking the
        // condition again.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
