package com.renvevex.librcl;

import java.io.Closeable;

/**
 * Common methods of RCL request and response messages.
 */

public interface Message
    extends Closeable
{

  /** Number of bytes in prefix of RCL data in an RCL message */
  int HEADER_SIZE = 16;

  /** Flag bit identifying a streamed message */
  int FLAG_STREAMED = 16;

  /**
   * Flag bit identifying a message that must be delivered at most once.
   */
  int FLAG_ATOMIC = 32;

  /** Flag bit identifying a message that is a response. */
  int FLAG_RESPONSE = 64;

  /** Flag bit that must be zero in all RCL messages. */
  int FLAG_MUST_BE_ZERO = 128;

  /**
   * Returns the message's UID.
   */

  long
    getUID ();

  /**
   * Returns the message's priority (0-15).
   */

  int
    getPriority ();

  /**
   * Returns the message's timeout in milliseconds.
   */

  int
    getTimeout ();

  /**
   * Returns if the message has reached its timeout.
   * 
   * @return  If so.
   */

  boolean
    isTimedOut ();

  /**
   * Returns if the message is streamed, i.e., generated from an InputStream.
   */

  boolean
    isStreamed ();

  /**
   * Returns if the message requires at-most-once delivery.
   */

  boolean
    isAtomic ();

  /**
   * Frees any resources associated with this message instance.
   * Overrides the <code>IOException</code> signature in the superclass.
   */

  @Override
  void
    close ();

}
