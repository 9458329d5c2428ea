/*
 * Describes a SINGLE_UPLOAD task: one file path under a file tag, with a flag to disable caching.
 */
package com.talsatra.common.utils.s3uploader;

public class S3SingleUploadTask extends AbsSingleS3Task {

  private String mFilePath;

  private boolean mDisableCache;
  /**
   * Defaults disableCache to false.
   */
  public S3SingleUploadTask(String fileTag, String filePath, String accessKey, String secretAccessKey, String sessionToken, String bucketName, String folderName) {
    this(fileTag, filePath, accessKey, secretAccessKey, sessionToken, bucketName, folderName, false);
  }

  public S3SingleUploadTask(String fileTag, String filePath, String accessKey, String secretAccessKey, String sessionToken, String bucketName, String folderName, boolean disableCache) {
    super(TaskType.SINGLE_UPLOAD, fileTag, accessKey, secretAccessKey, sessionToken, bucketName, folderName);
    mFilePath = filePath;
    mDisableCache = disableCache;
  }
  /**
   * Credentials and bucket start null and can be filled later by setS3CredentialsInfo.
   */
  public S3SingleUploadTask(String fileTag, String filePath, String folderName, boolean disableCache) {
    this(fileTag, filePath, null,null,null,null,folderName, disableCache);
  }

  public String getFilePath() {
    return mFilePath;
  }

  public void setFilePath(String filePath) {
    this.mFilePath = filePath;
  }

  public boolean isDisableCache() {
    return mDisableCache;
  }
}
