/*
 * Sends a request through the middleman on a background thread and turns whatever comes back into
 * the outcome of a Deferred.
 */
package com.renvevex.libballyhooj.deferred;

import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.TransmissionProgress;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class RemoteCommand extends Command<Response<?>> {

    public RemoteCommand(ExecutorService executorService) {
        super(executorService);
    }

    public Deferred build(RclMiddleMan middleman, Request request, Integer timeoutSecs, TransmissionProgress tp) {
        return this.runInBackground(() -> {
            // Waits up to timeoutSecs seconds for the item sendRequest produces; null from poll
            // means nothing arrived in time.
            Object rUidObj = middleman.sendRequest(request, timeoutSecs, tp).poll(timeoutSecs, TimeUnit.SECONDS);

            // A Throwable item is rethrown so the Deferred is rejected with it, and a timeout
            // becomes a BallyhooException with the timeout code.
            if (rUidObj instanceof Throwable) {
                throw (Exception)rUidObj;
            } else {
                if (rUidObj == null) {
                    throw new BallyhooException(BallyhooExceptionDB.TIMEOUT_EXCEPTION.getCode(), "Timed out of sent request");
                }
                return (Response<?>) rUidObj;
            }
        });
    }
}
