/*
 * Supplies the current S3 data, or null when none is available.
 */
package com.renvevex.lime.workboxmessages.worker

interface S3CredentialsProvider {
    fun s3Data(): S3Data?
}
