/*
 * Holds a signed-in user's profile, tokens, enterprise memberships, contact requests and recent
 * sessions and calls. It is filled either from an Account (by the three-argument constructor or
 * setFromAccount) or from JSON via fromJson, and written back out with toJson. Most members are
 * plain field accessors. The few with logic derive their answers from stored state: isAnonymous
 * from the auth token, the help space getters from the stored Uri, and getDefaultEnterprise and
 * needsToAcceptDisclaimer from the enterprise map. The auth token is transient, so a user read
 * back with fromJson has no auth token until setAuthToken or updateTokens supplies one.
 */
package com.renvevex.lime.hlsdk.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.gson.CallableTypeAdapterFactory;
import com.renvevex.lime.hlsdk.misc.gson.DateTypeAdapter;
import com.renvevex.lime.hlsdk.misc.gson.SerializableTypeAdapter;
import com.renvevex.lime.hlsdk.misc.gson.UriTypeAdapter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HLUser implements UserInterface {

  /**
   * A single shared placeholder instance. Being static, Gson leaves it out of toJson output, and
   * since it is one object, a setId or setAuthToken call on it is seen by every holder.
   */
  public static final NullUser NULL_USER = new NullUser();

  /**
   * User designation, such as job title.
   */
  @SerializedName("title")
  private String title = "";
  /**
   * User location.
   */
  @SerializedName("location")
  private String location = "";
  /**
   * Mobile phone number.
   */
  @SerializedName("mobile_phone")
  private String mobilePhone = "";
  /**
   * User's full name.
   */
  @SerializedName("name")
  private String mName = "";
  /**
   * Username.
   */
  @SerializedName("user_name")
  private String mUsername = "";
  /**
   * User's email.
   */
  @SerializedName("email")
  private String mEmail = "";
  /**
   * Availability flag.
   */
  @SerializedName("available")
  private boolean mAvailable = true;

  @SerializedName("status")
  private String mStatus = "";

  @SerializedName("avatar")
  private Avatar mAvatar = new Avatar();
  /**
   * User's personal HelpSpace URL.
   */
  @SerializedName("help_space_url")
  private Uri mHelpSpaceUrl = null;
  /**
   * Id used to identify a HelpSpace shared session.
   */
  @SerializedName("help_space_session_id")
  private String mHelpSpaceSessionId = "";

  @SerializedName("is_expert")
  private boolean isExpert = false;

  @SerializedName("is_expert_on_call")
  private boolean isExpertOnCAll = false;

  /**
   * Defaults to EXPERT, the same value NullUser reports.
   */
  @SerializedName("license_type")
  private LicenseType licenseType = LicenseType.EXPERT;

  @SerializedName("language")
  private String language = "";
  /**
   * User's enterprises.
   */
  @SerializedName("enterprises")
  private Map<Integer, Enterprise> mEnterprises = new LinkedHashMap<>();

  /**
   * Keyed by String and replaced wholesale by the setter, never merged.
   */
  @SerializedName("incoming_contact_requests")
  private Map<String, ContactRequest> mIncomingContactRequests
      = new HashMap<>();

  @SerializedName("outgoing_contact_requests")
  private Map<String, ContactRequest> mOutgoingContactRequests
      = new HashMap<>();

  /**
   * Starts as an empty map, and setFromAccount never touches it, so only setRecentGaldrSessions
   * changes it.
   */
  @SerializedName("recent_galdr_sessions")
  private HashMap<String, GaldrSession> mRecentGaldrSessions = new HashMap<>();

  // the list of recent calls
  @SerializedName("recent_calls")
  private ArrayList<RecentCall> mRecentCalls = new ArrayList<>();

  /**
   * Declared as the Serializable interface so it can hold whatever type Account.getId returns.
   * getGson registers a dedicated adapter for Serializable so Gson can write and read this field.
   */
  @SerializedName("user_id")
  private Serializable mId;

  /**
   * Transient, so Gson skips it in both toJson and fromJson and the auth token never appears in
   * the JSON. A null value is read as "" by getAuthToken.
   */
  private transient String mAuthToken;

  /**
   * Unlike the auth token this is serialized. It stays null when the one-argument constructor is
   * used.
   */
  @SerializedName("refresh_token")
  private String mRefreshToken;

  /**
   * Null when no expiry was given. It is copied from the account alongside mAvailable.
   */
  @SerializedName("unavailable_expires_at")
  private Date mUnavailableExpiresAt;

  @SerializedName("auth_type")
  private Account.AuthType authType;

  @SerializedName("oauth2")
  private Oauth2 oauth2;

  /**
   * Combined with the default enterprise's setting in needsToAcceptDisclaimer.
   */
  @SerializedName("disclaimer_accepted")
  private boolean disclaimerAccepted;

  /**
   * Only the tokens are set, so every other field keeps its declared default and mId stays null
   * until setId or setFromAccount.
   */
  public HLUser(String authToken, String refreshToken) {
    mAuthToken = authToken;
    mRefreshToken = refreshToken;
  }

  /**
   * Passes a null refresh token, which getRefreshToken returns as null, not "".
   */
  public HLUser(String authToken) {
    this(authToken, null);
  }

  /**
   * Construct from account and auth/refresh tokens.
   *
   * @param authToken  The auth token.
   * @param refreshToken  The refresh token.
   * @param account  The account.
   */
  public HLUser(String authToken,
                String refreshToken,
                Account account) {
    // Copies the profile fields from the account. The mobile phone, help space, enterprises,
    // contact requests and recent sessions and calls keep their defaults here, whereas
    // setFromAccount also copies the phone number.
    this(authToken, refreshToken);
    mId = account.getId();
    mName = account.getName();
    setTitle(account.getTitle());
    setLocation(account.getLocation());
    mUsername = account.getUsername();
    mEmail = account.getEmail();
    mAvailable = account.isAvailable();
    mUnavailableExpiresAt = account.getUnavailableExpiresAt();
    mStatus = account.getStatus();
    mAvatar = account.getAvatar();
    isExpert = account.isExpert();
    isExpertOnCAll = account.isExpertOnCall();
    authType = account.getAuthType();
    oauth2 = account.getOauth2();
    disclaimerAccepted = account.isDisclaimerAccepted();
    licenseType = account.getLicenseType();
    language = account.getLanguage();
  }

  @Override
  public void setFromAccount(Account account) {
    // Overwrites the same profile fields as the three-argument constructor, plus the mobile phone,
    // going through the setters. Tokens, help space, enterprises, contact requests and recent
    // sessions and calls are left as they were.
    setId(account.getId());
    setName(account.getName());
    setTitle(account.getTitle());
    setLocation(account.getLocation());
    setMobilePhone(account.getPhoneNumber());
    setUsername(account.getUsername());
    setEmail(account.getEmail());
    setStatus(account.getStatus());
    setAvatar(account.getAvatar());
    setAvailable(account.isAvailable());
    setUnavailableExpiresAt(account.getUnavailableExpiresAt());
    setIsExpert(account.isExpert());
    setIsExpertOnCall(account.isExpertOnCall());
    setAuthType(account.getAuthType());
    setOauth2(account.getOauth2());
    setDisclaimerAccepted(account.isDisclaimerAccepted());
    setLicenseType(account.getLicenseType());
    setUserLanguage(account.getLanguage());
  }

  @Override
  public void updateTokens(Object[] tokens) {
    // Tokens array must contain 2 objects with first
    // being authToken and second being refreshToken.
    if (tokens.length > 1) {
      setAuthToken(tokens[0].toString());
      setRefreshToken(tokens[1].toString());
    }
  }

  @Override
  public boolean isAnonymous() {
    // getAuthToken never returns null, so the decoder always gets a string. An empty or null
    // decoded id counts as anonymous; otherwise the id must contain "anon" anywhere, so an id such
    // as "anon-42" is anonymous.
    String id = Util.decodeUserId(getAuthToken());
    if (!TextUtils.isEmpty(id)) {
      return id.contains("anon");
    }
    return true;
  }

  @Override
  public Serializable getId() {
    return mId;
  }

  @Override
  public void setId(Serializable id) {
    mId = id;
  }

  @Override
  public String getAuthToken() {
    // Maps a null token to "" so callers such as isAnonymous never receive null.
    return (mAuthToken == null) ? "" : mAuthToken;
  }

  @Override
  public void setAuthToken(String authToken) {
    mAuthToken = authToken;
  }

  @Override
  public String getRefreshToken() {
    return mRefreshToken;
  }

  @Override
  public void setRefreshToken(String refreshToken) {
    mRefreshToken = refreshToken;
  }

  @Override
  public String getLocation() {
    return location;
  }

  @Override
  public void setLocation(String location) {
    this.location = location;
  }

  @Override
  public String getMobilePhone() {
    return mobilePhone;
  }

  @Override
  public void setMobilePhone(String mobilePhone) {
    this.mobilePhone = mobilePhone;
  }

  @Override
  public String getTitle() {
    return this.title;
  }

  @Override
  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String getName() {
    return mName;
  }

  @Override
  public void setName(String name) {
    mName = name;
  }

  @Override
  public String getUsername() {
    return mUsername;
  }

  @Override
  public void setUsername(String username) {
    mUsername = username;
  }

  @Override
  public String getEmail() {
    return mEmail;
  }

  @Override
  public void setEmail(String email) {
    mEmail = email;
  }

  @Override
  public boolean isAvailable() {
    return mAvailable;
  }

  @Override
  public void setAvailable(boolean available) {
    mAvailable = available;
  }

  @Override
  public Date getUnavailableExpiresAt() {
    return mUnavailableExpiresAt;
  }

  @Override
  public void setUnavailableExpiresAt(Date date) {
    mUnavailableExpiresAt = date;
  }

  @Override
  public String getStatus() {
    return mStatus;
  }

  @Override
  public void setStatus(String status) {
    mStatus = status;
  }

  @Override
  public Avatar getAvatar() {
    return mAvatar;
  }

  @Override
  public void setAvatar(Avatar avatar) {
    mAvatar = avatar;
  }

  @Override
  public String getHelpSpaceUrl() {
    // Returns "" when no Uri is stored or its string is empty. Otherwise the whole string is
    // percent-decoded as UTF-8 (so "%2F" becomes "/") and parsed as a java.net.URL, which only
    // validates it. A string without a known protocol throws MalformedURLException, which is
    // printed and makes the result "".
    if (mHelpSpaceUrl != null) {
      if (!TextUtils.isEmpty(mHelpSpaceUrl.toString())) {
        try {
          return new URL(URLDecoder.decode(mHelpSpaceUrl.toString(), "UTF-8"))
              .toString();
        } catch (MalformedURLException | UnsupportedEncodingException e) {
          // no url
          e.printStackTrace();
        }
      }
    }
    return "";
  }

  @Override
  public String getHelpSpaceUrlForGaldr() {
    // Unlike getHelpSpaceUrl, only the encoded path is decoded, so scheme, host, query and
    // fragment are dropped. With no stored Uri, or if decoding throws, the result stays "".
    String helpSpaceUri = "";
    if (mHelpSpaceUrl != null) {
      try {
        helpSpaceUri = URLDecoder.decode(
            mHelpSpaceUrl.getEncodedPath(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return helpSpaceUri;
  }

  /**
   * Remove the user's HelpSpace.
   */
  @Override
  public void removeHelpSpace() {
    // Clears the URL and session id together, so hasHelpSpace turns false and no stale session id
    // is left behind.
    mHelpSpaceUrl = null;
    mHelpSpaceSessionId = "";
  }

  @Override
  public void setHelpSpaceUrl(Context context, String helpSpaceUrl) {
    // Stores whatever Uri Util builds from the partial value; if that is null, hasHelpSpace
    // reports false.
    mHelpSpaceUrl = Util.getHelpSpaceUrlFromPartial(
        context, helpSpaceUrl);
  }

  @Override
  public String getHelpSpaceSessionId() {
    return mHelpSpaceSessionId;
  }

  @Override
  public void setHelpSpaceSessionId(String helpSpaceSessionId) {
    mHelpSpaceSessionId = helpSpaceSessionId;
  }

  @Override
  public boolean isExpert() {
    return isExpert;
  }

  @Override
  public void setIsExpert(boolean expert) {
    isExpert = expert;
  }

  @Override
  public boolean isExpertOnCall() {
    return isExpertOnCAll;
  }

  @Override
  public void setIsExpertOnCall(boolean expertOnCall) {
    isExpertOnCAll = expertOnCall;
  }

  @Override
  public Map<Integer, Enterprise> getEnterprises() {
    return mEnterprises;
  }

  @Override
  public void setEnterprises(Map<Integer, Enterprise> enterprises) {
    mEnterprises = enterprises;
  }

  @Override
  public HashMap<String, GaldrSession> getRecentGaldrSessions() {
    return mRecentGaldrSessions;
  }

  @Override
  public void setRecentGaldrSessions(
      HashMap<String, GaldrSession> recentGaldrSessions) {
    mRecentGaldrSessions = recentGaldrSessions;
  }

  @Override
  public ArrayList<RecentCall> getRecentCalls() {
    return mRecentCalls;
  }

  @Override
  public void setRecentCalls(ArrayList<RecentCall> mRecentCalls) {
    this.mRecentCalls = mRecentCalls;
  }

  @Override
  public Enterprise getDefaultEnterprise() {
    // Takes the first entry in the map's iteration order, which for the default LinkedHashMap is
    // insertion order. An empty map gives null, so callers must check the result, as
    // needsToAcceptDisclaimer does.
    if (mEnterprises.size() > 0) {
      return mEnterprises.entrySet().iterator().next().getValue();
    }
    return null;
  }

  @Override
  public Map<String, ContactRequest> getIncomingContactRequests() {
    return mIncomingContactRequests;
  }

  @Override
  public void setIncomingContactRequests(Map<String, ContactRequest> cr) {
    mIncomingContactRequests = cr;
  }

  @Override
  public Map<String, ContactRequest> getOutgoingContactRequests() {
    return mOutgoingContactRequests;
  }

  @Override
  public void setOutgoingContactRequests(Map<String, ContactRequest> cr) {
    mOutgoingContactRequests = cr;
  }

  @Override
  public boolean inEnterprise() {
    // Also reports false when setEnterprises has stored null, the same as for an empty map.
    return mEnterprises != null && mEnterprises.size() > 0;
  }

  @Override
  public boolean hasHelpSpace() {
    // Only checks that a non-empty Uri is stored and does not validate it. So this can be true
    // while getHelpSpaceUrl returns "" for a string that does not parse as a URL.
    return (mHelpSpaceUrl != null
            && !TextUtils.isEmpty(mHelpSpaceUrl.toString()));
  }

  @Override
  public Account.AuthType getAuthType() {
    return authType;
  }

  @Override
  public void setAuthType(Account.AuthType authType) {
    this.authType = authType;
  }

  @Override
  public Oauth2 getOauth2() {
    return oauth2;
  }

  @Override
  public void setOauth2(Oauth2 oauth2) {
    this.oauth2 = oauth2;
  }

  @Override
  public boolean needsToAcceptDisclaimer() {
    // All three conditions must hold: a default enterprise exists, the user has not accepted, and
    // that enterprise has its disclaimer enabled. The null check comes first so short-circuiting
    // keeps the third call from dereferencing null.
    return (getDefaultEnterprise() != null
            && !disclaimerAccepted
            && getDefaultEnterprise().isDisclaimerEnabled());
  }

  @Override
  public boolean isDisclaimerAccepted() {
    return disclaimerAccepted;
  }

  @Override
  public void setDisclaimerAccepted(boolean disclaimerAccepted) {
    this.disclaimerAccepted = disclaimerAccepted;
  }

  @Override
  public void setLicenseType(LicenseType licenseType) {
    this.licenseType = licenseType;
  }

  @Override
  public LicenseType getLicenseType() {
    return licenseType;
  }

  @Override
  public void setUserLanguage(String language) {
    this.language = language;
  }

  @Override
  public String getUserLanguage() {
    return language;
  }

  private static Gson getGson() {
    // Builds a fresh Gson on each call, with adapters for the Uri, Date and Serializable field
    // types above plus the callable factory. toJson and fromJson both use this configuration, so
    // each field is written and read by the same adapter.
    return new GsonBuilder()
        .registerTypeAdapter(Uri.class, UriTypeAdapter.INSTANCE)
        .registerTypeAdapter(Date.class, DateTypeAdapter.INSTANCE)
        .registerTypeAdapter(Serializable.class, SerializableTypeAdapter.INSTANCE)
        .registerTypeAdapterFactory(CallableTypeAdapterFactory.INSTANCE)
        .create();
  }

  public String toJson() {
    // The output omits mAuthToken because it is transient and NULL_USER because it is static.
    return getGson().toJson(this);
  }

  public static HLUser fromJson(String json) {
    // Matches JSON keys to fields by their SerializedName values. A null json string gives null
    // rather than a user.
    return getGson().fromJson(json, HLUser.class);
  }
}
