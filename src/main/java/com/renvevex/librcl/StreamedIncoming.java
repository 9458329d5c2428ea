/*
 * Receives a remote message whose content arrives in chunks, relayed through one shared input
 * stream. The constructor schedules processMessage asynchronously on the layer, and that method
 * reads what recv writes into the stream. An eof flag passed to recv ends the stream normally,
 * while cancel and close end it with an error message.
 */
package com.renvevex.librcl;

import java.nio.ByteBuffer;

/** A message with streaming content, received remotely. */
public abstract class StreamedIncoming extends IncomingMessage {
  
  protected final RelayInputStream stream = new RelayInputStream();
  
  protected StreamedIncoming(ReliableConnectionLayer rcl, long messageId, int priority, int timeout){
    super(rcl, messageId, priority, timeout, false);
    rcl.runAsync(new Runnable(){
      public void run(){
        log.finer("processing incoming streamed message " + StreamedIncoming.this);
        processMessage();
      }
    });
  }
  
  /**
   * The chunk is written before the EOF marker, so a last chunk sent with eof set is still
   * readable.
   */
  public void recv(ByteBuffer data, boolean eof){
    stream.write(data);
    if (eof){
      log.finer("EOF reached for incoming streamed message " + this);
      stream.writeEOF();
    }
  }

  @Override
  protected void cancel(){
    stream.writeException("message canceled by remote side");
  }

  @Override
  public void close(){
    stream.writeException("RCL layer closed");
  }
  
    @Override
  public final boolean isStreamed(){ return true; }
  
  /** Process the incoming streamed content. */
  protected abstract void processMessage();
}
