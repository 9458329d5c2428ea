package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/** A Callback object for dealing with the outcome of outgoing requests */
public interface RequestCallback {
  void handleFailure(long requestId, FailureReason reason);
  /**
   * Two overloads let response content arrive either as a stream or as a complete buffer.
   */
  void handleResponse(long requestId, InputStream responseContent);
  void handleResponse(long requestId, ByteBuffer responseContent);
}
