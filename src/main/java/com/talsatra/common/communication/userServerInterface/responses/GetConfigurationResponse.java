/*
 * Holds server configuration that Gson fills from a JSON response: a server version, a debug email
 * address and several URLs for terms of use, release notes, bug reports, feature suggestions,
 * feedback and updates. The class has no setters and no constructor of its own, so values come
 * only from deserialization. Any key missing from the JSON leaves its field null. It implements
 * Serializable so it can also go through Java serialization.
 */
package com.talsatra.common.communication.userServerInterface.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetConfigurationResponse implements Serializable {

    @SerializedName("serverVersion")
    private String mServerVersion;

    @SerializedName("debugEmailAddress")
    private String mDebugEmailAddress;

    /**
     * The JSON key is termsOfUse, without the Url suffix that the field and getter carry.
     */
    @SerializedName("termsOfUse")
    private String mTermsOfUseUrl;

    /**
     * The JSON key is androidReleaseNotesUrl, and the getter drops the android prefix.
     */
    @SerializedName("androidReleaseNotesUrl")
    private String mReleaseNotesUrl;

    @SerializedName("reportBugUrl")
    private String mReportBugUrl;

    @SerializedName("suggestFeatureUrl")
    private String mSuggestFeatureUrl;

    @SerializedName("leaveFeedbackUrl")
    private String mLeaveFeedbackUrl;

    /**
     * The JSON key is updaterUrl, which is read back through getUpdateUrl.
     */
    @SerializedName("updaterUrl")
    private String mUpdateUrl;

    //region Getters

    public String getServerVersion() {
        return mServerVersion;
    }

    public String getDebugEmailAddress() {
        return mDebugEmailAddress;
    }

    public String getTermsOfUseUrl() {
        return mTermsOfUseUrl;
    }

    public String getReleaseNotesUrl() {
        return mReleaseNotesUrl;
    }

    public String getReportBugUrl() {
        return mReportBugUrl;
    }

    public String getSuggestFeatureUrl() {
        return mSuggestFeatureUrl;
    }

    public String getLeaveFeedbackUrl() {
        return mLeaveFeedbackUrl;
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }
}
