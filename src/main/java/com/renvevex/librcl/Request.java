package com.renvevex.librcl;

/**
 * A request message received from the peer.
 */
public interface Request extends Message {}
