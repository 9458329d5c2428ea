/*
 * Describes a MULTIPLE_UPLOAD task as a map from file tag to file path, plus the base credentials,
 * bucket and folder. The map can be replaced after construction through setFileTagsToFilePaths.
 */
package com.talsatra.common.utils.s3uploader;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class S3MultipleUploadTask extends AbsS3Task {
  @SerializedName("FileTagsToFilePaths")
  private Map<String, String> mFileTagsToFilePaths;


  public S3MultipleUploadTask(Map<String, String> fileTagsToFilePaths, String accessKey, String secretAccessKey, String sessionToken, String bucketName, String folderName) {
    super(TaskType.MULTIPLE_UPLOAD, accessKey, secretAccessKey, sessionToken, bucketName, folderName);
    mFileTagsToFilePaths = fileTagsToFilePaths;
  }

  /**
   * This form gives a null folder.
   */
  public S3MultipleUploadTask(Map<String, String> fileTagsToFilePaths, String accessKey, String secretAccessKey, String sessionToken, int unused, String bucketName) {
    this(fileTagsToFilePaths, accessKey, secretAccessKey, sessionToken, bucketName, null);
  }

  /**
   * Credentials and bucket start null here, and setS3CredentialsInfo can fill them later.
   */
  public S3MultipleUploadTask(Map<String, String> fileTagsToFilePaths, String folderName) {
    this(fileTagsToFilePaths, null, null, null, null, folderName);
  }

  public Map<String, String> getFileTagsToFilePaths() {
    return mFileTagsToFilePaths;
  }

  public void setFileTagsToFilePaths(Map<String, String> fileTagsToFilePaths) {
    this.mFileTagsToFilePaths = fileTagsToFilePaths;
  }

}
