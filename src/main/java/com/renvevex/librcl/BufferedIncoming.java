/*
 * Incoming message whose body arrives as one buffer: only the buffer passed with last set reaches
 * processing, and earlier calls to recv are ignored. That buffer is wrapped in a task handed to
 * rcl.runAsync, where the subclass's processMessage runs.
 */
package com.renvevex.librcl;

import java.nio.ByteBuffer;

/**
 * A buffered message received from the peer.
 */

public abstract class BufferedIncoming
    extends IncomingMessage
{

  protected BufferedIncoming (ReliableConnectionLayer rcl, long uid,
                              int priority, int timeout, boolean atomic)
  {
    super (rcl, uid, priority, timeout, atomic);
  }

  @Override
  public void recv (ByteBuffer data, boolean last)
  {
    if (last) messageComplete (data);
  }

  @Override
  public final boolean isStreamed ()
  {
    return (false);
  }

  protected void messageComplete (final ByteBuffer data)
  {
    rcl.runAsync (
      new Runnable (){
        @Override
        public void run ()
        {
          log.finer (
            "processing completed incoming message " +
            BufferedIncoming.this
          );
          processMessage (data);
        }
      }
    );
  }

  protected abstract void processMessage (ByteBuffer data);

  @Override
  public final void close ()
  {
    // do nothing
  }

}
