package com.renvevex.librcl;

import com.renvevex.libcmf.ChunkedMessageFraming;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * This class implements the reliable connection layer built on top of a
 * {@link ChunkedMessageFraming} instance. The API supports making reliable
 * requests to the peer, and receiving reliable requests from the peer. See
 * {@link Request}.
 */
public class ReliableConnectionLayer implements Closeable
{
    /**
     * Lifecycle only moves forward: RUNNING, then STOPPING, then STOPPED. Only close() changes it.
     * Most entry points act only in RUNNING. runAsync also accepts STOPPING, so failure callbacks
     * queued during close still run.
     */
    private enum State
    {
        RUNNING, STOPPING, STOPPED
    }

    /*
     * Minimum and maximum reconnection attempt delays after connection loss to
     * the peer.
     */
    private static final int CONNECTION_ATTEMPT_RETRY_DELAY_MIN = 500;
    /**
     * Reconnection backoff starts at the minimum and doubles on each failed attempt, capped at the
     * maximum. For example: 500, 1000, 2000, 4000, then 7500 instead of 8000, and 7500 from then
     * on.
     */
    private static final int CONNECTION_ATTEMPT_RETRY_DELAY_MAX = 7500;

    /*
     * Amount of time (in seconds) to wait for the thread pool to shutdown when
     * closing the instance.
     */
    private static final int MAX_SHUTDOWN_WAIT = 5;

    /*
     * Interval at which the service thread periodically checks for timeouts.
     */
    private static final int SERVICE_CHECK_INTERVAL_MILLIS = 500;

    /*
     * The default number of threads in the thread pool for the instance.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 1;

    /*
     * Static shared thread-local flag allows us to quickly determine if the
     * current thread is a service thread.
     */
    private static final ThreadLocal<Boolean> SERVICE_THREAD =
            new ThreadLocal<Boolean>();

    /*
     * Instance logger.
     */
    private final Logger log = Logger.getLogger(getClass().getName());

    /*
     * Identifier of the peer for logging and thread names.
     */
    private final String peerName;

    /*
     * The callback of the application instance, set to null on instance close.
     */
    private Callback callback;

    /*
     * Whether this is an "active" instance that sets up its own connection to
     * the peer (using the callback), retrying after every failure. If
     * <code>false</code>, this instance is "passive" and never attempts to set
     * up its own connection.
     */
    private final boolean active;

    /*
     * The CMF used to communicate with the peer, or null if there is currently
     * no connection. Set to null on instance close.
     */
    private ChunkedMessageFraming cmf;

    /*
     * The executor used by worker threads for the instance, including the
     * service thread. Set to null on instance close.
     */
    private ScheduledExecutorService executor;

    /*
     * The future associated with the periodic service check for this
     * instance. Set to null on instance close.
     */
    private ScheduledFuture<?> serviceCheckFuture;

    /*
     * The future of the most recently scheduled connection attempt, if any.
     * Set to null on instance close.
     */
    private ScheduledFuture<?> connectionAttemptFuture;

    /*
     * The delay used for the most recently scheduled connection attempt.
     */
    private int lastConnectionDelayMillis;

    /*
     * Queue of messages that have not yet been sent. Keyed by UID.
     */
    private LinkedHashMap<Long, OutgoingMessage> outputQueue =
            new LinkedHashMap<Long, OutgoingMessage>();

    /*
     * Collection of requests pending a response. Keyed by UID.
     */
    private LinkedHashMap<Long, OutgoingRequest> pendingRequests =
            new LinkedHashMap<Long, OutgoingRequest>();

    /*
     * Collection of Atomic Responses. Keyed by UID.
     */
    private HashMap<Long, OutgoingResponse> atomicResponses =
            new HashMap<Long, OutgoingResponse>();

    /*
     * Collection of request UIDs which are currently being handled by the
     * application.
     */
    private HashSet<Long> requestsBeingHandled = new HashSet<Long>();

    /*
     * Collection of messages under receipt. Keyed by CMF message ID.
     */
    private HashMap<Integer, IncomingMessage> incomingMessages =
            new HashMap<Integer, IncomingMessage>();

    /*
     * Current lifecycle state of the instance.
     */
    private State state = State.RUNNING;

    /*
     * Any exception that was thrown while running any callbacks. Note that
     * callbacks can still be run after an error here.
     */
    private Throwable asyncError;

    /**
     * Instantiate an "active" {@link ReliableConnectionLayer} instance that
     * sets up its own connection to the peer using the callback's
     * {@link Callback#createPeerConnection()} method. A default number of
     * threads (one) is used for the instance's thread pool.
     *
     * @param peerName
     *            a non-<code>null</code> string to use for identifying the peer
     *            in logs and exceptions.
     *
     * @param callback
     *            the non-<code>null</code> {@link Callback} for the instance.
     */
    public ReliableConnectionLayer(String peerName, Callback callback)
    {
        this(peerName, callback, DEFAULT_THREAD_POOL_SIZE);
    }

    /**
     * This behaves just like {@link #ReliableConnectionLayer(String, Callback)}
     * except that the thread pool will have <code>numThreads</code> worker
     * threads. Values below 1 are replaced by the default of one thread.
     */
    public ReliableConnectionLayer(String peerName, Callback callback,
            int numThreads)
    {
        this((ChunkedMessageFraming)null, peerName, callback, numThreads);
    }

    /**
     * Instantiate a "passive" {@link ReliableConnectionLayer} instance, and
     * set up a {@link ChunkedMessageFraming} instance over the provided I/O
     * streams. A default number of threads (one) is created for the
     * instance's thread pool.
     *
     * @param inputStream
     *            the preconnected input stream associated with the connection to
     *            the peer.
     *
     * @param outputStream
     *            the preconnected output stream associated with the connection
     *            to the peer.
     *
     * @param peerName
     *            a non-<code>null</code> string to use for identifying the peer
     *            in logs and exceptions.
     *
     * @param callback
     *            the non-<code>null</code> {@link Callback} for the instance.
     */
    public ReliableConnectionLayer(InputStream inputStream,
            OutputStream outputStream, String peerName, Callback callback)
    {
        this(inputStream, outputStream, peerName, callback,
                DEFAULT_THREAD_POOL_SIZE);
    }

    /**
     * This behaves just like
     * {@link #ReliableConnectionLayer(InputStream, OutputStream, String, Callback)}
     * except that <code>numThreadsInExecutor</code> threads are created for the
     * instance's thread pool.
     */
    public ReliableConnectionLayer(InputStream inputStream,
            OutputStream outputStream, String peerName, Callback callback,
            int numThreadsInExecutor)
    {
        /* Create a CMF instance on the specified input and output streams. */
        this(new ChunkedMessageFraming(inputStream, outputStream,
                "RCL connection to " + peerName, new CMFCallback()), peerName,
                callback, numThreadsInExecutor);
    }

    /**
     * Instantiate a "passive" {@link ReliableConnectionLayer} instance from
     * a pre-established socket to the peer.
     */
    public ReliableConnectionLayer(Socket socket, String peerName,
            Callback callback) throws IOException
    {
        this(socket, peerName, callback, DEFAULT_THREAD_POOL_SIZE);
    }

    /**
     * This behaves just like
     * {@link #ReliableConnectionLayer(Socket, String, Callback)} except that
     * <code>numThreads</code> threads are created for the instance's thread
     * pool.
     */
    public ReliableConnectionLayer(Socket socket, String peerName,
            Callback callback, int numThreads) throws IOException
    {
        this(new ChunkedMessageFraming(socket,
                "RCL connection to " + peerName, new CMFCallback()), peerName,
                callback, numThreads);
    }

    /*
     * Common constructor for all other constructors. If cmf is non-null, the
     * instance is passive and starts using the given CMF immediately;
     * otherwise it is active and schedules its first connection attempt.
     */
    private ReliableConnectionLayer(ChunkedMessageFraming cmf,
                String peerName, Callback callback, int numThreadsInExecutor)
    {
        // Arguments are checked only here. The stream and socket constructors build their CMF
        // before this runs, so that CMF already carries the name.
        if (peerName == null) {
            throw new IllegalArgumentException("null peerName");
        }

        if (callback == null) {
            throw new IllegalArgumentException("null callback");
        }
        
        // Zero or negative thread counts fall back to a single worker.
        if (numThreadsInExecutor <= 0) {
            numThreadsInExecutor = DEFAULT_THREAD_POOL_SIZE;
        }

        /*
         * If cmf is non-null, this is a passive instance whose connection is
         * established externally. Otherwise, this is an active instance
         * responsible for retrying failed connections.
         */
        active = cmf == null;
        this.peerName = peerName;
        this.callback = callback;

        // The lock is held until every field is set. The connection attempt is scheduled with no
        // delay and could start at once, but it blocks on this monitor until construction
        // finishes.
        synchronized (this) {
            executor = Executors.newScheduledThreadPool(numThreadsInExecutor,
                    new ThreadFactory()
                    {
                        private final AtomicInteger index =
                                new AtomicInteger();

                        @Override
                        public Thread newThread(Runnable r)
                        {
                            // Worker threads are named "SVC#<n> for RCL-><peer>", numbered from 1
                            // within this instance.
                            String name =
                                    "SVC#" + index.incrementAndGet()
                                            + " for RCL->" + peerName;
                            return new Thread(r, name);
                        }
                    });

            /*
             * Start the periodic service check for timeouts and unsent
             * messages.
             */
            serviceCheckFuture = executor.scheduleWithFixedDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    ReliableConnectionLayer.this.serviceCheck();
                }
            }, SERVICE_CHECK_INTERVAL_MILLIS, SERVICE_CHECK_INTERVAL_MILLIS,
            TimeUnit.MILLISECONDS);

            // An active instance owns reconnection, so it starts with no CMF and connects on an
            // executor thread. A passive instance starts the CMF it was given right away.
            if (active) {
                /*
                 * Start an active connection attempt immediately.
                 */
                scheduleNewConnectionAttempt(0);
            }
            else {
                /*
                 * If this is a passive connection, start it immediately.
                 */
                newChunkedMessageFraming(cmf);
            }

            log.info("created reliable connection layer for " + peerName
                    + " (cmf = " + this.cmf + ")");
        }
    }

    /**
     * Implement {@link Closeable#close()}. This stops processing: all pending
     * requests are failed with {@link FailureReason#STOPPED}, the connection
     * is closed, and the thread pool is given up to
     * {@link #MAX_SHUTDOWN_WAIT} seconds to terminate. If another thread is
     * already closing the instance, this method waits until it is stopped
     * (unless called from a service thread).
     */
    @Override
    public void close()
    {
        synchronized (this) {
            switch (state) {
                // Only the first caller in RUNNING does the shutdown work. Callers that come later
                // either wait for it or return at once.
                case RUNNING:
                    /*
                     * Prevent outgoing work from being queued.
                     */
                    state = State.STOPPING;

                    /*
                     * Allow the stopping state change to be known by any
                     * waiting thread.
                     */
                    notifyAll();

                    /*
                     * Stop the service check and any connection attempt.
                     */
                    serviceCheckFuture.cancel(true);
                    // No attempt is pending once a connection is up, and the future is then left
                    // as it was. Cancelling an attempt that has already run does nothing.
                    if (connectionAttemptFuture != null) {
                        connectionAttemptFuture.cancel(true);
                    }

                    /*
                     * Fail all pending requests because the instance is
                     * stopping.
                     */
                    updateStateForConnectionFailure(
                            FailureReason.STOPPED, true);
                    break;
                // A service thread must not wait here. The closing thread waits in
                // awaitTermination for the executor's threads, so both would block each other
                // until the bounded wait ran out.
                case STOPPING:
                    /*
                     * Wait for the other thread to finish the job of graceful
                     * close, unless this is a service thread (which would
                     * deadlock).
                     */
                    if (isServiceThread() == false) {
                        while (state.equals(State.STOPPING) == true) {
                            try {
                                // Woken by the notifyAll after state becomes STOPPED. The loop
                                // guards against spurious wakeups.
                                wait();
                            }
                            catch (InterruptedException e) {
                                // Interruption ends the wait early. The flag is restored, and the
                                // instance may still be STOPPING when this returns.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                    return;
                default:
                    /*
                     * Already stopped.
                     */
                    return;
            }
        }

        log.info("stopping reliable connection layer for " + peerName);

        /*
         * Close the connection. CMF callbacks can happen after this close, so
         * such callbacks check the lifecycle state.
         */
        if (cmf != null) {
            // The CMF is closed outside the monitor. CMF callbacks may still arrive after this and
            // are dropped by their state checks.
            cmf.close();
        }

        /*
         * Terminate the executor, waiting a bounded time for it to finish.
         */
        try {
            // shutdown() does not drop queued tasks. The STOPPED failure callbacks queued above
            // still run, within the MAX_SHUTDOWN_WAIT bound.
            executor.shutdown();
            executor.awaitTermination(MAX_SHUTDOWN_WAIT, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        synchronized (this) {
            // Set only after the executor has stopped or the wait timed out. Threads waiting in
            // close() are released only then.
            state = State.STOPPED;

            /*
             * Indicate that the instance is now stopped to unblock other
             * threads.
             */
            notifyAll();
        }

        log.info("stopped reliable connection layer for " + peerName);

        /*
         * Release the remaining references to avoid memory leaks.
         */
        cleanup();
    }

    /*
     * Release references to all the data structures allocated by this instance.
     */
    private synchronized void cleanup()
    {
        // Runs after STOPPED is set. From here on, every collection and the callback are null.
        if (atomicResponses != null) {
            atomicResponses.clear();
        }
        atomicResponses = null;
        asyncError = null;
        callback = null;
        cmf = null;
        connectionAttemptFuture = null;
        executor = null;
        if (incomingMessages != null) {
            incomingMessages.clear();
        }
        incomingMessages = null;
        if (outputQueue != null) {
            outputQueue.clear();
        }
        outputQueue = null;
        if (pendingRequests != null) {
            pendingRequests.clear();
        }
        pendingRequests = null;
        if (requestsBeingHandled != null) {
            requestsBeingHandled.clear();
        }
        requestsBeingHandled = null;
        serviceCheckFuture = null;
    }
    
    /*
     * Get the callback for the peer if the instance is currently running,
     * otherwise null.
     */
    synchronized Callback getCallback()
    {
        // Null as soon as close() begins, not only once it has finished.
        if (state.equals(State.RUNNING) == true) {
            return callback;
        }
        else {
            return null;
        }
    }

    /*
     * Get the last error thrown by an async invocation, which may be
     * <code>null</code>.
     */
    synchronized Throwable getAsyncError()
    {
        return asyncError;
    }
    
    /**
     * Send a buffered request. If there is no response within the timeout,
     * the callback is notified of the failure.
     *
     * @param request
     *            the buffered request to send.
     *
     * @param timeout
     *            the timeout in milliseconds within which the response must be
     *            received or {@link RequestCallback#handleFailure(long, FailureReason)}
     *            of callback will be invoked with {@link FailureReason#TIMEOUT}.
     *
     * @param priority
     *            the transmission priority of the message.
     * 
     * @param atomic
     *            whether the request is atomic.
     *
     * @param callback
     *            the application-supplied callback associated with the
     *            pending request.
     *
     * @return the UID of the request, which can be used to match this message
     *         to its response.
     *
     * @throws IllegalStateException
     *             if the instance has already been shut down.
     */
    public long sendRequest(ByteBuffer request, int timeout,
            int priority, boolean atomic, RequestCallback callback)
    {
        OutgoingRequest req = new OutgoingRequest(this, request, timeout,
                priority, atomic, callback);
        return sendRequest(req, null);
    }

    /**
     * Send a streamed request. If there is no response within the timeout,
     * the callback is notified of the failure. A streamed request that was
     * already sent fails if the connection is lost.
     *
     * @param inputStream
     *            the request to send.
     *
     * @param timeout
     *            the timeout in milliseconds within which the response must be
     *            received or {@link RequestCallback#handleFailure(long, FailureReason)}
     *            of callback will be invoked with {@link FailureReason#TIMEOUT}.
     *
     * @param priority
     *            the transmission priority of the message.
     * 
     * @param callback
     *            the application-supplied callback associated with the pending
     *            response.
     * 
     * @return the UID of the request, which can be used to match this message
     *         to its response.
     *
     * @throws IllegalStateException
     *             if the instance has already been shut down.
     */
    public long sendRequest(InputStream inputStream, int timeout,
            int priority, RequestCallback callback) {
        OutgoingRequest req = new OutgoingRequest(this, inputStream, timeout,
                priority, callback);
        return sendRequest(req, null);
    }

    /**
     * This method sends a streamed request and, if
     * <code>progressReference</code> is not null, sets it to the
     * {@link RequestProgress} instance associated with this outgoing request.
     * 
     * @param inputStream
     *            the request to send.
     *
     * @param timeout
     *            the timeout in milliseconds within which the response must be
     *            received.
     *
     * @param priority
     *            the transmission priority of the message.
     * 
     * @param callback
     *            the application-supplied callback associated with the pending
     *            response.
     * 
     * @param progressReference
     *            if not null, is <code>set()</code> to the
     *            {@link RequestProgress} instance associated with this outgoing
     *            request.
     * 
     * @return the UID of the new outgoing request, which can be used to
     *         {@link #cancel(long)} it.
     *
     * @throws IllegalStateException
     *             if the instance has already been shut down.
     * 
     * @see #cancel(long)
     * @see RequestProgress
     */
    public long sendRequest(InputStream inputStream, int timeout,
            int priority, RequestCallback callback, AtomicReference<RequestProgress> progressReference)
    {
        OutgoingRequest req = new OutgoingRequest(this, inputStream, timeout,
                priority, callback);
        return sendRequest(req, progressReference);
    }

    /*
     * Send a request, optionally setting its RequestProgress to the
     * progressReference if the latter is non-null.
     */
    private long sendRequest(OutgoingRequest request, AtomicReference<RequestProgress> progressReference)
    {
        // The UID is read before locking. The request object is built before the state check, so
        // it is created even when the call then throws.
        long requestUID = request.getUID();
        synchronized (this) {
            // A request is only accepted while RUNNING. Otherwise the caller gets an exception
            // instead of a silent drop.
            if (state.equals(State.RUNNING) == false) {
                throw new IllegalStateException("instance is in state " + state);
            }

            /*
             * Remember the request so that the timeout can be enforced.
             */
            pendingRequests.put(requestUID, request);
        }

        /*
         * Send the request.
         */
        log.finer("sending request " + request);
        sendMessage(request);
        // The progress reference is set after the first send attempt. That attempt may have queued
        // the request rather than sent it.
        if (progressReference != null) {
            progressReference.set(request);
        }

        return requestUID;
    }

    /*
     * Send a request or response, queueing it if there is no working
     * connection.
     */
    private void sendMessage(OutgoingMessage message)
    {
        ChunkedMessageFraming cmf;
        synchronized (this) {
            // Messages offered after close() begins are dropped without queueing or failure.
            if (state.equals(State.RUNNING) == false) {
                return;
            }

            // The connection is copied under the lock and used outside it. The blocking send then
            // holds no monitor, but the CMF may be replaced or fail during the send.
            cmf = this.cmf;
            if (cmf == null) {
                /*
                 * Queue the message.
                 */
                outputQueue.put(message.getUID(), message);
                log.finer("can't send " + message + " (no connection)");
                return;
            }
        }

        /*
         * Try to transmit the message. The connection can die at any time, in
         * which case the send fails.
         */
        if (message.send(cmf) == false) {
            synchronized (this) {
                /*
                 * Queue the message only if still running.
                 */
                if (state.equals(State.RUNNING) == false) {
                    // The instance may have started stopping during the send. The message is then
                    // dropped rather than queued.
                    return;
                }

                /*
                 * Queue the message.
                 */
                outputQueue.put(message.getUID(), message);
                log.finer("can't send " + message + " (connection died)");
            }
            return;
        }

        Integer id;
        try {
            // getId() can throw IllegalStateException here. The ID is only used for logging, so
            // that case is tolerated.
            id = message.getId();
        }
        catch (IllegalStateException e) {
            log.info("ignoring exception while trying to get message ID for message "
                    + message);
            id = null;
        }
        log.finer("successfully sent " + message + " with ID " + id
                + " via " + this.cmf);
    }

    /**
     * Allow the sending client to cancel a request before it finishes.
     *
     * @param requestUID
     *            the UID of the request to cancel.
     *
     * @return <code>true</code> if the request could be cancelled, or
     *         <code>false</code> if not (e.g., because it was too late to
     *         cancel it).
     */
    public synchronized boolean cancel(long requestUID)
    {
        // Cancelling is refused once close() has begun. Pending requests are then failed with
        // STOPPED instead.
        if (state.equals(State.RUNNING) == false) {
            log.finer("attempt to cancel message " + toString(requestUID)
                    + " failed (not running)");
            return false;
        }

        /*
         * Remove the request itself and its unsent output queue entry.
         */
        OutgoingMessage outgoingMessage =
                pendingRequests.remove(Long.valueOf(requestUID));
        boolean wasPendingRequest = outgoingMessage != null;
        // A pending request may or may not still sit in the output queue. Removing it from both
        // stops serviceCheck from resending it and stops a late response from reaching its
        // callback.
        if (outgoingMessage != null) {
            /*
             * Have a known request. Remove its queue entry, a no-op if absent.
             */
            outputQueue.remove(Long.valueOf(requestUID));
        }
        else {
            /*
             * Not a pending request, but maybe an unsent message in the
             * output queue.
             */
            outgoingMessage = outputQueue.remove(Long.valueOf(requestUID));
            if (outgoingMessage == null) {
                log.finer("attempt to cancel message " + toString(requestUID)
                        + " failed (unknown UID)");
                return false;
            }
        }

        /*
         * Close the outgoing message, which shuts down streamed sending, if
         * any. Note that the failure callback is not invoked.
         */
        outgoingMessage.close();

        // An unsent message never reached the CMF, so dropping it locally is enough.
        if (outgoingMessage.isSent() == false) {
            log.finer("attempt to cancel message " + toString(requestUID)
                    + " succeeded (not sent yet)");
            return true;
        }
        else {
            /*
             * The message was already sent, so ask the CMF to cancel it.
             */
            boolean success = cmf.cancel(outgoingMessage.getId());
            log.finer("attempt to cancel message " + toString(requestUID)
                    + " " + (success ? "succeeded" : "failed (too late)"));
            /*
             * A request that was still pending counts as cancelled even if
             * the CMF cancel came too late.
             */
            return wasPendingRequest || success;
        }
    }

    /**
     * Determine if an outgoing request is still pending.
     * 
     * @param requestUID
     *            the UID of the request to check.
     * 
     * @return <code>true</code> if <code>requestUID</code> is the UID of an
     *         outgoing request still pending or an unsent message;
     *         <code>false</code> if not.
     */
    public synchronized boolean isPending(long requestUID)
    {
        // A request counts as pending while it awaits a response or sits in the output queue. Once
        // it is answered, timed out, cancelled or failed, it is neither.
        if (pendingRequests == null || outputQueue == null) {
            return false;
        }
        return pendingRequests.containsKey(requestUID) || outputQueue.containsKey(requestUID);
    }

    /*
     * Asynchronously pass a buffered response to the request's callback.
     */
    void notifyRequestResponse(final OutgoingRequest request, final ByteBuffer response)
    {
        // All callback invocations go through the executor. Application code then never runs on
        // the caller's thread or while this monitor is held.
        runAsync(new Runnable() {
            public void run() {
                log.finer("notifying callback for " + request + " with " + response.remaining() + " byte buffered response");
                request.getCallback().handleResponse(request.getUID(), response);
            }
        });
    }

    /*
     * Asynchronously pass a streamed response to the request's callback.
     */
    void notifyRequestResponse(final OutgoingRequest request, final InputStream response)
    {
        runAsync(new Runnable() {
            public void run() {
                log.finer("notifying callback for " + request + " with streamed response");
                request.getCallback().handleResponse(request.getUID(), response);
            }
        });
    }

    /*
     * Asynchronously notify the request's callback of a failure.
     */
    void notifyRequestFailure(final OutgoingRequest request, final FailureReason reason)
    {
        runAsync(new Runnable() {
            public void run() {
                log.finer("notifying callback for " + request + " with failure " + reason);
                request.getCallback().handleFailure(request.getUID(), reason);
            }
        });
    }

    /*
     * Determine whether or not an incoming atomic request should actually be
     * handled:
     * <ul>
     * <li>If the request is already being handled, it is ignored.
     * <li>If an atomic response for it is saved, that response is re-sent and
     * the request is not handled again.
     * <li>Otherwise the request is marked as being handled and should be
     * handled.
     * </ul>
     */
    boolean shouldHandleAtomicRequest(Request request)
    {
        OutgoingResponse atomicResponse;
        synchronized (this) {
            // Requests arriving after close() begins are never handled.
            if (state.equals(State.RUNNING) == false) {
                return false;
            }

            // A duplicate of an atomic request still being processed is dropped. The first copy's
            // response will answer both.
            if (requestsBeingHandled.contains(request.getUID()) == true) {
                /*
                 * Request is already being handled.
                 */
                return false;
            }

            atomicResponse = atomicResponses.get(request.getUID());
            if (atomicResponse == null) {
                /*
                 * No atomic response for this request. Handle it.
                 */
                requestsBeingHandled.add(Long.valueOf(request.getUID()));
                return true;
            }

            /*
             * Make a fresh instance to remove Sent status.
             */
            atomicResponse = new OutgoingResponse(atomicResponse);
        }

        /*
         * Re-send the atomic response.
         */
        log.finer("resending duplicate " + atomicResponse
                + " for atomic " + request);
        sendMessage(atomicResponse);

        return false;
    }

    /*
     * Indicate the handling state of the specified request.
     */
    synchronized boolean setRequestBeingHandled(Request request, boolean beingHandled) {
        // Returns true only if the set changed. For example, it returns false when marking a UID
        // that is already marked, or clearing one that is not marked.
        return beingHandled ? requestsBeingHandled.add(Long.valueOf(request.getUID())) :
            requestsBeingHandled.remove(Long.valueOf(request.getUID()));
    }

    /*
     * Find, and remove from the pending request collection (and from the
     * output queue), the request for which the specified response is for, or
     * <code>null</code> if the response is for an unknown or previously
     * responded to request.
     */
    synchronized OutgoingRequest retrieveRequestForResponse(Response response) {
        // Responses arriving after close() begins are ignored, so no callback fires after STOPPED
        // failures.
        if (state.equals(State.RUNNING) == false) {
            return null;
        }

        /*
         * The response carries the UID of the request it answers.
         */
        long responseUID = response.getUID();
        // Removing the entry claims the request. A second response with the same UID, or one after
        // a timeout or cancel, then finds nothing and is ignored.
        OutgoingRequest request =
                pendingRequests.remove(Long.valueOf(responseUID));
        if (request == null) {
            log.finer("ignoring " + response + " to unknown request "
                    + toString(responseUID) + " from " + peerName);
        }
        else {
            log.finer("rec'd response " + response + " to " + request
                    + " from " + peerName);
        }
        if (request == null) {
            /*
             * We can get responses to requests that have either timed out or
             * that have already been cancelled.
             */
            return null;
        }

        /*
         * Remove any state that tracks the request's transmission. Both
         * collections are keyed by the same UID.
         */
        outputQueue.remove(Long.valueOf(responseUID));

        return request;
    }

    /*
     * Update incoming messages and pending outgoing requests after a CMF
     * connection failure: in-progress incoming messages are closed and
     * discarded, sent streamed requests are failed, and other sent requests
     * are unsent and requeued. If failAll is true, all pending requests are
     * failed.
     */
    private synchronized void updateStateForConnectionFailure(
            FailureReason reason, boolean failAll)
    {
        /*
         * Discard all the in-progress incoming messages.
         */
        log.finer("closing and discarding " + incomingMessages.size()
                + " incoming messages due to CMF failure");
        // Partly received messages cannot be resumed on another connection, so each is closed and
        // dropped. Message IDs are per connection.
        for (IncomingMessage incomingMessage : incomingMessages.values()) {
            incomingMessage.close();
        }
        incomingMessages.clear();

        Iterator<OutgoingRequest> pendingIter =
                pendingRequests.values().iterator();
        while (pendingIter.hasNext()) {
            OutgoingRequest request = pendingIter.next();
            // Every pending request is closed, including those requeued below.
            request.close();
            // Only requests that are both streamed and sent fail on a connection change. Streamed
            // requests not yet sent, and all buffered requests, stay pending. When failAll is set,
            // as from close(), everything fails.
            if ((failAll == true) ||
                    ((request.isStreamed() == true) &&
                    (request.isSent() == true))) {
                /*
                 * Fail all streamed requests that were sent, and all
                 * requests if failAll is true.
                 */
                log.finer("failing " + request
                        + " due to CMF failure");
                notifyRequestFailure(request, reason);
                
                /*
                 * Remove these requests from the pending requests collection
                 * since they have failed.
                 */
                pendingIter.remove();
            }
            else if (request.isSent() == true) {
                log.finer("unsending and requeueing " + request
                        + " due to CMF failure");
                request.unsend();

                /*
                 * Unsent requests are already in the queue; the unsent ones
                 * need to be added.
                 */
                outputQueue.put(request.getUID(), request);
            }
        }
    }

    /*
     * Send a response. This method also saves atomic responses.
     */
    void sendResponse(OutgoingResponse response)
    {
        synchronized (this) {
            // Responses produced after close() begins are dropped and not saved.
            if (state.equals(State.RUNNING) == false) {
                return;
            }

            /*
             * Save atomic responses.
             */
            if (response.isAtomic() == true) {
                // The response is saved before it is sent, so a duplicate arriving during the send
                // can be answered from atomicResponses. serviceCheck purges saved responses after
                // their timeout.
                log.finer("saving atomic " + response);
                atomicResponses.put(response.getUID(), response);
            }
        }

        log.finer("sending response " + response);
        sendMessage(response);
    }

    /**
     * Give an already opened {@link Socket} to this instance for it to use for
     * communicating with the peer. Any existing connection is replaced and
     * closed.
     * 
     * @param socket
     *            a socket connected and ready for the RCL protocol with the
     *            peer corresponding to this instance.
     * 
     * @throws IllegalStateException
     *             if the instance has already been shut down.
     */
    public void updateConnection(Socket socket) throws IOException
    {
        ChunkedMessageFraming newCmf =
                new ChunkedMessageFraming(socket, "RCL connection to "
                        + peerName, new CMFCallback());
        updateConnection(newCmf);
    }

    /**
     * This behaves like {@link #updateConnection(Socket)} except that instead
     * of a single {@link Socket} reference, an {@link InputStream} and an
     * {@link OutputStream} are used.
     * 
     * @param inputStream
     *            an input stream connected and ready for the RCL protocol with
     *            the peer corresponding to this instance.
     * @param outputStream
     *            an output stream connected and ready for the RCL protocol with
     *            the peer corresponding to this instance.
     * 
     * @throws IllegalStateException
     *             if the instance has already been shut down.
     */
    public void updateConnection(InputStream inputStream,
            OutputStream outputStream)
    {
        ChunkedMessageFraming newCmf =
                new ChunkedMessageFraming(inputStream, outputStream,
                        "RCL connection to " + peerName, new CMFCallback());
        updateConnection(newCmf);
    }

    /*
     * Install a new CMF instance and close the previous one, if any.
     */
    private void updateConnection(ChunkedMessageFraming newCmf)
    {
        ChunkedMessageFraming oldCmf;
        synchronized (this) {
            // Replacing the connection on a stopping or stopped instance throws. The new CMF was
            // already built by the caller and is left as it is.
            if (state.equals(State.RUNNING) == false) {
                throw new IllegalStateException("instance is in state "
                        + state);
            }

            /*
             * Install the new connection, fail sent streamed requests, and
             * requeue the others.
             */
            log.finer("updating CMF connection");
            // The new CMF is installed and started before pending state is updated. Requeued
            // requests then go out on the new connection at the next service check.
            oldCmf = newChunkedMessageFraming(newCmf);
            updateStateForConnectionFailure(
                    FailureReason.CONNECTION_REPLACED, false);

            /*
             * Perform a service check soon to get queued messages flowing out.
             */
            scheduleImmediateServiceCheck();
        }

        if (oldCmf != null) {
            log.finer("closing existing CMF connection");
            // The old CMF is closed outside the monitor. Its later callbacks no longer match
            // this.cmf.
            oldCmf.close();
        }
    }

    /*
     * Make the given CMF this instance's connection and start it, returning
     * the previous CMF (possibly null).
     */
    private ChunkedMessageFraming newChunkedMessageFraming(ChunkedMessageFraming cmf)
    {
        // Callers hold the monitor. initialize() must run before start(), so the callback's owner
        // is set before any frame can arrive.
        log.finer("establishing new CMF connection");
        ((CMFCallback)cmf.getCallback()).cmf = cmf;
        ((CMFCallback)cmf.getCallback()).initialize(this);

        ChunkedMessageFraming oldCmf;
        oldCmf = this.cmf;
        this.cmf = cmf;

        cmf.start();

        return oldCmf;
    }

    /*
     * Schedule a connection attempt for the given number of milliseconds.
     */
    private synchronized void scheduleNewConnectionAttempt(
            int connectionDelayMillis)
    {
        // Once close() begins, no new attempt is scheduled. This ends the retry loop.
        if (state.equals(State.RUNNING) == false) {
            return;
        }
        connectionAttemptFuture =
                executor.schedule(new Runnable()
                {
                    public void run()
                    {
                        attemptConnection();
                    }
                }, connectionDelayMillis, TimeUnit.MILLISECONDS);
        // The delay is recorded as it is scheduled. After a connection loss, scheduling with 0
        // resets the backoff, so the next failure waits the minimum again.
        lastConnectionDelayMillis = connectionDelayMillis;
    }

    /*
     * Attempt a new connection to the peer using the callback's
     * createPeerConnection, rescheduling with backoff on failure.
     */
    private void attemptConnection()
    {
        synchronized (this) {
            if (state.equals(State.RUNNING) == false) {
                return;
            }
            // A connection may have been supplied through updateConnection in the meantime. In
            // that case this attempt is skipped.
            if (cmf != null) {
                return;
            }
        }

        Object[] socket = null;
        ChunkedMessageFraming newCmf = null;
        try {
            log.info("attempting RCL connection to " + peerName);
            // The callback runs without the monitor held, so a slow connect does not block other
            // calls.
            socket = callback.createPeerConnection();
            // Accepted return values are exactly one Socket, or exactly an InputStream followed by
            // an OutputStream. Anything else is rejected here and then closed below.
            if ((socket == null) || ((socket.length != 1 ||
                    !(socket[0] instanceof Socket)) &&
                    ((socket.length != 2 ||
                    !(socket[0] instanceof InputStream)) ||
                    !(socket[1] instanceof OutputStream))))
            {
                throw new IllegalArgumentException("bogus return value from createPeerConnection(): " + socket);
            }
            if (socket.length == 1) {
                newCmf =
                        new ChunkedMessageFraming((Socket)socket[0],
                                "RCL connection to " + peerName,
                                new CMFCallback());
            }
            else {
                newCmf =
                        new ChunkedMessageFraming((InputStream)socket[0], (OutputStream)socket[1],
                                "RCL connection to " + peerName,
                                new CMFCallback());
            }
            log.info("RCL connection successful to " + peerName 
                    + " successful");
        }
        catch (Exception e) {
            // Any failure, including from the CMF constructor, closes whatever the callback
            // returned. newCmf then stays null, which leads to backoff below.
            log.info("RCL connection attempt to " + peerName
                    + " failed: " + e);
            if (socket != null) {
                closeAll(socket);
            }
        }

        if (newCmf != null) {
            synchronized (this) {
                /*
                 * Discard the new connection if this instance has been
                 * stopped or got a connection in the meantime.
                 */
                if ((state.equals(State.RUNNING) == false) ||
                        (cmf != null)) {
                    newCmf.close();
                    return;
                }

                /*
                 * Take the new CMF connection.
                 */
                newChunkedMessageFraming(newCmf);

                /*
                 * Perform a service check soon to get queued messages flowing
                 * out.
                 */
                scheduleImmediateServiceCheck();
            }
        }
        else {
            /*
             * Compute the new backoff time for the future reconnection attempt.
             */
            int delay;
            // The first failure after a fresh start or a reset waits the minimum. After that, each
            // failure doubles the previous delay.
            if (lastConnectionDelayMillis <= 0) {
                delay = CONNECTION_ATTEMPT_RETRY_DELAY_MIN;
            }
            else {
                delay = lastConnectionDelayMillis * 2;
                if (delay > CONNECTION_ATTEMPT_RETRY_DELAY_MAX) {
                    delay = CONNECTION_ATTEMPT_RETRY_DELAY_MAX;
                }
            }
            scheduleNewConnectionAttempt(delay);
        }
    }

    /**
     * Run an asynchronous callback on the executor. This method returns
     * immediately. Errors thrown by the callback are logged and saved as the
     * async error.
     *
     * @param runnable
     *            the runnable callback object.
     *
     * @return the future of the submitted task, or <code>null</code> if the
     *         instance is stopped.
     */
    protected synchronized Future<?> runAsync(final Runnable runnable)
    {
        /*
         * If stopped, ignore with a warning.
         */
        if (state.equals(State.RUNNING) == false &&
                state.equals(State.STOPPING) == false) {
            log.warning("attempt to run async callback while in state "
                    + state + " (ignoring): "
                    + new Throwable("called from here")); //$NON-NLS-1$
            return null;
        }

        Future<?> result = executor.submit(new Runnable()
                {
                    public void run()
                    {
                        // The flag marks the thread only while this task runs. It is removed in
                        // finally because pool threads are reused.
                        SERVICE_THREAD.set(true);
                        try {
                            runnable.run();
                        }
                        catch (Throwable e) {
                            // Throwables from application callbacks do not reach the executor.
                            // Only the most recent one is kept in asyncError.
                            log.severe("error from async invocation: " + e);
                            synchronized (ReliableConnectionLayer.this) {
                                asyncError = e;
                            }
                        }
                        finally {
                            SERVICE_THREAD.remove();
                        }
                    }
                });
        return result;
    }

    /* 
     * Determine if the current thread is running an async invocation on the
     * executor.
     */
    protected static boolean isServiceThread()
    {
        // Only tasks submitted through runAsync set the flag. The periodic service check and
        // connection attempts run without it.
        return SERVICE_THREAD.get() != null;
    }

    /*
     * Time out pending requests and saved atomic responses, then (if there is
     * a connection) try to send all queued messages.
     */
    private void serviceCheck()
    {
        ArrayList<OutgoingMessage> requests =
                new ArrayList<OutgoingMessage>();
        synchronized (this) {
            if (state.equals(State.RUNNING) == false) {
                return;
            }

            // Timeouts are handled before the queue is drained. A timed-out request is then not
            // resent in the same pass.
            Iterator<OutgoingRequest> pendingIter =
                    pendingRequests.values().iterator();
            while (pendingIter.hasNext()) {
                OutgoingRequest request = pendingIter.next();

                if (request.isTimedOut() == false) {
                    continue;
                }

                log.finer("timing out " + request);

                /*
                 * Remove the timed-out request's unsent queue entry and notify
                 * its callback.
                 */
                outputQueue.remove(Long.valueOf(request.getUID()));
                // The failure callback is only queued here. It runs after this lock is released.
                notifyRequestFailure(request, FailureReason.TIMEOUT);

                /*
                 * Close the timed-out request in case it is streamed.
                 */
                request.close();

                /*
                 * Remove the entry from pendingRequests.
                 */
                pendingIter.remove();
            }

            /*
             * Purge timed-out atomic responses.
             */
            Iterator<OutgoingResponse> respIter =
                    atomicResponses.values().iterator();
            while (respIter.hasNext()) {
                OutgoingResponse response = respIter.next();
                if (response.isTimedOut() == false) {
                    continue;
                }
                log.finer("timing out " + response);
                respIter.remove();
            }

            /*
             * If there is a connection, take all queued messages for
             * resending.
             */
            if (cmf != null) {
                // The queue is moved out under the lock and sent outside it. sendMessage queues
                // again anything that fails, so nothing is lost if the connection drops mid-drain.
                requests.addAll(outputQueue.values());
                outputQueue.clear();
            }
        }

        for (OutgoingMessage request : requests) {
            log.finer("attempting to (re)send unsent " + request);
            sendMessage(request);
        }
    }

    /*
     * Run a service check as soon as possible on the executor.
     */
    private void scheduleImmediateServiceCheck()
    {
        // This goes through runAsync, so it is skipped once the instance has stopped. It runs on a
        // flagged service thread.
        runAsync(new Runnable()
        {
            @Override
            public void run()
            {
                serviceCheck();
            }
        });
    }

    /**
     * Call {@link Closeable#close()} on each element of an array, ignoring any
     * exceptions. This is useful for closing a {@link Socket} or an
     * {@link InputStream}/{@link OutputStream} pair returned by
     * {@link Callback#createPeerConnection()}.
     * 
     * @param closeables
     *            the array whose items are to be closed.
     */
    public static void closeAll(Object... closeables)
    {
        // Elements that are null or not Closeable throw on the cast, and that is ignored like any
        // close failure.
        for (Object closeable: closeables) {
            try {
                ((Closeable)closeable).close();
            }
            catch (Exception e) {
                /* ignore */
            }
        }
    }

    /**
     * Get a UID as a printable string.
     *
     * @param uid
     *            the UID to convert to printable.
     *
     * @return a printable version of uid.
     */
    public static String toString(long uid)
    {
        // Always 16 zero-padded hex digits. For example, 255 gives "00000000000000ff", and -1
        // gives "ffffffffffffffff".
        return String.format("%016x", uid); //$NON-NLS-1$
    }

    /*
     * This method handles an incoming chunk from the CMF.
     */
    private synchronized void handleIncomingFrame(
            ChunkedMessageFraming cmf, int id, int priority,
            ByteBuffer chunk, int offset, boolean isLast)
    {
        if (state.equals(State.RUNNING) == false) {
            log.finer("ignoring CMF incoming frame callback in state " + state);
            return;
        }

        // Message IDs are per connection. A frame from a replaced CMF could otherwise land in a
        // message of the current connection with the same ID.
        if (cmf != this.cmf) {
            /*
             * It's critical to ignore data associated with stale CMF instances.
             */
            log.finer("ignoring CMF incoming frame callback: wrong CMF " + cmf
                    + " != " + this.cmf);
            return;
        }

        IncomingMessage message = incomingMessages.get(id);
        // A null chunk is the peer cancelling message id. It is dropped along with any partial
        // data.
        if (chunk == null) {
            /*
             * This is a cancel.
             */
            if (message == null) {
                log.warning(String.format("rec'd cancel of unknown message 0x%08x from %s (ignoring)",
                        id, peerName));
                return;
            }

            log.finer(String.format("rec'd cancel of " + message + " from %s", peerName));
            incomingMessages.remove(id);
            message.cancel();
            return;
        }
        else if (message == null) {
            // Without the first chunk there is no header, so the rest of the message is skipped.
            if (offset != 0) {
                log.warning(String.format("rec'd non-first chunk of unknown message 0x%08x from %s (ignoring)",
                        id, peerName));
                ((Buffer)chunk).position(chunk.limit());
                return;
            }
            /* The message header is 16 bytes long. */
            else if (chunk.remaining() < 16) {
                if (isLast == true) {
                    log.severe(String.format("rec'd runt (length " + chunk.remaining() + ") from %s (ignoring)", peerName));
                }
                return;
            }

            /*
             * Parse the header: flags, three unused bytes, length and UID.
             */
            byte flags = chunk.get();
            int flagsInt = flags & 0xff;
            if ((flags & 0x80) != 0) {
                /*
                 * The high flag bit is not valid.
                 */
                log.severe(String.format("rec'd invalid flags 0x%02x from %s (ignoring)", flagsInt, peerName));
                return;
            }

            // Flag bits: 0x40 means response, 0x20 atomic and 0x10 streamed. The low four bits are
            // not checked.
            boolean isResponse = (flags & 0x40) != 0;
            boolean isAtomic = (flags & 0x20) != 0;
            boolean isStreamed = (flags & 0x10) != 0;
            chunk.get();
            chunk.get();
            chunk.get();
            int length = chunk.getInt();
            long uid = chunk.getLong();
            // The streamed flag selects the streamed classes. The atomic bit is passed only to
            // buffered messages.
            if (isStreamed == true) {
                if (isResponse == true) {
                    message = new StreamedIncomingResponse(this, uid, priority, length);
                }
                else {
                    message = new StreamedIncomingRequest(this, uid, priority, length);
                }
            }
            else {
                if (isResponse == true) {
                    message = new BufferedIncomingResponse(this, uid, priority, length, isAtomic);
                }
                else {
                    message = new BufferedIncomingRequest(this, uid, priority, length, isAtomic);
                }
            }

            incomingMessages.put(id, message);
        }

        // The entry is removed before recv, so a later offset-0 frame with the same ID starts a
        // new message.
        if (isLast == true) {
            /*
             * Remove the completed message from the incoming message collection.
             */
            incomingMessages.remove(Integer.valueOf(id));
        }

        /*
         * Pass the chunk to the message.
         */
        message.recv(chunk, isLast);
    }

    /*
     * Handle the failure of the connection.
     */
    private synchronized void handleConnectionFailed(ChunkedMessageFraming cmf, Throwable error)
    {
        if (state.equals(State.RUNNING) == false) {
            log.finer("ignoring CMF connection failed callback in state " + state);
            return;
        }

        // Failures reported by a CMF that was already replaced must not drop the current
        // connection.
        if (cmf != this.cmf) {
            /*
             * It's critical to ignore data associated with stale CMF instances.
             */
            log.finer("ignoring CMF connection failed callback: wrong CMF "
                    + cmf + " != " + this.cmf);
            return;
        }

        /*
         * Drop the connection, failing sent streamed requests and requeueing
         * the others.
         */
        this.cmf = null;
        updateStateForConnectionFailure(FailureReason.CONNECTION_FAILED, false);

        /*
         * Set the connection back up now if this is an "active" connection.
         */
        if (active == true) {
            // Passing 0 reconnects at once and resets the backoff sequence. A passive instance
            // instead waits for updateConnection.
            scheduleNewConnectionAttempt(0);
        }
    }

    /**
     * This class forwards CMF callbacks to the owning
     * {@link ReliableConnectionLayer}.
     */
    static private class CMFCallback
            implements ChunkedMessageFraming.Callback
    {
        /*
         * The owner of the callback.
         */
        private volatile ReliableConnectionLayer rcl;

        /*
         * The CMF instance this callback belongs to.
         */
        private volatile ChunkedMessageFraming cmf;

        CMFCallback()
        {
        }

        /**
         * Initialize the callback by passing in a non-<code>null</code>
         * {@link ReliableConnectionLayer} instance. This method must be called
         * before any other callback method of the object.
         * 
         * @param rcl
         *            the non-<code>null</code> {@link ReliableConnectionLayer}
         *            of the callback.
         */
        void initialize(ReliableConnectionLayer rcl)
        {
            // The field is volatile because the CMF invokes the callback methods on its own
            // threads. They read rcl without further locking.
            this.rcl = rcl;
        }

        @Override
        public void handleIncomingFrame(int id, int priority,
                ByteBuffer chunk, int offset, boolean isLast)
        {
            rcl.handleIncomingFrame(cmf, id, priority, chunk, offset, isLast);
        }

        @Override
        public void handleConnectionFailed(Throwable error)
        {
            rcl.handleConnectionFailed(cmf, error);
        }
    }
}
