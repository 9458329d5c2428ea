package com.renvevex.librcl;

import com.renvevex.libcmf.ChunkedMessageFraming;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A request or response message to be sent to the peer.
 * 
 * @see OutgoingRequest
 * @see OutgoingResponse
 */

public abstract class OutgoingMessage
    extends AbstractMessage
{

  private       final   byte []   data;

  protected     final   InputStream
                        stream;

  private               Integer id;
  private               long    sendTime;

  /**
   * Creates a streamed message.
   *
   * @param   rcl      ReliableConnectionLayer this message will operate within.
   *
   * @param   in       Input stream containing body to send; must not be
   *                   <code>null</code>.
   *
   * @param   priority  Message priority (0..15)
   */

  protected OutgoingMessage (ReliableConnectionLayer rcl,
                             InputStream in,
                             long        uid,
                             int         priority,
                             int         timeout)
  {
    // Streamed messages are never atomic.
    super (rcl, uid, priority, timeout, false);

     if (in == null) throw new IllegalArgumentException ("null stream");

     // The header array is filled after it is wrapped, because writeHeader tests isStreamed, which
     // needs the stream set; the wrapper shares the same array.
     byte [] header = new byte [HEADER_SIZE];

     stream    = new PrefixInputStream (header, in);
     data      = null;

     writeHeader (header);
  }

  /**
   * Creates a buffered message.
   *
   * @param   rcl       ReliableConnectionLayer this message will operate within.
   *
   * @param   data     ByteBuffer containing data to send; must not be
   *               <code>null</code>. Its remaining bytes are copied by this constructor.
   *
   * @param   priority  Message priority (0..15)
   */

  protected OutgoingMessage (ReliableConnectionLayer rcl,
                             ByteBuffer data,
                             long        uid,
                             int         priority,
                             int         timeout,
                             boolean     atomic)
  {
    super (rcl, uid, priority, timeout, atomic);

    if (data == null) throw new IllegalArgumentException ("null data");

    // Header plus body, e.g. 100 remaining bytes give a 116-byte array. Reading advances the
    // source buffer's position to its limit.
    this.data = new byte [data.remaining () + HEADER_SIZE];

    writeHeader (this.data);
    data.get (this.data, HEADER_SIZE, data.remaining ());

    stream = null;
  }

  /**
   * Creates an unsent copy of an existing message.
   *
   * This applies only to buffered messages.
   * It uses the same header bytes and body bytes as the original.
   *
   * @param base                 Message to be copied from.  (Not modified.)
   */

  protected OutgoingMessage (OutgoingMessage base)
  {
    // Timeout and expiry are recomputed from now, not taken from the base message.
    super (
      base.rcl, base.getUID (), base.getPriority (),
      base.getTimeout (), base.isAtomic ()
    );

    // The bytes are shared with the base message, not copied.

    data      = base.data; if (data == null) throw (
      new IllegalArgumentException (
        "can't copy streamed message"
     )
    );

    stream    = null;
  }

  /**
   * A null id means unsent; send sets it and unsend clears it.
   */
  public boolean isSent ()
  {
    return (id != null);
  }

  /**
   * Returns if the send body of this message is streamed, i.e., generated from
   * an InputStream.
   */

  public boolean isStreamed ()
  {
    return (stream != null);
  }

  /**
   * Returns the message identifier assigned when we sent.
   * This can only be invoked if the message has been sent.
   */

  public int getId ()
  {
    Integer id = this.id;

    if (id == null) throw (new IllegalStateException ("not sent"));

    return (id.intValue ());
  }

  /**
   * Returns when the message was sent.
   * This can only be invoked if the message has been sent.
   */

  public long getSendTime ()
  {
    if (id == null) throw (new IllegalStateException ("not sent"));

    return (sendTime);
  }

  /**
   * Sends this message.
   *
   * @return  true if the message was sent.
   *     false if there is no framing or the message cannot be sent on it.
   */

  public boolean send (ChunkedMessageFraming framing)
  {
    // Sending twice without unsend is an error.
    if (id != null) throw (new IllegalStateException ("already sent"));

    if (framing == null) return (false);

    log.finer ("sending " + this + " on " + framing);

    try {
      if (isStreamed ()) {
        id =
          Integer.valueOf (
            framing.send (getPriority (), stream)
          );
      } else {
        id =
          Integer.valueOf (
            framing.send (getPriority (), data)
          );
      }

      sendTime = System.nanoTime ();

      return (true);
    }
    catch (IllegalStateException  e) {
      log.finer ("failed to send " + this + " on " + framing + ": " + e);
      return (false);
    }
  }

  /**
   * Unsends this message, making it appear as if never sent.
   */

  public void unsend ()
  {
    if (id == null) throw (new IllegalStateException ("not sent"));
    // A streamed body has already been consumed, so it cannot be sent again.
    if (isStreamed ())
      throw (new IllegalStateException ("request is streamed"));
    id = null;
  }

  public void close ()
  {
    ReliableConnectionLayer.closeAll (stream);
  }

  @Override
  protected String getToStringValues ()
  {
    return (",id=" + this.id);
  }

  /**
   * Layout: byte 0 flags, bytes 1-3 zero, bytes 4-7 timeout, bytes 8-15 UID, all big-endian, 16
   * bytes in total. FLAG_MUST_BE_ZERO is never set.
   */
  private void writeHeader (byte [] header)
  {
    int flags = 0;

    if      (this instanceof Response)  flags |= FLAG_RESPONSE;

    if      (isAtomic ())               flags |= FLAG_ATOMIC;

    if      (isStreamed ())             flags |= FLAG_STREAMED;

    ByteBuffer data = ByteBuffer.wrap (header);

    data.put ((byte) flags); // flags
    data.put ((byte) 0);     // padding
    data.put ((byte) 0);
    data.put ((byte) 0);
    data.putInt (getTimeout ());
    data.putLong (getUID ());
  }

}
