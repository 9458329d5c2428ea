/*
 * Rewrites links between a CloudFront host and the S3 bucket URL using two static base URLs that
 * are filled lazily. updateCredentials sets both bases. The conversion methods first call
 * checkCredentials, which loads the bases from the persisted organization configuration only while
 * the CloudFront base is still null. Any later updateCredentials call replaces both bases for all
 * conversions that follow.
 */
package com.talsatra.common.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.managers.PersistenceManager;

import javax.annotation.Nullable;

public class CloudFrontConverter {
    private static String S3_BUCKET_CLOUDFRONT_URL;
    private static String S3_BUCKET_URL;

    public static String CLOUDFRONT = "cloudfront";

    public static void updateCredentials(String cloudFront, String bucketName, String bucketRegion, @Nullable String s3Url) {
        CloudFrontConverter.S3_BUCKET_CLOUDFRONT_URL = "https://" + cloudFront;
        if (s3Url != null && Patterns.WEB_URL.matcher(s3Url).matches()) {
            CloudFrontConverter.S3_BUCKET_URL = s3Url;
        } else {
            CloudFrontConverter.S3_BUCKET_URL = "https://" + bucketName + ".s3." + bucketRegion + ".amazonaws.com";
        }
    }

    public static String convertCloudFrontToBucketUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        checkCredentials();
        // Every occurrence of the CloudFront base is replaced, and a url that does not contain it
        // comes back unchanged.
        return url.replace(S3_BUCKET_CLOUDFRONT_URL, S3_BUCKET_URL);
    }

    public static String getS3CloudFrontUrl(String bucket, String s3FileName) {
        CloudFrontConverter.checkCredentials();
        // No separator is added between bucket and file name, so s3FileName needs its own leading
        // slash: bucket "b" with "/x.png" gives the CloudFront base followed by "/b/x.png".
        return String.format("%s/%s%s", CloudFrontConverter.S3_BUCKET_CLOUDFRONT_URL, bucket, s3FileName);
    }

    private static void checkCredentials() {
        if (CloudFrontConverter.S3_BUCKET_CLOUDFRONT_URL == null) {
            final S3CredentialsConfig s3CredentialsConfig = PersistenceManager.getInstance().getOrganizationConfiguration().getS3CredentialsConfig();
            CloudFrontConverter.updateCredentials(s3CredentialsConfig.getCloudFront(),
                    s3CredentialsConfig.getBucketName(),
                    s3CredentialsConfig.getBucketRegion(),
                    s3CredentialsConfig.getS3Url());
        }
    }
}
