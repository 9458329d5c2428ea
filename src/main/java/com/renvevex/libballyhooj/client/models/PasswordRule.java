/*
 * One password rule: display text, a regular-expression string and a flag marking the rule as
 * mandatory, all fixed at construction.
 */
package com.renvevex.libballyhooj.client.models;

public class PasswordRule {
  private String mText;
  private String mRegex;
  private boolean mRequired;

  public PasswordRule(String text, String regex, boolean required) {
    this.mText = text;
    this.mRegex = regex;
    this.mRequired = required;
  }

  public String getText() {
    return mText;
  }

  public String getRegex() {
    return mRegex;
  }

  public boolean getRequired() { return mRequired; }
}
