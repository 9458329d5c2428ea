/*
 * Holds the CloudFront signed-cookie values and temporary S3 access keys for one user.
 */
package com.renvevex.lime.workboxmessages.worker

data class S3Credentials(
    val cookieSignature: String,
    val cookiePolicy: String,
    val cookieKeyId: String,
    val cookieExpirationDelay: Long?,
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String,
    val userId: Int
) {
    val clearCookiePolicy: String
        get() = cookiePolicy.replace("CloudFront-Policy=", "")

    val clearCookieKeyId: String
        get() = cookieKeyId.replace("CloudFront-Key-Pair-Id=", "")

    val clearCookieSignature: String
        get() = cookieSignature.replace("CloudFront-Signature=", "")

    fun getSignedUrl(url: String): String {
        // Removes each cookie-name prefix and appends the bare values as query parameters. For
        // example, a policy of "CloudFront-Policy=abc" becomes
        // "?Policy=abc&Signature=…&Key-Pair-Id=…" after the url.
        return "$url?Policy=$clearCookiePolicy&Signature=$clearCookieSignature&Key-Pair-Id=$clearCookieKeyId"
    }
}
