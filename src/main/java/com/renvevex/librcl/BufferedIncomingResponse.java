/*
 * Looks up, through the layer, the OutgoingRequest that a complete incoming response answers. It
 * then reports the body to that request, or a RESPONSE_CANCELED failure on cancel. When the lookup
 * returns null, nothing is reported.
 */
package com.renvevex.librcl;

import java.nio.ByteBuffer;

/**
 * A buffered response message received from the peer.
 */

public class BufferedIncomingResponse
    extends BufferedIncoming
    implements Response
{

  protected BufferedIncomingResponse (ReliableConnectionLayer rcl, long uid,
                                      int priority, int timeout, boolean atomic)
  {
    super (rcl, uid, priority, timeout, atomic);
  }

  @Override
  protected void processMessage (ByteBuffer data)
  {
    OutgoingRequest r = rcl.retrieveRequestForResponse (this);
    if (r != null) rcl.notifyRequestResponse (r, data);
  }

  @Override
  protected void cancel ()
  {
    OutgoingRequest r = rcl.retrieveRequestForResponse (this);
    if (r != null)
      rcl.notifyRequestFailure (r, FailureReason.RESPONSE_CANCELED);
  }

}
