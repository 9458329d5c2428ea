/*
 * Outcome of a personal room invite: a success flag together with its GaldrSession, both set once
 * in the constructor.
 */
package com.renvevex.libballyhooj.client.models;

public class PersonalRoomInviteResult {
  private final boolean success;
  private final GaldrSession session;

  public PersonalRoomInviteResult(boolean success, GaldrSession session) {
    this.success = success; 
    this.session = session;
  }

  public boolean isSuccess() {
    return success;
  }

  public GaldrSession getSession() {
    return session;
  }
}
