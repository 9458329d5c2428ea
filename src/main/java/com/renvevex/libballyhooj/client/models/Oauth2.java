/*
 * OAuth2 provider details. The two URL strings are parsed into android Uri objects at
 * construction, so the getters return Uri values. Equality and hashing cover all three fields.
 */
package com.renvevex.libballyhooj.client.models;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Oauth2 {
  @SerializedName("logout_url")
  private final Uri logoutUrl;

  @SerializedName("provider")
  private final String provider;

  @SerializedName("account_url")
  private final Uri accountUrl;

  /**
   * Uri.parse throws NullPointerException on null, so both URL arguments must be non-null. It does
   * no further validation, so any other string is accepted.
   */
  public Oauth2(String logoutUrl, String provider, String accountUrl) {
    this.logoutUrl = Uri.parse(logoutUrl);
    this.provider = provider;
    this.accountUrl = Uri.parse(accountUrl);
  }

  public Uri getLogoutUrl() {
    return logoutUrl;
  }

  public String getProvider() {
    return provider;
  }

  public Uri getAccountUrl() {
    return accountUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Oauth2 oauth2 = (Oauth2) o;
    return Objects.equals(logoutUrl, oauth2.logoutUrl) &&
      Objects.equals(provider, oauth2.provider) &&
      Objects.equals(accountUrl, oauth2.accountUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(logoutUrl, provider, accountUrl);
  }
}
