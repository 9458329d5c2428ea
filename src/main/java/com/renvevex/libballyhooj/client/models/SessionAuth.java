/*
 * Combines the GSS token-and-server auth with a GaldrSession, both set once in the constructor and
 * read through getters.
 */
package com.renvevex.libballyhooj.client.models;

public class SessionAuth {
  private final GssSessionAuth gssSessionAuth;
  private final GaldrSession galdrSession;

  public SessionAuth(GssSessionAuth gssSessionAuth, GaldrSession galdrSession) {
    this.gssSessionAuth = gssSessionAuth;
    this.galdrSession = galdrSession;
  }

  public GssSessionAuth getGssSessionAuth() {
    return gssSessionAuth;
  }

  public GaldrSession getGaldrSession() {
    return galdrSession;
  }
}
