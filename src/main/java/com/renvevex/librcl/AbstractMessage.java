/*
 * Holds the fields every RCL message shares: the owning connection layer, the UID, a priority
 * checked to lie in 0..15, a timeout in milliseconds and the atomic flag. It also fixes an expiry
 * instant on the monotonic nanoTime clock when the object is built. isTimedOut and toString both
 * read that instant. Subclasses add their own fields to toString through getToStringValues.
 */
package com.renvevex.librcl;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * RCL request or response message
 */

public abstract class AbstractMessage
    implements Message, Closeable
{
  /**
   * Named after the concrete subclass, so each message kind logs under its own class name.
   */
  protected     final   Logger  log     =
    Logger.getLogger (getClass (). getName ());
  protected     final   ReliableConnectionLayer
                        rcl;

  private       final   long    uid,
                        expireTime;
  private       final   int     priority,
                        timeout;
  private       final   boolean atomic;

  protected AbstractMessage (ReliableConnectionLayer rcl, long uid,
                             int priority, int timeout, boolean atomic)
  {
    if (rcl == null) throw new IllegalArgumentException ("null rcl");
    if (priority < 0 || priority > 15) {
      throw new IllegalArgumentException (
        "invalid priority: " + priority
      );
    }

    this.rcl      = rcl;
    this.uid      = uid;
    this.priority = priority;
    this.timeout  = timeout;

    // Expiry counts from construction of the message object; with a timeout of 0 it equals the
    // creation instant, which isTimedOut ignores.
    expireTime = System.nanoTime () + TimeUnit.MILLISECONDS.toNanos (timeout);

    this.atomic = atomic;
  }

  @Override
  public final long getUID ()
  {
    return (uid);
  }

  @Override
  public final int getPriority ()
  {
    return (priority);
  }

  @Override
  public final int getTimeout ()
  {
    return (timeout);
  }

  @Override
  public final boolean isTimedOut ()
  {
    // The difference test stays correct across nanoTime wraparound; a timeout of 0 or less never
    // expires. E.g. timeout 500 gives true once 500 ms have passed since construction.
    return (timeout > 0 && (System.nanoTime () - expireTime) >= 0);
  }

  @Override
  public final boolean isAtomic ()
  {
    return (atomic);
  }

  /**
   * Returns a text description of this object.
   */

  @Override
  public String toString ()
  {
    // The remaining time is signed and goes negative once expired, e.g. ",timeout=500(-20ms)".
    return (
      getClass (). getSimpleName () + "[uid=" + String.format ("%016x", getUID ())
      + ",prio=" + getPriority () + (isAtomic ()? ",ATOMIC" : "")
      + (isStreamed ()? ",streamed" : ",buffered")
      + (getTimeout () == 0? "":
         String.format (
           ",timeout=%d(%+dms)", getTimeout (),
           TimeUnit.NANOSECONDS.toMillis (expireTime - System.nanoTime ())
         )
      ) + getToStringValues () + "]"
    );
  }

  /**
   * Returns a string containing the values to be included in the toString()
   *
   * @return  The string to be returned by toString () between the timeout
   *          clause and the trailing square bracket.
   */

  protected String getToStringValues ()
  {
    return ("");
  }

}
