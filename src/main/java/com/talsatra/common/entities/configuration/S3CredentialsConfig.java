/*
 * Holds S3 bucket, region, CloudFront and URL settings that Gson parses from the keys in each
 * @SerializedName. There are no setters, so values stay as parsed.
 */
package com.talsatra.common.entities.configuration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.annotation.Nullable;

public class S3CredentialsConfig implements Serializable {

    @SerializedName("bucket")
    private String mBucketName;

    @SerializedName("s3_old_bucket")
    private String mOldBucketName;

    @SerializedName("s3_bucket_region")
    private String mBucketRegion;

    @SerializedName("cloudFront")
    private String mCloudFront;

    @SerializedName("s3Url")
    private String mS3Url;

    @SerializedName("s3_organization_base_path")
    private String mOrganizationBasePath;

    public String getBucketRegion() {
        return mBucketRegion;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getOldBucketName() {
        return mOldBucketName;
    }

    public String getCloudFront() {
        return mCloudFront;
    }

    public String getOrganizationBasePath() {
        return mOrganizationBasePath;
    }

    /**
     * Marked nullable, so callers must handle a missing s3Url key. The other getters carry no such
     * marker but also return null when their key is absent.
     */
    @Nullable
    public String getS3Url() {
        return mS3Url;
    }
}
