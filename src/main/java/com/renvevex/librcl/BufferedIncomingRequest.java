/*
 * Handles a complete incoming request. It first asks the layer whether to handle it, then passes
 * the body to the client Callback and sends the handler's result back as a response. The
 * in-progress flag is cleared in a finally block.
 */
package com.renvevex.librcl;

import java.nio.ByteBuffer;

/**
 * A buffered request message received from the peer.
 */

public class BufferedIncomingRequest
    extends BufferedIncoming
    implements Request
{

  protected BufferedIncomingRequest (ReliableConnectionLayer rcl, long uid,
                                     int priority, int timeout, boolean atomic)
  {
    super (rcl, uid, priority, timeout, atomic);
  }

  @Override
  protected void processMessage (ByteBuffer data)
  {
    // Atomic requests go through the layer's at-most-once check; non-atomic ones are skipped only
    // while the same request is already being handled.
    if (isAtomic ()) {
      if (!rcl.shouldHandleAtomicRequest (this)) {
        log.finer ("not handling " + this + ", was a duplicate");
        return;
      }
    } else {
      if (!rcl.setRequestBeingHandled (this, true)) {
        log.finer (
          "already handling " + this +
          "; ignoring duplicate request"
        );
        return;
      }
    }
    // The finally runs for atomic requests too, and also when the handler throws or no callback is
    // set.
    try {
      Callback cb = rcl.getCallback ();
      // With no callback, no response is sent.
      if (cb != null) {
        log.finer ("invoking handler for " + this);
        Object r =
          cb.handleRequest (
             data, getPriority (), getTimeout (), isAtomic ()
          );
        log.finer ("handler for " + this + " returned " + r);
        sendOutgoingResponse (r);
      }
    } finally {
      rcl.setRequestBeingHandled (this, false);
    }
  }

  /**
   * This method does nothing.
   */

  @Override
  protected void cancel ()
  {
    // do nothing
  }

}
