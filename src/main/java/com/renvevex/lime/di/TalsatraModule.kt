/*
 * Supplies an OkHttpClient whose interceptor adds signing query parameters to requests aimed at
 * the CloudFront value held in the S3 data. The credentials provider is bound to the
 * ModulesAuthFlowManager object, and the interceptor asks it for data on every request, so renewed
 * credentials take effect without rebuilding the client.
 */
package com.renvevex.lime.di

import com.renvevex.lime.misc.ModulesAuthFlowManager
import com.renvevex.lime.workboxmessages.worker.S3CredentialsProvider
import dagger.Module
import dagger.Provides
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

@Module
object TalsatraModule {
    /**
     * Unscoped, but it always returns the same Kotlin object, so every consumer shares one
     * provider.
     */
    @Provides
    fun bindS3CredentialsProvider(): S3CredentialsProvider = ModulesAuthFlowManager

    /**
     * Unscoped, so each injection site gets a separate client built from a new OkHttpClient.
     */
    @Provides
    fun getCustomHttpClient(
        s3CredentialsProvider: S3CredentialsProvider
    ): OkHttpClient {
        return OkHttpClient().newBuilder().addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain:  Interceptor.Chain): Response {
                val urlString = chain.request().url.toString()
                val s3Data = s3CredentialsProvider.s3Data()
                // Matching is a plain substring test on the whole URL, so the CloudFront value
                // appearing in a path or query also triggers signing; with no data, config or
                // CloudFront value the request passes through unchanged.
                s3Data?.s3Config?.cloudFront?.let {
                     if(urlString.contains(it)){
                         // All three parameters come from the same read of s3Data(), so a policy and
                         // signature renewed meanwhile are not mixed. A null credential adds the
                         // parameter name with no value.
                         val newUrl = chain.request().url
                             .newBuilder()
                             .addQueryParameter(
                                 "Policy",
                                 s3Data?.s3Credentials?.clearCookiePolicy)
                             .addQueryParameter(
                                 "Key-Pair-Id",
                                 s3Data?.s3Credentials?.clearCookieKeyId)
                             .addQueryParameter(
                                 "Signature",
                                 s3Data?.s3Credentials?.clearCookieSignature
                                 )
                             .build()
                         val requestBuilder = chain.request()
                             .newBuilder()
                             .url(newUrl)
                         return chain.proceed(requestBuilder.build())
                     }
                }
                return chain.proceed(chain.request())
            }
        })
            .build()
    }
}
