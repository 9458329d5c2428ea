package com.renvevex.librcl;

import java.io.IOException;

/** A request sent by the remote endpoint. */
public class StreamedIncomingRequest extends StreamedIncoming implements Request {
  
  protected StreamedIncomingRequest(ReliableConnectionLayer rcl, long messageId, int priority, int timeout){
    super(rcl, messageId, priority, timeout);
  }

  /** Process the request this object represents */
  @Override
  protected void processMessage(){
    // since we might receive duplicate requests, we verify here that we're not already handling this
    // particular one.
    if (!rcl.setRequestBeingHandled(this, true)){
      log.finer("already handling " + this + "; ignoring duplicate request");
      return;
    }
    // The finally block clears the flag on every exit, including the IOException return, so a
    // later resend is not ignored.
    try {
      Callback callback = rcl.getCallback();
      // With no callback registered, no response is sent.
      if (callback != null){
        Object content;
        try {
          content = callback.handleRequest(stream, getPriority(), getTimeout());
        } catch (IOException e){ return; }
        sendOutgoingResponse(content);
      }
    } finally {
      rcl.setRequestBeingHandled(this, false);
    }
  }
  
}
