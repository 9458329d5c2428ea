package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * RCL request to be sent to the peer.
 */

public class OutgoingRequest
    extends OutgoingMessage
    implements Request, RequestProgress
{

  private       final   RequestCallback
                        callback;

  /**
   * Timestamp from System.nanoTime, not wall-clock time.
   */
  private       final   long    createTime = System.nanoTime ();

  /**
   * Creates a streamed request.
   *
   * @param   rcl      ReliableConnectionLayer this request will operate within.
   *
   * @param   stream   Input stream containing body to send; must not be
   *                   <code>null</code>.
   *
   * @param   priority  Message priority (0..15)
   *
   * @param   timeout   Timeout in milliseconds; must be positive.
   *
   * @param   callback  Callback interface to be called once the request is answered or has failed
   */

  public OutgoingRequest (ReliableConnectionLayer rcl,
                          InputStream stream,
                          int         priority,
                          int         timeout,
                          RequestCallback callback)
  {
    // The super constructor runs first, so a null stream is reported before a bad timeout or
    // callback.
    super (rcl, stream, randomUID (), priority, timeout);

    // A positive timeout is required so the request can always expire.
    if (timeout <= 0) throw new IllegalArgumentException ("timeout <= 0");
    if (callback == null) throw new IllegalArgumentException ("null callback");

    this.callback = callback;
  }

  /**
   * Creates a buffered request.
   *
   * @param   rcl       ReliableConnectionLayer this request will operate within.
   *
   * @param   data     ByteBuffer containing data to send; must not be
   *               <code>null</code>. Its remaining bytes are copied by this constructor.
   *
   * @param   priority  Message priority (0..15)
   *
   * @param   timeout   Timeout in milliseconds; must be positive.
   *
   * @param   atomic    If true, the request requires at-most-once delivery.
   *
   * @param   callback  Callback interface to be called once the request is answered or has failed
   */

  public OutgoingRequest (ReliableConnectionLayer rcl,
                          ByteBuffer  data,
                          int         priority,
                          int         timeout,
                          boolean     atomic,
                          RequestCallback
                                      callback)
  {
    // A null data buffer is reported by the super constructor before the timeout and callback
    // checks.
    super (rcl, data, randomUID (), priority, timeout, atomic);

    if (timeout <= 0) throw new IllegalArgumentException ("timeout <= 0");
    if (callback == null) throw new IllegalArgumentException ("null callback");

    this.callback = callback;
  }

  public RequestCallback getCallback ()
  {
    return (callback);
  }

  /**
   * Generates a random UID from a random (type 4) UUID.
   */

  private static long randomUID ()
  {
    // Folds the 128-bit UUID into 64 bits by XOR of its two halves.
    UUID uuid = UUID.randomUUID ();
    return (uuid.getLeastSignificantBits () ^ uuid.getMostSignificantBits ());
  }

  /**
   * Supported only for streamed requests; true once the body stream has been closed.
   */
  @Override
  public boolean isRequestCompleted ()
  {
    if (!isStreamed () || (!(stream instanceof PrefixInputStream))) {
      throw new IllegalStateException ("Not supported");
    }
    return (((PrefixInputStream) stream) .isClosed ());
  }

  /**
   * Supported only for streamed requests. Counts body bytes from the caller's stream, excluding
   * the 16 header bytes.
   */
  @Override
  public long getProcessedByteCount ()
  {
    if (!isStreamed () || (!(stream instanceof PrefixInputStream))) {
      throw new IllegalStateException ("Not supported");
    }
    return (((PrefixInputStream) stream) .getProcessedByteCountFromInput ());
  }

}
