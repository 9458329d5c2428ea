/*
 * Client side of an RPC link that sends requests to a server and also answers calls the server
 * makes back. Outgoing calls go through doRemoteMethod, which has RemoteCommand build a Deferred
 * over the shared RclMiddleMan and attaches an errback that logs failures. Incoming calls arrive
 * through processRequest, which maps the wire method name to a local remoteXxx method on this
 * object. It runs that method on the Android main thread and puts its result or error into the
 * caller's queue. FnCommand and RemoteCommand share one cached thread pool, which stop shuts down
 * after closing the middle man.
 */
package com.renvevex.libballyhooj.comm;

import android.os.Handler;
import android.os.Looper;

import com.renvevex.libballyhooj.Signal;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.deferred.RemoteCommand;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.ExceptionMarshaller;
import com.renvevex.libballyhooj.exceptions.SignalException;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Implementation of the client side RPC stub
 */
public class Client implements RclMiddleMan.RequestCallback {
    protected static final int TIMEOUT_SHORT = 5;
    /**
     * Timeout given to RemoteCommand by every doRemoteMethod overload that takes none: 5 * 60 =
     * 300, in the unit RemoteCommand expects.
     */
    protected static final int TIMEOUT_LONG = 5 * 60;

    protected RclMiddleMan mRclMiddleMan;
    /**
     * Bound to the main looper; processRequest posts through it so each local remote method runs
     * on the main thread.
     */
    protected Handler mMainHandler;
    /**
     * Cached pool shared by mFnCommand and mRemoteCommand; once stop shuts it down, it accepts no
     * new tasks.
     */
    private ExecutorService mExecutor;
    protected FnCommand mFnCommand;
    protected RemoteCommand mRemoteCommand;
    protected ConnectionConfiguration connectionConfiguration;

    public Client(ConnectionConfiguration connectionConfiguration) {
        mMainHandler = new Handler(Looper.getMainLooper());
        mExecutor = Executors.newCachedThreadPool();
        mFnCommand = new FnCommand(mExecutor);
        mRemoteCommand = new RemoteCommand(mExecutor);

        // The middle man gets this object as its RequestCallback, so incoming server calls reach
        // processRequest. The connectionConfiguration field is still null here, so it takes the
        // configuration from the argument.
        mRclMiddleMan = new RclMiddleMan(this, connectionConfiguration);
        this.connectionConfiguration = connectionConfiguration;
    }

    public void stop() {
        // The middle man is closed before the pool is shut down; shutdown lets tasks already
        // submitted finish but rejects later ones.
        closeRcl(mRclMiddleMan);
        mExecutor.shutdown();
    }

    /**
     * Closes the given middle man without ever throwing, because failures are only logged. A null
     * argument is ignored. On the main thread the close runs on a one-shot Timer thread so the
     * caller isn't blocked; on any other thread it runs inline.
     */
    protected void closeRcl(RclMiddleMan rcl) {
        if (rcl != null) {
            try {
                // when called on the main thread, close the rcl on a background thread instead
                if (Looper.getMainLooper() != null
                        && Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    Timber.d("Close the rcl in a background thread: %s", rcl);
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                rcl.closeRcl();
                            } catch (Exception e1) {
                                Timber.w(e1, "Failed to close the rcl: %s", rcl);
                            } finally {
                                // Cancelling in finally ends the Timer's thread after its single
                                // task, whether the close succeeded or failed.
                                timer.cancel();
                            }
                        }
                    }, 0);
                } else {
                    rcl.closeRcl();
                }

            } catch (Exception e) {
                Timber.w(e, "Failed to close the rcl: %s", rcl);
            }
        }
    }

    /**
     * Convenience overloads: a missing timeout becomes TIMEOUT_LONG, a missing message becomes the
     * generic one, and a missing progress listener becomes null.
     */
    protected Deferred doRemoteMethod(Request request) {
        return doRemoteMethod(request, TIMEOUT_LONG, "Error happened in doRemoteMethod", null);
    }

    protected Deferred doRemoteMethod(Request request, String errorMsg) {
        return doRemoteMethod(request, TIMEOUT_LONG, errorMsg, null);
    }

    protected Deferred doRemoteMethod(Request request, Integer timeout) {
        return doRemoteMethod(request, timeout, "Error happened in doRemoteMethod", null);
    }

    protected Deferred doRemoteMethod(Request request, Integer timeout, TransmissionProgress transmissionProgress) {
        return doRemoteMethod(request, timeout, "Error happened in doRemoteMethod", transmissionProgress);
    }

    protected Deferred doRemoteMethod(Request request, Integer timeout, String errorMsg, TransmissionProgress transmissionProgress) {
        Deferred deferred = mRemoteCommand.build(mRclMiddleMan, request, timeout, transmissionProgress);
        // The logging errback returns the error it gets, so errbacks the caller adds later still
        // receive the failure.
        deferred.addErrback(getDefaultErrback(errorMsg));
        return deferred;
    }

    @Override
    public void onProtocolError(String errorMsg) {
        // TODO: handle this error
    }

    @Override
    public boolean canConnect() {
        return true;
    }

    @Override
    public void onConnectingToServer() {

    }

    @Override
    public void onConnectedToServer() {

    }

    @Override
    public void processRequest(Request request, final BlockingQueue<Object> responseHolder) {
        // For example, 'print_message' becomes 'remotePrintMessage', which Signal looks up on this
        // object.
        String fnName = getRemoteMethodName(request.getMethod());

        Object[] requestParams = request.getParams();
        // The local method receives the request first, then the server's params: two server params
        // give a three-element array.
        Object[] params = new Object[requestParams.length + 1];
        params[0] = request;     // 1st parameter should be the request object
        System.arraycopy(requestParams, 0, params, 1, requestParams.length); // copy the other params from the server

        Timber.d("Trying to call local function : " + fnName + " with args " + Arrays.toString(params) +
                " (" + params.length + ")");

        try {
            final Signal signal = new Signal(this, fnName, params);

            // make sure this runs in the main thread
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // processRequest returns as soon as this is posted; the answer reaches
                    // responseHolder later, from the main thread.
                    try {
                        Object result = signal.invoke();

                        // bypass the deferred
                        if (result instanceof Deferred) {
                            // A Deferred result queues nothing yet. Its callback or errback fills
                            // the queue when it fires, and an Exception reaching the errback is
                            // marshalled first.
                            Deferred deferred = ((Deferred) result);
                            deferred.addBlocks((Object obj) -> {
                                try {
                                    responseHolder.put(obj);
                                } catch (InterruptedException e) {
                                    Timber.e(e, "catching interrupted exception");
                                }
                                return true;
                            }, (errback) -> {
                                try {
                                    if (errback instanceof Exception) {
                                        responseHolder.put(ExceptionMarshaller.dump((Exception) errback));
                                    } else {
                                        responseHolder.put(errback);
                                    }

                                } catch (InterruptedException e) {
                                    Timber.e(e, "catching interrupted exception");
                                }
                                return errback;  // let this propagate
                            });

                        } else {
                            try {
                                // a null answer (nil) goes as a Response, since the queue takes no null
                                responseHolder.put(result == null ? new Response<>(null) : result);
                            } catch (InterruptedException e) {
                                Timber.e(e, "catching interrupted exception");
                            }
                        }
                    } catch (BallyhooException e) {
                        // Exceptions of the library's own type are marshalled before queueing; any
                        // other exception is queued as the raw object.
                        Timber.e(e, "catching exception");
                        try {
                            responseHolder.put(ExceptionMarshaller.dump(e));
                        } catch (InterruptedException e2) {
                            Timber.e(e2, "catching interrupted exception");
                        }
                    } catch (Exception e) {
                        Timber.e(e, "catching exception");
                        try {
                            responseHolder.put(e);
                        } catch (InterruptedException e2) {
                            Timber.e(e2, "catching interrupted exception");
                        }
                    }
                }
            });
        } catch (SignalException e) {
            Timber.e(e, "catching signal exception");
            try {
                // A signal that cannot be built is answered with a marshalled BallyhooException
                // carrying code 400 instead of a result.
                responseHolder.put(ExceptionMarshaller.dump(new BallyhooException(400)));

            } catch (InterruptedException e2) {
                Timber.e(e2, "catching interrupted exception");
            }
        }
    }

    /**
     * Builds an errback that logs errorMsg, and also the error code when the error is a
     * BallyhooException. It then returns the same error so later errbacks receive it.
     */
    protected Errback getDefaultErrback(final String errorMsg) {
        return errback -> {
            Timber.e(errback, errorMsg);
            if (errback instanceof BallyhooException) {
                Timber.e("error code: %s", ((BallyhooException) errback).getErrorCode());
            }
            return errback;
        };
    }

    /**
     * Gets the local method name based on the given remote name. For example, the remote
     * 'print_message' corresponds to the local 'remotePrintMessage'
     *
     * @param remote remote std name, intentionally an invalid method name
     * @return valid java method name
     */
    private String getRemoteMethodName(String remote) {
        // Empty tokens from doubled or leading underscores are skipped, so 'a__b' gives
        // 'remoteAB'. Each token is lowercased before its first letter is capitalised, so
        // 'PRINT_ALL' gives 'remotePrintAll'.
        String[] tokens = remote.split("_");
        String local = "remote";
        for (String token : tokens) {
            if (token.length() > 0) {
                token = token.toLowerCase();
                token = token.substring(0, 1).toUpperCase() + token.substring(1);
                local += token;

            }
        }

        return local;
    }

    /**
     * runs a code block within a future
     */
    public Deferred runBlock(BasicBlock function) {
        // The block is handed to mFnCommand, which the constructor built over the shared cached
        // pool.
        return mFnCommand.execute(function);
    }

    /**
     * returns a deferred "errbacked" from an exception
     */
    public Deferred raiseError(final Exception exception) {
        // The block only rethrows the given exception, so the returned Deferred comes out of
        // mFnCommand's failure path.
        return runBlock(() -> {
            throw exception;
        });
    }
}
