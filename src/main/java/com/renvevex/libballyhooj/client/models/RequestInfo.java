/*
 * Pairs a GssSessionAuth with an array of request id strings. The array is stored and returned as
 * the same object.
 */
package com.renvevex.libballyhooj.client.models;

public class RequestInfo {
  private final GssSessionAuth gssSessionAuth;
  private final String[] requestIds;

  public RequestInfo(GssSessionAuth gssSessionAuth, String[] requestIds) {
    this.gssSessionAuth = gssSessionAuth;
    this.requestIds = requestIds;
  }

  public GssSessionAuth getGssSessionAuth() {
    return gssSessionAuth;
  }

  public String[] getRequestIds() {
    return requestIds;
  }
}
