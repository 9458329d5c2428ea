/*
 * Groups a workspace id with S3 credentials and S3 configuration in one value.
 */
package com.renvevex.lime.workboxmessages.worker

data class S3Data(
    val workspaceId: Int,
    val s3Credentials: S3Credentials,
    val s3Config: S3Config
)
