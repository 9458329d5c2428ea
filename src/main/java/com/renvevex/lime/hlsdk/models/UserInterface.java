/*
 * Declares the user contract implemented by HLUser, which stores real account data, and NullUser,
 * which returns empty defaults and ignores writes, so callers can hold either through this type.
 * Besides paired getters and setters, it has derived queries (isAnonymous, inEnterprise,
 * hasHelpSpace, needsToAcceptDisclaimer, getDefaultEnterprise) and bulk updates (setFromAccount,
 * updateTokens).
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
 * This interface defines the minimum characteristics that can be expected to
 * be found in a user object.
 */
public interface UserInterface {

  Serializable getId();

  void setId(Serializable id);

  String getAuthToken();

  void setAuthToken(String authToken);

  String getRefreshToken();

  void setRefreshToken(String refreshToken);

  String getLocation();

  void setLocation(String location);

  String getMobilePhone();

  void setMobilePhone(String mobilePhone);

  String getTitle();

  void setTitle(String triageTitle);

  String getName();

  void setName(String triageName);

  String getUsername();

  void setUsername(String triageUserName);

  String getEmail();

  void setEmail(String triageEmail);

  boolean isAvailable();

  void setAvailable(boolean available);

  Date getUnavailableExpiresAt();

  void setUnavailableExpiresAt(Date date);

  String getStatus();

  void setStatus(String triageStatus);

  Avatar getAvatar();

  void setAvatar(Avatar avatar);

  /**
   * HLUser returns the full decoded URL, or "" when it is missing or invalid, while
   * getHelpSpaceUrlForGaldr returns only the decoded path.
   */
  String getHelpSpaceUrl();

  String getHelpSpaceUrlForGaldr();

  /**
   * Takes a Context because HLUser builds the full URL from a partial value through Util.
   */
  void setHelpSpaceUrl(Context context, String helpSpaceUrl);

  String getHelpSpaceSessionId();

  void setHelpSpaceSessionId(String helpSpaceSessionId);

  boolean isExpert();

  void setIsExpert(boolean isExpert);

  boolean isExpertOnCall();

  void setIsExpertOnCall(boolean isExpertOnCall);

  Map<Integer, Enterprise> getEnterprises();

  void setEnterprises(Map<Integer, Enterprise> enterprises);

  HashMap<String, GaldrSession> getRecentGaldrSessions();

  void setRecentGaldrSessions(
      HashMap<String, GaldrSession> recentGaldrSessions);

  ArrayList<RecentCall> getRecentCalls();

  void setRecentCalls(ArrayList<RecentCall> calls);

  /**
   * May be null in HLUser when there are no enterprises, while NullUser returns a new empty
   * Enterprise, so check inEnterprise before relying on the result.
   */
  Enterprise getDefaultEnterprise();

  boolean isAnonymous();

  Map<String, ContactRequest> getIncomingContactRequests();

  void setIncomingContactRequests(Map<String, ContactRequest> cr);

  Map<String, ContactRequest> getOutgoingContactRequests();

  void setOutgoingContactRequests(Map<String, ContactRequest> cr);

  boolean inEnterprise();

  /**
   * Update the auth and refresh tokens.
   *
   * @param tokens  The array of tokens containing an auth token and a
   *                refresh token in that order.
   */
  void updateTokens(Object[] tokens);

  boolean hasHelpSpace();

  void removeHelpSpace();

  /**
   * HLUser overwrites its profile fields from the account but keeps its tokens, help space and
   * collections; NullUser ignores the call.
   */
  void setFromAccount(Account account);

  Account.AuthType getAuthType();

  void setAuthType(Account.AuthType authType);

  Oauth2 getOauth2();

  void setOauth2(Oauth2 oauth2);

  /**
   * In HLUser this is true only with a default enterprise whose disclaimer is enabled and has not
   * yet been accepted; NullUser always answers false.
   */
  boolean needsToAcceptDisclaimer();

  boolean isDisclaimerAccepted();

  void setDisclaimerAccepted(boolean disclaimerAccepted);

  void setLicenseType(LicenseType licenseType);

  LicenseType getLicenseType();

  void setUserLanguage(String language);

  String getUserLanguage();
}
