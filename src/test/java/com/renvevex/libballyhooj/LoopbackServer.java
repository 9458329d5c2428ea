/*
 * Acts as the server peer for GaldrClient over one loopback connection. The constructor binds a
 * free port and starts a daemon thread that accepts a single client, performs the text handshake
 * and then wraps the socket in a ReliableConnectionLayer with itself as callback. Client requests
 * arrive in handleRequest, are decoded, queued in received and answered through the answer
 * function and MessageEncoder. call sends requests the other way and blocks for the reply. rcl is
 * null until the handshake ends, so call waits for it and close skips it.
 */
package com.renvevex.libballyhooj;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.MessageDecoder;
import com.renvevex.libballyhooj.comm.MessageEncoder;
import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.librcl.Callback;
import com.renvevex.librcl.FailureReason;
import com.renvevex.librcl.ReliableConnectionLayer;
import com.renvevex.librcl.RequestCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

/** The server end of the Ballyhoo stack on a loopback socket: handshake, then RCL with the client's own codec. */
public class LoopbackServer implements Callback {
    public final BlockingQueue<Request> received = new LinkedBlockingQueue<>();
    /**
     * Port 0 lets the system pick a free port, the backlog is 1 and only the loopback address is
     * bound.
     */
    private final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final Function<Request, Transmittable> answer;
    private final ConnectionConfiguration config;
    /**
     * Set on the acceptor thread and read by call and close on other threads, hence volatile.
     */
    private volatile ReliableConnectionLayer rcl;

    public LoopbackServer(Function<Request, Transmittable> answer) throws IOException {
        this.answer = answer;
        // The host and port come from the bound socket. The same configuration goes to the client
        // and to this server's encoders.
        config = new ConnectionConfiguration(serverSocket.getInetAddress().getHostAddress(), serverSocket.getLocalPort(),
                false, Ballyhoo.PROTOCOL, Ballyhoo.GALDR_API_VERSION, "test-key");
        Thread acceptor = new Thread(this::accept);
        // A daemon thread does not keep the JVM alive while it is blocked in accept.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public ConnectionConfiguration clientConfiguration() {
        return config;
    }

    private void accept() {
        try {
            Socket socket = serverSocket.accept();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Each readToNull consumes one NUL-terminated string. The replies go out between reads
            // in this order: the BALLYHOO echo after the greeting, the protocol and OK after both
            // version strings, and the server headers with READY after the client's headers.
            readToNull(in);                      // BALLYHOO
            out.write("BALLYHOO\0".getBytes(StandardCharsets.US_ASCII));
            readToNull(in);                      // protocol version
            readToNull(in);                      // API version
            out.write((Ballyhoo.PROTOCOL + "\0OK\0").getBytes(StandardCharsets.US_ASCII));
            readToNull(in);                      // client headers, then READY
            out.write("Server: loopback\nREADY\0".getBytes(StandardCharsets.US_ASCII));
            rcl = new ReliableConnectionLayer(socket, "client", this);
        } catch (IOException e) {
            // The exception ends only the acceptor thread. rcl then stays null, and call keeps
            // waiting for it.
            throw new IllegalStateException(e);
        }
    }

    private static void readToNull(DataInputStream in) throws IOException {
        while (in.readByte() != 0) { }
    }

    /** Calls the client and returns its decoded answer. */
    Transmittable call(Request request) throws Exception {
        // Receives a FailureReason, a placeholder string for a streamed answer, a decoded
        // Transmittable or a decoding exception. take below waits with no timeout.
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        while (rcl == null) Thread.sleep(10);
        // priority, then timeout, in the order RclMiddleMan passes them
        rcl.sendRequest(new MessageEncoder(config).encode(request), 5, 10_000, false, new RequestCallback() {
            public void handleFailure(long id, FailureReason reason) { answers.add(reason); }
            public void handleResponse(long id, InputStream content) { answers.add("a streamed answer"); }
            public void handleResponse(long id, ByteBuffer content) {
                try {
                    answers.add(new MessageDecoder().decode(content));
                } catch (Exception e) {
                    answers.add(e);
                }
            }
        });
        Object result = answers.take();
        // Anything but a decoded message, such as a FailureReason, fails the caller with the item
        // in the message.
        if (!(result instanceof Transmittable)) throw new AssertionError("no answer: " + result);
        return (Transmittable) result;
    }

    @Override
    public Object[] createPeerConnection() throws IOException {
        // The server side never opens connections of its own, so a request for a peer connection
        // fails.
        throw new IOException("the server does not dial out");
    }

    @Override
    public Object handleRequest(InputStream body, int priority, int timeout) {
        throw new UnsupportedOperationException("streamed requests");
    }

    @Override
    public Object handleRequest(ByteBuffer body, int priority, int timeout, boolean atomic) {
        try {
            Request request = (Request) new MessageDecoder().decode(body);
            // The request is queued before the answer function runs, so tests can inspect it even
            // when the answer fails.
            received.add(request);
            Transmittable reply = answer.apply(request);
            MessageEncoder encoder = new MessageEncoder(config);
            // The reply type picks the encode overload. A handler result that is neither Fault nor
            // Response fails the cast and surfaces as IllegalStateException.
            return reply instanceof Fault ? encoder.encode((Fault) reply) : encoder.encode((Response<?>) reply);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() throws IOException {
        // rcl is null when no client finished the handshake.
        if (rcl != null) rcl.close();
        serverSocket.close();
    }
}
