/*
 * Stands in for a missing user by implementing every method of UserInterface, so callers can use
 * it without null checks. Getters return empty strings, false, empty collections or freshly built
 * default objects, and setters do nothing. Only the id and auth token are stored and can be
 * changed. Collection and object getters build a new instance on each call, so anything a caller
 * adds to them is lost. HLUser.NULL_USER holds one shared instance.
 */
package com.renvevex.lime.hlsdk.models;

import android.content.Context;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.RecentCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A user that is not a user.
 */
public class NullUser implements UserInterface {

  /**
   * Both start as empty strings, so getAuthToken and getId return null only if a caller sets null.
   */
  private String mAuthToken = "";
  private Serializable mUserId = "";

  @Override
  public Serializable getId() {
    return mUserId;
  }

  @Override
  public void setId(Serializable id) {
    mUserId = id;
  }

  @Override
  public String getAuthToken() {
    return mAuthToken;
  }

  @Override
  public void setAuthToken(String authToken) {
    mAuthToken = authToken;
  }

  /**
   * Always "", because setRefreshToken and updateTokens discard any value passed in.
   */
  @Override
  public String getRefreshToken() {
    return "";
  }

  @Override
  public void setRefreshToken(String refreshToken) {
    // do nothing
  }

  @Override
  public String getLocation() {
    return "";
  }

  @Override
  public void setLocation(String location) {
    // do nothing
  }

  @Override
  public String getMobilePhone() {
    return "";
  }

  @Override
  public void setMobilePhone(String mobilePhone) {
    // do nothing
  }

  @Override
  public String getTitle() {
    return "";
  }

  @Override
  public void setTitle(String title) {
    // do nothing
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public void setName(String name) {
    // do nothing
  }

  @Override
  public String getUsername() {
    return "";
  }

  @Override
  public void setUsername(String username) {
    // do nothing
  }

  @Override
  public String getEmail() {
    return "";
  }

  @Override
  public void setEmail(String triageEmail) {
    // do nothing
  }

  @Override
  public boolean isAvailable() {
    return false;
  }

  @Override
  public void setAvailable(boolean available) {
    // do nothing
  }

  @Override
  public Date getUnavailableExpiresAt() {
    // Returns the current time on each call rather than a stored value, so two calls can give
    // different dates.
    return new Date();
  }

  @Override
  public void setUnavailableExpiresAt(Date date) {
    // do nothing
  }

  @Override
  public String getStatus() {
    return "";
  }

  @Override
  public void setStatus(String status) {
    // do nothing
  }

  @Override
  public Avatar getAvatar() {
    // A new Avatar on each call, so changes to it are not kept.
    return new Avatar();
  }

  @Override
  public void setAvatar(Avatar avatar) {
    // do nothing
  }

  @Override
  public String getHelpSpaceUrl() {
    return "";
  }

  @Override
  public String getHelpSpaceUrlForGaldr() {
    return "";
  }

  @Override
  public void setHelpSpaceUrl(Context context, String helpSpaceUrl) {
    // do nothing
  }

  @Override
  public String getHelpSpaceSessionId() {
    return "";
  }

  @Override
  public void setHelpSpaceSessionId(String helpSpaceSessionId) {
    // do nothing
  }

  @Override
  public boolean isExpert() {
    return false;
  }

  @Override
  public void setIsExpert(boolean expert) {
    // do nothing
  }

  @Override
  public boolean isExpertOnCall() {
    return false;
  }

  @Override
  public void setIsExpertOnCall(boolean expertOnCall) {
    // do nothing
  }

  @Override
  public Map<Integer, Enterprise> getEnterprises() {
    // A new empty map on every call; entries put into it are discarded.
    return new HashMap<>(0);
  }

  @Override
  public void setEnterprises(Map<Integer, Enterprise> enterprises) {
    // do nothing
  }

  @Override
  public HashMap<String, GaldrSession> getRecentGaldrSessions() {
    return new HashMap<>(0);
  }

  @Override
  public void setRecentGaldrSessions(
      HashMap<String, GaldrSession> recentGaldrSessions) {
    // do nothing
  }

  @Override
  public ArrayList<RecentCall> getRecentCalls() {
    return new ArrayList<>(0);
  }

  @Override
  public void setRecentCalls(ArrayList<RecentCall> mRecentCalls) {
    // do nothing
  }

  @Override
  public Enterprise getDefaultEnterprise() {
    // HLUser returns null when there are no enterprises, but this returns a fresh default
    // Enterprise, while inEnterprise still reports false.
    return new Enterprise();
  }

  @Override
  public boolean isAnonymous() {
    // Reports not anonymous even though no token is held. HLUser's isAnonymous, by contrast,
    // returns true when no user id can be decoded.
    return false;
  }

  @Override
  public Map<String, ContactRequest> getIncomingContactRequests() {
    return new HashMap<>(0);
  }

  @Override
  public void setIncomingContactRequests(Map<String, ContactRequest> cr) {
    // do nothing
  }

  @Override
  public Map<String, ContactRequest> getOutgoingContactRequests() {
    return new HashMap<>(0);
  }

  @Override
  public void setOutgoingContactRequests(Map<String, ContactRequest> cr) {
    // do nothing
  }

  @Override
  public boolean inEnterprise() {
    return false;
  }

  /**
   * Ignores the tokens entirely, so the stored auth token changes only through setAuthToken.
   */
  @Override
  public void updateTokens(Object[] tokens) {
    // do nothing
  }

  @Override
  public boolean hasHelpSpace() {
    return false;
  }

  @Override
  public void removeHelpSpace() {
    // do nothing
  }

  @Override
  public Account.AuthType getAuthType() {
    return Account.AuthType.UNKNOWN;
  }

  @Override
  public void setAuthType(Account.AuthType authType) {
    // do nothing
  }

  @Override
  public Oauth2 getOauth2() {
    // Built from three empty strings rather than returning null.
    return new Oauth2("","","");
  }

  @Override
  public void setOauth2(Oauth2 oauth2) {
    // do nothing
  }

  @Override
  public boolean needsToAcceptDisclaimer() {
    return false;
  }

  @Override
  public boolean isDisclaimerAccepted() {
    return false;
  }

  @Override
  public void setDisclaimerAccepted(boolean disclaimerAccepted) {
    // do nothing
  }

  @Override
  public void setFromAccount(Account account) {
    // do nothing
  }

  @Override
  public void setLicenseType(LicenseType licenseType) {
    // do nothing
  }

  @Override
  public LicenseType getLicenseType() {
    // Matches the default license type that HLUser starts with.
    return LicenseType.EXPERT;
  }

  @Override
  public void setUserLanguage(String language) {
    // do nothing
  }

  @Override
  public String getUserLanguage() {
    // The only String getter here that returns null instead of "", so callers reading the language
    // get null.
    return null;
  }
}
