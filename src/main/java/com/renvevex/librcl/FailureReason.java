package com.renvevex.librcl;

/** Reasons that a request message may fail. */

public enum FailureReason
{

  /** Message timed out. */
  TIMEOUT,

  /** Connection failed. */
  CONNECTION_FAILED,

  /** Connection was replaced. */
  CONNECTION_REPLACED,

  /** Response was canceled. */
  RESPONSE_CANCELED,

  /** Stopped. */
  STOPPED

}
