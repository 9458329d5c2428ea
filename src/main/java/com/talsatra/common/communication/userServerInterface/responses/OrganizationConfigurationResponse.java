/*
 * Holds an organization's configuration as Gson reads it from JSON. This covers two custom-field
 * lists, branding, knowledge and security settings, an S3 configuration, S3 credentials and an
 * asset reset timestamp. Every value comes from deserialization, except that the credentials also
 * have a setter so they can be replaced after the response arrives. Missing keys leave fields
 * null, including the timestamp.
 */
package com.talsatra.common.communication.userServerInterface.responses;

import com.talsatra.common.entities.configuration.BrandingConfiguration;
import com.talsatra.common.entities.configuration.KnowledgeConfiguration;
import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.entities.configuration.S3CredentialsResponse;
import com.talsatra.common.entities.configuration.SecurityConfig;
import com.talsatra.common.model.BaseField;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrganizationConfigurationResponse implements Serializable {

    @SerializedName("customFields")
    private List<BaseField> mCustomFields;

    @SerializedName("brandingConfiguration")
    private BrandingConfiguration mBrandConfig;

    /**
     * This list is separate from customFields and is filled from the customFieldsKnowledge key.
     */
    @SerializedName("customFieldsKnowledge")
    private List<BaseField> mCustomFieldsKnowledge;

    @SerializedName("knowledgeConfiguration")
    private KnowledgeConfiguration mKnowledgeConfiguration;

    @SerializedName("securityConfig")
    private SecurityConfig mSecurityConfig;

    @SerializedName("awsS3Config")
    private S3CredentialsConfig mS3CredentialsConfig;

    /**
     * The JSON key is awsCredentials. The field is read and replaced through getS3Credentials and
     * setS3Credentials, whose names differ from the field's.
     */
    @SerializedName("awsCredentials")
    private S3CredentialsResponse mS3CredentialsResponse;

    /**
     * A boxed Long, so an absent key stays null rather than 0. A caller that unboxes the getter's
     * result without a null check throws NullPointerException.
     */
    @SerializedName("assetResetTimestamp")
    private Long assetResetTimestamp;

    //region Getters
    public S3CredentialsResponse getS3Credentials() {
        return mS3CredentialsResponse;
    }

    public void setS3Credentials(S3CredentialsResponse s3Credentials) {
        this.mS3CredentialsResponse = s3Credentials;
    }

    public S3CredentialsConfig getS3CredentialsConfig() {
        return mS3CredentialsConfig;
    }

    public KnowledgeConfiguration getKnowledgeConfiguration() {
        return mKnowledgeConfiguration;
    }

    public SecurityConfig getSecurityConfig() {
        return mSecurityConfig;
    }

    public List<BaseField> getCustomFields() { return mCustomFields; }

    public BrandingConfiguration getBrandConfig() {
        return mBrandConfig;
    }

    public List<BaseField> getCustomFieldsKnowledge() {
        return mCustomFieldsKnowledge;
    }

    public Long getAssetResetTimestamp() {
        return assetResetTimestamp;
    }
    //endregion
}
