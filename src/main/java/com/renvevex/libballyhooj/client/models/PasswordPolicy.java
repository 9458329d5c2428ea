/*
 * Password policy made of a human-readable requirement text plus a list of PasswordRule checks.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.ArrayList;

public class PasswordPolicy {
  private ArrayList<PasswordRule> mRules;
  private String mPasswordRequiredDescription;

  /**
   * The no-argument form starts with an empty rule list and a null description.
   */
  public PasswordPolicy() {
    mRules = new ArrayList<PasswordRule>();
  }

  public PasswordPolicy(String passwordRequiredDescription, ArrayList<PasswordRule> rules) {
    mPasswordRequiredDescription = passwordRequiredDescription;
    mRules = rules;
  }

  public ArrayList<PasswordRule> getRules() {
    return mRules;
  }

  public String getPasswordRequiredDescription() {
    return mPasswordRequiredDescription;
  }
}
