/*
 * Holds the signed-in user's profile as Gson reads it from JSON. This covers identity, user type,
 * online state, chat credentials, room ids, video settings, phone details, enabled modules,
 * permissions and a nested map of extra preferences. Most members return fields as stored, with
 * some setters for local updates. A few derive answers from the stored values: role checks from
 * UserTypes, the online check from OnlineState, module lookups from the module list, and
 * preference reads and writes that build the nested extra structure on demand. Keys missing from
 * the JSON leave object fields null and primitive fields 0 or false.
 */
package com.talsatra.common.communication.userServerInterface.responses;

import com.talsatra.common.communication.enums.AppModules;
import com.talsatra.common.communication.enums.OnlineState;
import com.talsatra.common.communication.ticketServerInterface.responses.ChatCredentials;
import com.talsatra.common.communication.ticketServerInterface.responses.OfflineSettings;
import com.talsatra.common.entities.VideoSettings;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetUserDataResponse implements Serializable {

    @SerializedName("organization")
    private String mOrganization;

    @SerializedName("userType")
    private UserTypes mUserType;

    @SerializedName("authLevel")
    private String mAuthLevel;

    @SerializedName("onlineState")
    private OnlineState mOnlineState;

    @SerializedName("userId")
    private int mUserId;

    @SerializedName("userDisplayName")
    private String mUserDisplayName;

    @SerializedName("chatCredentials")
    private ChatCredentials mChatCredentials;

    @SerializedName("privateControlBusRoomId")
    private String mPrivateControlBusRoomId;

    @SerializedName("pushNotificationRoomId")
    private String mPushNotificationRoomId;

    @SerializedName("tokBoxApiKey")
    private String mTokBoxApiKey;

    @SerializedName("license")
    private String mLicense;

    @SerializedName("glassesId")
    private String mGlassesId;

    @SerializedName("role")
    private String mRole;

    @SerializedName("canStreamVideo")
    private boolean mCanStreamVideo;

    @SerializedName("userName")
    private String mUserName;

    @SerializedName("videoSettings")
    private VideoSettings mVideoSettings;

    @SerializedName("countryCode")
    private String mCountryCode;

    @SerializedName("countryIdentifier")
    private String mCountryIdentifier;

    @SerializedName("phoneNumber")
    private String mPhoneNumber;

    /**
     * The JSON key is orgEndUserCredits; as an int it reads 0 when the key is absent.
     */
    @SerializedName("orgEndUserCredits")
    private int mOrganizationEndUserCredits;

    /**
     * The nested JSON shape is {"extra":{"preferences":{"KEY":"value"}}}, read into ExtraPrefs;
     * the field is null when extra is missing.
     */
    @SerializedName("extra")
    private ExtraPrefs mExtra;

    /**
     * The JSON key is modules; each entry must match an AppModules constant for Gson to map it.
     */
    @SerializedName("modules")
    private List<AppModules> mAppModules;

    @SerializedName("userPermissions")
    private List<String> mUserPermissions;

    @SerializedName("thumbnail")
    private String mThumbnail;

    @SerializedName("offlineSettings")
    private OfflineSettings mOfflineSettings;

    /**
     * The JSON key is singleSignOn; it is false when absent.
     */
    @SerializedName("singleSignOn")
    private boolean mIsSingleSignOn;

    @SerializedName("hierarchySupport")
    private boolean mHierarchySupport;

    /**
     * These constants are the keys used in the extra preference map. With SOURCE retention the
     * annotation is dropped at compile time, so marking a parameter with it checks nothing at
     * runtime and any string still passes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserSettingsType {
        String NOTIFICATION_GENERAL_TONE = "NOTIFICATION_GENERAL_TONE";
        String NOTIFICATION_GENERAL_VIBRATE = "NOTIFICATION_GENERAL_VIBRATE";
        String NOTIFICATION_MESSAGE_TONE = "NOTIFICATION_MESSAGE_TONE";
        String NOTIFICATION_MESSAGE_VIBRATE = "NOTIFICATION_MESSAGE_VIBRATE";
        String NOTIFICATION_TICKET_TONE = "NOTIFICATION_TICKET_TONE";
        String NOTIFICATION_TICKET_VIBRATE = "NOTIFICATION_TICKET_VIBRATE";
    }

    //region User methods

    public String getRole() {
        return mRole;
    }

    public void setRole(String role) {
        mRole = role;
    }

    public String getGlassesId() {
        return mGlassesId;
    }

    public String getLicense() {
        return mLicense;
    }

    public String getTokBoxApiKey() {
        return mTokBoxApiKey;
    }

    public String getOrganization() {
        return mOrganization;
    }

    @Deprecated
    public boolean isCanStreamVideo() {
        return mCanStreamVideo;
    }

    public void setCanStreamVideo(boolean canStreamVideo) {
        mCanStreamVideo = canStreamVideo;
    }

	public UserTypes getUserType() {
        return mUserType;
    }

	/**
	 * Compares with ==, so a null user type gives false, not an exception.
	 */
	public boolean isEndUser() {
		return getUserType() == UserTypes.END_USER;
	}

	public boolean isExternalViewer() {
		return getUserType() == UserTypes.EXTERNAL_VIEWER;
	}
	
	/**
	 * The constant is placed first so that a null state gives false instead of throwing.
	 */
	public boolean isOnline() {
        return OnlineState.ONLINE.equals(mOnlineState);
    }

    public OnlineState getOnlineState() {
        return mOnlineState;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getUserDisplayName() {
        return mUserDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.mUserDisplayName = userDisplayName;
    }

    /**
     * Takes a boolean although getOnlineState returns the enum, so only ONLINE or OFFLINE can be
     * set from here.
     */
    public void setOnlineState(boolean isOnline) {
        mOnlineState = isOnline ? OnlineState.ONLINE : OnlineState.OFFLINE;
    }

    public VideoSettings getVideoSettings() {
        return mVideoSettings;
    }

    public void setVideoSettings(VideoSettings videoSettings) {
        mVideoSettings = videoSettings;
    }

    public ChatCredentials getChatCredentials() {
        return mChatCredentials;
    }

    public int getOrganizationEndUserCredits() {
        return mOrganizationEndUserCredits;
    }
    //endregion

    //region <-- Users types -->
    public enum UserTypes {
        SUPPORTER,
        SUPPORTEE,
        BOTH,
        END_USER,
        VIEWER,
        EXTERNAL_VIEWER;

        /**
         * SUPPORTER maps to SUPPORTEE, and every other type maps to SUPPORTER. For example,
         * END_USER gives SUPPORTER, and BOTH, VIEWER and EXTERNAL_VIEWER also give SUPPORTER
         * through the shared branch.
         */
        public UserTypes getCounterType() {
            switch (this) {
                case SUPPORTER:
                    return SUPPORTEE;
                case SUPPORTEE:
                case END_USER:
                    return SUPPORTER;
                case BOTH:
                case VIEWER:
                case EXTERNAL_VIEWER:
                default:
                    return SUPPORTER;
            }
        }

        /**
         * True for both VIEWER and EXTERNAL_VIEWER, unlike isExternalViewer on the outer class,
         * which matches only the latter.
         */
        public boolean isViewer() {
            return this == VIEWER || this == EXTERNAL_VIEWER;
        }
    }

    public boolean isSupportee() {
        // This guard is required because a switch on a null enum throws NullPointerException.
        if (mUserType == null) {
            return false;
        }
        // SUPPORTEE, BOTH and END_USER count as supportees. SUPPORTER, VIEWER and EXTERNAL_VIEWER
        // fall to false, the last two through default.
        switch (mUserType) {
            case SUPPORTEE:
            case BOTH:
            case END_USER:
                return true;
            case SUPPORTER:
            default:
                return false;
        }
    }

    /**
     * Narrower than isSupportee: BOTH and END_USER give false here. The constant-first equals
     * keeps a null type at false.
     */
    public boolean isOnlySupportee() {
        return UserTypes.SUPPORTEE.equals(mUserType);
    }
    //endregion

    //region Getters

    public String getUserName() {
        return mUserName;
    }

    public String getPrivateControlBusRoomId() {
        return mPrivateControlBusRoomId;
    }

    public String getPushNotificationRoomId() {
        return mPushNotificationRoomId;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it also change what
     * isSupportModule sees.
     */
    public List<AppModules> getAppModules() {
        return mAppModules;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    public String getCountryIdentifier() {
        return mCountryIdentifier;
    }

    public void setCountryIdentifier(String countryIdentifier) {
        this.mCountryIdentifier = countryIdentifier;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    /**
     * Returns null in three cases: when extra is absent, when its map is absent, or when the key
     * is not in the map. For example, a user whose JSON had no extra key gives null for
     * NOTIFICATION_GENERAL_TONE, exactly as an unset key would.
     */
    public String getExtraByKey(@UserSettingsType String key) {
        return mExtra != null && mExtra.getPreferences() != null ? mExtra.getPreferences().get(key) : null;
    }

    /**
     * Builds the missing layers in order, first the ExtraPrefs and then its map, so the final put
     * always has a map to write into. A key already present is overwritten with the new value.
     */
    public void setExtraPrefs(@UserSettingsType String key, String value) {
        if (mExtra == null) {
            mExtra = new ExtraPrefs();
        }
        if (mExtra.getPreferences() == null) {
            mExtra.setPreferences(new HashMap<String, String>());
        }
        mExtra.getPreferences().put(key, value);
    }

    public String getAuthLevel() {
        return mAuthLevel;
    }

    public List<String> getUserPermissions() {
        return mUserPermissions;
    }

    public OfflineSettings getOfflineSettings() {
        return mOfflineSettings;
    }

    public boolean isSingleSignOn() {
        return mIsSingleSignOn;
    }

    public boolean isHierarchySupport() {
        return mHierarchySupport;
    }
    //endregion

    //region Setters

    public void setUserPermissions(List<String> userPermissions) {
        this.mUserPermissions = userPermissions;
    }
    //endregion

    public boolean isSupportModule(AppModules module) {
        return mAppModules != null && mAppModules.contains(module);
    }


    /**
     * The text is assembled by hand, so a new field appears here only if it is added to this
     * method. It leaves out mExtra, mUserPermissions and mHierarchySupport, and prints values such
     * as the phone number and API key as stored.
     */
    @Override
    public String toString() {
        return "GetUserDataResponse{" +
                "mOrganization='" + mOrganization + '\'' +
                ", mUserType=" + mUserType +
                ", mAuthLevel='" + mAuthLevel + '\'' +
                ", mOnlineState=" + mOnlineState +
                ", mUserId=" + mUserId +
                ", mUserDisplayName='" + mUserDisplayName + '\'' +
                ", mChatCredentials=" + mChatCredentials +
                ", mPrivateControlBusRoomId='" + mPrivateControlBusRoomId + '\'' +
                ", mPushNotificationRoomId='" + mPushNotificationRoomId + '\'' +
                ", mTokBoxApiKey='" + mTokBoxApiKey + '\'' +
                ", mLicense='" + mLicense + '\'' +
                ", mGlassesId='" + mGlassesId + '\'' +
                ", mRole='" + mRole + '\'' +
                ", mCanStreamVideo=" + mCanStreamVideo +
                ", mUserName='" + mUserName + '\'' +
                ", mVideoSettings=" + mVideoSettings +
                ", mCountryCode='" + mCountryCode + '\'' +
                ", mCountryIdentifier='" + mCountryIdentifier + '\'' +
                ", mPhoneNumber='" + mPhoneNumber + '\'' +
                ", mOrganizationEndUserCredits=" + mOrganizationEndUserCredits +
                ", mAppModules=" + mAppModules +
                ", mThumbnail='" + mThumbnail + '\'' +
                ", mOfflineSettings=" + mOfflineSettings +
                ", mIsSingleSignOn=" + mIsSingleSignOn +
                '}';
    }

    /**
     * Holds an ExtraPrefs under the same JSON key extra that the outer class uses, so a JSON
     * object with only that key maps onto it.
     */
    public static final class ExtraSettings implements Serializable {

        @SerializedName("extra")
        private ExtraPrefs mExtraPrefs;

        public ExtraPrefs getExtraPrefs() {
            return mExtraPrefs;
        }

        public void setExtraPrefs(ExtraPrefs extraPrefs) {
            mExtraPrefs = extraPrefs;
        }
    }

    /**
     * Wraps the string-to-string preference map that sits under the JSON key preferences inside
     * extra.
     */
    public static final class ExtraPrefs implements Serializable {

        @SerializedName("preferences")
        private Map<String, String> mPreferences;

        public Map<String, String> getPreferences() {
            return mPreferences;
        }

        public void setPreferences(Map<String, String> preferences) {
            mPreferences = preferences;
        }
    }
}
