package com.renvevex.librcl;

/** Progress on an outstanding request. */
public interface RequestProgress {
  /** Return true if this request is completed; i.e. if getProcessedByteCount() will not increase
      anymore. */
  boolean isRequestCompleted();

  /** Return the number of bytes processed for this request. */
  long getProcessedByteCount();
}
