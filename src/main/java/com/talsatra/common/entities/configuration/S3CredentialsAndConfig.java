/*
 * Pairs S3 credentials with S3 configuration so both can travel together as an Android Parcelable.
 * writeToParcel writes the two objects as Serializables in a fixed order. The protected Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Either part can be
 * replaced through its setter after construction.
 */
package com.talsatra.common.entities.configuration;

import android.os.Parcel;
import android.os.Parcelable;

public class S3CredentialsAndConfig implements Parcelable {
    private static final String TAG = "S3CredentialsAndConfig";

    private S3CredentialsResponse mS3Credentials;
    private S3CredentialsConfig mS3CredentialsConfig;

    /**
     * Stores both references as given, with no null checks.
     */
    public S3CredentialsAndConfig(S3CredentialsResponse s3Credentials, S3CredentialsConfig configS3Credentials) {
        mS3Credentials = s3Credentials;
        mS3CredentialsConfig = configS3Credentials;
    }

    /**
     * Returns the S3 credentials
     * @return the S3 credentials
     */
    public S3CredentialsResponse getS3Credentials() {
        return mS3Credentials;
    }

    /**
     * Set credentials for S3
     * @param credentials the credentials retrieved from a service
     */
    public void setS3Credentials(S3CredentialsResponse credentials) {
        this.mS3Credentials = credentials;
    }

    /**
     * Get Configuration elements of S3
     * @return elements of S3 configuration
     */
    public S3CredentialsConfig getS3CredentialsConfig() {
        return mS3CredentialsConfig;
    }

    /**
     * Set configuration elements for S3
     * @param s3CredentialsConfig Elements of S3 configuration
     */
    public void setS3CredentialsConfig(S3CredentialsConfig s3CredentialsConfig) {
        this.mS3CredentialsConfig = s3CredentialsConfig;
    }

    @Override
    public String toString() {
        // Relies on each part's own toString; a null part prints as null.
        return "S3CredentialsAndConfig{" +
                "mS3Credentials=" + mS3Credentials +
                ", mS3CredentialsConfig=" + mS3CredentialsConfig +
                '}';
    }


    /////////////////////////////////////////
    /// Parcelable implementation
    /////////////////////////////////////////
    @Override
    public int describeContents() {
        // Zero means the parcelled contents contain no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor; swapping either
        // side makes the casts there fail.
        dest.writeSerializable(mS3Credentials);
        dest.writeSerializable(mS3CredentialsConfig);
    }

    protected S3CredentialsAndConfig(Parcel in) {
        // The casts assume the order used by writeToParcel: credentials first, then config.
        mS3Credentials = (S3CredentialsResponse) in.readSerializable();
        mS3CredentialsConfig = (S3CredentialsConfig) in.readSerializable();
    }

    /**
     * Android rebuilds instances from a Parcel through this public static final CREATOR, so its
     * name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<S3CredentialsAndConfig> CREATOR = new Parcelable.Creator<S3CredentialsAndConfig>() {
        @Override
        public S3CredentialsAndConfig createFromParcel(Parcel source) {
            return new S3CredentialsAndConfig(source);
        }

        @Override
        public S3CredentialsAndConfig[] newArray(int size) {
            return new S3CredentialsAndConfig[size];
        }
    };
}
