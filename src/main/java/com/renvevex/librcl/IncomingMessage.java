/*
 * Base for received messages. sendOutgoingResponse turns the value returned by the request handler
 * into an OutgoingResponse and passes it to the layer's sendResponse. A Future is resolved first,
 * waiting up to the message timeout. A ByteBuffer then becomes a buffered response, and an
 * InputStream a streamed one, the latter only for non-atomic messages.
 */
package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A request or response message received from the peer.
 * 
 * @see BufferedIncoming
 */

public abstract class IncomingMessage
    extends AbstractMessage
{

  protected IncomingMessage (ReliableConnectionLayer rcl, long uid, int priority,
                             int timeout, boolean atomic)
  {
    super (rcl, uid, priority, timeout, atomic);
  }

  protected void sendOutgoingResponse (Object bodyObj)
  {
    if (bodyObj instanceof Future) {
      Future <?> bodyF = (Future <?>) bodyObj;
      log.finer ("waiting " + getTimeout () + "ms on future response to " + this);
      try {
        // With a timeout of 0 or less the wait has no limit.
        bodyObj = getTimeout () > 0
          ? bodyF.get (getTimeout (), TimeUnit.MILLISECONDS)
          : bodyF.get ();
      }
      catch (InterruptedException e) {
        log.finer ("interrupted while waiting for response to " + this + ", bailing out");
        // Restore the interrupted status
        Thread.currentThread().interrupt();
        // On interrupt, as on timeout below, no response is sent at all.
        return;
      }
      catch (TimeoutException e) {
        log.finer ("timed out waiting for response to " + this + ", bailing out");
        // The future is cancelled with interruption so the handler's work can stop.
        bodyF.cancel (true);
        return;
      }
      catch (ExecutionException  e) {
        // Rethrows the handler's own failure where possible: RuntimeExceptions and Errors
        // unchanged and checked causes wrapped. With no cause, the ExecutionException itself is
        // wrapped.
        Throwable f = e;
        
        // Unwrap the underlying cause
        if (e.getCause() != null)
          f = e.getCause();
        
        if (f instanceof RuntimeException)
          throw (RuntimeException) f;
        else if (f instanceof Error)
          throw (Error) f;
        else
          throw new RuntimeException (f);
      }
    }
    if (bodyObj instanceof ByteBuffer) {
      // The response keeps this message's UID, priority, timeout and atomic flag. OutgoingResponse
      // doubles an atomic timeout with a 90000 ms floor, so 30000 becomes 90000 and 60000 becomes
      // 120000.
      rcl.sendResponse (
        new OutgoingResponse (
          rcl, (ByteBuffer) bodyObj, 
          getUID (), getPriority (), 
          getTimeout (), isAtomic ()
        )
      );
    } else
    if (bodyObj instanceof InputStream && !isAtomic ()) {
      rcl.sendResponse (
        new OutgoingResponse (
          rcl, (InputStream) bodyObj,
          getUID (), getPriority (), getTimeout ()
        )
      );
    } else {
      // Reached for null, for any type other than ByteBuffer and InputStream, and for an
      // InputStream returned for an atomic message.
      throw (
        new IllegalArgumentException (
          "got back bogus " +
          (bodyObj == null? null: bodyObj.getClass (). getName ()) +
          " from " + rcl.getCallback () +
          " handleRequest() method in response to " +
          this
        )
      );
    }
  }

  /**
   * Cancel the incoming message.
   */

  protected abstract void cancel ();

  protected abstract void recv (ByteBuffer data, boolean last);

}
