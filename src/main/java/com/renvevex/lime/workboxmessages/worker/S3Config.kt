/*
 * Bucket, region, CloudFront and path settings for S3 storage; s3Url may be null.
 */
package com.renvevex.lime.workboxmessages.worker

data class S3Config(
    val bucketRegion: String,
    val bucketName: String,
    val oldBucketName: String,
    val cloudFront: String,
    val organizationBasePath: String,
    val s3Url: String?
)
