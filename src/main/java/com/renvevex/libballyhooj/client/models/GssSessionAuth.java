/*
 * Holds a token string and a server string. getToken satisfies HasToken by returning the same
 * value as getGssToken, so code that only knows HasToken gets the token but not the server.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.HasToken;

public class GssSessionAuth implements HasToken {
  private final String gssToken;
  private final String gssServer;

  public GssSessionAuth(String gssToken, String gssServer) {
    this.gssToken = gssToken;
    this.gssServer = gssServer;
  }

  public String getGssToken() {
    return gssToken;
  }

  public String getGssServer() {
    return gssServer;
  }

  // HasToken implementation
  @Override
  public String getToken() {
    return getGssToken();
  }
}
