/*
 * Result of sending a one-time link invite by email and SMS. It records whether the invitee is a
 * registered user, a status code for each channel, and the email address and phone number
 * involved.
 */
package com.renvevex.libballyhooj.client.models;

public class OneTimeUseLinkInviteResult {
  /**
   * Codes for the two channel status fields. Nothing in this class limits those fields to these
   * two values.
   */
  public static final int SUCCEEDED = 0;
  public static final int IGNORED = 1;

  private final boolean registeredUser;
  private final int emailInviteStatus;
  private final int smsInviteStatus;
  private final String email;
  private final String phoneNumber;

  public OneTimeUseLinkInviteResult(boolean registeredUser, int emailInviteStatus,
                                    int smsInviteStatus, String email, String phoneNumber) {
    this.registeredUser = registeredUser;
    this.emailInviteStatus = emailInviteStatus;
    this.smsInviteStatus = smsInviteStatus;
    this.email = email;
    this.phoneNumber = phoneNumber;
  }

  public boolean isRegisteredUser() {
    return registeredUser;
  }

  public int getEmailInviteStatus() {
    return emailInviteStatus;
  }

  public int getSmsInviteStatus() {
    return smsInviteStatus;
  }

  public String getEmail() {
    return email;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }
}
