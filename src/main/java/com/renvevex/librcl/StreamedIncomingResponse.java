package com.renvevex.librcl;

/** A streamed response sent by the remote endpoint. */
public class StreamedIncomingResponse extends StreamedIncoming implements Response {
  
  protected StreamedIncomingResponse(ReliableConnectionLayer rcl, long messageId, int priority, int timeout){
    super(rcl, messageId, priority, timeout);
  }

  /** Process the response this object represents */
  @Override
  protected void processMessage(){
    // notify the associated outgoing request that streamed content has been received.
    OutgoingRequest originalRequest = rcl.retrieveRequestForResponse(this);
    // A response with no matching outgoing request is dropped, and this code never reads its
    // stream.
    if (originalRequest != null)
      rcl.notifyRequestResponse(originalRequest, stream);
  }
}
