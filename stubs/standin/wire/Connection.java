/*
 * Stand-in servers' wire (not the app's code): one device's connection after the handshake. The project's own
 * ReliableConnectionLayer frames it, passive (the device dials and redials); requests from the device, buffered
 * or streamed (multipart uploads), go to the server's Handler, and the server calls the device with call/send
 * (the app's remoteXxx handlers), payloads both ways.
 */
package standin.wire;

import com.renvevex.librcl.Callback;
import com.renvevex.librcl.FailureReason;
import com.renvevex.librcl.ReliableConnectionLayer;
import com.renvevex.librcl.RequestCallback;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class Connection implements Callback {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final int PRIORITY = 5;
    private static final int CALL_TIMEOUT_MILLIS = 60_000;

    public final int id = COUNT.incrementAndGet();
    /** What the server keeps about this connection (who signed in on it, ...). */
    public final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /** The headers the device sent in the handshake (User-Agent, X-Device-Info, ...). */
    public final Map<String, String> deviceHeaders;
    private final String name;
    private final Socket socket;
    private final Handler handler;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile ReliableConnectionLayer rcl;

    Connection(String name, Socket socket, Map<String, String> deviceHeaders, Handler handler) {
        this.name = name;
        this.socket = socket;
        this.deviceHeaders = deviceHeaders;
        this.handler = handler;
    }

    void start() throws IOException {
        InputStream in = new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read() throws IOException {
                return ended(guard(super::read));
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return ended(guard(() -> super.read(bytes, offset, length)));
            }
        };
        rcl = new ReliableConnectionLayer(in, socket.getOutputStream(), name + "#" + id, this, 4);
        handler.opened(this);
    }

    public boolean isOpen() {
        return !closed.get();
    }

    /** Calls the device and waits for its answer; a fault it answers is thrown as a Fault. */
    public Object call(String method, Object... params) throws Fault, IOException {
        try {
            return send(method, params).get(CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Fault) throw (Fault) e.getCause();
            throw new IOException(method + " failed", e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new IOException(method + " got no answer", e);
        }
    }

    /** Calls the device without waiting; the future ends with its answer's value, or a Fault/IOException. */
    public CompletableFuture<Object> send(String method, Object... params) {
        return request(method, params, List.of(), Map.of()).thenApply(reply -> reply.value);
    }

    /** Calls the device with payloads and extra headers (a multipart call goes as a streamed request). */
    public CompletableFuture<Reply> request(String method, Object[] params, List<byte[]> payloads,
                                            Map<String, String> headers) {
        CompletableFuture<Reply> answer = new CompletableFuture<>();
        if (closed.get()) {
            answer.completeExceptionally(new IOException("connection " + id + " is closed"));
            return answer;
        }
        RequestCallback callback = new RequestCallback() {
            @Override
            public void handleResponse(long uid, ByteBuffer response) {
                byte[] bytes = new byte[response.remaining()];
                response.get(bytes);
                settle(bytes);
            }

            @Override
            public void handleResponse(long uid, InputStream response) {
                try {
                    settle(response.readAllBytes());
                } catch (IOException e) {
                    answer.completeExceptionally(e);
                }
            }

            @Override
            public void handleFailure(long uid, FailureReason reason) {
                answer.completeExceptionally(new IOException(method + ": " + reason));
            }

            private void settle(byte[] bytes) {
                try {
                    Codec.Message message = Codec.decode(bytes);
                    if (message.fault != null) {
                        answer.completeExceptionally(message.fault);
                    } else {
                        Reply reply = new Reply(message.value);
                        reply.payloads.addAll(message.payloads);
                        reply.headers.putAll(message.headers);
                        answer.complete(reply);
                    }
                } catch (IOException e) {
                    answer.completeExceptionally(e);
                }
            }
        };
        try {
            byte[] bytes = Codec.call(method, params, payloads, headers);
            if (payloads.isEmpty()) {
                rcl.sendRequest(ByteBuffer.wrap(bytes), PRIORITY, CALL_TIMEOUT_MILLIS, false, callback);
            } else {
                rcl.sendRequest(new ByteArrayInputStream(bytes), PRIORITY, CALL_TIMEOUT_MILLIS, callback);
            }
        } catch (IOException | RuntimeException e) {
            answer.completeExceptionally(e);
        }
        return answer;
    }

    /** Hangs up on the device (it will redial, as after any network loss). */
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        Thread closer = new Thread(() -> {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
            if (rcl != null) rcl.close();
            handler.closed(this);
        }, "close " + name + "#" + id);
        closer.setDaemon(true);
        closer.start();
    }

    @Override
    public String toString() {
        return name + "#" + id + " " + socket.getRemoteSocketAddress();
    }

    @Override
    public Object[] createPeerConnection() throws IOException {
        throw new IOException("a stand-in server does not dial out");
    }

    @Override
    public Object handleRequest(InputStream body, int priority, int timeout) throws IOException {
        return answer(body.readAllBytes());
    }

    @Override
    public Object handleRequest(ByteBuffer body, int priority, int timeout, boolean atomic) {
        byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        return answer(bytes);
    }

    private ByteBuffer answer(byte[] bytes) {
        Call call = null;
        Object result;
        try {
            Codec.Message message = Codec.decode(bytes);
            call = new Call(message.method, message.params, message.payloads, message.headers);
            result = handler.handle(this, call);
        } catch (Fault fault) {
            result = fault;
        } catch (Exception | Error e) {
            System.err.println("[" + name + "] " + (call == null ? "undecodable request" : call) + ": " + e);
            e.printStackTrace();
            result = new Fault(100, String.valueOf(e));
        }
        try {
            if (result instanceof Fault) return ByteBuffer.wrap(Codec.fault((Fault) result));
            if (result instanceof Reply) {
                Reply reply = (Reply) result;
                return ByteBuffer.wrap(Codec.response(reply.value, reply.payloads, reply.headers));
            }
            return ByteBuffer.wrap(Codec.response(result, List.of(), Map.of()));
        } catch (IOException e) {
            System.err.println("[" + name + "] cannot encode the answer to " + call + ": " + e);
            try {
                return ByteBuffer.wrap(Codec.fault(new Fault(100, String.valueOf(e))));
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    private interface Read {
        int read() throws IOException;
    }

    private int guard(Read read) throws IOException {
        try {
            return read.read();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private int ended(int read) {
        if (read < 0) close();
        return read;
    }
}
