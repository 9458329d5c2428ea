/*
 * Adds a file tag to the base S3 task, for tasks that handle a single file.
 */
package com.talsatra.common.utils.s3uploader;

import com.google.gson.annotations.SerializedName;

abstract public class AbsSingleS3Task extends AbsS3Task {


  @SerializedName("FileTag")
  private String mFileTag;

  public AbsSingleS3Task(AbsS3Task.TaskType taskType, String fileTag, String accessKey, String secretAccessKey, String sessionToken, String bucketName, String folderName) {
    super(taskType, accessKey, secretAccessKey, sessionToken, bucketName, folderName);
    mFileTag = fileTag;
  }

  /**
   * This form leaves both the file tag and the folder null.
   */
  public AbsSingleS3Task(AbsS3Task.TaskType taskType, String accessKey, String secretAccessKey, String sessionToken, String bucketName) {
    super(taskType, accessKey, secretAccessKey, sessionToken, bucketName);
  }

  public String getFileTag() {
    return mFileTag;
  }
}
