/*
 * Holds the serializable description of an S3 job: its kind, session credentials, bucket and
 * optional folder. Subclasses add what to upload or copy. Credentials may be given at construction
 * or filled in later by setS3CredentialsInfo from the organization's S3 configuration. The task
 * travels as JSON through toJson and fromJson, and @SerializedName fixes the JSON keys so they
 * stay stable if fields are renamed.
 */
package com.talsatra.common.utils.s3uploader;

import com.talsatra.common.entities.configuration.S3CredentialsAndConfig;
import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.entities.configuration.S3CredentialsResponse;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class AbsS3Task implements Serializable {

  /**
   * S3SingleUploadTask, S3MultipleUploadTask and S3MultipleCopyTask pass SINGLE_UPLOAD,
   * MULTIPLE_UPLOAD and MULTIPLE_COPY respectively.
   */
  public enum TaskType {
    SINGLE_UPLOAD,
    MULTIPLE_UPLOAD,
    MULTIPLE_COPY
  }

  @SerializedName("TaskType")
  private TaskType mTaskType;

  @SerializedName("AccessKey")
  private String mAccessKey;

  @SerializedName("SecretAccessKey")
  private String mSecretAccessKey;

  @SerializedName("SessionToken")
  private String mSessionToken;

  @SerializedName("BucketName")
  private String mBucketName;

  @SerializedName("FolderName")
  private String mFolderName;

  public AbsS3Task(TaskType taskType, String accessKey, String secretAccessKey, String sessionToken, String bucketName, String folderName) {
    mTaskType = taskType;
    mAccessKey = accessKey;
    mSecretAccessKey = secretAccessKey;
    mSessionToken = sessionToken;
    mBucketName = bucketName;
    mFolderName = folderName;
  }

  /**
   * Leaves the folder null, as S3MultipleCopyTask also does.
   */
  public AbsS3Task(TaskType taskType, String accessKey, String secretAccessKey, String sessionToken, String bucketName){
    this(taskType, accessKey, secretAccessKey, sessionToken, bucketName,null);
  }

  public TaskType getTaskType() {
    return mTaskType;
  }

  public String getAccessKey() {
    return mAccessKey;
  }

  public String getSecretAccessKey() {
    return mSecretAccessKey;
  }

  public String getSessionToken() {
    return mSessionToken;
  }

  public String getBucketName() {
    return mBucketName;
  }

  public void setAccessKey(String accessKey) {
    this.mAccessKey = accessKey;
  }

  public void setSecretAccessKey(String secretAccessKey) {
    this.mSecretAccessKey = secretAccessKey;
  }

  public void setSessionToken(String sessionToken) {
    this.mSessionToken = sessionToken;
  }

  public void setBucketName(String bucketName) {
    this.mBucketName = bucketName;
  }

  public String getFolderName() {
    return mFolderName;
  }

  /**
   * Copies the key id, secret and session token from the credentials part and the bucket from the
   * config part, while task type and folder are kept. If either part is null, this throws a
   * NullPointerException.
   */
  public void setS3CredentialsInfo(S3CredentialsAndConfig credentialsConfig){
    S3CredentialsResponse s3CredentialsResponse = credentialsConfig.getS3Credentials();
    S3CredentialsConfig s3CredentialsConfig = credentialsConfig.getS3CredentialsConfig();
    this.setAccessKey(s3CredentialsResponse.getAccessKeyId());
    this.setSecretAccessKey(s3CredentialsResponse.getSecretAccessKey());
    this.setSessionToken(s3CredentialsResponse.getSessionToken());
    this.setBucketName(s3CredentialsConfig.getBucketName());
  }

  /**
   * Passing getClass() makes Gson serialize the subclass's fields too, not only those declared
   * here.
   */
  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this, this.getClass());
  }

  /**
   * Uses the caller's Gson, so that instance's configuration governs how the JSON is read.
   */
  public static AbsS3Task fromJson(Gson gson, String json){
    return  gson.fromJson(json, AbsS3Task.class);
  }
}
