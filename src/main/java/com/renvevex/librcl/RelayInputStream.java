/*
 * Connects a producer that pushes ByteBuffers to a consumer that reads an InputStream, with every
 * state-changing method synchronized on the stream. Unread bytes sit in buf from off for len
 * bytes; write grows or compacts the array as needed. Each state change wakes waiting readers with
 * notifyAll. Readers block until bytes arrive or writeEOF marks the end, and writeException or
 * close make them fail with an IOException. Bytes still buffered when EOF is written are delivered
 * before -1.
 */
package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * InputStream fed by a writing side.
 *
 * Data written into this stream is buffered and handed off to the reading
 * side; reads block until data, end of stream or an error is available.
 */

public class RelayInputStream
    extends InputStream
{

  /**
   * Minimum growth factor: with a full 4080-byte buffer, writing 100 more bytes allocates
   * max(4180, 5426) = 5426 bytes.
   */
  private static final  float   MIN_EXPANSION_RATIO
                                    = 1.33f;

  private static final  int     DEFAULT_INITIAL_CAPACITY
                                    = 4080;

  /**
   * Null once the stream is closed or writeException was called; off indexes the first unread byte
   * and len counts the unread bytes.
   */
  private               byte [] buf;
  private               int     off;
  private               int     len;
  private               boolean eof;
  private               String  error;

  public RelayInputStream ()
  {
    this (DEFAULT_INITIAL_CAPACITY);
  }

  public RelayInputStream (int initialCapacity)
  {
    if (initialCapacity <= 0)
      throw new IllegalArgumentException ("initialCapacity <= 0");
    buf = new byte [initialCapacity];
  }

  public synchronized void write (ByteBuffer bb)
  {
    if (eof) throw new IllegalStateException ("already wrote EOF");

    // After close or writeException, writes are silently dropped, but a write after writeEOF
    // throws even then because eof is checked first.
    if (buf == null) return;  // stream is closed

    int     bl = bb.remaining ();
    // Total free space is too small, so a larger array is allocated and the unread bytes are
    // copied to its start.
    if (bl > (buf.length - len)) {
      byte [] b2 = new byte [Math.max (len + bl, (int)(buf.length * MIN_EXPANSION_RATIO))];
      System.arraycopy (buf, off, b2, 0, len);
      buf = b2; off = 0;
    } else if (bl > (buf.length - (off + len))) {
      // There is enough room overall but not after the tail, so unread bytes slide to the front;
      // arraycopy handles the overlapping ranges.
      System.arraycopy (buf, off, buf, 0, len);
      off = 0;
    }
    bb.get (buf, off + len, bl);
    len += bl;

    notifyAll ();
  }

  public synchronized void writeEOF ()
  {
    eof = true;
    notifyAll ();
  }

  public synchronized void writeException (String message)
  {
    error = (message == null)? "writeException() invoked by writing side": message;
    // Dropping buf discards unread bytes. waitForRead checks error before data or EOF, so readers
    // fail at once.
    buf = null;

    notifyAll ();
  }

  @Override
  public synchronized int read ()
      throws IOException
  {
    if (!waitForRead ()) return (-1);
    int     r = (buf [off] & 0xff); off++; len--;
    return (r);
  }

  @Override
  public synchronized int read (byte [] b, int off, int len)
    throws IOException
  {
    if (
      off < 0 || len < 0 || 
      ((off + len) < 0) || ((off + len) > b.length)
    ) throw (new IndexOutOfBoundsException ());
    // A zero-length read returns 0 without blocking, even at end of stream or after close.
    if (len == 0) return (0);
    if (!waitForRead ()) return (-1);

    int     r = Math.min (len, this.len);

    System.arraycopy (this.buf, this.off, b, off, r);
    this.off += r; this.len -= r;

    return (r);
  }

  @Override
  public int read (byte [] b)
    throws IOException
  {
    return (read (b, 0, b.length));
  }

  private boolean waitForRead ()
    throws IOException
  {
    // Conditions are rechecked after every wakeup, because notifyAll wakes all waiters and wait
    // can return spuriously.
    for (;;) {
      if (error != null) throw (new IOException (error));

      if (buf == null) throw (new IOException ("stream is closed"));

      // Data is checked before EOF, so -1 comes only after everything written has been read.
      if (len > 0) return (true);

      if (eof) return (false);

      // Subclasses may throw here to refuse blocking on the current thread.
      checkBlockingThread ();

      try {
        wait ();
      }
      catch (InterruptedException  e) {
        throw (new IOException ("interrupted", e));
      }
    }
  }

  @Override
  public synchronized long skip (long n)
    throws IOException
  {
    if (buf == null) throw (new IOException ("stream is closed"));

    // Never blocks; skips at most the bytes already buffered.
    int     r = (int) Math.min (n, len);
    off += r; len -= r;
    return (r);
  }

  @Override
  public synchronized int available ()
    throws IOException
  {
    if (buf == null) throw (new IOException ("stream is closed"));

    return (len);
  }

  @Override
  public synchronized void close ()
  {
    // Unlike writeException, close leaves error unset, so blocked and later readers get "stream is
    // closed".
    buf = null;

    notifyAll ();
  }

  @Override
  public void mark (int readLimit)
  {
    // Do nothing (per InputStream documentation)
  }

  @Override
  public void reset ()
      throws IOException
  {
    throw (new IOException ());
  }

  @Override
  public boolean markSupported ()
  {
    return (false);
  }

  /**
   * Called before a read blocks; does nothing by default.
   */

  protected void checkBlockingThread ()
      throws IOException
  {
  }

}
