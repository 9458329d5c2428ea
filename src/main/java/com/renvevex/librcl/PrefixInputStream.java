package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that returns the bytes of a prefix (e.g. a message header)
 * followed by the bytes of an underlying input stream.
 * Counts the bytes consumed from the underlying input and records whether
 * the stream was closed.
 */

public class PrefixInputStream
    extends InputStream
{

  private               int     offset;

  private       final   byte []
                        prefix;

  private       final   InputStream
                        input;

  private               long    consumedByteCountFromInput;

  private               boolean closed;

  PrefixInputStream (byte [] prefix, InputStream input)
  {
    this.prefix = prefix;
    this.input = input;
    this.consumedByteCountFromInput = 0;
    this.closed = false;
  }

  /**
   * Read the next byte of data, first from the prefix and then from the
   * underlying input.  If the next byte is unavailable because
   * the end of stream has been reached, return -1.
   */

  @Override
  public int read () throws IOException
  {
    int     offset = this.offset;

    // Prefix bytes come first and are not counted as input bytes.
    if (offset < prefix.length) {
      this.offset = offset + 1;
      // Masked to 0..255 so a byte such as 0xFF is not mistaken for end of stream.
      return (prefix [offset] & 0xff);
    }

    int     v = input.read ();
    if (v != -1) {
        this.consumedByteCountFromInput += 1;
    }
    return (v);
  }

  /**
   * Read some number of bytes, first from the prefix and
   * then from the underlying input.
   */

  @Override
  public int read (byte [] p)
    throws IOException
  {
    return (read (p, 0, p.length));
  }

  /**
   * Read some number of bytes, first from the prefix and
   * then from the underlying input.
   */

  @Override
  public int read (byte [] p, int off, int len)
    throws IOException
  {
    // The sum test catches int overflow of off + len.
    if (
      off < 0 || len < 0 || ((off + len) < 0) || ((off + len) > p.length)
    ) throw (new IndexOutOfBoundsException ());

    // Example: 10 prefix bytes left and len 30 copies the 10, then asks the input for up to 20.
    int pRemaining = Math.min (prefixRemaining (), len);
    if (pRemaining > 0) {
      System.arraycopy (prefix, offset, p, off, pRemaining);
      offset += pRemaining; off += pRemaining; len -= pRemaining;
    }

    int sRead = 0;
    if (len > 0) sRead = input.read (p, off, len);

    // After prefix bytes are copied, input end of stream still yields a positive count; -1 comes
    // back only when no prefix byte was copied. With len 0 and the prefix used up, the input
    // returns 0.
    int v = (pRemaining > 0)? (pRemaining + Math.max (sRead, 0)): sRead;
    if (v != -1){
      this.consumedByteCountFromInput += Math.max (sRead, 0);
    }
    return v;
  }

  /**
   * Skip some number of bytes, first in the prefix and
   * then in the underlying input.
   */

  @Override
  public long skip (long n)
    throws IOException
  {
    // Prefix bytes are skipped first; the rest is skipped in the input.
    int     pSkip = (int) Math.min (prefixRemaining (), n);

    offset += pSkip;

    long    r = pSkip;

    long    inputSkipped = input.skip (n - r);
    r += inputSkipped;
    consumedByteCountFromInput += inputSkipped;
    return r;
  }

  /**
   * Returns the remaining number of prefix bytes plus whatever available ()
   * on the underlying stream returns at the moment.
   */

  @Override
  public int available ()
    throws IOException
  {
    return (prefixRemaining () + input.available ());
  }

  /**
   * Closes the stream.
   */

  @Override
  public void close ()
    throws IOException
  {
    // The closed flag is set only if the input closes without throwing.
    input.close ();
    closed = true;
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
    // Marks are unsupported, so reset always fails.
    throw (new IOException ());
  }

  @Override
  public boolean markSupported ()
  {
    return (false);
  }

  /**
   * Returns the number of bytes consumed from the input of the PrefixInputStream (like skip() and read()).
   * This does not include bytes from prefix that have been consumed.
   *
   * @return consumed byte count from input
   */
  public long getProcessedByteCountFromInput ()
  {
    return consumedByteCountFromInput;
  }

  public boolean isClosed ()
  {
    return (closed);
  }

  /**
   * The number of bytes not yet read from the prefix.
   */

  private int prefixRemaining ()
  {
    return (prefix.length - offset);
  }

}
