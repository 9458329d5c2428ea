package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * RCL client interface to <code>ReliableConnectionLayer</code>
 *
 * <p><code>ReliableConnectionLayer</code> uses a Callback instance to create
 * connections to the peer and to handle incoming requests.</p>
 *
 * @see ReliableConnectionLayer
 */

public interface Callback
{

  /**
   * Create new connection to the peer when an additional connection is needed.
   *
   * @return  Objects describing the new connection.
   */

  public Object []
    createPeerConnection ()
    throws IOException;

  /**
   * Handle the received bytes of a request and create a response body.
   *
   * @param body             Message body.
   *
   * @param priority         Message priority (0..15)
   *
   * @param timeout          message timeout in ms
   *
   * @return  The response body to be sent in return.
   */
  public Object
    handleRequest (InputStream body, int priority, int timeout)
    throws IOException;

  /**
   * Handle the received <code>ByteBuffer</code> containing the request body and create a
   * response body.
   *
   * @param body             ByteBuffer containing the client request.
   *
   * @param priority         Message priority (0..15)
   *
   * @param timeout          message timeout in ms
   *
   * @param atomic           If the request requires at-most-once delivery.
   *
   * @return
   *    A response body to be sent to the peer. This can be a
   *    <code>ByteBuffer</code> containing the response, an <code>InputStream</code>
   *    (not allowed for atomic requests), or a <code>Future</code> which
   *    returns one of these.
   */

  public Object
    handleRequest (ByteBuffer body, int priority, int timeout, boolean atomic);

}
