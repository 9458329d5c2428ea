package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * RCL response to be sent to the peer.
 */

public class OutgoingResponse
    extends OutgoingMessage
    implements Response
{

  /**
   * Milliseconds.
   */
  private static final  int     MIN_ATOMIC_RESPONSE_TIMEOUT
                          = 90000;

  public OutgoingResponse (ReliableConnectionLayer rcl,
                           InputStream in, long uid, int priority,
                           int timeout)
  {
    // Streamed responses are never atomic and keep the given timeout.
    super (rcl, in, uid, priority, timeout);
  }

  public OutgoingResponse (ReliableConnectionLayer rcl,
                           ByteBuffer out, long uid, int priority,
                           int timeout, boolean atomic)
  {
    // The timeout is adjusted before the header is written, so the header carries the adjusted
    // value.
    super (
      rcl, out, uid, priority, calculateTimeout (timeout, atomic),
      atomic
    );
  }

  /**
   * Creates an unsent copy of an existing response.
   *
   * This applies only to buffered messages.
   * It uses the same header bytes and body bytes as the original.
   *
   * @param base                Response to be copied from.  (Not modified.)
   */
  public OutgoingResponse (OutgoingResponse base)
  {
    super (base);
  }

  /**
   * Calculates the timeout value to use for a response.
   *
   * Atomic responses time out after twice the given timeout, but no
   * earlier than <code>MIN_ATOMIC_RESPONSE_TIMEOUT</code>; other responses
   * use the given timeout.
   */
  private static int calculateTimeout (int timeout, boolean atomic)
  {
    // Example: a 30000 ms atomic response gets max(60000, 90000) = 90000 ms; 60000 ms gets 120000
    // ms.
    if (!atomic)
      return (timeout);

    return (Math.max (timeout * 2, MIN_ATOMIC_RESPONSE_TIMEOUT));
  }

}
